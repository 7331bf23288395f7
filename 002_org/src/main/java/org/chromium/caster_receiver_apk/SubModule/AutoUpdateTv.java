/*
 * Drives the receiver's own APK update and the prompts around it. StartCheckUpdate stores two
 * flags, initialises the update config, and starts an asynchronous check on the ApkUpdater with a
 * listener. When the check finishes with a package ready, the listener reads the release notes on
 * the updater's thread and posts onNewApkReady to the main thread. From there, the two flags
 * decide whether the user sees an update dialog, an install confirmation, both or neither before
 * the package path goes to the installer.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.process_utils.PackageUtils;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdateConfig;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * APK self update of the receiver: ApkUpdater checks the version through discovery and has the
 * hall service download the package; once it is ready (MD5 checked) the user is asked and the
 * package is handed to the installer.
 */
public class AutoUpdateTv
{
    private final static String TAG = "AutoUpdateTv";
    final private TvMainActivity mTvMainActivity;
    private Context mContext = null;
    private SeldaNixTvBridgeClient mBridgeClient = null;
    /**
     * Main-looper handler: dialogs are built here, while the listener's callbacks come from the
     * updater's side.
     */
    private Handler mMainThreadHandler;
    private boolean mForceUpdate = false; // skip the update dialog, install once ready
    private boolean mWaitInstallConfirm = false; // ask once more before installing

    /**
     * Only onFinished acts. Status changes and failures are just logged and progress is ignored,
     * so a failed check shows nothing to the user.
     */
    private AutoUpdater.UpdateListener mUpdateListener = new AutoUpdater.UpdateListener() {
        @Override
        public void onStatusChanged(AutoUpdater.UpdateStatus new_status) {
            Log.d(TAG, "onStatusChanged() " + new_status);
        }

        @Override
        public void onProgressUpdated(double current_progress) {
        }

        @Override
        public void onFinished(AutoUpdater.UpdateStatus update_status) {
            Log.i(TAG, "onFinished() " + update_status);
            // Both ready statuses lead to the same prompt; any other outcome ends without a
            // dialog.
            if (update_status == AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate
                    || update_status == AutoUpdater.UpdateStatus.STATUS_ReadyAtPrevTime) {
                // still on the updater thread: the description is read from the server here
                final String details = getApkUpdater().getNewVersionDetails();
                mMainThreadHandler.post(new Runnable() {
                    public void run() {
                        onNewApkReady(details);
                    }
                });
            }
        }

        @Override
        public void onFailed(int failed_reason) {
            Log.w(TAG, "onFailed() failed_reason=" + failed_reason);
        }
    };

    public AutoUpdateTv(TvMainActivity main_activity, SeldaNixTvBridgeClient bridge_client) {
        mTvMainActivity = main_activity;
        mContext = mTvMainActivity.getActualActivity();
        mBridgeClient = bridge_client;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * force_update: update even when the version is not newer, and install without the update
     * dialog. wait_for_confirm: ask once more before the install.
     */
    public void StartCheckUpdate(boolean force_update, boolean wait_for_confirm) {
        mForceUpdate = force_update;
        mWaitInstallConfirm = wait_for_confirm;

        // The config is initialised again on every check, with the current content view proxy,
        // before the updater runs.
        AutoUpdateConfig.getInstance().initial(mContext, null,
                mTvMainActivity.getRuntimeProxy().getContentViewProxy());
        // getApkUpdater returns the instance AutoUpdater.getInstance holds for ApkUpdater. The
        // listener and installNewApk therefore read the same updater that ran the check.
        ApkUpdater updater = getApkUpdater();
        updater.setBaseInfo(mContext, mBridgeClient);
        updater.checkToUpdateAsync(force_update, mUpdateListener);
    }

    private ApkUpdater getApkUpdater() {
        return AutoUpdater.getInstance(ApkUpdater.class);
    }

    private void onNewApkReady(String details) {
        // Forced updates skip the first dialog but still ask for install confirmation if that flag
        // is set. For example, force true and wait true shows only the second dialog; force true
        // and wait false installs at once.
        if (mForceUpdate) {
            onInstallConfirmed();
            return;
        }
        String message = mContext.getResources().getString(R.string.AutoUpdate_NewVersionReady);
        // Blank or whitespace-only notes are left out. Otherwise they are trimmed and appended on
        // a new line below the standard message.
        if (details != null && !details.trim().isEmpty()) {
            message += "\n" + details.trim();
        }
        showDialog(mContext.getResources().getString(R.string.AutoUpdate_SoftwareUpdate), message,
                mContext.getResources().getString(R.string.AutoUpdate_UpdateNow),
                mContext.getResources().getString(R.string.AutoUpdate_UpdateLater),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onInstallConfirmed();
                    }
                });
    }

    private void onInstallConfirmed() {
        // Without the confirm flag, a confirmed update goes straight to the installer.
        if (!mWaitInstallConfirm) {
            installNewApk();
            return;
        }
        showDialog(mContext.getResources().getString(R.string.AutoUpdate_DownloadDone),
                mContext.getResources().getString(R.string.AutoUpdate_InstallNewApp),
                mContext.getResources().getString(R.string.AutoUpdate_Ok),
                mContext.getResources().getString(R.string.AutoUpdate_UpdateLater),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        installNewApk();
                    }
                });
    }

    /**
     * Shared by both prompts. The negative button only dismisses, so choosing later drops the
     * prompt until a later check reports a ready package.
     */
    private void showDialog(String title, String message, String ok, String cancel,
            DialogInterface.OnClickListener positive_listener) {
        Dialog dialog = CustomDialog.CreateDialog(mContext, title, message, ok, cancel,
                positive_listener, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Touching outside cannot close the dialog; the user must choose a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        ((CustomDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }

    private void installNewApk() {
        // The path comes from the same updater that reported the package ready.
        String apk_path = getApkUpdater().getNewApkLocalPath();
        Log.i(TAG, "installNewApk(): " + apk_path);
        PackageUtils.installNormal(mContext.getApplicationContext(), apk_path);
    }
}
