/*
 * Hooks menu key handling into the base dispatcher's two custom dispatch points, delegating each
 * to one MenuLayoutKeyDispatcher created with the dispatcher.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class KeyboardDispatcherCustom extends KeyboardDispatcher {
    private static final String TAG = "KeyboardDispatcherCustom";
    private MenuLayoutKeyDispatcher mMenuLayoutKeyDispatcher;
    
    public KeyboardDispatcherCustom(TvMainActivity activity) {
        super(activity);
        mMenuLayoutKeyDispatcher = new MenuLayoutKeyDispatcher(activity);
    }
    
    @Override
    protected boolean customDispatchKeyEventB0(KeyEvent event) {
        // Returns true when the visible-menu handler consumed the key.
        return mMenuLayoutKeyDispatcher.onKeyEventOnVisible(event.getKeyCode(), event.getAction(), event);
    }
    
    @Override
    protected boolean customDispatchKeyEventA0(KeyEvent event) {
        // Uses the same event fields, but goes to the hidden-menu handler, which only reacts to a
        // MENU key-up.
        return mMenuLayoutKeyDispatcher.onKeyEventOnHidden(event.getKeyCode(), event.getAction(), event);
    }

}
