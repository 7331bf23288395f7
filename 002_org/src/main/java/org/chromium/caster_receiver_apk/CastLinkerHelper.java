package org.chromium.caster_receiver_apk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

/**
 * The cast-linker helper: the link to the phone through the hall service. The bridge client is
 * made here, with the control page the manifest names; once it is up, the UI and utils helpers
 * are told.
 */
public class CastLinkerHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "CastLinkerHelper";

    public CastLinkerHelper(TvMainActivity tv_main_activity) {
        super(tv_main_activity);
        Activity activity = tv_main_activity_.getActualActivity();
        Bundle meta_data;
        try {
            meta_data = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "CastLinkerHelper(): no application info");
            return;
        }
        SeldaNixTvBridgeClient.ControlPageSetting control_page_setting = new SeldaNixTvBridgeClient.ControlPageSetting(
                meta_data.getString("ControlPageUrlInPhone"), meta_data.getString("ControlPageVerName"));
        putModule(SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(activity,
                meta_data.getString("SeldaNixContentId"), control_page_setting, new Runnable() {
                    @Override
                    public void run() {
                        ((UiHelper) tv_main_activity_.getHelper("UiHelper")).onSeldaNixClientBridgeInited();
                        ((UtilsHelper) tv_main_activity_.getHelper("UtilsHelper")).onSeldaNixClientBridgeInited();
                    }
                }));
    }
}
