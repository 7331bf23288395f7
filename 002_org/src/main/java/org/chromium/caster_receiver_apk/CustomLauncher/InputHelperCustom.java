/*
 * Registers a custom keyboard dispatcher when the browser becomes ready, then runs the base input
 * setup.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import org.chromium.caster_receiver_apk.InputHelper;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class InputHelperCustom extends InputHelper {

    private static final String TAG = "InputHelperA";

    public InputHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

    @Override
    public void onBrowserReady() {
        // Register the custom dispatcher in place of the standard KeyboardDispatcher.
        putModule(KeyboardDispatcher.class, new KeyboardDispatcherCustom(tv_main_activity_));
        // The base call comes after putModule, so the base setup runs with the custom dispatcher
        // already registered.
        super.onBrowserReady();
    }

}
