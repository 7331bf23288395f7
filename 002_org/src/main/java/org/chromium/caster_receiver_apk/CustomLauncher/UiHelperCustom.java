/*
 * UI helper variant that registers NetworkStatusUiCustom under the NetworkStatusUi key at
 * construction and otherwise defers to UiHelper.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import org.chromium.caster_receiver_apk.CustomApp.NetworkStatusUiCustom;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.UiHelper;

public class UiHelperCustom extends UiHelper{

    private static final String TAG = "UiHelperCustom";


    public UiHelperCustom(TvMainActivity main_activity) {

        super(main_activity);

        // Keyed by the base NetworkStatusUi class, so lookups by that type return the custom
        // version.
        putModule(NetworkStatusUi.class, new NetworkStatusUiCustom(tv_main_activity_));

    }

    public static void loadEarly(TvMainActivity main_activity){
        UiHelper.loadEarly(main_activity);

    }

    /**
     * Empty override: calls to showExitDialog on this helper do nothing.
     */
    @Override
    protected void showExitDialog() {
    }

    public void onBrowserReady() {
        super.onBrowserReady();
    }
}
