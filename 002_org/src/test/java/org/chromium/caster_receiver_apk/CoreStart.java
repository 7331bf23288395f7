package org.chromium.caster_receiver_apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;
import cn.seldanix.launcher.MainActivity;
import cn.seldanix.launcher_common.SeldaNixLauncherActivity;
import cn.seldanix.launcher_common.SplashScreenController;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import com.seldanix.h5runtime.RuntimeJavascriptBridge;
import com.seldanix.h5runtime.RuntimeMain;
import com.seldanix.service_client.ServiceSdkUpdater;
import com.talvadex.dynamicload.internal.DLPluginManager;
import com.talvadex.dynamicload.seldanix_proxies.LogicModuleProxyActivity;

import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The program's start for the core's tests: the launcher from cn.seldanix.launcher.MainActivity,
 * then the core it asks for, run inside its proxy activity, up to the browser's start.
 */
public class CoreStart {
    public ActivityController<LogicModuleProxyActivity> mController;
    public LogicModuleProxyActivity mProxy;
    public TvMainActivity mCore;

    /** Starts anew, as a new process would; extras, when given, are added to the core's request. */
    public static CoreStart start(Bundle extras) throws Exception {
        for (Object[] field : new Object[][] {
                {DyLoadConstants.class, "mDyLoadInfoPrefs"}, {DyLoadConstants.class, "mTimeStampArray"},
                {SplashScreenController.class, "mAdapter"}, {SeldaNixLauncherActivity.class, "mLauncherActivity"},
                {DLPluginManager.class, "sInstance"}, {IdleReboot.class, "mIdleReboot"},
                {BootUpdateCenter.class, "mInstance"}, {ServiceSdkUpdater.class, "mSdkAutoUpdate"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        SeldaNixLauncherCtrlMgr.setProcessor(null);
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(null);

        Application app = RuntimeEnvironment.getApplication();
        // the device is on a Wi-Fi network
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Field type_name = NetworkInfo.class.getDeclaredField("mTypeName");
        type_name.setAccessible(true);
        type_name.set(wifi, "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent request = null;
        for (int i = 0; i < 400 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(app).getNextStartedActivity();
            Thread.sleep(25);
        }
        if (extras != null) {
            request.putExtras(extras);
        }
        CoreStart start = new CoreStart();
        start.mController = Robolectric.buildActivity(LogicModuleProxyActivity.class, request).setup();
        start.mProxy = start.mController.get();
        start.mCore = (TvMainActivity) (Object) start.mProxy.getPluginActivity();
        // a few frames: the browser starts after the first layout, and its page takes the focus at the next
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return start;
    }

    public WebView webView() {
        return mCore.getRuntimeProxy().getContentViewProxy().getWebView();
    }

    /** The object the page reaches under that name. */
    public Object jsObject(String name) {
        return shadowOf(webView()).getJavascriptInterface(name);
    }

    /** Plays the page: it says the homepage is loaded. */
    public void homepageLoaded() {
        ((RuntimeJavascriptBridge) jsObject(RuntimeMain.JS_BRIDGE_NAME)).indicateHomePageLoadDone();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
