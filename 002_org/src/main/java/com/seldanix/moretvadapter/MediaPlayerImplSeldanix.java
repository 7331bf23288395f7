/*
 * Adapts the MediaPlayerImp playback hooks to an external player client: each control call becomes
 * a small JSON command string passed to the registered client, and the command is dropped while no
 * client is registered. The client reports back through the indicate methods, which forward to the
 * base-class callbacks, and through updateVideoStatus, which stores times in seconds that the
 * getters return in milliseconds. Volume is mapped between a 0–7 scale and the range of the music
 * stream.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.quadarix.middleware.thirdImps.MediaPlayerImp;

public class MediaPlayerImplSeldanix extends MediaPlayerImp {

	private static final String TAG = "MediaPlayerImplSeldanix";
	private Context mContext;
	private AudioManager mAudioManager;
	/**
	 * Seconds, as supplied by updateVideoStatus; reset to 0 at play end or on error.
	 */
	private int mTotalTime = 0;
	private int mCurrentTime = 0;
	
	public MediaPlayerImplSeldanix(Context context){
		mContext = context;
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public interface MoreTvPlayerControl{
		public void dispatchMoreTvPlayerControlCommand(String json);
	}
	
	private MoreTvPlayerControl mClient;
	
	public void registerPlayerControlClient(MoreTvPlayerControl client){
		mClient = client;
	}
	@Override
	public void innerSetPlayUrl(String url) {
		Log.d(TAG,"moretv:innerSetPlayUrl: url="+url);
		if(mClient != null){
			// 转义引号和反斜杠,避免破坏json结构
			String safeUrl = url == null ? null : url.replace("\\", "\\\\").replace("\"", "\\\"");
			String json = "{\"cmd\":\"setUrl\"," +
					"\"url\":\""+ safeUrl +"\"}";
			mClient.dispatchMoreTvPlayerControlCommand(json);
		}
		
	}

	@Override
	public void innerPlay() {
		Log.d(TAG,"moretv innerplay");
		if(mClient != null){
			String json = "{\"cmd\":\"play\"}";
			mClient.dispatchMoreTvPlayerControlCommand(json);
		}
	}

	@Override
	public void innerStop() {
		Log.d(TAG,"moretv innerStop");
		if(mClient != null){
			String json = "{\"cmd\":\"stop\"}";
			mClient.dispatchMoreTvPlayerControlCommand(json);
		}
		
	}

	@Override
	public void innerPause() {
		Log.d(TAG,"moretv innerPause");
		if(mClient != null){
			
			String json = "{\"cmd\":\"pause\"}";
			
			mClient.dispatchMoreTvPlayerControlCommand(json);
		}
		
	}

	@Override
	public void innerResume() {
		Log.d(TAG,"moretv innerResume");
		if(mClient != null){
			String json = "{\"cmd\":\"resume\"}";
			mClient.dispatchMoreTvPlayerControlCommand(json);
		}
	}

	@Override
	public int innerGetCurrentTime() {
		int sec = mCurrentTime;
		return sec*1000;
	}

	@Override
	public int innerGetTotalTime() {
		// When no total is known, this reports five seconds past the current position and caches
		// that value; e.g. a current time of 100 s gives 105000 ms until updateVideoStatus or play
		// end replaces it.
		if(mTotalTime == 0){
			mTotalTime = mCurrentTime+5;
		}
		int sec = mTotalTime;
		return sec * 1000;
	}

	@Override
	public void innerSetSeekTime(int time) {
		Log.d(TAG,"moretv innerSetSeekTime, time="+time);
		if(mClient != null){
			// The time is sent as a quoted string, unchanged from the caller's value.
			String json = "{\"cmd\":\"seek\",\"time\":\""+ time +"\"}";
			mClient.dispatchMoreTvPlayerControlCommand(json);
		}
	}

	@Override
	public int innerGetVolume() {
		int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max_vol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		Log.d(TAG,"moretv innerGetVolume,vol="+ vol );
		// e.g. volume 10 of a maximum of 15 gives frac 0.667, and 7 times that truncates to 4.
		float frac = (float)(vol)/max_vol;
		return (int)(7*frac);
	}

	@Override
	public boolean innerSetVolume(int volume) {
		int max_vol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Inverse mapping with truncation: level 4 with a maximum of 15 sets 8, which
		// innerGetVolume then reads back as 3. Flags 0 requests no volume UI or sound.
		float frac = (float)volume/7;
		Log.d(TAG,"moretv innerSetVolume, vol="+volume+",max_vol="+max_vol+",frac="+frac);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(max_vol*frac) , 0);
		return true;
	}

	@Override
	public void innerSetMediaPlayerWin(int x, int y, int width, int height) {
		Log.d(TAG,"moretv innerSetMediaPlayerWin:"+x+","+y+","+width+","+height);
		if(mClient != null){
			String json = "{\"cmd\":\"setWin\"," +
					"\"x\":"+x+
					",\"y\":"+y+
					",\"w\":"+width+
					",\"h\":"+height+
					"}";
			
			mClient.dispatchMoreTvPlayerControlCommand(json);
		}
		
	}

	@Override
	public void innerChangeScreenMode(int mode) {
	}

	@Override
	public void innerSkipHeadPrompt() {
		Log.d(TAG,"moretv skip video head");
	}

	@Override
	public void innerSkipTailPrompt() {
		Log.d(TAG,"moretv skip video tail");
	}
	public void indicateBuffering(int type){
		Log.d(TAG,"moretv indicateBuffering");
		super.callBuffering(type);
	}
	public void indicateBufferDone(){
		Log.d(TAG,"moretv indicateBufferDone");
		super.callBufferDone();
	}
	
	
	public void indicatePlayStart(){
		Log.d(TAG,"moretv indicatePlayStart");
		super.callStartPlay();
	}
	
	public void indicatePlayEnd(){
		Log.d(TAG,"moretv indicatePlayEnd");
		super.callPlayEnd();
		// The stored times are cleared so that the next playback's total time is derived afresh.
		mTotalTime = 0;
		mCurrentTime = 0;
	}
	
	public void indicatePlayError(){
		Log.d(TAG,"moretv indicatePlayError");
		super.callPlayError(9);
		mTotalTime = 0;
		mCurrentTime = 0;
	}
	
	public void updateVideoStatus(int totalTime, int currentTime){
		mTotalTime = totalTime;
		mCurrentTime = currentTime;
	}
	
}
