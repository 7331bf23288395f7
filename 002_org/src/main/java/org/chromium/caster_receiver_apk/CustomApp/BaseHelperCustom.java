/*
 * Extends the base helper with two startup steps: a web update of the TV config, run through the
 * boot update center, and a start log sent once the network first comes up. loadEarly registers
 * the config updater and falls back to the local config when no boot update will run.
 * onBrowserReady later waits on that same updater ID before the base browser setup runs, then
 * hooks the network listener that sends the log.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.seldanix.service_client.ReadXmlSettings;

import org.chromium.caster_receiver_apk.BaseHelper;
import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseHelperCustom extends BaseHelper {
    private final static String TAG = "BaseHelperCustom";

    public BaseHelperCustom(TvMainActivity tv_main_activity) {
        super(tv_main_activity);
    }

    public static void loadEarly(final Context context_param) {
        BootUpdateCenter.getCenter(context_param).registerUpdater(BootUpdateCenter.ID_TV_CONFIG,
                true, 10000,
                new Runnable() {
                    @Override
                    public void run() {
                        // The registered updater fetches the config from the web and reports
                        // completion to the center from the callback.
                        ReleaseTvConfig.updateFromWeb(context_param, new ReleaseTvConfig.UpdateCallback() {
                            @Override
                            public void onDone(boolean is_success) {
                                Log.i(TAG, "+++++++++++Done tv config update");
                                // updateDone is called whatever is_success is, so a failed fetch
                                // is reported as done just like a successful one.
                                BootUpdateCenter.getCenter(context_param).updateDone(BootUpdateCenter.ID_TV_CONFIG);
                            }
                        });
                    }
                }
        );

        // Checked after the updater is registered; when no boot update is going to run, the local
        // config is set up here instead of waiting for the web copy.
        if (!BootUpdateCenter.getCenter(context_param).willDoBootUpdate()) {
            ReleaseTvConfig.setupLocalConfig(context_param);
        }


        // The base early load runs last, after the TV config path has been chosen.
        BaseHelper.loadEarly(context_param);
    }

    @Override
    public void onBrowserReady() {
        // Waits on the TV config updater registered in loadEarly, passing 1000 ms, before the base
        // class's browser-ready work runs.
        BootUpdateCenter.getCenter(tv_main_activity_.getActualActivity()).
                waitUpdateDone(BootUpdateCenter.ID_TV_CONFIG, 1000L);

        super.onBrowserReady();

        tv_main_activity_.quickGet(NetworkStatusUi.class)
                .addNetFirstReadyListener(new NetworkStatusUi.StartUpNetworkReadyListener() {
                    @Override
                    public void onNetworkReady() {
                        // send the start log 3 secs after the network is first ready
                        main_thread_handler_.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String content_id = ReadXmlSettings.getContentId(tv_main_activity_.getActualActivity());
                                // sysinfo carries the CPU ABI and SDK level, e.g.
                                // {"CPU":"armeabi-v7a","SDK":19}, and is sent as a JSON string.
                                JSONObject sysinfo = new JSONObject();
                                try {
                                    sysinfo.put("CPU", Build.CPU_ABI);
                                    sysinfo.put("SDK", Build.VERSION.SDK_INT);
                                } catch (JSONException e) {
                                }

                                Log.i(TAG, "finishInitialization(): send start log contentId=" + content_id
                                        + " sysinfo=" + sysinfo.toString());
                                // The start action is logged with a 0.0f value, the sysinfo
                                // string, the content ID read from the settings and the launcher
                                // version name.
                                UserLog.packUserLogMessage(UserLog.USER_ACTION_START_SELDANIX, 0.0f,
                                        sysinfo.toString(), content_id,
                                        CurrentAppVersion.getLauncherVerName(tv_main_activity_.getActualActivity()), true);
                            }
                        }, 3000L);
                    }
                });

    }


}
