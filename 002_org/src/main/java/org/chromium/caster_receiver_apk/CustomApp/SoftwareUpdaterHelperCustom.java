/*
 * Hooks software-update work onto the activity's startup stages, on top of the base helper. While
 * the browser starts, it queues a one-time web refresh of the home page for when the network first
 * comes up. Once the browser is ready, it checks the startup image with the server. Once the home
 * page is ready, it registers an AutoUpdateTv module and queues an update check for the first
 * network readiness. Each override does its own work before calling the base method.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.SoftwareUpdaterHelper;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdateTv;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class SoftwareUpdaterHelperCustom extends SoftwareUpdaterHelper {

    private final static String TAG = "SoftwareUpdateHelperCustom";

    public SoftwareUpdaterHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

    @Override
    public void onBrowserStarting() {

        // to auto update qhomepage from web
        tv_main_activity_.quickGet(NetworkStatusUi.class).
                addNetFirstReadyListener(new NetworkStatusUi.StartUpNetworkReadyListener() {
                    @Override
                    public void onNetworkReady() {
                        tv_main_activity_.quickGet(QHomePageUpdater.class).updateFromWeb();
                    }
                });

        super.onBrowserStarting();
    }

    @Override
    public void onBrowserReady() {

        // check the startup screen image with the server
        tv_main_activity_.quickGet(StartupScreenControl.class).checkStartupImageWithServer();

        super.onBrowserReady();
    }

    @Override
    public void onHomepageReady() {

        // auto update
        AutoUpdateTv auto_updater =
                new AutoUpdateTv(tv_main_activity_,
                        tv_main_activity_.getModule("CastLinkerHelper", SeldaNixTvBridgeClient.class));
        // Registered before the listener is added, so the getModule lookup inside the callback
        // finds it.
        putModule(auto_updater);
        tv_main_activity_.quickGet(NetworkStatusUi.class).
                addNetFirstReadyListener(new NetworkStatusUi.StartUpNetworkReadyListener() {
                    @Override
                    public void onNetworkReady() {
                        getModule(AutoUpdateTv.class).StartCheckUpdate(false, false);
                    }
                });

        super.onHomepageReady();
    }

}
