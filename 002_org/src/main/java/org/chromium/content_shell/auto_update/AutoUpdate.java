/*
 * Checks a remote server for a newer build of a named APK, downloads it, verifies its MD5 and
 * starts installation, driving dialogs and toasts on the main thread. StartCheckUpdate runs on the
 * main thread and creates the Handler there. checkToUpdate then fetches version data on a worker
 * thread and posts a message back. That message shows a confirm dialog, or in forced mode goes
 * straight to the progress dialog and download thread. The download thread reports progress,
 * completion or failure through the same Handler. mIsUnderCheckUpdate and mLastCheckTime keep
 * checks from overlapping or repeating within ten minutes, and the listener is told how each run
 * ends.
 */
package org.chromium.content_shell.auto_update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.PackageUtils;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.ShellUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.chromium.content.browser.CurrentVersion;
import org.chromium.content.browser.DialogTouchEventProxy;
import org.chromium.content_shell.R;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * APK更新和安装
 */
public class AutoUpdate {
    private final static String TAG = "AutoUpdate";

    private String mApkName; // apk的名字
    private String mPackageName; // apk程序的包名
    private String mLogFileName; // 用于显示最新版本存在差异的日志文件

    private Activity mActivity;
    /**
     * Chosen once in the constructor by getDownloadPath. Every later existence check, MD5 check,
     * delete and install builds the APK file from this directory plus mApkName.
     */
    private File mLocalSavePath;
    /**
     * Set by getDownloadPath. Selects whether the download thread writes with a plain
     * FileOutputStream into mLocalSavePath or through openFileOutput into the app files directory.
     */
    private boolean mUseExternalStorage;

    /**
     * True only when the progress dialog was actually shown for a download, so onDownloadDone and
     * onDownloadFailed cancel it only in that case.
     */
    private boolean mIsBarShow = false;
    private ProgressDialog mProgressBar; // 进度条

    /**
     * Base URL for version.json, the log file and the APK itself. The constructor replaces it when
     * a non-empty path is passed.
     */
    private String downPath = "http://updates.example/Release/auto-update/"; // 服务器地址
    private String appVersion = "version.json"; // 版本信息文件
    // 最新版本信息
    private int mNewVerCode = 0; // 服务器apk版本号
    /**
     * Compared by exact string equality with the lowercase hex digest computed in checkMd5sum, so
     * the server value must be lowercase hex too.
     */
    private String mNewApkMd5 = ""; // 服务器apk的MD5值
    private String mNewVerName = ""; // 服务器apk版本名
    private String CurrentVerName = ""; // 当前apk版本名
    private String apkFullPath = ""; //apk的路径

    /**
     * Created lazily by initMainThreadHandler on the thread that calls StartCheckUpdate. Worker
     * threads use it to get UI work back onto that thread.
     */
    private Handler mainThreadHandler = null;
    /**
     * Written on the main thread by the cancel-confirm dialog and read by the download loop
     * between chunks, which stops writing once it sees true.
     */
    private boolean mIsDownloadCanceled = false; // 是否取消下载

    private DialogTouchEventProxy mDialogTouchEventProxy; // auto update中的dialog需要被手势事件派化器关联上
    private AutoUpdateListener mAutoUpdateListener;

    private boolean mIsUnderCheckUpdate = false; // 标识检查更新流程是否正在进行，避免短时间重复进行多次检查更新
    /**
     * 10 * 60 * 1000 = 600000 ms, so a second check started less than ten minutes after the last
     * one returns at once unless the overload resets mLastCheckTime.
     */
    static final long MAX_CHECK_TIME_INTERVAL = 10 * 60 * 1000; // 两次检查更新的最小间隔
    private long mLastCheckTime = 0;

    private String mNewVersionDetailString = null; // 版本差异内容
    private boolean mForceUpdate = false; // 标识升级流程是否为强制升级
    private boolean mWaitInstallConfirm = false; // 标识下载完成后需否需要提示用户进行安装
    private boolean mIsManual = false;

    /**
     * Written on the check thread by saveNewVersionInfo and read through getNewVersionInfo; both
     * hold mNewAppVersionLock while touching the reference or its fields.
     */
    private NewAppVersion mNewAppVersion = new NewAppVersion();
    private ReentrantLock mNewAppVersionLock = new ReentrantLock();

