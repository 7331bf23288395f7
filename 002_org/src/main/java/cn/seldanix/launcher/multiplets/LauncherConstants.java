/*
 * Collects the launcher's shared keys and helpers: preference keys and the two preference files
 * for update and market-resource data, the rule that decides when a module update check is due,
 * values read from the build such as market code and launcher version, and helpers that load a
 * plugin APK and start its activity. Update helpers read the DiffUpdateInfo file and
 * market-resource helpers read market_resource. Each file is opened once per process from the
 * application context and then reused. Plugin starts load the APK on a worker thread and then
 * start the activity on the main looper.
 */
package cn.seldanix.launcher.multiplets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;

import com.talvadex.dynamicload.internal.DLIntent;
import com.talvadex.dynamicload.internal.DLPluginManager;
import com.talvadex.dynamicload.internal.DLPluginPackage;
import com.talvadex.utils.DLUtils;

public class LauncherConstants {
    private static final String TAG = "LauncherConstants";

    //----------------------------------------------------------------------------------
    // SDK Extension Configurations
    //----------------------------------------------------------------------------------
    public static final String EXTRA_SELDANIX_SDK_EXTENSIONS   = "extra.seldanix.sdk.extensions";
    /**
     * These strings are the keys under which values are stored and read, so writer and reader must
     * both use the constant.
     */
    public static final String EXTRA_SELDANIX_SDK_EXIT_IN_BG   = "extra.seldanix.sdk.exit_in_background";
    public static final String EXTRA_SELDANIX_RSDK_FLAG        = "extra.seldanix.receiver_sdk.flag";
    public static final String EXTRA_HOMEPAGE_URL           = "extra.homepage.url";
    public static final String EXTRA_LOCALJS_CONFIG         = "extra.localjs.config";
    
    
    //----------------------------------------------------------------------------------
    // MarketCode Configurations
    //----------------------------------------------------------------------------------
    public static final int MarketCodeInvalidValue = -99999;   // used to identifier marketcode is invalid
    public static final int MarketCodeForTest = 1;             // used in package for test
    public static final int MarketCodeForDebug = 999;          // used in build for debug
    
    /**
     * Reads the integer MarketCode from the manifest meta-data. An absent entry yields
     * MarketCodeInvalidValue rather than 0, and NameNotFoundException goes to the caller. The
     * adapter compares the result with MarketCodeForTest and MarketCodeForDebug.
     */
    public static int getMarketCode(Context context) throws PackageManager.NameNotFoundException {
        Context appctx = context.getApplicationContext();
        ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(
                appctx.getPackageName(), PackageManager.GET_META_DATA);
        return appinfo.metaData.getInt("MarketCode", MarketCodeInvalidValue);
    }
    
    //----------------------------------------------------------------------------------
    // DiffUpdate Configurations
    //----------------------------------------------------------------------------------
    public static final String DIFFUPDATE_INFO_PREFS_FILE = "DiffUpdateInfo";
    public static final String DIFFUPDATE_INFO_SELFDEBUG_KEY = "self_debug";
    public static final String DIFFUPDATE_INFO_SELFDEBUG_URL_KEY = "self_debug_url";
    public static final String DIFFUPDATE_INFO_CHECK_INTERVAL = "check_interval";
    public static final String DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME = "launcher_lastupdate_time";
    public static final String DIFFUPDATE_INFO_LAST_CHECK_DATE = "last_check_data";
    private static final String mDiffUpdateBaseUrl = "http://files.vendor.example/diff_update";
    /**
     * 21600 seconds. It is compared with differences of currentTimeMillis()/1000, so it must stay
     * in seconds.
     */
    public static final long DIFFUPDATE_INFO_CHECK_INTERVAL_DEFVAL = 6*60*60;                                // 6 hours (time seconds)
    
    /**
     * Set on first use and cached for the process. It holds the application context's preferences,
     * so the static field keeps no Activity alive.
     */
    private static SharedPreferences mDiffUpdateInfoPrefs = null;
    /**
     * The outer test skips the lock once the file is open. The inner test stops two racing first
     * callers from both assigning.
     */
    public static SharedPreferences getDiffUpdateInfoPrefs(Context context) {
        if(null == mDiffUpdateInfoPrefs) {
            synchronized (LauncherConstants.class) {
                if (null == mDiffUpdateInfoPrefs) {
                    mDiffUpdateInfoPrefs = context.getApplicationContext().
                            getSharedPreferences(DIFFUPDATE_INFO_PREFS_FILE, Context.MODE_PRIVATE);
                }
            }
        }
        return mDiffUpdateInfoPrefs;
    }
    
    /**
     * Builds the server root as url/path. The self_debug_url preference replaces the built-in
     * base, and the self_debug preference picks the channel directory, which defaults to stable.
     */
    public static String getDiffUpdateBaseUrl(Context context) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        String selfdebug_url = prefs.getString(DIFFUPDATE_INFO_SELFDEBUG_URL_KEY, mDiffUpdateBaseUrl);
        String selfdebug_path = prefs.getString(DIFFUPDATE_INFO_SELFDEBUG_KEY, "stable");
        
