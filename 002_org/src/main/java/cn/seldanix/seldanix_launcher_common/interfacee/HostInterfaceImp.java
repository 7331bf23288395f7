/*
 * Answers host calls from the plugin side. onQuery and onCommand dispatch on numeric codes and
 * return 0 when a code is handled and -1 otherwise; onMessage handles no codes. The splash-screen
 * and exit calls forward to the current launcher activity, taken from a static getter, and do
 * nothing when it is null. updateDoneNotify shows a fatal dialog for code -2; for any other code
 * it starts the dyload activity on the UI thread and keeps the returned intent in a static field.
 */
package cn.seldanix.seldanix_launcher_common.interfacee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import cn.seldanix.launcher.multiplets.CommonInterfaceCode;
import cn.seldanix.launcher.multiplets.LauncherConstants;
import cn.seldanix.seldanix_launcher_common.SeldaNixLauncherActivity;

import com.talvadex.dynamicload.internal.DLIntent;
import com.talvadex.dynamicload.sample.docommon.CommonInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.HostInterface;

/**
 * 对插件外部（Host）接口
 */
public class HostInterfaceImp implements HostInterface {
	private static final String TAG = "HostInterfaceImp";
	/**
	 * Null until updateDoneNotify's UI-thread task has run; it is then overwritten on each such
	 * call.
	 */
	static DLIntent mDyloadIntent = null;

	@Override
	public int onQuery(int querycode, StringBuffer result) {
		// Stays -1 for any code not matched below.
		int err_code = -1;
		switch (querycode) {
		case CommonInterfaceCode.LAUNCHER_QUERYCODE_GetLauncherTimeStamp:
			// The result is an empty string when no launcher activity exists.
			CommonInterfaceManager.setResult(result, getLaunchTimeStamp());
			err_code = 0;
			break;

		default:
			Log.e(TAG, "Unprocessed HostInterfaceImp::onQuery(" + querycode
					+ ", " + result + ")");
			break;
		}

		return err_code;
	}

	@Override
	public int onCommand(int cmdcode, String command) {
		Log.d(TAG, "DiffUpdateInterfaceImp::onCommand(" + cmdcode + ", "
				+ command + ")");
		int err_code = -1;
		switch (cmdcode) {
		case CommonInterfaceCode.LAUNCHER_CMDCODE_ClearSplashScreenFlag:
			clearSplashScreenFlag();
			err_code = 0;
			break;

		default:
			Log.e(TAG, "Unprocessed HostInterfaceImp::onCommand(" + cmdcode
					+ ", " + command + ")");
			break;
		}

		return err_code;
	}

	@Override
	public void onMessage(int msgcode, String message) {
		// Every message is only logged; none is acted on.
		Log.e(TAG, "Unprocessed HostInterfaceImp::onMessage(" + msgcode + ", "
				+ message + ")");
	}

	@Override
	public void updateDoneNotify(final Context context, final int notify_code,
			final String libs_path) {
		// -2: 加载库失败
		if (notify_code == -2) {
			// Code -2 only shows this dialog; no plugin activity is started.
			new AlertDialog.Builder(context).setTitle("Fatal")
					.setMessage("Fatal: Can't load libraries !").show();
		} else {
			// runOnUiThread needs an Activity, so any other context is logged and nothing is
			// started.
			if (!(context instanceof Activity)) {
				Log.e(TAG, "invalid argument for context.");
				return;
			}

			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mDyloadIntent = LauncherConstants.startDyloadActivity(
							context, libs_path);
					Log.e(TAG, "updateDoneNotify startDyloadActivity finish");
				}
			});

			// Logged right after posting, so the posted task may not have run yet.
			Log.e(TAG, "updateDoneNotify() finish");
		}
	}

	@Override
	public void purgeExitNotify() {
		SeldaNixLauncherActivity launcher_activity = SeldaNixLauncherActivity
				.getLauncherActivity();
		if (launcher_activity != null) {
			// Finishing the launcher activity is the whole exit response; nothing happens if none
			// is registered.
			launcher_activity.finish();
		}
	}

	@Override
	public void openSplashScreen() {
		SeldaNixLauncherActivity launcher_activity = SeldaNixLauncherActivity
				.getLauncherActivity();
		if (launcher_activity != null) {
			launcher_activity.openSplashScreen();
		}
	}

	@Override
	public void closeSplashScreen() {
		SeldaNixLauncherActivity launcher_activity = SeldaNixLauncherActivity
				.getLauncherActivity();
		if (launcher_activity != null) {
			launcher_activity.closeSplashScreen();
		}
	}

	@Override
	public void changeSplashScreenStatus(String[] prompt_list,
			double estimated_time, int[] spare_msec_range) {
		SeldaNixLauncherActivity launcher_activity = SeldaNixLauncherActivity
				.getLauncherActivity();
		if (launcher_activity != null) {
			// The prompt list, time and range are passed through unchanged.
			launcher_activity.changeSplashScreenStatus(prompt_list,
					estimated_time, spare_msec_range);
		}
	}

	@Override
	public void resetSplashScreenStatus(double estimated_time) {
		SeldaNixLauncherActivity launcher_activity = SeldaNixLauncherActivity
				.getLauncherActivity();
		if (launcher_activity != null) {
			launcher_activity.resetSplashScreenStatus(estimated_time);
		}
	}

	@Override
	public void clearSplashScreenFlag() {
		SeldaNixLauncherActivity launcher_activity = SeldaNixLauncherActivity
				.getLauncherActivity();
		if (launcher_activity != null) {
			launcher_activity.resetSplashScreenFlag();
		}
	}

	@Override
	public String getLaunchTimeStamp() {
		// Returned as-is when no launcher activity exists, so callers get an empty string rather
		// than null.
		String launch_timestamp = "";
		SeldaNixLauncherActivity launcher_activity = SeldaNixLauncherActivity
				.getLauncherActivity();
		if (launcher_activity != null) {
			launch_timestamp = launcher_activity.getLaunchTimeStamp();
		}

		return launch_timestamp;
	}
}
