/*
 * Passes version name and version code lookups for a context straight to CurrentAppVersion and
 * adds nothing of its own.
 */
package org.chromium.content.browser;

import android.content.Context;

import cn.seldanix.process_utils.CurrentAppVersion;

/**
 * The version of the running program (the core's, also when it runs as a plugin).
 */
public class CurrentVersion {
    public static String getVerName(Context context) {
        return CurrentAppVersion.getVerName(context);
    }

    public static int getVerCode(Context context) {
        return CurrentAppVersion.getVerCode(context);
    }
}
