/*
 * Collects user-action events and sends them over HTTP as URL-encoded JSON arrays in a query
 * string, through CommonFunc.sendLog. Each constructor publishes its instance in mInstance, and
 * packUserLogMessage uses that instance to route events. When logger_type chose a LoggerBase
 * backend, the event goes to it. Otherwise it goes either to sendStatsLog for an immediate single
 * send, or to addUserLog, which buffers in a JSON file and sends the whole file once it holds two
 * or more entries.
 */
package org.chromium.userlog;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.JSONUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.chromium.userlog.app.LogInfo;
import org.chromium.userlog.app.UserLogApp;
import org.chromium.userlog.launcher.UserLogLauncher;

/**
 * Facade over one logger backend. The most recently constructed instance becomes the process-wide
 * one returned by get(), and later constructions replace it. An instance built without a
 * logger_type has no backend: it sends to the stats URL itself, at once or buffered in
 * files/log.json.
 */
public class UserLog {
	
	/**
	 * Action codes sent in LogInfo.action. The values are out of order (21 and 22 follow 16) and
	 * have gaps, so check the existing values before adding one.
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
	 * Only 0 selects UserLogLauncher; any other logger_type, not just 1, selects UserLogApp.
	 */
	public static int LOGGER_TYPE_LAUNCHER = 0;
	public static int LOGGER_TYPE_APP = 1;

	private static String TAG = "UserLog";
	/**
	 * Null until the first construction; each constructor overwrites it, so the newest instance
	 * wins.
	 */
	private static UserLog mInstance;
	/**
	 * Base request for addUserLog and sendStatsLog, which append ?format=json&data= and the
	 * URL-encoded JSON array.
	 */
	private static String mLogUrl = "http://stats.example/app/index.php/collect/collect/add_user_log";
	/**
	 * Static and shared by all instances; only the boolean initial overload sets it, to log.json
	 * in the app's files directory.
	 */
	private static String mPath;

	private Context mContext = null;
	private String mDeviceName = null;
	private int mDeviceType = -1;
	private String mUuid = null;
	private String mVersion = null;
	private String mHostAppVersion = null;
	private String mMacAddr = null;
	/**
	 * When true, sendStatsLog repeats each event to MobclickAgent; the five-argument constructor
	 * passes true.
	 */
	private boolean mUseUmeng = true;

	/**
	 * handleMessage codes: 1 buffers through addUserLog, 2 sends through sendLog.
	 */
	private static final int MSG_ID_AddUserLog = 0x01;
	private static final int MSG_ID_SendUserLog = 0x02;
	
	/**
	 * Backend contract: the backend gets the raw event fields and does its own filtering, packing
	 * and sending.
	 */
	public abstract static class LoggerBase {
		public abstract void sendLog(int action, float stay_duration, String url,
				String title, String user_input_content);
	};
	
	/**
	 * Set only by the int logger_type initial; while it is null, sendLog uses sendStatsLog.
	 */
	private LoggerBase mLogger = null;
	
	/**
	 * Backend instance: this object's own mContext, mPath and device fields stay unset.
	 */
	public UserLog(Context ctx, String dev_name, int dev_type, 
			String uuid, String version, int logger_type) {
		initial(ctx, dev_name, dev_type, uuid, version, logger_type);
	}

	public UserLog(Context ctx, String dev_name, int dev_type, String uuid,
			String version) {
		initial(ctx, dev_name, dev_type, uuid, version, true);
	}

	public UserLog(Context ctx, String dev_name, int dev_type, String uuid,
			String version, boolean use_umeng) {
		initial(ctx, dev_name, dev_type, uuid, version, use_umeng);
	}

	// 消息处理
	public void handleMessage(Message msg) {

		// 解析数据
		Bundle data_obj = msg.peekData();

		// peekData gives null when no Bundle is attached, so senders must attach one; absent keys
		// read as 0 or null.
		switch (msg.what) {
		case MSG_ID_AddUserLog:
			addUserLog(data_obj.getInt("action"),
					data_obj.getFloat("duration"), data_obj.getString("webUrl"),
					data_obj.getString("webTitle"),
					data_obj.getString("userInput"));
			break;
		case MSG_ID_SendUserLog:
			sendLog(data_obj.getInt("action"), data_obj.getFloat("duration"),
					data_obj.getString("webUrl"),
					data_obj.getString("webTitle"),
					data_obj.getString("userInput"));
			break;
		default:
			break;

		}

	}
	
