/*
 * Filters each key before the browser sees it, in a fixed order. A locked keyboard swallows every
 * key; next, JsCatchedKey may send the key to the page; then, in mouse mode, the arrows and OK are
 * handled here. Anything left returns false so the browser gets it. Mouse mode keeps one pointer
 * image in the activity's content frame and a point in screen pixels that the arrows move and that
 * OK taps through TouchDispatcher. Both helpers are fetched from the module hub on each key, so
 * either may be absent.
 */
package com.seldanix.h5runtime.input_module;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seldanix.h5runtime.ModuleHub;

import org.chromium.caster_receiver_apk.R;

/**
 * The runtime's key path before the browser: a locked keyboard drops keys, keys the page catches
 * go to the page, and in mouse mode the arrows move a pointer, shown over the page, that OK taps on.
 */
public class H5KeyDispatcher {
    private static final String TAG = "H5KeyDispatcher";
    /**
     * Pixels the point moves per arrow press, horizontally and vertically.
     */
    private static final int MOUSE_MOVE_X = 30;
    private static final int MOUSE_MOVE_Y = 20;

    private Activity mActivity;
    private ModuleHub mModuleHub;
    private boolean mKeyboardLocked = false;
    private boolean mInMouseMode = false;
    /**
     * -1 means the point is not placed yet, and movePointer then starts from the screen's middle.
     * The point is kept when mouse mode is turned off, so the pointer resumes where it was.
     */
    private int mPointerX = -1;
    private int mPointerY = -1;
    private ImageView mPointer = null;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public H5KeyDispatcher(Activity activity, ModuleHub module_hub) {
        mActivity = activity;
        mModuleHub = module_hub;
    }

    public void setMouseMode(boolean mouse_mode) {
        Log.d(TAG, "setMouseMode(): " + mouse_mode);
        mInMouseMode = mouse_mode;
        // The pointer is created and added once; turning mouse mode off only hides it.
        if (mouse_mode && mPointer == null) {
            mPointer = new ImageView(mActivity);
            mPointer.setImageResource(R.drawable.mouse_pointer);
            ((FrameLayout) mActivity.findViewById(android.R.id.content)).addView(mPointer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (mPointer != null) {
            mPointer.setVisibility(mouse_mode ? View.VISIBLE : View.GONE);
        }
        if (mouse_mode) {
            // A zero move places the pointer at the current point (or at the middle on first use)
            // and clamps it to the screen.
            movePointer(0, 0);
        }
    }

    /* the point moves by that much, within the screen (from its middle at first), and the pointer shows there */
    private void movePointer(int move_x, int move_y) {
        View screen = mActivity.getWindow().getDecorView();
        if (mPointerX < 0) {
            mPointerX = screen.getWidth() / 2;
            mPointerY = screen.getHeight() / 2;
        }
        // The point is clamped to 0..width-1. For example, on a 1920-wide screen the first point
        // is 960, and a right press at 1910 gives min(1919, 1940) = 1919.
        mPointerX = Math.max(0, Math.min(screen.getWidth() - 1, mPointerX + move_x));
        mPointerY = Math.max(0, Math.min(screen.getHeight() - 1, mPointerY + move_y));
        // Translation moves the pointer from its place at the content frame's top-left by the
        // point's coordinates.
        mPointer.setTranslationX(mPointerX);
        mPointer.setTranslationY(mPointerY);
    }

    public void lockKeyboard(boolean to_lock) {
        mKeyboardLocked = to_lock;
    }

    /*
     * The key goes through the activity, as a key from the remote would.
     */
    public void simulateKeyEvent(final KeyEvent event) {
        // Posted so that a caller on any thread has the key handled on the main thread.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mActivity.dispatchKeyEvent(event);
            }
        });
    }

    /*
     * @return true: the key is consumed here; false: the browser gets it.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mKeyboardLocked) {
            Log.d(TAG, "dispatchKeyEvent(): keyboard locked, drop keycode=" + event.getKeyCode());
            // Both downs and ups are dropped while the keyboard is locked.
            return true;
        }
        JsCatchedKey js_catched_key = mModuleHub.quickGet(JsCatchedKey.class);
        if (js_catched_key != null && js_catched_key.dispatchCatchedKey(event)) {
            return true;
        }
        if (mInMouseMode) {
            // Returns false for keys mouse mode doesn't use, so those keys still reach the
            // browser.
            return dispatchMouseKey(event);
        }
        return false;
    }

    private boolean dispatchMouseKey(KeyEvent event) {
        int move_x = 0;
        int move_y = 0;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                move_y = -MOUSE_MOVE_Y;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                move_y = MOUSE_MOVE_Y;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                move_x = -MOUSE_MOVE_X;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                move_x = MOUSE_MOVE_X;
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // The tap fires on the down only. The matching up is still consumed, so no lone OK
                // release reaches the browser.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    TouchDispatcher touch = mModuleHub.quickGet(TouchDispatcher.class);
                    if (touch != null) {
                        touch.tapOnPosition(mPointerX, mPointerY);
                    }
                }
                return true;
            default:
                return false;
        }
        // Arrows move on a down, and the repeated downs of a held key keep moving the pointer. Ups
        // are consumed without moving.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            movePointer(move_x, move_y);
        }
        return true;
    }
}