    /**
     * Snapshot of the server's version data. mValid stays false until a server response has been
     * parsed successfully.
     */
    public static class NewAppVersion {
        public boolean mValid = false;
        public String mVersionName;
        public int mVersionCode;
    }

    // 下载失败的原因
    static final int REASON_md5_failed = 0;
    /**
     * Passed as arg1 of MSG_ID_onDownloadFailed; onDownloadFailed maps each value to a message
     * string, with unknown values treated like the file case.
     */
    static final int REASON_net_issue = 1;
    static final int REASON_file_issue = 2;

    // 主线程中处理各种消息
    static final int MSG_ID_showUpdateDialog = 0;
    /**
     * Values of Message.what handled by the Handler built in initMainThreadHandler.
     */
    static final int MSG_ID_updateDownloadProgress = 1;
    static final int MSG_ID_onDownloadDone = 2;
    static final int MSG_ID_onDownloadFailed = 3;
    static final int MSG_ID_START_SILENT_INSTALL = 4;

    /**
     * Callbacks that report how a check run ends. onNoNeedToUpdate is invoked from the worker
     * thread in checkToUpdate, while the others fire from dialog clicks on the main thread.
     */
    public interface AutoUpdateListener {
        public void onNoNeedToUpdate(String apk_name);

        public void onUpdateCanceled(String apk_name);

        public void onInstallApk(String apk_name);

    }

    /**
     * Resolves the storage directory immediately, so the storage choice holds for the whole life
     * of the object. A non-empty autoUpdatePath gets a trailing slash so file names can be
     * appended directly.
     */
    public AutoUpdate(Activity a, String apk_name, String package_name, String log_file_name,
            AutoUpdateListener listener, String autoUpdatePath) {
        mApkName = apk_name;
        mPackageName = package_name;
        mLogFileName = log_file_name;
        mActivity = a;
        mLocalSavePath = getDownloadPath();

        mAutoUpdateListener = listener;
        mDialogTouchEventProxy = DialogTouchEventProxy.getInstance();
        if(!autoUpdatePath.isEmpty()){
            downPath = autoUpdatePath + "/";
        }
    }

