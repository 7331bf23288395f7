/*
 * Backend that sends each event at once and on its own, to a base URL followed by the action
 * number, .jpg and a data parameter holding the URL-encoded one-entry JSON array. The constructor
 * captures device identity and host app version, and every sendLog reads them. Nothing is buffered
 * and no reply is read.
 */
package org.chromium.userlog.app;

import android.content.Context;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.chromium.userlog.CommonFunc;
import org.chromium.userlog.UserLog;

public class UserLogApp extends UserLog.LoggerBase {
	/*constant*/
	private static final int MSG_ID_AddUserLog = 1;
	private static final int MSG_ID_SendUserLog = 2;
	
	private Context mContext = null;

	private static String TAG = "UserLogApp";
	private static String mPath;
	private static String mNewLogUrl = "http://log.example/action/";

	/**
	 * Never set to true in this class, so debug-info events are always dropped.
	 */
	private static boolean sLogDebugInfo = false;
	
	private String mDeviceName = null;
	private int mDeviceType = -1;
	private String mUuid = null;
	private String mVersion = null;
	private String mHostAppVersion = null;
	private String mMacAddr = null;
	
	public UserLogApp(Context ctx, String dev_name, int dev_type, 
			String uuid, String version) {
		initial(ctx, dev_name, dev_type, uuid, version);
	}

	/**
	 * Drops debug-info and USER_ACTION_MORETV events before sending. mac and device_id are filled
	 * only for the two start actions and otherwise go out as one space; ip and time are never set
	 * here.
	 */
	@Override
	public void sendLog(int action, float stay_duration,
			String url, String title, String user_input_content) {
		if(action==UserLog.USER_ACTION_DEBUG_INFO && !sLogDebugInfo)
			return;
		LogInfo _LogInfo = new LogInfo();
		if (action == UserLog.USER_ACTION_START_SELDANIX ||
				action == UserLog.USER_ACTION_TV_SERVICE_CLIENT_START) {
			_LogInfo.mac = mMacAddr;
			_LogInfo.account_name = "";
			_LogInfo.device_id = mDeviceName;
		}
		if(action==UserLog.USER_ACTION_MORETV) {
			// MORETV actions are not reported
			return;
		}
		else {
			_LogInfo.action = action;
			_LogInfo.uuid = mUuid;
			_LogInfo.device_type = mDeviceType;
			_LogInfo.url = url;
			try {
				// title must not be null, as URLEncoder.encode rejects it; it is encoded again
				// inside the data parameter.
				_LogInfo.title = URLEncoder.encode(title, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			_LogInfo.user_input_content = user_input_content;
			_LogInfo.stay_duration = stay_duration;
			_LogInfo.version = mVersion;
			_LogInfo.host_app_version = mHostAppVersion;
			
			List<LogInfo> list = new ArrayList<LogInfo>();
			list.add(_LogInfo);
			String str_list = JSONUtil.compileArray(list);
			String new_url = null;
			try {
				// Example: action 3 gives the base URL, then 3.jpg?data= and the encoded array.
				new_url = mNewLogUrl + String.valueOf(action) 
						+ ".jpg?data=" + URLEncoder.encode(str_list, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}					
			CommonFunc.getInstance().sendLog(new_url);
		}
	}
	
	private void initial(Context ctx, String dev_name, int dev_type, 
			String uuid, String version) {
		mContext = ctx;
		mPath = mContext.getFilesDir().toString() + "/log.json";

		mDeviceName = dev_name;
		mDeviceType = dev_type;
		mUuid = uuid;
		mVersion = version;
		mHostAppVersion = CurrentAppVersion.getRealVerName(ctx);

		// get mac address
		CommonFunc cmfunc = CommonFunc.getInstance();
		mMacAddr = cmfunc.getMacAddress(mContext);
		// Null or all-zeros from the context-based lookup falls back to the no-argument lookup.
		if (mMacAddr == null || mMacAddr.equals("00:00:00:00:00:00")) {
			mMacAddr = cmfunc.getMacAddress();
		}
	}
}
