/*
 * Swaps in the custom keyboard dispatcher that routes menu keys.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.InputHelper;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class InputHelperCustom extends InputHelper {
    private final static String TAG = "InputHelperA";

    public InputHelperCustom(TvMainActivity tv_main_activity) {
        super(tv_main_activity);
    }

    @Override
    public void onBrowserReady() {
        // Put before super.onBrowserReady so the base setup finds the custom dispatcher under
        // KeyboardDispatcher.class.
        putModule(KeyboardDispatcher.class, new KeyboardDispatcherCustom(tv_main_activity_));
        super.onBrowserReady();
    }
}
