package org.chromium.caster_receiver_apk.InputModule;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.SubModule.PaymentHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class KeyboardDispatcher extends TvMainActivity.ModulesHelper {

    private static final String TAG = "KeyboardDispatcher";
    protected TvMainActivity mTvMainActivity;

    public KeyboardDispatcher(TvMainActivity activity){
        super(activity);
        mTvMainActivity = activity;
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
