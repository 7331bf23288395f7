/*
 * Holds static helpers shared by the host. It defines keys for preferences and intent extras, and
 * builds two SharedPreferences instances lazily, then caches them in static fields. It keeps
 * diff-update bookkeeping: a base URL built from saved debug overrides, the last check time, the
 * check interval and the package's recorded update time. refreshUpdateDate is meant to be called
 * after each update check, and checkUpdateExpired later decides from those stored values whether
 * another check is due. It also loads plugin APKs through DLPluginManager on a worker thread
 * before starting their activities, and offers UI helpers such as a fatal dialog that ends the
 * process.
 */
package com.talvadex.dynamicload.sample.docommon;

import android.app.Activity;
import android.app.ActivityManager;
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

import java.util.List;

public class HostConstants {
    public static final String DiffUpdateApkName = "diff-update.apk";
    public static final String MARKET_RES_PREFS_FILE = "market_resource";
    public static final String MARKET_RES_STARTUP_IMAGE_KEY_PATH = "startup_image_path";
    public static final String MARKET_RES_STARTUP_IMAGE_KEY_NAME = "startup_image_name";
    public static final String MARKET_RES_STARTUP_IMAGE_KEY_DEFPATH = "startup_image_defpath";
    public static final String MARKET_RES_SPLASH_SCRREEN_KEY_FLAG = "splash_screen_flag";
    public static final String MARKET_RES_DIFFUPDATE_APK_KEY_PATH = "diffupdate_apk_path";
    public static final String MARKET_RES_CRASH_DUMP_PATH = "crash_dump_path";
    public static final String MARKET_RES_SELDANIX_TV_CONFIG_DEFVAL_NAME = "seldanix_tv_config.json";
    public static final String MARKET_RES_SELDANIX_TV_CONFIG_KEY_PATH = "seldanix_tv_config_path";
    public static final String MARKET_RES_SELDANIX_TV_CONFIG_KEY_NAME = "seldanix_tv_config_name";

    public static final String DIFFUPDATE_INFO_PREFS_FILE = "DiffUpdateInfo";
    private static final String DIFFUPDATE_INFO_LAST_CHECK_DATE = "last_check_data";
    private static final String DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME = "launcher_lastupdate_time";
    private static final String DIFFUPDATE_INFO_CHECK_INTERVAL = "check_interval";
    private static final String DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH = "external_package_path";

    private static final String DIFFUPDATE_INFO_SELFDEBUG_KEY = "self_debug";
    private static final String DIFFUPDATE_INFO_SELFDEBUG_URL_KEY = "self_debug_url";
    private static final String mDiffUpdateBaseUrl = "http://filedata.diffsrc.example/diff_update";
    /**
     * The value is in seconds, 21600 here, because it is compared against
     * System.currentTimeMillis() / 1000 rather than against milliseconds.
     */
    public static final long DIFFUPDATE_INFO_CHECK_INTERVAL_DEFVAL = 6 * 60 * 60; // 6h

    private static final String TAG = "HostConstants";
    /**
     * It is created on the first call to getDiffUpdateInfoPrefs and then shared by every caller;
     * mMarketResPrefs works the same way through getMarketResPrefs.
     */
    private static SharedPreferences mDiffUpdateInfoPrefs = null;
    private static SharedPreferences mMarketResPrefs = null;

    public static final String DyLoadDirName = "dyload";
    public static final String DyLoadOptimizedDirName = "optimized";

    /**
     * getMarketCode returns this when the manifest meta-data has no "MarketCode" int.
     */
    public static final int MarketCodeInvalidValue = -99999;
    public static final int MarketCodeForDebug = 999;
    public static final int MarketCodeForTest = 1;

    public static final String EXTRA_HOMEPAGE_URL = "extra.homepage.url";
    public static final String EXTRA_SELDANIX_SDK_EXTENSIONS = "extra.seldanix.sdk.extensions";
    public static final String EXTRA_SELDANIX_RSDK_FLAG = "extra.seldanix.receiver_sdk.flag";

    public static final String ExtensionSharedLibPath = "ext_shared_lib_path";
    public static final String ExtensionDexPath = "ext_dex_path";
    public static final String ExtensionRegClassName = "ext_reg_class_name";
    public static final String ExtensionRegFuncName = "ext_reg_func_name";

    /**
     * Reads the int meta-data "MarketCode" from this package's own manifest. It throws
     * NameNotFoundException if the package lookup fails.
     */
    public static int getMarketCode(Context context) throws PackageManager.NameNotFoundException {
        int marketcode = HostConstants.MarketCodeInvalidValue;

        ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(
                                          context.getPackageName(),
                                          PackageManager.GET_META_DATA);
        marketcode = appinfo.metaData.getInt("MarketCode", HostConstants.MarketCodeInvalidValue);
        return marketcode;
    }

