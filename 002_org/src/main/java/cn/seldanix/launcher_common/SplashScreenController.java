/*
 * Shows a full-screen splash overlay at most once until its shared-preferences flag is cleared,
 * and drives its progress bar through a SmoothProgress whose steps arrive on the main thread.
 * Except for resetSplashScreenStatus, the public calls post their view and field work to a
 * main-thread Handler, so that work runs in call order and never overlaps a progress step. Each
 * status call supplies a list of prompts: the bar fills once per prompt, and each time it reaches
 * 1.0 the next prompt starts from zero, until the list runs out and the bar stays full.
 */
package cn.seldanix.launcher_common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.seldanix.launcher_common.SplashScreen.SmoothProgress;
import cn.seldanix.launcher_common.SplashScreen.SplashScreen;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import java.util.Random;

/**
 * 开机动画的启动与停止控制器
 */
public class SplashScreenController {
    private static final String TAG = "SplashScreenController";

    private static volatile SplashScreenController mAdapter = null;
    /**
     * The context is used only by the call that creates the instance, which keeps its application
     * context and a main-looper Handler; arguments to later calls are ignored.
     */
    public static SplashScreenController getInstance(Context ctx){
        if(mAdapter==null){
            synchronized (SplashScreenController.class){
                if(mAdapter==null){
                    SplashScreenController adapter = new SplashScreenController();
                    adapter.mAppContext  = ctx.getApplicationContext();
                    adapter.mMainThreadHandler = new Handler(Looper.getMainLooper());
                    // Published only once set up, so the unlocked check never sees it half built.
                    mAdapter = adapter;
                }
            }
        }
        return mAdapter;
    }

    Handler mMainThreadHandler = null;
    Context mAppContext = null;
    private SplashScreen mSplashScreen = null;
    private SmoothProgress mSmoothProgress = null;
    /**
     * Runs on the main thread, since every start() here is given mMainThreadHandler. A value below
     * 1.0 becomes a bar level, so 0.4 gives 4000. A value of 1.0, the cap every start here uses,
     * moves to the next prompt; after the list runs out, the ticking thread keeps posting 1.0 and
     * each such step sets the bar full again.
     */
    private SmoothProgress.StepCallback mSmoothProgressStepCallback = new SmoothProgress.StepCallback() {
        @Override
        public void advance(double new_progress) {
            if(mSplashScreen!=null){
                if(new_progress<1.0) {
                    mSplashScreen.setLevel((int) (SplashScreen.ProgressBar.LEVEL_MAX * new_progress));
                }else {
                    changeSplashScreenStatusToNext();
                }
            }
        }
    };


