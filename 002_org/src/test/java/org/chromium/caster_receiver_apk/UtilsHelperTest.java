/*
 * Exercises three page objects of a started core: the package manager, the volume controller and
 * the HTTP proxy. It also checks the script injected when the configuration marks the device as a
 * seed. A package is installed in the shadowed package manager first, so lookups have something to
 * find. A local server stands behind the proxy to show that requests pass through it.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import cn.seldanix.base.HttpProxy;
import cn.seldanix.launcher.StartDriver;
import cn.seldanix.process_utils.HelperTestServer;
import cn.seldanix.process_utils.ReleaseTvConfig;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.chromium.caster_receiver_apk.SubModule.SeldanixPackageManager;
import org.chromium.caster_receiver_apk.SubModule.VolumeControl;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The page's objects jPackageManager, jHttpProxy and jVolumeController, and the seed's script, in the running core. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.DeviceSleep.class)
public class UtilsHelperTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void pageObjectsAnswerAndTheSeedPageHearsItsGermination() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.tvgame";
        app.versionCode = 7;
        app.versionName = "1.7";
        app.applicationInfo = new android.content.pm.ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(app);
        // Tries up to 300 times, 200 ms apart (60 s in all), to bind the proxy port on 127.0.0.1.
        // try-with-resources closes the socket at once, leaving the port free for the core. If the
        // port never frees up, the loop ends and the test goes on anyway.
        for (int i = 0; i < 300; i++) {  // the proxy's port, while another test process holds it
            try (java.net.ServerSocket port = new java.net.ServerSocket(HttpProxy.PROXY_PORT, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
        CoreStart core = CoreStart.start(null);
        // The seed flag is set after start but before the load is reported, so the test relies on
        // the flag being read when homepageLoaded runs.
        ReleaseTvConfig.getConfig(mApp).mIsSeed = true;
        core.homepageLoaded();
        assertTrue(core.pageJs("(function(){").contains("onSeedGermination"));

        SeldanixPackageManager packages = (SeldanixPackageManager) core.jsObject("jPackageManager");
        assertTrue(packages.isPackageInstalled("com.example.tvgame"));
        assertFalse(packages.isPackageInstalled("com.example.none"));
        // getPackageInfo returns JSON text, and "{}" for an unknown package rather than null.
        JSONObject info = new JSONObject(packages.getPackageInfo("com.example.tvgame"));
        assertEquals(7, info.getInt("versionCode"));
        assertEquals("{}", packages.getPackageInfo("com.example.none"));
        // The test app's own package has a launch intent, started with ACTION_MAIN. The fake
        // package installed above has none, so launching it returns false.
        assertTrue(packages.launchApp(mApp.getPackageName()));
        assertEquals(Intent.ACTION_MAIN, shadowOf(mApp).getNextStartedActivity().getAction());
        assertFalse("no launch intent", packages.launchApp("com.example.tvgame"));
        assertFalse("no such file", packages.installApk("/data/none.apk"));
        // An empty temp file is accepted, while a missing path is not. The install starts an
        // activity typed with the package-archive MIME type.
        File apk = File.createTempFile("app", ".apk");
        assertTrue(packages.installApk(apk.getPath()));
        assertEquals("application/vnd.android.package-archive", shadowOf(mApp).getNextStartedActivity().getType());

        VolumeControl volume = (VolumeControl) core.jsObject("jVolumeController");
        volume.setVolume(5);
        assertEquals(5, volume.getVolume());
        // A value above the maximum is clamped to getMaxVolume().
        volume.setVolume(1000);
        assertEquals(volume.getMaxVolume(), volume.getVolume());
        volume.setMute(true);
        assertTrue(volume.isMute());
        volume.setMute(false);
        assertFalse(volume.isMute());

        // the page's requests through the proxy reach their server
        HelperTestServer server = new HelperTestServer(0);
        try {
            server.route("/data.json", 200, "{\"a\":1}");
            assertTrue(core.jsObject("jHttpProxy") != null);
            HttpURLConnection conn = (HttpURLConnection) new URL(server.url("/data.json")).openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", HttpProxy.PROXY_PORT)));
            assertEquals(200, conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                assertEquals("{\"a\":1}", new String(in.readAllBytes()));
            }
            // Exactly one request, for the path alone, shows the proxy forwarded it once and asked
            // for nothing else.
            assertEquals("[/data.json]", server.requests.toString());
        } finally {
            server.stop();
        }
    }
}
