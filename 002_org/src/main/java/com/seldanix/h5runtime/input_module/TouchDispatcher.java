/*
 * Builds a down event and an up event for one point and dispatches both through the activity's
 * touch path.
 */
package com.seldanix.h5runtime.input_module;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.seldanix.h5runtime.ModuleHub;

/**
 * Taps on the screen for the page (simulated taps, mouse-mode clicks).
 */
public class TouchDispatcher {
    private static final String TAG = "TouchDispatcher";

    private Activity mActivity;

    public TouchDispatcher(Activity activity, ModuleHub module_hub) {
        mActivity = activity;
    }

    /*
     * A down and an up at (x_px, y_px) in screen pixels, through the activity like a real touch.
     */
    public void tapOnPosition(int x_px, int y_px) {
        // The down time is set 50 ms back. At uptime 10000, for example, the down is at 9950 and
        // the up at 10000, a 50 ms press that ends now.
        long current_time = SystemClock.uptimeMillis() - 50;
        MotionEvent downEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_DOWN, x_px, y_px, 0);
        MotionEvent upEvent = MotionEvent.obtain(current_time, current_time + 50, MotionEvent.ACTION_UP, x_px, y_px, 0);
        mActivity.dispatchTouchEvent(downEvent);
        mActivity.dispatchTouchEvent(upEvent);
        // Dispatch has returned, so both events go back to the pool.
        downEvent.recycle();
        upEvent.recycle();
    }
}
