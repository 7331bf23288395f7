package com.seldanix.h5runtime;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The runtime's tabs: the homepage tab, which is never closed, and the tabs the page opens. One
 * tab is on screen at a time.
 */
public class PageTabsManager {
    private static final String TAG = "PageTabsManager";
    public static final String HOME_TAB_NAME = "homepage";

    private Context mContext;
    private RuntimeMain mRuntimeMain;
    private FrameLayout mTabsFrame;
    private ContentViewProxy mContentViewProxy;
    private LinkedHashMap<String, PageTab> mTabs = new LinkedHashMap<String, PageTab>();
    private PageTab mActiveTab = null;

    public PageTabsManager(Context ctx, FrameLayout tabs_frame, RuntimeMain runtime_main) {
        mContext = ctx;
        mTabsFrame = tabs_frame;
        mRuntimeMain = runtime_main;
        PageTab home_tab = newTab(HOME_TAB_NAME);
        mContentViewProxy = new ContentViewProxy(home_tab.getWebView());
    }

    public ContentViewProxy getContentViewProxy() {
        return mContentViewProxy;
    }

    public PageTab newTab(String name) {
        PageTab tab = new PageTab(mContext, name, mRuntimeMain);
        tab.getWebView().setVisibility(View.GONE);
        mTabsFrame.addView(tab.getWebView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mContentViewProxy != null) {
            mContentViewProxy.attachWebView(tab.getWebView());
        }
        mTabs.put(name, tab);
        return tab;
    }

    public PageTab getPageTab(String name) {
        return mTabs.get(name);
    }

    public PageTab getActiveTab() {
        return mActiveTab;
    }

    public boolean switchToTab(String name) {
        PageTab tab = mTabs.get(name);
        if (tab == null) {
            Log.e(TAG, "switchToTab(): no tab " + name);
            return false;
        }
        for (PageTab other : mTabs.values()) {
            other.getWebView().setVisibility(other == tab ? View.VISIBLE : View.GONE);
        }
        mActiveTab = tab;
        mContentViewProxy.setActiveWebView(tab.getWebView());
        tab.getWebView().requestFocus();
        mRuntimeMain.onTabSwitchTo(name);
        return true;
    }

    public void closeTab(String name) {
        PageTab tab = mTabs.get(name);
        if (tab == null || HOME_TAB_NAME.equals(name)) {
            Log.e(TAG, "closeTab(): can't close tab " + name);
            return;
        }
        if (tab == mActiveTab) {
            switchToTab(HOME_TAB_NAME);
        }
        mTabs.remove(name);
        mTabsFrame.removeView(tab.getWebView());
        mContentViewProxy.detachWebView(tab.getWebView());
        tab.destroy();
    }

    /** The tabs' names in opening order, as {"0":"homepage","1":...}. */
    public String listTabsName() {
        JSONObject names = new JSONObject();
        int index = 0;
        try {
            for (String name : mTabs.keySet()) {
                names.put(String.valueOf(index++), name);
            }
        } catch (JSONException e) {
            Log.e(TAG, "listTabsName(): JSON error");
        }
        return names.toString();
    }

    public void destroyAll() {
        for (PageTab tab : mTabs.values()) {
            tab.destroy();
        }
        mTabs.clear();
    }
}
