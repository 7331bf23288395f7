/*
 * Reads and writes diff-update settings in the DiffUpdateInfo preferences, whose cached instance
 * and most key names belong to LauncherConstantsDup. The self-debug setters feed
 * getDiffUpdateBaseUrl, and refreshUpdateDate and setUpdateInterval store the values that
 * checkUpdateExpired compares against. Two keys private to this class hold an external package
 * path and its native library path. A task-list check reports whether a context's class is the top
 * activity of any running task, and market-resource key names close the file.
 */
package cn.seldanix.logic_module.multiplets;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class DiffUpdateConstantsDup {
    
    private final static String TAG = "DiffUpdateConstantsDup";
    
    /**
     * These keys are private, so the paths are reached only through the getters and setters here,
     * which return null when unset.
     */
    private final static String DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH = "external_package_path";
    private final static String DIFFUPDATE_INFO_EXTERNAL_PACKAGE_SOLIB_PATH = "external_package_solib_path";
    
    public static SharedPreferences getMarketResPrefs(Context context) {
        return LauncherConstantsDup.getMarketResPrefs(context);
    }
    
    public static SharedPreferences getDiffUpdateInfoPrefs(Context context) {
        return LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
    }
    
    /**
     * The URL replaces the default base in getDiffUpdateBaseUrl; setDiffUpdateSelfDebug replaces
     * the "stable" path segment after it.
     */
    public static void setDiffUpdateSelfDebugUrl(Context context, String selfdebug_url) {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_URL_KEY, selfdebug_url);
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after sees the new value.
        editor.apply();
    }
    
    public static void setDiffUpdateSelfDebug(Context context, String selfdebug_path) {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_KEY, selfdebug_path);
        editor.apply();
    }

    public static void refreshUpdateDate(Context context) {
        // Seconds, not milliseconds, to match the seconds checkUpdateExpired computes.
        refreshUpdateDate(context, System.currentTimeMillis() / 1000);
    }
    
    public static void refreshUpdateDate(Context context, long timesec) {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        Context app_ctx = context.getApplicationContext();
        // If the package lookup fails the error is only logged and the check date is still stored
        // below, so the saved launcher time keeps its earlier value or stays absent.
        try {
            editor.putLong(LauncherConstantsDup.DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME, 
                    app_ctx.getPackageManager().getPackageInfo(app_ctx.getPackageName(), PackageManager.GET_ACTIVITIES).lastUpdateTime);
        } catch (Exception e) {
            Log.e(TAG, "refresh Launcher LastUpdateTime Failed.");
        }
        editor.putLong(LauncherConstantsDup.DIFFUPDATE_INFO_LAST_CHECK_DATE, timesec);
        editor.apply();
    }
    
    /**
     * The interval is in seconds and compared with elapsed seconds since the last check; without
     * it the default is six hours.
     */
    public static void setUpdateInterval(Context context, long interval) {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LauncherConstantsDup.DIFFUPDATE_INFO_CHECK_INTERVAL, interval);
        editor.apply();
    }
    
    public static void setDiffUpdateExternalPackageSoLibPath(Context context, String external_solibpath) {
        SharedPreferences.Editor editor = getDiffUpdateInfoPrefs(context).edit();
        editor.putString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_SOLIB_PATH, external_solibpath);
        editor.apply();
    }
    
    public static String getDiffUpdateExternalPackageSoLibPath(Context context) {
        return getDiffUpdateInfoPrefs(context).getString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_SOLIB_PATH, null);
    }
    
    public static void setDiffUpdateExternalPackagePath(Context context, String external_path) {
        SharedPreferences.Editor editor = getDiffUpdateInfoPrefs(context).edit();
        editor.putString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH, external_path);
        editor.apply();
    }
    
    public static String getDiffUpdateExternalPackagePath(Context context) {
        return getDiffUpdateInfoPrefs(context).getString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH, null);
    }
    
    /**
     * Compares each running task's top activity class with the runtime class of context, so it
     * matches only when context is an activity of that class; an application context never
     * matches. Any task in the list counts, not just the foreground one.
     */
    public static boolean isTopActivity(Context context) {  
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);  
        if (list.size() <= 0) {  
            return false;  
        }  
        for (ActivityManager.RunningTaskInfo taskinfo : list) {  
            if (taskinfo.topActivity.getClassName().equals(context.getClass().getName())){
                return true;
            }
        }
        return false;
    }
    
    /*
     * MARKET_RES_PREFS_FILE
     */
    public final static String MARKET_RES_SELDANIX_TV_CONFIG_KEY_PATH = "seldanix_tv_config_path"; // 应用商店存放qcast_tv_config的KEY
    public final static String MARKET_RES_SELDANIX_TV_CONFIG_KEY_NAME = "seldanix_tv_config_name"; // 应用商店qcast_tv_config的名字 KEY
    public final static String MARKET_RES_SELDANIX_TV_CONFIG_DEFVAL_NAME = "seldanix_tv_config.json"; // 应用商店qcast_tv_config的名字 Default Value
    
    /*
     * Dynamic Load
     */
    public final static String DyLoadOptimizedDirName = "optimized";
}
