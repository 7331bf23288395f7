/*
 * Shared constants and helpers for the launcher and its diff-update and crash-report code. Two
 * SharedPreferences files, DiffUpdateInfo and market_resource, are opened lazily from the
 * application context and cached in static fields, so every getter call after the first returns
 * the same instance. From those files it builds the diff-update base URL from stored self-debug
 * overrides, decides whether an update check is due, and resolves crash-dump directories and the
 * startup image path. It also parses a launcher version number from the version name and shows a
 * non-cancelable dialog that ends the process.
 */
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

public class LauncherConstantsDup {
    
    private final static String TAG = "LauncherConstantsDup";
    
    /*
     * Intent Extra Constants                          Comments
     */
    public final static String EXTRA_SELDANIX_SDK_EXIT_IN_BG = "extra.seldanix.sdk.exit_in_background";       // 用于退出APP，默认退到后台
    public final static String EXTRA_HOMEPAGE_URL = "extra.homepage.url";                               // 启动APP的主页
    public final static String EXTRA_SELDANIX_SDK_EXTENSIONS = "extra.seldanix.sdk.extensions";               // Launcher启动的扩展列表
	public final static String EXTRA_SELDANIX_RSDK_FLAG              = "extra.seldanix.receiver_sdk.flag";    // ReceiverSDK 的启动标志
	public final static String EXTRA_LOCALJS_CONFIG 		      = "extra.localjs.config";

    // 对应于SDK的Extension声明
    public static final String ExtensionRegClassName = "ext_reg_class_name";  // 扩展库的注册类名
    public static final String ExtensionRegFuncName = "ext_reg_func_name";  // 扩展库的注册静态函数名
    public static final String ExtensionSharedLibPath = "ext_shared_lib_path"; // sharedlib的路径
    public static final String ExtensionDexPath = "ext_dex_path"; // Dex包路径
	
	
    
    /*
     * EMarketCode start with 1, 
     *                         MarketCode 1 is for TEST
     *                         MarketCode 999 is for DEBUG
     */
    public final static int MarketCodeForTest = 1;           // EMarketCode for TEST
    public final static int MarketCodeForDebug = 999;        // EMarketCode for DEBUG
    public final static int MarketCodeInvalidValue = -99999; // Invalid MarketCode
    /**
     * Reads the integer meta-data entry "MarketCode" of the application, returning -99999 when the
     * entry is missing; throws if the package itself cannot be found.
     */
    public static int getMarketCode(Context context) throws PackageManager.NameNotFoundException {
        Context appctx = context.getApplicationContext();
        ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(appctx.getPackageName(), 
                PackageManager.GET_META_DATA);
        return appinfo.metaData.getInt("MarketCode", MarketCodeInvalidValue);
    }
    
    /*
     * Diff Update
     */
    public final static String DIFFUPDATE_INFO_PREFS_FILE = "DiffUpdateInfo";
    public final static String DIFFUPDATE_INFO_SELFDEBUG_URL_KEY = "self_debug_url";
    public final static String DIFFUPDATE_INFO_SELFDEBUG_KEY = "self_debug";
    public final static String DIFFUPDATE_INFO_CHECK_INTERVAL = "check_interval";
    /**
     * 21600 seconds, six hours, used when no interval is stored.
     */
    public final static long DIFFUPDATE_INFO_CHECK_INTERVAL_DEFVAL = (6 * 60 * 60); 
    public final static String DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME = "launcher_lastupdate_time";
    /**
     * The stored key string differs from the constant name; renaming the string would lose already
     * saved check dates.
     */
    public final static String DIFFUPDATE_INFO_LAST_CHECK_DATE = "last_check_data";
    
    public final static String DiffUpdateApkName = "diff-update.apk";
    private final static String mDiffUpdateBaseUrl = "http://filedata.vendor.example/diff_update";
    
    public final static String DyLoadDirName = "dyload";
    
