// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent), which no registry
// serves: the calls the app makes are written to the log, nothing is reported.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String event_id, Map<String, String> map) {
        Log.i(TAG, "onEvent(): " + event_id + " " + map);
    }

    /**
     * The context is ignored here, while the Umeng SDK uses this call and onPause to time each
     * session.
     */
    public static void onResume(Context context) {
        Log.i(TAG, "onResume()");
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause()");
    }
}
