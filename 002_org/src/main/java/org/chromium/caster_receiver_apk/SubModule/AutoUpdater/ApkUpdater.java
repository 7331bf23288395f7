/*
 * Checks a remote version descriptor for a newer launcher APK, downloads it into a cache directory
 * through the bridge client, and verifies its MD5 before recording the new version code.
 * onCheckUpdate chooses between no update, reusing an APK downloaded earlier, and signalling that
 * a download is needed. onProcessUpdate starts the download and blocks until the listener reports
 * the end. The update thread, the download listener and resetDownloadInfo share mDownloadWaitFlag
 * and touch it only under its monitor. setBaseInfo must run before any update so that the cache
 * path and the client are set.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.util.Log;

import cn.seldanix.base.GetUpdateInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AUVersionInfoParser;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.base_utils.FileUtils;
import cn.seldanix.process_utils.CurrentAppVersion;

import com.seldanix.service_client.SeldaNixTvBridgeClient;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

public class ApkUpdater extends AutoUpdater {

    /**
     * Each failed attempt sleeps 5 seconds, so the bridge proxy gets about 50 seconds to load
     * before the eleventh attempt fails.
     */
    private static final int DOWNLOAD_RETRY_MAX = 10;
    public static final String LOCAL_APKNAME = "SeldaNix_TV.apk";

    private SeldaNixTvBridgeClient.DownloadStatusListener mUpdateDownloadListener = new SeldaNixTvBridgeClient.DownloadStatusListener() {
        @Override
        public void onProgressUpdate(double progress) {
            // The incoming value is scaled by 100 and shifted by 2, so 0.5 becomes 52, and 0.99
            // would give 101, which is clamped to 100.
            progress = progress * 100 + 2;
            if (progress > 100) {
                progress = 100;
            }
            Log.d(TAG, "SeldaNixTvBridgeClient.DownloadStatusListener progress=" + progress);
            refrashUpdateProgress(progress);
        }

        @Override
        public void onFinished() {
            // Zero means success, because onProcessUpdate treats any nonzero stored reason as a
            // failure.
            notifyDownloadEnd(0);
        }

        @Override
        public void onFailed(int failed_reason) {
            notifyDownloadEnd(failed_reason);
        }
    };

    private SeldaNixTvBridgeClient mSeldaNixTvBridgeClient = null;

    AUVersionInfoParser mVerInfoParser = null;

    private int mDownloadSpeed = -1;
    private boolean mResumFromBreakpoint = true;
    /**
     * The flag is 0 after a reset, positive while onProcessUpdate waits, and -2 once the download
     * has ended.
     */
    private AtomicInteger mDownloadWaitFlag = null;
    /**
     * Counts attempts in the current startOrDelayDownload chain; while it is nonzero, new start
     * requests are ignored.
     */
    private int mDownloadRetry = 0;
    private int mDownloadFailedReason = 0;

    private String mNewApkLocalPath = null;

    public ApkUpdater() {
        mDownloadWaitFlag = new AtomicInteger(0);
    }

    public void setBaseInfo(Context context, SeldaNixTvBridgeClient bridge_client) {
        super.setBaseInfo(context, false);
        // The trailing slash lets the file name be appended directly to build mNewApkLocalPath.
        mCacheDir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(context) + "/apk_update/";
        mNewApkLocalPath = mCacheDir + LOCAL_APKNAME;
        mSeldaNixTvBridgeClient = bridge_client;
    }

    public void resetDownloadInfo(int download_speed, boolean resume_from_breakpoint) {
        mDownloadSpeed = download_speed;
        mResumFromBreakpoint = resume_from_breakpoint;
        // With restart_only set and no reset, the download is restarted with the new settings only
        // while a waiter is blocked.
        startDownloadIfNeeded(true, false);
    }

    public String getNewApkLocalPath() {
        return mNewApkLocalPath;
    }

    public String getNewApkDownloadUrl() {
        // mVerInfoParser stays null until onCheckUpdate has run, so the version getters need a
        // prior check.
        return mVerInfoParser.getPackageUrl();
    }

    /** The version found by the last check: [version code, version name]. */
    public String[] getNewVersion() {
        return new String[] {mVerInfoParser.getPackageVerCode(), mVerInfoParser.getPackageVerName()};
    }

    public String getNewVersionDetails() {
        String newapk_details = null;
        try {
            newapk_details = GetUpdateInfo.getVersionDetail(mVerInfoParser.getPackageDescUrl());
        } catch (Exception e) {
            Log.e(TAG, "getNewVersionDetail(): failed to get info from server");
        }
        return newapk_details;
    }

    // ***** AutoUpdater overrided function **** //
    @Override
    protected void onCheckUpdate(boolean force_update) {
        Log.d(TAG, "ApkUpdater.onCheckUpdate() " + force_update);
        int ret;
        mVerInfoParser = new AUVersionInfoParser(mContext);
        try {
            // Zero means the descriptor was parsed; an exception is mapped to -12, with its stack
            // trace stored as the failure detail.
            ret = mVerInfoParser.parseVersionInfo(AutoUpdateConfig.getInstance().getApkUpdateVersionInfoUrl(), null);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -12;
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw, true));
            FailedReason.setApkFailedReason(ret, sw.toString());
        }
        if (ret != 0) {
            updateFailedNotify(ret);
            return;
        }

        int curr_vercode = CurrentAppVersion.getLauncherVerCode(mContext);
        int new_vercode = Integer.parseInt(mVerInfoParser.getPackageVerCode());
        // force_update skips the version comparison, so current 120 against new 118 still goes on
        // to a download.
        if (new_vercode <= curr_vercode && !force_update) {
            noNeedUpdateNotify();
            return;
        }

        int saved_vercode = -1;
        String saved_vercode_str = DyLoadConstants.getSeldaNixCoreNewApkVerCode(mContext);
        if (saved_vercode_str != null) {
            saved_vercode = Integer.parseInt(saved_vercode_str);
        }
        // Reuse needs the stored code to equal the server's, to be newer than the installed one,
        // and the cached file to pass MD5. For example, saved 121, new 121 and current 120 with a
        // good file means no new download.
        if (saved_vercode == new_vercode && saved_vercode > curr_vercode && checkNewApkMd5()) {
            readyAtPrevTimeNotify();
            return;
        } else {
            refrashUpdateProgress(0);
        }
    }

    @Override
    protected void onProcessUpdate() {
        refrashUpdateProgress(0);
        // Resetting the flag to 0 clears the -2 left by an earlier download, and restart_only
        // false lets a flag of 0 start this one.
        int ret = startDownloadIfNeeded(false, true);
        if (ret != 0) {
            updateFailedNotify(mDownloadFailedReason);
        } else {
            // Blocks until notifyDownloadEnd runs, including the -14 failure raised when retries
            // run out.
            waitDownloadEnd();
            Log.i(TAG, "new apk download end");
            if (mDownloadFailedReason != 0) {
                updateFailedNotify(mDownloadFailedReason);
            } else {
                boolean bret = checkNewApkMd5();
                if (!bret) {
                    ret = -1;
                    File newapk = new File(mNewApkLocalPath);
                    FailedReason.setApkFailedReason(ret, "path:" + mNewApkLocalPath + ", size:" + newapk.length());
                    updateFailedNotify(ret);
                    // The corrupt file is removed so a later download does not resume on top of
                    // it.
                    DiskIOUtils.deleteFileOrDir(mNewApkLocalPath);
                } else {
                    // onCheckUpdate compares this stored code to skip downloading the same version
                    // again.
                    DyLoadConstants.setSeldaNixCoreNewApkVerCode(mContext, mVerInfoParser.getPackageVerCode());
                }
            }
        }
    }

    // ***** Private function ***** //
    private void waitDownloadEnd() {
        try {
            synchronized (mDownloadWaitFlag) {
                // If the download already ended, the flag is -2, the increment gives -1, and the
                // wait is skipped, so an early finish is not missed.
                if (mDownloadWaitFlag.incrementAndGet() > 0) {
                    Log.w(TAG, "mDownloadWaitFlag.wait()");
                    mDownloadWaitFlag.wait();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyDownloadEnd(int failed_reason) {
        synchronized (mDownloadWaitFlag) {
            mDownloadFailedReason = failed_reason;
            // A negative flag makes startDownloadIfNeeded ignore restart requests until the next
            // reset.
            mDownloadWaitFlag.set(-2);
            mDownloadWaitFlag.notify();
            Log.w(TAG, "mDownloadWaitFlag.notify()");
        }
    }

    private int startDownloadIfNeeded(boolean restart_only, boolean reset_wait_flag) {
        synchronized (mDownloadWaitFlag) {
            if (reset_wait_flag) mDownloadWaitFlag.set(0);
            int flag = mDownloadWaitFlag.get();
            // A negative flag means the download has ended, so nothing is started.
            if (flag >= 0) {
                // In restart mode an idle flag of 0 means no update is waiting, so there is
                // nothing to restart.
                if (flag == 0 && restart_only) return 0;
                Log.i(TAG, "start to try to download=" + mVerInfoParser.getPackageUrl());
                // A nonzero count means an earlier chain is still waiting for the bridge proxy.
                if (mDownloadRetry != 0) {
                    Log.w(TAG, "startOrDelayDownload() is processing or failed, ignore this time. retry: " + mDownloadRetry);
                } else {
                    mDownloadFailedReason = 0;
                    startOrDelayDownload();
                }
            }
        }
        return 0;
    }

    private void startOrDelayDownload() {
        // The eleventh call gives up and reports -14 through the listener, so a blocked waiter
        // still wakes. The counter is reset so a later request can start over.
        if ((++mDownloadRetry) > DOWNLOAD_RETRY_MAX) {
            Log.e(TAG, "failed to waiting connect to service, be retry max times.");
            int ret = -14;
            FailedReason.setApkFailedReason(ret, "failed to waiting connect to service, be retry max times. max=" + DOWNLOAD_RETRY_MAX);
            mDownloadRetry = 0;
            mUpdateDownloadListener.onFailed(ret);
            return;
        }

        // The check and the sleep run on a new thread, so a caller holding the flag's monitor is
        // not held for 5 seconds.
        new Thread(new Runnable() {
            public void run() {
                if (mSeldaNixTvBridgeClient.getLoadedBridgeProxy() != null) {
                    Log.i(TAG, "download start. download=" + mVerInfoParser.getPackageUrl() + " local_path=" + mCacheDir + " apkname=" + LOCAL_APKNAME);
                    Log.i(TAG, "download start. speed=" + mDownloadSpeed + " resume_from_breakpoint=" + mResumFromBreakpoint);
                    // The last argument is the inverse of mResumFromBreakpoint.
                    mSeldaNixTvBridgeClient.downloadFile(mVerInfoParser.getPackageUrl(), LOCAL_APKNAME, mCacheDir, mUpdateDownloadListener, mDownloadSpeed, 1, !mResumFromBreakpoint);
                    // Clearing the count lets later start requests through.
                    mDownloadRetry = 0;
                } else {
                    Log.w(TAG, "delay to download " + mVerInfoParser.getPackageUrl() + ", wait service connected, retry:" + mDownloadRetry);
                    try { Thread.sleep(5000); } catch (InterruptedException e) {}
                    // Each retry starts another thread, which checks the proxy again.
                    startOrDelayDownload();
                }
            }
        }).start();
    }

    private boolean checkNewApkMd5() {
        boolean ret = false;
        try {
            // Any exception, such as a missing file, leaves the result false.
            ret = FileUtils.checkMD5Sum(mNewApkLocalPath, mVerInfoParser.getPackageMD5());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
