package org.chromium.userlog;

import android.content.Context;
import android.util.Log;

import org.chromium.userlog.app.UserLogApp;
import org.chromium.userlog.launcher.UserLogLauncher;

/**
 * Facade over one logger backend. The most recently constructed instance becomes the process-wide
 * one returned by get(), and later constructions replace it.
 */
public class UserLog {
	
	/**
	 * Action codes are sent as the action field and as the path segment of the report URL. The
	 * values are not contiguous and are not ordered by declaration (audio cast is 21/22, declared
	 * before 17), so a new code must not reuse any existing value.
	 */
	public static int USER_ACTION_START_SELDANIX = 1;
	public static int USER_ACTION_EXIT_SELDANIX = 2;
	public static int USER_ACTION_BROWSE_WEB = 3;
	public static int USER_ACTION_USER_INPUT = 4;
	public static int USER_ACTION_INSTALL_APP = 5;
	public static int USER_ACTION_LAUNCH_APP = 6;
	public static int USER_ACTION_LAUNCH_GAME = 7;
	public static int USER_ACTION_EXIT_GAME = 8;
	public static int USER_ACTION_CAST_VIDEO = 9;
	public static int USER_ACTION_COLLECT_FAVORITE = 10;
	public static int USER_ACTION_GAME_DOWNLOAD_START = 11;
	public static int USER_ACTION_GAME_PLAYING_START = 12;
	public static int USER_ACTION_LOCAL_IMAGE_CAST_START = 13;
	public static int USER_ACTION_LOCAL_IMAGE_CAST_END = 14;
	public static int USER_ACTION_LOCAL_VIDEO_CAST_START = 15;
	public static int USER_ACTION_LOCAL_VIDEO_CAST_END = 16;
	public static int USER_ACTION_LOCAL_AUDIO_CAST_START = 21;
	public static int USER_ACTION_LOCAL_AUDIO_CAST_END = 22;
	public static int USER_ACTION_INVOKE_MENU = 17;
	public static int USER_ACTION_GAME_DOWNLOAD_DONE = 18;
	public static int USER_ACTION_REPORT_NETWORK_INFO = 19;
	public static int USER_ACTION_REPORT_JS_LOG = 20;

	public static int USER_ACTION_LAUNCH_PAYMENT = 25;
	public static int USER_ACTION_MORETV = 26;
	public static int USER_ACTION_TV_SERVICE_CLIENT_START = 27;
	public static int USER_ACTION_TV_SERVICE_CLIENT_END = 28;
	public static int USER_ACTION_TV_SERVICE_CLIENT_CRASH = 29;
	public static int USER_ACTION_MORETV_VOD = 30;
	public static int USER_ACTION_LIVETV = 31;
	public static int USER_ACTION_RELAYOUT_WEB_STAY_DURATION = 32;
	public static int USER_ACTION_LIVETV_DETAIL = 33;
	public static int USER_ACTION_SET_BACKGROUND_PICTURE = 34;
	public static int USER_ACTION_DEBUG_INFO = 36;
	public static int USER_ACTION_APK_DOWNLOAD = 39;
	public static int USER_ACTION_START_SDK = 44;
	public static int USER_ACTION_STARTUP_TIMESTAMP = 48;
	public static int USER_ACTION_MAINPAGE_ERROR = 49;
	public static int USER_ACTION_START_NEW_TAB = 50;
	public static int USER_ACTION_SILENT_INSTALL = 52;
	public static int USER_ACTION_AUTOUPDATE_ERROR = 53;

	public static int USER_ACTION_RECOMM_APP_START = 65;
	public static int USER_ACTION_SERVICE_DOWNLOAD_REPORT = 67;

	/**
	 * Any logger_type other than LOGGER_TYPE_LAUNCHER selects the app logger, not only
	 * LOGGER_TYPE_APP.
	 */
	public static int LOGGER_TYPE_LAUNCHER = 0;
	public static int LOGGER_TYPE_APP = 1;

	private static String TAG = "UserLog";
	private static UserLog mInstance;
	
	public abstract static class LoggerBase {
		public abstract void sendLog(int action, float stay_duration, String url,
				String title, String user_input_content);
	};
	
	private LoggerBase mLogger = null;
	
	public UserLog(Context ctx, String dev_name, int dev_type, 
			String uuid, String version, int logger_type) {
		initial(ctx, dev_name, dev_type, uuid, version, logger_type);
	}
	
	/**
	 * Returns null until a UserLog has been constructed.
	 */
	public static UserLog get() {
		return mInstance;
	}
	
	/**
	 * Static entry point. Before any UserLog exists, the message is logged as an error and dropped
	 * rather than thrown. bSendImmediately is not read here.
	 */
	public static void packUserLogMessage(int action, float stay_duration,
			String url, String title, String user_input_content, boolean bSendImmediately) {
		Log.i(TAG, "packUserLogMessage, action=" + action);
		if(mInstance==null) {
			Log.e(TAG, "packUserLogMessage(): UserLog not initialized");
		}
		else
			mInstance.sendLog(action, stay_duration, url, title, user_input_content);
	}
	
	/**
	 * Throws NullPointerException if mLogger was never assigned, which cannot happen after
	 * construction.
	 */
	public void sendLog(int action, float stay_duration,
			String url, String title, String user_input_content) {
		mLogger.sendLog(action, stay_duration, url, title, user_input_content);
	}
	
	private void initial(Context ctx, String dev_name, int dev_type, 
			String uuid, String version, int logger_type) {
		// The instance is published before mLogger is set. A concurrent packUserLogMessage could
		// reach sendLog while mLogger is still null.
		mInstance = this;
		if(logger_type==LOGGER_TYPE_LAUNCHER) {
			mLogger = new UserLogLauncher(ctx, dev_name, dev_type, uuid, version);
		}
		else {
			mLogger = new UserLogApp(ctx, dev_name, dev_type, uuid, version);
		}
	}
}
