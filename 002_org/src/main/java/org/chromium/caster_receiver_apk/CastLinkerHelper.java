/*
 * Builds the link to the phone when the main activity creates its helpers. It reads the
 * application meta-data and registers the service SDK's update step with the boot update center.
 * It then creates the bridge client with the content id and the control-page URL and version from
 * the manifest. When the bridge is initialised, it defers the ready status if the activity is not
 * yet usable and tells the UI and utils helpers. Once the homepage is ready, it reports the
 * activity as ready.
 */
package org.chromium.caster_receiver_apk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.seldanix.service_client.ServiceSdkUpdater;

import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;

/**
 * The cast-linker helper: the link to the phone through the hall service. The bridge client is
 * made here, with the control page the manifest names, after the SDK core's update check (boot
 * updater 113) that it waits for; once it is up, the UI and utils helpers are told, and the
 * activity's ready status follows the homepage.
 */
public class CastLinkerHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "CastLinkerHelper";

    public CastLinkerHelper(TvMainActivity tv_main_activity) {
        super(tv_main_activity);
        Activity activity = tv_main_activity_.getActualActivity();
        Bundle meta_data;
        try {
            // Every bridge setting comes from the manifest meta-data, so without the application
            // info neither the updater nor the bridge is set up.
            meta_data = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "CastLinkerHelper(): no application info");
            return;
        }
        final BootUpdateCenter update_center = BootUpdateCenter.getCenter(activity);
        ServiceSdkUpdater.init(activity, new ServiceSdkUpdater.Controller() {
            @Override
            public void waitDone() {
                // Waits until the service SDK step is marked done, with 3000 passed as the limit.
                update_center.waitUpdateDone(BootUpdateCenter.ID_SERVICE_SDK, 3000);
            }

            @Override
            public void onFinished() {
                // Marks the service SDK step done, which releases anything waiting in waitDone.
                update_center.updateDone(BootUpdateCenter.ID_SERVICE_SDK);
            }
        });
        // Registered with the flag true and a limit of 10000. The runnable starts the SDK's update
        // check when the center runs this step.
        update_center.registerUpdater(BootUpdateCenter.ID_SERVICE_SDK, true, 10000, new Runnable() {
            @Override
            public void run() {
                ServiceSdkUpdater.startChecking();
            }
        });
        SeldaNixTvBridgeClient.ControlPageSetting control_page_setting = new SeldaNixTvBridgeClient.ControlPageSetting(
                meta_data.getString("ControlPageUrlInPhone"), meta_data.getString("ControlPageVerName"));
        putModule(SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(activity,
                meta_data.getString("SeldaNixContentId"), control_page_setting, new Runnable() {
                    @Override
                    public void run() {
                        // If the bridge comes up before the activity is usable, the ready status
                        // is deferred, and onHomepageReady reports it later through
                        // notifyActivityReady.
                        if (!tv_main_activity_.isActivityReadyToUse()) {
                            getModule(SeldaNixTvBridgeClient.class).setActivityReadyStatusDelayed();
                        }
                        ((UiHelper) tv_main_activity_.getHelper("UiHelper")).onSeldaNixClientBridgeInited();
                        ((UtilsHelper) tv_main_activity_.getHelper("UtilsHelper")).onSeldaNixClientBridgeInited();
                    }
                }));
    }

    @Override
    public void onHomepageReady() {
        getModule(SeldaNixTvBridgeClient.class).notifyActivityReady();
    }
}
