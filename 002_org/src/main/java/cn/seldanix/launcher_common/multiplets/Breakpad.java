/*
 * Installs a process-wide handler that, on any uncaught exception, writes a JSON crash dump and
 * then ends the process. enableCrashReporter must run first: it stores the context, the caller's
 * Type and the dump directory in static fields that processException reads later. On a crash,
 * processException gathers device, version, process, thread, stack trace and recent logcat data
 * into a four-section JSON array and writes it to a uniquely named .dmp file. The handler then
 * logs the stack and exits.
 */
package cn.seldanix.launcher_common.multiplets;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Breakpad {

	/**
	 * 错误转储文件生成状态启动器,核心和其他
	 */
	public enum Type{
		/**
		 * The constant's name is written into each dump file name between the version name and the
		 * process name.
		 */
		seldanix_launcher,
		seldanix_booter,
		seldanix_core,
		seldanix_unknown,
	}
	
    private static final String TAG = "Breakpad";
    private static Context mContext=null;
    private static String mCrashDumpsDir=null;
    /**
     * Stays seldanix_unknown until enableCrashReporter sets it, so a dump written without that
     * call would be labelled unknown.
     */
    private static Type mType = Type.seldanix_unknown;

    /**
     * 使能转储文件收集，在你需要进行转储的进程收到时启动它!!!
     * @param context value:The application context
     * @return <code>true</code> if success,and otherwise <code>false</code>
     */
    public static boolean enableCrashReporter(Context context,Type t) {
    	// A later call overwrites these static fields and installs a fresh handler, so the most
    	// recent caller's context and type win.
    	mContext =context;
    	mType = t;
    	mCrashDumpsDir = DyLoadConstants.getBreakpadCrashDumpsDir(mContext);
    	try {
			DiskIOUtils.createDir(mCrashDumpsDir);
		} catch (IOException e) {
			e.printStackTrace();
			// Returning here skips installing the handler, but mCrashDumpsDir is already set.
			return false;
		}
        // Replaces the default handler for all threads and does not chain to the previous one.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImp());
        return true;
    }    

    private static class UncaughtExceptionHandlerImp implements Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// Any failure while building the dump is caught, so the stack trace is still logged
			// and the process still terminates.
			try {
				processException(thread,ex);
			} catch (Exception e) {
				Log.e(TAG, "generate crash dump file failed.");
			}
			StringWriter stringWriter = new StringWriter();
			ex.printStackTrace(new PrintWriter(stringWriter));
			Log.e("UncaughtException", stringWriter.toString());
			// Ends the process with status 0.
			System.exit(0); 
			android.os.Process.killProcess(android.os.Process.myPid()); 
		}
    	
    }

    public static void processException(Thread thread, Throwable ex) throws Exception
    {
		Log.e(TAG, "uncaughtException thread: "+thread.toString()+" ex:"+ex);
    	// Without a prior enableCrashReporter call there is no directory, so no dump is written.
    	if(mCrashDumpsDir==null){
    		return ;
    	}
    	String proc_name="unknown";
    	ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);    	
    	List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
    	int pid = android.os.Process.myPid();
    	// Keeps the name of the last entry whose pid matches this process, and "unknown" if none
    	// does.
    	for (ActivityManager.RunningAppProcessInfo info : procInfos) {
    		if(info.pid==pid){
    			proc_name = info.processName;
    		}
		}
    	
    	UUID uuid = UUID.randomUUID();
    	Context appctx = mContext.getApplicationContext();
    	// A package lookup failure here propagates out, because the method declares Exception, and
    	// aborts the dump.
    	int app_vercode = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionCode;
    	String app_vername = DyLoadConstants.getSeldaNixCoreVerName(appctx);
    	// The low 64 bits of a random UUID keep names unique per crash, e.g.
    	// "...-seldanix_core-proc-crashdump-1a2b3c4d5e6f7081.dmp".
    	String crash_filename = mCrashDumpsDir+"/"+app_vername+"-"+mType+"-"+proc_name+"-"+"crashdump-"+Long.toHexString(uuid.getLeastSignificantBits())+".dmp";
		// Holds four single-key objects in this order: SystemInfo, Launcher, LogicModule, Details.
		JSONArray crash_info = new JSONArray();

		JSONObject crash_info_sysinfo = new JSONObject();
		JSONObject crash_info_sysinfo_node = new JSONObject();
		crash_info.put(crash_info_sysinfo);
		crash_info_sysinfo.put("SystemInfo",crash_info_sysinfo_node);
		// Formatted with the device's default locale and time zone, e.g. "2020-01-31 14:05:09".
		String date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault())).format(new Date());
		crash_info_sysinfo_node.put("CrashDate", date);
		crash_info_sysinfo_node.put("DeviceName", Build.MANUFACTURER+"-"+Build.MODEL+"-"+Build.BRAND+"-"+Build.PRODUCT+"-"+Build.DEVICE);
		crash_info_sysinfo_node.put("MemoryInfo", "null");
		crash_info_sysinfo_node.put("MemoryUsage", "null");
		
		JSONObject crash_info_launcher = new JSONObject();
		JSONObject crash_info_launcher_node = new JSONObject();
		crash_info.put(crash_info_launcher);
		crash_info_launcher.put("Launcher",crash_info_launcher_node);
		crash_info_launcher_node.put("PackageName", mContext.getApplicationContext().getPackageName());
		crash_info_launcher_node.put("MarketCode", DyLoadConstants.getMarketCode(mContext));
		crash_info_launcher_node.put("VersionName", app_vername);
		crash_info_launcher_node.put("VersionCode", app_vercode);
		
		JSONObject crash_info_logicmodule = new JSONObject();
		JSONObject crash_info_logicmodule_node = new JSONObject();
		crash_info.put(crash_info_logicmodule);
		crash_info_logicmodule.put("LogicModule",crash_info_logicmodule_node);
		crash_info_logicmodule_node.put("PackageName", "null");
		crash_info_logicmodule_node.put("VersionName", "null");
		crash_info_logicmodule_node.put("VersionCode", "null");
		
		JSONObject crash_info_details = new JSONObject();
		JSONObject crash_info_details_node = new JSONObject();
		crash_info.put(crash_info_details);
		crash_info_details.put("Details",crash_info_details_node);
		crash_info_details_node.put("Process", proc_name);
		crash_info_details_node.put("Thread", thread.toString());
		StringWriter stringWriter = new StringWriter();
		ex.printStackTrace(new PrintWriter(stringWriter));
		crash_info_details_node.put("CallStack", stringWriter.toString());
		// Capture the recent logcat output into the dump
		Process process = Runtime.getRuntime().exec("logcat -d -t 1000 *:I");
	    BufferedReader bufferedReader = new BufferedReader(
	    new InputStreamReader(process.getInputStream()));
	    String line = "";
	    StringBuilder log = new StringBuilder();
	    // Reads until logcat closes its output, so all lines are collected before the process is
	    // destroyed.
	    while ((line = bufferedReader.readLine()) != null) {             
	    	log.append(line).append("\n");  
	    }
	    bufferedReader.close();
	    process.destroy();
	    crash_info_details_node.put("LogCat", log.toString()); 
		  
		File file = new File(crash_filename); 
		FileOutputStream fos = new FileOutputStream(file);
		// toString(2) pretty-prints with two-space indentation.
		fos.write(crash_info.toString(2).getBytes());
		fos.close();
		Log.e(TAG, "crash dump file is saved to "+crash_filename);
    }
}
