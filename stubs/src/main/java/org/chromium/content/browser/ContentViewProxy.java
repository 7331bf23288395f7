/*
 * Stand-in for the browser engine's (the project's Chromium content layer fork) content view: a
 * plain wrapper that hands the work to android.webkit.WebView. Only the members the program calls.
 * The engine shows every tab through one content view; here each tab is a WebView, and the
 * interfaces added to the page are added to each tab's WebView.
 */
package org.chromium.content.browser;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;

public class ContentViewProxy {

    private WebView mWebView;
    private ArrayList<WebView> mWebViews = new ArrayList<WebView>();
    private ArrayList<Object[]> mJavascriptInterfaces = new ArrayList<Object[]>();

    public ContentViewProxy(WebView web_view) {
        mWebView = web_view;
        mWebViews.add(web_view);
    }

    /** Callers run script from their own threads too; a WebView takes it on the main thread only. */
    public void evaluateJavaScript(final String script) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    evaluateJavaScript(script);
                }
            });
            return;
        }
        mWebView.evaluateJavascript(script, null);
    }

    public void addJavascriptInterface(Object object, String name) {
        mJavascriptInterfaces.add(new Object[] {object, name});
        for (WebView web_view : mWebViews) {
            web_view.addJavascriptInterface(object, name);
        }
    }

    /** A new tab's view: it gets every interface the page has. */
    public void attachWebView(WebView web_view) {
        mWebViews.add(web_view);
        for (Object[] item : mJavascriptInterfaces) {
            web_view.addJavascriptInterface(item[0], (String) item[1]);
        }
    }

    public void detachWebView(WebView web_view) {
        mWebViews.remove(web_view);
    }

    /** The tab on screen: what script and URLs go to. */
    public void setActiveWebView(WebView web_view) {
        mWebView = web_view;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public ContentViewCore getContentViewCore() {
        return new ContentViewCore(mWebView);
    }

    public String getParserToken(String key) {
        return getContentViewCore().getParserToken(key);
    }
}
