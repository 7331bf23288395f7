/*
 * Holds the status codes, log tags, file names and preference keys used by the launcher side of
 * the dynamic-loading flow, along with static helpers built around them. Most helpers read
 * manifest meta-data through the package manager, or read and write one private SharedPreferences
 * file. That file is opened once and cached in a static field, so every get/set pair here shares
 * the same state. The launcher's version name is decorated with the market code and revision by
 * addSuffixToVerName, and getLauncherVersion and checkLauncherUpgraded parse that decorated name
 * back to compare it with the core versions saved in preferences. Other helpers start plugin
 * activities off the caller's thread, show a blocking fatal dialog, and collect launch timing
 * points in a static JSON array.
 */
package cn.seldanix.launcher_common.multiplets;

import android.annotation.SuppressLint;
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
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;

import com.talvadex.dynamicload.internal.DLIntent;
import com.talvadex.dynamicload.internal.DLPluginManager;
import com.talvadex.dynamicload.internal.DLPluginPackage;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the class is only used by name.
 */
public abstract class DyLoadConstants {

    /**
     * Error values form bands: getLauncherError, getBooterError and getSeldaNixCoreError add a
     * small negative stage code to the -1000, -2000 or -3000 base, so the band shows which side
     * failed.
     */
    public static final int DyLoadError_Unknown = -1;

    public static final int DyLoadError_Launcher = -1000;
    public static final int DyLoadError_CreateDir  = -2;
    public static final int DyLoadError_Chmod      = -3;
    public static final int DyLoadError_RmDir      = -4;
    public static final int DyLoadError_Network    = -5;
    /**
     * Informational rather than an error, although it is negative like the codes around it.
     */
    public static final int DyLoadInfo_LiteAppSuccess  = -80;

    public static final int DyLoadError_Booter = -2000;
    public static final int DyLoadError_ExtractBooter = -20;
    public static final int DyLoadError_LoadBooter    = -21;
    public static final int DyLoadError_ParsePkgInfo  = -22;
    public static final int DyLoadError_InitBaseInfo  = -23;
    public static final int DyLoadError_FindPackagesInternal = -24;
    public static final int DyLoadError_FindPackagesExternal = -25;
    public static final int DyLoadError_PrepareBaseInfo  = -26;
    public static final int DyLoadError_StartSeldaNixCore   = -27;
    public static final int DyLoadError_OpenSplashScreen = -28;
    public static final int DyLoadError_ChangeSplashScreenStatus = -29;
    public static final int DyLoadError_ClearSplashScreenFlag = -30;
    public static final int DyLoadError_ParseLitePackage = -31;
    public static final int DyLoadError_DownloadLitePackage = -32;
    public static final int DyLoadError_InstallLitePackage = -33;
    public static final int DyLoadError_CheckLitePackage = -34;
    public static final int DyLoadError_PrepareDyloadPackages = -35;

    public static final int DyLoadError_SeldaNixCore = -3000;

    /**
     * Warnings have their own codes outside the -1000, -2000 and -3000 bases.
     */
    public static final int DyLoadWarning_ExtractStartupImage = -50;
    public static final int DyLoadWarning_ResetPackages = -51;

    /**
     * Log tag used by every log call in this class.
     */
    public static final String TAG = "dyload";
    public static final String TAG_BOOTER = "dyload.booter";
    public static final String TAG_AUTOUPDATE = "dyload.autoupdate";

    public static final String DyLoadDirName           = "dyload";
    public static final String DyLoadBooterApkName     = "dyload-booter.apk";
    public static final String DyLoadOptimizedDirName  = "optimized";
    public static final String DyLoadSharedLibrariesDirName = "shared-libraries";

    public static final String DyLoadBooterContextName  = "cn.seldanix.dyload_booter.DyLoadContext";
    public static final String DyLoadBooterClassName    = "cn.seldanix.dyload_booter.DyLoadBooter";
    public static final String DyLoadBooterMethodName   = "bootSeldaNixCore";

