package cn.seldanix.process_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class PackageUtils {
    private static final String TAG = "PackageUtils";

    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED = -1;

    /**
     * The label of the APK at apk_path, or null when it is no readable APK.
     */
    public static String getAppNameFromApk(Context context, String apk_path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkginfo = pm.getPackageArchiveInfo(apk_path, 0);
        if (pkginfo == null || pkginfo.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appinfo = pkginfo.applicationInfo;
        // the label's resources are found through these paths
        appinfo.sourceDir = apk_path;
        appinfo.publicSourceDir = apk_path;
        return pm.getApplicationLabel(appinfo).toString();
    }

    public static String getAppPackageName(Context context, String apk_path) {
        PackageInfo pkginfo = context.getPackageManager().getPackageArchiveInfo(apk_path, 0);
        return (pkginfo != null) ? pkginfo.packageName : null;
    }

    /**
     * Hands the APK to the system installer, which asks the user.
     */
    public static void installNormal(Context context, String apk_path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apk_path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Installs without asking, through "pm install" (a system app) or the local adb daemon;
     * INSTALL_SUCCEEDED on success.
     */
    public static int installSilent(Context context, String apk_path) {
        String cmd = "pm install -r \"" + apk_path + "\"";
        if (!isSystemApplication(context)) {
            cmd = "adb -s 127.0.0.1:5555 shell " + cmd;
        }
        ShellUtils.CommandResult result = ShellUtils.execCommand(cmd);
        if (result.output.contains("Success")) {
            return INSTALL_SUCCEEDED;
        }
        Log.e(TAG, "installSilent(): " + result.output);
        return INSTALL_FAILED;
    }

    public static boolean isSystemApplication(Context context) {
        ApplicationInfo appinfo = context.getApplicationInfo();
        return (appinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
