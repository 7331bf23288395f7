/*
 * The apk and diff helpers only supply the module name. setFailedReason is the single place that
 * formats the line, so a change of format or destination is made there.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.util.Log;

/*
 * Records why an auto update step failed: module, error code and details go to the log.
 */
public class FailedReason
{
	private static final String TAG = "dyload.autoupdate";

	public static final String MODULE_APKUPDATE = "ApkUpdater";
	public static final String MODULE_DIFFUPDATE = "DiffUpdater";

	public static void setFailedReason(String module, int code, String detail)
	{
		Log.e(TAG, "FailedReason module:" + module + " code:" + code + " detail:" + detail);
	}

	public static void setApkFailedReason(int code, String detail)
	{
		setFailedReason(MODULE_APKUPDATE, code, detail);
	}

	public static void setDiffFailedReason(int code, String detail)
	{
		setFailedReason(MODULE_DIFFUPDATE, code, detail);
	}
}
