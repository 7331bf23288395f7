/*
 * Stand-in for the dynamic-load-apk plugin framework (see com.talvadex.utils.DLUtils).
 */
package com.talvadex.dynamicload.internal;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import dalvik.system.DexClassLoader;

/**
 * A loaded plugin apk: its class loader, resources and package info.
 */
public class DLPluginPackage {

    public String packageName;
    public String defaultActivity;
    public DexClassLoader classLoader;
    public AssetManager assetManager;
    public Resources resources;
    public PackageInfo packageInfo;

    public DLPluginPackage(DexClassLoader loader, Resources resources, PackageInfo packageInfo) {
        this.packageName = packageInfo.packageName;
        this.classLoader = loader;
        this.assetManager = resources.getAssets();
        this.resources = resources;
        this.packageInfo = packageInfo;
        if (packageInfo.activities != null && packageInfo.activities.length > 0) {
            defaultActivity = packageInfo.activities[0].name;
        }
    }
}
