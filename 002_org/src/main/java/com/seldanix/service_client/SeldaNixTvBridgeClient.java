/*
 * Connects a host activity or service to a remote link service, keeps a dynamically loaded library
 * file in step between the two sides, and then forwards calls to a bridge proxy. The constructor
 * registers the client in a process-wide map keyed by content pair id. It then waits on a
 * background thread for ServiceSdkUpdater.waitDone and posts a bind runnable to the main thread.
 * Once connected, syncDexFileAndStartBridge compares versions on a worker thread under
 * mBridgeLocker, copies the library in the chosen direction and creates SeldaNixTvBridgeProxy,
 * whose ready callback is mStartBridgeCallback. Until that proxy exists, almost every public call
 * logs or returns a default; disconnects repost the bind runnable while mDoReconnectService is
 * true.
 */
package com.seldanix.service_client;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.MathProxy;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SeldaNixTvBridgeClient
{
	private final static String TAG = "SeldaNixTvBridgeClient";

	//constant avaliable setting value
	public final static String NO_CONTROL_PAGE = "NO_CONTROL_PAGE";
	/**
	 * Integer codes for activity states sent to the bridge proxy;
	 * notifyActivityStateChangeWithString maps lowercase strings onto them.
	 */
	public static class ConstGlobal
	{
		public static interface ActivityState
		{
			public final static int CREATED = 1;
			public final static int STARTED = 2;
			public final static int RESUMED = 3;
			public final static int PAUSED = 4;
			public final static int STOPPED = 5;
			public final static int DESTROYED = 6;

			/**
			 * This class's own lifecycle tracking never assigns this value; it reaches the proxy
			 * only when a caller passes it to notifyActivityStateChange.
			 */
			public final static int LOST = 7;
		}
	}

	//global in static part
	private static Map<String, SeldaNixTvBridgeClient> mSeldaNixTvBridgeClientInProcess = new HashMap();

	//global in activity instance
	private Activity mActivity = null;
	private Application mApplication = null; //NOT NULL if mIsActivty is true
	private boolean mIsActivty = false;
	/**
	 * Set once by mStartBridgeCallback after the proxy's SeldaNixTvBridge initialisation. It
	 * decides whether endBridge acts, whether getLoadedBridgeProxy returns the proxy, and whether
	 * addOnInitedCallback queues or posts.
	 */
	private boolean mIsBridgeLoaded = false;
	/**
	 * Only the lifecycle callbacks for mActivity update this; it is handed to the proxy once, on
	 * the first load.
	 */
	private int mActivityState = ConstGlobal.ActivityState.CREATED; //the activity's state, for a bridge loaded later

	/**
	 * Serialises the library sync and proxy creation on worker threads. mStartBridgeCallback takes
	 * it only briefly, so it waits for any sync in progress before using the proxy.
	 */
	private final Object mBridgeLocker = new Object();
	/**
	 * Created lazily in startBridge and never cleared by this class; while it is null, every
	 * forwarding method is a no-op or returns its default.
	 */
	private SeldaNixTvBridgeProxy mSeldaNixTvBridgeProxy = null;
	private WebViewProxy mWebViewProxy = null;
	/**
	 * Non-null from onServiceConnected until a disconnect, disconnectFromService or the kill task;
	 * once it is set, the bind retry loop stops.
	 */
	private ICastLinkerServiceProxy mService = null;
	/**
	 * Run once on the main thread after the first bridge load, then cleared; the constructor's
	 * callback is always the first entry.
	 */
	private List<Runnable> mClientOnInitedCallbacks = new ArrayList<Runnable>();

	/**
	 * Created on the first bind attempt, which follows the SDK update wait. Until then getLibInfo
	 * and getServiceVerName return their defaults, and manualConnectToService takes null to mean
	 * the wait is still pending.
	 */
	private LocalDexLibInfo mLocalDexLibInfo = null;
	/**
	 * Cleared by disableAutoConnectToService and disconnectFromService; every reconnect path
	 * checks it before posting the bind runnable.
	 */
	private boolean mDoReconnectService = true;
	/**
	 * Applied to the proxy only during the first load, so it has no effect if set after the bridge
	 * has loaded.
	 */
	private boolean mDisableSdkAutoUpdate = false;

	private ControlPageSetting mControlPageSetting = null; //must keep
	/**
	 * Rebuilt by initServiceIntent before each bind retry; its package is set only when a valid
	 * hall app is found.
	 */
	private Intent mCastLinkerServiceIntent = null;
	private ServiceConnectionImpl mServiceConnectionImpl = new ServiceConnectionImpl();
	/**
	 * Binding, init callbacks and the kill task are posted through this main-looper handler, so
	 * posted tasks run one at a time on the main thread.
	 */
	private Handler mMainThreadHandler = new Handler(Looper.getMainLooper()); 
	private String mContentPairId;
	private Context mContext;

	public static interface SensorListener
	{
		public void onSensorEvent(int type, long timestamp, float[] values);
	};

	public static interface ForceCloseActivityEventListener
	{
		boolean onForceCloseActivity();
	}

	/**
	 * Holds the control page URL, which defaults to the NO_CONTROL_PAGE text, plus string settings
	 * in a JSON object. getConfig returns that object itself, so later addSettingValue calls
	 * change what any holder sees.
	 */
	public static class ControlPageSetting
	{
		String control_page_url_ = "NO_CONTROL_PAGE";
		JSONObject setting_storage_ = new JSONObject();

		public ControlPageSetting()
		{

		}

		public ControlPageSetting(String control_page_url, String version_name)
		{
			setUrl(control_page_url, version_name);
		}

		/**
		 * Also records version_name under the VersionName key; a null version_name leaves any
		 * earlier value in place because addSettingValue ignores nulls.
		 */
		public void setUrl(String control_page_url, String version_name)
		{
			control_page_url_ = control_page_url;
			//backward compatiable
			addSettingValue("VersionName", version_name);
		}

		public String getUrl()
		{
			return control_page_url_;
		}

		/**
		 * A null key or value is dropped silently; putting an existing key overwrites its value.
		 */
		public void addSettingValue(String key_name, String value)
		{
			if(key_name == null || value == null) return;
			try
			{
				setting_storage_.put(key_name, value);
			}
			catch(JSONException e)
			{
				Log.e(TAG, "SetValue(): JSON error, key_name="+ key_name +" value="+ value);
			}
		}

		public JSONObject getConfig()
		{
			return setting_storage_;
		}
	};

	public static interface PhoneConnectListener
	{
		public void onConnected();
		public void onDisconnect();
	}

	public static interface StringListener
	{
		public void onStringEvent(String context, String new_string);
	};

	public static interface DownloadStatusListener
	{
		public void onProgressUpdate(double percent);
		public  void onFinished();
		public  void onFailed(int error_code);
	};

	private class ServiceConnectionImpl implements ServiceConnection
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.d(TAG, "onServiceConnected()'ed to " + className);
			// The proxy is stored before the sync starts because syncDexFileAndStartBridge copies
			// mService into its worker thread.
			mService = ICastLinkerServiceProxy.Stub.asInterface(service);
			syncDexFileAndStartBridge();
		}
		
		/**
		 * Acts only while mService is still set, so a connection already dropped by the kill task
		 * is not ended twice. Otherwise it ends the bridge, clears the service and schedules a
		 * rebind 500 ms later.
		 */
		public void onServiceDisconnected(ComponentName className)
		{
			Log.d(TAG, "onServiceDisconnected()'ed to " + className);

			if(mService != null)
			{
				endBridge();
				mService = null;

				if(mDoReconnectService)
				{
					mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500);
				}
			}
		}
	};

	/**
	 * Retry loop. Each run removes its pending copies, then, while reconnection is wanted and no
	 * service is held, starts and binds the service, refreshes the intent and reposts itself 1000
	 * ms later. The loop ends when onServiceConnected sets mService or when reconnection is turned
	 * off.
	 */
	private Runnable mBindToCastLinkerServer = new Runnable()
	{
		@Override
		public void run()
		{
			if(mLocalDexLibInfo == null)
			{
				mLocalDexLibInfo = new LocalDexLibInfo(mContext, LocalDexLibInfo.LIB_TYPE_SDK_CORE, 1);
			}

			// Removing pending copies keeps only one retry chain alive when several paths post
			// this runnable.
			mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
			if(mDoReconnectService && mService == null)
			{
				Log.d(TAG, "bindToCastLinkerServer()");
				//an intent without the hall's package is implicit, which start/bind refuse
				if(mCastLinkerServiceIntent.getPackage() == null)
				{
					Log.e(TAG, "bindToCastLinkerServer(): no SeldaNix hall installed");
				}
				else
				{
					// The service is started as well as bound, so it is not tied only to this
					// binding. A false return from bindService is logged and left to the next
					// retry.
					mContext.startService(mCastLinkerServiceIntent);
					if (!mContext.bindService(mCastLinkerServiceIntent, mServiceConnectionImpl, Context.BIND_AUTO_CREATE))
					{
						Log.e(TAG, "Failed to bind to service");
					}
				}
				//in case of connect for different packages, do retry
				initServiceIntent();
				// A retry is posted even after bindService succeeds; the next run finds mService
				// set and ends the chain.
				mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 1000);
			}
		}

	};

	////
	//In this case we have following constraint
	//1.this callback should called after bridge is loaded 
	//2.this callback should called only once if called
	//3.this callback should called when the bridge is loaded, the loaded bridge may by from another instance
	private Runnable mStartBridgeCallback = new Runnable()
	{
		@Override
		public void run()
		{
			// Set only on the pass that does the one-time initialisation. This runnable runs again
			// on every reconnect, but the queued init callbacks run only once.
			boolean is_first_loaded = false;

			// Taking the lock waits for any sync or proxy creation still running on a worker
			// thread before the proxy is used below.
			synchronized(mBridgeLocker)
			{
				Log.i(TAG, "mSeldaNixTvBridgeProxy ready...");
			}

			// First pass only: initialise the proxy with the activity or the plain context, replay
			// the tracked activity state, then register receiver pins and lifecycle tracking.
			if(mIsBridgeLoaded == false)
			{
				//first time check
				if(mIsActivty)
				{
					mSeldaNixTvBridgeProxy.SeldaNixTvBridge(mApplication, mActivity, mContentPairId, mControlPageSetting);
					// Sends the state recorded by the lifecycle callbacks, since the activity may
					// have moved past CREATED while the service was being bound.
					mSeldaNixTvBridgeProxy.setActivityState(mActivityState);
				}
				else
				{
					mSeldaNixTvBridgeProxy.SeldaNixTvBridge(mContext, mContentPairId, mControlPageSetting);
				}

				if(mDisableSdkAutoUpdate)
				{
					mSeldaNixTvBridgeProxy.disableSdkAutoUpdate();
				}

				mIsBridgeLoaded = true;
				CastLinkerReceiverPin.registerAllReceiverPins(SeldaNixTvBridgeClient.this);
				ImeReceiverPin.getInstance(mContext);
				// Registration unregisters first, so repeating the constructor's registration does
				// not add the callback twice.
				if(mIsActivty) registerActivityLifecycleListener(mApplication);
				is_first_loaded = true;
			}

			//bridge is already loaded, enable mirroring
			if(mService != null)
			{
				try
				{
					mSeldaNixTvBridgeProxy.startBridge(mService.getICastLinkerService());
					mSeldaNixTvBridgeProxy.setMainServiceBridge(new MainServiceBridge(mService));
				}
				catch(Exception e)
				{
					// Any failure kills and rebinds the service and ends this pass early.
					Log.e(TAG, "StartBridgeCallback(): Exception, do reconnect service");
					killAndReconnectService();
					return;
				}
			}
			
			if(is_first_loaded == true)
			{
				// The callbacks run synchronously on the main thread in the order they were added,
				// starting with the constructor's callback.
				for(int i = 0; i < mClientOnInitedCallbacks.size(); i++)
				{
					mClientOnInitedCallbacks.get(i).run();
				}

				mClientOnInitedCallbacks.clear();
			}
		}
	};

	private SeldaNixTvBridgeClient(Context ctx, boolean is_activty, String content_pair_id,
		ControlPageSetting control_page_setting, Runnable oninited_callback)
	{
		Log.i(TAG, "content_pair_id="+ content_pair_id);
		mContentPairId = content_pair_id;
		// A second client with the same id replaces the first in the map, so getInstance can only
		// find the later one.
		mSeldaNixTvBridgeClientInProcess.put(content_pair_id, this);
		
		mIsActivty = is_activty;
		if(is_activty)
		{
			mActivity = (Activity)ctx;
			mApplication = mActivity.getApplication();
			// Lifecycle tracking starts at once, so mActivityState is current by the time the
			// bridge loads.
			registerActivityLifecycleListener(mApplication);
		}
		mContext = ctx;
		mControlPageSetting = control_page_setting;
		mClientOnInitedCallbacks.add(oninited_callback);

		// The intent is built before the bind runnable can run, because that runnable reads its
		// package.
		initServiceIntent();

		//connect to Core Service
		new Thread(new Runnable()
		{
			public void run()
			{
				// waitDone blocks, so it runs off the main thread; the bind itself is posted back
				// to the main looper 500 ms later.
				ServiceSdkUpdater.waitDone(); //block until service updated
				Log.i(TAG, "SeldaNixTvBridgeClient(): SDK update done");

				mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500); //main thread to connect service
			}
		}).start();
	}

	/**
	 * Activity variant: destroying this activity disconnects the client and removes it from the
	 * map through the lifecycle callbacks.
	 */
	public static SeldaNixTvBridgeClient createSeldaNixTvBridgeInActivity(Activity activity,
		String content_pair_id, ControlPageSetting control_page_setting, Runnable oninited_callback)
	{
		return new SeldaNixTvBridgeClient(activity, true, content_pair_id, control_page_setting, oninited_callback);
	}

	/**
	 * Service variant: there is no lifecycle tracking, so disconnectFromService is the only call
	 * here that unbinds it.
	 */
	public static SeldaNixTvBridgeClient createSeldaNixTvBridgeInService(Context ctx, String content_pair_id,
		ControlPageSetting control_page_setting, Runnable oninited_callback)
	{
		return new SeldaNixTvBridgeClient(ctx, false, content_pair_id, control_page_setting, oninited_callback);
	}

	/**
	 * Stops future binds and retries but leaves an existing connection in place.
	 */
	public void disableAutoConnectToService()
	{
		mDoReconnectService = false;
		mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
	}

	/**
	 * Re-enables reconnection. If the update wait has finished, the bind runs at once on the
	 * caller's thread; otherwise a new thread waits and then posts it to the main looper.
	 */
	public void manualConnectToService()
	{
		mDoReconnectService = true;

		//we just like to mantain the logic of mBindToCastLinkerServer
		if(mLocalDexLibInfo != null)
		{
			mBindToCastLinkerServer.run();
		}
		else
		{
			//service is under updating...
			Log.i(TAG, "manualConnectToService(): service under updating...");
			new Thread(new Runnable()
			{
				public void run()
				{
					ServiceSdkUpdater.waitDone(); //block until service updated
					Log.i(TAG, "manualConnectToService(): SDK update done");

					mMainThreadHandler.post(mBindToCastLinkerServer); //main thread to connect service
				}
			}).start();
		}
	}

	/**
	 * Ends the bridge before dropping the service and unbinding. Reconnection stays off until
	 * manualConnectToService is called.
	 */
	public void disconnectFromService()
	{
		mDoReconnectService = false;
		mMainThreadHandler.removeCallbacks(mBindToCastLinkerServer);
		if(mService != null)
		{
			endBridge();
			mService = null;
			mContext.unbindService(mServiceConnectionImpl);
		}
	}

	public boolean isPhoneConnected()
	{
		if(mSeldaNixTvBridgeProxy == null) return false;

		return mSeldaNixTvBridgeProxy.isPhoneConnected();
	}

	public WebViewProxy createWebView(Activity host_activity)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			return null;
		}

		return mSeldaNixTvBridgeProxy.createWebView(host_activity);
	}

	/**
	 * Replaces any current view. The old view is destroyed without a callback, then a new one is
	 * created on mActivity and shown; mActivity is null for service clients.
	 */
	public void showWebView(String url)
	{
		if(mSeldaNixTvBridgeProxy != null)
		{
			if(mWebViewProxy != null)
			{
				Log.i(TAG, "WebView switched");
				mWebViewProxy.destroyView(null);
			}

			mWebViewProxy = createWebView(mActivity);
			if(mWebViewProxy != null)
			{
				mWebViewProxy.showView(url);
			}
			else
			{
				Log.e(TAG, "showWebView(): failed, maybe not available host activity");
			}
		}
	}

	/**
	 * The reference is dropped at once, even though destruction may finish later through the
	 * callback.
	 */
	public void destroyWebView(Runnable callback)
	{
		if(mSeldaNixTvBridgeProxy != null)
		{
			if(mWebViewProxy != null)
			{
				mWebViewProxy.destroyView(callback);
			}
			
			mWebViewProxy = null;
		}
	}

	//make callback can be delay registed after the SDK has been inited
	public void addOnInitedCallback(Runnable callback)
	{
		//the callback maybe can't be loaded immediately
		//so we have to save it until the SDK is inited
		if(mIsBridgeLoaded)
		{
			// After loading, the callback is posted rather than run inline, so it always runs on
			// the main thread.
			mMainThreadHandler.post(callback);
			return;
		}
		// Queued until the first load; mStartBridgeCallback reads and clears this list on the main
		// thread.
		mClientOnInitedCallbacks.add(callback);
	}

	public void addStringListener(StringListener listener)
	{
		// The one-argument form listens on the phoneBroadcast channel, while the one-argument
		// sendStringToPhone targets tvBroadcast.
		addStringListener("phoneBroadcast", listener);
	}

	//generic
	public void addStringListener(String listen_string, StringListener listener)
	{
		// A null channel name is rejected with the same not-ready message.
		if(mSeldaNixTvBridgeProxy == null || listen_string == null)
		{
			Log.e(TAG, "addStringListener(): SeldaNixTvBridgeProxy is not ready yet");
			return;
		}

		mSeldaNixTvBridgeProxy.addStringListener(listen_string, listener);
	}

	public void setSensorListener(SensorListener listener)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "setSensorListener(): SeldaNixTvBridgeProxy is not ready yet");
			return;
		}

		mSeldaNixTvBridgeProxy.setSensorListener(listener);
	}

	public void setForceCloseActivityEventListener(ForceCloseActivityEventListener listener)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "setForceCloseActivityEventListener(): SeldaNixTvBridgeProxy is not ready yet");
			return;
		}

		mSeldaNixTvBridgeProxy.setForceCloseActivityEventListener(listener);
	}

	public void addPhoneConnectListener(PhoneConnectListener listener)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "addPhoneConnectListener(): SeldaNixTvBridgeProxy is not ready yet");
			return;
		}

		mSeldaNixTvBridgeProxy.addPhoneConnectListener(listener);
	}

	public void sendStringToPhone(String message)
	{
		sendStringToPhone("tvBroadcast", message);
	}

	public void sendStringToPhone(String target_name, String message)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "sendStringToPhone(): SeldaNixTvBridgeProxy is not ready yet");
			return;
		}

		mSeldaNixTvBridgeProxy.sendStringToPhone(target_name, message);
	}

	//Thsoe events can be consumed by native Activity
	public void setKeyboardEventFlag(boolean enable)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "setKeyboardEventFlag(): SeldaNixTvBridgeProxy is not ready yet");
			return;
		}

		mSeldaNixTvBridgeProxy.setKeyboardEventFlag(enable);
	}

	//Thsoe events can be consumed by native Activity
	public void setTouchEventFlag(boolean enable)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "setTouchEventFlag(): SeldaNixTvBridgeProxy is not ready yet");
			return;
		}

		mSeldaNixTvBridgeProxy.setTouchEventFlag(enable);
	}

	/**
	 * Maps create, start, resume, pause, stop and destroy onto ConstGlobal codes; any other
	 * string, including different case, is logged and dropped. The proxy check comes first, and
	 * after it the string must not be null, since equals is called on it.
	 */
	public void notifyActivityStateChangeWithString(String new_state_string)
	{
		if(mSeldaNixTvBridgeProxy == null) return;

		int new_state = -1;
		if(new_state_string.equals("create")) new_state = ConstGlobal.ActivityState.CREATED;
		else if(new_state_string.equals("start")) new_state = ConstGlobal.ActivityState.STARTED;
		else if(new_state_string.equals("resume")) new_state = ConstGlobal.ActivityState.RESUMED;
		else if(new_state_string.equals("pause")) new_state = ConstGlobal.ActivityState.PAUSED;
		else if(new_state_string.equals("stop")) new_state = ConstGlobal.ActivityState.STOPPED;
		else if(new_state_string.equals("destroy")) new_state = ConstGlobal.ActivityState.DESTROYED;
		else
		{
			Log.e(TAG, "Unknown activity state string: state="+ new_state_string);
			return;
		}

		mSeldaNixTvBridgeProxy.notifyActivityStateChange(new_state);
	}

	//new_state is one of ConstGlobal.ActivityState
	public void notifyActivityStateChange(int new_state)
	{
		if(mSeldaNixTvBridgeProxy == null) return;
		mSeldaNixTvBridgeProxy.notifyActivityStateChange(new_state);
	}

	public String getPhoneDevName()
	{
		// Returns UNKNOWN until the proxy exists.
		if(mSeldaNixTvBridgeProxy == null) return "UNKNOWN";

		return mSeldaNixTvBridgeProxy.getPhoneDevName();
	}

	//normal function
	public void setActivityReadyStatusDelayed()
	{
		if(mSeldaNixTvBridgeProxy == null) return;

		mSeldaNixTvBridgeProxy.setActivityReadyStatusDelayed();
	}

	//normal function
	public void notifyActivityReady()
	{
		if(mSeldaNixTvBridgeProxy == null) return;

		mSeldaNixTvBridgeProxy.notifyActivityReady();
	}

	//normal function
	public void indicateActivitySwitching()
	{
		if(mSeldaNixTvBridgeProxy == null) return;

		mSeldaNixTvBridgeProxy.indicateActivitySwitching();
	}

	public void indicateActivityShutDownWithoutCrash()
	{
		if(mSeldaNixTvBridgeProxy == null) return;

		mSeldaNixTvBridgeProxy.indicateActivityShutDownWithoutCrash();
	}

	public void changeControlPage(ControlPageSetting page_setting)
	{
		if(mSeldaNixTvBridgeProxy == null) return;

		// The setting is stored only when the proxy exists, so a change made before loading is
		// neither kept nor applied.
		mControlPageSetting = page_setting; //must keep
		mSeldaNixTvBridgeProxy.changeControlPage(page_setting);
	}

	public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url)
	{
		if(mSeldaNixTvBridgeProxy == null) return;

		mSeldaNixTvBridgeProxy.indicateSwitchingToMainGame(time_ms_to_keep_launcher_control_url);
	}

	public void showPhoneIntroduce()
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "showPhoneIntroduce(): mSeldaNixTvBridgeProxy not ready");
			return;
		}

		mSeldaNixTvBridgeProxy.showPhoneIntroduce();
	}

	public void hidePhoneIntroduce()
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "hidePhoneIntroduce(): mSeldaNixTvBridgeProxy not ready");
			return;
		}

		mSeldaNixTvBridgeProxy.hidePhoneIntroduce();
	}

	public void downloadFile(String download_url, String suggest_file_name, String move_to_folder,
		DownloadStatusListener listener, int speed_limit_kbs, int thread_max, boolean renew)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "downloadFile(): SeldaNixTvBridgeProxy is not ready yet");
			return;
		}

		// Packs the arguments into one JSON string; listener and renew are passed alongside it.
		// For example, speed 512 and 3 threads with a null folder give speed_limit_kbs 512,
		// thread_max 3 and move_to_folder NO_MOVE.
		JSONObject setting_json;
		String setting_str = null;

		try
		{
			setting_json = new JSONObject();
			setting_json.put("download_url", download_url);
			setting_json.put("suggest_file_name", suggest_file_name);
			setting_json.put("speed_limit_kbs", speed_limit_kbs);
			setting_json.put("thread_max", thread_max);

			if(move_to_folder != null)
			{
				setting_json.put("move_to_folder", move_to_folder);
			}
			else
			{
				setting_json.put("move_to_folder", "NO_MOVE");
			}

			setting_str = setting_json.toString();
		}
		catch (JSONException e)
		{
			Log.e(TAG, "downloadFile(): JSON error");
			return;
		}

		mSeldaNixTvBridgeProxy.downloadFile(setting_str, listener, renew);
	}

	public void installWebFile(String download_url, String apk_file_name, int speed_limit_kbs,
		int thread_max, boolean renew)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "installWebFile(): SeldaNixTvBridgeProxy is not ready yet");
			return;
		}

		// Same JSON layout as downloadFile except that there is no move_to_folder entry; the file
		// name goes under suggest_file_name.
		JSONObject setting_json;
		String settings_str = null;

		try
		{
			setting_json = new JSONObject();
			setting_json.put("download_url", download_url);
			setting_json.put("suggest_file_name", apk_file_name);
			setting_json.put("speed_limit_kbs", speed_limit_kbs);
			setting_json.put("thread_max", thread_max);
			settings_str = setting_json.toString();
		}
		catch (JSONException e)
		{
			Log.e(TAG, "installWebFile(): JSON error");
			return;
		}

		mSeldaNixTvBridgeProxy.installWebFile(settings_str, renew);
	}

	//lib info of the local dex in json form, "{}" if not available yet
	public String getLibInfo()
	{
		if(mLocalDexLibInfo == null) return "{}";

		return mLocalDexLibInfo.getLibInfoJson();
	}

	public String getServiceVerName()
	{
		String ver_name = "0.0.0.0";
		if(mLocalDexLibInfo != null)
		{
			//may null pointer
			String lib_info_string = mLocalDexLibInfo.getLibInfoJson();
			JSONObject lib_info_json;
			try {
				lib_info_json = new JSONObject(lib_info_string);
				ver_name = lib_info_json.getString("VersionName");
			} catch (JSONException e) {
				Log.e(TAG, "getServiceVerName(): JSON error");
			}
		}
		return ver_name;
	}

	//param1: game name
	//param2: client URL for guest players, must not be NULL
	//param3: advanced configs in json form, by default can be NULL
	public void enableMultiPlayers(String game_name, String client_url, String json_params)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.e(TAG, "enableMultiPlayers(): SeldaNixTvBridgeProxy is not ready yet");
			return;
		}

		if(client_url == null || game_name == null)
		{
			Log.e(TAG, "enableMultiPlayers(): client_url is NULL, game_name is NULL");
			return;
		}

		// A null json_params becomes an empty object string; a null game_name or client_url has
		// already aborted the call.
		if(json_params == null) json_params = "{}";
		mSeldaNixTvBridgeProxy.enableMultiPlayers(game_name, client_url, json_params);
	}

	public void disableMultiPlayers()
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.w(TAG, "disableMultiPlayers(): mSeldaNixTvBridgeProxy is not ready");
			return;
		}

		mSeldaNixTvBridgeProxy.disableMultiPlayers();
	}

	//do auto start boot
	public void setAppAutoBootup(boolean do_auto_bootup)
	{
		if(mSeldaNixTvBridgeProxy == null)
		{
			Log.w(TAG, "setAppAutoBootup(): mSeldaNixTvBridgeProxy is not ready");
			return;
		}

		// The local preference is written before the proxy call, but only when the proxy exists;
		// changeSelfServiceAutoBootup called directly writes it regardless.
		changeSelfServiceAutoBootup(do_auto_bootup);
		mSeldaNixTvBridgeProxy.setAppAutoBootup(do_auto_bootup);
	}

	public void changeSelfServiceAutoBootup(boolean do_auto_bootup)
	{
		String store_name = "service_auto_bootup";
		// Stores the flag under the key bootup in the private service_auto_bootup preferences of
		// the application context; apply writes it in the background.
		SharedPreferences settings = mContext.getApplicationContext().getSharedPreferences(store_name,
			Context.MODE_PRIVATE);
		settings.edit().putBoolean("bootup", do_auto_bootup).apply();
	}

	/*
	* Multi-Process is not supported, use service instead to make it remote
	*/
	public static SeldaNixTvBridgeClient getInstance(Context ctx)
	{
		// Matches on identity with the context passed at creation, so an activity client is found
		// only with that same Activity object and not its application context; returns null if
		// none matches.
		return getSeldaNixTvBridgeClientHasSameContext(ctx);
	}

	public SeldaNixTvBridgeProxy getLoadedBridgeProxy()
	{
		// Returns the proxy only after the first load has finished, so a proxy that exists but has
		// not been initialised stays hidden.
		return (mSeldaNixTvBridgeProxy != null && mIsBridgeLoaded) ? mSeldaNixTvBridgeProxy : null;
	}

	public void disableSdkAutoUpdate()
	{
		mDisableSdkAutoUpdate = true;
	}

	private void initServiceIntent()
	{
		// Builds the action intent and pins it to the package that SeldaNixPackageInfo picks. With
		// no hall found, the intent stays implicit and the bind runnable skips binding.
		mCastLinkerServiceIntent = new Intent("seldanix.service.Link_service");

		ApplicationInfo best_service_container = SeldaNixPackageInfo.getValidSeldaNixHall(mContext);
		if(best_service_container != null)
		{
			Log.d(TAG, "initServiceIntent(): change intent to"+ best_service_container.packageName);
			mCastLinkerServiceIntent.setPackage(best_service_container.packageName);
		}
	}

	private void syncDexFileAndStartBridge()
	{
		// Copied before the thread starts, so a later disconnect that nulls mService does not
		// change which service this sync talks to.
		final ICastLinkerServiceProxy service_handler = mService;
		new Thread(new Runnable()
		{
			public void run()
			{
				synchronized(mBridgeLocker)
				{
					// startBridge runs only when syncDexFile returns true; false means either
					// there was no service or the service is being killed so it can load the new
					// library.
					if(syncDexFile(service_handler))
					{
						startBridge(service_handler);
					}
				}
			}
		}).start();
	}

	private boolean syncDexFile(ICastLinkerServiceProxy service_handler)
	{
		if(service_handler == null)
		{
			return false;
		}

		try
		{
			// Both sides describe their library as JSON, with VersionCode as a numeric string and
			// LibFileMD5. A parse failure leaves every field not yet read at 0 or the text 0. For
			// example, if the service JSON fails to parse, both codes stay 0, so the no-copy
			// branch is taken.
			final String client_json_str = mLocalDexLibInfo.getLibInfoJson();
			final String service_json_str = service_handler.getDynamicLibraryFileInfo();
			Log.i(TAG, "syncDexFile(): local lib dex info="+ client_json_str);
			Log.i(TAG, "syncDexFile(): remote lib dex info="+ service_json_str);

			final JSONObject client_info_json;
			final JSONObject service_info_json;
			int client_vercode = 0;
			int service_vercode = 0;
			String client_md5 = "0";
			String service_md5 = "0";

			try
			{
				client_info_json = new JSONObject(client_json_str);
				service_info_json = new JSONObject(service_json_str);
				client_vercode = Integer.parseInt(client_info_json.getString("VersionCode"));
				service_vercode = Integer.parseInt(service_info_json.getString("VersionCode"));
				client_md5 = client_info_json.getString("LibFileMD5");
				service_md5 = service_info_json.getString("LibFileMD5");

				if(service_info_json.has("PacakgeName"))
				{
					service_info_json.getString("PacakgeName");
				}
			}
			catch (JSONException e)
			{
				Log.e(TAG, "syncDexFile(): JSON error");
			}

			//no dex sync for market code 1212
			if(client_vercode == service_vercode || CurrentAppVersion.getMarketCode(mContext) == 1212)
			{
				if(!client_md5.equals(service_md5))
				{
					Log.e(TAG, "syncDexFile(): version code is same but MD5 is different, may connect with debug service");
				}
			}
			else
			{
				// Codes below 5000 outrank the others: if only one side is below 5000, that side's
				// library wins; otherwise the higher code wins. Client 4200 against service 4100
				// copies to the service, client 6000 against 4100 copies from the service, and
				// client 6001 against 6000 copies to the service.
				boolean client_to_service = false;

				if(isNotDebugVersion(client_vercode) || isNotDebugVersion(service_vercode))
				{
					if(isNotDebugVersion(client_vercode) == false)
					{
						client_to_service = false;
					}
					else if(isNotDebugVersion(service_vercode) == false)
					{
						client_to_service = true;
					}
					else if(client_vercode > service_vercode)
					{
						client_to_service = true;
					}
					else
					{
						client_to_service = false;
					}
				}
				else if(client_vercode > service_vercode)
				{
					client_to_service = true;
				}

				if(client_to_service == true)
				{
					Log.i(TAG, "syncDexFile(): copyDexFileToService");
					copyDexFileToService(service_handler, client_md5);

					if(service_handler.isDynamicLibraryLoaded())
					{
						//the service already loaded the old dex,
						//we have to kill and reboot the service to take the update
						killAndReconnectService();
						// Returning false skips startBridge for this connection; the rebind
						// scheduled by the kill task starts a fresh sync.
						return false;
					}
				}
				else
				{
					Log.i(TAG, "syncDexFile(): copyDexFileFromService");
					copyDexFileFromService(service_handler, service_md5);
					// The local info is replaced with the service's JSON, so later comparisons and
					// getLibInfo report the copied version.
					mLocalDexLibInfo.overrideLibInfo(service_json_str);

					if(mSeldaNixTvBridgeProxy != null)
					{
						Log.e(TAG, "syncDexFile(): Oh my god, loaded dex is changed, need to restart activity, but how?...");
					}
				}
			}

			// Reached on both the no-copy path and the copy-from-service path; startBridge calls
			// loadLibrary again afterwards.
			service_handler.loadLibrary();
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "syncDexFile(): RemoteException");
		}

		//if everything is ok
		return true;
	}

	/**
	 * Runs on the worker thread that holds mBridgeLocker. The proxy is created once, with
	 * mStartBridgeCallback as its ready callback; on reconnects, when the bridge has already
	 * loaded, that callback is posted directly so mirroring restarts with the new service.
	 */
	private void startBridge(ICastLinkerServiceProxy service_handler)
	{
		if(service_handler == null)
		{
			Log.e(TAG, "startBridge(): service handler is null");
			return;
		}

		try
		{
			service_handler.loadLibrary();
		}
		catch(RemoteException e)
		{
			Log.e(TAG, "startBridge(): loadLibrary failed", e);
		}

		if(mSeldaNixTvBridgeProxy == null)
		{
			mSeldaNixTvBridgeProxy = new SeldaNixTvBridgeProxy(mContext, mLocalDexLibInfo,
				mContentPairId, mStartBridgeCallback);
		}

		if(mIsBridgeLoaded == true)
		{
			mMainThreadHandler.post(mStartBridgeCallback);
		}
	}

	private void endBridge()
	{
		// Does nothing before the first load, while mSeldaNixTvBridgeProxy may still be null.
		if(mIsBridgeLoaded == true)
		{
			mSeldaNixTvBridgeProxy.endBridge();
		}
	}

	private static SeldaNixTvBridgeClient getSeldaNixTvBridgeClientHasSameContext(Context ctx)
	{
		// Scans a snapshot of the keys; when several clients share one context, the first match in
		// HashMap order is returned.
		Object[] keys_list = mSeldaNixTvBridgeClientInProcess.keySet().toArray();
		SeldaNixTvBridgeClient client = null;
		for(int i = 0; i < keys_list.length; i++)
		{
			client = mSeldaNixTvBridgeClientInProcess.get(keys_list[i]);
			if(client != null && client.mContext == ctx)
			{
				return client;
			}
		}

		return null;
	}

	/**
	 * Chunk size in bytes used in both copy directions.
	 */
	static final int DATA_BLOCK = 16384;
	/**
	 * Streams the local library to a staging path on the service, closes the remote file, then
	 * asks the service to swap it in using the local MD5. swapDexFile is requested after cleanup
	 * whatever the outcome of the stream.
	 */
	private void copyDexFileToService(ICastLinkerServiceProxy service_handler, String local_dex_md5)
	{
		File f = new File(mLocalDexLibInfo.getLibPath());
		String remote_file_token = null;
		FileInputStream is = null;
		
		try
		{
			remote_file_token = service_handler.openRemoteFile("/dex/seldanix_sdk_core_server.dex_new");
			is = new FileInputStream(f);
			
			boolean end = false;
			byte[] buf = new byte[DATA_BLOCK];
			do
			{
				int numread = 0;
				// Fills the buffer unless the file ends first, so every transfer except the last
				// carries exactly 16384 bytes. A 40000-byte file goes out as 16384, 16384 and
				// 7232; a 32768-byte file ends with an extra call carrying 0 bytes.
				while(numread < buf.length)
				{
					int readed = is.read(buf, numread, buf.length - numread);
					if (readed == -1)
					{
						// Reached the end of the file
						end = true;
						break;
					}
					else
					{
						numread += readed;
					}
				}
				
				service_handler.transFileData(remote_file_token, buf, 0, numread);
			}
			while(!end);
		}
		catch(IOException io_error)
		{
			Log.e(TAG, "copyDexFileToService: IO error ");
		}
		catch(Exception lang_error)
		{
			Log.e(TAG, "copyDexFileToService: lang error ");
		}
		finally
		{
			// Closes the remote token before the local stream; either may be null if opening
			// failed.
			if(remote_file_token != null)
			{
				try
				{
					service_handler.closeRemoteFile(remote_file_token);
				}
				catch(RemoteException e)
				{
					Log.e(TAG, "copyDexFileToService: closeRemoteFile RemoteException");
				}
			}
			
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(IOException io_error)
				{
					Log.e(TAG, "copyDexFileToService: IO error when close input stream");
				}
			}
		}

		try
		{
			service_handler.swapDexFile(local_dex_md5);
		}
		catch(RemoteException e)
		{
			Log.e(TAG, "copyDexFileToService: swapDexFile RemoteException");
		}
	}

	/**
	 * Downloads the service's library into a _new file beside the local one and replaces the local
	 * file only when the downloaded MD5 equals remote_dex_md5. Otherwise the old file stays and
	 * the _new file is left on disk.
	 */
	private void copyDexFileFromService(ICastLinkerServiceProxy service_handler, String remote_dex_md5)
	{
		String remote_file_token = null;
		File f = new File(mLocalDexLibInfo.getLibPath()+ "_new");
		FileOutputStream os = null;
		boolean end = false;
		
		try
		{
			remote_file_token = service_handler.openRemoteFile("/dex/seldanix_sdk_core_server.dex");
			os = new FileOutputStream(f);
			
			byte[] buf = new byte[DATA_BLOCK];
			do
			{
				int numread = 0;
				while(numread < buf.length)
				{
					// Same fill loop as the upload, with the service's readFileData returning -1
					// at end of file.
					int readed = service_handler.readFileData(remote_file_token,
						buf, numread, buf.length - numread);
					if (readed == -1)
					{
						// Reached the end of the file
						end = true;
						break;
					}
					else
					{
						numread += readed;
					}
				}
				
				os.write(buf, 0, numread);
			}
			while(!end);
			
			os.flush();
		}
		catch(IOException io_error)
		{
			Log.e(TAG, "copyDexFileFromService: IO error ");
		}
		catch(Exception lang_error)
		{
			Log.e(TAG, "copyDexFileFromService: lang error ");
		}
		finally
		{
			if(remote_file_token != null)
			{
				try
				{
					service_handler.closeRemoteFile(remote_file_token);
				}
				catch(RemoteException e)
				{
					Log.e(TAG, "copyDexFileFromService: RemoteException");
				}
			}
			
			if(os != null)
			{
				try
				{
					os.close();
				}
				catch(IOException io_error)
				{
					Log.e(TAG, "copyDexFileFromService: IO error when close output stream");
				}
			}
		}
		
		// The checksum is taken after the stream is closed, so it covers every written byte.
		String new_dex_md5 = MathProxy.getFileMd5(mLocalDexLibInfo.getLibPath()+ "_new");
		if(new_dex_md5.equals(remote_dex_md5) == true)
		{
			//replace the old dex with the downloaded one
			File old_dex_file = new File(mLocalDexLibInfo.getLibPath());
			// The old file is deleted first and then replaced by renaming the verified download.
			old_dex_file.delete();
			f.renameTo(old_dex_file);
		}
		else
		{
			Log.e(TAG, "copyDexFileFromService(): not swapped");
		}
	}

	/**
	 * Tracks only mActivity. Start, resume, pause and stop update mActivityState, and its
	 * destruction disconnects, removes this client from the map and unregisters the callback.
	 */
	private Application.ActivityLifecycleCallbacks mActivityLifecycleCallback = new Application.ActivityLifecycleCallbacks()
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
	    public void onActivityDestroyed(Activity activity)
		{
			if(mActivity != activity)
			{
				//this will ignore other activitys
				Log.i(TAG, "onActivityDestroyed(): other activity");
			}
			else
			{
				Log.d(TAG, "onActivityDestroyed activity="+ activity +" do disconnect from service");
				disconnectFromService();
				// The identity check keeps a newer client that reused the same content pair id in
				// the map.
				if(mSeldaNixTvBridgeClientInProcess.get(mContentPairId) == SeldaNixTvBridgeClient.this)
				{
					mSeldaNixTvBridgeClientInProcess.remove(mContentPairId);
				}
				mApplication.unregisterActivityLifecycleCallbacks(this);
			}
		}

		@Override
	    public void onActivityPaused(Activity activity)
	    {
			if(activity == mActivity) mActivityState = ConstGlobal.ActivityState.PAUSED;
	    }

		@Override
		public void onActivityResumed(Activity activity)
		{
			if(activity == mActivity) mActivityState = ConstGlobal.ActivityState.RESUMED;
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			if(activity == mActivity) mActivityState = ConstGlobal.ActivityState.STARTED;
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			if(activity == mActivity) mActivityState = ConstGlobal.ActivityState.STOPPED;
		}

	};

	private void registerActivityLifecycleListener(Application application)
	{
	    Log.i(TAG, "do registerActivityLifecycleListener");
		// Unregistering first keeps a repeated call from registering the same callback twice.
		application.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallback);
		application.registerActivityLifecycleCallbacks(mActivityLifecycleCallback);
	}

	/**
	 * Runs on the main thread even when requested from the sync worker. It asks the service to
	 * kill itself, unbinds, clears mService and, if reconnection is on, schedules a rebind 500 ms
	 * later.
	 */
	private Runnable killAndReconnectServiceTask = new Runnable()
	{
		@Override
		public void run()
		{
			if(mService != null)
			{
				try
				{
					mService.killService();
					mContext.unbindService(mServiceConnectionImpl);
				}
				catch (Exception e)
				{
					Log.e(TAG, "syncDexFile(): killService Exception");
				}

				// Cleared even if killService or unbind threw, so the bind runnable will open a
				// new connection and onServiceDisconnected will not act again.
				mService = null;
			}

			//reconnect
			if(mDoReconnectService)
			{
				mMainThreadHandler.postDelayed(mBindToCastLinkerServer, 500);
			}
		}
	};

	private void killAndReconnectService()
	{
		// Removing before posting merges several requests made before the task runs into a single
		// kill.
		mMainThreadHandler.removeCallbacks(killAndReconnectServiceTask);
		mMainThreadHandler.post(killAndReconnectServiceTask);
	}

	private boolean isNotDebugVersion(int ver_code)
	{
		// Codes below 5000 count as not debug in syncDexFile's direction choice; 5000 itself
		// counts as debug.
		return ver_code < 5000;
	}
};
