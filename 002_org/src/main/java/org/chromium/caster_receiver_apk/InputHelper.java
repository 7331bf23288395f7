/*
 * Adds one KeyboardDispatcher to the shared module set on browser ready; the null check means a
 * repeated ready callback keeps the existing dispatcher instead of putting a second one.
 */
package org.chromium.caster_receiver_apk;

import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;

/*
 * Creates the 'keyboard' submodule once the browser is ready.
 */
public class InputHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "InputHelper";

    public InputHelper(TvMainActivity main_activity) {
        super(main_activity);
    }

    @Override
    public void onBrowserStarting() {
    }

    @Override
    public void onBrowserReady() {
        // Prepare KeyboardDispatcher
        if (getModule(KeyboardDispatcher.class) == null) {
            putModule(new KeyboardDispatcher(tv_main_activity_));
        }
    }
}
