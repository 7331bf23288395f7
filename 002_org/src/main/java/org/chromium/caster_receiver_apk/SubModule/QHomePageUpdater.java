package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.process_utils.LocalReleaseTvConfig;
import cn.seldanix.process_utils.ReleaseTvConfig;

import cn.seldanix.base.LocalJsManager;
import cn.seldanix.base.PageUpdater;

import com.seldanix.h5runtime.RuntimeProxy;

import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

public class QHomePageUpdater extends PageUpdater {

	private static String HOME_PAGE_NAME = "SeldaNixHome";
	/**
	 * Sentinel callback name. When it is passed to softwareUpdate, the result is written to the
	 * JavaScript console instead of being passed to a page function.
	 */
	public static final String DIRECT_CONSOLE_RESULT = "+++direct_console_result+++";

	public static int LAST_NONE_LOCAL_APK_VERSION = 3364;

	private static final String INVALID_TYPE = "unknown";

	private static final String TAG = "QHomePageUpdater";
	/**
	 * Values stored under TAG_IS_LOCAL. UNKNOWN is the default when nothing has been saved yet.
	 */
	private static final int IS_LOCAL_UNKNOWN = 0;
	private static final int IS_LOCAL_NO = -1;
	private static final int IS_LOCAL_YES = 1;
	private static final String TAG_IS_LOCAL = "IsLocal";

	/**
	 * Ensures getUrl records the local/remote status only for the first URL it returns from this
	 * instance.
	 */
	private boolean mLocalStatusRecorded = false;

