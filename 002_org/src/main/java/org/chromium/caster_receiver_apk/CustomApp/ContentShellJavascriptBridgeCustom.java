/*
 * Adds a showMenu entry point that page JavaScript can call to toggle the menu view. The call is
 * handed to the main-thread handler, so the view is touched on the main thread rather than on the
 * calling thread.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.content.browser.JavascriptInterface;

public class ContentShellJavascriptBridgeCustom extends ContentShellJavascriptBridge {
    private final static String TAG = "ContentShellJavascriptBridgeCustom";
    

    public ContentShellJavascriptBridgeCustom(TvMainActivityCustom tvmain_activity) {
        super(tvmain_activity);
    }
    

    /**
     * Returns at once; the toggle happens later, when the posted runnable runs.
     */
    @JavascriptInterface
    public void showMenu() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                MenuLayoutView menu = mTvMainActivity.getModule("UiHelper", MenuLayoutView.class);
                // The page can ask before the menu is registered: then there is no menu to show.
                if (menu != null) {
                    menu.troggleMenu();
                }
            }
        });
    }
}
