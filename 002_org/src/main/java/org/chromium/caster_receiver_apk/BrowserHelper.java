/*
 * Hooks into the browser's lifecycle. When the browser starts, it registers the content view
 * proxy, a LocalJsManager bound to that proxy, and a QHomePageUpdater that uses both. It forwards
 * the homepage-ready event to that updater. When every tab crashes, it restarts the app through
 * IdleReboot.
 */
package org.chromium.caster_receiver_apk;

import android.content.Context;
import android.util.Log;

import cn.seldanix.base.LocalJsManager;

import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.content.browser.ContentViewProxy;

/**
 * The browser helper: the browser's content view and the homepage's updater, and the recovery
 * when every tab has crashed.
 */
public class BrowserHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "BrowserHelper";

    public BrowserHelper(TvMainActivity tv_main_activity) {
        super(tv_main_activity);
    }

    public static void loadEarly(Context context_param) {
        Log.i(TAG, "loadEarly(): " + context_param.getPackageName());
    }

    @Override
    public void onBrowserStarting() {
        Context ctx = tv_main_activity_.getActualActivity();
        ContentViewProxy content_view_proxy = tv_main_activity_.getRuntimeProxy().getContentViewProxy();
        putModule(content_view_proxy);
        LocalJsManager local_js_manager = new LocalJsManager(ctx);
        // Bound before the updater is built, so the updater receives a manager already tied to the
        // page's content view.
        local_js_manager.setContentViewProxy(content_view_proxy);
        putModule(local_js_manager);
        putModule(new QHomePageUpdater(ctx, tv_main_activity_.getRuntimeProxy(), local_js_manager));
    }

    @Override
    public void onHomepageReady() {
        // Assumes onBrowserStarting has already put the updater in, so this event must come after
        // the browser has started.
        getModule(QHomePageUpdater.class).onHomepageReady();
    }

    /** No page is left to show: the app starts again, as after an idle time-out. */
    public void onAllTabCrashed() {
        Log.e(TAG, "onAllTabCrashed(): restart");
        IdleReboot.getInstance(tv_main_activity_).restartSeldaNix();
    }
}
