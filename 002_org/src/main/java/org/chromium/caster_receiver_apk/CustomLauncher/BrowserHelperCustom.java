/*
 * Keeps the menu's back and forward icons in step with the navigation history of a named tab.
 * registerUrlChangeListener attaches one shared observer to the tab. On each main-frame
 * provisional load, that observer asks the runtime's navigation delegate whether going back or
 * forward is possible. It then passes both flags to the menu view, but only if that module is
 * present.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import android.content.Context;

import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.h5runtime.PageTab;
import com.seldanix.h5runtime.WebContentObserverWrap;

import org.chromium.caster_receiver_apk.BrowserHelper;
import org.chromium.caster_receiver_apk.CustomApp.MenuLayoutView;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class BrowserHelperCustom extends BrowserHelper {

    private static final String TAG = "BrowserHelperA";

    public BrowserHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

    public static void loadEarly(Context context) {
        BrowserHelper.loadEarly(context);
    }

    /**
     * A single observer instance is shared by every tab registered through
     * registerUrlChangeListener.
     */
    private WebContentObserverWrap mWebContentObserverWrap = new WebContentObserverWrap() {
        @Override
        public void didStartProvisionalLoadForFrame(long frameId, long parentFrameId,
                boolean isMainFrame, String validatedUrl, boolean isErrorPage,
                boolean isIframeSrcdoc) {
            // Subframe loads are ignored, so only a main-frame navigation refreshes the icons.
            if (isMainFrame) {
                /**
                 * 修改前后图标
                 */
                BrowserNavigationDelegate delegate =
                        tv_main_activity_.getRuntimeProxy().getNavigation();
                MenuLayoutView menu_layout_view =
                        tv_main_activity_.getModule("UiHelper", MenuLayoutView.class);
                // With no MenuLayoutView module present, the load is ignored and no icons change.
                if (menu_layout_view != null) {
                    menu_layout_view.updateBackForwardImageResource(delegate.navCanGoBack(),
                            delegate.navCanGoForward());
                }
            }
        }
    };

    public void registerUrlChangeListener(String tab_name) {
        PageTab tab = tv_main_activity_.getRuntimeProxy().getTab(tab_name);
        // Removing the observer before adding it keeps repeated calls for the same tab from
        // attaching it twice.
        tab.removeObserver(mWebContentObserverWrap);
        tab.addObserver(mWebContentObserverWrap);
    }

}
