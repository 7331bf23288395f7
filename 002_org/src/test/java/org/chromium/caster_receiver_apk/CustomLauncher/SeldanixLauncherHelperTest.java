/*
 * Tests the launcher flavour's JavaScript bridge end to end. Each test starts the home activity
 * through HomeStart and tells it the homepage loaded. It then drives the bridge or sends system
 * broadcasts and reads back the scripts the page received. Package broadcasts must yield install
 * and uninstall JSON and write icon files, and the installed-apps call answers at once and later
 * through a callback. Device and user info is posted to a local server on port 80 and cached in
 * shared preferences. A screen-on broadcast must exit only when the config lands as launcher, and
 * System.exit is turned into an exception for the whole class.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.PowerManager;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.launcher.StartDriver;
import cn.seldanix.process_utils.HelperTestServer;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;

import com.sun.net.httpserver.HttpExchange;

import org.chromium.caster_receiver_apk.CoreStart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The launcher flavour's bridge to the page: package notices, the installed-apps list with its
 * icon files, device and user info from the platform server, and the screen-on exit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartDriver.DeviceSleep.class, HomeStart.PageScripts.class})
public class SeldanixLauncherHelperTest {
    private static final String INFO_PATH = "/user-platform-tv/rest/deviceStartup";
    private final Application mApp = RuntimeEnvironment.getApplication();
    // Icon files are expected in installedAppIcons under the app's data directory, one PNG named
    // after each package.
    private final String mIcons = "/data/data/" + mApp.getPackageName() + "/installedAppIcons/";

    @BeforeClass
    public static void catchProcessExit() {
        CoreStart.catchProcessExit();
    }

    @AfterClass
    public static void allowProcessExit() {
        CoreStart.allowProcessExit();
    }

    private static ContentShellJavascriptBridgeCustom bridge(HomeStart home) {
        return (ContentShellJavascriptBridgeCustom) home.jsObject("jContentShellJBridge");
    }

    // Registers a package with the shadow package manager, flagged as a system app or not, and
    // gives it an 8x8 bitmap icon so an icon file can be written for it.
    private void install(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        shadowOf(mApp.getPackageManager()).setUnbadgedApplicationIcon(pkg,
                new BitmapDrawable(mApp.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /** The package broadcast the system sends; the page's script for it, or null. */
    private static String packageBroadcast(String action, String pkg, String callback) throws Exception {
        // The recorded scripts are cleared first, so only those caused by this broadcast are
        // searched.
        HomeStart.PageScripts.sScripts.clear();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        HomeStart.idle(10);
        for (String script : HomeStart.PageScripts.sScripts) {
            if (script.startsWith(callback + "('")) {
                // Strips the call around the argument and unescapes quotes: for callback cb and
                // script cb('{"a":1}'), the substring from index 4 to length minus 2 is {"a":1}.
                return script.substring(callback.length() + 2, script.length() - 2).replace("\\'", "'");
            }
        }
        return null;
    }

    private static String callbackValue(String callback) throws Exception {
        // Same unwrapping, but it waits up to 5 s for the script because the answer comes from
        // another thread, and returns null when none came.
        String script = HomeStart.script(callback + "('");
        return script == null ? null : script.substring(callback.length() + 2, script.length() - 2).replace("\\'", "'");
    }

    @Test
    public void packageAddedReplacedAndRemovedReachThePage() throws Exception {
        // Deleting the icon folder first means the file check below shows this run wrote the icon.
        DiskIOUtils.deleteFileOrDir(mIcons);
        HomeStart home = HomeStart.start("launcher_browser", "seldanix");
        home.homepageLoaded();
        bridge(home).setAppInstallingMsgListener("appInstallingMsgListener");

        install("com.example.game", "Game", false);
        JSONObject added = new JSONObject(packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game", "appInstallingMsgListener"));
        assertEquals("Game", added.getString("appName"));
        assertEquals("file://" + mIcons + "com.example.game.png", added.getString("appIcon"));
        assertTrue(DiskIOUtils.isFileExist(mIcons + "com.example.game.png"));
        assertEquals("false", added.getString("isSystemApp"));
        assertEquals("com.example.game", added.getString("packageName"));
        assertEquals("install", added.getString("action"));

        // a replaced package: the system sends removed, added, then replaced
        install("com.example.settings", "Settings", true);
        assertEquals("{\"packageName\":\"com.example.settings\",\"action\":\"uninstall\"}",
                packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.settings", "appInstallingMsgListener"));
        JSONObject readded = new JSONObject(packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.settings", "appInstallingMsgListener"));
        assertEquals("true", readded.getString("isSystemApp"));
        // No script is expected for the replaced notice, because the removed and added notices
        // have already told the page.
        assertEquals(null, packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.settings", "appInstallingMsgListener"));

        shadowOf(mApp.getPackageManager()).removePackage("com.example.game");
        assertEquals("{\"packageName\":\"com.example.game\",\"action\":\"uninstall\"}",
                packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.game", "appInstallingMsgListener"));
    }

    @Test
    public void ownPackageInstalledRebootsTheDevice() throws Exception {
        HomeStart home = HomeStart.start("launcher_browser", "seldanix");
        home.homepageLoaded();
        bridge(home).setAppInstallingMsgListener("appInstallingMsgListener");

        JSONObject added = new JSONObject(packageBroadcast(Intent.ACTION_PACKAGE_ADDED, mApp.getPackageName(), "appInstallingMsgListener"));

        assertEquals(mApp.getPackageName(), added.getString("packageName"));
        PowerManager power = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
        // Exactly one reboot is expected when the added package is the app itself.
        assertEquals(Arrays.asList(""), shadowOf(power).getRebootReasons());
    }

    @Test
    public void installedAppsListedThenGivenAgainWithIconFiles() throws Exception {
        DiskIOUtils.deleteFileOrDir(mIcons);
        HomeStart home = HomeStart.start("launcher_browser", "seldanix");
        home.homepageLoaded();
        install("com.example.game", "Game", false);
        install("com.example.settings", "Settings", true);
        install("cn.seldanix.qcastmonitor", "Monitor", false);
        // listed last, with an icon that is no bitmap: no icon file, so left out of the second list
        install("com.example.tuner", "Tuner", false);
        shadowOf(mApp.getPackageManager()).setUnbadgedApplicationIcon("com.example.tuner", new ColorDrawable(0));

        // Four packages are installed, but the immediate list holds three, with the tuner last and
        // every icon empty; the callback list holds only the two that got icon files.
        JSONArray now = new JSONArray(bridge(home).getInstalledApps("installedApps"));
        JSONArray later = new JSONArray(callbackValue("installedApps"));

        assertEquals(3, now.length());
        assertEquals("com.example.tuner", now.getJSONObject(2).getString("packageName"));
        assertEquals(2, later.length());
        for (int i = 0; i < 2; i++) {
            String pkg = later.getJSONObject(i).getString("packageName");
            assertEquals("", now.getJSONObject(i).getString("appIcon"));
            assertEquals("file://" + mIcons + pkg + ".png", later.getJSONObject(i).getString("appIcon"));
            assertTrue(DiskIOUtils.isFileExist(mIcons + pkg + ".png"));
            assertEquals(pkg.equals("com.example.settings") ? "true" : "false", later.getJSONObject(i).getString("isSystemApp"));
        }
    }

    /**
     * The platform server on 127.0.0.1 (host mapping); it records the bodies POSTed to it. Port 80
     * may be held a while by another test run on this machine.
     */
    private static HelperTestServer platformServer(final List<String> posts) throws Exception {
        // Up to 300 tries with 100 ms sleeps while port 80 is busy, then one last try whose
        // BindException reaches the test.
        for (int i = 0; i < 300; i++) {
            try {
                return platformServerOnce(posts);
            } catch (java.net.BindException e) {
                Thread.sleep(100);
            }
        }
        return platformServerOnce(posts);
    }

    private static HelperTestServer platformServerOnce(final List<String> posts) throws IOException {
        return new HelperTestServer(80) {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Only bodies sent to the info path are recorded, and super.handle then sends the
                // routed reply.
                if (ex.getRequestURI().getPath().equals(INFO_PATH)) {
                    posts.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
                }
                super.handle(ex);
            }
        }.route(INFO_PATH, 200, "{\"userId\":\"u-1\",\"vip\":\"yes\"}");
    }

    private static String cached(Context context) {
        return context.getSharedPreferences("deviceAndUserInfo", Context.MODE_PRIVATE).getString("deviceAndUserInfo", "");
    }

    @Test
    public void deviceAndUserInfoPostedCachedAndGivenToThePage() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<String>();
        HelperTestServer server = platformServer(posts);
        try {
            HomeStart home = HomeStart.start("launcher_browser", "hengda");
            home.homepageLoaded();
            // The first POST runs off the main thread after the homepage loads, so the test polls
            // the cache for up to 5 s until it fills.
            for (int i = 0; i < 200 && cached(mApp).isEmpty(); i++) {
                Thread.sleep(25);
            }
            // The start's POST is form-encoded with the device UUID and the configured
            // manufacturer.
            assertEquals("deviceId=" + SystemInfo.getUUID(mApp) + "&manufacturer=hengda", posts.get(0));
            assertEquals("{\"userId\":\"u-1\",\"vip\":\"yes\"}", cached(mApp));

            bridge(home).updateDeviceAndUserInfo("onDeviceAndUserInfo");
            assertEquals("{\"userId\":\"u-1\",\"vip\":\"yes\"}", callbackValue("onDeviceAndUserInfo"));
            assertEquals("{\"userId\":\"u-1\",\"vip\":\"yes\"}", bridge(home).getDeviceAndUserInfo());
            // Two bodies are expected: one from the start and one from the explicit update.
            assertEquals(2, posts.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverDownLeavesTheCachedInfo() throws Exception {
        // an earlier run cached the info
        mApp.getSharedPreferences("deviceAndUserInfo", Context.MODE_PRIVATE).edit().putString("deviceAndUserInfo", "{\"userId\":\"u-0\"}").commit();
        // No server is opened here, so the update's request fails and the cached value must stay.
        HomeStart home = HomeStart.start("launcher_browser", "hengda");
        home.homepageLoaded();

        bridge(home).updateDeviceAndUserInfo("onDeviceAndUserInfo");

        // No callback reaches the page when the request fails, and the getter keeps returning the
        // cached string.
        assertNull(HomeStart.script("onDeviceAndUserInfo('"));
        assertEquals("{\"userId\":\"u-0\"}", bridge(home).getDeviceAndUserInfo());

        // a reply cut off partway leaves it too
        HelperTestServer cut = null;
        for (int i = 0; cut == null; i++) {
            try {
                cut = new HelperTestServer(80) {
                    @Override
                    public void handle(HttpExchange ex) throws IOException {
                        // A length of 0 makes the built-in HTTP server send a chunked body. Half a
                        // JSON object is flushed, then the exchange fails after 300 ms, so the
                        // client sees a reply that stops partway.
                        ex.sendResponseHeaders(200, 0);
                        ex.getResponseBody().write("{\"userId\":\"u-2\",\n".getBytes());
                        ex.getResponseBody().flush();
                        try { Thread.sleep(300); } catch (InterruptedException e) { }
                        throw new IOException("connection lost");
                    }
                };
            } catch (java.net.BindException e) {
                // Binding is retried every 100 ms while another run holds port 80, giving up after
                // about 300 tries.
                if (i > 300) throw e;
                Thread.sleep(100);
            }
        }
        try {
            bridge(home).updateDeviceAndUserInfo("onDeviceAndUserInfo");
            assertNull(HomeStart.script("onDeviceAndUserInfo('"));
            assertEquals("{\"userId\":\"u-0\"}", bridge(home).getDeviceAndUserInfo());
        } finally {
            cut.stop();
        }
    }

    @Test
    public void deviceAndUserInfoAskedOnlyByAHengdaLauncher() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<String>();
        HelperTestServer server = platformServer(posts);
        try {
            HomeStart home = HomeStart.start("browser", "hengda");
            home.homepageLoaded();
            // The config is switched to a launcher with another manufacturer and reloaded. Neither
            // the start as browser nor this update under the other manufacturer may post, and one
            // second is allowed for any stray request.
            HomeStart.config("launcher_browser", "seldanix");
            ReleaseTvConfig.setupLocalConfig(mApp);
            bridge(home).updateDeviceAndUserInfo("onDeviceAndUserInfo");
            Thread.sleep(1000);

            assertEquals(0, posts.size());
        } finally {
            server.stop();
        }
    }

    /** True when the broadcast ends the process (the exception may stay inside the broadcast's delivery). */
    private boolean exitsOn(String action) {
        // The flag is reset before each broadcast and read afterwards, because the
        // SecurityException from the exit may be swallowed where the broadcast is delivered.
        CoreStart.sExited = false;
        try {
            mApp.sendBroadcast(new Intent(action));
            HomeStart.idle(10);
        } catch (SecurityException e) {
            // the exit
        }
        return CoreStart.sExited;
    }

    @Test
    public void screenOnEndsTheProcessOnlyWhenLandingAsLauncher() throws Exception {
        HomeStart home = HomeStart.start("launcher_browser", "seldanix");
        home.homepageLoaded();
        // Screen off does not exit, even when landing as launcher.
        assertFalse(exitsOn(Intent.ACTION_SCREEN_OFF));

        // setupLocalConfig reloads the rewritten file, so the landing type is checked when the
        // broadcast arrives, not only when the activity started.
        HomeStart.config("browser", "seldanix");
        ReleaseTvConfig.setupLocalConfig(mApp);
        assertFalse(exitsOn(Intent.ACTION_SCREEN_ON));

        HomeStart.config("launcher_browser", "seldanix");
        ReleaseTvConfig.setupLocalConfig(mApp);
        assertTrue(exitsOn(Intent.ACTION_SCREEN_ON));
    }
}
