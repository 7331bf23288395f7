/*
 * Stand-in for the browser engine's (the project's Chromium content layer fork) content view: a
 * plain wrapper that hands the work to android.webkit.WebView. Only the members the program calls.
 */
package org.chromium.content.browser;

import android.webkit.WebView;

public class ContentViewProxy {

    private WebView mWebView;

    public ContentViewProxy(WebView web_view) {
        mWebView = web_view;
    }

    public void evaluateJavaScript(String script) {
        mWebView.evaluateJavascript(script, null);
    }

    /**
     * The engine's native parser library computes this token; the stand-in has no such library,
     * so there is none.
     */
    public String getParserToken(String key) {
        return null;
    }
}
