package com.seldanix.h5runtime;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.seldanix.h5runtime.input_module.H5KeyDispatcher;
import com.seldanix.h5runtime.input_module.JsCatchedKey;
import com.seldanix.h5runtime.input_module.TouchDispatcher;
import com.seldanix.h5runtime.tools.DebugHelper;
import com.seldanix.h5runtime.tools.JsDialog;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The runtime's main line: starts the browser in the container the activity gives, with its
 * tabs, modules and the page's runtime bridge, loads the homepage (again after a failure, as set
 * by the retry) and tells the listeners each step, up to the page's "homepage ready".
 */
public class RuntimeMain {
    private static final String TAG = "RuntimeMain";
    public static final String JS_BRIDGE_NAME = "jRuntimeJBridge";

    private Activity mActivity;
    private ArrayList<RuntimeProxy.RuntimeListener> mListeners;
    private ModuleHub mModuleHub = new ModuleHub();
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private FrameLayout mTabsFrame = null;
    private FrameLayout mMidLayer = null;
    private PageTabsManager mTabsManager = null;
    private BrowserNavigationDelegate mNavigation = null;
    private String mHomepageUrl = null;
    private boolean mHomepageReady = false;
    private int mHomepageRetryDelay = 0;
    private int mHomepageRetryLeft = 0;
    private int mMaxDiskCacheSize = 0;
    private HashMap<String, String> mSwitches = new HashMap<String, String>();

    public RuntimeMain(Activity activity, ArrayList<RuntimeProxy.RuntimeListener> listeners) {
        mActivity = activity;
        mListeners = listeners;
    }

    public ModuleHub getModuleHub() {
        return mModuleHub;
    }

    /** The browser's tabs go into the container, with the mid layer above them. */
    void setBrowserContainer(FrameLayout container) {
        Context ctx = container.getContext();
        // the activity on screen: a plugin activity runs inside its proxy's
        mActivity = (Activity) ctx;
        mTabsFrame = new BrowserFrame(ctx);
        mMidLayer = new FrameLayout(ctx);
        container.addView(mTabsFrame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(mMidLayer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    FrameLayout getMidLayer() {
        return mMidLayer;
    }

    PageTabsManager getTabsManager() {
        return mTabsManager;
    }

    BrowserNavigationDelegate getNavigation() {
        return mNavigation;
    }

    void setMaxDiskCacheSize(int size) {
        // the engine stand-in's WebView keeps its own cache size: the setting is only recorded
        mMaxDiskCacheSize = size;
    }

    void appendSwitchWithValue(String name, String value) {
        mSwitches.put(name, value);
    }

    void setHomepageUrl(String url) {
        mHomepageUrl = url;
    }

    String getHomepageUrl() {
        return mHomepageUrl;
    }

    void resetHomepageRetry(int retry_delay_msec, int retry_count) {
        mHomepageRetryDelay = retry_delay_msec;
        mHomepageRetryLeft = retry_count;
    }

    /**
     * The start: preBrowserStart, the engine's library (the stand-in engine has none to load);
     * then, once the container is laid out, the browser, onBrowserStarting and onBrowserReady,
     * and the homepage.
     */
    void start() {
        for (RuntimeProxy.RuntimeListener listener : mListeners) {
            listener.preBrowserStart();
        }
        if (mTabsFrame == null) {
            Log.e(TAG, "start(): no browser container, the browser is not started");
            return;
        }
        for (RuntimeProxy.RuntimeListener listener : mListeners) {
            listener.onBrowserSoLoaded();
        }
        // a view's post before it is attached runs after the window's first layout
        mTabsFrame.post(new Runnable() {
            @Override
            public void run() {
                startBrowser();
            }
        });
    }

    private void startBrowser() {
        createBrowser();
        for (RuntimeProxy.RuntimeListener listener : mListeners) {
            listener.onBrowserStarting();
        }
        for (RuntimeProxy.RuntimeListener listener : mListeners) {
            listener.onBrowserReady();
        }
        loadHomepage();
    }

    private void createBrowser() {
        // of the engine's switches the stand-in's WebView knows remote debugging (on, at no port of its own)
        if (mSwitches.containsKey("remote-debugging-port")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mTabsManager = new PageTabsManager(mActivity, mTabsFrame, this);
        mNavigation = new BrowserNavigationDelegate(this, mTabsManager);
        ContentViewProxy content_view_proxy = mTabsManager.getContentViewProxy();
        mModuleHub.putModule(this);
        mModuleHub.putModule(mTabsManager);
        mModuleHub.putModule(mNavigation);
        mModuleHub.putModule(content_view_proxy);
        ShellManager shell_manager = new ShellManager();
        shell_manager.setActiveShell(new Shell(content_view_proxy.getWebView()));
        mModuleHub.putModule(shell_manager);
        mModuleHub.putModule(new H5KeyDispatcher(mActivity, mModuleHub));
        mModuleHub.putModule(new JsCatchedKey(mActivity, mModuleHub));
        mModuleHub.putModule(new TouchDispatcher(mActivity, mModuleHub));
        mModuleHub.putModule(new DebugHelper(mActivity, mModuleHub));
        mModuleHub.putModule(new JsDialog(mActivity, mModuleHub));
        mModuleHub.putModule(new TabLaunchingCover(mActivity, mModuleHub));
        mModuleHub.putModule(new BrowserExtension(mActivity, mModuleHub));
        mModuleHub.putModule(new StatisticsLayoutView(mActivity, mModuleHub));
        content_view_proxy.addJavascriptInterface(new RuntimeJavascriptBridge(mActivity, mModuleHub), JS_BRIDGE_NAME);
    }

    private void loadHomepage() {
        Log.i(TAG, "loadHomepage(): " + mHomepageUrl);
        if (mHomepageUrl == null) {
            Log.e(TAG, "loadHomepage(): no homepage url");
            return;
        }
        mTabsManager.getPageTab(PageTabsManager.HOME_TAB_NAME).loadUrl(mHomepageUrl);
        if (mTabsManager.getActiveTab() == null) {
            mTabsManager.switchToTab(PageTabsManager.HOME_TAB_NAME);
        }
    }

    /** The page says the homepage is ready: the listeners hear it once. */
    public void onHomepageReady() {
        if (mHomepageReady) {
            return;
        }
        mHomepageReady = true;
        for (RuntimeProxy.RuntimeListener listener : mListeners) {
            listener.onHomepageReady();
        }
    }

    void onTabSwitchTo(String tab_name) {
        mModuleHub.quickGet(ShellManager.class).setActiveShell(new Shell(mTabsManager.getPageTab(tab_name).getWebView()));
        // the homepage's first showing is under the startup screen; later launches and switches are covered
        if (mHomepageReady) {
            mModuleHub.quickGet(TabLaunchingCover.class).show();
        }
        for (RuntimeProxy.RuntimeListener listener : mListeners) {
            listener.onTabSwitchTo(tab_name);
        }
    }

    void onTabLoadFinished(PageTab tab, String url, boolean success) {
        if (PageTabsManager.HOME_TAB_NAME.equals(tab.getName())) {
            // a homepage that fails before it is ready is loaded again, while retries are left
            if (!success && !mHomepageReady && mHomepageRetryLeft > 0) {
                mHomepageRetryLeft--;
                Log.w(TAG, "onTabLoadFinished(): homepage failed, retry in " + mHomepageRetryDelay + " ms, "
                        + mHomepageRetryLeft + " left");
                mMainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mHomepageReady) {
                            loadHomepage();
                        }
                    }
                }, mHomepageRetryDelay);
            }
            return;
        }
        for (RuntimeProxy.RuntimeListener listener : mListeners) {
            listener.onLogNewTabLoading(url, tab.getWebTitle(), tab.getLoadingTime(), success ? "success" : "failed");
        }
    }

