/*
 * Keeps a module APK in the app's private dyload directory up to date and reports each step's
 * outcome as a ReturnCode. A single static instance, created by initialUpdate, carries state
 * between the steps. initial extracts the bundled copy if needed and, when a check is due, sets
 * mBaseUrl. checkUpdate fetches the server's JSON config into mLatestConfig. downloadUpdate and
 * postProcessing then use that config to fetch the new file, verify it by MD5 and install it. The
 * steps must run in this order, because each later step reads fields set by an earlier one.
 */
package cn.seldanix.seldanix_launcher_common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.base_utils.BulkDownload;
import cn.seldanix.base_utils.DiskIOUtils;
import cn.seldanix.base_utils.FileUtils;
import cn.seldanix.base_utils.HttpCommunication;
import cn.seldanix.launcher.multiplets.LauncherConstants;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiffUpdateAdapterEx {
    private static final String TAG = "DiffUpdateAdapterEx";
    
    /**
     * SUCCESSED means the installed module can be used as is, and NEED_UPDATE means the next step
     * should run. WARNING codes leave the existing module in place; ERROR codes mark a failed or
     * misordered start.
     */
    public static enum ReturnCode {
        SUCCESSED,
        NEED_UPDATE,
        
        ERROR_IO,
        ERROR_DyLoad,
        ERROR_LoadLibraries,
        ERROR_REPEAT,
        WARNING_Download,
        WARNING_Update;
    };
    
    // use for test                                                              
    private static boolean mDiffUpdateForDebug = false;

    /**
     * The file is diff-update.apk inside the dyload directory; this path is also what the listener
     * receives on completion.
     */
    public static String getDiffUpdateApkAbsName(Context context) {
        String dylib_path = getDiffUpdateApkAbsPath(context);
        return dylib_path + "/" + LauncherConstants.DiffUpdateApkName;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // DiffUpdateAdapter Start-up entries
    //
    private static DiffUpdateAdapterEx mAdapter = null;
    
    /**
     * Runs initial only once: a second call returns ERROR_REPEAT, since mAdapter is never cleared.
     */
    public static ReturnCode initialUpdate(Context context) {
        ReturnCode code = null;
        if (null != mAdapter) {
            code = ReturnCode.ERROR_REPEAT;
        } else {
            mAdapter = new DiffUpdateAdapterEx();
            code = mAdapter.initial(context);
        }
        
        return code;
    }
    
    /**
     * Without an adapter this returns ERROR_DyLoad. It relies on mBaseUrl, which initial sets only
     * when it returns NEED_UPDATE. A successful download yields NEED_UPDATE rather than SUCCESSED,
     * so the caller finishes with postProcessingUpdate.
     */
    public static ReturnCode checkAndDownloadUpdate(Context context) {
        ReturnCode retcode = null;
        if (null == mAdapter) {
            retcode = ReturnCode.ERROR_DyLoad;
        } else {
            retcode = mAdapter.checkUpdate(context);
            if (retcode == ReturnCode.NEED_UPDATE) {
                retcode =  mAdapter.downloadUpdate(context);
                if (retcode == ReturnCode.SUCCESSED) {
                    retcode = mAdapter.postProcessing(context);
                }
            }
        }
        
        return retcode;
    }
    
    /**
     * Depends on mLatestConfig from checkUpdate; if it is missing, the failure is caught and
     * reported as WARNING_Update.
     */
    public static ReturnCode postProcessingUpdate(Context context) {
        ReturnCode retcode = null;
        if (null == mAdapter) {
            retcode = ReturnCode.ERROR_DyLoad;
        } else {
            retcode = mAdapter.postProcessing(context);
        }
        
        return retcode;
    }
    //
    // DiffUpdateAdapter Start-up entries
    //
    ///////////////////////////////////////////////////////////////////////////
    
    
    // the diffupload url
    private String mBaseUrl = null;
    /**
     * Expected to hold md5, url and local_path.
     */
    private JSONObject mLatestConfig = null;

    
    private static String getDiffUpdateApkAbsPath(Context context) {
        // getDir creates the dyload directory if it is absent, so extraction always has a target.
        return context.getDir(LauncherConstants.DyLoadDirName, Context.MODE_PRIVATE).getAbsolutePath();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // DiffUpdateAdapter Workflow step1: initial
    //                  -step1.1 check version and extract diff update module if necessary.
    //
    public ReturnCode initial(Context context) {
        String dylib_absname = getDiffUpdateApkAbsName(context);
        Log.i(TAG, "initial() initialize " + dylib_absname);
        
        boolean bret;
        SharedPreferences prefs = LauncherConstants.getMarketResPrefs(context);
        // Extraction happens when no module path was ever recorded or the file is gone. The path
        // is recorded only after extraction succeeds.
        if( prefs.getString(LauncherConstants.MARKET_RES_DIFFUPDATE_APK_KEY_PATH, "").isEmpty()
                || !DiskIOUtils.isFileExist(dylib_absname) ) {
            try {
                Log.i(TAG, "initial() extracting " + LauncherConstants.DiffUpdateApkName);
                FileUtils.extractFromAssets(context, LauncherConstants.DiffUpdateApkName, dylib_absname);
                
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(LauncherConstants.MARKET_RES_DIFFUPDATE_APK_KEY_PATH, dylib_absname);
                editor.apply();
            } catch (IOException e) {
                Log.e(TAG, "initial() load diff update module from assets failded.");
                e.printStackTrace();
                return ReturnCode.ERROR_IO;
            }
        }

        try {
            int marketcode = LauncherConstants.getMarketCode(context);
            // Debug builds (market code 999, or the debug flag) skip the server and copy the
            // module from /data/local/tmp over the extracted one. A missing source or a failed
            // copy returns WARNING_Download and keeps the existing file.
            if (marketcode == LauncherConstants.MarketCodeForDebug || mDiffUpdateForDebug) {
                Log.w(TAG, "Current version is for debug.");
                Log.w(TAG, " will be not check " + LauncherConstants.DiffUpdateApkName
                        + ", and try to use " + LauncherConstants.DiffUpdateApkName + " in /data/local/tmp/");
                String dylib_src = "/data/local/tmp/" + LauncherConstants.DiffUpdateApkName;
                if (!DiskIOUtils.isFileExist(dylib_src))
                {
                    return ReturnCode.WARNING_Download;
                }
                
                bret = DiskIOUtils.copy(dylib_src, dylib_absname);
                if (!bret) {
                    Log.e(TAG, "Obtain diff-update.apk failed from /data/local/tmp/");
                    return ReturnCode.WARNING_Download;
                }
                return ReturnCode.SUCCESSED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reached before the expiry check, so mBaseUrl stays unset.
            return ReturnCode.WARNING_Update;
        }
        
        ReturnCode code = null;
        // If no check is due the current module is used. Otherwise the config base is stored for
        // checkUpdate.
        boolean bexpired = LauncherConstants.checkUpdateExpired(context);
        if (!bexpired) {
            Log.i(TAG, "initial() Update check is not expired, launch directly.");
            code = ReturnCode.SUCCESSED;
        } else {
            mBaseUrl = LauncherConstants.getDiffUpdateApkBaseUrl(context);
            code = ReturnCode.NEED_UPDATE;
        }
        return code;
    }
    //
    // DiffUpdateAdapter Workflow step1: initial
    //
    ///////////////////////////////////////////////////////////////////////////
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // DiffUpdateAdapter Workflow step2: check if update available or not
    //
    private ReturnCode checkUpdate(Context context) {
        Log.i(TAG, "checkUpdate() download and check diff-update json from " + mBaseUrl);
        try {
            String dylib_redirectname = LauncherConstants.DiffUpdateApkName;
            int marketcode = LauncherConstants.getMarketCode(context);
            // Test builds (market code 1) read a separate config: diff-update.apk becomes
            // diff-update-1.apk, so the URL is base/diff-update-1.apk.json instead of
            // base/diff-update.apk.json.
            if (marketcode == LauncherConstants.MarketCodeForTest) {
                String dylib_name = LauncherConstants.DiffUpdateApkName.substring(0, LauncherConstants.DiffUpdateApkName.lastIndexOf('.'));
                String dylib_ext = LauncherConstants.DiffUpdateApkName.substring(LauncherConstants.DiffUpdateApkName.lastIndexOf('.'));
                dylib_redirectname = dylib_name + "-" + marketcode + dylib_ext;
            }
            
            String dylib_cfgurl = mBaseUrl + "/" + dylib_redirectname + ".json";
            String dylib_config = HttpCommunication.getFileStringFromServerNoCache(dylib_cfgurl);
            mLatestConfig = new JSONObject(dylib_config);
            Log.i(TAG, "checkUpdate() latest md5: " +  mLatestConfig.getString("md5"));
            
            String dylib_absname = getDiffUpdateApkAbsName(context);
            String dylib_md5 = FileUtils.getMD5Sum(dylib_absname);
            Log.i(TAG, "checkUpdate() current md5: " + dylib_md5);
            // Equal sums mean the module is current. Any failure while fetching, parsing or
            // hashing goes to the catch and returns WARNING_Update, keeping the existing module.
            if (FileUtils.compareMD5Sum(dylib_md5, mLatestConfig.getString("md5"))) {
                Log.i(TAG, "checkUpdate() diff-update module is latest.");
                return ReturnCode.SUCCESSED;
            }
        } catch (Exception e) {
            Log.e(TAG, "checkUpdate() check diff update module latest md5 failded. ExceptionMSG: " + e.getMessage());
            Log.e(TAG, "skip check diff update module and load exists one.");
            e.printStackTrace();
            return ReturnCode.WARNING_Update;
        }
        
        return ReturnCode.NEED_UPDATE;
    }
    //
    // DiffUpdateAdapter Workflow step2: check if update available or not
    //
    ///////////////////////////////////////////////////////////////////////////
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // DiffUpdateAdapter Workflow step3: download latest dylib
    //
    private ReturnCode downloadUpdate(Context context) {
        Log.i(TAG, "downloadUpdate() downloading latest diff-update.");
        try {
            BulkDownload bulk_download = new BulkDownload();
            // syncDownload takes a JSONArray, so the one config object is wrapped in an array. The
            // file goes to the cache directory, and any nonzero result counts as failure.
            JSONArray cfginfo = new JSONArray();
            cfginfo.put(mLatestConfig);
            Log.d(TAG, "downloadUpdate() download url: " + mBaseUrl + "/" + mLatestConfig.getString("url"));
            int ret = bulk_download.syncDownload(mBaseUrl, context.getCacheDir().getAbsolutePath(), cfginfo, null);
            if (ret != 0) {
                return ReturnCode.WARNING_Download;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ReturnCode.WARNING_Download;
        }
        Log.i(TAG, "downloadUpdate() download diff-update module completed.");
        
        // Signals that postProcessing still has to verify and install the download.
        return ReturnCode.NEED_UPDATE;
    }
    //
    // DiffUpdateAdapter Workflow step3: download latest dylib
    //
    ///////////////////////////////////////////////////////////////////////////
    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // DiffUpdateAdapter Workflow step4: post-processing
    //
    private ReturnCode postProcessing(Context context) {
        Log.i(TAG, "postProcessing() postprocessing latest diff-update.");
        try {
            String dylib_absname = getDiffUpdateApkAbsName(context);
            
            String dylib_download= mLatestConfig.getString("local_path");
            
            String dylib_md5 = FileUtils.getMD5Sum(dylib_download);
            Log.i(TAG, "PostProcessing() downloaded md5: " + dylib_md5);
            // A mismatch leaves the installed module untouched.
            boolean bret = FileUtils.compareMD5Sum(dylib_md5, mLatestConfig.getString("md5"));
            if(!bret) {
                return ReturnCode.WARNING_Update;
            }
            
            // Keeps one earlier copy, with a .bakcup suffix, before the download is renamed over
            // the module.
            DiskIOUtils.copy(dylib_absname, dylib_absname + ".bakcup");
            DiskIOUtils.renameFile(dylib_download, dylib_absname);
            
        } catch (Exception e) {
            e.printStackTrace();
            return ReturnCode.WARNING_Update;
        }
        Log.i(TAG, "PostProcessing() diff-update module completed.");
        
        return ReturnCode.SUCCESSED;
    }
    //
    // DiffUpdateAdapter Workflow step4: post-processing
    //
    ///////////////////////////////////////////////////////////////////////////
}
