/*
 * Adds one custom key step to the standard dispatcher. In the B0 slot, events go to
 * SRecognizerHelper when that module exists, and the A0 slot never claims a key.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class KeyboardDispatcherCustom extends KeyboardDispatcher {

    private static final String TAG = "KeyboardDispatcherCustom";

    public KeyboardDispatcherCustom(TvMainActivity activity) {
        super(activity);
    }

    /** 自定义处理优先级大于B0的按键处理 */
    @Override
    protected boolean customDispatchKeyEventB0(KeyEvent event) {
        // When the SRecognizerHelper module is missing, this returns false and the event is not
        // claimed here.
        return mTvMainActivity.quickGet(SRecognizerHelper.class) != null
                && mTvMainActivity.quickGet(SRecognizerHelper.class).dispatchKey(event);
    }

    /** 自定义处理优先级大于A0的按键处理 */
    @Override
    protected boolean customDispatchKeyEventA0(KeyEvent event) {
        return false;
    }
}
