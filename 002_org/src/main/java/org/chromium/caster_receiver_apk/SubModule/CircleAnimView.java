/*
 * Shows a loading spinner overlay that can display the current network speed while a video
 * buffers. The constructor looks up the views, hides the overlay and subscribes to NetSpeed
 * updates. showCircleAnimView sizes the overlay from the screen width and starts its frame
 * animation once per visible period, and it always applies a position when asked. While the
 * video-buffering flag is set, hideCircleAnimView does nothing, and speed refreshes are formatted
 * and posted to the main thread as the overlay text.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.tools.NetSpeed;

import java.text.DecimalFormat;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class CircleAnimView {
    private static final String TAG = "CircleAnimView";
    /**
     * The inner frame that holds the animated ImageView. Its size is used for centering and it is
     * passed to ImageResourceManager.
     */
    private FrameLayout mCirleAnimView;
    /**
     * The outer container that is positioned, resized and shown or hidden.
     */
    private FrameLayout mCirleAnimViewpv;
    private TextView mTvspeed;
    private TvMainActivity mTvMainActivity;
    private boolean mIsCircleAnimationVisible = false;
    private boolean mIsVideoBuffering = false;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public CircleAnimView(TvMainActivity activity) {
        mTvMainActivity = activity;
        mCirleAnimView = (FrameLayout)mTvMainActivity.findViewById(R.id.loading_circle);
        mCirleAnimViewpv = (FrameLayout)mTvMainActivity.findViewById(R.id.loading_circle_anim_view);
        mTvspeed = (TextView)mTvMainActivity.findViewById(R.id.loading_circle_percent);
        hideCircleAnimView(); // ui showing: false
        
        NetSpeed net_speed = NetSpeed.getInstance();
        net_speed.setOnNetSpeedRefreshListener(mOnNetSpeedRefreshListener);
    }
    
    public void showCircleAnimView() {
        Log.i(TAG, "zyl: showCircleAnimView");
        // Keeps the current position (change_position false).
        showCircleAnimView(0, 0, false, 1);
    }
    
    public void showCenterCircleAnimaView() {
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        if (screen_info == null) {
            Log.w(TAG, "showCenterCircleAnimaView(): screen info NOT ready");
            return;
        }

        final int screen_center_y = screen_info.ScreenHeight / 2;
        final int screen_center_x = screen_info.ScreenWidth / 2;
        // Centers using the inner frame's measured size. Example: on a 1920x1080 screen with a
        // 150x150 frame, left = 960 - 75 = 885 and top = 540 - 75 = 465.
        int top = (screen_center_y - mCirleAnimView.getHeight()/ 2);
        int left = screen_center_x - mCirleAnimView.getWidth() / 2;
        Log.d(TAG, "wmr:set postion:x= " + left + " y= " + top +
        		"getHeight()/2= " +(mCirleAnimView.getHeight()) +" getWidth() / 2=" + (mCirleAnimView.getWidth() / 2));
		showCircleAnimView(left,top,true,1);
    	if(mCirleAnimView.getHeight() == 0){//高度没有的时候运算结果不对，需要用位置纠正
    		// The container stays invisible until a retry finds a non-zero height, so a wrongly
    		// placed spinner never shows. A retry is posted every 100 ms for as long as the height
    		// stays 0.
    		mCirleAnimViewpv.setVisibility(View.INVISIBLE);
    		mMainThreadHandler.postDelayed(mFixCircleCenterPostion,100);
    	}
    }
    
    /**
     * At most one retry is pending, because showCircleAnimView removes it before
     * showCenterCircleAnimaView posts it again.
     */
    private Runnable mFixCircleCenterPostion = new Runnable() {
        @Override
        public void run() {
        	mCirleAnimViewpv.setVisibility(View.VISIBLE);
        	showCenterCircleAnimaView();
        }
    };
    
    private NetSpeed.OnNetSpeedRefreshListener mOnNetSpeedRefreshListener = new NetSpeed.OnNetSpeedRefreshListener() {
        @Override
        public void OnNetSpeedRefresh(float speed) {
            DecimalFormat df_M = new DecimalFormat("###0.0");
            DecimalFormat df_K = new DecimalFormat("###0");
            String net_speed_string;
            // Speeds below 1024 show as whole K/s, for example 512.4 gives 512K/s. Larger speeds
            // are divided by 1024 and show one decimal, for example 1536 gives 1.5M/s.
            if (speed < 1024) {
                net_speed_string = df_K.format(speed) + "K/s";
            } else {
                net_speed_string = df_M.format(speed/1024.0f) + "M/s";
            }
            
            if (mIsVideoBuffering) {
            	final String s = net_speed_string;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    	// The flag is checked again on the main thread because buffering may have
                    	// ended between the post and the run, and stale text must not be written.
                    	if (mIsVideoBuffering) {
                    		setTextForCircleAnim(s);
                    	}
                    }
                });
            }
        }
    };

    public void showCircleAnimView(int x, int y, boolean change_position,
            int type) {
	// Cancels any pending centering retry, so an explicit show or position wins over it.
	mMainThreadHandler.removeCallbacks(mFixCircleCenterPostion);

        Log.i(TAG, "zyl: showCircleAnimView x=" +x +" y=" + y);
        if (change_position) {
        	setViewPosition(mCirleAnimViewpv,x,y);
        }
        
        // Sizing and animation setup happen only on the transition to visible. If the screen info
        // is not ready, it returns with the flag still false, so a later call tries again.
        if (!mIsCircleAnimationVisible) {
            SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
            if (screen_info == null || !screen_info.isReady) {
                Log.w(TAG, "showCircleAnimView(): screen info NOT ready");
                return;
            }
            
            int circle_px = 150;
            if (screen_info.ScreenWidth / screen_info.DpiScale < 1280) {
            }

            ViewGroup.LayoutParams outter_lp = mCirleAnimViewpv
                    .getLayoutParams();
            // The overlay scales from 150 px on a 1280-wide screen. Example: a width of 1920 gives
            // 1920 * 150 / 1280 = 225 px square.
            outter_lp.width = screen_info.ScreenWidth * circle_px / 1280;
            outter_lp.height = outter_lp.width;

            mCirleAnimViewpv.setLayoutParams(outter_lp);
            // Text scales from 24 at 1280 width, divided by SpScale and rounded. Example: width
            // 1920 and SpScale 1.5 give 36 / 1.5 = 24, which plus 0.5 truncates to 24.
            mTvspeed.setTextSize((int) (screen_info.ScreenWidth * 24f
                    / 1280 / screen_info.SpScale + 0.5f));

            ImageResourceManager.getInstance()
                    .loadAnimationImage(mCirleAnimView,
                            R.drawable.new_tab_loading_anim, true);
            // Expects the loaded animation to be the inner frame's first child, an ImageView whose
            // drawable is an AnimationDrawable.
            ImageView anim_view = (ImageView) mCirleAnimView.getChildAt(0);
            AnimationDrawable loading_anim_drawable = (AnimationDrawable) anim_view
                    .getDrawable();
            loading_anim_drawable.start();

            mCirleAnimViewpv.setVisibility(View.VISIBLE);
            mIsCircleAnimationVisible = true;
        }
    }

    public void hideCircleAnimView() {
        Log.i(TAG, "zyl:hideCircleAnimView");
        // While buffering is flagged, hide requests are ignored so the spinner stays up. Once the
        // flag is cleared, a later hide call is needed to remove it.
        if (!mIsVideoBuffering) {
            mMainThreadHandler.removeCallbacks(mFixCircleCenterPostion);
            mIsCircleAnimationVisible = false;
            mCirleAnimViewpv.setVisibility(View.GONE);
            ImageResourceManager.getInstance().unloadAnimationImage(
                    mCirleAnimView);
            setTextForCircleAnim("");
        }
    }

    /**
     * Setting true makes speed refreshes appear in the overlay and blocks hiding. Setting false
     * does not hide the overlay by itself.
     */
    public void setVideoBufferingCircleStatus(boolean keep_show_for_video_buffering) {
        mIsVideoBuffering = keep_show_for_video_buffering;
    }

    public boolean isVisible() {
        return mIsCircleAnimationVisible;
    }

    private void setTextForCircleAnim(String text) {
        Log.d(TAG, "wmr:kb/m/s=" + text);
        mTvspeed.setText(text);
    }

    private void setViewPosition(ViewGroup view, int x, int y) {
        // The view's layout params must be MarginLayoutParams. Only the left and top margins carry
        // the position.
        ViewGroup.MarginLayoutParams viewlp = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();
        viewlp.setMargins(x, y, 0, 0);
        view.setLayoutParams(viewlp);
    }

}