	public static UserLog get() {
		return mInstance;
	}
	
	/**
	 * Static entry point. Before any UserLog exists, the message is logged as an error and dropped
	 * rather than thrown. bSendImmediately is read only by an instance without a backend, which
	 * otherwise buffers the event.
	 */
	public static void packUserLogMessage(int action, float stay_duration,
			String url, String title, String user_input_content, boolean bSendImmediately) {
		Log.i(TAG, "packUserLogMessage, action=" + action);
		if(mInstance==null) {
			Log.e(TAG, "packUserLogMessage(): UserLog not initialized");
		}
		else if (mInstance.mLogger == null && !bSendImmediately)
			mInstance.addUserLog(action, stay_duration, url, title, user_input_content);
		else
			mInstance.sendLog(action, stay_duration, url, title, user_input_content);
	}

	/**
	 * Returns the buffered array text; the file is emptied once a batch gets the reply 0.
	 */
	public String getUserLog() {

		return CommonFunc.getInstance().readFile(mPath);

	}

	/**
	 * Appends one entry to the array stored at mPath, rewrites the file and, from two entries on,
	 * sends the whole array. Unlike sendStatsLog, it leaves the title unencoded, keeps an empty IP
	 * and reports nothing to MobclickAgent.
	 */
	public void addUserLog(int val_action, float val_duration,
			String val_webUrl, String val_webTitle, String val_userInput) {

		// 创建log对象
		LogInfo log = new LogInfo();

		log.uuid = mUuid;
		log.device_id = mDeviceName;
		log.device_type = mDeviceType;
		log.account_name = "";
		log.ip = CommonFunc.getInstance().getIpAddress();
		log.action = val_action;
		log.time = CommonFunc.getInstance().getSystemTime();
		log.url = val_webUrl;
		log.title = val_webTitle;
		log.user_input_content = val_userInput;
		log.stay_duration = val_duration;
		log.version = mVersion;
		log.mac = mMacAddr;
		log.host_app_version = mHostAppVersion;

		// 从文件里获取原先的log
		List<LogInfo> log_object_array = new ArrayList<LogInfo>();
		// A null read means there is no buffer yet, so the list starts empty; otherwise the stored
		// array is parsed back into LogInfo objects.
		String old_log = CommonFunc.getInstance().readFile(mPath);

		if (old_log != null) {
			log_object_array = JSONUtil.parseArray(old_log, LogInfo.class);

		}

		// 把新的row加进去
		log_object_array.add(log);

		// 压缩成json string
		String new_log = JSONUtil.compileArray(log_object_array);
		// 把log字串存到文件. The entries stay there until the server has taken them, so a batch
		// that failed is sent again with the next entry.
		File file = new File(mPath);
		// The file is recreated because the stream opens in append mode, which on the old file
		// would leave two JSON arrays back to back.
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
			FileOutputStream stream = new FileOutputStream(file, true);
			stream.write(new_log.getBytes());
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 达到发送的上限(2条)时发送
		if (log_object_array.size() >= 2) {

			// 拼url
			String log_url = null;
			try {
				log_url = mLogUrl + "?format=json&data="
						+ URLEncoder.encode((new_log), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			// 发送
			if (log_url != null) {
				// Example: with one entry on disk, this call writes and sends two; if the reply is
				// not 0 the file keeps both, so the next call sends three.
				CommonFunc.getInstance().sendLog(log_url, new CommonFunc.OnCommonFuncListener() {
					@Override
					public void OnSendLogResult(String result) {
						if (result.equals("0")) {
							flushUserLog();
						}
					}
				});
			}

		}

	}
	
	/**
	 * Hands the event to the backend, or without one sends it to the stats URL at once.
	 */
	public void sendLog(int action, float stay_duration,
			String url, String title, String user_input_content) {
		if (mLogger != null) {
			mLogger.sendLog(action, stay_duration, url, title, user_input_content);
			return;
		}
		sendStatsLog(action, stay_duration, url, title, user_input_content);
	}
	
	private void initial(Context ctx, String dev_name, int dev_type, 
			String uuid, String version, int logger_type) {
		// The instance is published once mLogger is set, so a concurrent packUserLogMessage never
		// reaches it without its backend.
		if(logger_type==LOGGER_TYPE_LAUNCHER) {
			mLogger = new UserLogLauncher(ctx, dev_name, dev_type, uuid, version);
		}
		else {
			mLogger = new UserLogApp(ctx, dev_name, dev_type, uuid, version);
		}
		mInstance = this;
	}

	/**
	 * Sends one event at once as a single-entry array with no result callback, so a failure is not
	 * retried and the buffer file is untouched. With mUseUmeng set, it also reports the event to
	 * MobclickAgent, using the action number as the event id.
	 */
	private void sendStatsLog(int val_action, float val_duration, String val_webUrl,
			String val_webTitle, String val_userInput) {

		// 创建log对象
		LogInfo log = new LogInfo();

		log.uuid = mUuid;
		log.device_id = mDeviceName;
		log.device_type = mDeviceType;
		log.account_name = "";
		log.ip = CommonFunc.getInstance().getIpAddress();
		// A null or empty IP is replaced by a fixed JSON-shaped string, so this path never sends a
		// blank ip field.
		if (log.ip == null || log.ip.equals("")) {
			log.ip = "{\"cname\":\"china\",\"cid\":\"\",\"cip\":\"\"}";
		}

		log.action = val_action;
		log.time = CommonFunc.getInstance().getSystemTime();
		log.url = val_webUrl;
		try {
			// val_webTitle must not be null, as URLEncoder.encode rejects it; the title is encoded
			// again inside the data parameter.
			log.title = URLEncoder.encode(val_webTitle, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		log.user_input_content = val_userInput;
		log.stay_duration = val_duration;
		log.version = mVersion;
		log.mac = mMacAddr;
		log.host_app_version = mHostAppVersion;

		List<LogInfo> log_object_array = new ArrayList<LogInfo>();

		log_object_array.add(log);

		// 压缩成json string
		String new_log = JSONUtil.compileArray(log_object_array);
		// 拼url
		String log_url = null;
		try {
			log_url = mLogUrl + "?format=json&data="
					+ URLEncoder.encode((new_log), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// 发送
		if (log_url != null) {
			CommonFunc.getInstance().sendLog(log_url);
		}

		if (mUseUmeng) {
			String event_id = String.valueOf(val_action);
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("uuid", mUuid);
			m.put("device", mDeviceName);
			m.put("version", mVersion);
			m.put("webUrl", val_webUrl);
			m.put("webTitle", val_webTitle);
			m.put("userInput", val_userInput);
			m.put("duration", String.valueOf(val_duration));

			MobclickAgent.onEvent(mContext, event_id, m);
		}

		return;
	}

	/**
	 * Called on a 0 reply; leaves an empty file in place of the old one, and does nothing when no
	 * file exists.
	 */
	public void flushUserLog() {

		File file = new File(mPath);
		if (file.exists()) {
			Log.i(TAG, "flushUserLog() userlog is exists");
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void initial(Context ctx, String dev_name, int dev_type,
			String uuid, String version, boolean use_umeng) {
		mInstance = this;
		mContext = ctx;
		mPath = mContext.getFilesDir().toString() + "/log.json";
		mDeviceName = dev_name;
		mDeviceType = dev_type;
		mUuid = uuid;
		mVersion = version;

		// 获取宿主app版本号.
		mHostAppVersion = CurrentAppVersion.getRealVerName(ctx);

		CommonFunc cmfunc = CommonFunc.getInstance();
		mMacAddr = cmfunc.getMacAddress(mContext);
		// If the context-based lookup gives null or the all-zeros address, CommonFunc's
		// no-argument lookup is used instead.
		if (mMacAddr == null || mMacAddr.equals("00:00:00:00:00:00")) {
			mMacAddr = cmfunc.getMacAddress();
		}
		CommonFunc.getInstance().getIpAddressBySohuService();
		mUseUmeng = use_umeng;

	}
}
