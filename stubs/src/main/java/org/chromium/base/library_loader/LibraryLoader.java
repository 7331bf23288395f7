/*
 * Stand-in for the browser engine's (the project's Chromium content layer fork) native library
 * loader: the engine's native library is not there, so it only records where it would be loaded
 * from. Only the members the program calls.
 */
package org.chromium.base.library_loader;

import android.util.Log;

public class LibraryLoader {
    private static final String TAG = "LibraryLoader";

    private static String sContentShellLibraryPath;

    public static void setContentShellLibraryPath(String path) {
        Log.i(TAG, "setContentShellLibraryPath(): " + path);
        sContentShellLibraryPath = path;
    }
}
