/*
 * bootSeldaNixCore runs the boot sequence. It registers the booter's query processor with the
 * control manager and has the launcher clear its splash flag, open the splash and show booting
 * prompts. It then picks the core package, records its version and starts it through a DLIntent.
 * Each launcher command must return 0, or the sequence stops with the matching booter error code
 * and leaves later steps undone. The processor answers later queries from the same launcher
 * activity and the timestamp list this class fills, so both must stay valid while the core runs.
 */
package cn.seldanix.dyload_booter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;
import cn.seldanix.launcher_common.multiplets.CtrlMgrCode;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import com.talvadex.dynamicload.internal.DLIntent;

import org.chromium.caster_receiver_apk.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The dyload booter: loaded by the launcher from app_dyload/dyload-booter.apk, it answers the
 * booter queries, drives the launcher's splash screen, keeps the core's version in dyload_info and
 * starts the core (the logic module) as a dynamic-load plugin.
 */
public class DyLoadBooter {
    private static final String TAG = DyLoadConstants.TAG_BOOTER;

    private Activity mLauncherActivity;
    private Context mBooterContext;
    /**
     * Filled by appendTimeStamp during boot and handed out as it is by the GetLauncherTimeStamp
     * query, so entries added later are visible to whoever holds the array.
     */
    private JSONArray mTimeStampArray = new JSONArray();

    public DyLoadBooter(Activity launcher_activity, Context booter_context) {
        mLauncherActivity = launcher_activity;
        mBooterContext = booter_context;
    }

    /**
     * Runs on the launcher's extraction thread. 0 when the core's start was requested, else a
     * booter error code for the launcher's fatal dialog.
     */
    int bootSeldaNixCore() {
        appendTimeStamp("DyLoadBooter::bootSeldaNixCore()", 0.0);
        // The cast requires the booter context to be a DyLoadContext; any other context throws
        // ClassCastException here.
        Log.i(TAG, "booter " + ((DyLoadContext) mBooterContext).getBooterPackageInfo().versionName + " boots the core");
        // Set before the launcher commands below, so booter queries are answered from this point
        // on.
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(new BooterCtrlMgrProcessor());

        ControlManagerProcessor launcher = SeldaNixLauncherCtrlMgr.getProcessor();
        // the launcher keeps the splash's shown flag: cleared here, so each start shows it once
        if (launcher.postCommand(CtrlMgrCode.LAUNCHER_CMDCODE_ClearSplashScreenFlag, null) != 0) {
            return DyLoadConstants.getBooterError(DyLoadConstants.DyLoadError_ClearSplashScreenFlag);
        }
        if (launcher.postCommand(CtrlMgrCode.LAUNCHER_CMDCODE_OpenSplashScreen, null) != 0) {
            return DyLoadConstants.getBooterError(DyLoadConstants.DyLoadError_OpenSplashScreen);
        }
        try {
            JSONObject status = new JSONObject();
            // The booting prompts come from the launcher's resources, not from the booter's own
            // context.
            String[] prompts = mLauncherActivity.getResources().getStringArray(R.array.splashscreen_status_booting);
            status.put("prompt_list", ControlManagerProcessor.convArrayToJSONArray(prompts));
            // The estimated time 3.0 is put as a number, and the values 500 and 1500 go as a
            // two-element JSON array.
            status.put("estimated_time", 3.0);
            status.put("spare_msec_range", ControlManagerProcessor.convArrayToJSONArray(new Integer[] {500, 1500}));
            if (launcher.postCommand(CtrlMgrCode.LAUNCHER_CMDCODE_ChangeSplashScreenStatus, status) != 0) {
                return DyLoadConstants.getBooterError(DyLoadConstants.DyLoadError_ChangeSplashScreenStatus);
            }
        } catch (JSONException e) {
            return DyLoadConstants.getBooterError(DyLoadConstants.DyLoadError_ChangeSplashScreenStatus);
        }

        // an external core, when one is set and present, is started instead of the built-in one
        String core_path = DyLoadConstants.getExternalSeldaNixCoreApkPath(mLauncherActivity);
        String solib_path = DyLoadConstants.getExternalSeldaNixCoreSoLibPath(mLauncherActivity);
        // When no external core file exists, the launcher's own APK is the core and its native
        // libraries come from the dyload folder.
        if (!DiskIOUtils.isFileExist(core_path)) {
            core_path = mLauncherActivity.getPackageCodePath();
            solib_path = getDyLoadDir() + "/" + DyLoadConstants.DyLoadSharedLibrariesDirName;
        }
        // Flag 0 asks only for the basic package fields. Null means the file is not a readable
        // package, which stops the boot before any version is recorded.
        PackageInfo core_info = mLauncherActivity.getPackageManager().getPackageArchiveInfo(core_path, 0);
        if (core_info == null) {
            Log.e(TAG, "can't parse the core package " + core_path);
            return DyLoadConstants.getBooterError(DyLoadConstants.DyLoadError_ParsePkgInfo);
        }
        // Done before the start, so the stored version matches the package about to run.
        updateCoreVersion(core_info);

        DLIntent intent = new DLIntent(core_info.packageName);
        // The dex path and library path travel as extras of the DLIntent to the plugin loader.
        intent.putExtra("extra.dex.path", core_path);
        intent.putExtra("extra.content.solib.path", solib_path);
        appendTimeStamp("DyLoadBooter::startSeldaNixCore() " + core_path, 0.0);
        DyLoadConstants.startDyloadActivity(mLauncherActivity, intent);
        // 0 means only that the start was requested, not that the core activity came up.
        return 0;
    }

