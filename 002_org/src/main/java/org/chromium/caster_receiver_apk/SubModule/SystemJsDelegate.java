/*
 * Gives key focus back to one of two named iframes in the page. Both public calls go through
 * requestFocusOn, which first focuses the WebView on the native side and then runs the iframe's
 * focus() in the page. When there is no content view or WebView yet, it logs and does nothing.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;

/**
 * Script work on the page's frames for the native side: gives the key focus back to the page's
 * main iframe (iframe_page_cast_) or to the moretv iframe (iframe_moretv_).
 */
public class SystemJsDelegate {
    private static final String TAG = "SystemJsDelegate";
    private TvMainActivity mTvMainActivity;

    public SystemJsDelegate(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }

    public void requestFocusOnIframe() {
        requestFocusOn("iframe_page_cast_");
    }

    public void requestFocusOnMoretvIframe() {
        requestFocusOn("iframe_moretv_");
    }

    private void requestFocusOn(String iframe_name) {
        ContentViewProxy content_view_proxy = mTvMainActivity.quickGet(ContentViewProxy.class);
        if (content_view_proxy == null || content_view_proxy.getWebView() == null) {
            Log.e(TAG, "requestFocusOn(): no content view for " + iframe_name);
            return;
        }
        // Native focus is taken before the script runs, so the iframe's focus lands inside a view
        // that is receiving key events.
        content_view_proxy.getWebView().requestFocus();
        // iframe_name is used as a global script name, so the page must expose a global variable
        // or element id with exactly that name.
        content_view_proxy.evaluateJavaScript(iframe_name + ".focus()");
    }
}