    public static final String DYLOAD_RES_BREAKPAD_LOGICMODULE_VERSION = "breakpad_logicmodule_version";
    public static final String DYLOAD_RES_DYLOAD_BOOTER_APK_KEY_PATH = "dyload_booter_apk_path";
    public static final String DYLOAD_RES_STARTUP_IMAGE_KEY_NAME = "startup_image_name";
    public static final String DYLOAD_RES_STARTUP_IMAGE_KEY_PATH = "startup_image_path";
    public static final String DYLOAD_RES_STARTUP_IMAGE_KEY_DEFPATH = "startup_image_defpath";
    public static final String DYLOAD_RES_SPLASH_SCRREEN_KEY_FLAG = "splash_screen_flag";

    public static final String DYLOAD_INFO_AUTOUPDATE_FIRST_RUN_FLAGS = "autoupdate_first_run_flags";
    public static final String DYLOAD_INFO_APKUPDATE_DISCOVERY_CATEGORY = "apk-upgrade";
    public static final String DYLOAD_INFO_AUTOUPDATE_DISCOVERY_TYPE_DEFVAL = "release";
    public static final String DYLOAD_INFO_AUTOUPDATE_DISCOVERY_KEY_DEFVAL = "1234567890";
    public static final String DYLOAD_INFO_AUTOUPDATE_DISCOVERY_TOKEN_DEFVAL = "YOUR_DISCOVERY_TOKEN";
    public static final String DYLOAD_INFO_AUTOUPDATE_DEBUG_TYPE_SUFFIX = "49";
    public static final String DYLOAD_INFO_DIFFUPDATE_DISCOVERY_CATEGORY = "diff-upgrade";

    public static final String DYLOAD_INFO_APKUPDATE_DEBUG_SCHEDULE_KEY = "apkupdate_debug_schedule";
    public static final String DYLOAD_INFO_APKUPDATE_DEBUG_TYPE_KEY = "apkupdate_debug_type";
    public static final String DYLOAD_INFO_DIFFUPDATE_DEBUG_TYPE_KEY = "diffupdate_debug_type";
    public static final String DYLOAD_INFO_DIFFUPDATE_DEBUG_URL_KEY = "diffupdate_debug_url";
    public static final String DYLOAD_INFO_APKUPDATE_CACHED_VERSIONINFO_URL = "apkupdate_cached_versioninfo_url";
    public static final String DYLOAD_INFO_DIFFUPDATE_CACHED_RELATEDINFO_URL = "diffupdate_cached_relatedinfo_url";

    /**
     * Name of the private preferences file opened by getDyLoadInfoPrefs; every key this class
     * reads or writes, the startup image keys included, is stored there.
     */
    public static final String DYLOAD_INFO_PREFS_FILE = "dyload_info";
    public static final String DYLOAD_INFO_QCASTCORE_MARKETCODE = "qcastcore_marketcode";
    public static final String DYLOAD_INFO_QCASTCORE_PACKAGETYPE = "qcastcore_packagetype";
    public static final String DYLOAD_INFO_QCASTCORE_VERSION = "qcastcore_version";
    public static final String DYLOAD_INFO_QCASTCORE_VERCODE = "qcastcore_vercode";
    public static final String DYLOAD_INFO_QCASTCORE_VERNAME = "qcastcore_vername";
    public static final String DYLOAD_INFO_QCASTCORE_NEWAPK_VERCODE = "qcastcore_new_apk_vercode";
    public static final String DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION = "qcastcore_new_diff_version";
    public static final String DYLOAD_INFO_QCASTCORE_NEWAPK_PROMPTTIME = "qcastcore_new_apk_prompt_time";
    public static final String DYLOAD_INFO_QCASTCORE_FLASHINGFLAG = "qcastcore_flashing_flag";
    public static final String DYLOAD_INFO_EXTERNAL_QCASTCORE_APK_PATH = "external_qcastcore_apk_path";
    public static final String DYLOAD_INFO_EXTERNAL_QCASTCORE_SOLIB_PATH = "external_qcastcore_solib_path";
    