	private boolean mHomepageReady = false;

	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	public QHomePageUpdater(Context ctx, RuntimeProxy runtime_proxy,
			LocalJsManager js_manager) {
		super(ctx, js_manager, HOME_PAGE_NAME);

		mRuntimeProxy = runtime_proxy;
		mContext = ctx;

		// The saved status decides extraction. UNKNOWN or YES extracts the assets, while NO,
		// written when a previous run served a remote URL, skips extraction.
		if (LocalReleaseTvConfig.getConfig(ctx).mUseLocalHomePage) {
			int is_local_status = getPreviousStatus().getInt(TAG_IS_LOCAL,
					IS_LOCAL_UNKNOWN);
			Log.i(TAG, "QHomePageUpdater(): is_local_status=" + is_local_status);
			if ((is_local_status == IS_LOCAL_UNKNOWN)
					|| (is_local_status == IS_LOCAL_YES)) {
				// First boot after install, or previous is local.
				extractFromAsset(false);
			} else {
				// Previous is not local.
				Log.i(TAG,
						"QHomePageUpdater(): Not extract local homepage when tv_config dynamic change to local");
			}
		}
		// Log an error if the homepage is still not ready after the delay.
		Handler main_thread_handler = new Handler(Looper.getMainLooper());
		// Watchdog: if onHomepageReady has not been called 15 seconds after construction, a
		// main-page error is logged with the current URL. Calling getUrl here can also record the
		// local status if nothing had asked for the URL yet.
		main_thread_handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!mHomepageReady) {
					logError("starting take over 10 seconds, url="
							+ QHomePageUpdater.this.getUrl());
				}

			}
		}, 1000 * 15);
	}

	public void updateFromWeb() {
		// Does nothing unless the local home page is enabled. Otherwise it registers a boot-time
		// updater whose job runs the base softwareUpdate.
		if (LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage) {
			// Register as a boot-time updater; report done on success and on error.
			BootUpdateCenter.getCenter(mContext).registerUpdater(BootUpdateCenter.ID_HOMEPAGE_HTML, true,
					30 * 1000, new Runnable() {
						@Override
						public void run() {
							UpdateCallbacks update_callback = new UpdateCallbacks() {

								@Override
								public void onSuccess(
										boolean has_downloaded_new_version) {
									// Completion is reported to the boot update center on success
									// and on error alike, so a failed download still marks this
									// updater as done.
									BootUpdateCenter.getCenter(mContext)
											.updateDone(BootUpdateCenter.ID_HOMEPAGE_HTML);
								}

								@Override
								public void onError(int error_code,
										String error_description) {
									BootUpdateCenter.getCenter(mContext)
											.updateDone(BootUpdateCenter.ID_HOMEPAGE_HTML);
								}
							};
							// Calls PageUpdater's softwareUpdate directly with a null folder,
							// bypassing this class's JavaScript-callback overload.
							QHomePageUpdater.super.softwareUpdate(null,
									update_callback);
						}
					});
		}

	}

	public void onHomepageReady() {
		mHomepageReady = true;
	}

	/**
	 * Computes the type once from the configured home URL, under a lock, and caches it for the
	 * life of the object. Example: for "a/homepage/tv/home", "homepage/" starts at 2, so
	 * keyword_start is 11. "/home" is found at offset 2 of the rest, so keyword_end is 13, giving
	 * "tv".
	 */
	public String getPageName() {
		synchronized (mHomePageTypeLock) {
			if (mHomePageType == null) {
				String home_url = ReleaseTvConfig
						.getConfig(mContext).mHomePageUrl;

				// When "homepage/" is absent, indexOf returns -1 and this yields 8, which the
				// checks below treat as invalid.
				int keyword_start = home_url.indexOf("homepage/") + 9;

				int keyword_end = (keyword_start >= 9) ? home_url.substring(
						keyword_start).indexOf("/home")
						+ keyword_start : -1;
				// If "/home" is missing after the keyword, indexOf returns -1 and keyword_end
				// falls below keyword_start, so the type becomes "unknown".
				if ((keyword_start >= 9) && (keyword_end >= keyword_start)) {
					mHomePageType = home_url.substring(keyword_start,
							keyword_end);
				} else {
					mHomePageType = INVALID_TYPE;
				}

			}
			return mHomePageType;
		}

	}

	public void softwareUpdate(String other_update_folder,
			final String callback_js_func) {
		if (LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage) {
			UpdateCallbacks update_callback = null;
			// With no callback name, the base update runs with null callbacks and nothing is
			// reported to the page.
			if (callback_js_func != null) {

				update_callback = new UpdateCallbacks() {
					@Override
					public void onSuccess(boolean has_downloaded_new_version) {
						mMainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								if (callback_js_func
										.equals(DIRECT_CONSOLE_RESULT)) {
									mRuntimeProxy
											.evaluateJavaScript("console.log('local page update is success');");
								} else {
									// On success the page function is called as name('success').
									// On error it is called as name('error', code, 'description'),
									// for example cb('error', 5, 'timeout').
									mRuntimeProxy
											.evaluateJavaScript(callback_js_func
													+ "('success')");

								}
							}
						});

					}

					@Override
					public void onError(final int error_code,
							final String error_description) {
						mMainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								if (callback_js_func
										.equals(DIRECT_CONSOLE_RESULT)) {
									mRuntimeProxy
											.evaluateJavaScript("console.log('local page update is failed reason="
													+ error_code
													+ " describ="
													+ error_description + "');");
								} else {
									mRuntimeProxy
											.evaluateJavaScript(callback_js_func
													+ "('error', "
													+ error_code
													+ ", '"
													+ error_description
													+ "')");
								}

							}
						});
					}
				};
			}
			// Runs only when the local home page is enabled. Otherwise the request is silently
			// ignored.
			super.softwareUpdate(other_update_folder, update_callback);
		}
	}

	@Override
	public boolean isBootupUpdatingDone() {
		// Without a local home page there is nothing to update at boot, so it reports done.
		boolean result = true;
		if (LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage) {
			result = super.isBootupUpdatingDone();
		}
		return result;
	}

	@Override
	public String getUrl() {
		String url = super.getUrl();
		if (!mLocalStatusRecorded) {
			setLocalStatus(url.indexOf("file://") == 0);
			mLocalStatusRecorded = true;
		}
		return url;
	}

	@Override
	protected String buildHomepageUrl() {
		String valid_homepage_url;
		// Prefer the local copy when it is enabled and valid.
		if (LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage
				&& mLocalJsManager.isValid(HOME_PAGE_NAME)) {
			valid_homepage_url = mLocalJsManager.getHtmlPath(HOME_PAGE_NAME);
		} else {
			valid_homepage_url = ReleaseTvConfig.getConfig(mContext).mHomePageUrl;
		}
		return valid_homepage_url;
	}

	@Override
	protected void onSoftwareUpdate() {
		// 获取发现服务器的地址
		String url_from_discovery = getUpdateFolderFromDiscovery(getPageName());
		Log.i(TAG, "onSoftwareUpdate(): URL from discovery="
				+ url_from_discovery);
		setSoftwareUpdateInfo(url_from_discovery);
	}

	@Override
	public int getVersion() {
		if (LocalReleaseTvConfig.getConfig(mContext).mUseLocalHomePage) {
			return super.getVersion();
		} else {
			return 0;
		}
	}

	// 获取发现服务器的更新地址
	private String getUpdateFolderFromDiscovery(String page_name) {

		String api_url = "http://discovery.example/entrance_v1.php";

		// get token
		String key_string = String.valueOf(SystemClock.elapsedRealtime());
		String token_string = mLocalJsManager.getParserToken(key_string);
		if (token_string == null) {
			// A fixed string is sent when LocalJsManager returns no token.
			token_string = "FALLBACK_TOKEN_PLACEHOLDER";
		}
		Log.i(TAG, "key=" + key_string);
		
        StringBuilder url_builder = new StringBuilder();
        url_builder.append(api_url);
        url_builder.append("?category=homepage");
        url_builder.append("&subtype=" + page_name);
        url_builder.append("&" + "timestamp=" + key_string);
        url_builder.append("&" + "token=" + token_string);

		Log.d(TAG, "getUpdateFolderFromDiscovery(): url=" + api_url
				+ " subtype=" + page_name);

		String discovery_str = null;
		try {
			// Performs a blocking network read. Any exception leaves discovery_str null, which
			// makes this method return null.
			discovery_str =  HttpCommunication.getFileStringFromServer(url_builder.toString());
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		Log.i(TAG, "getUpdateFolderFromDiscovery(): result=" + discovery_str);

		String ret = "failed";
		String url = null;

		if (discovery_str != null) {
			try {
				JSONObject discovery_json = new JSONObject(discovery_str);
				// The response must be JSON with ajaxResult and url fields. A missing field leaves
				// whatever was read before the exception.
				ret = discovery_json.getString("ajaxResult");
				url = discovery_json.getString("url");

			} catch (JSONException e) {
				Log.e(TAG, "getUpdateFolderFromDiscovery(): JSON error");
			}
		}

		// A URL is returned only when ajaxResult is exactly "success". Every other outcome,
		// including network or JSON failure, returns null.
		if (ret.equals("success")) {
			// 成功获取发现服务器
		} else {
			// 获取发现服务器数据失败,url设为null
			url = null;
		}
		return url;
	}

	private void logError(String describ) {
		JSONObject title_json = new JSONObject();
		try {
			title_json.put("type", "updater");
			title_json.put("subType", "QHomePageUpdater");
		} catch (JSONException e) {
			Log.e(TAG, "logError(): JSON error");
		}
		// Logged as a main-page error, with a JSON title naming this updater and the given
		// description.
		UserLog.packUserLogMessage(UserLog.USER_ACTION_MAINPAGE_ERROR, 0, null,
				title_json.toString(), describ,
				true);
	}

	private Bundle getPreviousStatus() {
		SharedPreferences prefs = mContext.getApplicationContext()
				.getSharedPreferences("qhome_local_page", Context.MODE_PRIVATE);
		Bundle status = new Bundle();
		// Copies the stored flag into a Bundle, defaulting to IS_LOCAL_UNKNOWN when nothing has
		// been saved.
		status.putInt(TAG_IS_LOCAL, prefs.getInt(TAG_IS_LOCAL, IS_LOCAL_UNKNOWN));
		return status;
	}

	private void setLocalStatus(boolean is_local) {
		SharedPreferences prefs = mContext.getApplicationContext()
				.getSharedPreferences("qhome_local_page", Context.MODE_PRIVATE);
		// apply() writes the preference asynchronously, and the value is read back by
		// getPreviousStatus in the next constructor call.
		prefs.edit()
				.putInt(TAG_IS_LOCAL, is_local ? IS_LOCAL_YES : IS_LOCAL_NO)
				.apply();
	}

	RuntimeProxy mRuntimeProxy = null;

	Context mContext = null;

	private int mOldLaunhcerResult = -1;

	// Guards the lazily computed home page type.
	private Object mHomePageTypeLock = new Object();
	private String mHomePageType = null;
}
