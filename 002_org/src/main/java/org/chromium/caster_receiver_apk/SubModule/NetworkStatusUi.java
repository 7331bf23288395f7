/*
 * Tracks whether the device has a network link and pushes that state to the web page hosted by the
 * activity. The constructor reads the current state once and then gives NetConnectionHelper a
 * callback that reruns updateNetworkStatus. Each update caches a status code and a link type. The
 * first time a connection is seen, it wakes the queued start-up listeners. After construction, it
 * also sends a JSON status to the page on the main thread and closes the splash screen when the
 * link is down.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.process_utils.NetConnectionHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatusUi {
	private static final String TAG = "NetworkStatusUi";
	
	protected TvMainActivity mTvMainActiviy;

	protected Context mContext;

	protected Dialog mNetConfigDialog = null;

	protected boolean mIsHomepageReady = false;

	// The current network info.
	private String mLinkTypeName = "";
	/**
	 * Holds "1" while connected and "0" while disconnected, and showNetworkNoReachableHint sets it
	 * to "2". It is sent to the page as net_status.
	 */
	private String mLinkstatus = "";
	private boolean mIsNetworkConnected = false;

	public static interface StartUpNetworkReadyListener {
		void onNetworkReady();
	}

	/**
	 * These listeners are called once, on the first update that finds a connection. The list is
	 * then set to null, so it must never be touched once mNetworkFirstReady is true.
	 */
	private List<StartUpNetworkReadyListener> mStartUpNetworkReadyListeners = new ArrayList<StartUpNetworkReadyListener>();
	private boolean mNetworkFirstReady = false;
	/**
	 * Stays true only during the constructor's first updateNetworkStatus call. That keeps the
	 * first update from reporting to the page, closing the splash screen or touching the dialog.
	 */
	private boolean mNetworkFirstCheck = true;

	/**
	 * The order matters here. The first update runs while mNetworkFirstCheck is still true, so it
	 * only caches state and may fire start-up listeners. Clearing the flag before registering the
	 * status callback means every later update also reports to the page.
	 */
	public NetworkStatusUi(TvMainActivity tv_main) {

		mTvMainActiviy = tv_main;
		mContext = tv_main.getActualActivity();

		updateNetworkStatus();
		mNetworkFirstCheck = false;

		registerStatusReceiver();
	}

	Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	public void addNetFirstReadyListener(
			StartUpNetworkReadyListener new_listener) {
		// Checking the flag first means a listener added after the first connection runs at once,
		// on the caller's thread. It never reaches the list, which by then is null.
		if (mNetworkFirstReady) {
			// 已经ready,直接调用,不用加入到mStartUpNetworkReadyListeners.
			new_listener.onNetworkReady();
		} else {
			mStartUpNetworkReadyListeners.add(new_listener);
		}
	}

	public void registerStatusReceiver() {
		// Status changes come through this Runnable rather than through the BroadcastReceiver
		// subclass below. Each call simply recomputes the state from NetConnectionHelper.
		NetConnectionHelper.registerNetStatusListener(new Runnable() {
			public void run() {
				updateNetworkStatus();
			}
		});
	}

	public boolean isNetworkOK() {
		return mIsNetworkConnected;
	}

	/**
	 * Re-sends the last cached status and link type without querying the network again.
	 */
	public void tiggerNetworkTypeReport() {
		reportNetworkTypeStatus(mLinkstatus, mLinkTypeName);
	}
	
	/**
	 * Builds the same JSON as the page report, e.g.
	 * {"type":"network","net_status":"1","net_type":"wifi"}. It falls back to "{}" if building the
	 * JSON fails.
	 */
	public String getNetworkTypeReport() {
		JSONObject network_json_obj = new JSONObject();
		String result = "{}";
		try {
			network_json_obj.put("type", "network");
			network_json_obj.put("net_status", mLinkstatus);
			network_json_obj.put("net_type", mLinkTypeName);
			result = network_json_obj.toString();
		} catch (JSONException e) {
		}
		return result;
	}
	
	public void notifyHomepageReady() {
		mIsHomepageReady = true;
	}

	private void reportNetworkTypeStatus(final String linkstatus,
			final String linkTypeName) {
		
		// The script runs from the main looper. The report is silently dropped when the activity
		// has no ContentViewProxy.
		mMainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				if (contentViewProxy() != null) {
					try {
						JSONObject network_json_obj = new JSONObject();
						network_json_obj.put("type", "network");
						network_json_obj.put("net_status", linkstatus);
						network_json_obj.put("net_type", linkTypeName);
						// The JSON text is embedded inside single quotes as the argument of the
						// iframe's dispatchNetworkTypeStatus function.
						contentViewProxy()
								.evaluateJavaScript(
										"iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus('"
												+ network_json_obj.toString()
												+ "')");
					} catch (JSONException e) {
						Log.e(TAG, "getnetworkInfo JSON error");
					}
				}

			}
		});

	}

	protected void showNetworkConfigDialog() {

	}

	private void closeNetworkConfigDialog() {
		if (mNetConfigDialog != null) {

			// Clearing the dismiss listener first means a listener set on the dialog is not run by
			// this programmatic close.
			mNetConfigDialog.setOnDismissListener(null);
			mNetConfigDialog.dismiss();
			mNetConfigDialog = null;
		}
	}

	private void testInternetInThread() {

	}

	private ContentViewProxy contentViewProxy() {
		return mTvMainActiviy.quickGet(ContentViewProxy.class);
	}

	/**
	 * Blocks on a network request, so it must not be called on the main thread. Only HTTP 200 or
	 * 302 counts as reachable, and any exception, including the 3000 ms connect timeout, yields
	 * false.
	 */
	private boolean isInternetReachable() {
		boolean is_reachable = false;
		URL url;
		try {
			url = new URL("https://www.baidu.com");
			HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setConnectTimeout(3000);
			urlc.connect();
			Log.i(TAG, "isInternetReachable(): status code="
					+ urlc.getResponseCode());
			if ((urlc.getResponseCode() == 200)
					|| (urlc.getResponseCode() == 302)) {
				is_reachable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is_reachable;
	}
	
	private void showNetworkNoReachableHint(){
		Toast.makeText(mTvMainActiviy.getActualActivity(), 
				mTvMainActiviy.getResources().getString(R.string.TVnetworkanomalies),
				Toast.LENGTH_LONG).show();
		
		  showNetworkConfigDialog();
		  
		  testInternetInThread();
		  
		  // Marks the link as "2" and pushes it to the page, while the cached link type is kept.
		  mLinkstatus = "2";
		  reportNetworkTypeStatus(mLinkstatus, mLinkTypeName);
	}

	private void updateNetworkStatus() {

		if (NetConnectionHelper.isConnected()) {
			mLinkstatus = "1";
			// Any link type name other than "ethernet" is reported as "wifi".
			if (NetConnectionHelper.getLinkTypeName().equals("ethernet")) {
				mLinkTypeName = "ethernet";
			} else {
				mLinkTypeName = "wifi";
			}
			mIsNetworkConnected = true;
			// Fires each queued start-up listener in insertion order, exactly once. Later
			// connected updates skip this block because mNetworkFirstReady stays true.
			if (!mNetworkFirstReady) {
				for (int i = 0; i < mStartUpNetworkReadyListeners.size(); i++) {
					mStartUpNetworkReadyListeners.get(i).onNetworkReady();
				}
				mNetworkFirstReady = true;
				mStartUpNetworkReadyListeners = null;
			}

		} else {
			mIsNetworkConnected = false;
			mLinkstatus = "0";
			// A disconnected state clears the type, so the page receives net_status "0" with an
			// empty net_type.
			mLinkTypeName = "";
		}

		Log.i(TAG,
				"reportNetworkTypeStatus is_connected=" + mIsNetworkConnected
						+ " firstCheck=" + mNetworkFirstCheck + " firstReady="
						+ mNetworkFirstReady);

		// Skipped only for the constructor's initial check.
		if (!mNetworkFirstCheck) {
			reportNetworkTypeStatus(mLinkstatus, mLinkTypeName);
			if (!mIsNetworkConnected) {
				// When there is no network, the splash screen is closed before the configuration
				// dialog is shown.
				mTvMainActiviy.closeSplashScreen();
				showNetworkConfigDialog();
			} else {
				closeNetworkConfigDialog();
			}

			if (mIsNetworkConnected) {
				testInternetInThread();
			}

		}

	}

	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			updateNetworkStatus();
		}
	}

	private NetworkChangeReceiver mNetReceiver;

}
