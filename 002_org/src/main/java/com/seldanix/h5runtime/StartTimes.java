/*
 * Records once per process when the runtime started. A monotonic clock reading measures the
 * runtime's age, and a wall-clock time is kept in shared preferences so the next process can tell
 * how long ago this one started. The first instance() call builds the only instance; later calls
 * return it and ignore their context.
 */
package com.seldanix.h5runtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

/**
 * The runtime's start times: when this process's runtime started, and how long before it the
 * previous start was. The first call in a process counts as the start.
 */
public class StartTimes {
    private static final String TAG = "StartTimes";
    private static final String PREFS_NAME = "h5runtime_start_times";
    private static final String KEY_LAST_START = "last_start_time";

    private static StartTimes sInstance = null;

    private long mStartElapsedTime;
    private long mLatestStartTimeGap;

    public static synchronized StartTimes instance(Context ctx) {
        if (sInstance == null) {
            sInstance = new StartTimes(ctx);
        }
        return sInstance;
    }

    private StartTimes(Context ctx) {
        // elapsedRealtime does not jump when the clock is changed, so getLifeTime is not thrown
        // off by such changes. The gap uses wall time because it has to span process restarts and
        // reboots.
        mStartElapsedTime = SystemClock.elapsedRealtime();
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last_start = prefs.getLong(KEY_LAST_START, 0);
        // the first start ever has no previous one: its gap is unbounded
        mLatestStartTimeGap = (last_start == 0) ? Long.MAX_VALUE : now - last_start;
        // apply() writes in the background. For example, a stored 1000 and a now of 61000 give a
        // gap of 60000, and 61000 is stored for the next start.
        prefs.edit().putLong(KEY_LAST_START, now).apply();
        Log.i(TAG, "StartTimes(): gap to the previous start(msec)=" + mLatestStartTimeGap);
    }

    /** Milliseconds from the previous start to this one. */
    public long getLatestStartTimeGap() {
        return mLatestStartTimeGap;
    }

    /** Milliseconds since this start. */
    public long getLifeTime() {
        return SystemClock.elapsedRealtime() - mStartElapsedTime;
    }
}
