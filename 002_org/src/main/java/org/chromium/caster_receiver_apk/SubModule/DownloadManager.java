/*
 * Wraps the MTDownloader singleton for the page. It starts downloads, keeps a token-to-Info map of
 * known items, reports status as JSON and can install finished APKs. restoreDownloadList must run
 * first, because it initializes MTDownloader with a cache directory and loads existing items.
 * Downloader callbacks refresh the map entry from MTDownloader.stat. The @JavascriptInterface
 * methods read or change items by token, and mDownloadInfos serves as the lock for the map and for
 * creating the installer. Toasts are posted to the main thread unless downloads are silent.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.mtdownloader.MTDownloader;
import cn.seldanix.process_utils.PackageUtils;
import cn.seldanix.process_utils.ReleaseTvConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private TvMainActivity mTvMain = null;
    private boolean mAutoInstallAfterDownloaded = false;
    private boolean mDownloadSilent = false;
    private HashMap<String, MTDownloader.Info> mDownloadInfos = new HashMap<String, MTDownloader.Info>();
    private ApkInstaller mApkInstaller = null;
    /**
     * Number of threads requested from MTDownloader for each download.
     */
    private int mDownloadThreadsCount = 2;

    public DownloadManager(TvMainActivity tv_main, boolean download_silent, boolean auto_install) {
        Log.i(TAG, "This is new DownloadManager... version 3");
        mTvMain = tv_main;
        mDownloadSilent = download_silent;
        mAutoInstallAfterDownloaded = auto_install;
    }

    /**
     * The flag is the inverse of notify: disabling notify makes showToast return without showing
     * anything.
     */
    public void setDownloadNotify(boolean enable) {
        mDownloadSilent = !enable;
    }

    public void restoreDownloadList() {
        String download_dir = mTvMain.getApplicationContext().getCacheDir().getAbsolutePath() + "/download/";
        try {
            DiskIOUtils.createDir(download_dir);
            DiskIOUtils.chmod(new File(download_dir), 493); // 0755
        } catch (Exception e) {
            Log.e(TAG, "create download dir failed: " + download_dir);
            // On failure MTDownloader is never initialized and no saved items are loaded.
            return;
        }
        
        MTDownloader.getInstance().initial(mTvMain.getActualActivity(), download_dir);

        synchronized (mDownloadInfos) {
            Set<String> all_tokens = MTDownloader.getInstance().getIdList();
            for (String item_token : all_tokens) {
                mDownloadInfos.put(item_token, MTDownloader.getInstance().stat(item_token));
            }
        }
    }
    
    public void downloadFile(String download_url, String origin_download_url, 
            String suggest_file_name_origin, String mime_type, long total_size_bytes) {
        if (!ReleaseTvConfig.getConfig(mTvMain.getApplicationContext()).mDownloadEnable) {
            Log.e(TAG, "downloadFile(): download is disabled by configuration");
            return;
        }

        // Example: game.qkpa becomes game.apk. A name that is only .qkpa is kept, because .+ needs
        // at least one character before the suffix.
        String suggest_file_name = suggest_file_name_origin.matches(".+\\.qkpa$") ?
                suggest_file_name_origin.replaceFirst("\\.qkpa$", ".apk") : suggest_file_name_origin; // .qkpa files are saved as .apk
        showToast(R.string.download_starting, suggest_file_name);

        Log.i(TAG, "download_url=" + download_url 
                + " origin_download_url=" + origin_download_url
                + " suggest_name=" + suggest_file_name 
                + " mime_type=" + mime_type 
                + " total_size_bytes=" + total_size_bytes);

        // add data statistics for "apk download"
        UserLog.packUserLogMessage(UserLog.USER_ACTION_APK_DOWNLOAD, 0,"0", suggest_file_name, "", true);

        // The download uses origin_download_url. download_url is only logged. A negative result
        // aborts the call before anything is added to the map.
        int ret = MTDownloader.getInstance().start(origin_download_url, suggest_file_name, 
                mDownloadThreadsCount, mMTDlListener);
        if (ret < 0) {
            Log.e(TAG, "Failed to start download " + origin_download_url);
            return;
        }

        synchronized (mDownloadInfos) {
            String item_token = MTDownloader.getInstance().findTokenByUrl(origin_download_url);
            // Adds an empty placeholder so the item is listed by getAllDownloadInfos before its
            // first progress callback replaces it.
            mDownloadInfos.put(item_token, new MTDownloader.Info());
        }
    }

    private MTDownloader.Listener mMTDlListener = new MTDownloader.Listener() {
        @Override
        public void onProgressUpdate(String token, long n, long total) {
            updateDownloadInfo(token);
        }
        
        @Override
        public void onFinish(String token) {
            Log.i(TAG, "onFinish to download ");
            updateDownloadInfo(token);
            MTDownloader.Info ubInfo = MTDownloader.getInstance().stat(token);
            // The toast uses the APK's app name when it can be read, and otherwise the file name.
            String download_file_name = ubInfo.name;
            if (isAppInstallPackage(download_file_name)) {
                String app_name = PackageUtils.getAppNameFromApk(mTvMain.getApplicationContext(), 
                        ubInfo.location + "/" + ubInfo.name);
                if (app_name != null) {
                    download_file_name = app_name;
                }
            }
            showToast(R.string.download_finished, download_file_name + " ");
            // The install check uses the stored file name (ubInfo.name), not the app name chosen
            // for the toast.
            if (mAutoInstallAfterDownloaded && isAppInstallPackage(ubInfo.name)) {
                installDownloadApk(token);
            }
        }
        
        @Override
        public void onError(String token, int errCode) {
            updateDownloadInfo(token);
        }
    };

    @JavascriptInterface
    public void pauseDownload(String item_token) {
        MTDownloader.getInstance().pause(item_token);
    }

    @JavascriptInterface
    public void resumeDownload(String item_token) {
        MTDownloader.getInstance().resume(item_token);
    }

    @JavascriptInterface
    public void deleteDownloadItem(String item_token) {
        // Removes the item from MTDownloader and from the local map, so it no longer appears in
        // getAllDownloadInfos.
        MTDownloader.getInstance().delete(item_token);
        synchronized (mDownloadInfos) {
            mDownloadInfos.remove(item_token);
        }
    }

    @JavascriptInterface
    public String getItemInfo(String jsonarray_tokens) {
        String retval = null;
        try {
            JSONArray token_array = new JSONArray(jsonarray_tokens);
            String[] tokens = new String[token_array.length()];
            for (int idx = 0; idx < token_array.length(); ++idx) {
                tokens[idx] = token_array.optString(idx);
            }
            retval = getItemsInfo(tokens);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    @JavascriptInterface
    public String getAllDownloadInfos() {
        String retval = null;
        try {
            String[] tokens;
            synchronized (mDownloadInfos) {
                // Copies the keys under the lock and builds the JSON outside it, so callbacks
                // updating the map are not blocked by the stat calls.
                tokens = mDownloadInfos.keySet().toArray(new String[0]);
            }
            retval = getItemsInfo(tokens);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    @JavascriptInterface
    public void installDownloadApk(String item_token) {
        // Uses the cached map entry rather than a fresh stat. If the item is still the empty
        // placeholder, its location and name fields may not be filled yet.
        MTDownloader.Info ubInfo = null;
        synchronized (mDownloadInfos) {
            ubInfo = mDownloadInfos.get(item_token);
        }
        if (ubInfo == null) {
            Log.e(TAG, "can't found details of " + item_token);
            return;
        }

        if (mApkInstaller == null) {
            synchronized (mDownloadInfos) {
                // The second null check under the lock lets only one caller create the installer
                // when several arrive together.
                if (mApkInstaller == null) {
                    mApkInstaller = new ApkInstaller(mTvMain.getActualActivity());
                }                
            }
        }

        mTvMain.keepAliveWhenPaused();

        mApkInstaller.installDownloadApk(ubInfo.location + "/" + ubInfo.name, ubInfo.url, 
                ubInfo.origin_name);
    }

    /**
     * Each entry comes from a fresh MTDownloader.stat, not from the map. Status follows the order
     * error, finished, running, then idle, so an item with a non-zero errCode reports error even
     * if finished is set. A JSONException drops only that item.
     */
    private String getItemsInfo(String[] tokens) {
        JSONArray items_info = new JSONArray();
        for (int idx = 0; idx < tokens.length; ++idx) {
            MTDownloader.Info ubInfo = MTDownloader.getInstance().stat(tokens[idx]);

            JSONObject item = new JSONObject();
            try {
                item.put("token", ubInfo.token);
                item.put("name", ubInfo.name);
                item.put("downloaded", ubInfo.downloaded);
                item.put("length", ubInfo.length);
                item.put("chunked", ubInfo.chunked);
                item.put("speed", ubInfo.speed);
                item.put("location", ubInfo.location);
                String status = "idle";
                if (ubInfo.errCode != 0) {
                    status = "error";
                } else if (ubInfo.finished) {
                    status = "finished";
                } else if (ubInfo.running) {
                    status = "running";
                }
                item.put("status", status);
                items_info.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items_info.toString();
    }

    private void updateDownloadInfo(String token) {
        MTDownloader.Info ubInfo = MTDownloader.getInstance().stat(token);        
        synchronized (mDownloadInfos) {
            mDownloadInfos.put(token, ubInfo);
        }
    }

    private void showToast(final int resid, final String filename) {
        if (mDownloadSilent) return;
        
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                String download_start_text = mTvMain.getActualActivity().getResources().getString(resid);
                // The string resource marks the file name slot with AAAA, which is replaced by the
                // given name.
                download_start_text = download_start_text.replace("AAAA", filename);
                Toast toast_view = Toast.makeText(mTvMain.getActualActivity(), download_start_text, Toast.LENGTH_LONG);
                toast_view.show();
            }
        });
    }

    private boolean isAppInstallPackage(String file_name) {
        // The match is case-sensitive and needs at least one character before .apk, so setup.APK
        // and .apk do not match.
        return file_name.matches(".+\\.apk$");
    }
}
