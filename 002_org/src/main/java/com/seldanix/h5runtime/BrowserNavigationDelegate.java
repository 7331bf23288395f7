package com.seldanix.h5runtime;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Navigation of the runtime's browser: back and forward in the tab on screen, new tabs and the way
 * back to the homepage.
 */
public class BrowserNavigationDelegate {
    private static final String TAG = "BrowserNavigationDelegate";

    private RuntimeMain mRuntimeMain;
    private PageTabsManager mTabsManager;
    private int mNewTabCount = 0;

    public BrowserNavigationDelegate(RuntimeMain runtime_main, PageTabsManager tabs_manager) {
        mRuntimeMain = runtime_main;
        mTabsManager = tabs_manager;
    }

    public boolean navCanGoBack() {
        return mTabsManager.getActiveTab().getWebView().canGoBack();
    }

    public boolean navCanGoForward() {
        return mTabsManager.getActiveTab().getWebView().canGoForward();
    }

    public String getHomePageUrl() {
        return mRuntimeMain.getHomepageUrl();
    }

    /**
     * Opens the URL in a new tab and shows it. The setting JSON may name the tab ("name"); a tab
     * of that name already open is reused.
     */
    public void navToUrlInNewTab(String url, String setting_json) {
        String name = "tab" + (++mNewTabCount);
        if (setting_json != null) {
            try {
                name = new JSONObject(setting_json).optString("name", name);
            } catch (JSONException e) {
                Log.e(TAG, "navToUrlInNewTab(): bad setting " + setting_json);
            }
        }
        PageTab tab = mTabsManager.getPageTab(name);
        if (tab == null) {
            tab = mTabsManager.newTab(name);
        }
        mTabsManager.switchToTab(name);
        tab.loadUrl(url);
    }

    public void navGoForward() {
        mTabsManager.getActiveTab().getWebView().goForward();
    }

    public void navBackToHomePage() {
        mTabsManager.switchToTab(PageTabsManager.HOME_TAB_NAME);
    }

    /**
     * BACK in the browser: back in the tab's history, else back to the homepage tab. False on the
     * homepage's root page.
     */
    public boolean navBack() {
        PageTab tab = mTabsManager.getActiveTab();
        if (tab.getWebView().canGoBack()) {
            tab.getWebView().goBack();
            return true;
        }
        if (!PageTabsManager.HOME_TAB_NAME.equals(tab.getName())) {
            navBackToHomePage();
            return true;
        }
        return false;
    }
}
