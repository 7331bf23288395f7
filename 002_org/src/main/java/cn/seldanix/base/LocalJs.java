/*
 * Keeps one named offline HTML package in two on-disk slots under the app's LocalPage data folder,
 * so a new version can be written into one slot while the other stays in use. Its state is a
 * JSONObject holding the name and, for slots 1 and 2, the folder path, version and page path; it
 * is saved through the manager's preferences and read back by the second constructor. An update
 * runs on the manager's worker thread: fetch <name>.cfg, compare versions, download
 * <name>_<version>.zip into the spare slot, check its MD5, unzip it, swap the slot indexes and
 * report on the main thread. reloadFromAssetIfNeeded unpacks a bundled zip into the current slot
 * in the background, and the getters wait for that extraction before reading.
 */
package cn.seldanix.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalJs {
	private static final String TAG = "LocalJs";

	/**
	 * Outcome of one update attempt, always posted to the main thread. onSuccess gets false when
	 * the server version is not newer; onError gets 111 or the downloader's error code, plus a
	 * text.
	 */
	public interface UpdateCallbacks {
		void onSuccess(boolean has_new_version);
		void onError(int reason, String describ);
	}
	
	/**
	 * Each item's slots live in /data/data/<package>/LocalPage/<name>/1 and /2.
	 */
	private static final String DATA_FOLDER_NAME = "LocalPage";
	private static final String TAG_NAME = "name";
	/**
	 * The lhp, ver and prp keys get the slot number appended (lhp1, ver2, prp1). The name key does
	 * not. Plain ver is also the version key in the remote and asset .cfg JSON.
	 */
	private static final String TAG_LOCAL_HTML_PATH = "lhp";
	private static final String TAG_HTML_VERSION = "ver";
	private static final String TAG_PAEG_RELATIVE_PATH = "prp";
	/**
	 * Static, so it is shared by every item; it guards only the slot swap in verifyDownloadFile.
	 */
	private static final Object sLock = new Object();
	private Context mContext = null;
	private JSONObject mJson = null;
	private LocalJsManager mManager = null;
	private String mName = null;
	private int mAvailLatestIdx;  // 存储最新可用的文件的索引号
	private int mUpdateSlotIdx;   // 此变量用来更新和保存新的文件
	/**
	 * Count of asset extractions still running. It is also the monitor that waitAssetsExtract
	 * waits on and onExtractDone notifies.
	 */
	private AtomicInteger mAssetLoaded = new AtomicInteger(0);
	private boolean mInExtracting = false; // 用于避免 getHtmlPath() 之前 reloadFromAssetIfNeeded() 没有完成的情况
	
	/**
	 * Builds a fresh item with both slots empty (version -1, blank page path), slot 1 current and
	 * slot 2 as the update target. Because -1 is not above 0, isValid stays false until an update
	 * or an asset load sets a version.
	 */
	public LocalJs(Context ctx, LocalJsManager manager, String name) {
		mContext = ctx;
		mManager = manager;
		mName = name;
		mAvailLatestIdx = 1;
		mUpdateSlotIdx = 2;
		mJson = new JSONObject();
		try {
			mJson.put(TAG_NAME, name);
			// Fills slots 1 and 2 only; every index used elsewhere in this class is 1 or 2.
			for (int i = 1; i < 3; i++) {
				final String folder_path = "/data/data/" + mContext.getPackageName() + "/" + DATA_FOLDER_NAME + "/" + mName+"/"+i;
				mJson.put(TAG_LOCAL_HTML_PATH + i, folder_path);
				mJson.put(TAG_HTML_VERSION + i, -1);
				mJson.put(TAG_PAEG_RELATIVE_PATH + i, "");
			}
		} catch (JSONException e) {
			Log.e(TAG, "Init item info failed, format error");
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds an item from the JSON stored in preferences; is_from_json only selects this
	 * overload. The slot with the higher version becomes current. On a tie, for example both -1,
	 * slot 2 is current and slot 1 takes the next update. With null input it returns before
	 * parsing, leaving mJson null and both indexes at 0.
	 */
	public LocalJs(Context ctx, LocalJsManager manager, String json_string, boolean is_from_json) {
		mContext = ctx;
		mManager = manager;
		if (json_string == null) {
			return;
		}
		try {
			mJson = new JSONObject(json_string);
			mName = mJson.getString(TAG_NAME);
			int slot_1_version = mJson.getInt(TAG_HTML_VERSION + 1);
			int slot_2_version = mJson.getInt(TAG_HTML_VERSION + 2);
			if (slot_1_version > slot_2_version) {
				mAvailLatestIdx = 1;
				mUpdateSlotIdx = 2;
			} else {
				mAvailLatestIdx = 2;
				mUpdateSlotIdx = 1;
			}
		} catch (JSONException e) {
			Log.e(TAG, "Get item info failed, format error");
			e.printStackTrace();
		}
	}

	public String getHtmlPath() {
		// Blocks for up to 10 seconds on a pending asset extraction, so the slot data read below
		// is the extracted one and not the old one.
		if (mInExtracting) {
			waitAssetsExtract();
			mInExtracting = false;
		}
		String html_path = null;
		try {
			String folder_path = mJson.getString(TAG_LOCAL_HTML_PATH + mAvailLatestIdx) 
					+ "/" + "offline_html" 
					+ "/" + mJson.getString(TAG_PAEG_RELATIVE_PATH + mAvailLatestIdx);
			if (folder_path.contains("/./")) {
				folder_path = folder_path.replace("/./", "/");
			}
			if (folder_path.contains("//")) {
				folder_path = folder_path.replace("//", "/");
			}
			html_path = "file://" + folder_path;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return html_path;
	}

	/**
	 * Current slot folder, returned without waiting for extraction. reloadFromAssetIfNeeded uses
	 * it as the target of the extraction.
	 */
	public String getHtmlFolder() {
		String folder_path = null;
		try {
			folder_path = mJson.getString(TAG_LOCAL_HTML_PATH + mAvailLatestIdx);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return folder_path;
	}
	
	/**
	 * Version of the current slot; -1 when it is unset or cannot be read.
	 */
	public int getVersion() {
		if (mInExtracting) {
			waitAssetsExtract();
			mInExtracting = false;
		}
		int version = -1;
		try {
			version = mJson.getInt(TAG_HTML_VERSION + mAvailLatestIdx);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Returns the live object, not a copy. The manager serializes it for JavaScript, and it holds
	 * the keys of both slots.
	 */
	public JSONObject getJson() {
		return mJson;
	}
	
	/**
	 * A null URL is reported at once as error 111 on the main thread. Otherwise a trailing slash
	 * is added so that <name>.cfg and <name>_<version>.zip can be appended directly.
	 */
	public void doSoftwareUpdate(String update_folder_url, UpdateCallbacks callbacks) {
		if (update_folder_url == null) {
			Log.e(TAG, "doSoftwareUpdate(): update folder url is null");
			mManager.getMainThreadHandler().post(new Runnable() {
				public void run() {
					if (callbacks != null) {
						callbacks.onError(111, "update folder url is null");
					}
				}
			});
			return;
		}
		if (!update_folder_url.endsWith("/")) {
			update_folder_url += "/";
		}
		
		// 所有操作在后台线程中处理
		final String final_folder_url = update_folder_url;
		mManager.getThreadHanlder().post(new Runnable() {
			@Override
			public void run() {
				softwareUpdate(final_folder_url, callbacks);
			}
		});
	}

	/**
	 * Non-null while an update is running and used as the busy flag that rejects a second request.
	 * reportUpdateError and reportUpdateSuccess clear it and report only while it is still set, so
	 * each update reports at most once.
	 */
	private softwareUpdateInfo mSoftwareUpdateInfo = null;
	/**
	 * Per-update data passed from checkVersion to downloadZip and then to verifyDownloadFile.
	 */
	private class softwareUpdateInfo {
		public String update_folder_url_;
		public String version_json_url_;
		public String zip_url_;
		public String folder_path_;
		public String md5_;
		public int new_version_;
		public String page_relative_path_;
		public HttpDownload downloader_;
		public UpdateCallbacks callbacks_;
	}
	
	/**
	 * Runs on the worker thread. The info is stored before checkVersion because checkVersion
	 * reports its failures through reportUpdateError, which reads and clears it.
	 */
	private void softwareUpdate(String update_folder_url, UpdateCallbacks callbacks) {
		if (mSoftwareUpdateInfo == null) {			
			softwareUpdateInfo info = new softwareUpdateInfo();
			info.update_folder_url_ = update_folder_url;
			info.version_json_url_ = info.update_folder_url_ + mName + ".cfg"; 
			info.callbacks_ = callbacks;
			mSoftwareUpdateInfo = info;

			// 确认更新版本号
			boolean has_new_version = checkVersion(mSoftwareUpdateInfo.version_json_url_, mSoftwareUpdateInfo);
			if (has_new_version) {
				// Example: folder URL ending in pages/, name home and version 5 give
				// pages/home_5.zip. downloadZip returns once the download is started, and the
				// update stays pending until the downloader calls back.
				mSoftwareUpdateInfo.zip_url_ = update_folder_url + mName +"_"+ mSoftwareUpdateInfo.new_version_ + ".zip"; 
				downloadZip(mSoftwareUpdateInfo.zip_url_, mSoftwareUpdateInfo);
			} else {
				// checkVersion also returns false when it failed; in that case it has already
				// reported and cleared the info, so this test keeps a success report from
				// following the error.
				if (mSoftwareUpdateInfo != null) {
					reportUpdateSuccess(false);
				}
			}
		} else {
			// 处理重复调用
			mManager.getMainThreadHandler().post(new Runnable() {
				public void run() {
					if (callbacks != null) {
						// 更新已在进行中
						callbacks.onError(111, "update already be on the way...");
					}
				}
			});
	    }		
	}
	
	/**
	 * Clears the pending update first, so a new request can start, then calls onError on the main
	 * thread and sends the text to UserLog through logError.
	 */
	private void reportUpdateError(final int reason, final String describ) {
		if (mSoftwareUpdateInfo != null) {
			final UpdateCallbacks callbacks = mSoftwareUpdateInfo.callbacks_;
			mSoftwareUpdateInfo = null;
			mManager.getMainThreadHandler().post(new Runnable() {
				public void run() {
					if (callbacks != null) {
						callbacks.onError(reason, describ);
					}
					logError(describ);
				}
			});
		}
	}
	
	/**
	 * Same hand-off as reportUpdateError, ending in onSuccess; false means the installed version
	 * was already current.
	 */
	private void reportUpdateSuccess(final boolean has_new_version) {
		if (mSoftwareUpdateInfo != null) {
			final UpdateCallbacks callbacks = mSoftwareUpdateInfo.callbacks_;
			mSoftwareUpdateInfo = null;
			mManager.getMainThreadHandler().post(new Runnable() {
				public void run() {
					if (callbacks != null) {
						callbacks.onSuccess(has_new_version);
					}
				}
			});
		}
	}
	
	/**
	 * Fetches the remote config and compares its ver with the current slot's version. Example:
	 * current 3 and remote 5 fill md5, new_version_ 5 and pagePath into info and return true;
	 * remote 3 returns false and leaves info untouched. A failed fetch or bad JSON reports error
	 * 111 and returns false.
	 */
	private boolean checkVersion(String version_json_url, softwareUpdateInfo info) {
		boolean has_new = false;
		String version_string = null;
		try {
			version_string = HttpCommunication.getFileStringFromServer(version_json_url);
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(TAG, "checkVersion(): http request ERROR");
		}
		Log.i(TAG, "JSON string=" + version_string);
		if (version_string != null) {
			try {
				JSONObject version_json = new JSONObject(version_string);
				int current_version = -1;
				// Index 0 comes only from a constructor that did not parse; the lookup is then
				// skipped and any server version of 0 or more counts as newer.
				if (mAvailLatestIdx > 0) {
					current_version = mJson.getInt(TAG_HTML_VERSION + mAvailLatestIdx);
				}
				final int service_version = version_json.getInt(TAG_HTML_VERSION);
				// md5 is read even when the version is not newer, so a config without it fails the
				// whole check.
				final String md5 = version_json.getString("md5");
				if (service_version > current_version) {
					info.md5_ = md5;
					info.new_version_ = service_version;
					info.page_relative_path_ = version_json.getString("pagePath");
					has_new = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "checkVersion(): JSON error");
				reportUpdateError(111, "get JSON data from version json failed, from url="+ version_json_url);				
			}
		} else {
			reportUpdateError(111, "get version json failed, from url="+ version_json_url);
		}
		return has_new;
	}

	/**
	 * Always writes to the update slot, never the current one, so the page in use stays intact
	 * while the download runs. Example: with slot 1 current, the zip goes to
	 * /data/data/<package>/LocalPage/<name>/2/cargo.zip. onDone continues with verifyDownloadFile.
	 */
	private void downloadZip(String zip_url, softwareUpdateInfo info) {
		String folder_path = "/data/data/" + mContext.getPackageName() + "/" + DATA_FOLDER_NAME + "/" + mName+"/"+mUpdateSlotIdx;
		info.folder_path_ = folder_path;
		// Rejects a folder whose canonical path leaves LocalPage, as a name containing ../
		// segments would produce.
		if (!isInsideDataFolder(folder_path)) {
			reportUpdateError(111, "invalid folder path, path="+ folder_path);
			return;
		}
		try {
			DiskIOUtils.createDir(folder_path);
		} catch (IOException e) {
			e.printStackTrace();
			reportUpdateError(111, "create folder failed, path="+ folder_path);
			return;
		}
		HttpDownload.StatusCallback callbacks = new HttpDownload.StatusCallback() {
			@Override
			public void onProgress(double percent) {
				Log.i(TAG, "LocalJs name="+mName+" download percent="+percent);
			}

			@Override
			public void onError(int error_code) {
				reportUpdateError(error_code, "httpDownload failed");
			}

			@Override
			public void onDone() {
				verifyDownloadFile(info);	
			}
		};
		// The downloader is kept in info so that cancelUpdate can call stopDownload on it.
		info.downloader_ = new HttpDownload(zip_url, folder_path+"/cargo.zip", false, callbacks, mManager.getMainThreadHandler());
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links. Appending the separator keeps
	 * a sibling such as LocalPageX from matching, and also rejects the base folder itself. Any
	 * IOException counts as outside.
	 */
	private boolean isInsideDataFolder(String folder_path) {
		try {
			final String base = new File("/data/data/" + mContext.getPackageName() + "/" + DATA_FOLDER_NAME).getCanonicalPath();
			final String target = new File(folder_path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stops a running download and clears the pending state without posting any callback; it needs
	 * an update to be pending.
	 */
	private void cancelUpdate() {
		if (mSoftwareUpdateInfo.downloader_ != null) {
			mSoftwareUpdateInfo.downloader_.stopDownload();
		}
		mSoftwareUpdateInfo = null;
	}
	
	/**
	 * The order matters: check the MD5, unzip into the update slot, delete the zip, and only then
	 * swap the slots. Any failure before the swap leaves the current slot and its version as they
	 * were.
	 */
	private void verifyDownloadFile(softwareUpdateInfo info) {
		final String zip_file_full_path = info.folder_path_ + "/cargo.zip";
		if (!MathProxy.checkMd5sum(zip_file_full_path, info.md5_)) {
			reportUpdateError(111, "md5 check failed");
			return;
		}
		if (!DiskIOUtils.unZipFile(zip_file_full_path, info.folder_path_ + "/")) {
			reportUpdateError(111, "unzip failed");
			return;
		}
		DiskIOUtils.deleteFileOrDir(zip_file_full_path);
		synchronized (sLock) {
			// The written slot becomes current and the other slot becomes the next target.
			// Example: update 2 and current 1 become current 2 and update 2%2+1 = 1. setVersion
			// and setPagePath write to mAvailLatestIdx, so they must come after the swap.
			int update_slot = mUpdateSlotIdx;
			mUpdateSlotIdx = mUpdateSlotIdx % 2 + 1 ;
			mAvailLatestIdx = update_slot;
			Log.i(TAG, "mAvailLatestIdx changed to"+mAvailLatestIdx);
			setVersion(info.new_version_);
			setPagePath(info.page_relative_path_);
		}
		// Saves the new version so that, after a restart, the second constructor again picks this
		// slot as the one with the higher version.
		updatePerference();
		reportUpdateSuccess(true);
	}
	
	/**
	 * Unpacks the bundled zip into the current slot, in place and without a slot swap, when the
	 * asset .cfg has a higher ver than that slot. Returns whether an extraction was started. The
	 * version and page path are written only when the listener reports success.
	 */
	public boolean reloadFromAssetIfNeeded(String cfg_asset_path, String zip_asset_path) {
		final Context ctx = mContext.getApplicationContext();
		final int version_in_asset = getVersionInAsset(ctx, cfg_asset_path);
		final String page_path = getPagePathInAsset(ctx, cfg_asset_path);
		if (version_in_asset > getVersion()) {
			// Both are set before the extraction starts, so getters called in the meantime wait
			// for it.
			mInExtracting = true;
			mAssetLoaded.getAndIncrement();
			AssetsZipExtractor.ExtractorListener listener = new AssetsZipExtractor.ExtractorListener() {
				@Override
				public void onExtractDone(boolean is_success) {
					if (is_success) {
						setVersion(version_in_asset);
						setPagePath(page_path);
						updatePerference();
						Log.i(TAG, "mAvailLatestIdx is "+mAvailLatestIdx);
					} else {
						Log.e(TAG, "extractFromAssetIfNeed(): Load from asset failed");
					}
					// Notifies only when the last pending extraction finishes, which wakes
					// waitAssetsExtract; on failure the wait still ends.
					synchronized (mAssetLoaded) {
						int loaded = mAssetLoaded.decrementAndGet();
						if (loaded == 0) {
							mAssetLoaded.notify();
						}					
					}
				}
			};

			// 资源文件名为 name_version.zip
			final String asset_name = (zip_asset_path.indexOf("%VERSION%") > 0 ? zip_asset_path.replace("%VERSION%", ""+version_in_asset):zip_asset_path);
			// %VERSION% is replaced by the asset version, so home_%VERSION%.zip with version 4
			// becomes home_4.zip. The name is used unchanged when indexOf finds no marker after
			// position 0.
			AssetsZipExtractor.extractFile(ctx, listener, asset_name, getHtmlFolder());
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True only when the current slot's version is above 0, checked after any pending extraction;
	 * a fresh item at -1 is invalid.
	 */
	public boolean isValid() {
		if (mInExtracting) {
			waitAssetsExtract();
			mInExtracting = false;
		}
		if (getVersion() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Stores the whole item JSON under its name in the manager's preferences, and
	 * ensureItemsLoaded rebuilds items from these entries. apply writes to disk asynchronously.
	 */
	private void updatePerference() {
		SharedPreferences perf = mManager.getPerf();
		Log.i(TAG, "updatePerference name="+mName+" json="+mJson.toString());
		perf.edit().putString(mName, mJson.toString()).apply();
	}
	
	/**
	 * Returns -1 when the asset is missing or has no integer ver, so a fresh item at -1 starts no
	 * extraction.
	 */
	private int getVersionInAsset(Context ctx, String cfg_asset_path) {
		int version = -1;
		String homepage_config = DiskIOUtils.getFromAssets(ctx, cfg_asset_path);
		if (homepage_config == null) {
			Log.e(TAG, "No asset file while getting H5 page version from asset.");		
			return version;
		}

		JSONObject json = null;
		try {
			json = new JSONObject(homepage_config);
			version = json.getInt(TAG_HTML_VERSION);
		} catch (JSONException e) {
			Log.e(TAG, "getVersionInAsset(): JSON error");
		}
		return version;
	}
	
	/**
	 * Reads the same asset config a second time. The empty default makes getHtmlPath end at
	 * offline_html/.
	 */
	private String getPagePathInAsset(Context ctx, String cfg_asset_path) {
		String page_path = "";
		String homepage_config = DiskIOUtils.getFromAssets(ctx, cfg_asset_path);
		if (homepage_config == null) {
			Log.e(TAG, "No asset file while getting H5 page version from asset.");		
			return page_path;
		}

		JSONObject json = null;
		try {
			json = new JSONObject(homepage_config);
			page_path = json.getString("pagePath");
		} catch (JSONException e) {
			Log.e(TAG, "getPagePathInAsset(): JSON error");
		}
		return page_path;
	}
	
	/**
	 * Waits at most 10 seconds while any extraction is pending, and an interrupt is only logged.
	 * The callers then clear mInExtracting even if the timeout ran out.
	 */
	private void waitAssetsExtract() {
		synchronized (mAssetLoaded) {
			int loaded = mAssetLoaded.get();
			if (loaded > 0) {
				try {
					mAssetLoaded.wait(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();				
				}
			}			
		}
	}
	
	/**
	 * Writes into the current slot, so callers must run it after any slot swap.
	 */
	private void setVersion(final int version) {
		try {
			mJson.put(TAG_HTML_VERSION + mAvailLatestIdx, version);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "setVersion format error");
		}		
	}
	
	/**
	 * Like setVersion, this targets whatever slot mAvailLatestIdx names at the moment of the call.
	 */
	private void setPagePath(final String page_path) {
		try {
			mJson.put(TAG_PAEG_RELATIVE_PATH + mAvailLatestIdx, page_path);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "setPagePath format error");
		}		
	}

	/**
	 * Sends the failure text to UserLog tagged with type updater and subType LocalJs;
	 * reportUpdateError calls it on the main thread.
	 */
	private void logError(String describ) {
        JSONObject title_json = new JSONObject();
        try {
            title_json.put("type", "updater");
            title_json.put("subType", "LocalJs");
        } catch (JSONException e) {
            Log.e(TAG, "logError(): JSON error");
        }
        UserLog.packUserLogMessage(
        		UserLog.USER_ACTION_MAINPAGE_ERROR, 
        		0.0f, null, title_json.toString(), describ, true);
	}
}