        return selfdebug_url + "/" + selfdebug_path;
    }

    /**
     * With no overrides stored this is the built-in base plus /stable/diff-update. initial stores
     * it as the adapter's base URL.
     */
    public static String getDiffUpdateApkBaseUrl(Context context) {
        return getDiffUpdateBaseUrl(context) + "/diff-update";
    }
    
    /**
     * Returns true, meaning a check is due, in three cases: the package info can't be read, the
     * package's lastUpdateTime differs from the saved launcher_lastupdate_time, or more than
     * check_interval seconds have passed since last_check_data. If nothing was saved, the default
     * 0 never matches a real lastUpdateTime, so a check is due.
     */
    public static boolean checkUpdateExpired(Context context) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        long launcher_lastupdate = prefs.getLong(DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME, 0);

        boolean bret = true;
        Context app_ctx = context.getApplicationContext();
        PackageInfo pi = null;
        try {
            pi = app_ctx.getPackageManager().getPackageInfo(app_ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            // A failure to read the package info counts as expired, so a check is made rather than
            // skipped.
            return bret;
        }
        // lastUpdateTime is in milliseconds and is compared exactly as stored, with no unit
        // conversion.
        if (pi.lastUpdateTime != launcher_lastupdate) {
            Log.w(TAG, "Launcher is not equal to saved, " + pi.lastUpdateTime + ":"
                    + launcher_lastupdate);
            bret = true;
        } else {
            long last_check_date = prefs.getLong(DIFFUPDATE_INFO_LAST_CHECK_DATE, 0);
            long check_interval = prefs.getLong(DIFFUPDATE_INFO_CHECK_INTERVAL, DIFFUPDATE_INFO_CHECK_INTERVAL_DEFVAL);
            // Example: the last check was at 1000 and the interval is 21600. At 22600 the gap is
            // 21600, which is not greater, so false; at 22601 it is true.
            long curr_date = System.currentTimeMillis()/1000;
            bret = (curr_date - last_check_date) > check_interval;
        }
        return bret;
    }

    //----------------------------------------------------------------------------------
    // MarketResource Configurations
    //----------------------------------------------------------------------------------
    public static final String MARKET_RES_SPLASH_SCRREEN_KEY_FLAG = "splash_screen_flag";
    public static final String MARKET_RES_STARTUP_IMAGE_KEY_PATH = "startup_image_path";
    public static final String MARKET_RES_STARTUP_IMAGE_KEY_DEFPATH = "startup_image_defpath";
    public static final String MARKET_RES_STARTUP_IMAGE_KEY_NAME = "startup_image_name";
    public static final String MARKET_RES_DIFFUPDATE_APK_KEY_PATH = "diffupdate_apk_path";
    
    public static final String MARKET_RES_BREAKPAD_CRASH_DUMP_PATH = "breakpad_crash_dump_path";
    public static final String MARKET_RES_BREAKPAD_LOGICMODULE_VERSION = "breakpad_logicmodule_version";

    public static final String MARKET_RES_PREFS_FILE = "market_resource";
    
    private static SharedPreferences mMarketResPrefs = null;
    /**
     * Same lazy, once-per-process pattern as getDiffUpdateInfoPrefs, here for the market_resource
     * file.
     */
    public static SharedPreferences getMarketResPrefs(Context context) {
        if (null == mMarketResPrefs) {
            synchronized (LauncherConstants.class) {
                if (null == mMarketResPrefs) {
                    mMarketResPrefs = context.getApplicationContext().getSharedPreferences(
                            MARKET_RES_PREFS_FILE, Context.MODE_PRIVATE);
                }
            }
        }
        return mMarketResPrefs;
    }
    
    /**
     * Returns the stored dump directory, or if none is stored, the path
     * cacheDir/crash_dump_dir/generated.
     */
    public static String getBreakpadCrashDumpsDir(Context context) {
        SharedPreferences prefs = getMarketResPrefs(context);
        String crash_dump_dir = prefs.getString(MARKET_RES_BREAKPAD_CRASH_DUMP_PATH, null);
        if (null == crash_dump_dir) {
            // Only the path string is built here; the directory itself is not created.
            crash_dump_dir = context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/generated";
            
            // save back to sharedpreferences of diffupdate
            SharedPreferences.Editor editor = getDiffUpdateInfoPrefs(context).edit();
            editor.putString(MARKET_RES_BREAKPAD_CRASH_DUMP_PATH, crash_dump_dir);
            editor.apply();
        }
        return crash_dump_dir;
    }
    
    public static String getBreakpadCrashBackupDir(Context context) {
        // Sits beside the generated dump directory under the same cache parent. It is always
        // computed and never stored.
        return context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/backup";
    }
    
    /**
     * apply() writes to disk asynchronously, but loadBreakpadLogicModuleVerName sees the new value
     * at once.
     */
    public static void saveBreakpadLogicModuleVerName(Context context, String vername) {
        SharedPreferences.Editor editor = getMarketResPrefs(context).edit();
        editor.putString(MARKET_RES_BREAKPAD_LOGICMODULE_VERSION, vername);
        editor.apply();
    }

    public static String loadBreakpadLogicModuleVerName(Context context) {
        // Returns null if no version name has been saved.
        return getMarketResPrefs(context).getString(MARKET_RES_BREAKPAD_LOGICMODULE_VERSION, null);
    }
    
    //----------------------------------------------------------------------------------
    // Dyloader Configurations
    //----------------------------------------------------------------------------------
    public final static String DyLoadDirName = "dyload";
    /**
     * The DyLoadDirName directory is where the adapter keeps the DiffUpdateApkName module.
     */
    public final static String ExtensionDexPath = "ext_dex_path";
    public final static String ExtensionContextClassName = "ext_ctx_class_name";
    public final static String ExtensionImplClassName = "ext_impl_class_name";
    public final static String ExtensionSharedLibPath = "ext_shared_lib_path";
    public static final String DiffUpdateApkName = "diff-update.apk"; 
    
    /**
     * The package name read from the APK at libpath becomes the DLIntent target, and the path
     * travels in extra.dex.path, which the overload below reads back. The context must be an
     * Activity because of the cast. Returns null without starting anything if the APK can't be
     * parsed.
     */
    public static DLIntent startDyloadActivity(Context context, String libpath) {
        PackageInfo pkg_info = DLUtils.getPackageInfo(context, libpath);        
        if(pkg_info == null) {
            Log.e(LauncherConstants.TAG, "Get package info failed. dexPath = " + libpath);
            return null;
        }
        final DLIntent intent = new DLIntent(pkg_info.packageName);
        intent.putExtra("extra.dex.path", libpath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Returns at once, before the plugin is loaded; loading and the start happen later.
        startDyloadActivity(context, intent);
        ((Activity) context).overridePendingTransition(0, 0);
        
        return intent;
    }
    
    /**
     * The intent must carry extra.dex.path, which is read on the worker thread. loadApk runs off
     * the UI thread, and startPluginActivity is then posted to the main looper.
     */
    public static void startDyloadActivity(final Context context,final DLIntent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DLPluginManager plugin_mgr = DLPluginManager.getInstance(context);

                String libpath = intent.getExtras().getString("extra.dex.path");
                DLPluginPackage dlpkg = plugin_mgr.loadApk(libpath);
                // A failed load is only logged; the start is still posted.
                if(dlpkg == null) {
                    Log.e(TAG, "DLPluginManager loadApk failed. dexPath = " + libpath);
                }
                
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        plugin_mgr.startPluginActivity(context, intent);
                    }
                });
            }
                        
        }).start();
    }

    /**
     * Meant for an intent that already holds extra.dex.path, such as one returned by the String
     * overload. The context must be an Activity.
     */
    public static void startDyloadActivityNoAnima(Context context, DLIntent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        LauncherConstants.startDyloadActivity(context, intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * Uses the text after the last dot of versionName. Example: 1.2.37 gives 37. A name with no
     * dot is parsed whole, because lastIndexOf returns -1 and substring then starts at 0. A
     * missing package or a non-numeric tail yields 0.
     */
    public static int getLauncherVersion(Context context) {
        int app_ver = 0;
        try {
            Context appctx = context.getApplicationContext();
            String app_vername = appctx.getPackageManager()
                    .getPackageInfo(appctx.getPackageName(), 0).versionName;
            String app_version = app_vername
                    .substring(app_vername.lastIndexOf(".") + 1);
            app_ver = Integer.parseInt(app_version);
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            Log.e(TAG, "Can't get Launcher version");
        }
        return app_ver;
    }

    /**
     * Example: a stored VersionNo of 36 with versionName 1.2.37 gives true. With nothing stored,
     * the default 0 makes any positive version count as upgraded. A stored value that isn't an
     * integer makes parseInt throw to the caller.
     */
    public static boolean checkLauncherUpgraded(Context context) {
            String saved_version = getDiffUpdateInfoPrefs(context).getString(
                    "VersionNo", "0");
            int saved_ver = Integer.parseInt(saved_version);
            int app_ver = getLauncherVersion(context);
            return (saved_ver < app_ver);
    }

    /**
     * Falls back to the default path, and gives an empty string if neither key is set.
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
     * Callable from any thread: the builder is prepared on the caller's thread, and the dialog is
     * created and shown through runOnUiThread. Back can't dismiss it, so the only way out is the
     * button, which ends the process.
     */
    public static void showFatalDialog(final Activity activity, String message,
            String btntext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btntext,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d(TAG,
                                        "fatalDialog PositiveButton onClick()");
                                Log.d(TAG, "...... Exit App ......");
                                System.exit(0);
                                // Follows System.exit as a second way to end this process.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
        final AlertDialog.Builder fb = builder;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog fatal_dialog = fb.create();
                fatal_dialog.show();

                Button positive = fatal_dialog
                        .getButton(DialogInterface.BUTTON_POSITIVE);
                // Focus goes to the button so a key press triggers it without first selecting it.
                positive.setFocusable(true);
                positive.requestFocus();
            }
        });
    }
}