    void onDownload(String url, String suggest_name, String mime_type, long total_size_bytes) {
        for (RuntimeProxy.RuntimeListener listener : mListeners) {
            listener.onDownload(url, url, suggest_name, mime_type, total_size_bytes);
        }
    }

    /** The engine's one renderer serves all tabs: when it is gone, all tabs are. */
    void onTabCrashed(PageTab tab) {
        Log.e(TAG, "onTabCrashed(): " + tab.getName());
        for (RuntimeProxy.RuntimeListener listener : mListeners) {
            listener.onAllTabCrashed();
        }
    }

    void onResume() {
        if (mTabsManager != null && mTabsManager.getActiveTab() != null) {
            mTabsManager.getActiveTab().getWebView().onResume();
        }
    }

    void onPause() {
        if (mTabsManager != null && mTabsManager.getActiveTab() != null) {
            mTabsManager.getActiveTab().getWebView().onPause();
        }
    }

    void onDestroy() {
        if (mTabsManager != null) {
            mTabsManager.destroyAll();
        }
    }

    /**
     * The browser's frame: a key goes to the page's key dispatcher first, then to the page's
     * views; BACK that they leave goes back through the tabs, and BACK on the homepage's root
     * page goes to the listeners.
     */
    private class BrowserFrame extends FrameLayout {
        BrowserFrame(Context ctx) {
            super(ctx);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            H5KeyDispatcher key_dispatcher = mModuleHub.quickGet(H5KeyDispatcher.class);
            if (key_dispatcher != null && key_dispatcher.dispatchKeyEvent(event)) {
                return true;
            }
            if (super.dispatchKeyEvent(event)) {
                return true;
            }
            if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || mNavigation == null) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && !mNavigation.navBack()) {
                for (RuntimeProxy.RuntimeListener listener : mListeners) {
                    listener.onBackingOnRoot();
                }
            }
            return true;
        }
    }
}
