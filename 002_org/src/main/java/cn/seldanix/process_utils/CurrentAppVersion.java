/*
 * Reads version names, version codes and the MarketCode meta-data through the PackageManager. The
 * two kinds of version can differ: getVerName and getVerCode ask SeldaNixPackageInfo, while the
 * launcher methods always look up the package of the application context. No lookup throws to the
 * caller; a failure gives "" for names, 0 for codes and MarketCodeInvalidValue for the market
 * code.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Versions of the running code. The logic module's own version comes from SeldaNixPackageInfo,
 * which gives the plugin APK's PackageInfo when the module runs as a plugin; the launcher's
 * comes from the installed package that hosts it.
 */
public class CurrentAppVersion {
    private static final String TAG = "CurrentAppVersion";
    /**
     * Returned whenever no market code can be read, so callers test for it rather than for 0.
     */
    public static final int MarketCodeInvalidValue = -99999;

    public static String getVerName(Context context) {
        try {
            return SeldaNixPackageInfo.getSelfPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVerName(): package not found");
            return "";
        }
    }

    public static int getVerCode(Context context) {
        try {
            return SeldaNixPackageInfo.getSelfPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVerCode(): package not found");
            return 0;
        }
    }

    public static String getLauncherVerName(Context context) {
        PackageInfo pkginfo = getLauncherPackageInfo(context);
        // A failed lookup has already been logged in getLauncherPackageInfo and gives the empty
        // string here.
        return (pkginfo != null) ? pkginfo.versionName : "";
    }

    public static int getLauncherVerCode(Context context) {
        PackageInfo pkginfo = getLauncherPackageInfo(context);
        return (pkginfo != null) ? pkginfo.versionCode : 0;
    }

    /**
     * The version name of the installed app that hosts this code (the launcher APK).
     */
    public static String getRealVerName(Context context) {
        return getLauncherVerName(context);
    }

    /**
     * The integer meta-data "MarketCode" of the application; MarketCodeInvalidValue when absent.
     */
    public static int getMarketCode(Context context) {
        Context appctx = context.getApplicationContext();
        try {
            ApplicationInfo appinfo = appctx.getPackageManager().getApplicationInfo(appctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appinfo.metaData != null) {
                // getInt also returns the fallback when MarketCode exists but is not an integer,
                // such as a string value in the manifest.
                return appinfo.metaData.getInt("MarketCode", MarketCodeInvalidValue);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMarketCode(): package not found");
        }
        return MarketCodeInvalidValue;
    }

    private static PackageInfo getLauncherPackageInfo(Context context) {
        Context appctx = context.getApplicationContext();
        try {
            // Flags 0 asks for no optional fields; versionName and versionCode are filled in
            // regardless.
            return appctx.getPackageManager().getPackageInfo(appctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can't get Launcher package info");
            return null;
        }
    }
}
