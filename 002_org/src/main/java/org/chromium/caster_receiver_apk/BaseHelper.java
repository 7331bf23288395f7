/*
 * Sets up the base modules when the main activity builds its helpers. The constructor registers a
 * user log keyed by the device name, UUID and version name. It then initialises the network helper
 * and measures the screen from the content view container.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.NetConnectionHelper;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;

import org.chromium.userlog.UserLog;

/**
 * The first helper: the user log, the network's state and the screen's measure.
 */
public class BaseHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "BaseHelper";

    public BaseHelper(TvMainActivity tv_main_activity) {
        super(tv_main_activity);
        Context ctx = tv_main_activity_.getActualActivity();
        // putModule stores the log with the activity's modules, where other helpers can look it up
        // by class. The 0 argument is passed as is.
        putModule(new UserLog(ctx, ReleaseTvConfig.getRealDeviceName(ctx), 0,
                SystemInfo.getUUID(ctx), CurrentAppVersion.getVerName(ctx)));
        NetConnectionHelper.doInit(ctx);
        // measured at the first layout, before the browser is ready
        SystemInfo.measureScreen(ctx, (FrameLayout) tv_main_activity_.findViewById(R.id.content_view_container));
    }

    /** Runs before the browser starts, after the constructor. */
    public static void loadEarly(Context context_param) {
        // Only logs the package name; nothing is loaded at this point.
        Log.i(TAG, "loadEarly(): " + context_param.getPackageName());
    }
}
