/*
 * Coordinates updater tasks that run on a private worker thread with callers that block until
 * those tasks finish. Each updater is registered on the main thread, gets an UpdaterObject and has
 * its task posted to the worker handler. The task runs at once when a boot update is allowed,
 * otherwise after the given delay. The task reports completion through updateDone off the main
 * thread, which wakes any thread blocked in waitUpdateDone on that updater's monitor. All waits
 * share one 3000 ms budget that starts with the first wait.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.seldanix.h5runtime.StartTimes;

import java.util.HashMap;

public class BootUpdateCenter {
    public final static int ID_TV_CONFIG = 111;
    public final static int ID_HOMEPAGE_HTML = 112;
    public final static int ID_SERVICE_SDK = 113;

    private final static String TAG = "BootUpdateCenter";
    private final static long MAX_WAITING_TIMES_MS = 3000;
    private static BootUpdateCenter mInstance = null;
    private Handler mWokerThreadHandler = null;
    private boolean mCanDoBootUpdate = false;
    private boolean mNetworkReady = false;
    private Long mStartWaitingTimeStamp = -1L;
    private HashMap<Integer, UpdaterObject> mUpdaterList = new HashMap<Integer, UpdaterObject>();
    private HandlerThread mWokerThread = new HandlerThread("update_center");
    
    /**
     * Lazily creates the single instance. Later calls ignore ctx and return the existing center.
     */
    public static BootUpdateCenter getCenter(Context ctx) {
        if (mInstance == null) {
            mInstance = new BootUpdateCenter(ctx);
        }
        return mInstance;
    }
    
    private BootUpdateCenter(Context ctx) {
        mWokerThread.start();
        mWokerThreadHandler = new Handler(mWokerThread.getLooper());
        // Boot updates are allowed only when StartTimes reports a latest start gap greater than
        // 180 * 1000 (180000). The value is fixed for the life of the instance.
        mCanDoBootUpdate = StartTimes.instance(ctx)
                .getLatestStartTimeGap() > 180 * 1000;
	Log.i(TAG, "UpdateCenter(): can do boot update(" + mCanDoBootUpdate + ")");
    }
    
    public void setNetworkReady() {
        mNetworkReady = true;
    }
    
    /**
     * Off the main thread this only logs an error, and the updater is neither recorded nor
     * scheduled. Registering the same id again replaces its UpdaterObject, which resets isDone_ to
     * false.
     */
    public void registerUpdater(int updater_id, boolean is_boot_update, int delay_update_max_time_ms, Runnable update_func) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e(TAG, "registerUpdater(): shall be called from main thread!");
        }
	else {
            UpdaterObject updater = new UpdaterObject();
            updater.updaterId_ = updater_id;
            updater.isDone_ = false;
  
            mUpdaterList.put(updater_id, updater);
	    if (is_boot_update && mCanDoBootUpdate)
                scheduleTask(updater_id, update_func, 0);
	    else
                scheduleTask(updater_id, update_func, delay_update_max_time_ms);
	}
    }
    
    /**
     * Returns false at once unless setNetworkReady has been called and boot updates are allowed.
     * Otherwise it blocks for at most the smaller of max_wait_time_ms and the remaining shared
     * budget, then returns whether the updater finished.
     */
    public boolean waitUpdateDone(int updater_id, long max_wait_time_ms) {
        Log.i(TAG, "waitUpdateDone(): enter updater_id=" + updater_id);
        if (!mNetworkReady) {
            Log.i(TAG, "waitUpdateDone(): network not ready updater_id=" + updater_id);
            return false;
        }
        if (!mCanDoBootUpdate) return false;
        
        long waiting_time_ms_left = 0;
        synchronized (mStartWaitingTimeStamp) {
            // The first waiter fixes the start time, so the 3000 ms budget is shared by all waits.
            // Example: a wait beginning 2000 ms after the first one has 1000 ms left, so with
            // max_wait_time_ms 5000 it waits 1000 ms. Once 3000 ms have passed it does not block
            // at all.
            if (mStartWaitingTimeStamp < 0) {
                mStartWaitingTimeStamp = SystemClock.elapsedRealtime();
            }
            waiting_time_ms_left = MAX_WAITING_TIMES_MS - 
                    (SystemClock.elapsedRealtime() - mStartWaitingTimeStamp);
            if (waiting_time_ms_left < 0) waiting_time_ms_left = 0;
        }

        UpdaterObject updater = mUpdaterList.get(updater_id);
        if (updater == null) {
            Log.i(TAG, "waitUpdateDone(): not item of id=" + updater_id);
            return false;
        }
        else {
            synchronized(updater) {
                // If updateDone already ran, the wait is skipped. The flag is read again after
                // waking because the wait may end by timeout or interruption, and then false is
                // returned.
                if (!updater.isDone_) {
                    long wait_time_ms = waiting_time_ms_left > max_wait_time_ms ? 
                            max_wait_time_ms : waiting_time_ms_left;
                    if (wait_time_ms > 0) {
                        try {
                            updater.wait(wait_time_ms);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.i(TAG, "waitUpdateDone(): Done updater_id=" + updater_id);
                return updater.isDone_;
            }
        }
    }
    
    /**
     * The log text names registerUpdater, but this check guards updateDone. A call on the main
     * thread is still carried out after the error is logged. An unknown id is only logged, so
     * waiters on that id are never woken.
     */
    public void updateDone(int updater_id) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "registerUpdater(): shall be called out of main thread!");
        }
        UpdaterObject updater = mUpdaterList.get(updater_id);
        if (updater == null) {
            Log.i(TAG, "updateDone(): not item of id=" + updater_id);
        }
        else {
            synchronized(updater) {
                updater.isDone_ = true;
                updater.notify();
            }
        }
    }
    
    public boolean willDoBootUpdate() {
        return mCanDoBootUpdate;
    }
    
    private void scheduleTask(int updater_id, Runnable task, long delayed_ms) {
        Log.i(TAG, "scheduleTask(): updater_id=" + updater_id + " delay=" + delayed_ms);
        mWokerThreadHandler.postDelayed(task, delayed_ms);
    }
    
    /**
     * isDone_ is read and written only while holding the object's own monitor, which is also the
     * monitor used for wait/notify.
     */
    private static class UpdaterObject
    {
        public int updaterId_;
        public boolean isDone_;
    }
}
