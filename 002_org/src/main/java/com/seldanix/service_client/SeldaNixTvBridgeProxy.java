/*
 * Loads the core bridge class through a DexClassLoader over the synced dex file and forwards the
 * client's calls to one instance of it. The calls must come in order: the constructor loads the
 * class and posts on_loaded, then one of the two SeldaNixTvBridge methods builds the instance by
 * reflection. Only after that may other methods run, since each dereferences mBridge. Listener
 * methods wrap each client listener in the core's listener type, so the core only sees its own
 * types.
 */
package com.seldanix.service_client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import dalvik.system.DexClassLoader;

import org.chromium.content.browser.service_public.ActivityLifeStatusClientSite;
import org.chromium.content.browser.service_public.SeldaNixTvBridge;

/**
 * Loads the SDK core (SeldaNixTvBridge) from the synced dex and turns the client's calls and
 * listeners into the core's. The loader asks its parent first, so where the app carries the core
 * itself (as here) that class is used.
 */
public class SeldaNixTvBridgeProxy
{
	private final static String TAG = "SeldaNixTvBridgeProxy";
	private final static String CORE_BRIDGE_CLASS = "org.chromium.content.browser.service_public.SeldaNixTvBridge";

	private Class<?> mBridgeClass = null;
	private SeldaNixTvBridge mBridge = null;
	private MainServiceBridge mMainServiceBridge = null;

	//on_loaded runs on the main thread once the core class is loaded
	public SeldaNixTvBridgeProxy(Context ctx, LocalDexLibInfo lib_info, String content_pair_id, Runnable on_loaded)
	{
		try
		{
			// Optimized dex output goes to a private folder, which getDir creates if it is
			// missing.
			String opt_dir = ctx.getDir("sdk_core_opt", Context.MODE_PRIVATE).getAbsolutePath();
			// The null library path means no native library folder is searched for classes from
			// this dex.
			DexClassLoader loader = new DexClassLoader(lib_info.getLibPath(), opt_dir, null, ctx.getClassLoader());
			mBridgeClass = loader.loadClass(CORE_BRIDGE_CLASS);
			Log.i(TAG, "SeldaNixTvBridgeProxy(): core loaded for "+ content_pair_id);
		}
		catch(ClassNotFoundException e)
		{
			// On this path, on_loaded never runs and mBridgeClass stays null. Either
			// SeldaNixTvBridge method would then end in IllegalStateException.
			Log.e(TAG, "SeldaNixTvBridgeProxy(): no core in "+ lib_info.getLibPath());
			return;
		}
		// Posted even when the constructor runs on the main thread, so on_loaded always runs after
		// the constructor has returned.
		new Handler(Looper.getMainLooper()).post(on_loaded);
	}

	public void SeldaNixTvBridge(Application application, Activity activity, String content_pair_id,
		SeldaNixTvBridgeClient.ControlPageSetting setting)
	{
		try
		{
			// Looks up the constructor by its exact parameter types. Any reflection failure,
			// including one thrown inside the core's constructor, becomes an IllegalStateException
			// that keeps the cause.
			mBridge = (SeldaNixTvBridge)mBridgeClass.getConstructor(Application.class, Activity.class,
				String.class, SeldaNixTvBridge.ControlPageSetting.class)
				.newInstance(application, activity, content_pair_id, toCoreSetting(setting));
		}
		catch(Exception e)
		{
			throw new IllegalStateException("SeldaNixTvBridge(): can't create the core bridge", e);
		}
	}

	public void SeldaNixTvBridge(Context ctx, String content_pair_id, SeldaNixTvBridgeClient.ControlPageSetting setting)
	{
		try
		{
			mBridge = (SeldaNixTvBridge)mBridgeClass.getConstructor(Context.class, String.class,
				SeldaNixTvBridge.ControlPageSetting.class).newInstance(ctx, content_pair_id, toCoreSetting(setting));
		}
		catch(Exception e)
		{
			throw new IllegalStateException("SeldaNixTvBridge(): can't create the core bridge", e);
		}
	}

	private static SeldaNixTvBridge.ControlPageSetting toCoreSetting(SeldaNixTvBridgeClient.ControlPageSetting setting)
	{
		// Null stays null; otherwise url and config are copied into the core's own setting type.
		if(setting == null) return null;
		return new SeldaNixTvBridge.ControlPageSetting(setting.getUrl(), setting.getConfig());
	}

	public void setActivityState(int state)
	{
		mBridge.setClientActivityState(state);
	}

	public void disableSdkAutoUpdate()
	{
		mBridge.disableSdkAutoUpdate();
	}

	public void startBridge(IBinder cast_linker_service)
	{
		mBridge.startBridge(cast_linker_service);
	}

	public void endBridge()
	{
		mBridge.endBridge();
	}

	public void setMainServiceBridge(MainServiceBridge main_service_bridge)
	{
		mMainServiceBridge = main_service_bridge;
	}

	public boolean isPhoneConnected()
	{
		return mBridge.isPhoneConnected();
	}

