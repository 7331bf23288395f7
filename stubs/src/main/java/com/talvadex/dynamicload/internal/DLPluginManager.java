/*
 * Stand-in for the dynamic-load-apk plugin framework (see com.talvadex.utils.DLUtils).
 */
package com.talvadex.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.talvadex.dynamicload.seldanix_proxies.DiffUpdatePluginActivity;
import com.talvadex.dynamicload.seldanix_proxies.DiffUpdateProxyActivity;
import com.talvadex.dynamicload.seldanix_proxies.LogicModuleProxyActivity;
import com.talvadex.utils.DLUtils;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Loads plugin apks and starts their activities inside the host's proxy activities.
 */
public class DLPluginManager {
    private static final String TAG = "DLPluginManager";

    public static final String EXTRA_DEX_PATH = "extra.dex.path";
    public static final String EXTRA_CLASS = "extra.class";
    public static final String EXTRA_PACKAGE = "extra.package";

    public static final int START_RESULT_SUCCESS = 0;
    public static final int START_RESULT_NO_PKG = 1;
    public static final int START_RESULT_NO_CLASS = 2;

    private static DLPluginManager sInstance = null;

    private Context mContext;
    private final HashMap<String, DLPluginPackage> mPackagesHolder = new HashMap<String, DLPluginPackage>();

    private DLPluginManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DLPluginManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DLPluginManager(context);
        }
        return sInstance;
    }

    /**
     * Loads the apk at dexPath (once per package); null when it is no readable apk.
     */
    public synchronized DLPluginPackage loadApk(String dexPath) {
        PackageInfo pkg_info = DLUtils.getPackageInfo(mContext, dexPath);
        if (pkg_info == null) {
            Log.e(TAG, "loadApk(): can't read package info of " + dexPath);
            return null;
        }
        DLPluginPackage pkg = mPackagesHolder.get(pkg_info.packageName);
        if (pkg != null) {
            return pkg;
        }
        try {
            String optimized_dir = mContext.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
            DexClassLoader loader = new DexClassLoader(dexPath, optimized_dir, null, mContext.getClassLoader());
            AssetManager asset_mgr = AssetManager.class.newInstance();
            Method addAssetPath = asset_mgr.getClass().getMethod("addAssetPath", String.class);
            addAssetPath.invoke(asset_mgr, dexPath);
            Resources host_res = mContext.getResources();
            Resources res = new Resources(asset_mgr, host_res.getDisplayMetrics(), host_res.getConfiguration());
            pkg = new DLPluginPackage(loader, res, pkg_info);
        } catch (Exception e) {
            Log.e(TAG, "loadApk(): " + dexPath + " failed: " + e);
            return null;
        }
        mPackagesHolder.put(pkg.packageName, pkg);
        return pkg;
    }

    public DLPluginPackage getPackage(String packageName) {
        return mPackagesHolder.get(packageName);
    }

    /**
     * Starts the plugin's default activity inside the proxy for its kind: DiffUpdateProxyActivity
     * for a DiffUpdatePluginActivity, LogicModuleProxyActivity otherwise.
     */
    public int startPluginActivity(Context context, DLIntent dlIntent) {
        DLPluginPackage pkg = mPackagesHolder.get(dlIntent.getPluginPackage());
        if (pkg == null) {
            Log.e(TAG, "startPluginActivity(): package not loaded: " + dlIntent.getPluginPackage());
            return START_RESULT_NO_PKG;
        }
        String class_name = pkg.defaultActivity;
        if (class_name == null) {
            return START_RESULT_NO_CLASS;
        }
        Class<?> proxy_class = LogicModuleProxyActivity.class;
        try {
            if (DiffUpdatePluginActivity.class.isAssignableFrom(pkg.classLoader.loadClass(class_name))) {
                proxy_class = DiffUpdateProxyActivity.class;
            }
        } catch (ClassNotFoundException e) {
            // the proxy reports a class that can't be loaded
            Log.w(TAG, "startPluginActivity(): " + class_name + " not found in " + pkg.packageName);
        }
        dlIntent.putExtra(EXTRA_CLASS, class_name);
        dlIntent.putExtra(EXTRA_PACKAGE, pkg.packageName);
        dlIntent.setClass(context, proxy_class);
        if (!(context instanceof Activity)) {
            dlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(dlIntent);
        return START_RESULT_SUCCESS;
    }
}
