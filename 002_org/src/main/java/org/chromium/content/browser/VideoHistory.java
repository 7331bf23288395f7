/*
 * Keeps a most-recent-first list of played videos as one JSON string in private shared
 * preferences. Every change reads the stored array, builds a new one, and writes it back whole
 * through save. The public methods are synchronized so two updates cannot interleave between that
 * read and that write. Entries are matched only by their "sid" string.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's played-video history: the JSON objects the page records, one per "sid", kept in
 * the preferences as a JSON array, the latest played first.
 */
public class VideoHistory {
    private static final String TAG = "VideoHistory";
    private static final String PREFS_NAME = "video_history";
    private static final String PREF_KEY_LIST = "video_list";

    private SharedPreferences mPrefs;

    public VideoHistory(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A video played again replaces its earlier entry and moves to the front.
     */
    public synchronized void savePlayedVideo(String json_video_info) {
        JSONObject video;
        try {
            video = new JSONObject(json_video_info);
            // Called only to reject input whose "sid" is absent or null; the value is read again
            // below with optString.
            video.getString("sid");
        } catch (JSONException e) {
            Log.e(TAG, "savePlayedVideo(): not a video with a sid: " + json_video_info);
            return;
        }
        JSONArray list = new JSONArray();
        list.put(video);
        // Example: stored [A, B, C] with B played again gives [B', A, C]. The new B' goes first
        // and the old B is dropped.
        JSONArray old_list = withoutSid(video.optString("sid"));
        for (int i = 0; i < old_list.length(); i++) {
            list.put(old_list.opt(i));
        }
        save(list);
    }

    public synchronized String getAllVideoList() {
        // An absent key yields the text of an empty array, so callers never get null.
        return mPrefs.getString(PREF_KEY_LIST, "[]");
    }

    public synchronized void emptyVideoHistoryList() {
        save(new JSONArray());
    }

    public synchronized void removeItem(String sid) {
        save(withoutSid(sid));
    }

    private JSONArray withoutSid(String sid) {
        JSONArray list = new JSONArray();
        try {
            JSONArray old_list = new JSONArray(getAllVideoList());
            for (int i = 0; i < old_list.length(); i++) {
                JSONObject item = old_list.getJSONObject(i);
                if (!item.optString("sid").equals(sid))
                    list.put(item);
            }
        } catch (JSONException e) {
            Log.e(TAG, "withoutSid(): history damaged, dropped");
        }
        return list;
    }

    private void save(JSONArray list) {
        // commit writes synchronously and blocks until the write is done, unlike apply.
        mPrefs.edit().putString(PREF_KEY_LIST, list.toString()).commit();
    }
}