    public static final String DYLOAD_INFO_LAUNCHER_RES_VERSION = "launcher_resource_version";
    
    public static final int DYLOAD_INFO_LITE_CR_LEVEL = 39;
    
    public static final String DYLOAD_INFO_NORMAL_MIN_BUILDSDK_KEY = "normal_buildsdk";
    /**
     * Returned by getMinNormalBuildSDK until setMinNormalBuildSDK has stored a value.
     */
    public static final int DYLOAD_INFO_NORMAL_MIN_BUILDSDK_DEFVAL = 16;

    public static final String ExtensionImplClassName   = "ext_impl_class_name";
    public static final String ExtensionContextClassName   = "ext_ctx_class_name";
    public static final String ExtensionDexPath         = "ext_dex_path";
    public static final String ExtensionSharedLibPath   = "ext_shared_lib_path";

    public static final int MarketCodeForDebug = 1212;
    public static final int MarketCodeForTest = 1;
    /**
     * Sentinel returned by getMarketCode when the package lookup fails or the manifest has no
     * MarketCode entry.
     */
    public static final int MarketCodeInvalidValue = -99999;

    /**
     * Shifts a stage code into the launcher band, e.g. DyLoadError_Network (-5) becomes -1005.
     */
    public static int getLauncherError(int error) {
        return error + DyLoadError_Launcher;
    }

    /**
     * Shifts into the booter band, e.g. DyLoadError_ExtractBooter (-20) becomes -2020.
     */
    public static int getBooterError(int error) {
        return error + DyLoadError_Booter;
    }
    
    /**
     * Same shift with the -3000 base; a code of -1 becomes -3001.
     */
    public static int getSeldaNixCoreError(int error) {
        return error + DyLoadError_SeldaNixCore;
    }
    
