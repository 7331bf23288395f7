/*
 * Utility helper variant that adds a custom JavaScript bridge and a DownloadManager while the
 * browser is starting.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.UtilsHelper;

public class UtilsHelperCustom extends UtilsHelper {
    private static final String TAG="UtilsHelperCustom";

    public UtilsHelperCustom(TvMainActivity main_activity) {

        super(main_activity);
    }

    @Override
    public void onBrowserStarting() {

        // Registered before super.onBrowserStarting() so that the custom bridge is already under
        // the ContentShellJavascriptBridge key during the base step. The cast requires the
        // activity to be a TvMainActivityCustom.
        putModule(ContentShellJavascriptBridge.class, new ContentShellJavascriptBridgeCustom((TvMainActivityCustom)tv_main_activity_));
        super.onBrowserStarting();


        putModule(new DownloadManager(tv_main_activity_, true, false));

    }
}