    /**
     * Records the running core's version code, so the launcher does not count the next start as
     * an upgrade, and the diff version once the launcher has swapped it in.
     */
    private void updateCoreVersion(PackageInfo core_info) {
        // The version code is stored as a decimal string, e.g. 123 as "123".
        DyLoadConstants.setSeldaNixCoreVerCode(mLauncherActivity, Integer.toString(core_info.versionCode));
        String newdiff_version = DyLoadConstants.getSeldaNixCoreNewDiffVersion(mLauncherActivity);
        String booter_apk = getDyLoadDir() + "/" + DyLoadConstants.DyLoadBooterApkName;
        try {
            if (newdiff_version != null
                    && new File(booter_apk).getCanonicalPath().equals(booter_apk + "." + newdiff_version)) {
                DyLoadConstants.setSeldaNixCoreVersion(mLauncherActivity, newdiff_version);
            }
        } catch (Exception e) {
            // A failed path resolution only skips recording the diff version; the boot goes on.
            Log.w(TAG, "can't resolve " + booter_apk + ": " + e);
        }
    }

    private String getDyLoadDir() {
        // getDir creates the folder if it is missing, and MODE_PRIVATE limits it to this app.
        return mLauncherActivity.getDir(DyLoadConstants.DyLoadDirName, Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Unlike DyLoadConstantsDup, prompts are stored as given, without URL encoding, and the array
     * belongs to this booter instance.
     */
    private void appendTimeStamp(String prompt, double estimated_time) {
        try {
            JSONObject keypoint = new JSONObject();
            keypoint.put("prompt", prompt);
            keypoint.put("timestamp", SystemClock.elapsedRealtime());
            keypoint.put("estimated_time", estimated_time);
            mTimeStampArray.put(keypoint);
        } catch (JSONException e) {
        }
    }

    /**
     * The booter side of the control manager: queries 1501 to 1508.
     */
    private class BooterCtrlMgrProcessor extends ControlManagerProcessor {

        @Override
        public int onQuery(int querycode, JSONObject result) throws JSONException {
            Log.d(TAG, "BooterCtrlMgrProcessor.onQuery(" + querycode + ")");
            String dyload_dir = getDyLoadDir();
            switch (querycode) {
            case CtrlMgrCode.BOOTER_QUERYCODE_GetLauncherTimeStamp:
                result.put("retval", mTimeStampArray);
                break;
            case CtrlMgrCode.BOOTER_QUERYCODE_GetDyLoadInternalPath:
                // Ends with a slash, unlike the optimized path below, which has none.
                result.put("retval", dyload_dir + "/");
                break;
            case CtrlMgrCode.BOOTER_QUERYCODE_GetDyLoadOptimizedPath:
                result.put("retval", dyload_dir + "/" + DyLoadConstants.DyLoadOptimizedDirName);
                break;
            case CtrlMgrCode.BOOTER_QUERYCODE_GetSeldaNixCoreBranchName:
                result.put("retval", DyLoadConstants.getPackageType(mLauncherActivity) + "-"
                        + DyLoadConstants.getMarketCode(mLauncherActivity));
                break;
            case CtrlMgrCode.BOOTER_QUERYCODE_GetAutoUpdateCacheDir:
                // The auto_update/ folder under the launcher's cache folder, with a trailing
                // slash.
                result.put("retval", mLauncherActivity.getCacheDir().getAbsolutePath() + "/auto_update/");
                break;
            case CtrlMgrCode.BOOTER_QUERYCODE_GetPackageAbsolutePath:
                try {
                    // the file that a diff patch starts from: a swapped-in package is a link
                    result.put("retval", new File(dyload_dir, result.getString("name")).getCanonicalPath());
                } catch (java.io.IOException e) {
                    // An unresolvable path goes to unprocessed, and its return value becomes the
                    // query's result.
                    return unprocessed("BooterCtrlMgrProcessor.onQuery", querycode, result);
                }
                break;
            case CtrlMgrCode.BOOTER_QUERYCODE_GetPackageType:
                result.put("retval", DyLoadConstants.getPackageType(mLauncherActivity));
                break;
            case CtrlMgrCode.BOOTER_QUERYCODE_GetMarketCode:
                result.put("retval", DyLoadConstants.getMarketCode(mLauncherActivity));
                break;
            default:
                // Any code not listed falls to unprocessed, as every command and message below
                // does.
                return unprocessed("BooterCtrlMgrProcessor.onQuery", querycode, result);
            }
            return 0;
        }

        @Override
        public int onCommand(int cmdcode, JSONObject command) throws JSONException {
            // The booter takes no commands, so each one goes to unprocessed.
            return unprocessed("BooterCtrlMgrProcessor.onCommand", cmdcode, command);
        }

        @Override
        public void onMessage(int msgcode, JSONObject message) throws JSONException {
            unprocessed("BooterCtrlMgrProcessor.onMessage", msgcode, message);
        }
    }
}
