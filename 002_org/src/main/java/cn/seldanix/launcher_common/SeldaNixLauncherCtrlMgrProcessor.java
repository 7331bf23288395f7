package cn.seldanix.launcher_common;

import android.app.Activity;
import android.util.Log;

import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.launcher_common.multiplets.CtrlMgrCode;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the launcher-side control manager codes: query 1001 returns the launch timestamp,
 * commands 4001 to 4006 finish the activity or drive the splash screen, and every other code is
 * passed to unprocessed.
 */
public class SeldaNixLauncherCtrlMgrProcessor extends ControlManagerProcessor {
	private static final String TAG = "SeldaNixLauncherCtrlMgrProcessor";

	@Override
	public int onQuery(int querycode, JSONObject result) throws JSONException {
		Log.d(TAG, "SeldaNixLauncherCtrlMgrProcessor.onQuery(" + querycode + ", " + (result!=null?result.toString():"null") + ")");
		int ret = 0;
		
    	switch (querycode) {
    	case CtrlMgrCode.LAUNCHER_QUERYCODE_GetLauncherTimeStamp:
    		// Query results go into the caller's JSONObject under "retval", so result must not be
    		// null for code 1001.
    		result.put("retval", DyLoadConstants.getLaunchTimeStamp());
    		break;
    	default:
    		ret = unprocessed("SeldaNixLauncherControlManagerProcessor.onQuery", querycode, result);
    		break;
    	}
    	
    	Log.d(TAG, "SeldaNixLauncherCtrlMgrProcessor.onQuery() result:" + (result!=null?result.toString():"null"));
    	
		return ret;
	}

	@Override
	public int onCommand(int cmdcode, JSONObject command) throws JSONException {
		Log.d(TAG, "SeldaNixLauncherCtrlMgrProcessor.onCommand(" + cmdcode + ", " + (command != null? command.toString(): "null") + ")");
		int ret = 0;
		
		Activity launcher_activity = SeldaNixLauncherActivity.getLauncherActivity();
		switch (cmdcode) {
		case CtrlMgrCode.LAUNCHER_CMDCODE_PurgeExitNotify:
			// The activity is null before onCreate has run, and then finish is skipped.
			if (launcher_activity != null)
				launcher_activity.finish();
			break;
		case CtrlMgrCode.LAUNCHER_CMDCODE_OpenSplashScreen:
			// The splash commands pass the activity without a null check.
			SplashScreenController.getInstance(launcher_activity).openSplashScreen();
			break;
		case CtrlMgrCode.LAUNCHER_CMDCODE_CloseSplashScreen:
			SplashScreenController.getInstance(launcher_activity).closeSplashScreen();
			break;
		case CtrlMgrCode.LAUNCHER_CMDCODE_ChangeSplashScreenStatus:
			// Needs "prompt_list", "estimated_time" and "spare_msec_range" in command. A missing
			// key throws JSONException to the caller.
			String prompt_list[] = (String[]) ControlManagerProcessor.convJSONArrayToArray(command.getJSONArray("prompt_list"));
			double estimated_time = command.getDouble("estimated_time");
			Integer spare_msec_range[] = (Integer[]) ControlManagerProcessor.convJSONArrayToArray(command.getJSONArray("spare_msec_range"));
			SplashScreenController.getInstance(launcher_activity).changeSplashScreenStatus(prompt_list, estimated_time, spare_msec_range);
			break;
		case CtrlMgrCode.LAUNCHER_CMDCODE_ResetSplashScreenStatus:
			estimated_time = command.getDouble("estimated_time");
			SplashScreenController.getInstance(launcher_activity).resetSplashScreenStatus(estimated_time);
			break;
		case CtrlMgrCode.LAUNCHER_CMDCODE_ClearSplashScreenFlag:
			SplashScreenController.getInstance(launcher_activity).resetSplashScreenFlag();
			break;
		default:
    		ret = unprocessed("SeldaNixLauncherControlManagerProcessor.onCommand", cmdcode, command);
    		break;
		}
		
		Log.d(TAG, "SeldaNixLauncherCtrlMgrProcessor.onQuery() result:" + (command!=null?command.toString():"null"));
    	
		return ret;
	}

	@Override
	public void onMessage(int msgcode, JSONObject message) throws JSONException {
		Log.d(TAG, "SeldaNixLauncherCtrlMgrProcessor.onMessage(" + msgcode + ", " + (message != null? message.toString(): "null") + ")");
		
		// Messages are never handled here; each one goes to unprocessed.
		unprocessed("SeldaNixLauncherControlManagerProcessor.onMessage", msgcode, message);
    	
		Log.d(TAG, "SeldaNixLauncherCtrlMgrProcessor.onQuery() result:" + (message!=null?message.toString():"null"));
    	
	}

}
