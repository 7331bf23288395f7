/*
 * Gives an activity one object for the whole runtime: it holds the listener list and a
 * RuntimeMain, and every setter, getter and lifecycle call is passed straight to that RuntimeMain.
 * Engine switches are taken when the browser starts, so they have to be set before start().
 * Listeners are added to the list object that was given to RuntimeMain's constructor. The
 * lifecycle calls are package-private, so only code in this package drives start, resume, pause
 * and destroy.
 */
package com.seldanix.h5runtime;

import android.app.Activity;
import android.widget.FrameLayout;

import org.chromium.content.browser.ContentViewProxy;

import java.util.ArrayList;

/**
 * What an H5Activity and its helpers see of the runtime: the settings for the start, the
 * listeners that hear each step of it, and the browser once started.
 */
public class RuntimeProxy {

    public interface RuntimeListener {
        void preBrowserStart();
        void onBrowserSoLoaded();
        void onTabSwitchTo(String tab_name);
        void onBrowserStarting();
        void onBrowserReady();
        void onHomepageReady();
        void onBackingOnRoot();
        void onLogNewTabLoading(String url, String title, long elapsed_time, String status);
        void onDownload(String download_url, String origin_download_url, String suggest_name, String mime_type, long total_size_bytes);
        void onAllTabCrashed();
    }

    /**
     * This list is handed to RuntimeMain's constructor, and addListener adds to the same object.
     */
    private ArrayList<RuntimeListener> mListeners = new ArrayList<RuntimeListener>();
    private RuntimeMain mRuntimeMain;

    public RuntimeProxy(Activity activity) {
        mRuntimeMain = new RuntimeMain(activity, mListeners);
    }

    /**
     * Listeners are kept in the order they were added; a listener added twice is held twice.
     */
    public void addListener(RuntimeListener listener) {
        mListeners.add(listener);
    }

    public void setBrowserContainer(FrameLayout container) {
        mRuntimeMain.setBrowserContainer(container);
    }

    public void setMaxDiskCacheSize(int size) {
        mRuntimeMain.setMaxDiskCacheSize(size);
    }

    /** A homepage that fails to load is loaded again after the delay, at most count times. */
    public void resetHomepageRetry(int retry_delay_msec, int retry_count) {
        mRuntimeMain.resetHomepageRetry(retry_delay_msec, retry_count);
    }

    /** A switch of the engine's command line, taken when the browser starts. */
    public void appendSwitchWithValue(String name, String value) {
        mRuntimeMain.appendSwitchWithValue(name, value);
    }

    public void setHomepageUrl(String url) {
        mRuntimeMain.setHomepageUrl(url);
    }

    /** The layer above the browser, for the app's own views. */
    public FrameLayout getMidLayer() {
        return mRuntimeMain.getMidLayer();
    }

    public BrowserNavigationDelegate getNavigation() {
        return mRuntimeMain.getNavigation();
    }

    public PageTab getTab(String tab_name) {
        return mRuntimeMain.getTabsManager().getPageTab(tab_name);
    }

    /**
     * Returns whatever the module hub holds under the ContentViewProxy class; evaluateJavaScript
     * below calls through this same lookup.
     */
    public ContentViewProxy getContentViewProxy() {
        return mRuntimeMain.getModuleHub().quickGet(ContentViewProxy.class);
    }

    public ModuleHub getModuleHub() {
        return mRuntimeMain.getModuleHub();
    }

    public void evaluateJavaScript(String script) {
        getContentViewProxy().evaluateJavaScript(script);
    }

    void start() {
        mRuntimeMain.start();
    }

    void onResume() {
        mRuntimeMain.onResume();
    }

    void onPause() {
        mRuntimeMain.onPause();
    }

    void onDestroy() {
        mRuntimeMain.onDestroy();
    }
}
