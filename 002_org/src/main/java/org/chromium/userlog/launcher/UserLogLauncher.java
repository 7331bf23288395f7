/*
 * Backend that sends each event at once and on its own, to a base URL followed by the action
 * number, .jpg and a data parameter holding the URL-encoded one-entry JSON array. Unlike
 * UserLogApp, it first drops every event when the configured real device name contains a fixed
 * marker. It also fills uuid and device_id from SystemInfo on each call and adds the OS release.
 */
package org.chromium.userlog.launcher;

import android.content.Context;
import android.os.Build;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.JSONUtil;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.chromium.userlog.CommonFunc;
import org.chromium.userlog.UserLog;

public class UserLogLauncher extends UserLog.LoggerBase {
	private Context mContext = null;

	private static String TAG = "UserLogLauncher";
	private static String mPath;
	private static String mNewLogUrl = "http://log.example/action/";

	/**
	 * Never set to true in this class, so debug-info events are dropped.
	 */
	private static boolean sLogDebugInfo = false;
	
	private String mDeviceName = null;
	private int mDeviceType = -1;
	private String mUuid = null;
	private String mVersion = null;
	private String mHostAppVersion = null;
	private String mMacAddr = null;
	
	public UserLogLauncher(Context ctx, String dev_name, int dev_type, 
			String uuid, String version) {
		initial(ctx, dev_name, dev_type, uuid, version);
	}

	@Override
	public void sendLog(int action, float stay_duration,
			String url, String title, String user_input_content) {
		// Runs before any other check, so on a matching device no action is ever sent; getConfig
		// is called again on each call.
		if(ReleaseTvConfig.getConfig(mContext).getRealDeviceName().contains("MiBOX_mini"))
			return;
		if(action==UserLog.USER_ACTION_DEBUG_INFO && !sLogDebugInfo)
			return;
		LogInfo _LogInfo = new LogInfo();
		if (action == UserLog.USER_ACTION_START_SELDANIX ||
				action == UserLog.USER_ACTION_TV_SERVICE_CLIENT_START) {
			// Only the two start actions carry the MAC.
			_LogInfo.mac = mMacAddr;
			_LogInfo.account_name = "";
		}
		if(action==UserLog.USER_ACTION_MORETV) {
			// MORETV actions are not reported
			return;
		}
		else {
			_LogInfo.action = action;
			// uuid and device_id both take the same SystemInfo value, read on each call rather
			// than taken from the constructor.
			_LogInfo.uuid = SystemInfo.getUUID(mContext);
			_LogInfo.device_id = SystemInfo.getUUID(mContext);
			_LogInfo.device_type = mDeviceType;
			_LogInfo.url = url;
			// Android release string, e.g. 11.
			_LogInfo.os_version = Build.VERSION.RELEASE;
			try {
				// title must not be null, as URLEncoder.encode rejects it.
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
		if (mMacAddr == null || mMacAddr.equals("00:00:00:00:00:00")) {
			mMacAddr = cmfunc.getMacAddress();
		}
	}
}
