/*
 * Runs the module update workflow in an AsyncTask, reports the outcome to a Listener, and limits
 * the check and download to about ten seconds. A lazily created singleton allows one run per
 * process, because mContext is set on the first checkAndDownloadAsync and never cleared. The task
 * calls initialUpdate, runs the check and download on a worker thread it waits for, then installs
 * a finished download itself.
 */
package cn.seldanix.seldanix_launcher_common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.seldanix.seldanix_launcher_common.DiffUpdateAdapterEx.ReturnCode;

public class DiffUpdateAdapterTask {
    private static final String TAG = "DiffUpdateAdapterTask";
    
    /**
     * Called from doInBackground, so these run on a background thread, not the UI thread.
     */
    public static interface Listener {
        public void onComplete(Context context, String dyLibPath);
       
        public void onError(ReturnCode retcode);
        
        public void onWarning(ReturnCode retcode);
    }
    
    
    private static DiffUpdateAdapterTask mAdapterTask = null;
    private AdapterAsyncTask mAsyncTask = null;
    private Context mContext = null;
    private Listener mDiffUpdateListener = null;
    private Thread mCheckAndDownloadThread = null;
    /**
     * Written by both the task thread and the worker thread, and read after the join.
     */
    private ReturnCode mRetCode = null;

    public static DiffUpdateAdapterTask getInstance() {
        if (null == mAdapterTask) {
            synchronized(DiffUpdateAdapterTask.class) {
                if (null == mAdapterTask) {
                    mAdapterTask = new DiffUpdateAdapterTask();
                }
            }
        }
        return mAdapterTask;
    }

    /**
     * Returns false and ignores the new listener once any run has started, even a finished or
     * cancelled one.
     */
    public boolean checkAndDownloadAsync(Context context, Listener listener) {
        boolean bret = false;
        if(null == mContext) {
            mContext = context;
            mDiffUpdateListener = listener;
            
            mAsyncTask = new AdapterAsyncTask();
            mAsyncTask.execute(mContext);
            bret = true;
        } else {
            Log.w(TAG, "checkAndDownloadAsync() is already loaded.");
        }
        return bret;
    }
    
    /**
     * mContext stays set, so a later checkAndDownloadAsync still returns false.
     */
    public void cancelAsyncTask() {
        if (null != mAsyncTask) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
    }

    private class AdapterAsyncTask extends AsyncTask<Object, Integer, Integer> {
        @Override
        protected Integer doInBackground(Object... params) {
            Context context = (Context) params[0];
            
            ReturnCode retcode = timedCheckAndDownload(context, 10000/*wait 10s*/);
            // Error codes call only onError. Warning codes call onWarning and then fall through to
            // default, so onComplete also runs with the existing module's path.
            switch(retcode) {
            case ERROR_IO :
            case ERROR_DyLoad :
            case ERROR_LoadLibraries :
            case ERROR_REPEAT :
                if (null != mDiffUpdateListener) {
                    mDiffUpdateListener.onError(retcode);
                }
                break;
                
            case WARNING_Download:
            case WARNING_Update:
                if (null != mDiffUpdateListener) {
                    mDiffUpdateListener.onWarning(retcode);
                }
            default :
                if (null != mDiffUpdateListener) {
                    mDiffUpdateListener.onComplete(context, DiffUpdateAdapterEx.getDiffUpdateApkAbsName(context));
                }
                break;
            }
            
            return null;
        }
    }
    
    /**
     * Returns initial's result unless it asks for an update. If the wait of millis ends first, the
     * preset WARNING_Download is returned and the existing module is used.
     */
    private ReturnCode timedCheckAndDownload(final Context context, long millis) {
        mRetCode = DiffUpdateAdapterEx.initialUpdate(context);
        if(mRetCode != ReturnCode.NEED_UPDATE) {
            return mRetCode;
        }
        
        mRetCode = ReturnCode.WARNING_Download;
        mCheckAndDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mRetCode = DiffUpdateAdapterEx.checkAndDownloadUpdate(context);
                synchronized (mCheckAndDownloadThread) {
                    mCheckAndDownloadThread.notify();
                }
            }
        });
        mCheckAndDownloadThread.start();
        
        try {
            mCheckAndDownloadThread.join(millis);
        } catch(Exception e) {
            // do nothing, just use local file
        }
        // NEED_UPDATE here means the worker finished a download in time, so it is verified and
        // installed on this thread.
        if(mRetCode != ReturnCode.NEED_UPDATE) {
            return mRetCode;
        }
        
        // now postprocessing, quick!!!
        mRetCode = DiffUpdateAdapterEx.postProcessingUpdate(context);
        return mRetCode;
    }

}
