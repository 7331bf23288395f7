/*
 * Adds two start-up steps to the base software updater. When the browser starts, it adds a
 * one-time listener that refreshes the home page data from the web once the network is first
 * ready, then runs the parent's start-up. When the home page is ready, it registers an
 * AutoUpdateTv module before the parent's handling runs. Browser-ready handling is left to the
 * parent unchanged.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.SoftwareUpdaterHelper;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdateTv;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.caster_receiver_apk.TvMainActivity;

// Software updater that also registers the automatic apk updater once the home page is ready
public class SoftwareUpdaterHelperCustom extends SoftwareUpdaterHelper {
    private static final String TAG = "SoftwareUpdateHelperCustom";

    public SoftwareUpdaterHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

    @Override
    public void onBrowserStarting() {
        tv_main_activity_.quickGet(NetworkStatusUi.class).addNetFirstReadyListener(
            new NetworkStatusUi.StartUpNetworkReadyListener() {
            @Override
            public void onNetworkReady() {
                //refresh home page data from web once the network is first ready
                tv_main_activity_.quickGet(QHomePageUpdater.class).updateFromWeb();
            }
        });
        super.onBrowserStarting();
    }

    @Override
    public void onBrowserReady() {
        super.onBrowserReady();
    }

    @Override
    public void onHomepageReady() {
        // The bridge client is looked up by the module name CastLinkerHelper and passed to the
        // auto updater.
        putModule(new AutoUpdateTv(tv_main_activity_, tv_main_activity_.getModule("CastLinkerHelper", SeldaNixTvBridgeClient.class)));
        super.onHomepageReady();
    }
}
