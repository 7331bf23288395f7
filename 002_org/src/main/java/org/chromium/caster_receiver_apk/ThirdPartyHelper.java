/*
 * Owns the ExtensionsHelper module across the browser lifecycle: it creates and starts it when the
 * browser is starting, then registers its JavaScript when the browser is ready.
 */
package org.chromium.caster_receiver_apk;

import org.chromium.caster_receiver_apk.SubModule.ExtensionsHelper;

// ThirdPartyHelper, instancing and organizing 3rd-party codes
public class ThirdPartyHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "ThirdPartyHelper";

    public ThirdPartyHelper(TvMainActivity main_activity) {
        super(main_activity);
    }

    public static void loadEarly(TvMainActivity main_activity) {
    }

    @Override
    public void onBrowserStarting() {
        putModule(new ExtensionsHelper(tv_main_activity_));
        getModule(ExtensionsHelper.class).startExtension();
    }

    /**
     * Relies on onBrowserStarting having already put ExtensionsHelper; getModule here assumes it
     * exists.
     */
    @Override
    public void onBrowserReady() {
        // Register the extensions' JavaScript once the browser is ready
        getModule(ExtensionsHelper.class).registerJavascript();
    }

    @Override
    public void onHomepageReady() {
    }
}
