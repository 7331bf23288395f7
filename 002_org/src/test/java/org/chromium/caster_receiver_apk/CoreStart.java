/*
 * Drives a full start of the app under Robolectric for tests. It clears the static singletons a
 * fresh process would not have, puts the device on Wi-Fi, runs the launcher activity and waits for
 * the start request it sends. It then builds the proxy activity from that request, so the hosted
 * core activity and its web view become reachable. The instance fields hold that proxy and core,
 * and the key, page-script and JavaScript-bridge helpers read them, so start must run before any
 * of those helpers. The static helpers also turn System.exit into a caught exception and open a
 * port-80 test server.
 */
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
        // Each pair is a class and the name of one of its static fields, set to null by reflection
        // so that singletons and cached state from an earlier test in the same JVM do not carry
        // over; a renamed field makes getDeclaredField throw NoSuchFieldException and fails every
        // start.
        for (Object[] field : new Object[][] {
                {DyLoadConstants.class, "mDyLoadInfoPrefs"}, {DyLoadConstants.class, "mTimeStampArray"},
                {cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup.class, "mTimeStampArray"},
                {cn.seldanix.logic_module.multiplets.LauncherConstantsDup.class, "mDiffUpdateInfoPrefs"},
                {LogicModuleInterfaceImp.class, "mDiffUpdateStatusListener"},
                {SplashScreenController.class, "mAdapter"}, {SeldaNixLauncherActivity.class, "mLauncherActivity"},
                {DLPluginManager.class, "sInstance"}, {IdleReboot.class, "mIdleReboot"},
                {BootUpdateCenter.class, "mInstance"}, {ServiceSdkUpdater.class, "mSdkAutoUpdate"},
                {cn.seldanix.mtdownloader.MTDownloader.class, "mDownloader"},
                {cn.seldanix.baidulocation.BaiduLoc.class, "sInstance"},
                {cn.seldanix.process_utils.NetConnectionHelper.class, "sInstance"},
                {org.chromium.caster_receiver_apk.SubModule.LifecycleLogger.class, "sInstance"}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The updater map is cleared in place rather than set to null, so the same map object
        // stays and only its entries are dropped.
        Field updaters = org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater.class.getDeclaredField("mInstanceMap");
        updaters.setAccessible(true);
        ((java.util.Map<?, ?>) updaters.get(null)).clear();
        // The connection helper's paused flag is set to true rather than reset, the state this
        // start puts it in before the activities run.
        Field paused = cn.seldanix.process_utils.NetConnectionHelper.class.getDeclaredField("sIsActivityPaused");
        paused.setAccessible(true);
        paused.set(null, true);
        // Both control managers drop any processor left by an earlier start.
        SeldaNixLauncherCtrlMgr.setProcessor(null);
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(null);

        Application app = RuntimeEnvironment.getApplication();
        onWifi();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent request = null;
        // The launcher asks for the core asynchronously. Each round runs the main looper's queued
        // work and checks for a started activity, and the loop stops at the first request seen or
        // after 400 rounds of 25 ms sleep, about 10 s.
        for (int i = 0; i < 400 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(app).getNextStartedActivity();
            Thread.sleep(25);
        }
        // putExtras merges into the launcher's own request, so a key present in both ends up with
        // the test's value.
        if (extras != null) {
            request.putExtras(extras);
        }
        CoreStart start = new CoreStart();
        start.mController = Robolectric.buildActivity(LogicModuleProxyActivity.class, request).setup();
        start.mProxy = start.mController.get();
        // The cast through Object leaves the type check to run time, where an activity of another
        // class throws ClassCastException.
        start.mCore = (TvMainActivity) (Object) start.mProxy.getPluginActivity();
        // a few frames: the browser starts after the first layout, and its page takes the focus at the next
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return start;
    }

    /** Set when the app ends the process. */
    public static volatile boolean sExited = false;

    /** The app's exit ends the process with System.exit: in a test it is an exception to catch, and noted. */
    public static void catchProcessExit() {
        // Every other permission check passes, so installing this manager changes nothing but
        // exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The flag is set before throwing because the exception may be caught by the code
                // that called exit and never reach the test.
                sExited = true;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    public static void allowProcessExit() {
        // Removing the manager lets System.exit end the JVM again; pair it with catchProcessExit
        // once the tests are done.
        System.setSecurityManager(null);
    }

    /** The device is on a Wi-Fi network. */
    public static void onWifi() throws Exception {
        // A connected Wi-Fi NetworkInfo, installed as the active network on the shadow
        // connectivity manager, so code that asks for the active network sees a connected Wi-Fi
        // link.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Field type_name = NetworkInfo.class.getDeclaredField("mTypeName");
        type_name.setAccessible(true);
        // The type name is written by reflection so that getTypeName reports "WIFI" to code that
        // checks the name rather than the type number.
        type_name.set(wifi, "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);
    }

    public WebView webView() {
        // Reaches the web view through the core's runtime proxy, so it works only after start has
        // set mCore.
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

    public static void idle(long msec) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
    }

    /** The user presses and releases a key. */
    public void key(int code) {
        // A down and an up event go to the core's root layout as one press, and the idle
        // afterwards runs whatever handling the keys posted to the main looper.
        mCore.mRootLayout.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        mCore.mRootLayout.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The script last run in the page once it starts with the prefix (waits up to 10 s), else the last one. */
    public String pageJs(String prefix) throws InterruptedException {
        String js = "";
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each round overwrites js with the last evaluated script, which is null when none has
            // run yet. When nothing matches within 400 rounds, the latest value is returned
            // anyway.
            js = shadowOf(webView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                break;
            }
            Thread.sleep(25);
        }
        return js;
    }

    /** A server on port 80 for the code's fixed hosts; waits while another test process holds the port. */
    public static cn.seldanix.process_utils.HelperTestServer server80() throws Exception {
        // Binding port 80 is tried up to 301 times with 200 ms between tries, about a minute, and
        // the BindException is rethrown on the last failure.
        for (int i = 0; ; i++) {
            try {
                return new cn.seldanix.process_utils.HelperTestServer(80);
            } catch (java.net.BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
