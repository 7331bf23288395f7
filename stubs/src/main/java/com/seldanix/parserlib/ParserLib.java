/*
 * Stand-in for the native/Lua video-parser library under com.seldanix.parseradapter (a native
 * library that runs the parser's Lua site scripts; no registry serves it). Only the members the
 * adapter calls. There are no site scripts here: a page address is answered with an error, an
 * address that already names a media file (by its ending) is answered as its own result.
 */
package com.seldanix.parserlib;

import android.util.Log;

import java.io.File;

public class ParserLib {
    private static final String TAG = "ParserLib";
    // The library's entry script in the script folder.
    public static final String ENTRY_SCRIPT = "main.lua";

    private static String sScriptFolder = null;

    /**
     * Loads the scripts of the folder; false when the folder has no entry script.
     */
    public static synchronized boolean loadScripts(String folder) {
        if (!new File(folder, ENTRY_SCRIPT).isFile()) {
            Log.e(TAG, "loadScripts(): no " + ENTRY_SCRIPT + " in " + folder);
            return false;
        }
        sScriptFolder = folder;
        return true;
    }

    public static synchronized void initTencentModule(String work_folder) {
        Log.i(TAG, "initTencentModule(): " + work_folder);
    }

    /**
     * Blocks until the address is parsed. The result is a JSON object {"urls":[..]} or an error
     * string "err#errno:01xx#errmsg:..".
     */
    public static synchronized String parse(String url) {
        if (sScriptFolder == null) {
            return "err#errno:0100#errmsg:scripts not loaded";
        }
        String path = url.replaceAll("[?#].*$", "").toLowerCase();
        if (path.endsWith(".mp4") || path.endsWith(".m3u8") || path.endsWith(".flv")
                || path.endsWith(".ts")) {
            return "{\"urls\":[\"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]}";
        }
        return "err#errno:0104#errmsg:no script for this site";
    }
}
