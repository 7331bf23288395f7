/*
 * Runs parse requests on one background thread and delivers a JSON string to the callback on the
 * main thread. The worker calls the library and converts its text into JSON, then adds htmlUrl. An
 * error comes back encoded as '#'-separated fields; otherwise the result is JSON whose first urls
 * entry becomes preferredUrl. The worker then posts the flag and string to the main looper. init
 * loads the scripts from the folder that UpdateSeldanixLua fills.
 */
package com.seldanix.parseradapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.parserlib.ParserLib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses video page addresses with the parser library and the Lua scripts that UpdateSeldanixLua
 * keeps. Each result is a JSON object with the request's "htmlUrl": on success the library's
 * result plus "preferredUrl" (its first url), on failure "errno" and "errmsg".
 */
public class VideoUrlParser {
    private static final String TAG = "VideoUrlParser";

    public interface ParseResultCallback {
        void notifyParseResult(boolean parse_success, String result);
    }

    private Context mContext;
    private ParseResultCallback mCallback;
    // Results reach the callback on the main thread, where it runs page JavaScript.
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    // The library parses one address at a time; requests wait their turn here.
    private ExecutorService mParseThread = Executors.newSingleThreadExecutor();

    public VideoUrlParser(Context context, ParseResultCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Loads the library with the scripts in place; false while there are none.
     */
    public boolean init() {
        boolean loaded = ParserLib.loadScripts(UpdateSeldanixLua.getLuaFolder(mContext));
        Log.i(TAG, "init(): loaded=" + loaded);
        return loaded;
    }

    public void ParseUrl(final String raw_url) {
        // A single-thread executor runs requests one at a time in submission order, so results
        // come back in the order ParseUrl was called.
        mParseThread.execute(new Runnable() {
            @Override
            public void run() {
                String ret = ParserLib.parse(raw_url);
                JSONObject result = new JSONObject();
                boolean success = false;
                try {
                    // For example, "err#errno:0105#detail:x#errmsg:timeout" loses its first 4
                    // chars and splits into errno, detail and errmsg fields. Only errno and errmsg
                    // are kept, both as strings.
                    if (ret.startsWith("err#")) {
                        // err#errno:01xx#[detail:..#]errmsg:..
                        for (String field : ret.substring(4).split("#")) {
                            int colon = field.indexOf(':');
                            // colon > 0 skips fields without a key or without a colon. The value
                            // keeps any later colons, since only the first one splits.
                            if (colon > 0 && !field.startsWith("detail:"))
                                result.put(field.substring(0, colon), field.substring(colon + 1));
                        }
                    } else {
                        // A non-error answer that isn't valid JSON throws here. It ends as an
                        // object holding only htmlUrl and is reported as a failure.
                        result = new JSONObject(ret);
                        JSONArray urls = result.optJSONArray("urls");
                        if (urls != null && urls.length() > 0) {
                            result.put("preferredUrl", urls.getString(0));
                            success = true;
                        } else {
                            // A JSON result with a missing or empty urls array keeps the library's
                            // fields but stays a failure.
                            result.put("errmsg", "no url in result");
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "ParseUrl(): bad result from library: " + ret);
                    // Drops whatever fields were put before the failure, so the callback sees only
                    // htmlUrl.
                    result = new JSONObject();
                }
                try {
                    result.put("htmlUrl", raw_url);
                } catch (JSONException e) {
                    Log.e(TAG, "ParseUrl(): JSON error");
                }
                Log.i(TAG, "ParseUrl(): success=" + success + " for " + raw_url);
                // Copied into finals for the anonymous Runnable that runs later on the main
                // thread.
                final boolean parse_success = success;
                final String result_str = result.toString();
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.notifyParseResult(parse_success, result_str);
                    }
                });
            }
        });
    }
}
