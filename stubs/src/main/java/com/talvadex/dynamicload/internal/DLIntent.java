/*
 * Stand-in for the dynamic-load-apk plugin framework (see com.talvadex.utils.DLUtils).
 */
package com.talvadex.dynamicload.internal;

import android.content.Intent;

/**
 * An intent for an activity of a loaded plugin package; without a class it names the plugin's
 * default (first) activity.
 */
public class DLIntent extends Intent {

    private String mPluginPackage;

    /**
     * Only the package is kept, so this intent always leads to the plugin's default activity; the
     * DLIntent of the dynamic-load-apk framework can also name a plugin class.
     */
    public DLIntent(String pluginPackage) {
        super();
        mPluginPackage = pluginPackage;
    }

    public String getPluginPackage() {
        return mPluginPackage;
    }
}
