/*
 * Decides which key events reach the browser. dispatchKeyEventBeforeBrowser tries, in order, the
 * payment back-key check, the MoreTv key processor and the B0 hook, and stops at the first one
 * that consumes the event. dispatchKeyEventAfterBrowser offers only the A0 hook. Subclasses change
 * behaviour by overriding the two hooks, which never intercept here.
 */
package org.chromium.caster_receiver_apk.InputModule;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.SubModule.PaymentHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class KeyboardDispatcher extends TvMainActivity.ModulesHelper {

    private static final String TAG = "KeyboardDispatcher";
    protected TvMainActivity mTvMainActivity;
    /**
     * Created in the constructor with this dispatcher passed in, so it is non-null for every built
     * instance.
     */
    private KeyProcessor mMoreTvKeyProcessor;

    // A key handler that may take a key before the browser sees it
    public interface KeyProcessor {
        boolean onKeyEvent(int key_code, int key_action, KeyEvent event);
    }

    public KeyboardDispatcher(TvMainActivity activity){
        super(activity);
        mTvMainActivity = activity;
        mMoreTvKeyProcessor = new MoreTvKeyDispatcher(activity, this);
    }

    // Sends a made-up key through the activity, as if the remote had sent it
    public void simulateKeyEvent(final KeyEvent event) {
        // Posted to the main looper so it can be called from any thread. The event is dispatched
        // later, not before this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mTvMainActivity.getActualActivity().dispatchKeyEvent(event);
            }
        });
    }

    // Override by custom KeyboardDispatcher
    public boolean dispatchKeyEventBeforeBrowser(KeyEvent event) {
        //false: continue dispatch
        //true: intercept this event, do not sent to Browser
        if (mTvMainActivity.hasModule("UtilsHelper", PaymentHelper.class)
                && mTvMainActivity.quickGet(PaymentHelper.class).processBackKey(event)) {
            //Intercept key event for payment result activity
            return true;
        }
        // Reached only when no payment helper is registered under "UtilsHelper" or when that
        // helper did not consume the key.
        if (mMoreTvKeyProcessor.onKeyEvent(event.getKeyCode(), event.getAction(), event)) {
            return true;
        }
        return customDispatchKeyEventB0(event);
    }

    // Override by custom KeyboardDispatcher
    public boolean dispatchKeyEventAfterBrowser(KeyEvent event) {
        //false: continue dispatch
        //true: intercept this event
        return customDispatchKeyEventA0(event);
    }

    // Biz define valve B0 -> to stop consuming event
    protected boolean customDispatchKeyEventB0(KeyEvent event){ return false;}

    // Biz define valve A0 -> to stop consuming event
    protected boolean customDispatchKeyEventA0(KeyEvent event){ return false;}
}
