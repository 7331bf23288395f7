/*
 * Runs a small script in the page that calls onSeedGermination on the window of iframe_page_cast_,
 * and only when the page defines that function.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;

import org.chromium.content.browser.ContentViewProxy;

/**
 * A seed build (ReleaseTvConfig.mIsSeed) tells its homepage so once the page is ready; the page
 * then runs its germination part.
 */
public class SeedGermination {
    private static final String TAG = "SeedGermination";

    public static void injectGerminationJs(ContentViewProxy content_view_proxy) {
        Log.i(TAG, "injectGerminationJs()");
        // The typeof check turns the call into a no-op on a page without the hook instead of a
        // script error; the wrapping function keeps w out of the page's global scope.
        content_view_proxy.evaluateJavaScript("(function(){"
                + "var w = iframe_page_cast_.contentWindow;"
                + "if (typeof w.onSeedGermination == 'function') w.onSeedGermination();"
                + "})()");
    }
}
