/*
 * Installs a process-wide uncaught exception handler that saves each crash as a JSON report file
 * and then ends the process. enableCrashReporter must succeed first: it creates the dump
 * directory, keeps the context and directory in static fields that processException reads later,
 * and stores the current version name in the market_resource prefs. On an uncaught throwable the
 * handler runs processException, which collects system, launcher, logic module and stack details
 * into a four-element JSONArray and writes it to a uniquely named .dmp file. The handler then logs
 * the stack trace and exits.
 */
package cn.seldanix.logic_module.multiplets;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SystemInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakpadDup {
    
    private final static String TAG = "BreakpadDup";
    /**
     * Held for the handler's later lookups of system services, package data and versions; null
     * until enableCrashReporter succeeds.
     */
    private static Context mContext;
    /**
     * Stays null if setup never ran or directory creation failed, and in that case
     * processException writes nothing.
     */
    private static String mCrashDumpsDir;

    /**
     * Returns false when the directory cannot be created, leaving the fields unset and no handler
     * installed; any previous default handler is replaced rather than called.
     */
    public static boolean enableCrashReporter(Context context) {
        String crash_dumps_dir = LauncherConstantsDup.getBreakpadCrashDumpsDir(context);
        try {
            DiskIOUtils.createDir(crash_dumps_dir);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The fields are set only after the directory exists, so the handler never sees a
        // directory path whose creation failed.
        mContext = context;
        mCrashDumpsDir = crash_dumps_dir;
        LauncherConstantsDup.saveBreakpadLogicModuleVerName(context, CurrentAppVersion.getVerName(mContext));
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerImp());
        return true;
    }
    
    private static class UncaughtExceptionHandlerImp implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // A failure while writing the report is only logged, so the stack trace is still
            // printed and the process still exits.
            try {
                processException(thread, ex);
            } catch (Exception e) {
                Log.e(TAG, "generate crash dump file failed.");
            }
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Log.e("UncaughtException", sw.toString());
            // exit normally does not return; killProcess runs only if it does.
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Each of the four sections is a JSONObject with one key whose value is a child object; the
     * child is filled after being added to the array, which works because the array keeps a
     * reference to it.
     */
    @SuppressWarnings("deprecation")
    private static void processException(Thread thread, Throwable ex)
            throws JSONException, IOException {
        JSONObject crash_info_node;
        JSONObject crash_info_node_child;
        Log.e(TAG, "uncaughtException thread: " + thread.toString() + " ex:" + ex);
        if (mCrashDumpsDir != null) {
            // Process name
            String proc_name = "unknown";
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            int pid = android.os.Process.myPid();
            // The last process entry whose pid matches wins; with no match the name stays
            // "unknown".
            for (ActivityManager.RunningAppProcessInfo info : procInfos) {
                if (info.pid == pid) {
                    proc_name = info.processName;
                }
            }
            // crash file name
            UUID uuid = UUID.randomUUID();
            // The low 64 bits of a random UUID keep names unique across crashes of the same
            // version and process, e.g. "1.2-seldanix-receiver-main-crashdump-9f3c2a1b7e4d0c55.dmp".
            String crash_filename = mCrashDumpsDir + "/" + CurrentAppVersion.getVerName(mContext) + 
                            "-seldanix-receiver-" + proc_name + "-crashdump-" + Long.toHexString(uuid.getLeastSignificantBits()) + ".dmp";

            // crash info
            JSONArray crash_info = new JSONArray();

            // SystemInfo
            crash_info_node = new JSONObject();
            crash_info_node_child = new JSONObject();
            crash_info.put(crash_info_node);
            crash_info_node.put("SystemInfo", crash_info_node_child);

            // Formatted as year-month-day and 24-hour time in the default locale and time zone.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()).format(new Date());
            crash_info_node_child.put("CrashDate", date);
            crash_info_node_child.put("DeviceName", SystemInfo.getSystemDeviceName());
            crash_info_node_child.put("MemoryInfo", SystemInfo.getMemoryInfo(mContext));
            crash_info_node_child.put("MemoryUsage", SystemInfo.getMemoryUsage(mContext));
            
            // Launcher Info
            crash_info_node = new JSONObject();
            crash_info_node_child = new JSONObject();
            crash_info.put(crash_info_node);
            crash_info_node.put("Launcher", crash_info_node_child);

            // The Launcher section reads the application context and the launcher getters, while
            // the LogicModule section below reads mContext and the plain version getters.
            crash_info_node_child.put("PackageName", mContext.getApplicationContext().getPackageName());
            crash_info_node_child.put("MarketCode", CurrentAppVersion.getMarketCode(mContext));
            crash_info_node_child.put("VersionName", CurrentAppVersion.getLauncherVerName(mContext));
            crash_info_node_child.put("VersionCode", CurrentAppVersion.getLauncherVerCode(mContext));

            // LogicModule Info
            crash_info_node = new JSONObject();
            crash_info_node_child = new JSONObject();
            crash_info.put(crash_info_node);
            crash_info_node.put("LogicModule", crash_info_node_child);

            crash_info_node_child.put("PackageName", mContext.getPackageName());
            crash_info_node_child.put("VersionName", CurrentAppVersion.getVerName(mContext));
            crash_info_node_child.put("VersionCode", CurrentAppVersion.getVerCode(mContext));
            
            // Crash Details Info
            crash_info_node = new JSONObject();
            crash_info_node_child = new JSONObject();
            crash_info.put(crash_info_node);
            crash_info_node.put("Details", crash_info_node_child);

            crash_info_node_child.put("Process", proc_name);
            crash_info_node_child.put("Thread", thread.toString());

            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            // printStackTrace includes any cause chain, so the whole text goes into one JSON
            // string.
            crash_info_node_child.put("CallStack", sw.toString());

            // write crash dump file
            File file = new File(crash_filename);
            FileOutputStream fos = new FileOutputStream(file);
            // toString(2) indents each nesting level by two spaces; getBytes encodes with the
            // platform default charset.
            fos.write(crash_info.toString(2).getBytes()); // indentSpaces:2
            fos.close();

            Log.e(TAG, "crash dump file is saved to " + crash_filename);
        }
    }
}
