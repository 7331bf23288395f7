/*
 * Extends the base helper with a setup step that runs before it and with two start-up actions once
 * the browser is ready. The first action sends a single start-up user log three seconds after the
 * network first becomes ready. The second restarts the idle reboot timer with an eight-hour
 * timeout. loadEarly is static and sets up the local release config before the base early load
 * runs, while onBrowserReady runs the base work first and only then registers the listener and
 * restarts the timer.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.ReleaseTvConfig;

import com.seldanix.service_client.ReadXmlSettings;

import org.chromium.caster_receiver_apk.BaseHelper;
import org.chromium.caster_receiver_apk.IdleReboot;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseHelperCustom extends BaseHelper {

    private static final String TAG = "BaseHelperCustom";

    public BaseHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

    public static void loadEarly(Context context) {
        // The local release config is set up before BaseHelper.loadEarly, so the base early load
        // runs after it.
        ReleaseTvConfig.setupLocalConfig(context);
        BaseHelper.loadEarly(context);
    }

    @Override
    public void onBrowserReady() {
        // The base browser-ready work runs before the network listener and the idle timer below
        // are set up.
        super.onBrowserReady();
        // 网络就绪，发送UserLog
        tv_main_activity_.quickGet(NetworkStatusUi.class)
                .addNetFirstReadyListener(new NetworkStatusUi.StartUpNetworkReadyListener() {
                    @Override
                    public void onNetworkReady() {
                        // The log is not sent inside the network callback itself but posted to the
                        // main thread handler with a 3000 ms delay.
                        main_thread_handler_.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String content_id =
                                        ReadXmlSettings
                                                .getContentId(tv_main_activity_.getActualActivity());
                                JSONObject sysinfo = new JSONObject();
                                // Only the CPU ABI and SDK level go into sysinfo, and a
                                // JSONException is swallowed, so the start log is still sent with
                                // whatever keys were added.
                                try {
                                    sysinfo.put("CPU", Build.CPU_ABI);
                                    sysinfo.put("SDK", Build.VERSION.SDK_INT);
                                } catch (JSONException e) {
                                    // Ignored.
                                }
                                Log.i(TAG, "finishInitialization(): send start log contentId="
                                        + content_id + " sysinfo=" + sysinfo.toString());
                                UserLog.packUserLogMessage(UserLog.USER_ACTION_START_SELDANIX, 0,
                                        sysinfo.toString(), content_id,
                                        CurrentAppVersion.getLauncherVerName(tv_main_activity_
                                                .getActualActivity()),
                                        true);
                            }
                        }, 3000);
                    }
                });
        // start IdleReboot
        if (tv_main_activity_ != null) {
            IdleReboot idle_reboot = IdleReboot.getInstance(tv_main_activity_);
            // The timer is stopped, given its timeout and started again, so the 28800000 ms
            // timeout (8 h = 8 × 3600 × 1000) counts from this point.
            idle_reboot.stop();
            idle_reboot.setTimeoutMSec(28800000L);
            idle_reboot.start();
        }

    }

}