    public static int getMarketCode(Context context) {
        int marketcode = MarketCodeInvalidValue;

        try {
            Context appctx = context.getApplicationContext();
            ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(
                    appctx.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA);
            // Bundle.getInt falls back to the sentinel when the key is absent or holds a non-int
            // value, so callers must check for MarketCodeInvalidValue.
            marketcode = appinfo.metaData.getInt("MarketCode", MarketCodeInvalidValue);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return marketcode;
    }

    public static String getSvnRevision(PackageInfo pkg_info) {
        String version_no = null;
        // SvnRevision 从 manifest 的 metadata 中读取
        try {
            ApplicationInfo appinfo = pkg_info.applicationInfo;
            // A missing SvnRevision entry yields "0"; any exception is caught and null is returned
            // instead, which addSuffixToVerName appends as the text "null" and getLauncherVersion
            // then fails to parse.
            int ver = appinfo.metaData.getInt("SvnRevision", 0);
            version_no = Integer.toString(ver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version_no;
    }

    public static String getPackageType(Context context) {
        String packagetype = null;

        try {
            Context appctx = context.getApplicationContext();
            ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(
                    appctx.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA);
            // Returns null when the PackageType entry is absent or the package lookup fails.
            packagetype = appinfo.metaData.getString("PackageType");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packagetype;
    }

    public static int getChromiumLevel(Context context) {
        int level = 0;

        try {
            Context appctx = context.getApplicationContext();
            ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(
                    appctx.getPackageName(),
                    android.content.pm.PackageManager.GET_META_DATA);
            // 0 stands for both a missing ChromiumLevel entry and a failed lookup.
            level = appinfo.metaData.getInt("ChromiumLevel", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return level;
    }
    
    public static void setMinNormalBuildSDK(Context context, int sdkver) {
        // Stored with putInt, so this key must only be read through the Int accessors;
        // getDyLoadProp on it would throw ClassCastException.
        setDyLoadPropInt(context, DYLOAD_INFO_NORMAL_MIN_BUILDSDK_KEY, sdkver);
    }

    public static int getMinNormalBuildSDK(Context context) {
        return getDyLoadPropInt(context, DYLOAD_INFO_NORMAL_MIN_BUILDSDK_KEY, DYLOAD_INFO_NORMAL_MIN_BUILDSDK_DEFVAL);
    }

    /**
     * Opened once and then reused by every preference helper in this class.
     */
    private static SharedPreferences mDyLoadInfoPrefs = null;
    public static SharedPreferences getDyLoadInfoPrefs(Context context) {
        if (mDyLoadInfoPrefs == null) {
            // Double-checked lock so that concurrent first callers open the file only once; the
            // lock object is the SharedPreferences class itself.
            synchronized (SharedPreferences.class) {
                if (mDyLoadInfoPrefs == null) {
                    Context appctx = context.getApplicationContext();
                    mDyLoadInfoPrefs = appctx.getSharedPreferences(DYLOAD_INFO_PREFS_FILE, Context.MODE_PRIVATE);
                }
            }
        }
        return mDyLoadInfoPrefs;
    }

    public static String getBreakpadCrashDumpsDir(Context context) {
        // These four methods only build paths under the app cache dir; nothing here creates the
        // directories, and the system may clear the cache dir.
        return context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/generated";
    }
    public static String getBreakpadCrashBackupDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/crash_dump_dir/backup";
    }

    public static String getConsoleDumpsDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/console_dump_dir/generated";
    }
    public static String getConsoleBackupDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/console_dump_dir/backup";
    }

    /*
     * More About Launcher/Core Version, Common
     */

    // 获取当前apk的内部版本号
        public static int getLauncherVersion(Context context) {
            int app_ver = 0;
    
            try {
    
                String app_vername = getSeldaNixLauncherVerName(context);
    
                // Takes the segment after the last dot of the decorated vername, which
                // addSuffixToVerName fills with the SVN revision, so "2.1.1212.3456" gives 3456
                // rather than the manifest's own last segment.
                String app_version = app_vername.substring(app_vername.lastIndexOf(".")+1);
    
                // An empty vername from a failed lookup, or a "null" revision, makes parseInt
                // throw, and the method then returns 0.
                app_ver = Integer.parseInt(app_version);
    
            } catch (Exception e) {
                Log.e(TAG, "Can't get Launcher version");
            }    
    
            return app_ver;     
        }
    // 判断是否进行了升级
    
    public static boolean checkLauncherUpgraded(Context context) {  
        // 这里需要将主程序的版本和QCastCore的版本相比较
        boolean upgraded = true;
    
        SharedPreferences prefs = getDyLoadInfoPrefs(context);
    
        // Missing keys default to "0", so a fresh install compares as version 0.
        String saved_ver_str = prefs.getString(DYLOAD_INFO_QCASTCORE_VERSION, "0");
        String saved_newdiff_ver_str = prefs.getString(DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION, "0");
        int saved_ver = Integer.parseInt(saved_ver_str);
        int saved_newdiff_ver = Integer.parseInt(saved_newdiff_ver_str);
    
        int app_ver = getLauncherVersion(context);
    
        // Counts as upgraded when the launcher revision beats both the saved core version and the
        // pending diff version; e.g. saved 3400, diff 0 and launcher 3456 is an upgrade, while a
        // diff of 3456 sends control to the versionCode check below.
        if(saved_ver < app_ver && saved_newdiff_ver < app_ver) {
            Log.w(TAG, "Launcher version is greater than Core.");
        } else {
    
            String saved_vercode_str = prefs.getString(DYLOAD_INFO_QCASTCORE_VERCODE, "0");
    
            int saved_vercode = Integer.parseInt(saved_vercode_str);
    
            // getSeldaNixLauncherVerCode returns -1 on failure, so a lookup error can never count as
            // an upgrade.
            int app_vercode = getSeldaNixLauncherVerCode(context);
            if(saved_vercode < app_vercode) {
    
                Log.w(TAG, "Launcher vercode is greater than Core.");
    
            } else {
                // Reached only when neither the launcher revision nor its versionCode is newer
                // than what is saved.
                upgraded = false;
            }
        }
    
        return upgraded;    
    }

    // 设置QCastCore的版本号

        public static void setSeldaNixCoreVersion(Context context, String version) {   
            // Stored as a string, but checkLauncherUpgraded later parses it with Integer.parseInt,
            // so it must hold a decimal integer.
            setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERSION, version);
        }
    
        public static String getSeldaNixCoreVersion(Context context) {   
            // Returns null when never set, whereas checkLauncherUpgraded reads the same key with a
            // "0" default.
            return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERSION);
        }

    public static void setSeldaNixCoreNewApkVerCode(Context context, String vercode) {
        setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_VERCODE, vercode);
    }
    
