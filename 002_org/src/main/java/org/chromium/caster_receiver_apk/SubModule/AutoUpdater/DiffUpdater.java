/*
 * Runs the core's differential update inside the AutoUpdater framework. onCheckUpdate parses the
 * related-info file and then reports a failure, reports the latest version, or starts progress.
 * onProcessUpdate parses the patch details, downloads and checks the patch app and the patches,
 * applies them, and records the new version for the loader. Results reach the core through
 * mStatusPoster, which posts status messages on the main thread. The class also answers the
 * diff-update interface, where only the restart command is handled.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.DUPatcher;
import cn.seldanix.dyload_base.AutoUpdateProcessor.DUReleaseInfoParser;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;
import cn.seldanix.logic_module.multiplets.CommonInterfaceCodeDup;
import cn.seldanix.logic_module.multiplets.DiffUpdateConstantsDup;
import cn.seldanix.logic_module.multiplets.LauncherConstantsDup;

import com.talvadex.dynamicload.sample.docommon.CommonInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.DiffUpdateInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.LogicModuleInterfaceManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The core's diff update, beside ApkUpdater: the related info (from discovery, or under the
 * self-debug base URL that the page set), the patch chain, the patch app and the patches, and the
 * patched packages in the dyload dir, which the launcher swaps in at the next start. It is also
 * the diff-update interface: command 2201 runs the task again, and each status goes to the core
 * as message 3400.
 */
public class DiffUpdater extends AutoUpdater implements DiffUpdateInterfaceManager.DiffUpdateInterface {

    /**
     * Created anew in each onCheckUpdate and then read by onProcessUpdate, so processing depends
     * on the parse that the check made.
     */
    private DUReleaseInfoParser mRelInfoParser = null;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps updater events to status strings. Among status changes only Processing is reported, and
     * progress is ignored. Every finish refreshes the stored update date before reporting latest
     * or done.
     */
    private UpdateListener mStatusPoster = new UpdateListener() {
        @Override
        public void onStatusChanged(UpdateStatus new_status) {
            if (new_status == UpdateStatus.STATUS_Processing) {
                postStatus("diffupdate.status.processing");
            }
        }

        @Override
        public void onProgressUpdated(double current_progress) {
        }

        @Override
        public void onFinished(UpdateStatus update_status) {
            DiffUpdateConstantsDup.refreshUpdateDate(mContext);
            postStatus(update_status == UpdateStatus.STATUS_Latest
                    ? "diffupdate.status.latest" : "diffupdate.status.done");
        }

        @Override
        public void onFailed(int failed_reason) {
            postStatus("diffupdate.status.failed");
        }
    };

    public void setBaseInfo(Context context) {
        super.setBaseInfo(context, false);
        // Diff files go in their own subdirectory of the shared auto-update cache, set after the
        // base class has its context.
        mCacheDir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(context) + "/diff_update/";
    }

    /** Runs the update task by itself once the check interval has passed since the last check. */
    public void checkToUpdateIfExpired() {
        // LauncherConstantsDup decides from stored data whether the interval has passed.
        // mStatusPoster refreshes the update date on every finish.
        if (LauncherConstantsDup.checkUpdateExpired(mContext)) {
            checkToUpdateAsync(false, mStatusPoster);
        }
    }

    // ***** AutoUpdater overrided function **** //
    @Override
    protected void onCheckUpdate(boolean force_update) {
        int ret;
        mRelInfoParser = new DUReleaseInfoParser(mContext, mCacheDir);
        try {
            ret = mRelInfoParser.parseRelatedInfo(getRelatedInfoUrl(), null);
        } catch (Exception e) {
            // Any exception becomes failure code -12, with its stack trace stored as the reason.
            ret = failedByException(e);
        }
        // A nonzero parse code is reported as a failure. A good parse either stops at the latest
        // version or starts progress at 0 for the processing stage.
        if (ret != 0) {
            updateFailedNotify(ret);
        } else if (mRelInfoParser.isLatestVersion()) {
            noNeedUpdateNotify();
        } else {
            refrashUpdateProgress(0);
        }
    }

    @Override
    protected void onProcessUpdate() {
        int ret;
        try {
            // The flag is the negation of isStraightUpdate, so patch details are parsed for a
            // chained update unless the parser reports a straight one.
            ret = mRelInfoParser.parsePatchDetailInfos(!mRelInfoParser.isStraightUpdate());
            DUPatcher patcher = new DUPatcher(mCacheDir, mRelInfoParser);
            // Each step runs only while every earlier one returned 0, so the first nonzero code is
            // the one reported.
            if (ret == 0) ret = patcher.downloadAndCheckPatchApp();
            if (ret == 0) ret = patcher.downloadAllPatchFiles();
            if (ret == 0) ret = patcher.patchAll();
            if (ret == 0) {
                // The new version is recorded only after every step returned 0 and postprocessing
                // ran, so an earlier failure leaves the stored diff version unchanged.
                patcher.postprocessing();
                DyLoadConstants.setSeldaNixCoreNewDiffVersion(mContext, mRelInfoParser.getLatestVersion());
            }
        } catch (Exception e) {
            ret = failedByException(e);
        }
        if (ret != 0) {
            updateFailedNotify(ret);
        }
    }

    // ***** DiffUpdateInterface **** //
    @Override
    public int onQuery(int querycode, StringBuffer result) {
        // No query codes are handled; -1 tells the caller the code is unknown.
        Log.e(TAG, "Unprocessed DiffUpdater::onQuery(" + querycode + ")");
        return -1;
    }

    @Override
    public int onCommand(int cmdcode, String command) {
        if (cmdcode != CommonInterfaceCodeDup.DIFFUPDATE_CMDCODE_RestartDiffUpdateTask) {
            Log.e(TAG, "Unprocessed DiffUpdater::onCommand(" + cmdcode + ", " + command + ")");
            return -1;
        }
        // When recheckToUpdateAsync returns false, processing is posted at once instead of through
        // the listener.
        if (!recheckToUpdateAsync(mStatusPoster)) {
            postStatus("diffupdate.status.processing");
        }
        // The command is accepted with 0 whichever branch ran.
        return 0;
    }

    @Override
    public void onMessage(int msgcode, String message) {
        Log.e(TAG, "Unprocessed DiffUpdater::onMessage(" + msgcode + ", " + message + ")");
    }

    @Override
    public void forceExitNotify() {
        Log.i(TAG, "DiffUpdater::forceExitNotify()");
    }

    // ***** Private function ***** //
    /** A self-debug URL or path that the page set replaces discovery. */
    private String getRelatedInfoUrl() {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(mContext);
        // The presence of either key is enough; their values are not read here.
        if (prefs.contains(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_URL_KEY)
                || prefs.contains(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_KEY)) {
            return LauncherConstantsDup.getDiffUpdateBaseUrl(mContext) + "/relatedinfo.xml";
        }
        return AutoUpdateConfig.getInstance().getDiffUpdateRelatedInfoUrl();
    }

    private int failedByException(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        // The same -12 is stored with the trace and returned, so the stored reason and the
        // reported code match.
        FailedReason.setDiffFailedReason(-12, sw.toString());
        return -12;
    }

    /* the core hears of the status on its main thread, where it shows it */
    private void postStatus(final String status) {
        // Statuses go through one main-thread handler, so the core sees them in the order they
        // were raised.
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                CommonInterfaceManager.postMessage(LogicModuleInterfaceManager.getInterface(),
                        CommonInterfaceCodeDup.LOGICMODULE_MSGCODE_DiffUpdateStatusChanged, status);
            }
        });
    }
}
