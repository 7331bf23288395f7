package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.seldanix.h5runtime.RuntimeProxy;
import com.talvadex.dynamicload.DLBasePluginActivity;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;

/**
 * This class pre-processes all key events. The incoming event will either be handled by KeyboardDispatcher,
 * or being passed to the child views.
 *
 */
public class RootFrameLayout extends FrameLayout {

    private static final String TAG = "RootFrameLayout";

    private TvMainActivity mTvMainActivity;
    private RuntimeProxy mRuntimeProxy;

    public RootFrameLayout(Context context) {
        super(context);
        mTvMainActivity = (TvMainActivity) DLBasePluginActivity.getPluginActivityFromContext(context);
        mRuntimeProxy = mTvMainActivity.getRuntimeProxy();

        // Set idle detect timeout to 4 hours, and start.
        IdleReboot idle_reboot = IdleReboot.getInstance(mTvMainActivity);
        // Four hours in milliseconds: 4*60*60*1000 = 14,400,000.
        idle_reboot.setTimeoutMSec(4*60*60*1000);
        // Each new layout calls start() again on the same shared IdleReboot, so more than one
        // check can be queued.
        idle_reboot.start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean progressed = false;

        Log.i(TAG, "dispatchKeyEvent(): code=" + event.getKeyCode() + " action=" + event.getAction());

        // Any key except volume and mute counts as user activity
        if (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN
                && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP
                && event.getKeyCode() != KeyEvent.KEYCODE_MUTE) { // Exclusion Vol
            Log.i(TAG, "dispatchKeyEvent(): call keystroke func");
            IdleReboot.getInstance(mTvMainActivity).keystroke();
        }

        // Consume the event if KeyboardDispatcher is absent
        if (!mTvMainActivity.hasModule("InputHelper", KeyboardDispatcher.class)) return true;

        // Treat Escape as Back
        if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            // The new event keeps only action and key code; repeat count, meta state and times are
            // dropped.
            event = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_BACK);
        }

        // Dispatch to KeyboardDispatcher
        progressed = mTvMainActivity.quickGet(KeyboardDispatcher.class)
                .dispatchKeyEventBeforeBrowser(event);

        // Dispatch to child views
        if (!progressed) {
            progressed = super.dispatchKeyEvent(event);
            Log.i(TAG, "dispatchKeyEvent(): super.dispatched ret=" + progressed);
        }
        else {
            return progressed;
        }

        // Dispatch further to KeyboardDispatcher
        if (!progressed) progressed = mTvMainActivity.quickGet(KeyboardDispatcher.class)
                .dispatchKeyEventAfterBrowser(event);

        return progressed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.i(TAG, "dispatchTouchEvent()");

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        Log.i(TAG, "dispatchGenericMotionEvent()");

        return super.dispatchGenericMotionEvent(ev);
    }
}
