/*
 * Stand-in for the dynamic-load-apk plugin framework (see com.talvadex.utils.DLUtils).
 */
package com.talvadex.dynamicload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.talvadex.dynamicload.internal.DLPluginPackage;

/**
 * Base of a plugin activity. Started by the system it is a plain activity (mFrom FROM_INTERNAL,
 * that == this); created by a DLProxyActivity it is no activity of its own: that is the proxy,
 * which runs it and forwards its lifecycle and keys.
 */
public class DLBasePluginActivity extends Activity {

    public static final int FROM_INTERNAL = 0;
    public static final int FROM_EXTERNAL = 1;

    protected Activity mProxyActivity;
    protected Activity that;
    protected int mFrom = FROM_INTERNAL;
    protected DLPluginPackage mPluginPackage;

    public void attach(Activity proxyActivity, DLPluginPackage pluginPackage) {
        mProxyActivity = proxyActivity;
        that = proxyActivity;
        mFrom = FROM_EXTERNAL;
        mPluginPackage = pluginPackage;
    }

    /**
     * The plugin activity behind a context: the one a proxy runs, or the context itself.
     */
    public static DLBasePluginActivity getPluginActivityFromContext(Context context) {
        if (context instanceof DLProxyActivity) {
            return ((DLProxyActivity) context).getPluginActivity();
        }
        if (context instanceof DLBasePluginActivity) {
            return (DLBasePluginActivity) context;
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (mFrom == FROM_INTERNAL) {
            super.onCreate(savedInstanceState);
            mProxyActivity = this;
            that = this;
        }
    }

    @Override
    protected void onStart() {
        if (mFrom == FROM_INTERNAL) {
            super.onStart();
        }
    }

    @Override
    protected void onRestart() {
        if (mFrom == FROM_INTERNAL) {
            super.onRestart();
        }
    }

    @Override
    protected void onResume() {
        if (mFrom == FROM_INTERNAL) {
            super.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mFrom == FROM_INTERNAL) {
            super.onPause();
        }
    }

    @Override
    protected void onStop() {
        if (mFrom == FROM_INTERNAL) {
            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        if (mFrom == FROM_INTERNAL) {
            super.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (mFrom == FROM_INTERNAL) {
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mFrom == FROM_INTERNAL) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mFrom == FROM_INTERNAL && super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mFrom == FROM_INTERNAL && super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (mFrom == FROM_INTERNAL) {
            super.onBackPressed();
        } else {
            mProxyActivity.finish();
        }
    }

    @Override
    public Intent getIntent() {
        return mFrom == FROM_INTERNAL ? super.getIntent() : mProxyActivity.getIntent();
    }

    @Override
    public void finish() {
        if (mFrom == FROM_INTERNAL) {
            super.finish();
        } else {
            mProxyActivity.finish();
        }
    }
}
