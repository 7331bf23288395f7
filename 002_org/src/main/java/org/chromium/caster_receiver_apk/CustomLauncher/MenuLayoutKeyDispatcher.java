/*
 * Handles menu and back key releases for the menu overlay outside the web page. One method covers
 * the menu being shown and the other the menu being hidden. Both ignore key-down, act only on
 * ACTION_UP, and return true when they consumed the key. While the menu is shown, back first
 * closes the address bar and otherwise toggles the menu closed, and menu toggles it. While the
 * menu is hidden, menu toggles it open.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.CustomApp.MenuLayoutView;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * 此类主要用于处理其他情况不经过Web页面处理的按键
 */
public class MenuLayoutKeyDispatcher {
    private static final String TAG = "MenuLayoutKeyDispatcher";

    private TvMainActivity mTvMainActivity;

    public MenuLayoutKeyDispatcher(TvMainActivity activity) {
        mTvMainActivity = activity;
    }

    /** 菜单内部可见状态下的按键监听 */
    public boolean onKeyEventOnVisible(int key_code, int key_action, KeyEvent event) {
        boolean handled = false;
        // The whole method is gated on visibility, so it returns false whenever the menu is
        // hidden.
        if (mTvMainActivity.quickGet(MenuLayoutView.class).isMenuVisible()) {
            switch (key_action) {
                // Key-down is passed over unhandled, so one press changes the state only once, on
                // its release.
                case KeyEvent.ACTION_DOWN:
                    break;
                case KeyEvent.ACTION_UP:
                    // For example, with the address bar open, one back release only hides the bar,
                    // and a second back release then closes the menu.
                    if (key_code == KeyEvent.KEYCODE_BACK) {
                        // 若地址栏开启，则关闭地址栏
                        if (mTvMainActivity.quickGet(MenuLayoutView.class).isAddressBarVisible()) {
                            mTvMainActivity.quickGet(MenuLayoutView.class).hideAddressBar();
                            handled = true;
                        } else if (mTvMainActivity.quickGet(MenuLayoutView.class).isMenuVisible()) {
                            // 若菜单可见,关闭菜单,然后拦截事件不传递给底层
                            mTvMainActivity.quickGet(MenuLayoutView.class).troggleMenu();
                            handled = true;
                        }
                    } else if (key_code == KeyEvent.KEYCODE_MENU) {
                        mTvMainActivity.quickGet(MenuLayoutView.class).troggleMenu();
                        handled = true;
                    }
                    break;
            }
        }
        return handled;
    }

    /** 菜单内部不可见状态下的按键监听 */
    public boolean onKeyEventOnHidden(int key_code, int key_action, KeyEvent event) {
        boolean handled = false;
        // Mirrors the visible case: every key other than menu, and any key while the menu is
        // shown, returns false.
        if (!mTvMainActivity.quickGet(MenuLayoutView.class).isMenuVisible()) {
            switch (key_action) {
                case KeyEvent.ACTION_DOWN:
                    break;
                case KeyEvent.ACTION_UP:
                    // 若新菜单内部不可见，且menu键抬起，显示新菜单
                    if (key_code == KeyEvent.KEYCODE_MENU) {
                        mTvMainActivity.quickGet(MenuLayoutView.class).troggleMenu();
                        handled = true;
                    }
                    break;
            }
        }
        return handled;
    }


}