    /**
     * Double-checked creation: the unsynchronized check skips the lock once the field is set, and
     * the second check inside stops two threads from both creating it.
     */
    private static SharedPreferences mDiffUpdateInfoPrefs = null;
    public static SharedPreferences getDiffUpdateInfoPrefs(Context context) {
        if (mDiffUpdateInfoPrefs == null) {
            synchronized (LauncherConstantsDup.class) {
                if (mDiffUpdateInfoPrefs == null) {
                    // The application context is used so the cached instance does not keep the
                    // caller's context alive.
                    mDiffUpdateInfoPrefs = context.getApplicationContext().getSharedPreferences(LauncherConstantsDup.DIFFUPDATE_INFO_PREFS_FILE, Context.MODE_PRIVATE);
                }
            }
        }
        return mDiffUpdateInfoPrefs;
    }
    
    /**
     * Joins the stored self-debug URL, or the default base, with the stored path, or "stable";
     * with nothing stored this gives the default base plus "/stable", and with path "beta" stored,
     * the base plus "/beta".
     */
    public static String getDiffUpdateBaseUrl(Context context) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        String selfdebug_url = prefs.getString(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_URL_KEY, mDiffUpdateBaseUrl);
        String selfdebug_path = prefs.getString(LauncherConstantsDup.DIFFUPDATE_INFO_SELFDEBUG_KEY, "stable");
        return selfdebug_url + "/" + selfdebug_path;
    }
    
    public static String getDiffUpdateApkBaseUrl(Context context) {
        return getDiffUpdateBaseUrl(context) + "/diff-update";
    }
    
    /**
     * Returns true when package info cannot be read, when the package's lastUpdateTime differs
     * from the stored one (a missing stored value reads as 0), or when more than the interval has
     * passed since the last check.
     */
    public static boolean checkUpdateExpired(Context context) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        long launcher_lastupdate = prefs.getLong(LauncherConstantsDup.DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME, 0);
        Context app_ctx = context.getApplicationContext();
        PackageInfo pi;
        try {
            pi = app_ctx.getPackageManager().getPackageInfo(app_ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            return true;
        }
        if (pi.lastUpdateTime != launcher_lastupdate) {
            Log.w(TAG, "Launcher is not equal to saved, " + pi.lastUpdateTime + ":" + launcher_lastupdate);
            return true;
        } else {
            long last_check_date = prefs.getLong(LauncherConstantsDup.DIFFUPDATE_INFO_LAST_CHECK_DATE, 0);
            long check_interval = prefs.getLong(LauncherConstantsDup.DIFFUPDATE_INFO_CHECK_INTERVAL, LauncherConstantsDup.DIFFUPDATE_INFO_CHECK_INTERVAL_DEFVAL);
            long curr_date = System.currentTimeMillis() / 1000;
            // Strictly greater: with last check 1000 and interval 21600, now 22600 gives a
            // difference of 21600 and no check, while 22601 gives a check.
            if ((curr_date - last_check_date) > check_interval) {
                return true;
            }
        }
        return false;
    }

    /*
     * Market Resources
     */
    public final static String MARKET_RES_PREFS_FILE = "market_resource";
    public final static String MARKET_RES_STARTUP_IMAGE_KEY_PATH = "startup_image_path"; 
    public final static String MARKET_RES_STARTUP_IMAGE_KEY_NAME = "startup_image_name"; 
    public final static String MARKET_RES_STARTUP_IMAGE_KEY_DEFPATH = "startup_image_defpath";
    public final static String MARKET_RES_DIFFUPDATE_APK_KEY_PATH = "diffupdate_apk_path";
    public final static String MARKET_RES_SPLASH_SCRREEN_KEY_FLAG = "splash_screen_flag";
    public final static String MARKET_RES_BREAKPAD_CRASH_DUMP_PATH = "breakpad_crash_dump_path";
    public final static String MARKET_RES_BREAKPAD_LOGICMODULE_VERSION = "breakpad_logicmodule_version";
    
    private static SharedPreferences mMarketResPrefs = null;
    public static SharedPreferences getMarketResPrefs(Context context) {
        if (mMarketResPrefs == null) {
            synchronized (LauncherConstantsDup.class) {
                if (mMarketResPrefs == null) {
                    mMarketResPrefs = context.getApplicationContext().getSharedPreferences(LauncherConstantsDup.MARKET_RES_PREFS_FILE, Context.MODE_PRIVATE);
                }
            }
        }
        return mMarketResPrefs;
    }

    /**
     * Returns the stored path, or the default under the cache directory, which is then stored in
     * the market_resource prefs.
     */
    public static String getBreakpadCrashDumpsDir(Context context) {
        // The first call with nothing stored saves the default path, so later calls read the saved
        // string rather than recomputing it.
        String crash_dump_dir = getMarketResPrefs(context).getString(MARKET_RES_BREAKPAD_CRASH_DUMP_PATH, null);
        if (crash_dump_dir == null) {
            crash_dump_dir = context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/generated";
            SharedPreferences.Editor editor = getMarketResPrefs(context).edit();
            editor.putString(MARKET_RES_BREAKPAD_CRASH_DUMP_PATH, crash_dump_dir);
            editor.apply();
        }
        return crash_dump_dir;
    }
    
    /**
     * Unlike the dumps directory, this path is recomputed on each call and never stored.
     */
    public static String getBreakpadCrashBackupDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/backup";
    }
    
    /**
     * enableCrashReporter stores the logic module version name here at setup.
     */
    public static void saveBreakpadLogicModuleVerName(Context context, String vername) {
        SharedPreferences.Editor editor = getMarketResPrefs(context).edit();
        editor.putString(MARKET_RES_BREAKPAD_LOGICMODULE_VERSION, vername);
        editor.apply();
    }
    
    public static String loadBreakpadLogicModuleVerName(Context context) {
        return getMarketResPrefs(context).getString(MARKET_RES_BREAKPAD_LOGICMODULE_VERSION, null);
    }
    
    /**
     * Takes the text after the last dot as the number: "1.2.37" gives 37, a name without dots is
     * parsed whole, and "1.2.beta" leaves 0.
     */
    public static int getLauncherVersion(Context context) {
        int app_ver = 0;
        try {
            Context appctx = context.getApplicationContext();
            String app_vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
            String app_version = app_vername.substring(app_vername.lastIndexOf(".") + 1);
            // A non-numeric last segment throws NumberFormatException and leaves 0.
            app_ver = Integer.parseInt(app_version);
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            Log.e(TAG, "Can't get Launcher version");
        }
        return app_ver;
    }
    
    /**
     * True only when the version from getLauncherVersion is greater than the integer string stored
     * under "VersionNo", which defaults to "0"; e.g. stored "36" and version name "1.2.37" give
     * true.
     */
    public static boolean checkLauncherUpgraded(Context context) {
        String saved_version = getDiffUpdateInfoPrefs(context).getString("VersionNo", "0");
        int saved_ver = Integer.parseInt(saved_version);
        int app_ver = getLauncherVersion(context);
        return saved_ver < app_ver;
    }
    
    /**
     * Falls back to the default-path key when the path key is absent or empty, and returns an
     * empty string when both are.
     */
    public static String getStartupImagePath(Context context) {
        SharedPreferences prefs = getMarketResPrefs(context);
        String image_path = prefs.getString(MARKET_RES_STARTUP_IMAGE_KEY_PATH, "");
        if (image_path.isEmpty()) {
            image_path = prefs.getString(MARKET_RES_STARTUP_IMAGE_KEY_DEFPATH, "");
        }
        return image_path;
    }
    
    /**
     * The dialog is built on the caller's thread but created and shown through runOnUiThread;
     * since it cannot be cancelled, the button is the only way out, and it ends the process.
     */
    public static void showFatalDialog(Activity activity, String message, String btntext) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(btntext, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       Log.d(TAG, "fatalDialog PositiveButton onClick()");
                       Log.d(TAG, "...... Exit App ......");
                       // killProcess below is reached only if exit returns.
                       System.exit(0);
                       android.os.Process.killProcess(android.os.Process.myPid());
                   }
               });
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                AlertDialog fatal_dialog = builder.create();
                fatal_dialog.show();
                // The positive button takes focus so it can be pressed without touch input.
                Button positive = fatal_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setFocusable(true);
                positive.requestFocus();
            }
        });
    }
}
