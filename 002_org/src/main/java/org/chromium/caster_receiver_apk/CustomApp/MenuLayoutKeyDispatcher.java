/*
 * Decides which remote key-up events the menu view consumes, with one method for when the menu is
 * showing and one for when it is hidden. Both look up MenuLayoutView from the activity on every
 * call. Each returns false without acting when the visibility does not match its case, so at most
 * one of them acts for a given state.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class MenuLayoutKeyDispatcher {
    private final static String TAG = "MenuLayoutKeyDispatcher";
    private TvMainActivity mTvMainActivity;
    
    
    public MenuLayoutKeyDispatcher(TvMainActivity activity) {
        mTvMainActivity = activity;
    }
    
    /**
     * Example: a BACK key-up with the address bar open hides only the bar and returns true; the
     * next BACK key-up toggles the menu. Key-down events, and keys other than BACK and MENU,
     * return false.
     */
    public boolean onKeyEventOnVisible(int key_code, int key_action, KeyEvent key_event) {
        boolean result = false;
        if (!mTvMainActivity.quickGet(MenuLayoutView.class).isMenuVisible()) {
            result = false;
        } else if (key_action != KeyEvent.ACTION_UP) {
            // only key up is handled
            result = false;
        } else if (key_code == KeyEvent.KEYCODE_BACK) {
            //On ACTION_UP
            if (mTvMainActivity.quickGet(MenuLayoutView.class).isAddressBarVisible()) {
                mTvMainActivity.quickGet(MenuLayoutView.class).hideAddressBar();
                result =  true;
            } else if (mTvMainActivity.quickGet(MenuLayoutView.class).isMenuVisible()) {
                mTvMainActivity.quickGet(MenuLayoutView.class).troggleMenu();
                result =  true;
            }
        } else if (key_code == KeyEvent.KEYCODE_MENU) {
            mTvMainActivity.quickGet(MenuLayoutView.class).troggleMenu();
            result =  true;
        }
        
        return result;
    }
    
    public boolean onKeyEventOnHidden(int key_code, int key_action, KeyEvent key_event) {
        boolean result = false;
        if (mTvMainActivity.quickGet(MenuLayoutView.class).isMenuVisible()) {
            result = false;
        } else if (key_action != KeyEvent.ACTION_UP) {
            // only key up is handled
            result = false;
        } else if (key_code == KeyEvent.KEYCODE_MENU) {
            mTvMainActivity.quickGet(MenuLayoutView.class).troggleMenu();
            result =  true;
        }
        
        return result;
    }
}
