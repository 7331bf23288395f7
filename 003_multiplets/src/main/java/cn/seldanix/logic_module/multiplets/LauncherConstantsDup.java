package cn.seldanix.logic_module.multiplets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Button;

public class LauncherConstantsDup
{
    private static final String TAG = "LauncherConstantsDup";

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// BEGIN Android和SDK的分割
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // HOMEPAGE_URL用于渠道配置
    public static final String EXTRA_HOMEPAGE_URL = "extra.homepage.url";

    // 强制开启Splash启动图的标志
    public static final String MARKET_RES_SPLASH_SCRREEN_KEY_FLAG = "splash_screen_flag";

    // Logic-Module定制化的flag
    public static final String EXTRA_SELDANIX_RSDK_FLAG = "extra.seldanix.receiver_sdk.flag";

    // Launcher扩展的uses_features
    public static final String EXTRA_SELDANIX_SDK_EXTENSIONS = "extra.seldanix.sdk.extensions";

    // 对应于SDK的Extension声明
    public static final String ExtensionRegClassName = "ext_reg_class_name";  // 扩展库的注册类名
    public static final String ExtensionRegFuncName = "ext_reg_func_name";  // 扩展库的注册静态函数名
    public static final String ExtensionSharedLibPath = "ext_shared_lib_path"; // sharedlib的路径
    public static final String ExtensionDexPath = "ext_dex_path"; // Dex包路径
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// END Android和SDK的分割
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// Market BEGIN
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String MARKET_RES_PREFS_FILE = "market_resource";
    public static final String MARKET_RES_STARTUP_IMAGE_KEY_PATH = "startup_image_path";
    public static final String MARKET_RES_STARTUP_IMAGE_KEY_DEFPATH = "startup_image_defpath";
    public static final String MARKET_RES_STARTUP_IMAGE_KEY_NAME = "startup_image_name";

    // 用来更新APK的Apk保存路径
    // 可以用 adb shell pm set-install-location 2 来使得可以安装在exSD上, 然后使用 "pm install " 安装
    // 注意设定 adb shell pm set-install-location 0为默认, 避免对其它情况的影响
    public static final String MARKET_RES_DIFFUPDATE_APK_KEY_PATH = "diffupdate_apk_path";
    public static final String DiffUpdateApkName = "diff-update.apk";

    public static final String MARKET_RES_BREAKPAD_CRASH_DUMP_PATH = "breakpad_crash_dump_path";
    public static final String MARKET_RES_BREAKPAD_LOGICMODULE_VERSION = "breakpad_logicmodule_version";


    // MarketCode定义
    public static final int MarketCodeInvalidValue = -99999;
    public static final int MarketCodeForTest = 1;
    public static final int MarketCodeForDebug = 999;


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// Market Diff-Update更新SDK BEGIN
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static SharedPreferences mMarketResPrefs = null;
    private static SharedPreferences mDiffUpdateInfoPrefs = null;
    
    public static SharedPreferences getMarketResPrefs(Context context)
    {
        if (mMarketResPrefs == null) {
            synchronized (LauncherConstantsDup.class) {
                if (mMarketResPrefs == null) {
                    mMarketResPrefs = context.getApplicationContext().getSharedPreferences(LauncherConstantsDup.MARKET_RES_PREFS_FILE, Context.MODE_PRIVATE);
                }
            }
        }
        
        return mMarketResPrefs;
    }

    ////// DiffUpdate信息
    public static final String DIFFUPDATE_INFO_PREFS_FILE = "DiffUpdateInfo";
    public static final String DIFFUPDATE_INFO_SELFDEBUG_KEY = "self_debug"; // 调试用, URL中的路径段
    public static final String DIFFUPDATE_INFO_SELFDEBUG_URL_KEY = "self_debug_url"; // 调试用
    public static final String DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME = "launcher_lastupdate_time"; // 保存Launcher的上次更新日期
    public static final String DIFFUPDATE_INFO_LAST_CHECK_DATE = "last_check_data"; // 是否过期时, 保存上次检查的日期(单位:秒)
    public static final String DIFFUPDATE_INFO_CHECK_INTERVAL = "check_interval"; // 更新间隔(单位:秒)
    public static final long DIFFUPDATE_INFO_CHECK_INTERVAL_DEFVAL = 21600L; // 默认更新周期为6小时(单位:秒)
    
    private static final String mDiffUpdateBaseUrl = "http://update-host.example/diff_update";
    public  static final String DyLoadDirName = "dyload"; // 动态加载APK所在目录
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ///// Market Diff-Update更新SDK END
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static SharedPreferences getDiffUpdateInfoPrefs(Context context)
    {
        if (mDiffUpdateInfoPrefs == null) {
            synchronized (LauncherConstantsDup.class) {
                if (mDiffUpdateInfoPrefs == null) {
                    mDiffUpdateInfoPrefs = context.getApplicationContext().getSharedPreferences(DIFFUPDATE_INFO_PREFS_FILE, Context.MODE_PRIVATE);
                }
            }
        }
        
        return mDiffUpdateInfoPrefs;
    }
    
