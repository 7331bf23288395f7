/*
 * Stand-in for the browser engine's (the project's Chromium content layer fork) media player
 * bridge. Under android.webkit.WebView the videos are the page's own video elements, so showing
 * or hiding the video is done on them. Only the members the program calls.
 */
package org.chromium.media;

import android.webkit.WebView;

public class MediaPlayerBridge {

    public static class MediaPlayerBridgeHelper {
        private WebView mWebView;

        public MediaPlayerBridgeHelper(WebView web_view) {
            mWebView = web_view;
        }

        public void showHideShellView(boolean be_show) {
            mWebView.evaluateJavascript("Array.prototype.forEach.call(document.querySelectorAll('video'),"
                    + "function(v){v.style.visibility='" + (be_show ? "visible" : "hidden") + "';});", null);
        }
    }
}
