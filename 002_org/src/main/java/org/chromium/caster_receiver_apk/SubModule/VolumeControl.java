/*
 * Exposes the music stream's volume and mute state to the page through AudioManager. Every call
 * acts on STREAM_MUSIC, and both setters pass FLAG_SHOW_UI so the system shows its volume UI. The
 * AudioManager is fetched once, in the constructor, from the activity.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.JavascriptInterface;

/**
 * The TV's media volume for the page (jVolumeController).
 */
public class VolumeControl {
    private static final String TAG = "VolumeControl";
    private AudioManager mAudioManager;

    public VolumeControl(TvMainActivity tv_main_activity) {
        mAudioManager = (AudioManager) tv_main_activity.getActualActivity()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    @JavascriptInterface
    public int getVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @JavascriptInterface
    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    // volume is kept within 0..getMaxVolume(); the TV shows its volume bar
    @JavascriptInterface
    public void setVolume(int volume) {
        // Example: with a maximum of 15, a request of 20 becomes 15 and a request of -3 becomes 0.
        // The maximum is read again on every call.
        int volume_in_range = Math.max(0, Math.min(volume, getMaxVolume()));
        Log.i(TAG, "setVolume(): " + volume_in_range);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_in_range,
                AudioManager.FLAG_SHOW_UI);
    }

    @JavascriptInterface
    public void setMute(boolean mute) {
        // Sets or clears the stream's mute state as one adjustment instead of changing its level
        // step by step.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
    }

    @JavascriptInterface
    public boolean isMute() {
        return mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }
}
