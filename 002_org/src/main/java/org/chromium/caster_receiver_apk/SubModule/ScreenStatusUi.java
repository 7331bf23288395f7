/*
 * Pauses the activity's WebView while the screen is off and resumes it when the screen comes back
 * on. The constructor only keeps the activity. Nothing is received until registerStatusReceiver
 * runs, and that method registers the receiver held in the field with the application context
 * rather than with the activity.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.webkit.WebView;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;

/**
 * Follows the screen: while it is off the page on screen is paused, and it goes on when the screen
 * is on again.
 */
public class ScreenStatusUi {
    private static final String TAG = "ScreenStatusUi";

    private TvMainActivity mTvMainActivity;
    /**
     * Starts true, so the screen counts as on before any broadcast arrives; any action other than
     * ACTION_SCREEN_ON turns it false.
     */
    private boolean mScreenOn = true;

    private BroadcastReceiver mScreenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mScreenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            Log.i(TAG, "onReceive(): screen on=" + mScreenOn);
            // The WebView is looked up again on each broadcast instead of being kept, so it is
            // always whichever view the content proxy holds at that moment.
            WebView web_view = mTvMainActivity.quickGet(ContentViewProxy.class).getWebView();
            if (mScreenOn) {
                web_view.onResume();
            } else {
                web_view.onPause();
            }
        }
    };

    public ScreenStatusUi(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }

    public void registerStatusReceiver() {
        // Only the screen on and screen off actions pass this filter, so onReceive never sees any
        // other broadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mTvMainActivity.getActualActivity().getApplicationContext().registerReceiver(mScreenStatusReceiver, filter);
    }
}