    /**
     * 打开开机动画
     */
    public void openSplashScreen(){
        /*1. 检查 SP 中是否具有开机动画显示标志，如果没有则显示, 并在 SP 上添加标志*/
        SharedPreferences prefs = DyLoadConstants.getDyLoadInfoPrefs(mAppContext);
        // The flag is written before the view is posted, so later calls do nothing until
        // resetSplashScreenFlag() clears it; apply() writes it to disk in the background.
        boolean splashscreen_flag = prefs.getBoolean("splash_screen_flag", false);
        if(!splashscreen_flag){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("splash_screen_flag", true);
            editor.apply();

            /*show the SplashScreen*/
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "openSplashScreen()");
                    if(mSplashScreen==null){
                        mSplashScreen = new SplashScreen(mAppContext);
                        mSmoothProgress = new SmoothProgress();

                        // If adding the window fails, the exception is logged and mSplashScreen
                        // stays set, so no second view is built until closeSplashScreen() runs.
                        try {
                            showSplashScreen();
                        }catch (Exception e){
                            Log.e(TAG, "can't do showSplashScreen()");
                            e.printStackTrace();
                        }
                    }
                }
            });
            DyLoadConstants.appendTimeStampToArray("SeldaNixLauncherActivity::openSplashScreen()", 0.0);
        }
    }

    /**
     * 关闭开机动画
     */
    public void closeSplashScreen(){
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "closeSplashScreen()");
                if(mSplashScreen!=null){
                    // Stopping first ends the ticking thread's posts and removes any waiting step
                    // before the view is taken down.
                    mSmoothProgress.stop();
                    try {
                        hideSplashScreen();
                    }catch (Exception e){
                        Log.e(TAG, "can't do hideSplashScreen()");
                        e.printStackTrace();
                    }
                    mSplashScreen = null;
                    mSmoothProgress = null;
                }
                // Cleared on the main thread, where the progress steps read them. The next
                // changeSplashScreenStatus() is then treated as a first call.
                mLaunchStatusPromptList = null;
                mLaunchStatusPromptIdx = 0;
                mLaunchStatusEstimatedTime = 0.0;
            }
        });
        DyLoadConstants.appendTimeStampToArray("SeldaNixLauncherActivity::closeSplashScreen()", 0.0);
    }

    /*重置开机动画显示标识*/
    public void resetSplashScreenFlag(){
        /*1. 关闭现有的开机动画*/
        closeSplashScreen();
        /*2. 清除 SP 中的开机动画显示标志*/
        SharedPreferences prefs = DyLoadConstants.getDyLoadInfoPrefs(mAppContext);
        // The close is only queued on the main thread, while the flag is cleared here at once, so
        // the next openSplashScreen() shows the overlay again.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("splash_screen_flag", false);
        editor.apply();
    }

    /**
     * A null prompt list means no status call has reached an open splash screen since the last
     * close.
     */
    private String [] mLaunchStatusPromptList = null;
    private int mLaunchStatusPromptIdx = 0;
    private double mLaunchStatusEstimatedTime = 0.0;
    private Integer [] mLaunchStatusSpareMsecRange = null;
    /*
     *prompt_list - 必须是字符数据,且长度至少为1
     * estimated_time - 单位为秒，不能小于 0.0
     * spare_msec_range - 必须为[min, max]两个元素, 单位为毫秒
     * 
     *mPercentPerMillionSecond * 1000  ---> 1.0
     * estimated_time(second)  ---> 1.0
     *  */
    public void changeSplashScreenStatus(String [] prompt_list, double estimated_time, Integer[] spare_msec_range){
        // Only the length of spare_msec_range is checked; prompt_list[0] is read below on the
        // caller's thread, so an empty list throws there after the work below has been queued.
        if(spare_msec_range.length!=2){
            Log.e(TAG, "changeSplashScreenStatus() fault. invalid spare_range");
        }else{
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // While no splash screen is open, the call changes nothing and stores nothing.
                    if(mSplashScreen!=null){
                        /*更换提示消息*/
                        mLaunchStatusPromptIdx = 0;

                        if(mLaunchStatusPromptList==null){
                            /* 第一次被调用需要启动缓慢的进度动画*/
                            mSplashScreen.setPrompt(prompt_list[mLaunchStatusPromptIdx++]);
                            mSmoothProgress.stop();
                            mSmoothProgress.start(mSmoothProgressStepCallback, mMainThreadHandler, 1.0, estimated_time);
                        }else {
                            /*第二次被调用时加速到终点*/
                            mSmoothProgress.setMaxProgress(1.0);
                            mSmoothProgress.speedUpToMax(1.5);
                        }
                        /*变更启动状态消息列表*/
                        mLaunchStatusPromptList = prompt_list;
                        mLaunchStatusEstimatedTime = estimated_time;
                        mLaunchStatusSpareMsecRange = spare_msec_range;
                    }
                }
            });
            DyLoadConstants.appendTimeStampToArray("SeldaNixLauncherActivity::changeSplashScreenStatus() "+prompt_list[0], estimated_time);
        }
    }

    /**
     * Runs on the caller's thread without posting and without a null check, so it needs an open
     * splash screen; it only changes the time left to reach the current cap.
     */
    public void resetSplashScreenStatus(double estimated_time){
        mSmoothProgress.speedUpToMax(estimated_time);
    }


    private void changeSplashScreenStatusToNext(){
        if(mLaunchStatusPromptList!=null && mLaunchStatusPromptIdx < mLaunchStatusPromptList.length){
            double estimated_time = mLaunchStatusEstimatedTime;

            // Prompts after the first draw a whole number of milliseconds in [min, max]: [500,
            // 1500] gives nextInt(1001) + 500, so 0.5 to 1.5 s. max must not be below min, since
            // nextInt needs a positive bound.
            if(mLaunchStatusPromptIdx!=0) {
                Random random = new Random();
                int min_etime = mLaunchStatusSpareMsecRange[0];
                int max_etime = mLaunchStatusSpareMsecRange[1];
                estimated_time = (random.nextInt(max_etime - min_etime + 1) + min_etime)/1000.0;
            }

            mSplashScreen.setPrompt(mLaunchStatusPromptList[mLaunchStatusPromptIdx++]);
            mSmoothProgress.stop();
            mSmoothProgress.start(mSmoothProgressStepCallback, mMainThreadHandler, 1.0, estimated_time);
        }else {
            mSplashScreen.setLevel(SplashScreen.ProgressBar.LEVEL_MAX);
        }
    }

    private void showSplashScreen() throws Exception{
        View view = mSplashScreen.getLayout();
        // A full-screen TYPE_SYSTEM_ALERT window over other windows, added through the application
        // context's WindowManager; a failure in addView is thrown to the caller.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        WindowManager wm = (WindowManager)mAppContext.getSystemService(Context.WINDOW_SERVICE);
        wm.addView(view,params);
    }

    private void hideSplashScreen() throws Exception{
        if(mSplashScreen!=null){
            View view = mSplashScreen.getLayout();
            if(view!=null){
                WindowManager wm = (WindowManager)mAppContext.getSystemService(Context.WINDOW_SERVICE);
                // Removes the view from the window at once rather than on a later frame, then
                // hides the layout as well.
                wm.removeViewImmediate(view);
                mSplashScreen.setVisibility(View.GONE);
            }
        }
    }

}
