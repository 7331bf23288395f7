package org.chromium.caster_receiver_apk;

import android.os.Handler;
import android.os.Looper;

import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;

/*
 * Tells BootUpdateCenter when the network first becomes ready.
 */
public class SoftwareUpdaterHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "SoftwareUpdateHelper";

    protected Handler mMainThreadHandler = null;

    public SoftwareUpdaterHelper(TvMainActivity main_activity) {
        super(main_activity);

        mMainThreadHandler = new Handler(Looper.getMainLooper());
        // Needs NetworkStatusUi to be registered before this helper is built; quickGet is called
        // with no null check.
        main_activity.quickGet(NetworkStatusUi.class).addNetFirstReadyListener(
                new NetworkStatusUi.StartUpNetworkReadyListener() {
            @Override
            public void onNetworkReady() {
                // Fires once, on first network readiness, telling the update center it may go
                // online.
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

    @Override
    public void onHomepageReady() {
    }
}
