/*
 * Moves a fractional progress value toward a cap at a steady rate and hands each value to a
 * callback posted on a caller-supplied Handler. start() resets the state and launches a background
 * thread that, every 300 ms, computes progress as base plus rate times the milliseconds since the
 * base time, clamps it to the cap and posts it, replacing any step still waiting. stop(), a new
 * start(), setMaxProgress() and the speed changers all change the shared fields under one monitor.
 * Incrementing mRunningToken is what ends an older thread's loop.
 */
package cn.seldanix.launcher_common.SplashScreen;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class SmoothProgress {
    private static String TAG = "SmoothProgress";

    private Handler mStepExecThreadHandler = null;
    public interface StepCallback {
        void advance(double new_progress);
    }
    private StepCallback mStepCallback;
    /**
     * @param max_progress_start_with : the max f-progress number when start.
     * @param expect_total_time : the time from 0 to @param max_progress. 
     * */
    private int mRunningToken = 0;
    /**
     * mBaseTimeMs, mBaseProgress and mPercentPerMillionSecond define the line progress = base +
     * rate × (now − baseTime), with time in elapsedRealtime milliseconds.
     */
    private long mBaseTimeMs;
    private double mCurrentProgress;
    private double mBaseProgress;
    private double mMaxProgress;
    private double mPercentPerMillionSecond;
    /**
     * Used only as a monitor by synchronized blocks; its lock() and unlock() methods are not
     * called here.
     */
    private ReentrantLock mLocker = new ReentrantLock();
    /**
     * Most recent step posted to the handler; each tick and stop() remove it first, so at most one
     * step from this object waits in the queue.
     */
    private Runnable mLastStepTask = null;
    /**
     * Returns without changing anything when the callback or the handler is null; otherwise
     * progress restarts at 0 and the token increment ends any thread from an earlier start().
     */
    public void start(StepCallback step_callback, Handler exec_thread_msg_handler,
                      double max_progress_start_with, double expect_total_time){
        /*1. check parameters*/
        if (exec_thread_msg_handler == null || step_callback == null){
            Log.e(TAG, "SmoothProgress(): StepCallback is null, execute thread handler is null");
            return;
        }
        final int running_token;
        synchronized (mLocker){
            /*2. initialize members*/
            mStepExecThreadHandler = exec_thread_msg_handler;
            mStepCallback = step_callback;
            mRunningToken++;
            running_token = mRunningToken;
            mBaseTimeMs = SystemClock.elapsedRealtime();
            // The rate reaches 1.0 after expect_total_time seconds whatever the cap is: 2 s gives
            // 1/2000 = 0.0005 per ms, so with a cap of 0.6 the value stops at 0.6 after 1.2 s.
            mPercentPerMillionSecond = 1.0/(1000.0*expect_total_time);
            mMaxProgress = max_progress_start_with;
            mCurrentProgress = 0;
            mBaseProgress = 0;
        }
        /*3. start a thread to monitor the time*/
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each thread keeps its own token and exits once stop() or another start() changes
                // it, possibly after up to 300 ms of sleep; the check is repeated inside the lock
                // so no step is posted after stop() has run.
                while (mRunningToken== running_token){
                    synchronized (mLocker){
                        if(mRunningToken==running_token){
                            /*计算当前应该处在的进度*/
                            long elapsed_time = (SystemClock.elapsedRealtime() - mBaseTimeMs);
                            mCurrentProgress = mBaseProgress + mPercentPerMillionSecond * elapsed_time;
                            if(mCurrentProgress>mMaxProgress) mCurrentProgress = mMaxProgress;
                            // Copied into a final local so the posted step carries this tick's
                            // value, not what mCurrentProgress holds when the step runs.
                            final double new_progress = mCurrentProgress;

                            if(mLastStepTask!=null){
                                // Drops a step the handler thread has not yet run, so a busy
                                // thread only receives the latest value.
                                mStepExecThreadHandler.removeCallbacks(mLastStepTask);
                            }
                            mLastStepTask = new Runnable() {
                                @Override
                                public void run() {
                                    mStepCallback.advance(new_progress);
                                }
                            };
                             mStepExecThreadHandler.post(mLastStepTask);
                        }
                    }
                    SystemClock.sleep(300);
                }
            }
        }).start();
    }


    public void stop(){
        synchronized (mLocker){
            if(mLastStepTask!=null){
                mStepExecThreadHandler.removeCallbacks(mLastStepTask);
            }
            mRunningToken++;
        }
    }

    public void setMaxProgress(double new_max_progress){
        synchronized (mLocker){

            if(new_max_progress>mMaxProgress){
                // When progress is already held at the old cap, or an earlier rebase moved the
                // base above 0, the gap to the new cap is closed in 800 ms: at 0.5 with a new cap
                // of 1.0 the rate becomes 0.5/800 = 0.000625 per ms. Otherwise only the cap rises
                // and the current rate continues; a cap at or below the current one is ignored.
                if(mCurrentProgress==mMaxProgress || mBaseProgress>0.0){
                    mPercentPerMillionSecond = (new_max_progress-mCurrentProgress)/800.0;
                    mBaseProgress = mCurrentProgress;
                    mBaseTimeMs = SystemClock.elapsedRealtime();
                }
                mMaxProgress = new_max_progress;
            }
        }
    }

    /**
     * speedUpToMax and slowDownToMax both delegate to changeToMaxSpeed unchanged; whether the rate
     * rises or falls depends only on the gap left and the time given.
     */
    public void speedUpToMax(double expect_total_time){
        changeToMaxSpeed(expect_total_time);
    }
    public void slowDownToMax(double expect_total_time){
        changeToMaxSpeed(expect_total_time);
    }
    private void changeToMaxSpeed(double expect_total_time){
        // This sets the rate that closes the gap to mMaxProgress in expect_total_time seconds from
        // now; for example 0.4 left over 1.5 s gives about 0.000267 per ms. It holds the lock, so
        // a tick sees either the old rate, base and time or the new ones.
        synchronized (mLocker){
            mPercentPerMillionSecond = (mMaxProgress-mCurrentProgress)/(1000.0*expect_total_time);
            mBaseProgress = mCurrentProgress;
            mBaseTimeMs = SystemClock.elapsedRealtime();
        }
    }
}