    public static String getSeldaNixCoreNewApkVerCode(Context context) {
        return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_VERCODE);
    }

    public static void setSeldaNixCoreNewDiffVersion(Context context, String version) {
        // checkLauncherUpgraded also parses this value as an integer, so it must be numeric.
        setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION, version);
    }
    
    public static String getSeldaNixCoreNewDiffVersion(Context context) {
        return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWDIFF_VERSION);
    }

    public static void setSeldaNixCoreNewApkPromptTime(Context context, String vercode) {
        setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_PROMPTTIME, vercode);
    }
    
    public static String getSeldaNixCoreNewApkPromptTime(Context context) {
        return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_NEWAPK_PROMPTTIME);
    }
    
    public static void setSeldaNixCoreVerCode(Context context, String vercode) {
        // Parsed as an integer by checkLauncherUpgraded and compared with the launcher
        // versionCode.
        setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERCODE, vercode);
    }
    
    public static String getSeldaNixCoreVerCode(Context context) {
        return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERCODE);
    }
    
    public static int getSeldaNixLauncherVerCode(Context context) {
        Context appctx = context.getApplicationContext();
        int app_vercode = -1;
        try {
            // Flag 0 requests no extra package data; only versionCode is read.
            app_vercode = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Can't get Launcher versionCode");
        }
        return app_vercode;
    }
    
    public static void setSeldaNixCoreVerName(Context context, String vername) {
        setDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERNAME, vername);
    }
    
    public static String getSeldaNixCoreVerName(Context context) {
        return getDyLoadProp(context, DYLOAD_INFO_QCASTCORE_VERNAME);
    }
    
    public static String getSeldaNixLauncherVerName(Context context) {
        Context appctx = context.getApplicationContext();
        String app_vername = "";
        try {
            // Raw manifest versionName, before its last segment is replaced.
            String orig_vername = appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0).versionName;
            int marketcode = DyLoadConstants.getMarketCode(appctx);
            
            PackageManager pkgmgr=appctx.getPackageManager();      
            // Second lookup with GET_META_DATA so that getSvnRevision can see the SvnRevision
            // entry.
            PackageInfo pkginfo = pkgmgr.getPackageInfo(appctx.getPackageName(), PackageManager.GET_META_DATA);    
            String version = getSvnRevision(pkginfo);
            
            app_vername = DyLoadConstants.addSuffixToVerName(orig_vername, marketcode, version);
        } catch (Exception e) {
            // Any failure leaves the empty string, which getLauncherVersion turns into 0.
            Log.e(TAG, "Can't get Launcher versionName");
        }
        return app_vername;
    }
    
    public static void setExternalSeldaNixCoreApkPath(Context context, String external_apkpath) {
        setDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_APK_PATH, external_apkpath);
    }
    
    public static String getExternalSeldaNixCoreApkPath(Context context) {
        return getDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_APK_PATH);
    }

    public static void setExternalSeldaNixCoreSoLibPath(Context context, String external_solibpath) {
        setDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_SOLIB_PATH, external_solibpath);
    }
    
    public static String getExternalSeldaNixCoreSoLibPath(Context context) {
        return getDyLoadProp(context, DYLOAD_INFO_EXTERNAL_QCASTCORE_SOLIB_PATH);
    }
    
    /*
     * update_dyload_info, Launcher
     */
    public static void resetDyLoadInfo(Context context) {
        // 重置 Booter 侧存储的 DyLoadInfo
        SharedPreferences dllib_prefs = context.getApplicationContext().getSharedPreferences("dynamic_load_configs", Context.MODE_PRIVATE);
        // The booter-side file is cleared with apply, which writes to disk in the background, and
        // is left empty.
        SharedPreferences.Editor dllib_editor = dllib_prefs.edit();
        dllib_editor.clear().apply();
        // 重置 Launcher 侧存储的 DyLoadInfo
        SharedPreferences prefs = DyLoadConstants.getDyLoadInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();        //先全部清空，如果有需要保存的值，一条条存回去
        // Editor.clear is applied before the puts of the same edit whatever their order, so the
        // two values written here survive. Seeding the core version with the launcher revision
        // means the revision check alone no longer reports an upgrade.
        editor.putString(DyLoadConstants.DYLOAD_INFO_QCASTCORE_VERSION, Integer.toString(DyLoadConstants.getLauncherVersion(context)));
        // The launcher's vername already holds the built-in market code before its last segment
        // (addSuffixToVerName), e.g. "2.1.1212.3456".
        String vername = DyLoadConstants.getSeldaNixLauncherVerName(context);
        editor.putString(DyLoadConstants.DYLOAD_INFO_QCASTCORE_VERNAME, vername);
        editor.apply();
    }
    
    // 根据外置apk还是内置的apk，返回相应的闪屏图片的路径
    public static String getStartupImagePath(Context context) {
        SharedPreferences prefs = DyLoadConstants.getDyLoadInfoPrefs(context);
        // Prefers the stored path, then the default path; returns "" when neither key is set.
        String image_path = prefs.getString(DyLoadConstants.DYLOAD_RES_STARTUP_IMAGE_KEY_PATH, "");
        if(image_path.isEmpty()) {
            image_path = prefs.getString(DyLoadConstants.DYLOAD_RES_STARTUP_IMAGE_KEY_DEFPATH, "");
        }
        return image_path;
    }   
    
    /*
     * For DyLoaded Activity
     */
    public static void startDyloadActivity(final Context context, final DLIntent intent) {

        // A new thread is started on each call, so loading the plugin APK stays off the caller's
        // thread.
        new Thread(new Runnable() {
            public void run() {
                final DLPluginManager plugin_mgr = DLPluginManager.getInstance(context);
                // The dex path comes from the intent's extra.dex.path extra, so the caller must
                // set it before calling.
                String libpath = intent.getExtras().getString("extra.dex.path");
                DLPluginPackage dlpkg = plugin_mgr.loadApk(libpath);
                if(dlpkg==null){
                    Log.e(TAG, "DLPluginManager loadApk failed. dexPath = " + libpath);
                }
                // The start is posted to the main looper, so the activity is launched from the UI
                // thread after loadApk has returned.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        plugin_mgr.startPluginActivity(context, intent);
                    }
                });

            }
        }).start();
    }
    
    // 只实现 no-anima 的效果
    public static void startDyloadActivityNoAnima (final Activity activity, final DLIntent intent) {
        // The flag is added before the hand-off because the intent is only used later, on the main
        // thread.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startDyloadActivity(activity, intent);
        // Zero enter and exit animation resources ask for no transition.
        activity.overridePendingTransition(0, 0);    
    }
    

    public static void showFatalDialog(final Activity activity,
            final String message,
            final String btntext) {
        // The builder is set up on the calling thread; only create and show run on the UI thread
        // below.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(btntext, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       Log.d(TAG, "fatalDialog PositiveButton onClick()");

                       Log.d(TAG, "...... Exit App ......");
                       // Ends the whole process, including other activities and threads, not just
                       // this activity.
                       System.exit(0);
                       android.os.Process.killProcess(android.os.Process.myPid());

                   }
               	});

        activity.runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog fatal_dialog = builder.create();
                fatal_dialog.show();
                Button positive = fatal_dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Focus moves to the button so that key-based navigation can press it without
                // first selecting it.
                positive.setFocusable(true);
                positive.requestFocus();
            }
        });

    }

    /*
     * 启动耗时打点数据
     * Format: [{"prompt":"Hello", "timestamp":1024123, "estimated_time":20}, ...]
     */
    private static JSONArray mTimeStampArray = null;
    /**
     * Returns the live shared array, not a copy; before any append it returns a new empty array on
     * each call, and appends to that array are not kept.
     */
    public static JSONArray getLaunchTimeStamp() {
        if(mTimeStampArray==null) {
            return new JSONArray();
        } else {
            return mTimeStampArray;
        }
    }

    public static void appendTimeStampToArray(String prompt, double estimated_time) {
        JSONObject keypoint = new JSONObject();

        // Created lazily on the first append, after which getLaunchTimeStamp returns this same
        // array.
        if(mTimeStampArray==null) {
            mTimeStampArray = new JSONArray();
        }

        try {
            // The prompt is URL-encoded as UTF-8, so "Boot done" is stored as "Boot+done"; a null
            // prompt throws and that point is skipped.
            keypoint.put("prompt", URLEncoder.encode(prompt, "UTF-8"));
            // Milliseconds since boot, including deep sleep, so differences between points are
            // durations that wall-clock changes don't affect.
            keypoint.put("timestamp", SystemClock.elapsedRealtime());
            keypoint.put("estimated_time", estimated_time);
            // Added only after all three fields are set, so any exception above leaves the array
            // unchanged.
            mTimeStampArray.put(keypoint);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a later getDyLoadProp
     * in this process sees the value immediately.
     */
    public static void setDyLoadProp(Context context, String prop, String value) {
        SharedPreferences prefs = getDyLoadInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(prop, value);
        editor.apply();
    }

    public static String getDyLoadProp(Context context, String prop) {
        String value = null;
        SharedPreferences prefs = getDyLoadInfoPrefs(context);

        // Returns null when the key was never written or was cleared by resetDyLoadInfo, and
        // throws ClassCastException if the key holds an int.
        value = prefs.getString(prop, null);

        return value;
    }

    public static void setDyLoadPropInt(Context context, String prop, int value) {
        SharedPreferences prefs = getDyLoadInfoPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(prop, value);
        editor.apply();
    }

    public static int getDyLoadPropInt(Context context, String prop, int defval) {
        int value = defval;
        SharedPreferences prefs = getDyLoadInfoPrefs(context);

        // Returns defval for a missing key.
        value = prefs.getInt(prop, defval);

        return value;
    }

    /*
     * 把 vername 的最后一段替换为 market_code 和 version_no
     */
    public static String addSuffixToVerName(String origin_ver_name, int market_code, String version_no) {
        // last_split_index > 0 needs a dot that is not the first character, so "3" (index -1) and
        // ".3" (index 0) are returned unchanged.
        int last_split_index = origin_ver_name.lastIndexOf(".");
        String result;

        if( last_split_index > 0 ) {
            // Keeps everything up to and including the last dot and drops the old last segment:
            // "2.1.0" with 1212 and "3456" gives "2.1.1212.3456"; a null version_no is appended as
            // the text "null".
            result = origin_ver_name.substring(0, last_split_index + 1) + market_code + "." + version_no;
            Log.i(DyLoadConstants.TAG, "addSuffixToVerName(): vername=" + result);
        } else {
            result = origin_ver_name;
            Log.i(DyLoadConstants.TAG, "addSuffixToVerName(): not changed, vername=" + result);
        }

        return result;
    }
}
