package com.seldanix.h5runtime.input_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.seldanix.h5runtime.ModuleHub;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.ContentViewProxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H5KeyDispatcherTest {

    /** Routes keys as the runtime does: H5KeyDispatcher first, then the views. */
    public static class KeyActivity extends Activity {
        ModuleHub mHub = new ModuleHub();
        RecordingView mPage;

        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            mPage = new RecordingView(this);
            setContentView(mPage);
            mPage.requestFocus();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return mHub.quickGet(H5KeyDispatcher.class).dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
        }
    }

    static class RecordingView extends View {
        List<Integer> mKeys = new ArrayList<Integer>();
        List<MotionEvent> mTouches = new ArrayList<MotionEvent>();

        RecordingView(Activity activity) {
            super(activity);
            setFocusable(true);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            mKeys.add(event.getKeyCode());
            return true;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            mTouches.add(MotionEvent.obtain(event));
            return true;
        }
    }

    private KeyActivity mActivity;
    private WebView mWebView;
    private H5KeyDispatcher mDispatcher;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(KeyActivity.class).setup().get();
        mWebView = new WebView(mActivity);
        ModuleHub hub = mActivity.mHub;
        hub.putModule(new ContentViewProxy(mWebView));
        hub.putModule(new JsCatchedKey(mActivity, hub));
        hub.putModule(new TouchDispatcher(mActivity, hub));
        mDispatcher = new H5KeyDispatcher(mActivity, hub);
        hub.putModule(mDispatcher);
    }

    private void press(int key_code) {
        mDispatcher.simulateKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key_code));
        mDispatcher.simulateKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key_code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void caughtKeysGoToThePageAndALockedKeyboardDropsKeys() {
        JsCatchedKey catched = mActivity.mHub.quickGet(JsCatchedKey.class);
        catched.addJsCatchedKeyCode(KeyEvent.KEYCODE_DPAD_UP);

        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("iframe_page_cast_.contentWindow.oncatchedkeyevent(19,1)",
                shadowOf(mWebView).getLastEvaluatedJavascript());
        assertTrue(mActivity.mPage.mKeys.isEmpty());

        // a key the page does not catch reaches the browser
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(2, mActivity.mPage.mKeys.size());

        // the page hands its key back: the browser gets it
        catched.onJsPassthroughCatchedKeyCode(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(KeyEvent.KEYCODE_DPAD_UP, (int) mActivity.mPage.mKeys.get(2));

        mDispatcher.lockKeyboard(true);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(3, mActivity.mPage.mKeys.size());
        assertEquals("iframe_page_cast_.contentWindow.oncatchedkeyevent(19,1)",
                shadowOf(mWebView).getLastEvaluatedJavascript());
        mDispatcher.lockKeyboard(false);
        assertFalse(mDispatcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void mouseModeArrowsMoveThePointerAndOkTapsThere() {
        mDispatcher.setMouseMode(true);
        View screen = mActivity.getWindow().getDecorView();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(mActivity.mPage.mKeys.isEmpty());

        press(KeyEvent.KEYCODE_DPAD_CENTER);
        List<MotionEvent> touches = mActivity.mPage.mTouches;
        assertEquals(2, touches.size());
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        int[] page_at = new int[2];
        mActivity.mPage.getLocationInWindow(page_at);
        assertEquals(screen.getWidth() / 2 + 30, (int) touches.get(0).getX() + page_at[0]);
        assertEquals(screen.getHeight() / 2 + 20, (int) touches.get(0).getY() + page_at[1]);

        // out of mouse mode the keys reach the browser again
        mDispatcher.setMouseMode(false);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, mActivity.mPage.mKeys.size());
    }
}
