/*
 * Runs a background update check for updaters kept as one singleton per subclass, and reports
 * progress through a status machine. checkToUpdate moves from Idle to Checking and lets the
 * subclass decide in onCheckUpdate. It then purges the cache dir, switches to Processing for
 * onProcessUpdate, and ends in ReadyForUpdate if nothing else was set. Subclasses report outcomes
 * through the protected notify helpers, which update the status, progress and failure fields and
 * forward changes to the current listener. Status is not reset after a run, so a new check needs
 * recheckToUpdateAsync.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.FailedReason;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public abstract class AutoUpdater {
	protected static final String TAG = "AutoUpdater";
	/**
	 * Holds one instance per concrete updater class, created on demand by getInstance.
	 */
	private static HashMap<Class<?>, Object> mInstanceMap = new HashMap<Class<?>, Object>();
	public enum UpdateStatus {
		STATUS_Idle, // don't do anything
		STATUS_Checking, // checking for a new version
		STATUS_Processing, // downloading for example
		STATUS_ReadyAtPrevTime, // ready for update, last time generated
		STATUS_ReadyForUpdate, // apk ready for update
		STATUS_Latest, // already the latest
		STATUS_Failed, // failed
	}

	public interface UpdateListener {
		public void onStatusChanged(UpdateStatus new_status);
		public void onProgressUpdated(double current_progress);
		public void onFinished(UpdateStatus update_status);
		public void onFailed(int failed_reason);
	}
	

	
	/**
	 * Returns null if cls is not an AutoUpdater subclass or if its no-arg constructor throws. A
	 * successful instance is stored, so later calls return the same object.
	 */
	public static <T> T getInstance(Class<T> cls){
		T ins = (T)mInstanceMap.get(cls);
		if(ins == null){
			synchronized (AutoUpdater.class) {
				// read again under the lock: another thread may have stored one meanwhile
				ins = (T)mInstanceMap.get(cls);
				if(ins == null){
					if(AutoUpdater.class.isAssignableFrom(cls)){					
						try {
							ins = cls.newInstance();
							mInstanceMap.put(cls,ins);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return ins;

	}
	
	protected Context mContext = null;
	protected String mCacheDir = null;
	private boolean mFirstTimeToRun = false;
	private boolean mDisableUpgrade = false;
	private UpdateStatus mUpdateStatus = UpdateStatus.STATUS_Idle;
	private double mUpdateProgress = 0.00;
	private int mFailedReason = 0;
	private boolean mForceCheckUpdate = false;
	private UpdateListener mUpdateListener = null;
	

	/**
	 * Must run before a check, because the market-code and first-run checks read mContext;
	 * mCacheDir is not set here.
	 */
	public void setBaseInfo(Context context,boolean disable_upgrade)
	{
		mContext = context;
		
		mDisableUpgrade = disable_upgrade;
	}
	
	public void checkToUpdateAsync(final boolean force_update, final UpdateListener listener){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				checkToUpdate(force_update,listener);
			}
		}).start();				
	}
	
	/**
	 * Returns false while a check or processing is under way. Otherwise it clears status,
	 * progress, failure and listener so the Idle guard in checkToUpdate passes, and it reuses the
	 * force flag from the previous run.
	 */
	public boolean recheckToUpdateAsync(final UpdateListener listener){
		boolean ret = false;
		if(mUpdateStatus != UpdateStatus.STATUS_Checking 
				&& mUpdateStatus != UpdateStatus.STATUS_Processing){
			mUpdateStatus = UpdateStatus.STATUS_Idle;
			mUpdateProgress = 0.00;
			mFailedReason = 0;
			mUpdateListener = null;
		
			checkToUpdateAsync(mForceCheckUpdate, listener);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * The listener is stored before the guard, so a call made while a run is active or finished
	 * just reports the current status to the new listener.
	 */
	private void checkToUpdate(boolean force_update, UpdateListener listener){
		
		mUpdateListener = listener;
		mForceCheckUpdate = force_update;
		
		synchronized (UpdateStatus.class) {
			// mFirstTimeToRun, set after a first-run skip, lets the next call run again even
			// though the status is still Failed.
			if(mUpdateStatus != UpdateStatus.STATUS_Idle && !mFirstTimeToRun){
				forceNotifyStatus();
				return;
			}
			changeAndNotifyStatus(UpdateStatus.STATUS_Checking);
			mFirstTimeToRun = false;
		}
		
		if(AutoUpdateBaseInfo.getMarketCode(mContext) == 1212)
		{
			Log.w(TAG,"Current version is for debug, will be not check new version for "+this.getClass().getSimpleName());
			noNeedUpdateNotify();
			return;
		}
		
		if(mDisableUpgrade)
		{
			Log.w(TAG,"Current market is disable "+this.getClass().getSimpleName());
			noNeedUpdateNotify();
			return;
		}

		// the very first run of each updater is skipped
		int ret = checkFirstRun();
		if (ret != 0) {
			updateFailedNotify(ret);
			mFirstTimeToRun = true;
			return;
		}

		// The subclass may end the run here by calling a notify helper; only Checking or
		// Processing goes on to the purge and process stage.
		onCheckUpdate(mForceCheckUpdate);

		if (mUpdateStatus == UpdateStatus.STATUS_Checking || mUpdateStatus == UpdateStatus.STATUS_Processing) {					

			ret = purgeCacheDir();
			if (ret != 0) {
				updateFailedNotify(ret);
				return;
			}
			
			changeAndNotifyStatus(UpdateStatus.STATUS_Processing);
			onProcessUpdate();
				
			// Processing still being set means onProcessUpdate reported no other outcome, which
			// counts as success.
			if (mUpdateStatus == UpdateStatus.STATUS_Processing) {
				refrashUpdateProgress(100.00);
				changeAndNotifyStatus(UpdateStatus.STATUS_ReadyForUpdate);
			}
		}
	}
	
	public UpdateStatus getUpdateStatus() {
		return mUpdateStatus;
	}
	
	public double getUpdateProgress() {
		return mUpdateProgress;
	}
	
	public int getUpdateFailedReason() {
		return mFailedReason;
	}
	
	/**
	 * Each progress report also moves the status to Processing, notifying only when the status
	 * changes.
	 */
	protected void refrashUpdateProgress(double progress){
		mUpdateProgress = progress;
		changeAndNotifyStatus(UpdateStatus.STATUS_Processing);
		if(mUpdateListener != null){
			mUpdateListener.onProgressUpdated(mUpdateProgress);
		}
	}
	protected void readyAtPrevTimeNotify(){
		mUpdateProgress = 100.00;
		changeAndNotifyStatus(UpdateStatus.STATUS_ReadyAtPrevTime);
	}
	
	protected void noNeedUpdateNotify(){
		mUpdateProgress = 100.00;
		changeAndNotifyStatus(UpdateStatus.STATUS_Latest);
	}
	
	protected void updateFailedNotify(int failed_reason){
		mFailedReason = failed_reason;
		mUpdateProgress = 100.00;
		changeAndNotifyStatus(UpdateStatus.STATUS_Failed);
	}	
	
	/**
	 * Returns 0 on success, or the negative code from the failing step, which callers pass to
	 * updateFailedNotify.
	 */
	protected int purgeCacheDir(){
		Log.d(TAG,"purge cache folder: "+ mCacheDir);
		int ret = removeCacheDir();
		if(ret != 0)
			return ret;

		ret = createCacheDir();
		if(ret != 0)
			return ret;

		return 0;
	}
	
	@SuppressLint("NewApi")
	private int createCacheDir() {
		int ret = 0;

		try {

			boolean bret = DiskIOUtils.createDir(mCacheDir);

			if (!bret) {
				ret = -10;
				Log.e(TAG, "can't make dir "+mCacheDir);
				FailedReason.setFailedReason(TAG,ret, "create dir failed. path:" + mCacheDir + " diskfree:"+ DiskIOUtils.getFreeSpace(mCacheDir));
			} else {
				DiskIOUtils.chmod(mCacheDir, 0755);
			}

		} catch (Exception e) {
			ret = -11;
			Log.e(TAG, "can't make dir or chmod" +mCacheDir);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw, true));
			FailedReason.setFailedReason(TAG,ret,sw.toString());
		}
		return ret;
	}
	
	/**
	 * Success is judged by the path no longer existing, not by the result of the delete call.
	 */
	private int removeCacheDir() {
		DiskIOUtils.deleteFileOrDir(mCacheDir);
		int ret = 0;
		if (DiskIOUtils.isFileExist(mCacheDir)) {
			ret = -10;
			Log.e(TAG, "can't remove dir " +mCacheDir);	
			FailedReason.setFailedReason(TAG,ret, "remove dir failed. path:" + mCacheDir);
		} 
		
		return ret;
	}

	/**
	 * The flags are a semicolon-joined list of updater class names with the newest first. For
	 * example, stored "A;" plus updater B becomes "B;A;". Matching is a substring test on that
	 * list.
	 */
	private int checkFirstRun(){
		String first_run_flags = DyLoadConstants.getDyLoadProp(mContext, "autoupdate_first_run_flags");
		if(first_run_flags == null)
			first_run_flags = "";
		
		String updater_name = this.getClass().getName();
		int ret = 0;
		if(!first_run_flags.contains(updater_name)){
			
			DyLoadConstants.setDyLoadProp(mContext,"autoupdate_first_run_flags",updater_name + ";"+ first_run_flags);
			
			ret = -18;
			Log.w(TAG,  "It's first time to run, ignore auto update.");
			FailedReason.setFailedReason(TAG,ret, "first time to run, ignore auto update.");
		}
		return ret;
	}
	
	/**
	 * Notifies only on a real change, so repeated calls with the same status are silent.
	 */
	private void changeAndNotifyStatus(UpdateStatus new_status){
		if(mUpdateStatus != new_status){
			mUpdateStatus = new_status;
			forceNotifyStatus();
		}
	}
	
	/**
	 * Terminal statuses fire onFinished or onFailed after onStatusChanged; Idle, Checking and
	 * Processing fire only onStatusChanged.
	 */
	private void forceNotifyStatus(){
		if(mUpdateListener != null){
			mUpdateListener.onStatusChanged(mUpdateStatus);	
			
			switch(mUpdateStatus){
			case STATUS_ReadyAtPrevTime:
			case STATUS_ReadyForUpdate:
			case STATUS_Latest:
				mUpdateListener.onFinished(mUpdateStatus);
				break;
			case STATUS_Failed:
				mUpdateListener.onFailed(mFailedReason);
				break;
			default:
				break;
			}	
		}
	}
	
	// subclasses implement the following functions
	protected abstract void onCheckUpdate(boolean force_update);
	/**
	 * Runs after the cache dir was purged and recreated, with the status already Processing.
	 */
	protected abstract void onProcessUpdate();
}
