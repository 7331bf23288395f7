/*
 * Keeps a process-wide list of the core's startup timestamps. appendTimeStampToArray creates the
 * array on first use and adds one entry per call, and getLaunchTimeStamp returns the list for
 * reporting.
 */
package cn.seldanix.dyload_base.multiplets;

import android.os.SystemClock;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The core's copy of the launcher's DyLoadConstants: the core's own startup timestamps, kept apart
 * from the launcher's.
 */
public abstract class DyLoadConstantsDup {

    /*
     * 启动耗时打点数据
     * Format: [{"prompt":"Hello", "timestamp":1024123, "estimated_time":20}, ...]
     */
    private static JSONArray mTimeStampArray = null;

    public static JSONArray getLaunchTimeStamp() {
        if(mTimeStampArray==null) {
            // Before any append, a new empty array is returned and not stored, so later appends
            // are not seen through it.
            return new JSONArray();
        } else {
            return mTimeStampArray;
        }
    }

    public static void appendTimeStampToArray(String prompt, double estimated_time) {
        JSONObject keypoint = new JSONObject();

        if(mTimeStampArray==null) {
            mTimeStampArray = new JSONArray();
        }

        try {
            // The prompt is URL-encoded, so a space becomes + and non-ASCII text becomes %XX
            // bytes. The timestamp is milliseconds since boot and is not affected by wall-clock
            // changes.
            keypoint.put("prompt", URLEncoder.encode(prompt, "UTF-8"));
            keypoint.put("timestamp", SystemClock.elapsedRealtime());
            keypoint.put("estimated_time", estimated_time);
            mTimeStampArray.put(keypoint);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
