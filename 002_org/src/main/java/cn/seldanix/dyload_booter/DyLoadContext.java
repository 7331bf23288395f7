/*
 * Wraps a base context so that assets, resources and package info come from the three objects
 * passed in, while every other call goes to the base context. The objects are set once in the
 * constructor and the getters return them as given, null included.
 */
package cn.seldanix.dyload_booter;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * The booter's own context: the launcher's context with the booter apk's assets, resources and
 * package info.
 */
public class DyLoadContext extends ContextWrapper {

    private AssetManager mAssetManager;
    private Resources mResources;
    private PackageInfo mPackageInfo;

    public DyLoadContext(Context base, AssetManager asset_mgr, Resources res, PackageInfo pkg_info) {
        super(base);
        mAssetManager = asset_mgr;
        mResources = res;
        mPackageInfo = pkg_info;
    }

    @Override
    public AssetManager getAssets() {
        return mAssetManager;
    }

    @Override
    public Resources getResources() {
        return mResources;
    }

    /**
     * This is not an override, so callers must hold a DyLoadContext to reach this package info.
     */
    public PackageInfo getBooterPackageInfo() {
        return mPackageInfo;
    }
}