    /**
     * Only the first call uses its context, to open the private "DiffUpdateInfo" file; later calls
     * ignore the argument and return the cached instance.
     */
    public static SharedPreferences getDiffUpdateInfoPrefs(Context context) {
        if (mDiffUpdateInfoPrefs == null) {
            synchronized (HostConstants.class) {
                if (mDiffUpdateInfoPrefs == null)
                    mDiffUpdateInfoPrefs = context.getApplicationContext().getSharedPreferences(
                                                   HostConstants.DIFFUPDATE_INFO_PREFS_FILE,
                                                   Context.MODE_PRIVATE);
            }
        }
        return mDiffUpdateInfoPrefs;
    }

    /**
     * The value is saved with apply, so later reads in this process see it at once, while the disk
     * write happens in the background.
     */
    public static void setDiffUpdateSelfDebugUrl(Context context, String selfdebug_url) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DIFFUPDATE_INFO_SELFDEBUG_URL_KEY, selfdebug_url);
        editor.apply();
    }


    public static void setDiffUpdateSelfDebug(Context context, String selfdebug_path) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DIFFUPDATE_INFO_SELFDEBUG_KEY, selfdebug_path);
        editor.apply();
    }

    /**
     * Builds the base URL from the saved URL (or the default constant) plus "/" plus the saved
     * path (or "stable"). With nothing saved it gives the default + "/stable"; with url "U" and
     * path "beta" it gives "U/beta".
     */
    public static String getDiffUpdateBaseUrl(Context context) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        String selfdebug_url = prefs.getString(DIFFUPDATE_INFO_SELFDEBUG_URL_KEY, mDiffUpdateBaseUrl);
        String selfdebug_path = prefs.getString(DIFFUPDATE_INFO_SELFDEBUG_KEY, "stable");
        return selfdebug_url + "/" + selfdebug_path;
    }

    /**
     * For example, "U/beta" becomes "U/beta/diff-update".
     */
    public static String getDiffUpdateApkBaseUrl(Context context) {
        return getDiffUpdateBaseUrl(context) + "/diff-update";
    }

    /**
     * Both values go into one editor and are applied together. If the package lookup fails, only
     * the check time is written, and the previously stored lastUpdateTime stays.
     */
    public static void refreshUpdateDate(Context context) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        // 保存当前最新的Market更新时间
        Context app_ctx = context.getApplicationContext();
        try {
            editor.putLong(DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME,
                           app_ctx.getPackageManager().getPackageInfo(app_ctx.getPackageName(),
                                                                      PackageManager.GET_ACTIVITIES).lastUpdateTime);
        } catch (Exception e) {
            Log.e(TAG, "refresh Launcher LastUpdateTime Failed.");
        }

        // 保存本次的更新检查时间
        long curr_date = System.currentTimeMillis() / 1000;
        editor.putLong(DIFFUPDATE_INFO_LAST_CHECK_DATE, curr_date);
        editor.apply();
    }

    public static void setUpdateInterval(Context context, long interval) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(DIFFUPDATE_INFO_CHECK_INTERVAL, interval);
        editor.apply();
    }

    /**
     * Returns true when the package info can't be read, or when the package's lastUpdateTime
     * differs from the stored one. That includes the case where refreshUpdateDate never ran,
     * because the stored default is 0. Otherwise it returns true only when more than the interval
     * has passed since the last check.
     */
    public static boolean checkUpdateExpired(Context context) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);

        long launcher_lastupdate = prefs.getLong(DIFFUPDATE_INFO_LAUNCHER_LASTUPDATETIME, 0);
        Context app_ctx = context.getApplicationContext();
        PackageInfo pi;
        try {
            pi = app_ctx.getPackageManager().getPackageInfo(app_ctx.getPackageName(),
                                                            PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            return true;
        }

        if (pi.lastUpdateTime != launcher_lastupdate) {
            Log.w(TAG, "Launcher is not equal to saved, " + pi.lastUpdateTime + ":" +
                  launcher_lastupdate);
            return true;

        } else {
            long last_check_date = prefs.getLong(DIFFUPDATE_INFO_LAST_CHECK_DATE, 0);
            long check_interval = prefs.getLong(DIFFUPDATE_INFO_CHECK_INTERVAL,
                                                DIFFUPDATE_INFO_CHECK_INTERVAL_DEFVAL);
            long curr_date = System.currentTimeMillis() / 1000;

            // The comparison is strict: with a last check at 1000 and an interval of 21600, now =
            // 22600 gives false, and now = 22601 gives true.
            return ((curr_date - last_check_date) > check_interval);
        }
    }

    public static void setDiffUpdateExternalPackagePath(Context context, String external_path) {
        SharedPreferences.Editor editor = getDiffUpdateInfoPrefs(context).edit();
        editor.putString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH, external_path);
        editor.apply();
    }

    /**
     * Returns null when no path was ever saved.
     */
    public static String getDiffUpdateExternalPackagePath(Context context) {
        String external_path = null;
        external_path = getDiffUpdateInfoPrefs(context).getString(DIFFUPDATE_INFO_EXTERNAL_PACKAGE_PATH,
                                                                  null);
        return external_path;
    }

    public static SharedPreferences getMarketResPrefs(Context context) {
        if (mMarketResPrefs == null) {
            synchronized (HostConstants.class) {
                if (mMarketResPrefs == null)
                    mMarketResPrefs = context.getApplicationContext().getSharedPreferences(
                                              MARKET_RES_PREFS_FILE,
                                              Context.MODE_PRIVATE);
            }
        }
        return mMarketResPrefs;
    }

    //
    // load the plugin apk and start its activity
    //
    public static DLIntent startDyloadActivity(final Context context, String libpath) {
        PackageInfo pkg_info = DLUtils.getPackageInfo(context, libpath);
        if (pkg_info == null) {
            Log.e(TAG, "Get package info failed. dexPath = " + libpath);
            return null;
        }

        final DLIntent intent = new DLIntent(pkg_info.packageName);
        intent.putExtra("extra.dex.path", libpath);

        // Add NO_ANIMATION Flag
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // start target activity
        startDyloadActivity(context, intent);

        // clear animation on current activity
        ((Activity) context).overridePendingTransition(0, 0);

        return intent;
    }

    /**
     * Loads the APK on a new thread, then posts startPluginActivity to the main looper, so a slow
     * load doesn't block the caller. A null from loadApk is only logged, and the start is still
     * posted.
     */
    public static void startDyloadActivity(final Context context, final DLIntent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DLPluginManager plugin_mgr = DLPluginManager.getInstance(context);
                // The intent must carry the "extra.dex.path" extra, as the other overload sets it;
                // this reads it back to find the APK to load.
                String libpath = intent.getExtras().getString("extra.dex.path");
                DLPluginPackage dlpkg = plugin_mgr.loadApk(libpath);
                if (dlpkg == null)
                    Log.e(TAG, "DLPluginManager loadApk failed. dexPath = " + libpath);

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

    //
    // check current activity is in the foreground or not
    //
    public static boolean isTopActivity(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getApplicationContext().
                                           getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskinfo_list = mActivityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo taskinfo : taskinfo_list)
            if (taskinfo.topActivity.getClassName().equals(context.getClass().getName()))
                return true;

        return false;
    }

    /**
     * Takes the part of versionName after its last '.': "1.2.37" gives 37, and a name without '.'
     * is parsed whole. A non-numeric tail, or a failed package lookup, is logged and gives 0.
     */
    public static int getLauncherVersion(Context context) {
        int app_ver = 0;

        try {
            Context appctx = context.getApplicationContext();
            String app_vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
            String app_version = app_vername.substring(app_vername.lastIndexOf(".") + 1);
            app_ver = Integer.parseInt(app_version);
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            Log.e(TAG, "Can't get Launcher version");
        }

        return app_ver;
    }

    /**
     * Compares the saved "VersionNo" string (default "0") with getLauncherVersion; for example,
     * saved "36" and app 37 gives true. The saved value must parse as an int.
     */
    public static boolean checkLauncherUpgraded(Context context) {
        SharedPreferences prefs = getDiffUpdateInfoPrefs(context);
        String saved_version = prefs.getString("VersionNo", "0");

        int saved_ver = Integer.parseInt(saved_version);
        int app_ver = getLauncherVersion(context);

        return saved_ver < app_ver;
    }

    public static String getStartupImagePath(Context context) {
        // 启动画面，由Market通知。
        SharedPreferences prefs = HostConstants.getMarketResPrefs(context);

        // 先取Market通知的，如没有取安装包自带的
        String image_path = prefs.getString(HostConstants.MARKET_RES_STARTUP_IMAGE_KEY_PATH, "");
        if (image_path.isEmpty())
            image_path = prefs.getString(HostConstants.MARKET_RES_STARTUP_IMAGE_KEY_DEFPATH, "");
        // Returns "" rather than null when neither key holds a non-empty path.
        return image_path;
    }

    /**
     * Builds a dialog that can't be cancelled and whose only button ends the process. The dialog
     * is created and shown through runOnUiThread, so the method can be called from any thread.
     */
    public static void showFatalDialog(Activity activity, String message, String btntext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
        .setCancelable(false)
        .setPositiveButton(btntext, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.d(TAG, "fatalDialog PositiveButton onClick()");
                Log.d(TAG, "...... Exit App ......");
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        final AlertDialog.Builder innerBuilder = builder;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog fatal_dialog = innerBuilder.create();
                fatal_dialog.show();

                // The button is fetched after show(), since AlertDialog has no button views until
                // the dialog has been created. Focusing it lets a key press reach it directly.
                Button positive = fatal_dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setFocusable(true);
                positive.requestFocus();
            }
        });
    }

}
