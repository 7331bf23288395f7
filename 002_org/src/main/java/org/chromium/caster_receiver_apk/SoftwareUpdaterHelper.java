/*
 * Wires software updates to network readiness in two stages. At construction it registers a
 * first-ready listener on the NetworkStatusUi module that tells BootUpdateCenter the network is
 * up. When the homepage is ready it initialises AutoUpdateConfig, prepares the DiffUpdater
 * singleton, publishes it as the diff-update interface, and registers a second first-ready
 * listener that runs the expiry-checked update. Both listeners hang off the same NetworkStatusUi
 * module, so that module must already be reachable through quickGet when this helper is built.
 */
package org.chromium.caster_receiver_apk;

import android.os.Handler;
import android.os.Looper;

import com.talvadex.dynamicload.sample.docommon.DiffUpdateInterfaceManager;

import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdateConfig;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.DiffUpdater;
import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;

/*
 * Tells BootUpdateCenter when the network first becomes ready, and starts the core's diff update.
 */
public class SoftwareUpdaterHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "SoftwareUpdateHelper";

    protected Handler mMainThreadHandler = null;

    public SoftwareUpdaterHelper(TvMainActivity main_activity) {
        super(main_activity);

        mMainThreadHandler = new Handler(Looper.getMainLooper());
        // Needs NetworkStatusUi to be returned by quickGet at construction time, since the
        // listener is added before any browser callback runs.
        main_activity.quickGet(NetworkStatusUi.class).addNetFirstReadyListener(
                new NetworkStatusUi.StartUpNetworkReadyListener() {
            @Override
            public void onNetworkReady() {
                BootUpdateCenter.getCenter(tv_main_activity_.getActualActivity()).setNetworkReady();
            }
        });
    }

    @Override
    public void onBrowserStarting() {
    }

    @Override
    public void onBrowserReady() {
    }

    /**
     * The core's diff update: it answers the diff-update interface from now on, and runs by itself
     * once the network is ready and the check interval has passed.
     */
    @Override
    public void onHomepageReady() {
        // The config is initialised before the updater is set up, so the updater steps that follow
        // run against a configured AutoUpdateConfig.
        AutoUpdateConfig.getInstance().initial(tv_main_activity_.getActualActivity(), null,
                tv_main_activity_.getRuntimeProxy().getContentViewProxy());
        final DiffUpdater diff_updater = AutoUpdater.getInstance(DiffUpdater.class);
        diff_updater.setBaseInfo(tv_main_activity_.getActualActivity());
        // Published before the network listener is added, so the interface is in place even if the
        // network never becomes ready.
        DiffUpdateInterfaceManager.setInterface(diff_updater);
        tv_main_activity_.quickGet(NetworkStatusUi.class).addNetFirstReadyListener(
                new NetworkStatusUi.StartUpNetworkReadyListener() {
            @Override
            public void onNetworkReady() {
                // diff_updater is final so this anonymous listener can capture it.
                diff_updater.checkToUpdateIfExpired();
            }
        });
    }
}