    /* 检查更新
     * 默认根据两次检查更新时间间隔避免过于频繁的检查更新
     * force_update : 标识升级流程是否为强制升级
     * wait_for_confirm : 标识下载完成后需否需要提示用户进行安装
     */
    public void StartCheckUpdate(boolean force_update, boolean wait_for_confirm, boolean is_manual) {
        // Entry point; must run on a thread with a Looper, normally the main thread, because it
        // builds the Handler and shows toasts.
        long now = System.currentTimeMillis();

        // A run in progress or a check within MAX_CHECK_TIME_INTERVAL is skipped silently. For
        // example, with mLastCheckTime at 1000 and now at 300000, the difference 299000 is below
        // 600000, so nothing happens.
        if (mIsUnderCheckUpdate || (now - mLastCheckTime < MAX_CHECK_TIME_INTERVAL)) {
            return;
        }

        // The timestamp is recorded before the network test, so even a check that finds no network
        // blocks another for ten minutes.
        mLastCheckTime = now;
        mIsUnderCheckUpdate = true;
        mForceUpdate = force_update;
        mWaitInstallConfirm = wait_for_confirm;
        mIsManual = is_manual;
        if (mIsManual) {
            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.AutoUpdate_StartingUpdate), Toast.LENGTH_SHORT).show();
        }
        
        // The Handler must exist before checkToUpdate starts its thread, since that thread posts
        // to it.
        initMainThreadHandler();

        try {
            if (!isNetworkAvailable(mActivity)) {
                mIsUnderCheckUpdate = false;
                if (mIsManual) {
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.AutoUpdate_NetIssue), Toast.LENGTH_SHORT).show();
                }
            } else {
                checkToUpdate();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // igonre_last_checking_time: 设置为true，则忽略两次检查更新时间间隔的限制进行检查更新操作.
    // 用于需要立刻做检查更新的情形 一般情况下应该设置为false.
    public void StartCheckUpdate(boolean force_update, boolean wait_for_confirm,
            boolean igonre_last_checking_time,
            boolean is_manual) {
        // Zeroing the timestamp makes now - mLastCheckTime exceed the interval, so only the
        // in-progress flag can still block the check.
        if (igonre_last_checking_time) {
            mLastCheckTime = 0;
        }

        StartCheckUpdate(force_update, wait_for_confirm, is_manual);
    }

    /**
     * Deletes any stored APK on a background thread so file I/O stays off the caller's thread.
     */
    public void TryDeleteDownloadedApk() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteDownloadedApkIfNecessary();
            }
        }).start();
    }

    private void initMainThreadHandler() {
        if (mainThreadHandler == null) {
            // The no-argument Handler binds to the calling thread's Looper. Every case below
            // therefore runs on the thread that first called StartCheckUpdate.
            mainThreadHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_ID_showUpdateDialog:
                            showUpdateDialog();
                            break;

                        case MSG_ID_updateDownloadProgress:
                            updateDownloadProgress(msg.arg1);
                            break;

                        case MSG_ID_onDownloadDone:
                            onDownloadDone();
                            break;

                        case MSG_ID_onDownloadFailed:
                            onDownloadFailed(msg.arg1);
                            break;
                        case MSG_ID_START_SILENT_INSTALL:
                            // Shows only a notice; the silent install itself is posted separately
                            // with a delay in installNewApk.
                            Toast.makeText(mActivity.getApplicationContext(), R.string.Start_Silent_Install, Toast.LENGTH_LONG).show();
                            break;

                    }
                }
            };
        }
    }

    /**
     * APP是否存在
     * 
     * @return true-存在,false-不存在
     */
    public boolean checkApp() {
        // The flags only widen what getPackageInfo returns; the result depends solely on whether
        // NameNotFoundException is thrown for mPackageName.
        try {
            mActivity.getPackageManager().getPackageInfo(mPackageName,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
            return true; // 存在
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false; // 不存在
    }

    /**
     * Returns the shared object itself under the lock, so callers see fields that a later check
     * may update.
     */
    public NewAppVersion getNewVersionInfo() {
        NewAppVersion new_vesion_info;
        mNewAppVersionLock.lock();

        new_vesion_info = mNewAppVersion;

        mNewAppVersionLock.unlock();
        return new_vesion_info;
    }

    /*
     * 判断网络连接是否可用
     */
    private static boolean isNetworkAvailable(Context context) {
        // Any failure, including a missing active network, counts as no network.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
            return (netWorkInfo == null) ? false : netWorkInfo.isAvailable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * 检查是否需要更新
     */
    private void checkToUpdate() throws PackageManager.NameNotFoundException {
        // Network and parsing run on a new thread. Any exception inside leaves start_update false
        // and is treated the same as having nothing to update.
        new Thread(new Runnable() {
            public void run() {
                boolean start_update = false;
                try {
                    // 获取当前软件版本
                    CurrentVerName = CurrentVersion.getVerName(mActivity);

                    // An update is offered when the server's code is higher than the installed
                    // one, when mPackageName is not installed, or when forced. For example, server
                    // 12 against installed 11 posts MSG_ID_showUpdateDialog.
                    if (getServerVersion()) {
                        int currentCode = CurrentVersion.getVerCode(mActivity);
                        mNewVersionDetailString = getNewVersionDetail();
                        saveNewVersionInfo();

                        // 版本判断
                        if (mNewVerCode > currentCode || !checkApp() || mForceUpdate) {
                            start_update = true;
                            Message msg = new Message();
                            msg.what = MSG_ID_showUpdateDialog;
                            mainThreadHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "checkToUpdate(): Exception");
                }
                
                // When no update dialog was requested, the in-progress flag is cleared here so the
                // next check can run; the toast is posted because this code is on the worker
                // thread.
                if (!start_update) {
                    mIsUnderCheckUpdate = false;
                    mAutoUpdateListener.onNoNeedToUpdate(mApkName);
                    
                    if (mIsManual) {
                        mainThreadHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.AutoUpdate_NoNeedUpdate), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /*
     * 如果version.json中版本号高于安装程序,更新版本
     */
    private void showUpdateDialog() {
        // Forced mode skips the choice and starts the download or the install of an already
        // verified file at once.
        if (mForceUpdate) {
            showProgressBar();
        } else {
            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(mActivity.LAYOUT_INFLATER_SERVICE); // 创建视图对象
            View version_info = inflater.inflate(R.layout.update_version_info, null);

            // 显示新旧版本号
            String current_version_label = mActivity.getResources().getString(R.string.AutoUpdate_currentVersion);
            String displayVerName = CurrentAppVersion.getDisplayVerName(mActivity);

            String new_version_label = mActivity.getResources().getString(R.string.AutoUpdate_NewVersion);
            String new_display_ver_name = CurrentAppVersion.convertToDisplayVerName(mNewVerName);

            TextView version_from_to_view = (TextView) version_info.findViewById(R.id.version_from_to);
            version_from_to_view.setText(current_version_label + displayVerName + "\n" +
                    new_version_label + new_display_ver_name);

            // 显示版本差异内容
            if (mNewVersionDetailString != null) {
                version_info.findViewById(R.id.version_detail_scroll).setVisibility(View.VISIBLE);
                TextView new_version_detail = (TextView) version_info.findViewById(R.id.new_version_detail);
                new_version_detail.setText(mNewVersionDetailString);
            } else {
                version_info.findViewById(R.id.version_detail_scroll).setVisibility(View.GONE);
            }

            Dialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getResources().getString(R.string.AutoUpdate_SoftwareUpdate))
                    .setView(version_info)
                    .setPositiveButton(mActivity.getResources().getString(R.string.AutoUpdate_UpdateNow),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgressBar();
                                }
                            })
                    .setNegativeButton(mActivity.getResources().getString(R.string.AutoUpdate_UpdateLater),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIsUnderCheckUpdate = false;
                                    mAutoUpdateListener.onUpdateCanceled(mApkName);
                                }
                            }).create();
            // Touches outside do not dismiss it, so the run ends only through one of the two
            // buttons.
            dialog.setCanceledOnTouchOutside(false);
            if (mDialogTouchEventProxy != null) {
                mDialogTouchEventProxy.setActiveDialog(dialog, null, null);
            }
            dialog.show(); // 显示对话框
            // BUTTON1 is the positive button. Buttons exist only after show(), which is why focus
            // is requested after showing the dialog.
            Button positive_btn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON1);
            positive_btn.requestFocus();
        }
    }

    /*
     * 显示进度条
     */
    private void showProgressBar() {
        // Cleared at the start of every download attempt so a cancel from an earlier attempt does
        // not stop this one.
        mIsDownloadCanceled = false;

        mProgressBar = new ProgressDialog(mActivity); // 创建ProgressDialog
        mProgressBar.setTitle(mActivity.getResources().getString(R.string.AutoUpdate_Dowdloading));
        mProgressBar.setMessage(mActivity.getResources().getString(R.string.AutoUpdate_Wait));
        mProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressBar.setCancelable(false);
        // BUTTON2 is the negative slot. Tapping it dismisses the progress dialog and opens the
        // confirm dialog, which either cancels the run or shows the progress dialog again.
        mProgressBar.setButton(ProgressDialog.BUTTON2,
                mActivity.getResources().getString(R.string.AutoUpdate_Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openCancelDownloadConfirmDialog();
                    }
                });
        mProgressBar.setCanceledOnTouchOutside(false);
        mIsBarShow = false;

        // A previously downloaded file whose digest matches the server MD5 is reused without
        // downloading. In that case the bar is never shown, so mIsBarShow stays false.
        if (isApkExsited() && checkMd5sum()) {
            mIsBarShow = false;
            onDownloadDone();
        } else {
            mIsBarShow = true;

            downAppFile(downPath + mApkName);
        }
    }

    /**
     * percent comes from sendDownloadProgress through msg.arg1.
     */
    private void updateDownloadProgress(int percent) {
        mProgressBar.setProgress(percent);
    }

    /*
     * 取消下载确认弹框
     */
    private void openCancelDownloadConfirmDialog() {
        StringBuilder sb = new StringBuilder();

        Dialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getResources().getString(R.string.AutoUpdate_Download))
                .setMessage(mActivity.getResources().getString(R.string.AutoUpdate_IfCancelDownload))
                .setPositiveButton(mActivity.getResources().getString(R.string.AutoUpdate_Yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Only sets the flag; the download thread notices it after its
                                // current read and returns without reporting success or failure.
                                mIsDownloadCanceled = true;
                                mIsUnderCheckUpdate = false;
                                mAutoUpdateListener.onUpdateCanceled(mApkName);
                            }
                        })
                .setNegativeButton(mActivity.getResources().getString(R.string.AutoUpdate_No),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The progress dialog was dismissed by the Cancel tap, so it is
                                // registered with the proxy again and re-shown while the download
                                // continues.
                                if (mDialogTouchEventProxy != null) {
                                    mDialogTouchEventProxy.setActiveDialog(mProgressBar, null, null);
                                }
                                mProgressBar.show();
                            }
                        }).create();
        dialog.setCanceledOnTouchOutside(false);
        if (mDialogTouchEventProxy != null) {
            mDialogTouchEventProxy.setActiveDialog(dialog, null, null);
        }
        dialog.show();
        Button negative_btn = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON2);
        negative_btn.requestFocus();
    }

    /*
     * 获取服务器安装包信息
     */
    private boolean getServerVersion() {
        // Returns true only after verCode, verName and md5 for mApkName have all been read. An
        // empty array leaves the previous values untouched and returns false.
        boolean get_ok = false;

        try {
            // 从服务器获取version.json
            String newVerJSON = GetUpdateInfo.getUpdataVerJSON(downPath + appVersion);
            if (newVerJSON == null) {
                Log.e(TAG, "getServerVersion(): failed to get JSON from " +
                        downPath + appVersion);
            } else {
                // 解析版本信息
                JSONArray jsonArray = new JSONArray(newVerJSON);
                // Expects a JSON array whose first element is an object keyed by APK name, each
                // entry holding verCode as a string, verName and md5.
                if (jsonArray.length() > 0) {
                    JSONObject obj = jsonArray.getJSONObject(0);
                    try {
                        JSONObject apk_obj = obj.getJSONObject(mApkName);

                        // verCode is parsed from a string; a non-numeric value throws and lands in
                        // the inner catch.
                        mNewVerCode = Integer.parseInt(apk_obj.getString("verCode"));
                        mNewVerName = apk_obj.getString("verName");
                        mNewApkMd5 = apk_obj.getString("md5");
                        get_ok = true;
                    } catch (Exception e) {
                        Log.e(TAG, " " + e.getMessage());
                        // A missing entry or bad field resets the values so no stale server data
                        // is used for this run.
                        mNewVerCode = -1;
                        mNewVerName = "";
                        mNewApkMd5 = "";
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get info from server");
            e.printStackTrace();
            // Runs on the worker thread, so the toast is posted to the main-thread Handler.
            if (mIsManual) {
                // 此方法运行在后台线程，提示需在主线程中显示
                mainThreadHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.AutoUpdate_NetIssue), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        return get_ok;
    }

    /*
     * 获取最新版本差异内容
     */
    private String getNewVersionDetail() {
        String version_detail = null;
        try {
            // Without a log file name no request is made and the dialog hides the detail area,
            // because null is returned.
            if (mLogFileName != null) {
                version_detail = GetUpdateInfo.getVersionDetail(downPath + mLogFileName);
            }
        } catch (Exception e) {
            Log.e(TAG, "getNewVersionDetail(): failed to get info from server");
        }

        return version_detail;
    }

    /*
     * 下载安装包
     */
    private void downAppFile(final String url) {
        Log.i(TAG, "downAppFile(): url=" + url);
        if (mDialogTouchEventProxy != null) {
            mDialogTouchEventProxy.setActiveDialog(mProgressBar, null, null);
        }
        mProgressBar.show();

        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                // An If-Modified-Since header of "0" asks servers and caches for a full response
                // rather than a cached one.
                get.setHeader("If-Modified-Since", "0"); // 每次请求都不用缓存

                try {
                    long count = 0;
                    // Removes any old file first, so a partial or stale APK never mixes with the
                    // new bytes.
                    deleteDownloadedApkIfNecessary(); // 删除已存在的安装文件
                    // Execute the GET call and obtain the response
                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();

                    // 获取文件大小
                    long length = entity.getContentLength();

                    Log.isLoggable("DownTag", (int) length);

                    InputStream is = entity.getContent();
                    if (is == null) {
                        throw new RuntimeException("isStream is null");
                    }

                    // Both branches produce the same file as new File(mLocalSavePath, mApkName),
                    // because openFileOutput writes into getFilesDir(), which is mLocalSavePath
                    // when external storage is not used.
                    FileOutputStream fileOutputStream;
                    // 创建文件
                    if (mUseExternalStorage) {
                        File file = new File(mLocalSavePath, mApkName);
                        fileOutputStream = new FileOutputStream(file);
                    } else {
                        fileOutputStream = mActivity.openFileOutput(mApkName,
                                Context.MODE_WORLD_READABLE);
                    }

                    // Copies in 1024-byte chunks, sending a progress message after each chunk and
                    // before writing it. A read of zero or less, or a cancel, ends the loop.
                    byte[] buf = new byte[1024];
                    while (true) {
                        int ch = is.read(buf);
                        Log.i(TAG, "ch=" + ch);
                        if (ch <= 0 || mIsDownloadCanceled) {
                            break;
                        }
                        count += ch;

                        Log.i(TAG, "count=" + count);

                        // 更新进度
                        sendDownloadProgress(count, length);

                        // 写入文件
                        fileOutputStream.write(buf, 0, ch);
                    }

                    Log.i(TAG, "out of loop");

                    // A cancelled download shuts down the client and returns without sending any
                    // result message, since the cancel dialog already ended the run.
                    if (mIsDownloadCanceled) {
                        client.getConnectionManager().closeExpiredConnections();
                        client.getConnectionManager().shutdown();
                        return;
                    }

                    is.close();
                    Log.i(TAG, " input stream closed");
                    fileOutputStream.close();
                    Log.i(TAG, " fileOutputStream closed");
                    // The written file is verified against the server MD5 before success is
                    // reported; a mismatch reports REASON_md5_failed.
                    if (checkMd5sum()) {
                        sendDownloadDone();
                    } else {
                        sendDownloadFail(REASON_md5_failed);
                    }

                } catch (ClientProtocolException e) {
                    // ClientProtocolException is a subclass of IOException, so it must be caught
                    // first to report a network reason instead of a file reason.
                    Log.i(TAG, "ClientProtocolException");
                    e.printStackTrace();
                    sendDownloadFail(REASON_net_issue);
                } catch (IOException e) {
                    Log.i(TAG, "IOException");
                    sendDownloadFail(REASON_file_issue);
                    e.printStackTrace();
                } catch (Exception e) {
                    // Other exceptions are only logged and send no message to the main thread.
                    Log.i(TAG, " common Exception");
                    e.printStackTrace();
                } finally {
                    Log.i(TAG, "close connection");
                }
            }
        }.start();
    }

    private void sendDownloadProgress(long current, long total) {
        Message msg = new Message();
        msg.what = MSG_ID_updateDownloadProgress;
        // Multiplies before dividing so integer math keeps precision. For example, 512000 of
        // 1024000 bytes gives 100 * 512000 / 1024000 = 50.
        msg.arg1 = (int) (100 * current / total);
        mainThreadHandler.sendMessage(msg);
    }

    private void sendDownloadDone() {
        Message msg = new Message();
        msg.what = MSG_ID_onDownloadDone;
        mainThreadHandler.sendMessage(msg);
    }

    private void sendDownloadFail(int reason) {
        Message msg = new Message();
        msg.what = MSG_ID_onDownloadFailed;
        msg.arg1 = reason;
        mainThreadHandler.sendMessage(msg);
    }

    /*
     * 下载完毕后的操作
     */
    private void onDownloadDone() {
        // The reuse path in showProgressBar calls this directly without showing the bar, so the
        // flag prevents cancelling a dialog that never appeared.
        if (mIsBarShow) {
            mProgressBar.cancel();
        }

        // Without confirmation the install starts immediately. Otherwise a dialog with only an OK
        // button waits for the user before installing.
        if (!mWaitInstallConfirm) {
            installNewApk();
            mAutoUpdateListener.onInstallApk(mApkName);
        } else {
            Dialog installDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getResources().getString(R.string.AutoUpdate_DownloadDone))
                    .setMessage(mActivity.getResources().getString(R.string.AutoUpdate_InstallNewApp))
                    .setPositiveButton(mActivity.getResources().getString(R.string.AutoUpdate_Ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    installNewApk();
                                    mAutoUpdateListener.onInstallApk(mApkName);
                                }
                            }).create();
            if (mDialogTouchEventProxy != null) {
                mDialogTouchEventProxy.setActiveDialog(installDialog, null, null);
            }
            installDialog.show();
            Button positive_btn = ((AlertDialog) installDialog).getButton(AlertDialog.BUTTON1);
            positive_btn.requestFocus();
        }
    }

    protected void onDownloadFailed(int reason) {
        if (mIsBarShow) {
            mProgressBar.cancel();
        }

        String failed_reason;
        // Each REASON constant selects a message string; unknown reasons fall through to the
        // file-issue text.
        switch (reason) {
            case REASON_md5_failed:
                failed_reason = mActivity.getResources().getString(R.string.AutoUpdate_MD5CheckFailed);
                break;

            case REASON_net_issue:
                failed_reason = mActivity.getResources().getString(R.string.AutoUpdate_NetIssue);
                break;

            case REASON_file_issue:
            default:
                failed_reason = mActivity.getResources().getString(R.string.AutoUpdate_FileIssue);
                break;
        }

        Dialog failedDialog = new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getResources().getString(R.string.AutoUpdate_DownloadFailed))
                .setMessage(failed_reason)
                .setPositiveButton(mActivity.getResources().getString(R.string.AutoUpdate_Ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mIsUnderCheckUpdate = false;
                                mAutoUpdateListener.onUpdateCanceled(mApkName);
                            }
                        }).setCancelable(false).create();
        if (mDialogTouchEventProxy != null) {
            mDialogTouchEventProxy.setActiveDialog(failedDialog, null, null);
        }
        failedDialog.show();
    }

    /*
     * 检查文件是否存在
     */
    private boolean isApkExsited() {
        File file = new File(mLocalSavePath, mApkName);
        if (file.exists())
            return true;
        return false;
    }

    /**
     * Uses the app files directory unless external storage is mounted read-write and its download
     * folder can be made. mUseExternalStorage is set to match the chosen directory.
     */
    private File getDownloadPath() {
        File download_path = mActivity.getFilesDir();
        mUseExternalStorage = false;
        // 优先尝试在外部可写存储上创建下载目录
        if (sdcardExist()) {
            // Fixed folder under the external storage root, created on first use and shared by
            // later runs.
            String download_path_str = android.os.Environment.getExternalStorageDirectory().getPath() + "/AppUpdate_Download/";

            try {
                if (createDir(download_path_str)) {
                    download_path = new File(download_path_str);
                    new File(download_path, "tmp_");
                    mUseExternalStorage = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return download_path;
    }

    /*
     * 判断外部存储卡是否存在
     */
    private boolean sdcardExist() {
        boolean bExternalExist;
        String state = android.os.Environment.getExternalStorageState();
        Log.i(TAG, "sdcardExist state=" + state);

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        // Only MEDIA_MOUNTED counts as usable; a read-only mount returns false because the APK
        // must be written.
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but
            // all we need
            // to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            bExternalExist = true;
        } else {
            bExternalExist = false;
        }

        return bExternalExist;
    }

    private boolean createDir(String path) throws IOException {
        boolean bCreated = false;
        File dir_to_create = new File(path);

        // Any existing path counts as success without creating anything; otherwise mkdirs builds
        // missing parent folders too.
        if (!dir_to_create.exists() && !dir_to_create.isDirectory()) {
            Log.i(TAG, "create paht=" + path);
            // 目录不存在，则创建
            if (dir_to_create.mkdirs()) {
                bCreated = true;
                Log.i(TAG, "App dir created");
            } else {
                Log.w(TAG, "Unable to create app dir!");
            }
        } else {
            bCreated = true;
            Log.i(TAG, "App dir already exists");
        }

        return bCreated;
    }

    /*
     * 如果之前已经下载过安装包，则将其删除
     */
    private void deleteDownloadedApkIfNecessary() {
        // A missing file is left alone.
        if (isApkExsited()) {
            File file = new File(mLocalSavePath, mApkName);
            file.delete();
        }
    }

    /*
     * 安装最新安装包
     */
    @SuppressLint("DefaultLocale")
    private void installNewApk() {
        File file = new File(mLocalSavePath, mApkName);

        String devInfo = ReleaseTvConfig.getRealDeviceName(mActivity);

        // Devices whose reported name contains the text checked here use the shell-based install
        // path; all others hand the file to the system installer.
        if (devInfo.toLowerCase().contains("tcl")) {
            new Thread(new Runnable() {
                public void run() {
                    // Same path as new File(mLocalSavePath, mApkName), kept as a string for the
                    // package utility calls.
                    apkFullPath =  String.valueOf(mLocalSavePath) + "/" + mApkName;

                    Log.i(TAG, "installNewApk(): apkFullPath = " + apkFullPath);

                    // Tries to start the adb service when it is off; the result is only logged and
                    // the check below queries adb state again.
                    if (!ShellUtils.isAdbEnabled()) {
                        boolean ret = ShellUtils.startAdbService();
                        if (ret) {
                            Log.i(TAG, "installNewApk: start adbd successful!");
                        } else {
                            Log.i(TAG, "installNewApk: start adbd failed!");
                        }
                    }

                    String apkRoot = "chmod 644 " + mActivity.getPackageCodePath();
                    // A normal install is used only when the app is not a system app, the root
                    // check with the chmod command fails, and adb is not both enabled and online.
                    // Any of those permissions selects the silent install.
                    if (!PackageUtils.isSystemApplication(mActivity.getApplicationContext())
                            && !ShellUtils.checkRootPermission(apkRoot)
                            && !(ShellUtils.isAdbEnabled() && ShellUtils.isAdbOnline())) {
                        PackageUtils.installNormal(mActivity.getApplicationContext(), apkFullPath);
                    } else {
                        // The notice is sent first and the silent install is delayed 4000 ms so
                        // the toast appears before installation starts.
                        Message msg = new Message();
                        msg.what = MSG_ID_START_SILENT_INSTALL;
                        mainThreadHandler.sendMessage(msg);
                        // 为了提前显示“开始自动安装，请不要执行其它操作”的提示语，所以在此做了一定的延迟
                        mainThreadHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                PackageUtils.installSilent(mActivity.getApplicationContext(), apkFullPath);
                            }
                        }, 4000);

                    }
                }
            }).start();

        } else {
            // Opens the APK with the package-archive MIME type so the system package installer
            // handles it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            mActivity.startActivity(intent);
        }
    }

    /*
     * 获取安装包信息，对软件进行完整性和准确性校验
     */
    private boolean checkMd5sum() {
        // Returns false when the file is missing or unreadable, because the exception is caught
        // and logged.
        File file = new File(mLocalSavePath, mApkName);
        InputStream in = null;
        try {
            MessageDigest digester = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                digester = MessageDigest.getInstance("MD5");
                byte[] bytes = new byte[8192];
                int byteCount;
                // Reads the file in 8192-byte blocks into the digest.
                while ((byteCount = in.read(bytes)) > 0) {
                    digester.update(bytes, 0, byteCount);
                }
                byte[] md5bytes = digester.digest();

                // Converts each digest byte into two lowercase hex digits. For example, byte 0x3c
                // gives index (0x3c & 0xf0) >> 4 = 3, then 0x3c & 0xf = 12, producing "3c".
                String hexStr = "0123456789abcdef";
                StringBuilder sb = new StringBuilder(md5bytes.length * 2);
                for (int i = 0; i < md5bytes.length; i++) {
                    // Masking after int promotion keeps the index in the range 0 to 15, even for
                    // negative bytes such as -1, which yields "ff".
                    sb.append(hexStr.charAt((md5bytes[i] & 0xf0) >> 4));
                    sb.append(hexStr.charAt((md5bytes[i] & 0xf) >> 0));
                }

                // Case-sensitive, so a server checksum in uppercase never matches.
                return sb.toString().equals(mNewApkMd5);
            } catch (Exception e) {
                Log.e(TAG, "checkMd5sum got error");
                return false;
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "checkMd5sum close input failed");
                }
            }
        }
    }

    private void saveNewVersionInfo() {
        // Runs on the check thread. The lock keeps a reader in getNewVersionInfo from observing a
        // half-updated object.
        mNewAppVersionLock.lock();

        mNewAppVersion.mVersionName = mNewVerName;
        mNewAppVersion.mVersionCode = mNewVerCode;
        mNewAppVersion.mValid = true;

        mNewAppVersionLock.unlock();
    }
}
