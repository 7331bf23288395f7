/*
 * Installs downloaded APK files on the TV after user confirmation. showInstallDialog asks the
 * user; accepting calls installDownloadApk, which works on a background thread. On TCL devices it
 * tries a silent install when the app is a system app or adb is online, and otherwise it falls
 * back to the normal installer. After a successful silent install, showFinishDialog is posted to
 * the main thread and offers to launch the new app. Each dialog kind is kept in its own field, so
 * at most one of each is showing.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.process_utils.PackageUtils;
import cn.seldanix.process_utils.ShellUtils;
import cn.seldanix.process_utils.SystemInfo;

import java.io.File;
import java.util.Locale;

import org.chromium.caster_receiver_apk.R;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkInstaller {

    protected static final String TAG = "ApkInstaller";
    private Context mActivity = null;
    /**
     * Holds the current confirmation dialog; its own dismiss listener sets this back to null.
     */
    private Dialog mPopupDialog = null;
    /**
     * Holds the current post-install dialog; a later call replaces it but nothing clears it.
     */
    private  Dialog mInstallFinishDialog = null;
    public ApkInstaller(Activity activity) {

        mActivity = activity;

    }

    public void showInstallDialog(final String app_path, final String url, final String app_oriname) {

        DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                installDownloadApk(app_path, url, app_oriname);
            }
        };

        DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        String positive_string = mActivity.getResources().getString(R.string.download_start_install);
        String negative_string = mActivity.getResources().getString(R.string.JsDialog_Cancel);
        String message_content = mActivity.getResources().getString(R.string.download_install_app);

        // Falls back to the caller's name when no label can be read from the APK.
        String app_name = PackageUtils.getAppNameFromApk(mActivity, app_path);
        if (app_name == null) {
            app_name = app_oriname;
        }
        // Puts the app name plus a space in place of the AAAA marker in the resource text.
        message_content = message_content.replace("AAAA", app_name + " ");

        // Dismisses any dialog still open from an earlier call, so only the newest one shows.
        if (mPopupDialog != null) {
            mPopupDialog.dismiss();
        }
        mPopupDialog = CustomDialog.CreateDialog(mActivity,
                mActivity.getResources().getString(R.string.download_app_download_done),
                message_content,
                positive_string , negative_string, pos_listener, neg_listener);

        mPopupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Compares identity, so dismissing an older dialog cannot clear the field once it
                // points at a newer one.
                if (mPopupDialog == dialog) {
                    mPopupDialog = null;
                }
            }
        });

        // Touching outside will not close the dialog; the user must pick a button.
        mPopupDialog.setCanceledOnTouchOutside(false);
        mPopupDialog.show();
    }

    public void installDownloadApk(final String app_path, final String url, final String app_oriname) {

        File file = new File(app_path);
        // app_path must have a parent directory, or getParentFile() returns null and this line
        // throws.
        final String local_dir = file.getParentFile().getAbsolutePath();
        final String local_filename = file.getName();
        Log.i(TAG, "installDownloadApk(): APK path=" + local_dir + " file_name=" + local_filename);
        // Both user-log entries are written on the calling thread before any install is tried,
        // whatever the outcome.
        UserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV, (float) 0.0, local_filename, "install", "", true);
        UserLog.packUserLogMessage(UserLog.USER_ACTION_APK_DOWNLOAD, (float)0.0, "1", app_oriname, "", true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread its own Looper; the toast and the dialog still go
                // through main-looper handlers.
                Looper.prepare();
                // Rebuilds the full path from the split parts; for /data/x/app.apk the result is
                // /data/x/app.apk again.
                final String apkFullPath = local_dir + "/" + local_filename;
                Log.i(TAG, "installDownloadApk(): apkFullPath = " + apkFullPath);

                // Runs only when the lowercased device name contains "tcl" and adb is off. The
                // start result is only logged and does not change the flow below.
                if (SystemInfo.getSystemDeviceName().toLowerCase(Locale.getDefault()).contains("tcl") && !ShellUtils.isAdbEnabled()) {
                    boolean ret = ShellUtils.startAdbService();
                    if(ret) {
                        Log.i(TAG, "startAdbService: start adbd successful");
                    }else {
                        Log.i(TAG, "startAdbService: start adbd failed");
                    }
                }

                String app_name = PackageUtils.getAppNameFromApk(mActivity, apkFullPath);
                if (app_name == null) {
                    app_name = app_oriname;
                }

                JSONObject log_info = new JSONObject();

                // A JSON failure is only logged; the install goes on with whatever fields were
                // already added.
                try{
                    log_info.put("URL", url);
                    log_info.put("name", app_name);
                }catch(JSONException e){
                    Log.e(TAG, "installDownloadApk JSON error");
                }

                // Silent install needs a TCL device plus either system-app status or adb both
                // enabled and online; every other case goes straight to installNormal.
                if (SystemInfo.getSystemDeviceName().toLowerCase(Locale.getDefault()).contains("tcl") &&
                        (PackageUtils.isSystemApplication(mActivity.getApplicationContext()) || (ShellUtils.isAdbEnabled() && ShellUtils.isAdbOnline()))) {
                    String start_silent_install = mActivity.getResources().getString(R.string.START_SILENT_INSTALL);
                    // showToast posts to the main thread, because this code runs on the worker
                    // thread.
                    showToast(start_silent_install+app_name, Toast.LENGTH_LONG);
                    int retCode = PackageUtils.installSilent(mActivity.getApplicationContext(), apkFullPath);

                    // 1 means the silent install succeeded
                    if (retCode == 1) {
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, (float)0.0, "success", log_info.toString(), "", true);
                        Log.i(TAG, "installDownloadApk(): installSilent successful!");
                        // Copied into finals so the posted Runnable can capture them.
                        final String name = app_name;
                        final String path = apkFullPath;
                        // The finish dialog is built on the main thread, so its creation is posted
                        // there.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                showFinishDialog(name, path);
                            }
                        });

                    }else {
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, (float)0.0, "fail", log_info.toString(), "", true);
                        Log.e(TAG, "installDownloadApk(): installSilent failed! retCode: " + retCode);
                        // After a failed silent install, this logs the return code and falls back
                        // to the normal installer.
                        PackageUtils.installNormal(mActivity.getApplicationContext(), apkFullPath);
                    }
                }else {
                    // This path is also recorded under USER_ACTION_SILENT_INSTALL as "fail".
                    UserLog.packUserLogMessage(UserLog.USER_ACTION_SILENT_INSTALL, (float)0.0, "fail", log_info.toString(), "", true);
                    PackageUtils.installNormal(mActivity.getApplicationContext(), apkFullPath);
                }
                // Releases adb at the end whenever it is enabled, whether or not this method
                // started it.
                if(ShellUtils.isAdbEnabled()) {
                    ShellUtils.releaseAdb();
                }
            }
        }).start();

        return;
    }

    public void showFinishDialog(String app_name, String full_path ){

        final String apk_path = full_path;
        DialogInterface.OnClickListener pos_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The package name is read from the APK file at click time, so the file must still
                // be at apk_path then.
                String packname = PackageUtils.getAppPackageName(mActivity, apk_path);
                openNativeApp(packname);
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        // Dismisses a finish dialog left from an earlier install before building a new one.
        if (mInstallFinishDialog != null) {
            mInstallFinishDialog.dismiss();
        }
        mInstallFinishDialog = CustomDialog.CreateDialog(mActivity, null,
                    app_name + mActivity.getResources().getString(R.string.SILENCE_INSTALL_FINISH_MESSAGE),
                    mActivity.getResources().getString(R.string.SILENCE_INSTALL_FINISH_MESSAGE_POSITIVE_BUTTON),
                    mActivity.getResources().getString(R.string.SILENCE_INSTALL_FINISH_MESSAGE_NEGATIVE_BUTTON),
                    pos_listener, neg_listener);
        mInstallFinishDialog.show();
        // The cast relies on CreateDialog returning a CustomDialog. Focus goes to the positive
        // button, so the default key press opens the app.
        Button positive = ((CustomDialog) mInstallFinishDialog).getButton(DialogInterface.BUTTON_POSITIVE);
        positive.requestFocus();

    }

    private void openNativeApp(String package_name){

        Intent intent = new Intent();
        // getLaunchIntentForPackage returns null when the package has no launchable activity or is
        // not installed; in that case only an error is logged.
        intent = mActivity.getPackageManager().getLaunchIntentForPackage(package_name);
        if(intent != null) {
            mActivity.startActivity(intent);
        }
        else Log.e(TAG, "Open Apk failed!");
    }

    private void showToast(final String message,final int duration) {
        // Posts to the main looper so callers on the install worker thread can use it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run() {
                Toast.makeText(mActivity, message, duration).show();
            }
        });
    }

}
