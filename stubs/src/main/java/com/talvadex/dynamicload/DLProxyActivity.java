/*
 * Stand-in for the dynamic-load-apk plugin framework (see com.talvadex.utils.DLUtils).
 */
package com.talvadex.dynamicload;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.talvadex.dynamicload.internal.DLPluginManager;
import com.talvadex.dynamicload.internal.DLPluginPackage;

/**
 * The host activity that runs a plugin activity: it creates the plugin class named in the intent
 * from the plugin's class loader and forwards its lifecycle and keys to it.
 */
public class DLProxyActivity extends Activity {
    private static final String TAG = "DLProxyActivity";

    protected DLBasePluginActivity mRemoteActivity;
    protected DLPluginPackage mPluginPackage;

    public DLBasePluginActivity getPluginActivity() {
        return mRemoteActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String package_name = getIntent().getStringExtra(DLPluginManager.EXTRA_PACKAGE);
        String class_name = getIntent().getStringExtra(DLPluginManager.EXTRA_CLASS);
        mPluginPackage = DLPluginManager.getInstance(this).getPackage(package_name);
        try {
            Class<?> plugin_class = mPluginPackage.classLoader.loadClass(class_name);
            mRemoteActivity = (DLBasePluginActivity) plugin_class.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "can't create plugin activity " + class_name + " of " + package_name + ": " + e);
            finish();
            return;
        }
        mRemoteActivity.attach(this, mPluginPackage);
        mRemoteActivity.onCreate(savedInstanceState);
    }

    @Override
    public AssetManager getAssets() {
        return mPluginPackage == null ? super.getAssets() : mPluginPackage.assetManager;
    }

    @Override
    public Resources getResources() {
        return mPluginPackage == null ? super.getResources() : mPluginPackage.resources;
    }

    @Override
    public ClassLoader getClassLoader() {
        return mPluginPackage == null ? super.getClassLoader() : mPluginPackage.classLoader;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mRemoteActivity != null) {
            mRemoteActivity.onStart();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mRemoteActivity != null) {
            mRemoteActivity.onRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mRemoteActivity != null) {
            mRemoteActivity.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mRemoteActivity != null) {
            mRemoteActivity.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mRemoteActivity != null) {
            mRemoteActivity.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mRemoteActivity != null) {
            mRemoteActivity.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mRemoteActivity != null) {
            mRemoteActivity.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mRemoteActivity != null) {
            mRemoteActivity.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mRemoteActivity != null && mRemoteActivity.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mRemoteActivity != null && mRemoteActivity.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (mRemoteActivity != null) {
            mRemoteActivity.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
