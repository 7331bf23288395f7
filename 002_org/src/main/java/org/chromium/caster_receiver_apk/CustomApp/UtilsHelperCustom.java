/*
 * Registers the custom JavaScript bridge before the base helper's browser-start work, and a
 * download manager after it.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.UtilsHelper;

public class UtilsHelperCustom extends UtilsHelper {

    private final static String TAG="UtilsHelperCustom";

    public UtilsHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

    @Override
    public void onBrowserStarting() {

        putModule(ContentShellJavascriptBridge.class,
                new ContentShellJavascriptBridgeCustom((TvMainActivityCustom) tv_main_activity_));

        super.onBrowserStarting();

        // download
        putModule(new DownloadManager(tv_main_activity_, false, true));
    }

}
