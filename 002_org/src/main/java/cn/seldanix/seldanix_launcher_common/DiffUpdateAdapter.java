/*
 * Keeps a plugin apk in the app's private "dyload" directory current and reports the outcome
 * through a Listener. checkAndDownloadAsync stores the context and listener on the singleton, then
 * runs checkAndDownload on an AsyncTask worker. That method first seeds the file from assets if
 * needed. It then either copies a debug copy, skips when the check interval has not expired, or
 * fetches the server MD5 and downloads a replacement when the MD5 differs.
 * downloadLatestDiffUpdate backs up the current file first and restores it if the download or MD5
 * check fails. Every path past the assets step ends in onComplete from a finally block, after any
 * onWarning.
 */
package cn.seldanix.seldanix_launcher_common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import cn.seldanix.base_utils.BulkDownload;
import cn.seldanix.base_utils.DiskIOUtils;
import cn.seldanix.base_utils.FileUtils;
import cn.seldanix.base_utils.HttpCommunication;

import com.talvadex.dynamicload.sample.docommon.HostConstants;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

@SuppressLint({ "NewApi" })
public class DiffUpdateAdapter {
    private static final String TAG = "DiffUpdateAdapter";
    // Created lazily by getInstance; the AsyncTask reaches the same object through getInstance as
    // well.
    private static DiffUpdateAdapter mAdapter = null;
    
    // Of these codes, this class raises only ERROR_IO (assets extraction failed), WARNING_Download
    // (debug copy or download failed) and WARNING_Update (an exception during the update check).
    public enum ReturnCode {
        ERROR_IO,
        ERROR_DyLoad,
        ERROR_LoadLibraries,
        WARNING_Download,
        WARNING_Update,
    };
    
    // 事件回调，需要在事件发生时通知应用层
    public interface Listener {

        /**
         * @param dylib_absname Extracted dylibrary absolute name.(抽出的动态库绝对路径)
         */
        void onComplete(Context context, String dylib_absname);
        
        /**
         * @param error The error code.
         */
        void onError(ReturnCode error);

        /**
         * @param warning The warning code.
         */
        void onWarning(ReturnCode warning);
    };
    
    // 参数：
    private boolean mDiffUpdateForDebug = false;
    
    // 类变量:
    private AdapterAsyncTask mAsyncTask = null;
    // Doubles as the started flag: it is set once and never cleared, so only the first
    // checkAndDownloadAsync call starts any work.
    private Context mContext = null;
    private Listener mDiffUpdateListener = null;
    // Written by the fetch thread in getMD5FromServer and read by the caller after its wait ends.
    private String mMD5FromServer = null;
    private Thread mMD5FromServerThread = null;
    
    // The null check is repeated inside the lock so two threads racing past the outer check still
    // create only one instance.
    public static DiffUpdateAdapter getInstance() {
        if ( mAdapter == null) {
            synchronized(DiffUpdateAdapter.class) {
                if ( mAdapter == null) {
                    mAdapter = new DiffUpdateAdapter();
                }
            }
        }
        
        return mAdapter;
    }
    
    /**
     * @param context android.content.Context
     * @param listener DiffUpdateAdapter.Listener
     * @return 异步操作是否已开始
     */
    public boolean checkAndDownloadAsync(Context context, Listener listener) {
        boolean started = false;
        // A repeated call returns false and keeps the first listener; the new listener is never
        // stored.
        if ( mContext != null ) {
            Log.e(TAG, "checkAndDownloadAsync() is already loaded.");
        } else {
            mContext = context;
            mDiffUpdateListener = listener;
            mAsyncTask = new AdapterAsyncTask();
            // The context travels as params[0], which doInBackground casts back to Context.
            mAsyncTask.execute(mContext);
            started = true;
        }
        return started;
    }
    
    public void cancel() {
        // Requests cancellation of the task started by checkAndDownloadAsync and interrupts its
        // thread if it is running.
        mAsyncTask.cancel(true);
    }
    
    /**
     * 获取diff-update.apk的绝对路径
     * @param context Context
     * @return 文件的绝对路径
     */
    public static String getDiffUpdateApkAbsName(Context context) {
        String dylib_path = getDiffUpdateApkAbsPath(context);
        // Yields "<dyload directory>/diff-update.apk", the same path that downloadLatestDiffUpdate
        // rebuilds from the directory.
        String dylib_absname = dylib_path + "/diff-update.apk";
        
        return dylib_absname;
    }
    
