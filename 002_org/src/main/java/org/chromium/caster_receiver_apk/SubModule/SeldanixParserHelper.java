/*
 * Prepares a video URL parser once the device is online and routes its results back to JavaScript
 * in the page. A connectivity broadcast receiver is registered at construction. As soon as a
 * connection is seen, either immediately or in a broadcast, the parser and its script updater are
 * initialized on a background thread and the receiver is removed. Each parse request is queued in
 * cb_map with JavaScript callback names. notifyParseResult finds the first pending entry whose URL
 * contains the result's htmlUrl, evaluates the success or error callback with the result, and
 * removes that entry.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.parseradapter.TencentParser;
import com.seldanix.parseradapter.UpdateSeldanixLua;
import com.seldanix.parseradapter.VideoUrlParser;

import java.util.ArrayList;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class SeldanixParserHelper implements VideoUrlParser.ParseResultCallback,
		UpdateSeldanixLua.ParseTokenCallback {
	private static final String TAG = "SeldanixParserHelper";

	private TencentParser mTencentParser;

	/**
	 * Default page error callback. parseVideoDiscard always uses it, and parseVideo uses it when
	 * no error callback is given.
	 */
	private final static String mParseErrorCallback = "iframe_page_cast_.contentWindow.playErrorCallback";

	private QNetworkChangeReceiver mNetReceiver;

	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	private VideoUrlParser mVideoParser = null;
	private UpdateSeldanixLua mUpdateLua = null;
	private TvMainActivity mTvMainActivity;

	/**
	 * Start time of the most recent parse request. A later request overwrites it, so the logged
	 * cost is measured from the newest request.
	 */
	private long stime = 0;

	/**
	 * The receiver is registered before the connectivity check. If already connected,
	 * InitSeldanixParser runs here and unregisters it again.
	 */
	public SeldanixParserHelper(TvMainActivity tv_main_activity) {
		mTvMainActivity = tv_main_activity;

		mVideoParser = new VideoUrlParser(mTvMainActivity.getActualActivity(),
				this);
		mUpdateLua = new UpdateSeldanixLua(mTvMainActivity.getActualActivity(),
				this);

		registerStatusReceiver();

		ConnectivityManager cm = (ConnectivityManager) tv_main_activity
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			InitSeldanixParser();
		}

	}

	public void registerStatusReceiver() {
		IntentFilter intent_filter = new IntentFilter();
		intent_filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		mNetReceiver = new QNetworkChangeReceiver();
		// Registers against the real activity. The handle is kept in mNetReceiver so
		// unregisterStatusReceiver can remove the same instance.
		mTvMainActivity.getActualActivity().registerReceiver(mNetReceiver,
				intent_filter);
		Log.i(TAG, "qcastparse registerStatusReceiver");
	}

	public void unregisterStatusReceiver() {
		mTvMainActivity.getActualActivity().unregisterReceiver(mNetReceiver);
		mNetReceiver = null;
		Log.i(TAG, "qcastparse unregisterStatusReceiver");
	}

	/**
	 * Starts initialization and then removes the connectivity receiver, so each registration leads
	 * to one initialization.
	 */
	public void InitSeldanixParser() {
		Log.i(TAG, "InitSeldanixParser");
		initVideoParser();
		unregisterStatusReceiver();
	}

	private class QNetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {
				// Goes through the activity's quickGet lookup rather than the enclosing instance
				// to reach the helper that initializes.
				mTvMainActivity.quickGet(SeldanixParserHelper.class)
						.InitSeldanixParser();
			}

			Log.i(TAG, "network connected and qcastparserinitialization");
		}

	}

	public void initVideoParser() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Lowers this worker thread's priority so parser setup competes less with the UI.
				android.os.Process.setThreadPriority(20);
				// The native library is initialized only after a successful parser init. After the
				// script update, both are initialized again only if the update reports success.
				if (mVideoParser.init()) {
					TencentParser.initLib(mTvMainActivity.getActualActivity());
				}

				mUpdateLua.Update();
				if (mUpdateLua.getUpdateStatus() && mVideoParser.init()) {
					TencentParser.initLib(mTvMainActivity.getActualActivity());
				}
			}
		}).start();
	}

	public void parseVideoDiscard(String raw_url, boolean needCrack,
			String callback) {
		String cb_function = null;
		if (mVideoParser != null) {
			// A null or empty callback leaves callback_ null, so a later successful result reaches
			// no page function and only removes the entry.
			if (callback != null && !callback.isEmpty()) {
				cb_function = callback;
			}

			else {
				Log.e(TAG, "parseVideo: callback not found");
			}
			parse_callback_map m = new parse_callback_map();
			m.url = raw_url;
			m.callback_ = cb_function;
			m.err_callback_ = mParseErrorCallback;
			m.needMoreinfo = true;
			// Results are matched in notifyParseResult by URL. Any callbacks passed here are not
			// checked against earlier requests, and needCrack has no effect.
			cb_map.add(m);
			stime = System.currentTimeMillis();
			mVideoParser.ParseUrl(raw_url);
		}
	}

	public void parseVideo(String raw_url, boolean needCrack, String callback,
			String callback_err) {
		String cb_function = null;
		String cb_function_error = mParseErrorCallback;

		if (mVideoParser != null) {
			if (callback != null && !callback.isEmpty()) {
				cb_function = callback;
			} else {
				Log.e(TAG, "parseVideo: callback not found");
			}

			if (callback_err != null && !callback_err.isEmpty()) {
				cb_function_error = callback_err;
			}
			parse_callback_map m = new parse_callback_map();
			m.url = raw_url;
			m.callback_ = cb_function;
			m.err_callback_ = cb_function_error;
			// Both parse methods set needMoreinfo to true, so success callbacks receive the whole
			// result JSON rather than only preferredUrl.
			m.needMoreinfo = true;
			cb_map.add(m);
			stime = System.currentTimeMillis();
			mVideoParser.ParseUrl(raw_url);
		}
	}

	/**
	 * Token requests from the script updater are answered by the content view core, using the
	 * supplied timestamp.
	 */
	@Override
	public String parseToken(String timestamp) {
		return mTvMainActivity.quickGet(ContentViewProxy.class)
				.getContentViewCore().getParserToken(timestamp);
	}

	@Override
	public void notifyParseResult(boolean parse_success, final String result) {

		JSONObject videoInfo;
		String preferredUrl = "";
		String rawurl = null;
		try {
			// htmlUrl is read before preferredUrl. A result without preferredUrl still keeps
			// rawurl, so a failed parse still reaches its error callback.
			videoInfo = new JSONObject(result);
			rawurl = videoInfo.getString("htmlUrl");
			preferredUrl = videoInfo.getString("preferredUrl"); // a failed parse has none
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (rawurl != null) {
			if (parse_success) {
				for (int i = 0; i < cb_map.size(); i++) {

					// Matching is by containment: the stored request URL must contain the returned
					// htmlUrl. Only the first match is handled.
					if (cb_map.get(i).url.indexOf(rawurl) > -1) {
						if (cb_map.get(i).callback_ != null) {
							if (!cb_map.get(i).needMoreinfo
									&& null != preferredUrl
									&& !preferredUrl.isEmpty()) {
								// JSONObject.quote turns the value into a quoted, escaped
								// JavaScript string literal, e.g. cb("{\"htmlUrl\":...}").
								mTvMainActivity
										.quickGet(ContentViewProxy.class)
										.evaluateJavaScript(
												cb_map.get(i).callback_ + "("
														+ JSONObject.quote(preferredUrl) + ")");
							} else {
								mTvMainActivity
										.quickGet(ContentViewProxy.class)
										.evaluateJavaScript(
												cb_map.get(i).callback_ + "("
														+ JSONObject.quote(result) + ")");
							}
						}
						// Removing the entry and returning immediately means one result settles
						// exactly one request, even if several pending entries match.
						cb_map.remove(i);
						Log.i(TAG, "xingchch costTime::"
								+ (System.currentTimeMillis() - stime));
						return;
					}

				}
			} else {
				for (int i = 0; i < cb_map.size(); i++) {
					if (cb_map.get(i).url.indexOf(rawurl) > -1) {
						if (cb_map.get(i).err_callback_ != null) {
							mTvMainActivity
									.quickGet(ContentViewProxy.class)
									.evaluateJavaScript(
											cb_map.get(i).err_callback_ + "("
													+ JSONObject.quote(result) + ")");
						}
						cb_map.remove(i);
						return;
					}
				}
			}
		}
	}

	/**
	 * Pending parse requests in arrival order. An entry stays here until a result whose htmlUrl it
	 * contains arrives.
	 */
	private ArrayList<parse_callback_map> cb_map = new ArrayList<parse_callback_map>();

	private class parse_callback_map {
		public String url;
		public boolean needMoreinfo;
		public String callback_;
		public String err_callback_;
	}

}
