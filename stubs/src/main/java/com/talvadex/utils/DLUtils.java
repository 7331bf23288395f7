/*
 * Stand-in for the dynamic-load-apk plugin framework that the project ships renamed as
 * com.talvadex.dynamicload (no registry serves it): a small working replacement with only the
 * members the project calls.
 */
package com.talvadex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DLUtils {

    /**
     * The package info of an apk file, with its activities and meta-data; null when unreadable.
     */
    public static PackageInfo getPackageInfo(Context context, String apkPath) {
        return context.getPackageManager().getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
    }
}
