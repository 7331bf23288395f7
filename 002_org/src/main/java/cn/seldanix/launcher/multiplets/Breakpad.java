/*
 * Installs a process-wide default handler for uncaught exceptions that writes a JSON crash report
 * into a crash dump directory, logs the stack trace and ends the process. enableCrashReporter
 * creates the directory and stores the context and directory in static fields before installing
 * the handler, and processException reads those fields on the crashing thread. The report is a
 * JSON array of four single-key objects, SystemInfo, Launcher, LogicModule and Details, written
 * with two-space indentation.
 */
package cn.seldanix.launcher.multiplets;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import cn.seldanix.base_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Breakpad {
	private static final String TAG = "Breakpad";

	/**
	 * Set once by enableCrashReporter and read later by processException on whichever thread
	 * crashed.
	 */
	private static Context mContext = null;
	private static String mCrashDumpsDir = null;

	private static class UncaughtExceptionHandlerImp implements
			Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// A failure while writing the dump is caught so the stack trace is still logged and
			// the process still ends.
			try {
				processException(thread, ex);
			} catch (Exception e) {
				Log.e(TAG, "generate crash dump file failed.");
			}

			// 打印出当前调用栈信息
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			Log.e("UncaughtException", sw.toString());
			// The process ends here with status 0, so the exception never reaches any earlier
			// default handler.
			System.exit(0);
			Process.killProcess(Process.myPid());
		}
	}

	/**
	 * Returns false and installs nothing if the directory cannot be created; on success it
	 * replaces any default handler set before.
	 */
	public static boolean enableCrashReporter(Context context) {
		String crash_dumps_dir = LauncherConstants
				.getBreakpadCrashDumpsDir(context);

		try {
			DiskIOUtils.createDir(crash_dumps_dir);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		mContext = context;
		mCrashDumpsDir = crash_dumps_dir;
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImp());
		return true;
	}

	private static void processException(Thread thread, Throwable ex)
			throws JSONException, IOException, PackageManager.NameNotFoundException {
		Log.e(TAG, "uncaughtException thread: " + thread.toString() + " ex:"
				+ ex);
		if (mCrashDumpsDir != null) {
			String proc_name = "unknown";
			ActivityManager activityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
					.getRunningAppProcesses();
			int pid = Process.myPid();
			Iterator<ActivityManager.RunningAppProcessInfo> iter = procInfos
					.iterator();
			// The process name comes from the running-process entry whose pid matches this one,
			// and stays "unknown" when none matches.
			while (iter.hasNext()) {
				ActivityManager.RunningAppProcessInfo info = iter
						.next();
				if (info.pid == pid) {
					proc_name = info.processName;
				}
			}

			// The low 64 bits of a random UUID in hex keep file names distinct, giving names like
			// dir/versionName-seldanix-launcher-process-crashdump-hex.dmp.
			UUID uuid = UUID.randomUUID();

			Context appctx = mContext.getApplicationContext();
			String app_vername = appctx.getPackageManager().getPackageInfo(
					appctx.getPackageName(), 0).versionName;
			int app_vercode = appctx.getPackageManager().getPackageInfo(
					appctx.getPackageName(), 0).versionCode;

			String crash_filename = new String(mCrashDumpsDir + "/"
					+ app_vername + "-seldanix-launcher-" + proc_name
					+ "-crashdump-"
					+ Long.toHexString(uuid.getLeastSignificantBits()) + ".dmp");

			JSONArray crash_info = new JSONArray();

			JSONObject crash_info_sysinfo = new JSONObject();
			JSONObject crash_info_sysinfo_node = new JSONObject();
			crash_info.put(crash_info_sysinfo);
			crash_info_sysinfo.put("SystemInfo", crash_info_sysinfo_node);
			// CrashDate
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault()).format(new Date());
			crash_info_sysinfo_node.put("CrashDate", date);
			// DeviceName
			crash_info_sysinfo_node.put("DeviceName",
					Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.BRAND
							+ "-" + Build.PRODUCT + "-" + Build.DEVICE);
			// These fields hold the string "null", not a JSON null.
			crash_info_sysinfo_node.put("MemoryInfo", "null");
			crash_info_sysinfo_node.put("MemoryUsage", "null");

			JSONObject crash_info_launcher = new JSONObject();
			JSONObject crash_info_launcher_node = new JSONObject();
			crash_info.put(crash_info_launcher);
			crash_info_launcher.put("Launcher", crash_info_launcher_node);
			crash_info_launcher_node.put("PackageName", mContext
					.getApplicationContext().getPackageName());
			crash_info_launcher_node.put("MarketCode",
					LauncherConstants.getMarketCode(mContext));
			crash_info_launcher_node.put("VersionName", app_vername);
			crash_info_launcher_node.put("VersionCode", app_vercode);

			JSONObject crash_info_logicmodule = new JSONObject();
			JSONObject crash_info_logicmodule_node = new JSONObject();
			crash_info.put(crash_info_logicmodule);
			crash_info_logicmodule.put("LogicModule",
					crash_info_logicmodule_node);
			crash_info_logicmodule_node.put("PackageName", "null");
			crash_info_logicmodule_node.put("VersionName", "null");
			crash_info_logicmodule_node.put("VersionCode", "null");

			JSONObject crash_info_details = new JSONObject();
			JSONObject crash_info_details_node = new JSONObject();
			crash_info.put(crash_info_details);
			crash_info_details.put("Details", crash_info_details_node);
			crash_info_details_node.put("Process", proc_name);
			crash_info_details_node.put("Thread", thread.toString());
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			crash_info_details_node.put("CallStack", sw.toString());

			File file = new File(crash_filename);
			FileOutputStream fos = new FileOutputStream(file);
			// getBytes uses the platform default charset.
			fos.write(crash_info.toString(2).getBytes());
			fos.close();
			Log.e(TAG, "crash dump file is saved to " + crash_filename);
		}
	}
}
