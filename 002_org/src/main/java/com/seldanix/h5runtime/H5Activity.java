package com.seldanix.h5runtime;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.talvadex.dynamicload.DLBasePluginActivity;

/**
 * The activity of an H5 app: it starts the runtime in onCreate. Started by the system it is a
 * plain activity; run as a plugin inside a proxy activity (mFrom not 0), what it asks of Android
 * goes to the proxy (that).
 */
public class H5Activity extends DLBasePluginActivity {
    private static final String TAG = "H5Activity";

    /** Set before onCreate to start without the browser. */
    protected boolean mSkipLaunchBrowser = false;

    // valid before onCreate: a subclass adds its listener first
    private RuntimeProxy mRuntimeProxy = new RuntimeProxy(this);

    protected boolean isSeldaNixInternalProject() {
        return false;
    }

    public RuntimeProxy getRuntimeProxy() {
        return mRuntimeProxy;
    }

    /** The activity on screen: the proxy in plugin mode, else this. */
    public Activity getActualActivity() {
        return that;
    }

    /** This app's own package, also when run as a plugin. */
    public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        if (mPluginPackage != null) {
            return mPluginPackage.packageInfo;
        }
        return context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartTimes.instance(getActualActivity());
        Log.i(TAG, "onCreate(): from=" + mFrom + " internal project=" + isSeldaNixInternalProject()
                + " skip browser=" + mSkipLaunchBrowser);
        if (!mSkipLaunchBrowser) {
            mRuntimeProxy.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mRuntimeProxy.onResume();
    }

    @Override
    public void onPause() {
        mRuntimeProxy.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mFrom == FROM_INTERNAL) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        mRuntimeProxy.onDestroy();
        super.onDestroy();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (mFrom == FROM_INTERNAL) {
            super.setContentView(view, params);
        } else {
            that.setContentView(view, params);
        }
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return mFrom == FROM_INTERNAL ? super.<T>findViewById(id) : that.<T>findViewById(id);
    }

    @Override
    public Object getSystemService(String name) {
        return mFrom == FROM_INTERNAL ? super.getSystemService(name) : that.getSystemService(name);
    }

    @Override
    public Resources getResources() {
        return mFrom == FROM_INTERNAL ? super.getResources() : that.getResources();
    }

    @Override
    public Context getApplicationContext() {
        return mFrom == FROM_INTERNAL ? super.getApplicationContext() : that.getApplicationContext();
    }

    @Override
    public String getPackageName() {
        return mFrom == FROM_INTERNAL ? super.getPackageName() : that.getPackageName();
    }

    @Override
    public PackageManager getPackageManager() {
        return mFrom == FROM_INTERNAL ? super.getPackageManager() : that.getPackageManager();
    }
}
