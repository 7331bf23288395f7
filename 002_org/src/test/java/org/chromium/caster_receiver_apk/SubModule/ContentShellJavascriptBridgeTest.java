/*
 * Starts the core (once, the launcher flavour instead), waits for its homepage and calls the
 * page's bridge object directly, then checks what each call reaches: saved state, device and
 * version info, history, dialogs, app and game starts reported to the hall, the menu, payment,
 * location and video parsing, the diff update and the homepage update. Effects on the page are
 * read back through pageJs, which returns the script the core ran on the page. Native effects come
 * from shadows of the application, dialogs and toasts; server effects from request lists and hit
 * counts. Several tests restart the core to see state carried across starts, and some let the app
 * end its process.
 */
package org.chromium.caster_receiver_apk.SubModule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.DiffUpdateTest;
import cn.seldanix.dyload_base.RangeTestServer;
import cn.seldanix.launcher.StartDriver;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;
import cn.seldanix.logic_module.multiplets.DiffUpdateConstantsDup;
import cn.seldanix.process_utils.HelperTestServer;

import com.seldanix.payment.PayActivity;
import com.trans.gamelauncher.GameLauncher;

import com.seldanix.service_hall.LinkService;

import org.chromium.caster_receiver_apk.CastLinkerHelperTest;
import org.chromium.caster_receiver_apk.CoreStart;
import org.chromium.caster_receiver_apk.CustomApp.MenuLayoutView;
import org.chromium.caster_receiver_apk.CustomLauncher.HomeStart;
import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.DiffUpdater;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's bridge jContentShellJBridge in the running core, and the modules its calls reach. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.DeviceSleep.class)
public class ContentShellJavascriptBridgeTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void catchProcessExit() {
        // Kept for the whole class because several tests let the app end its process;
        // idleThroughExit expects that to come out as a SecurityException.
        CoreStart.catchProcessExit();
    }

    @AfterClass
    public static void allowProcessExit() {
        // Undoes the class-wide catch once the last test here has run.
        CoreStart.allowProcessExit();
    }

    private static CoreStart ready() throws Exception {
        // Every bridge call below runs against a core whose homepage has loaded.
        CoreStart core = CoreStart.start(null);
        core.homepageLoaded();
        return core;
    }

    private static ContentShellJavascriptBridge bridge(CoreStart core) {
        return (ContentShellJavascriptBridge) core.jsObject("jContentShellJBridge");
    }

    /** The switching notices (class 63, command 22) that the hall got. */
    private static long switches(LinkService hall) {
        // A count rather than mere presence, so a refused start shows as an unchanged number.
        return hall.requests.stream().filter(r -> r.startsWith("63/22")).count();
    }

    /** The resource of the image on the startup cover. */
    private static int coverImage(CoreStart core) {
        android.view.ViewGroup container = (android.view.ViewGroup) core.mProxy.findViewById(R.id.startup_screen_image_container);
        android.graphics.drawable.BitmapDrawable image = (android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) container.getChildAt(0)).getDrawable();
        // The resource id the bitmap was created from, compared with R.drawable ids to tell which
        // cover is in use.
        return shadowOf(image.getBitmap()).getCreatedFromResId();
    }

    @Test
    public void bridgeAnswersThePageAndStartsApps() throws Exception {
        CastLinkerHelperTest.installHall();
        LinkService hall = CastLinkerHelperTest.startHall();
        CoreStart core = ready();
        // Waits until the core is online with the hall before any switch notice is counted.
        CastLinkerHelperTest.waitFor(() -> hall.requests.contains("online caster_receiver"));
        ContentShellJavascriptBridge bridge = bridge(core);

        // Saved state starts as an empty JSON object and then echoes what was put.
        assertEquals("{}", bridge.GetSavedState());
        bridge.PutSavedState("{\"tab\":2}");
        assertEquals("{\"tab\":2}", bridge.GetSavedState());
        assertFalse(bridge.getDeviceName().isEmpty());
        assertTrue(new JSONObject(bridge.getAppVersionString()).has("version_name"));
        assertEquals(35, new JSONObject(bridge.getDeviceInfo()).getInt("SDK_INT"));
        // The bridge hands out the homepage URL held by the BrowserHelper module's updater.
        assertEquals(core.mCore.getModule("BrowserHelper", QHomePageUpdater.class).getUrl(), bridge.getHomePageUrl());
        // No update has been checked in this test, so the new version is not valid.
        assertFalse(new JSONObject(bridge.getNewVersionInfo()).getBoolean("valid"));

        bridge.recordPlayedVideo("{\"sid\":\"v1\",\"title\":\"A\"}");
        // Played videos are keyed by sid, and removeItem takes that sid.
        assertTrue(bridge.getVideoHistoryList().contains("v1"));
        bridge.removeItem("v1");
        assertFalse(bridge.getVideoHistoryList().contains("v1"));

        bridge.showSelectDialog("T", "content", "ok");
        // The dialog is shown by a posted task, so the looper has to run before it is visible.
        CoreStart.idle(10);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // an app the page names that isn't installed starts nothing, and the core stays up
        shadowOf(mApp).checkActivities(true);
        bridge.startNativeApp("{\"packageName\":\"com.example.gone\",\"activity\":\"com.example.gone.Main\",\"param\":\"p\"}");
        CoreStart.idle(10);
        // Checks are turned off again for the starts that follow.
        shadowOf(mApp).checkActivities(false);

        // a game of type 1 starts the game launcher with its parameters, and the hall hears of the
        // switch; a second one within 5 s is refused
        bridge.startGame("{\"packageName\":\"com.trans.game1\",\"gametype\":\"1\",\"controllerUrl\":\"c\",\"gameName\":\"G\"}");
        CoreStart.idle(10);
        Intent game = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GameLauncher.class.getName(), game.getComponent().getClassName());
        // The game parameter includes the app's version field.
        assertTrue(game.getStringExtra("game_param").contains("seldanixVersion"));
        assertEquals(1, switches(hall));
        bridge.startGame("{\"packageName\":\"com.trans.game1\",\"gametype\":\"1\",\"controllerUrl\":\"c\",\"gameName\":\"G\"}");
        CoreStart.idle(10);
        // A second request within 5 s starts nothing and sends no switch notice.
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
        assertEquals(1, switches(hall));

        // moretv app not installed: the page goes to its download; installed: it starts, and the hall hears of the switch
        bridge.startMoretvNativeApp("{\"link_data\":\"d\",\"ReturnMode\":1,\"controller\":\"c\"}");
        // Without the package installed, the bridge sends the page to a new location instead of
        // starting anything.
        assertTrue(core.pageJs("window.location.href=").startsWith("window.location.href="));
        android.content.pm.PackageInfo moretv = new android.content.pm.PackageInfo();
        // Installing under this package name is what lets the next call start the app.
        moretv.packageName = "com.quadarix.android";
        shadowOf(mApp.getPackageManager()).installPackage(moretv);
        bridge.startMoretvNativeApp("{\"link_data\":\"d\",\"ReturnMode\":1,\"controller\":\"c\"}");
        CoreStart.idle(10);
        assertEquals("moretv.action.applaunch", shadowOf(mApp).getNextStartedActivity().getAction());
        assertEquals(2, switches(hall));

        // a game of type 2, once the 5 s are past
        Thread.sleep(5000);
        // A real 5 s sleep has passed the refusal window, so a type-2 game starts, this time with
        // a different main activity.
        bridge.startGame("{\"packageName\":\"com.x.game2\",\"gametype\":\"2\",\"controllerUrl\":\"c\",\"gameName\":\"G2\"}");
        CoreStart.idle(10);
        assertEquals(com.transmension.mobile.MainActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // Each accepted start (two games and one app) sent one switch notice, three in all.
        assertEquals(3, switches(hall));

        // the next start shows the quit-game tip once, then the normal cover
        CoreStart next = CoreStart.start(null);
        // The first start after a game shows the quit-game tip.
        assertEquals(R.drawable.tips_game_quit, coverImage(next));
        next.homepageLoaded();
        // Seven real seconds and eight seconds of looper time pass before the next start, which no
        // longer shows the tip.
        Thread.sleep(7000);
        CoreStart.idle(8000);
        assertFalse(R.drawable.tips_game_quit == coverImage(CoreStart.start(null)));
    }

    @Test
    public void showMenuAndBackForwardReachTheMenu() throws Exception {
        CoreStart core = ready();
        ContentShellJavascriptBridge bridge = bridge(core);
        MenuLayoutView menu = core.mCore.quickGet(MenuLayoutView.class);

        bridge.showMenu();
        CoreStart.idle(10);
        // showMenu toggles: the first call shows the menu and the second hides it.
        assertTrue(menu.isMenuVisible());
        bridge.showMenu();
        CoreStart.idle(10);
        assertFalse(menu.isMenuVisible());

        // The two flags set back and forward availability, in that order.
        bridge.updateBackForwardImageResource(true, false);
        CoreStart.idle(10);
        assertTrue(menu.canNavigateBack());
        assertFalse(menu.canNavigateForward());

        bridge.addUserCollectedWebSite("http://127.0.0.1/a.html", "A");
        CoreStart.idle(10);
        // The site-collected toast text is the sign that collecting the site succeeded.
        assertEquals(mApp.getString(R.string.site_collected), ShadowToast.getTextOfLatestToast());

        // a GBK page's title
        bridge.updateWebPageTitle("\u7535\u5f71", "gbk");
        CoreStart.idle(10);
        // The active tab's title equals the string passed in along with the gbk charset name.
        assertEquals("\u7535\u5f71", core.mCore.getRuntimeProxy().getModuleHub()
                .quickGet(com.seldanix.h5runtime.PageTabsManager.class).getActiveTab().getWebTitle());

        // the landing-as-launcher flavour (its own process, no launcher) has no menu: the page's menu calls leave it running
        cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr.setProcessor(null);
        // With no launcher processor set, this start runs the launcher flavour; the calls that
        // follow pass as long as nothing throws.
        bridge = (ContentShellJavascriptBridge) HomeStart.start("launcher_browser", "seldanix").jsObject("jContentShellJBridge");
        bridge.showMenu();
        bridge.updateBackForwardImageResource(true, false);
        // Runs whatever the two calls posted; the test passes if that completes without error.
        CoreStart.idle(10);
    }

    @Test
    public void payRequestIsAnsweredUnpaidAndBackDuringPaymentIsTaken() throws Exception {
        CoreStart core = ready();
        // cny is a decimal string, and the intent carries it in hundredths, so 0.5 becomes 50.
        bridge(core).startPay("{\"appID\":\"app.pay.test\",\"cny\":\"0.5\",\"goodsDesc\":\"gem\"}");
        CoreStart.idle(10);
        Intent pay = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(50, pay.getIntExtra("cnyamount", 0));
        // Running the payment activity without a real payment ends it with the unpaid result,
        // which the page hears as 'failed'.
        Robolectric.buildActivity(PayActivity.class, pay).setup();
        // pageJs takes a prefix and returns the full script that the core ran beginning with it.
        assertEquals("iframe_page_cast_.contentWindow.payResult('failed')", core.pageJs("iframe_page_cast_.contentWindow.payResult"));
        // Even after a result, BACK is still consumed by the payment helper.
        assertTrue(core.mCore.quickGet(PaymentHelper.class).processBackKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

        // the user leaves the payment with BACK before any result: the page hears "cancel"
        bridge(core).startPay("{\"appID\":\"app.pay.test\",\"cny\":\"2\",\"goodsDesc\":\"gem\"}");
        CoreStart.idle(10);
        // BACK before any result makes the page hear 'cancel', and the activity stays up.
        core.key(KeyEvent.KEYCODE_BACK);
        assertEquals("iframe_page_cast_.contentWindow.payResult('cancel')", core.pageJs("iframe_page_cast_.contentWindow.payResult('c"));
        assertFalse(core.mProxy.isFinishing());
    }

    @Test
    public void locationAndVideoParsesReachThePageCallbacks() throws Exception {
        // Port 80 stands in for the parser's script-update host.
        HelperTestServer lua = CoreStart.server80();  // lua.vendor.example: the parser's script update
        try {
            java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
            // A one-entry zip holding main.lua; check.php announces it as version 1 at its URL,
            // with its MD5.
            java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(zip);
            zos.putNextEntry(new java.util.zip.ZipEntry("main.lua"));
            zos.write("-- v1".getBytes());
            zos.close();
            lua.route("/lua_1.zip", 200, zip.toByteArray());
            lua.route("/seldanix_lua/check.php", 200, "{\"ver\":1,\"url\":\"" + lua.url("/lua_1.zip") + "\",\"md5\":\""
                    + cn.seldanix.dyload_base.RangeTestServer.md5(zip.toByteArray()) + "\"}");
            // Location permissions plus a network last-known fix at 31.25, 121.5 let
            // requestLocation answer from that fix.
            shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(31.25);
            fix.setLongitude(121.5);
            shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
            CoreStart core = ready();
            ContentShellJavascriptBridge bridge = bridge(core);

            bridge.requestLocation("onLoc");
            String js = core.pageJs("onLoc(");
            // The callback receives a quoted argument that contains the latitude.
            assertTrue(js, js.startsWith("onLoc('") && js.contains("31.25"));

            bridge.parseMoretvVideo("http://media.example/v/7.mp4", true, "onUrl", "onErr");
            // A direct media URL comes back unchanged through the success callback.
            assertEquals("onUrl('http://media.example/v/7.mp4')", core.pageJs("onUrl"));
            bridge.parseMoretvVideo("http://video.example/play/8.html", true, "onUrl", "onErr");
            // An HTML page URL ends in onErr() with no arguments.
            assertEquals("onErr()", core.pageJs("onErr"));

            // the parser's scripts come with the first network: the update server is asked
            for (int i = 0; i < 200 && !lua.requests.toString().contains("/lua_1.zip"); i++) Thread.sleep(25);
            // The query sends ver=0 because no script had been installed before.
            assertTrue(lua.requests.toString().contains("/seldanix_lua/check.php?ver=0"));
            // A short pause after the zip request, before parseVideo relies on the scripts.
            Thread.sleep(200);
            bridge.parseVideo("http://media.example/v/9.mp4", false, "onParsed", "onParseErr");
            js = core.pageJs("onParsed");
            // parseVideo passes the media URL on to onParsed.
            assertTrue(js, js.startsWith("onParsed(") && js.contains("9.mp4"));
            bridge.parseVideo("http://video.example/play/9.html", false, "onParsed", "onParseErr");
            // The HTML page URL goes to onParseErr instead.
            assertTrue(core.pageJs("onParseErr").startsWith("onParseErr("));
        } finally {
            lua.stop();
        }
    }

    private static final String DU_BASE = "/du/release/";

    /**
     * Serves the diff update of the running core's booter package from its version to 3500 of its
     * branch (the same package with a zip comment), with the patched package's MD5 (null: its own),
     * or with no newer release. Returns 3500's package.
     */
    private byte[] serveDiffUpdate(RangeTestServer server, String sufmd5, boolean newer) throws Exception {
        // The running version and branch fill the related info, so the release chain starts from
        // the installed version.
        String version = DyLoadConstants.getSeldaNixCoreVersion(mApp);
        String branch = AutoUpdateBaseInfo.getSeldaNixCoreBranchName();
        // The booter package installed under the app's dyload directory is the base the patch
        // applies to.
        byte[] current = Files.readAllBytes(new File(mApp.getDir("dyload", 0), "dyload-booter.apk").toPath());
        // In a zip with no comment, the last two bytes hold the comment length: the copy gains 5
        // bytes, the length's low byte becomes 5, and "v3500" fills the comment.
        byte[] next = Arrays.copyOf(current, current.length + 5);
        next[current.length - 2] = 5;
        System.arraycopy("v3500".getBytes(), 0, next, current.length, 5);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        // The patch is an offset line followed by the bytes from that offset; for a 1000-byte
        // package that is "998\n" and then next[998..1004], 7 bytes.
        patch.write(((current.length - 2) + "\n").getBytes());
        patch.write(next, current.length - 2, 7);
        server.put(DU_BASE + "patchapp/patchapp", DiffUpdateTest.PATCH_APP);
        // The patch app's MD5 is published beside it.
        server.put(DU_BASE + "patchapp/patchapp.md5", RangeTestServer.md5(DiffUpdateTest.PATCH_APP.getBytes()));
        server.put(DU_BASE + "r3500/booter.patch", patch.toByteArray());
        // detail.xml gives the new size, the patch name and size, the MD5 before the patch (the
        // current package) and after it (next, or the sufmd5 passed in).
        server.put(DU_BASE + "r3500/detail.xml", "<release version='3500' branch='" + branch + "'><libraries><library>"
                + "<name>dyload-booter.apk</name><size>" + next.length + "</size><tarball>dyload-booter.apk</tarball>"
                + "<patchname>booter.patch</patchname><patchsize>" + patch.size() + "</patchsize><patchmd5>-</patchmd5>"
                + "<premd5>" + RangeTestServer.md5(current) + "</premd5><sufmd5>" + (sufmd5 == null ? RangeTestServer.md5(next) : sufmd5)
                + "</sufmd5></library></libraries></release>");
        // Lists the installed release and, when newer is set, 3500 with the installed release as
        // its predecessor, plus a patch app for the CPU family; "arm64-v8a" becomes "arm64".
        server.put(DU_BASE + "relatedinfo.xml", "<root><related><basepath>/du/release</basepath><branches><branch name='" + branch
                + "'/></branches><releases><release version='" + version + "' branch='" + branch + "' id='a' preid=''>r0/detail.xml</release>"
                + (newer ? "<release version='3500' branch='" + branch + "' id='b' preid='a'>r3500/detail.xml</release>" : "")
                + "</releases><patchapps><patchapp cpu='" + android.os.Build.CPU_ABI.split("-")[0] + "'>patchapp/patchapp</patchapp>"
                + "</patchapps></related></root>");
        // Returned so the caller can compare the patched file byte for byte.
        return next;
    }

    /** Waits for the toast with that text after the given count of toasts, while the diff update's thread runs. */
    private static void waitToast(int shown, String text) throws Exception {
        // Both conditions are needed: the count shows a new toast arrived and the text shows it is
        // the right one; up to 400 rounds of 10 ms looper time and 25 ms real time.
        for (int i = 0; i < 400 && !(ShadowToast.shownToastCount() > shown && text.equals(ShadowToast.getTextOfLatestToast())); i++) {
            CoreStart.idle(10);
            Thread.sleep(25);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the core's diff updater to end a run with that status; what it posts then reaches the core. */
    private static DiffUpdater waitDiffUpdater(AutoUpdater.UpdateStatus status) throws Exception {
        DiffUpdater updater = AutoUpdater.getInstance(DiffUpdater.class);
        // Polls in real time only, up to 10 s; the looper runs once afterwards so that status work
        // posted to the main thread reaches the core.
        for (int i = 0; i < 400 && updater.getUpdateStatus() != status; i++) {
            Thread.sleep(25);
        }
        assertEquals(status, updater.getUpdateStatus());
        CoreStart.idle(10);
        return updater;
    }

    private static void idleThroughExit(long msec) {
        try {
            // Idling runs what the core posted, which may include ending the process.
            CoreStart.idle(msec);
        } catch (SecurityException e) {
            // the app ended its process
        }
    }

    @Test
    public void diffUpdateWithThePagesSettingsIsSwappedInAtTheNextStart() throws Exception {
        RangeTestServer server = new RangeTestServer();
        try {
            CoreStart core = ready();   // the diff updater's very first run is skipped
            byte[] next = serveDiffUpdate(server, null, true);
            // the page points the diff update at its server and sets 60 minutes; the app exits, the user starts it again
            String reply = bridge(core).setDiffUpdateSelfDebug(server.url("/du"), "release");
            // The reply names the debug URL formed from the given base and path.
            assertTrue(reply, reply.contains("self debug mode to [" + server.url("/du/release") + "]"));
            bridge(core).setDiffUpdateInterval(60);
            // The app ends itself within 3 s of looper time.
            idleThroughExit(3000);

            // no check yet: the new start runs it by itself
            core = ready();
            waitDiffUpdater(AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate);
            File patched = new File(mApp.getDir("dyload", 0), "dyload-booter.apk.3500");
            assertEquals("3500", DyLoadConstants.getSeldaNixCoreNewDiffVersion(mApp));
            // The patched file equals next exactly, so the patch was applied at the offset.
            assertArrayEquals(next, Files.readAllBytes(patched.toPath()));
            // other apps can't write the patched package nor the patch app
            for (File f : new File[] {patched, new File(AutoUpdateBaseInfo.getAutoUpdateCacheDir(mApp), "diff_update/patchapp_patchapp")}) {
                // The same check covers the patched package and the patch app downloaded into the
                // cache.
                assertFalse(f.toString(), Files.getPosixFilePermissions(f.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE));
            }

            // the page's manual start runs it again: "upgrading", then the restart prompt
            int shown = ShadowToast.shownToastCount();
            // 0 means the manual run was accepted.
            assertEquals(0, bridge(core).startDiffUpdateManual());
            waitToast(shown, mApp.getString(R.string.diffupdate_status_upgrading));
            android.app.Dialog restart = null;
            // Polls for the restart dialog, idling the looper so that the posted dialog can show.
            for (int i = 0; i < 400 && restart == null; i++) {
                CoreStart.idle(10);
                restart = ShadowDialog.getLatestDialog();
                Thread.sleep(25);
            }
            assertTrue(restart.isShowing());
            // The run ends ReadyForUpdate again before the restart is confirmed.
            waitDiffUpdater(AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate);
            ((cn.seldanix.customDialog.CustomDialog) restart).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming schedules a relaunch alarm and finishes the activity.
            assertNotNull(shadowOf((android.app.AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
            assertTrue(core.mProxy.isFinishing());
            idleThroughExit(3000);

            // the next start swaps 3500 in, and checks nothing within the 60 minutes
            int asked = server.hits(DU_BASE + "relatedinfo.xml");
            ready();
            assertEquals("3500", DyLoadConstants.getSeldaNixCoreVersion(mApp));
            // Canonical paths resolve links, so the booter path must lead to the patched file.
            assertEquals(patched.getCanonicalPath(), new File(mApp.getDir("dyload", 0), "dyload-booter.apk").getCanonicalPath());
            Thread.sleep(500);
            // 500 ms after the start, the related info has still not been requested again.
            assertEquals(asked, server.hits(DU_BASE + "relatedinfo.xml"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void diffUpdateFromThePageTellsLatestAndFailures() throws Exception {
        RangeTestServer server = new RangeTestServer();
        try {
            CoreStart core = ready();
            waitDiffUpdater(AutoUpdater.UpdateStatus.STATUS_Failed);   // its very first run is skipped
            // the page sets a path alone: the next start's check reads it under the default URL
            cn.seldanix.process_utils.HelperTestServer files = CoreStart.server80();
            try {
                // An empty URL keeps the default base and sets only "beta" as the path.
                bridge(core).setDiffUpdateSelfDebug("", "beta");
                idleThroughExit(3000);
                core = ready();
                waitDiffUpdater(AutoUpdater.UpdateStatus.STATUS_Failed);
                // The next start's check asked for the related info under /diff_update/beta.
                assertTrue(files.requests.toString(), files.requests.contains("/diff_update/beta/relatedinfo.xml"));
            } finally {
                files.stop();
            }
            DiffUpdater updater = AutoUpdater.getInstance(DiffUpdater.class);
            // Set through the constants directly rather than the bridge, with no restart.
            DiffUpdateConstantsDup.setDiffUpdateSelfDebugUrl(mApp, server.url("/du"));
            DiffUpdateConstantsDup.setDiffUpdateSelfDebug(mApp, "release");

            // the latest version: nothing is downloaded
            serveDiffUpdate(server, null, false);
            int shown = ShadowToast.shownToastCount();
            assertEquals(0, bridge(core).startDiffUpdateManual());
            waitToast(shown, mApp.getString(R.string.diffupdate_status_latest));
            // Neither the patch app nor the patch is fetched.
            assertEquals(0, server.hits(DU_BASE + "patchapp/patchapp") + server.hits(DU_BASE + "r3500/booter.patch"));

            // a patched package whose MD5 does not match, then a server that can't be reached
            String[] urls = {server.url("/du"), "http://127.0.0.1:1/du"};
            // -1 goes with the MD5 mismatch and -2 with the unreachable server.
            int[] reasons = {-1, -2};
            for (int i = 0; i < 2; i++) {
                // Served again each round, with an after-patch MD5 that cannot match.
                serveDiffUpdate(server, "00000000000000000000000000000000", true);
                DiffUpdateConstantsDup.setDiffUpdateSelfDebugUrl(mApp, urls[i]);
                shown = ShadowToast.shownToastCount();
                assertEquals(0, bridge(core).startDiffUpdateManual());
                waitToast(shown, mApp.getString(R.string.diffupdate_status_failed));
                assertEquals(reasons[i], updater.getUpdateFailedReason());
                // A failed run leaves no patched file and no pending diff version.
                assertFalse(new File(mApp.getDir("dyload", 0), "dyload-booter.apk.3500").exists());
                assertEquals(null, DyLoadConstants.getSeldaNixCoreNewDiffVersion(mApp));
            }
        } finally {
            server.stop();
        }
    }

    private static void servePage(HelperTestServer server, int ver) throws Exception {
        // Builds a one-file zip whose index.html holds "v" plus the version, and a cfg that names
        // the version, the MD5 and the page path.
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(zip);
        zos.putNextEntry(new java.util.zip.ZipEntry("offline_html/index.html"));
        zos.write(("v" + ver).getBytes());
        zos.close();
        server.route("/h5/SeldaNixHome_" + ver + ".zip", 200, zip.toByteArray());
        server.route("/h5/SeldaNixHome.cfg", 200, "{\"ver\":" + ver + ",\"md5\":\""
                + cn.seldanix.dyload_base.RangeTestServer.md5(zip.toByteArray()) + "\",\"pagePath\":\"index.html\"}");
    }

    @Test
    public void homepageUpdatesAtBootAndFromThePage() throws Exception {
        // With the local homepage setting, the page loads from a file URL and the homepage updater
        // manages it.
        cn.seldanix.process_utils.LocalReleaseTvConfig.getConfig(mApp).mUseLocalHomePage = true;
        HelperTestServer server = CoreStart.server80();  // discovery.example names the update folder
        try {
            // The entrance reply sends the homepage update to /h5 on this same loopback server.
            server.route("/entrance_v1.php", 200, "{\"ajaxResult\":\"success\",\"url\":\"http://127.0.0.1/h5\"}");
            servePage(server, 2);
            CoreStart core = ready();
            assertTrue(bridge(core).getHomePageUrl().startsWith("file://"));
            // Waits up to 10 s for the update at boot to install version 2.
            for (int i = 0; i < 400 && new cn.seldanix.base.LocalJsManager(mApp).getVersion("SeldaNixHome") != 2; i++) {
                Thread.sleep(25);
            }
            // The boot check went through the entrance with category homepage.
            assertTrue(server.requests.toString(), server.requests.toString().contains("/entrance_v1.php?category=homepage"));
            assertEquals("updater 112 at boot", 2, new cn.seldanix.base.LocalJsManager(mApp).getVersion("SeldaNixHome"));

            servePage(server, 3);
            // The page's own update call, answered on the named callback.
            bridge(core).softwareUpdate(null, "onUpdated");
            assertEquals("onUpdated('success')", core.pageJs("onUpdated"));
            // The callback reported success and version 3 is installed.
            assertEquals(3, new cn.seldanix.base.LocalJsManager(mApp).getVersion("SeldaNixHome"));
        } finally {
            server.stop();
        }
    }
}
