/*
 * Stand-in for the MoreTV middleware SDK's video page parser (com.quadarix.middleware, no
 * registry serves it). Only the members the adapter calls. It has no site scripts: requests are
 * answered one at a time in order; an address that already names a media file (by its ending) is
 * its own result, any other is answered with ERROR_NO_SCRIPT.
 */
package com.quadarix.middleware;

import android.content.Context;
import android.util.Log;

import com.quadarix.middleware.beans.MediaInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoCrackImp {
    private static final String TAG = "VideoCrackImp";
    public static final int ERROR_NO_SCRIPT = 2;

    private IParseCallback mCallback;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public void init(Context context) {
        Log.i(TAG, "init()");
    }

    public void setCallback(IParseCallback callback) {
        mCallback = callback;
    }

    public void parser(final String url, long time_ms) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                String path = url.replaceAll("[?#].*$", "").toLowerCase();
                String type = path.substring(path.lastIndexOf('.') + 1);
                if (type.equals("mp4") || type.equals("m3u8") || type.equals("flv")) {
                    mCallback.onParseEvent(0, new MediaInfo(url, type), 0);
                } else {
                    mCallback.onParseEvent(1, null, ERROR_NO_SCRIPT);
                }
            }
        });
    }
}