    /**
     * 获取diff-update.apk所在目录的绝对路径
     * @param context
     * @return 目录的绝对路径
     */
    private static String getDiffUpdateApkAbsPath(Context context) {
        // Context.getDir creates the private directory if it does not exist yet.
        String dylib_path = context.getDir("dyload",
                Context.MODE_PRIVATE).getAbsolutePath();
        
        return dylib_path;
    }
    
    /**
     * 检查【diff-update.apk】的MD5码，如果不相等则从网络上下载
     * @param context
     */
    private void checkAndDownload(Context context) {
        String dylib_path = getDiffUpdateApkAbsPath(context);
        String dylib_absname = getDiffUpdateApkAbsName(context);
        
        // 尚未记录路径或文件不存在时，从assets下拷贝到指定目录
        SharedPreferences prefs = HostConstants.getMarketResPrefs(context);
        // An empty default means no path has been recorded yet. Either a missing record or a
        // missing file triggers a fresh copy from assets.
        if ( prefs.getString("diffupdate_apk_path", "").isEmpty()
                || !DiskIOUtils.isFileExist(dylib_absname)) {

            try {
                Log.i(TAG, "extracting " + "diff-update.apk");
                FileUtils.extractFromAssets(context, "diff-update.apk", dylib_absname);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("diffupdate_apk_path", dylib_absname);
                editor.apply();
            } catch (IOException e) {
                Log.e(TAG, "load diff update module from assets failded.");
                printStackTrace(Log.ERROR, e);
                // This return sits outside the try/finally, so extraction failure is the only path
                // that reports an error without onComplete.
                mDiffUpdateListener.onError(ReturnCode.ERROR_IO);
                return;
            }
        }
        
        try {
            // 调试版本不检查更新，改用/data/local/tmp/下的文件
        	int marketcode = HostConstants.getMarketCode(context);
            // This branch runs when the market code is 999 or the debug flag is set, and it never
            // contacts the server.
            if (marketcode== 999 || mDiffUpdateForDebug) {
                Log.w(TAG, "Current version is for debug.");
                Log.w(TAG," will be not check "+"diff-update.apk"+", and try to use " + "diff-update.apk" + " in /data/local/tmp/");
                String dylib_src = "/data/local/tmp/" + "diff-update.apk";

                // With no debug file, the existing apk is kept and the finally block still reports
                // onComplete.
                if (!DiskIOUtils.isFileExist(dylib_src)) {
                    return;
                }

                boolean ret = DiskIOUtils.copy(dylib_src, dylib_absname);
                if (!ret) {
                    Log.e(TAG, "Obtain " + "diff-update.apk" + " failed from /data/local/tmp/");
                    mDiffUpdateListener.onWarning(ReturnCode.WARNING_Download);
                }
                return;
            }
            // 检查更新间隔是否已过期
            boolean expired = HostConstants.checkUpdateExpired(context);
            if(expired == false) {
                Log.i(TAG, "Update check is not expired, launch directly.");
                // onComplete由finally统一调用
                return;
            }
            
            //
            // 计算分包的Base url
            //
            String apk_baseurl = HostConstants.getDiffUpdateApkBaseUrl(context);
            Log.i(TAG, "download and check diff-update md5 from " + apk_baseurl);
            
            // 计算下载地址
            String dylib_redirectname = "diff-update.apk";
            
            // 对渠道1, 文件名中增加渠道号
            if (marketcode == 1) {
                // For "diff-update.apk" this gives name "diff-update" and extension ".apk", so
                // market code 1 produces "diff-update-1.apk".
                String dylib_name = "diff-update.apk".substring(0, "diff-update.apk".lastIndexOf('.'));
                String dylib_ext = "diff-update.apk".substring("diff-update.apk".lastIndexOf('.'));
                dylib_redirectname = dylib_name + "-" + marketcode + dylib_ext;
            }
            
            //
            // 从服务器获取分包Md5
            //
            String dylib_url = apk_baseurl + "/" + dylib_redirectname;
            // For market code 1 the MD5 comes from "<base>/diff-update-1.apk.md5".
            String dylib_md5 = getMD5FromServer(dylib_url+".md5");
            
            //
            // 比较分包md5
            //
            boolean bret = FileUtils.checkMD5Sum(dylib_absname, dylib_md5);
            // A match means the local file already equals the server copy, so nothing is
            // downloaded.
            if (bret) {
                // 如果Md5相等, 就不需要下载服务器上的
                return;
            }
            Log.i(TAG, "downloading latest diff-update.");
            
            //
            // 下载服务器分包
            //
            bret = downloadLatestDiffUpdate(apk_baseurl, dylib_path, dylib_md5, dylib_redirectname);
            // On failure the backup has already been restored, so onComplete still reports a
            // usable file after the warning below.
            if (bret) {
                // 下载成功，装载的是新的分包
                return;
            }
            
            mDiffUpdateListener.onWarning(ReturnCode.WARNING_Download);
            
        } catch (Exception e) {
            Log.e(TAG, "check diff update module latest md5 failded. ExceptionMSG: " + e.getMessage());
            Log.e(TAG, "skip check diff update module and load exists one.");
            printStackTrace(Log.WARN, e);
            mDiffUpdateListener.onWarning(ReturnCode.WARNING_Update);
            return;
        } finally {
            Log.i(TAG, "check and download latest diff-update finish.");
            
            mDiffUpdateListener.onComplete(context, dylib_absname);
        }
    }
    

