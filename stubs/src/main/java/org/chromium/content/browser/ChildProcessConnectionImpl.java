/*
 * Stand-in for the browser engine's (the project's Chromium content layer fork) child-process
 * connection: there are no renderer processes to start, so it only records the plugin paths that
 * its sandboxed services would be started from. Only the members the program calls.
 */
package org.chromium.content.browser;

import android.util.Log;

public class ChildProcessConnectionImpl {
    private static final String TAG = "ChildProcessConnectionImpl";

    private static String sPluginApkPath;
    private static String sPluginSoLibPath;

    public static void usePluginProxyService(String apk_path, String solib_path) {
        Log.i(TAG, "usePluginProxyService(): apk=" + apk_path + " solib=" + solib_path);
        sPluginApkPath = apk_path;
        sPluginSoLibPath = solib_path;
    }
}
