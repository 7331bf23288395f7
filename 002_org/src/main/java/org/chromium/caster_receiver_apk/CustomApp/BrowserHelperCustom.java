/*
 * Adds per-tab tracking of main-frame loads so the menu's back and forward images follow the tab's
 * navigation history. registerUrlChangeListener attaches one shared observer to a named tab, and
 * that observer reads navigation state from the runtime proxy each time a main frame starts
 * loading.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Context;

import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.h5runtime.PageTab;
import com.seldanix.h5runtime.WebContentObserverWrap;

import org.chromium.caster_receiver_apk.BrowserHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class BrowserHelperCustom extends BrowserHelper {
    private final static String TAG = "BrowserHelperA";

    // Updates the menu's back/forward buttons when a main frame starts loading
    private WebContentObserverWrap mWebContentObserverWrap = new WebContentObserverWrap(){
        @Override
        public void didStartProvisionalLoadForFrame(long frameId, long parentFrameId,
                                                    boolean isMainFrame, String validatedUrl, boolean isErrorPage,
                                                    boolean isIframeSrcdoc) {
            // Subframe loads are ignored; only main-frame loads update the menu.
            if(isMainFrame) {
                BrowserNavigationDelegate navigation = tv_main_activity_.getRuntimeProxy().getNavigation();
                MenuLayoutView menu_layout_view = tv_main_activity_.getModule("UiHelper", MenuLayoutView.class);
                // The menu module may not be registered yet, and the image update is skipped then.
                if(menu_layout_view != null) {
                    menu_layout_view.updateBackForwardImageResource(navigation.navCanGoBack(), navigation.navCanGoForward());
                }
            }
        }
    };

    public BrowserHelperCustom(TvMainActivity tv_main_activity) {
        super(tv_main_activity);
    }
    
    public static void loadEarly(final Context context_param) {
        BrowserHelper.loadEarly(context_param);        
    }

    public void registerUrlChangeListener(String tab_name) {
        PageTab tab = tv_main_activity_.getRuntimeProxy().getTab(tab_name);
        // Removing before adding keeps repeated calls for the same tab from attaching the observer
        // twice.
        tab.removeObserver(mWebContentObserverWrap);
        tab.addObserver(mWebContentObserverWrap);
    }
}
