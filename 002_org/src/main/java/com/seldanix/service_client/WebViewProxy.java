/*
 * Keeps at most one WebView laid over the host activity's content. showView creates and adds it on
 * the first call and only loads the new URL after that. destroyView detaches and destroys it, so
 * the next showView builds a fresh one.
 */
package com.seldanix.service_client;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A web view the SDK shows over the host activity's content.
 */
public class WebViewProxy
{
	private Activity mHostActivity;
	private WebView mWebView = null;

	public WebViewProxy(Activity host_activity)
	{
		mHostActivity = host_activity;
	}

	public void showView(String url)
	{
		// Later calls reuse the view already added, so repeated calls never stack several views.
		if(mWebView == null)
		{
			mWebView = new WebView(mHostActivity);
			mHostActivity.addContentView(mWebView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mWebView.loadUrl(url);
	}

	//callback may be null
	public void destroyView(Runnable callback)
	{
		if(mWebView != null)
		{
			ViewGroup parent = (ViewGroup)mWebView.getParent();
			if(parent != null) parent.removeView(mWebView);
			mWebView.destroy();
			// Cleared so that a later showView creates and adds a new view.
			mWebView = null;
		}
		if(callback != null) callback.run();
	}
}