    // 在后台线程获取服务器上的md5，最多等待3秒
    private String getMD5FromServer(final String url) {
        // The fetch runs on its own thread so the caller can give up waiting after three seconds.
        mMD5FromServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mMD5FromServer = HttpCommunication.
                            getFileStringFromServerNoCache(url);
                } catch (Exception e) {
                    Log.e(TAG, "Can't get MD5 from " + url);
                    printStackTrace(Log.WARN, e);
                }
                synchronized (mMD5FromServerThread) {
                    mMD5FromServerThread.notify();
                }
            }
        });
        mMD5FromServerThread.start();
        try {
            synchronized (mMD5FromServerThread) {
                // wait returns either when the fetch thread calls notify or when 3000 ms pass,
                // whichever comes first.
                mMD5FromServerThread.wait(3000);
            }
        } catch (Exception e) {
            // any exception just by pass
        }

        // Trimming removes a trailing newline or spaces from the .md5 file so it compares with the
        // computed checksum.
        return mMD5FromServer.trim();
    }
    
    //
    // 功能：从服务器下载最新的分包
    // 参数：
    //      baseurl                 服务器上的基本地址，不能有最后的'/'反斜杠
    //      dylib_path              保存下载文件的目标目录
    //      dylib_md5               服务器上面分包的正确md5散列值
    //      redirectname            分包的名字
    //
    private boolean downloadLatestDiffUpdate(String baseurl, String dylib_path, 
            String dylib_md5, String dylib_redirectname) {
        boolean result = false;

        String dylib_absname = dylib_path + "/" + "diff-update.apk";
        String dylib_absbackup = dylib_absname + ".backup";
        
        // 为了防止下载失败导致无法装载，在下载前把现有的备份
        DiskIOUtils.renameFile(dylib_absname, dylib_absbackup);
        
        int ret = -1;
        try {
            //
            // 下载分包
            //
            BulkDownload bulk_download = new BulkDownload();
            String[] filepaths = {dylib_redirectname};
            // Any non-zero result counts as failure. Returning here still runs the finally block,
            // which restores the backup.
            ret = bulk_download.syncDownload(baseurl, dylib_path, filepaths, null);
            if(ret != 0) {
                return result;
            }
            // Reset so that success depends only on the MD5 check that follows.
            ret = -1;
            
            // 把名字改回默认名
            if (!dylib_redirectname.equals("diff-update.apk" ) ) {
                // A channel-specific name such as "diff-update-1.apk" is renamed to the default
                // name that callers load.
                DiskIOUtils.renameFile(dylib_path + "/" + dylib_redirectname, 
                        dylib_absname);
            }

            //
            // 比较插件md5，如果成功的话，本次更新成功
            //
            if (FileUtils.checkMD5Sum(dylib_absname, dylib_md5)) {
                ret = 0;
            }
        } catch (Exception e) {
            printStackTrace(Log.WARN, e);
        } finally {
            // ret is 0 only when the download succeeded and the MD5 matched; in every other case
            // the backup is moved back into place.
            if (ret != 0) {
                // 下载失败，恢复之前备份的文件
                Log.e(TAG, "download latest diff update module failded.");
                DiskIOUtils.renameFile(dylib_absbackup, dylib_absname);
                return result;
            } else {
                result = true;
            }
        }
        
        return result;
    }

    // Writes the full stack trace into a string and logs it at the given priority.
    private static void printStackTrace(int priority, Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        Log.println(priority, TAG, sw.toString());
    }
    
    // Because checkAndDownload runs inside doInBackground, all Listener callbacks arrive on this
    // worker thread, not the UI thread.
    private class AdapterAsyncTask extends AsyncTask<Object, Integer, Integer> {
        /** {@inheritDoc} */
        @Override
        protected Integer doInBackground(Object... params) {
            final Context context = (Context) params[0];
            
            DiffUpdateAdapter.getInstance().checkAndDownload(context);
            
            // The result is not used; completion is signalled only through the Listener.
            return null;
        }
    }
}
