/*
 * Keeps the key codes the page asked to catch. For a matching key, it sends the code and action to
 * the page's script through the ContentViewProxy instead of letting the browser have it. A key the
 * page hands back is marked while it is dispatched to the window's views, so this check lets that
 * one event pass.
 */
package com.seldanix.h5runtime.input_module;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;

import com.seldanix.h5runtime.ModuleHub;

import java.util.ArrayList;
import java.util.List;

import org.chromium.content.browser.ContentViewProxy;

/**
 * The key codes the page catches itself: such a key goes to the page's
 * oncatchedkeyevent(keycode, action) instead of to the browser, and the page may hand it back
 * through onJsPassthroughCatchedKeyCode().
 */
public class JsCatchedKey {
    private static final String TAG = "JsCatchedKey";

    private Activity mActivity;
    private ModuleHub mModuleHub;
    private List<Integer> mJavascriptCatchedKey = new ArrayList<Integer>();
    private KeyEvent mPassthroughEvent = null;

    public JsCatchedKey(Activity activity, ModuleHub module_hub) {
        mActivity = activity;
        mModuleHub = module_hub;
    }

    public void addJsCatchedKeyCode(int keyCode) {
        // Duplicates are kept; clearAllJsCatchedKeyCode removes every one.
        mJavascriptCatchedKey.add(keyCode);
    }

    public void clearAllJsCatchedKeyCode() {
        mJavascriptCatchedKey.clear();
    }

    /*
     * @return true when the page catches this key: it has been sent to the page.
     */
    public boolean dispatchCatchedKey(KeyEvent event) {
        int catched_keycode = event.getKeyCode();
        // Compared by identity: only the very event being handed back skips the catch, which stops
        // it looping back to the page.
        if (event == mPassthroughEvent || !mJavascriptCatchedKey.contains(catched_keycode)) {
            return false;
        }
        ContentViewProxy proxy = mModuleHub.quickGet(ContentViewProxy.class);
        if (proxy == null) {
            return false;
        }
        // For example, keycode 19 with action 0 (down) gives oncatchedkeyevent(19,0). Both downs
        // and ups are sent.
        String js_code = "iframe_page_cast_.contentWindow.oncatchedkeyevent(" + catched_keycode + ","
                + event.getAction() + ")";
        proxy.evaluateJavaScript(js_code);
        return true;
    }

    /*
     * The page hands a caught key back: it goes to the views as an uncaught key would, past this
     * catch on the way.
     */
    public void onJsPassthroughCatchedKeyCode(KeyEvent event) {
        Log.d(TAG, "onJsPassthroughCatchedKeyCode(): keycode=" + event.getKeyCode());
        mPassthroughEvent = event;
        // superDispatchKeyEvent skips the activity's dispatchKeyEvent and goes to the views
        // directly. The marker is cleared once it returns.
        mActivity.getWindow().superDispatchKeyEvent(event);
        mPassthroughEvent = null;
    }
}
