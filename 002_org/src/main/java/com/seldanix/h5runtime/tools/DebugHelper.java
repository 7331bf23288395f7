/*
 * Formats debug lines, either a time stamp with its gap or the system's memory figures. Each line
 * is logged and echoed to the page's console through the ContentViewProxy from the module hub.
 */
package com.seldanix.h5runtime.tools;

import android.app.Activity;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.ModuleHub;

import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONObject;

/**
 * Debug lines for the page's developers: written to the log and to the page's console.
 */
public class DebugHelper {
    private static final String TAG = "DebugHelper";

    private Activity mActivity;
    private ModuleHub mModuleHub;
    private long mLastTimeStamp = 0;

    public DebugHelper(Activity activity, ModuleHub module_hub) {
        mActivity = activity;
        mModuleHub = module_hub;
    }

    /*
     * The message with the time now (ms) and the time since the previous stamp.
     */
    public void printDebugTimeStamp(String message) {
        long now = System.currentTimeMillis();
        // The first stamp has a gap of 0. Stamps at 1000 and 1250 ms give "+250 ms" for the second
        // one.
        long gap = (mLastTimeStamp == 0) ? 0 : now - mLastTimeStamp;
        mLastTimeStamp = now;
        printToConsole(message + " time_stamp=" + now + " ms, +" + gap + " ms");
    }

    public void printMemoryInfo(String message) {
        printToConsole(message + " memory_info=" + SystemInfo.getMemoryInfo(mActivity));
    }

    public void printMemoryUsage(String message) {
        printToConsole(message + " memory_usage=" + SystemInfo.getMemoryUsage(mActivity));
    }

    private void printToConsole(String line) {
        Log.i(TAG, line);
        // the engine runs page script on the main thread
        mModuleHub.quickGet(ContentViewProxy.class).evaluateJavaScript("console.log(" + JSONObject.quote(line) + ");");
    }
}
