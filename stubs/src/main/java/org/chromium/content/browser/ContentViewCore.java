/*
 * Stand-in for the browser engine's (the project's Chromium content layer fork) content view core,
 * over android.webkit.WebView. Only the members the program calls.
 */
package org.chromium.content.browser;

import android.util.Log;
import android.webkit.WebView;

import org.chromium.media.MediaPlayerBridge;

public class ContentViewCore {
    private static final String TAG = "ContentViewCore";

    private MediaPlayerBridge.MediaPlayerBridgeHelper mMediaPlayerBridgeHelper;

    public ContentViewCore(WebView web_view) {
        mMediaPlayerBridgeHelper = new MediaPlayerBridge.MediaPlayerBridgeHelper(web_view);
    }

    public MediaPlayerBridge.MediaPlayerBridgeHelper getMediaPlayerBridgeHelper() {
        return mMediaPlayerBridgeHelper;
    }

    /**
     * The engine's native parser library computes this token; the stand-in has no such library,
     * so there is none.
     */
    public String getParserToken(String src) {
        Log.w(TAG, "getParserToken(): no native parser library in this browser, no token for " + src);
        return null;
    }
}
