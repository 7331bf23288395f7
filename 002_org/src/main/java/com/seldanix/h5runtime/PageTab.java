package com.seldanix.h5runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldanix.h5runtime.input_module.JsCatchedKey;

import java.util.ArrayList;

/**
 * One page of the runtime: a named browser view with its observers. Its load events go to
 * RuntimeMain.
 */
public class PageTab {
    private static final String TAG = "PageTab";

    private String mName;
    private WebView mWebView;
    private String mWebTitle = "";
    private long mLoadStartTime = 0;
    private RuntimeMain mRuntimeMain;
    private ArrayList<WebContentObserverWrap> mObservers = new ArrayList<WebContentObserverWrap>();

    public PageTab(Context ctx, String name, RuntimeMain runtime_main) {
        mName = name;
        mRuntimeMain = runtime_main;
        mWebView = new WebView(ctx);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // a new page in the main frame catches its own keys
                mRuntimeMain.getModuleHub().quickGet(JsCatchedKey.class).clearAllJsCatchedKeyCode();
                for (WebContentObserverWrap observer : new ArrayList<WebContentObserverWrap>(mObservers)) {
                    observer.didStartProvisionalLoadForFrame(0, -1, true, url, false, false);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mRuntimeMain.onTabLoadFinished(PageTab.this, url, true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    Log.e(TAG, "onReceivedError(): tab=" + mName + " url=" + request.getUrl() + " error=" + error.getDescription());
                    mRuntimeMain.onTabLoadFinished(PageTab.this, request.getUrl().toString(), false);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                mRuntimeMain.onTabCrashed(PageTab.this);
                return true;
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String user_agent, String content_disposition,
                    String mime_type, long content_length) {
                mRuntimeMain.onDownload(url, URLUtil.guessFileName(url, content_disposition, mime_type),
                        mime_type, content_length);
            }
        });
    }

    public String getName() {
        return mName;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void loadUrl(String url) {
        Log.i(TAG, "loadUrl(): tab=" + mName + " url=" + url);
        mLoadStartTime = SystemClock.elapsedRealtime();
        mWebView.loadUrl(url);
    }

    /** Milliseconds since the tab's last load started. */
    public long getLoadingTime() {
        return SystemClock.elapsedRealtime() - mLoadStartTime;
    }

    public void setWebTitle(String title) {
        mWebTitle = title;
    }

    public String getWebTitle() {
        return mWebTitle;
    }

    public void addObserver(WebContentObserverWrap observer) {
        mObservers.add(observer);
    }

    public void removeObserver(WebContentObserverWrap observer) {
        mObservers.remove(observer);
    }

    public void destroy() {
        mObservers.clear();
        mWebView.destroy();
    }
}