    public static String getDiffUpdateBaseUrl(Context context)
    {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        String selfdebug_url = prefs.getString(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_URL_KEY, mDiffUpdateBaseUrl);
        String selfdebug_path = prefs.getString(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_KEY, "stable");
        return selfdebug_url + "/" + selfdebug_path;
    }
    
    // DiffUpdate的Apk-URL
    public static String getDiffUpdateApkBaseUrl(Context context)
    {
        return getDiffUpdateBaseUrl(context) + "/diff-update";
    }
    
    // 版本号和间隔检查
    public static boolean checkUpdateExpired(Context context)
    {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        
        // 关键判断:  更新日期是否变更
        PackageInfo pi = null;
        long launcher_lastupdate = prefs.getLong(DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME, 0);
        Context  app_ctx = context.getApplicationContext();
        try
        {
            pi = app_ctx.getPackageManager().getPackageInfo(app_ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
        }
        catch (Exception e)
        {
            return true;
        }
        
        if (pi.lastUpdateTime != launcher_lastupdate)
        {
            Log.w(TAG, "Launcher is not equal to saved, " + pi.lastUpdateTime + ":" + launcher_lastupdate);
            return true;
        }

        // 次要判断: 更新间隔是否到期
        long last_check_date = prefs.getLong(DIFFUPDATE_INFO_LAST_CHECK_DATE, 0);
        long check_interval = prefs.getLong(DIFFUPDATE_INFO_CHECK_INTERVAL, DIFFUPDATE_INFO_CHECK_INTERVAL_DEFVAL);  // 默认间隔为6小时
        long curr_date = System.currentTimeMillis()/1000;
        return (curr_date - last_check_date) > check_interval;
    }
    
    // Breakpad需要两点, 一个是Dump文件路径
    // 另一个是LogicModule的版本名
    public static String getBreakpadCrashDumpsDir(Context context)
    {
        String crash_dump_dir = getMarketResPrefs(context).getString(MARKET_RES_BREAKPAD_CRASH_DUMP_PATH, null);
        
        if (crash_dump_dir == null)
        {
            crash_dump_dir = context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/generated";
            SharedPreferences.Editor editor = getDiffUpdateInfoPrefs(context).edit();
            editor.putString(MARKET_RES_BREAKPAD_CRASH_DUMP_PATH, crash_dump_dir);
            editor.apply();
        }
        
        return crash_dump_dir;
    }

    public static String getBreakpadCrashBackupDir(Context context)
    {
        return context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/backup";
    }
    
    public static void saveBreakpadLogicModuleVerName(Context context, String vername)
    {
        SharedPreferences.Editor editor = getMarketResPrefs(context).edit();
        editor.putString(MARKET_RES_BREAKPAD_LOGICMODULE_VERSION, vername);
        editor.apply();
    }
    
    public static String loadBreakpadLogicModuleVerName(Context context)
    {
        return getMarketResPrefs(context).getString(MARKET_RES_BREAKPAD_LOGICMODULE_VERSION, null);
    }
    
    // 获取上报的Market渠道号
    public static int getMarketCode(Context context)
        throws PackageManager.NameNotFoundException
    {
        // 通过appInfo获取到整个application节点下的所有meta-data信息
        ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        int marketcode = appinfo.metaData.getInt("MarketCode", MarketCodeInvalidValue);//未获取到的时候，设置一个默认值
        return marketcode;
    }
    
    // 获取Launcher包版本号
    public static int getLauncherVersion(Context context)
    {
        int app_ver = 0;
        
        try
        {
            Context appctx = context.getApplicationContext();
            String app_vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
            // 取versionName中最后一个"."之后的部分作为版本号
            String app_version = app_vername.substring(app_vername.lastIndexOf(".") + 1);
            app_ver = Integer.parseInt(app_version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Can't get Launcher version");
        }
        
        return app_ver;
    }
    
    public static boolean checkLauncherUpgraded(Context context)
    {
        SharedPreferences prefs =  getDiffUpdateInfoPrefs(context);
        String saved_version = prefs.getString("VersionNo", "0");
        int saved_ver = Integer.parseInt(saved_version);
        int app_ver = getLauncherVersion(context);
        return (saved_ver < app_ver);
    }

    // 有两个记录路径, 如果未设置, 采用默认的
    public static String getStartupImagePath(Context context)
    {
        SharedPreferences prefs = getMarketResPrefs(context);
        String image_path = prefs.getString(MARKET_RES_STARTUP_IMAGE_KEY_PATH, "");
        if (image_path.isEmpty()) {
            image_path = prefs.getString(MARKET_RES_STARTUP_IMAGE_KEY_DEFPATH, "");
        }
        return image_path;
    }
    
    // 弹出错误提示窗口
    public static void showFatalDialog(Activity activity, String message, String btntext)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setCancelable(false)
            .setPositiveButton(btntext, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    Log.d(TAG, "fatalDialog PositiveButton onClick()");
                    Log.d(TAG, "...... Exit App ......");
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog fatal_dialog = builder.create();
                fatal_dialog.show();
                Button negative = fatal_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                negative.setFocusable(true);
                negative.requestFocus();
            }
        });
    }

}
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
///// Market END
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
