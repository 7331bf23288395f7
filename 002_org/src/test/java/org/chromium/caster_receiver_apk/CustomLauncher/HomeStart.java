/*
 * Starts the launcher-flavour home activity for tests as a fresh process would. It resets the
 * static state a new process lacks, clears the recorded page scripts, puts the device on Wi-Fi and
 * writes the device config, then builds the activity from a home intent. The PageScripts shadow,
 * once a test registers it through Robolectric's Config, records every script sent to the page so
 * that script can search them later. config may also be called again mid-test to change the
 * landing type.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.seldanix.h5runtime.RuntimeJavascriptBridge;
import com.seldanix.h5runtime.RuntimeMain;

import org.chromium.caster_receiver_apk.CoreStart;
import org.chromium.caster_receiver_apk.IdleReboot;
import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The landing-as-launcher flavour's start for its tests: the system starts the home activity in a
 * new process, on a Wi-Fi network, with a TV config that lands as "launcher".
 */
public class HomeStart {
    public TvMainActivityCustom mActivity;

    /** Records every script run in the page (the page's callbacks), in order. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        /**
         * A CopyOnWriteArrayList because scripts are added from whichever thread evaluates them
         * while tests iterate the list; being static, it outlives each test, which is why start
         * clears it.
         */
        public static final List<String> sScripts = new CopyOnWriteArrayList<String>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            sScripts.add(script);
            // The script is still handed to the default shadow, so its last-evaluated script stays
            // set as well.
            super.evaluateJavascript(script, callback);
        }
    }

    public static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Config of the device: landingAs and manufacturer. The landing type holds "launcher" for this
     * flavour and ends with the production mode the startup image is picked by ("launcher_browser").
     */
    public static void config(String landing_as, String manufacturer) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "seldanix_tv_config.json");
        FileOutputStream out = new FileOutputStream(file);
        // Both values go into the JSON without escaping, so they must not contain a quote or
        // backslash; every call rewrites the whole file.
        out.write(("{\"landingAs\": \"" + landing_as + "\", \"homePage\": \"http://127.0.0.1/home.html\", \"manufacturer\": \""
                + manufacturer + "\", \"autoUpdateUrl\": \"\", \"needTitleBar\": \"no\", \"needAddressBar\": \"no\"}").getBytes("UTF-8"));
        out.close();
        // commit writes synchronously, so the path stored under the "filename" key is in place
        // before the activity or a config reload reads it.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("filename", file.getPath()).commit();
    }

    public static HomeStart start(String landing_as, String manufacturer) throws Exception {
        // a new process: no statics of an earlier start
        for (Object[] field : new Object[][] {{IdleReboot.class, "mIdleReboot", null}, {BootUpdateCenter.class, "mInstance", null},
                {com.seldanix.service_client.ServiceSdkUpdater.class, "mSdkAutoUpdate", null},
                {SeldanixLauncherHelper.class, "mDeviceAndUserInfo", ""}, {SeldanixLauncherHelper.class, "mDeviceAndUserInfoCallback", ""}}) {
            // The third element of each row is the value stored: null for the singletons, an empty
            // string for the two helper fields.
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, field[2]);
        }
        PageScripts.sScripts.clear();
        CoreStart.onWifi();
        config(landing_as, manufacturer);

        HomeStart start = new HomeStart();
        start.mActivity = Robolectric.buildActivity(TvMainActivityCustom.class, homeIntent()).setup().get();
        // A 100 ms idle lets the activity's posted startup work run before the test goes on.
        idle(100);
        return start;
    }

    public static void idle(long msec) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
    }

    public WebView webView() {
        return mActivity.getRuntimeProxy().getContentViewProxy().getWebView();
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

    /** The first script the page got that starts with the prefix, waiting up to 5 s for it (threads post them). */
    public static String script(String prefix) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The list is scanned from its start every round, so the earliest matching script
            // wins; null after 200 rounds of 25 ms, about 5 s, means none arrived.
            for (String script : PageScripts.sScripts) {
                if (script.startsWith(prefix)) {
                    return script;
                }
            }
            Thread.sleep(25);
        }
        return null;
    }
}
