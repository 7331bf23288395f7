/*
 * Registers utility modules on the activity in three lifecycle stages and exposes several of them
 * to page JavaScript. Browser-starting adds the bridge, HTTP server, payment and location helpers.
 * Browser-ready fetches the content view proxy, adds the package, proxy and volume modules and
 * binds the JavaScript names. Homepage-ready restores downloads and may inject seed JavaScript.
 * onBrowserReady reads modules put in onBrowserStarting, so it relies on that step having run
 * first.
 */
package org.chromium.caster_receiver_apk;

import android.util.Log;

import cn.seldanix.base.HttpProxy;
import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.process_utils.ReleaseTvConfig;

import java.io.IOException;

import org.chromium.caster_receiver_apk.SubModule.BaiduLocHelper;
import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.DownloadManager;
import org.chromium.caster_receiver_apk.SubModule.PaymentHelper;
import org.chromium.caster_receiver_apk.SubModule.SeldanixPackageManager;
import org.chromium.caster_receiver_apk.SubModule.SeedGermination;
import org.chromium.caster_receiver_apk.SubModule.SystemHelper;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.caster_receiver_apk.SubModule.VolumeControl;
import org.chromium.content.browser.ContentViewProxy;

public class UtilsHelper extends TvMainActivity.ModulesHelper {
    private final static String TAG = "UtilsHelper";

    public UtilsHelper(TvMainActivity tv_main_activity) {
        super(tv_main_activity);
        putModule(new SystemHelper(tv_main_activity));
        putModule(new SystemJsDelegate(tv_main_activity));
    }

    @Override
    public void onBrowserStarting() {
        // A bridge put earlier, such as a subclass registered before this step, is kept; a plain
        // bridge is added only when none exists.
        if (getModule(ContentShellJavascriptBridge.class) == null) {
            //early loaded.
            putModule(new ContentShellJavascriptBridge(tv_main_activity_));
        }

        putModule(new HttpServerHelper());

        putModule(new PaymentHelper(tv_main_activity_));

        putModule(new BaiduLocHelper(this.tv_main_activity_));
    }

    @Override
    public void onBrowserReady() {
        ContentViewProxy content_view_proxy = tv_main_activity_
                .getModule("BrowserHelper", ContentViewProxy.class);

        putModule(new SeldanixPackageManager(tv_main_activity_.getActualActivity()));

        putModule(new HttpProxy());
        // A failed start is only logged; the HttpProxy module stays registered and is still bound
        // to JavaScript below.
        try {
            getModule(HttpProxy.class).startProxy();
        } catch (IOException e) {
            Log.e(TAG, "start http proxy fail due to "+e.getMessage());
            e.printStackTrace();
        }

        // Each module is bound under a fixed name that page scripts call it by, e.g. jHttpProxy.
        content_view_proxy.addJavascriptInterface(
                getModule(ContentShellJavascriptBridge.class),
                "jContentShellJBridge");
        content_view_proxy.addJavascriptInterface(
                getModule(DownloadManager.class),
                "jDownloadManager");
        content_view_proxy.addJavascriptInterface(
                getModule(SeldanixPackageManager.class),
                "jPackageManager");
        content_view_proxy.addJavascriptInterface(
                getModule(HttpProxy.class),
                "jHttpProxy");

        // Give the locator access to the content view
        BaiduLocHelper baidu_loc = tv_main_activity_.quickGet(BaiduLocHelper.class);
        baidu_loc.setContentViewProxy(content_view_proxy);

        putModule(new VolumeControl(tv_main_activity_));
        content_view_proxy.addJavascriptInterface(getModule(VolumeControl.class),
                "jVolumeController");
    }

    @Override
    public void onHomepageReady() {
        getModule(DownloadManager.class).restoreDownloadList();

        // Seed germination JavaScript is injected only when the release TV config marks this build
        // as a seed.
        if (ReleaseTvConfig.getConfig(tv_main_activity_.getActualActivity()).mIsSeed) {
            SeedGermination.injectGerminationJs(tv_main_activity_.quickGet(ContentViewProxy.class));
        }
    }

    public void onSeldaNixClientBridgeInited() {

    }

    public void onDownload(String download_url, String origin_download_url,
                           String suggest_name, String mime_type, long total_size_bytes) {
        // Arguments pass through unchanged to the download manager.
        getModule(DownloadManager.class).downloadFile(download_url, origin_download_url,
                suggest_name, mime_type, total_size_bytes);
    }

}
