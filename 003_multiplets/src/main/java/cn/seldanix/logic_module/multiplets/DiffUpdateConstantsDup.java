package cn.seldanix.logic_module.multiplets;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class DiffUpdateConstantsDup
{
    private static final String TAG = "DiffUpdateConstantsDup";

    // DiffUpdate 信息保存, xml的name从LauncherConstantsDup中获取
    private static final String DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH = "external_package_path"; // 外部介质上的路径

    public static final String MARKET_RES_SELDANIX_TV_CONFIG_KEY_PATH = "seldanix_tv_config_path";
    public static final String MARKET_RES_SELDANIX_TV_CONFIG_KEY_NAME = "seldanix_tv_config_name";
    public static final String MARKET_RES_SELDANIX_TV_CONFIG_DEFVAL_NAME = "seldanix_tv_config.json";

    public static final String DyLoadOptimizedDirName = "optimized"; // loadDex时，optimized的目录名


    public static SharedPreferences getMarketResPrefs(Context context)
    {
        return LauncherConstantsDup.getMarketResPrefs(context);
    }
    
    public static SharedPreferences getDiffUpdateInfoPrefs(Context context)
    {
        return LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
    }
    
    public static void setDiffUpdateSelfDebugUrl(Context context, String selfdebug_url)
    {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_URL_KEY, selfdebug_url);
        editor.apply();
    }
    
    public static void setDiffUpdateSelfDebug(Context context, String selfdebug_path)
    {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_KEY, selfdebug_path);
        editor.apply();
    }
    
    // 保存Launcher的更新时间和本次检查的日期(单位:秒)
    public static void refreshUpdateDate(Context context)
    {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        Context  app_ctx = context.getApplicationContext();
        try
        {
            editor.putLong(LauncherConstantsDup.DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME, app_ctx.getPackageManager().getPackageInfo(
                    app_ctx.getPackageName(), PackageManager.GET_ACTIVITIES).lastUpdateTime);
        }
        catch (Exception e)
        {
            Log.e(TAG, "refresh Launcher LastUpdateTime Failed.");
        }
        long curr_date = System.currentTimeMillis()/1000;
        editor.putLong(LauncherConstantsDup.DIFFUPDATE_INFO_LAST_CHECK_DATE, curr_date);
        editor.apply();
    }
    
    // 设置更新间隔
    public static void setUpdateInterval(Context context, long interval)
    {
        SharedPreferences prefs = LauncherConstantsDup.getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LauncherConstantsDup.DIFFUPDATE_INFO_CHECK_INTERVAL, interval);
        editor.apply();
    }
    
    // 设置insert_media的TV更新包的路径
    public static void setDiffUpdateExternalPackagePath(Context context, String external_path)
    {
        SharedPreferences.Editor editor = getDiffUpdateInfoPrefs(context).edit();
        editor.putString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH, external_path);
        editor.apply();
    }
    
    // 获取insert_media的TV更新包的路径
    public static String getDiffUpdateExternalPackagePath(Context context)
    {
        // 如果没有默认值返回null
        String external_path = getDiffUpdateInfoPrefs(context).getString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH, null);
        return external_path;
    }

    // 判断context所属的Activity是否为某个运行任务的顶部Activity
    public static boolean isTopActivity(Context context)
    {
        boolean result = false;

        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskinfo = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo e : taskinfo)
        {
            if(e.topActivity.getClassName().equals(context.getClass().getName())) {
                result = true;
                break;
            }
        }

        return result;
    }

}