	/**
	 * Doesn't use mBridge, so it works before the bridge is built; a null activity gives null.
	 */
	public WebViewProxy createWebView(Activity host_activity)
	{
		return host_activity != null ? new WebViewProxy(host_activity) : null;
	}

	public void addStringListener(String listen_string, final SeldaNixTvBridgeClient.StringListener listener)
	{
		mBridge.addStringListener(listen_string, new SeldaNixTvBridge.StringListener()
		{
			@Override
			public void onStringEvent(String context, String new_string)
			{
				listener.onStringEvent(context, new_string);
			}
		});
	}

	public void setSensorListener(final SeldaNixTvBridgeClient.SensorListener listener)
	{
		// A null client listener is passed on as null rather than wrapped; the other setters below
		// do the same.
		mBridge.setSensorListener(listener == null ? null : new SeldaNixTvBridge.SensorListener()
		{
			@Override
			public void onSensorEvent(int type, long timestamp, float[] values)
			{
				listener.onSensorEvent(type, timestamp, values);
			}
		});
	}

	public void setForceCloseActivityEventListener(final SeldaNixTvBridgeClient.ForceCloseActivityEventListener listener)
	{
		mBridge.setForceCloseListener(listener == null ? null : new ActivityLifeStatusClientSite.ForceCloseListener()
		{
			@Override
			public boolean onForceClose()
			{
				return listener.onForceCloseActivity();
			}
		});
	}

	public void addPhoneConnectListener(final SeldaNixTvBridgeClient.PhoneConnectListener listener)
	{
		mBridge.addPhoneConnectListener(new SeldaNixTvBridge.PhoneConnectListener()
		{
			@Override
			public void onConnected()
			{
				listener.onConnected();
			}

			@Override
			public void onDisconnect()
			{
				listener.onDisconnect();
			}
		});
	}

	public void sendStringToPhone(String target_name, String message)
	{
		mBridge.sendStringToPhone(target_name, message);
	}

	public void setKeyboardEventFlag(boolean enable)
	{
		mBridge.setKeyboardEventFlag(enable);
	}

	public void setTouchEventFlag(boolean enable)
	{
		mBridge.setTouchEventFlag(enable);
	}

	//client states are the core's, plus LOST: an activity lost is reported as destroyed
	public void notifyActivityStateChange(int new_state)
	{
		// For example, LOST reaches the core as DESTROYED, so the core is never sent LOST; every
		// other state goes through unchanged.
		if(new_state == SeldaNixTvBridgeClient.ConstGlobal.ActivityState.LOST)
		{
			new_state = SeldaNixTvBridgeClient.ConstGlobal.ActivityState.DESTROYED;
		}
		mBridge.notifyActivityStateChange(new_state);
	}

	public String getPhoneDevName()
	{
		return mBridge.getPhoneDevName();
	}

	public void setActivityReadyStatusDelayed()
	{
		mBridge.setActivityReadyStatusDelayed();
	}

	public void notifyActivityReady()
	{
		mBridge.notifyActivityReady();
	}

	public void indicateActivitySwitching()
	{
		mBridge.indicateActivitySwitching();
	}

	public void indicateActivityShutDownWithoutCrash()
	{
		mBridge.indicateActivityShutDownWithoutCrash();
	}

	public void changeControlPage(SeldaNixTvBridgeClient.ControlPageSetting setting)
	{
		mBridge.changeControlPage(toCoreSetting(setting));
	}

	public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url)
	{
		mBridge.indicateSwitchingToMainGame(time_ms_to_keep_launcher_control_url);
	}

	public void showPhoneIntroduce()
	{
		mBridge.showPhoneIntroduce();
	}

	public void hidePhoneIntroduce()
	{
		mBridge.hidePhoneIntroduce();
	}

	public void downloadFile(String setting_json, final SeldaNixTvBridgeClient.DownloadStatusListener listener, boolean renew)
	{
		// Progress, finish and failure events are relayed to the client listener with their values
		// unchanged, and renew goes to the core as given.
		mBridge.downloadFile(setting_json, listener == null ? null : new SeldaNixTvBridge.DownloadStatusListener()
		{
			@Override
			public void onProgressUpdate(double percent)
			{
				listener.onProgressUpdate(percent);
			}

			@Override
			public void onFinished()
			{
				listener.onFinished();
			}

			@Override
			public void onFailed(int error_code)
			{
				listener.onFailed(error_code);
			}
		}, renew);
	}

	public void installWebFile(String setting_json, boolean renew)
	{
		mBridge.installWebFile(setting_json, renew);
	}

	public void enableMultiPlayers(String game_name, String client_url, String json_params)
	{
		mBridge.enableMultiPlayers(game_name, client_url, json_params);
	}

	public void disableMultiPlayers()
	{
		mBridge.disableMultiPlayers();
	}

	public void setAppAutoBootup(boolean do_auto_bootup)
	{
		mBridge.setAppAutoBootup(do_auto_bootup);
	}
}
