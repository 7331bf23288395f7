/*
 * Runs the whole core through CoreStart against the LinkService hall under Robolectric, and holds
 * the static helpers the client test shares: writing SDK-core dex zips, locating the service and
 * client dex files, installing the hall package, binding a new hall run, and polling the main
 * looper. startCore installs and binds the hall, starts the core, takes the core's bridge client
 * and waits until that client is initialised and online. The tests cover the update server's
 * SDK-core offers, phone presence and messages, activity-state reports, downloads and settings,
 * reconnecting, and starting without a hall.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import cn.seldanix.launcher.StartDriver;
import cn.seldanix.process_utils.HelperTestServer;
import cn.seldanix.process_utils.MathProxy;

import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.seldanix.service_hall.LinkService;

import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The casting bridge of the running core (CastLinkerHelper's client) against the stand-in hall service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.DeviceSleep.class)
public class CastLinkerHelperTest {
    /**
     * Package name that installHall registers and under whose component startHall maps its binder.
     */
    public static final String HALL_PKG = "org.seldanix.hall";
    private static final String ID = "caster_receiver";
    private final List<String> mEvents = new ArrayList<>();
    private LinkService mHall;
    private CoreStart mCore;
    private SeldaNixTvBridgeClient mClient;
    /**
     * Set by the init callback registered in startCore and read by waitFor.
     */
    private boolean mInited;

    @BeforeClass
    public static void catchProcessExit() {
        // Process exits requested by the core are caught for the whole class; the exit test relies
        // on this and expects a SecurityException instead of the JVM ending.
        CoreStart.catchProcessExit();
    }

    @AfterClass
    public static void allowProcessExit() {
        CoreStart.allowProcessExit();
    }

    /** An SDK-core dex: a zip with its lib_info.json. */
    public static void writeDex(File f, String vercode, String extra) throws Exception {
        // Parent folders are created first, because the client's dex folder may not exist yet.
        f.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("lib_info.json"));
            // lib_info.json carries the code twice, as VersionName 1.0.<code> and VersionCode
            // <code>; for code 3 that gives 1.0.3, which getServiceVerName reports.
            zip.write(("{\"VersionName\":\"1.0." + vercode + "\",\"VersionCode\":\"" + vercode + "\"}").getBytes());
            zip.putNextEntry(new ZipEntry("classes.dex"));
            // The classes.dex entry holds only the extra text, so dexes with the same version
            // still differ in MD5.
            zip.write(extra.getBytes());
        }
    }

    public static File serviceDex() {
        return new File(RuntimeEnvironment.getApplication().getDir("hall", 0), LinkService.DEX_PATH);
    }

    public static File clientDex() {
        return new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/dex/seldanix_sdk_core_client.dex");
    }

    /** The client's dex folder is outside Robolectric's app folders: each test starts as a new install. */
    @Before
    public void freshInstall() {
        clientDex().delete();
    }

    public static String md5(File f) {
        // Dex copies are compared by content, through MathProxy's file digest.
        return MathProxy.getFileMd5(f.getAbsolutePath());
    }

    /** Installs the hall's package, the one getValidSeldaNixHall finds. */
    public static void installHall() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = HALL_PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = HALL_PKG;
        pi.applicationInfo.metaData = new Bundle();
        // The SeldaNixHall content id in the package metadata is what marks the package as the
        // hall.
        pi.applicationInfo.metaData.putString("SeldaNixContentId", "SeldaNixHall");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /** A new run of the hall's service, which binding the hall's package reaches. */
    public static LinkService startHall() {
        // Each call creates a new service instance and maps binds to the hall component onto its
        // binder, replacing the earlier mapping; callers keep the returned instance to read its
        // records.
        LinkService hall = Robolectric.setupService(LinkService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(HALL_PKG, LinkService.class.getName()), hall.onBind(null));
        return hall;
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds, each advancing the main looper's clock by 50 ms, running due tasks,
        // testing the condition and sleeping 10 ms, so background threads get real time while
        // timers also advance; fails if the condition never holds.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The update check's fixed URL is on port 80, which another test run may hold for a while. */
    private static HelperTestServer port80Server() throws Exception {
        // Retries every 500 ms and rethrows the BindException on attempt 120, after about a
        // minute.
        for (int i = 0; ; i++) {
            try {
                return new HelperTestServer(80);
            } catch (java.net.BindException e) {
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The core started with the hall installed, up to the bridge's start. */
    private void startCore() throws Exception {
        installHall();
        mHall = startHall();
        mCore = CoreStart.start(null);
        // Takes the client the core itself created rather than building a new one.
        mClient = mCore.mCore.quickGet(SeldaNixTvBridgeClient.class);
        mClient.addOnInitedCallback(() -> mInited = true);
        waitFor(() -> mInited && mHall.requests.contains("online " + ID));
    }

    private ContentShellJavascriptBridge page() {
        // The page's JavaScript bridge, as the core registered it under that name.
        return (ContentShellJavascriptBridge) mCore.jsObject("jContentShellJBridge");
    }

    @Test
    public void bindChecksSdkUpdateSyncsDexAndInitsHelpers() throws Exception {
        // The update server announces version code 0, below the hall's 3, so only the check is
        // expected and the hall's dex should win.
        HelperTestServer update_server = port80Server().route("/app/index.php/config/dex/get_dex_info", 200,
                "{\"md5\":\"0\",\"url\":\"http://api.sdk-update.example/dex\",\"vercode\":\"0\"}");
        try {
            writeDex(serviceDex(), "3", "core-v3");
            startCore();
            // The check's query carries a URL-encoded JSON data parameter that starts with
            // vername.
            assertTrue(update_server.requests.toString(), update_server.requests.stream().anyMatch(
                    r -> r.startsWith("/app/index.php/config/dex/get_dex_info?data=%7B%22vername%22")));
        } finally {
            update_server.stop();
        }
        // With nothing newer offered, the client holds an exact copy of the hall's version 3 dex.
        assertEquals(md5(serviceDex()), md5(clientDex()));
        assertTrue(mHall.libLoaded);
        assertTrue(mHall.requests.contains("enable " + ID + " " + ID));
        assertEquals("1.0.3", mClient.getServiceVerName());
        assertTrue(mClient.getLibInfo().contains("\"VersionCode\":\"3\""));

        // UiHelper's hook: the phone's input method shows the core's IME hint
        mHall.phoneConnect("Phone-A", "7");
        idle();
        // Once a phone is connected, the input-method hook can open the core's IME view.
        ImeReceiverPin ime = ImeReceiverPin.getInstance(mCore.mCore.getActualActivity());
        assertTrue(ime.startRemoteJavaIme(new android.text.SpannableStringBuilder(), action -> { }));
        assertTrue(mCore.mCore.quickGet(ImeView.class).isShowing());

        // a callback added once the bridge is up runs then
        mClient.addOnInitedCallback(() -> mEvents.add("inited"));
        idle();
        assertEquals(List.of("inited"), mEvents);
    }

    /** The core starts while the update server offers SDK core 5 with that MD5 (null: its own); the hall has 3. */
    private File updateSdkCore(String md5_offered) throws Exception {
        // The offer is version 5 and the hall has 3, so an accepted offer must win over both.
        File offered = File.createTempFile("sdk_core", ".dex");
        writeDex(offered, "5", "core-v5");
        writeDex(serviceDex(), "3", "core-v3");
        // One port-80 server answers both the info query and the package download; the info names
        // vercode 5 and an MD5, which is the package's own unless one is passed in.
        HelperTestServer update_server = port80Server().route("/dex", 200, Files.readAllBytes(offered.toPath()))
                .route("/app/index.php/config/dex/get_dex_info", 200, "{\"md5\":\"" + (md5_offered == null ? md5(offered) : md5_offered)
                        + "\",\"url\":\"http://api.sdk-update.example/dex\",\"vercode\":\"5\"}");
        try {
            startCore();
            // The download is requested with vercode=5 whether or not the MD5 later turns out to
            // match.
            assertTrue(update_server.requests.contains("/dex?vercode=5"));
        } finally {
            update_server.stop();
        }
        return offered;
    }

    @Test
    public void newerSdkCoreFromTheUpdateServerIsLoadedAndSyncedToTheHall() throws Exception {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofDays(25));   // the device has been up for 25 days
        File offered = updateSdkCore(null);

        assertEquals(md5(offered), md5(clientDex()));
        assertEquals("1.0.5", mClient.getServiceVerName());
        assertTrue(mClient.getLibInfo().contains("\"VersionCode\":\"5\""));
        assertEquals("the dex sync hands the new core to the hall", md5(offered), md5(serviceDex()));
    }

    @Test
    public void sdkCoreWithAWrongMd5KeepsTheOldCore() throws Exception {
        // The client starts with its own version 4, newer than the hall's 3.
        writeDex(clientDex(), "4", "core-v4");
        String old_core = md5(clientDex());
        // An MD5 that is not the package's own makes the downloaded core fail verification.
        updateSdkCore("0123456789abcdef0123456789abcdef");

        assertEquals(old_core, md5(clientDex()));
        // Version 4 stays loaded, and the sync carries it to the hall, replacing the hall's 3.
        assertEquals("1.0.4", mClient.getServiceVerName());
        assertEquals(old_core, md5(serviceDex()));
    }

    @Test
    public void phonePresenceStringsChannelsAndSensor() throws Exception {
        startCore();
        mClient.addPhoneConnectListener(new SeldaNixTvBridgeClient.PhoneConnectListener() {
            public void onConnected() { mEvents.add("connected"); }
            public void onDisconnect() { mEvents.add("disconnected"); }
        });
        // The listener without a channel receives phoneBroadcast, while the score listener
        // receives only its own channel, as the expected events show.
        mClient.addStringListener((ctx, s) -> mEvents.add(ctx + "=" + s));
        mClient.addStringListener("score", (ctx, s) -> mEvents.add(ctx + "=" + s));
        // Logs the type, timestamp and second value: type 1, time 99 and values 0.5, 2.5 give
        // sensor 1 99 2.5.
        mClient.setSensorListener((type, ts, v) -> mEvents.add("sensor " + type + " " + ts + " " + v[1]));
        idle();

        assertFalse(page().isPhoneConnected());
        mHall.phoneConnect("Phone-A", "7");
        assertTrue(mHall.phoneSend("phoneBroadcast", "hello"));
        assertTrue(mHall.phoneSend("score", "12"));
        mHall.phoneSensor(1, 99L, new float[] {0.5f, 2.5f});
        mClient.sendStringToPhone("hi phone");
        mClient.sendStringToPhone("score", "13");
        idle();

        assertTrue(page().isPhoneConnected());
        assertEquals("Phone-A", mClient.getPhoneDevName());
        // Strings sent without a channel go out as tvBroadcast:text, and channelled strings as
        // channel:text.
        assertTrue(mHall.toPhone.containsAll(List.of("tvBroadcast:hi phone", "score:13")));
        // The game bridge's pin prefixes its messages, and its content_started notice is sent when
        // the phone connects.
        String gb = mHall.pinOf("GB");
        assertTrue(mHall.toPhone.stream().anyMatch(m -> m.matches(gb + ":.*\"event\":\"content_started\".*")));
        mHall.phoneDisconnect();
        idle();
        assertFalse(page().isPhoneConnected());
        // The events must arrive in exactly this order, from connect through disconnect.
        assertEquals(List.of("connected", "phoneBroadcast=hello", "score=12", "sensor 1 99 2.5", "disconnected"), mEvents);
    }

    @Test
    public void activityStateReadyStatusFlagsControlPageAndExit() throws Exception {
        startCore();
        // getActState and command 21 of class 63 are both answered before the homepage loads.
        mHall.sendInternal(ID, "getActState");
        mHall.sendActivityCommand(ID, 21);
        idle();
        // the bridge started after onResume knows the activity is resumed; not ready before the homepage
        assertTrue(mHall.requests.containsAll(List.of("internal getActStateResult{\"curState\":3}", "63/21 status=false")));

        // After the homepage loads the ready status turns true, and each flag and introduce call
        // produces its own class 72 request.
        mCore.homepageLoaded();
        mClient.setKeyboardEventFlag(true);
        mClient.setTouchEventFlag(false);
        page().testShowIntroduce();
        page().testHideIntroduce();
        mHall.phoneConnect("Phone-A", "7");
        idle();
        // Changing the control page while a phone is connected sends page_change to the phone as
        // its second message; the resume string then sends content_resume as the third.
        mClient.changeControlPage(new SeldaNixTvBridgeClient.ControlPageSetting("http://page.example/pad.html", "1.2"));
        mClient.notifyActivityStateChangeWithString("resume");
        // Pausing makes the core report a state change from 3 to 4.
        mCore.mController.pause();
        idle();

        assertTrue(mHall.requests.containsAll(List.of("63/21 status=true", "72/3 flag=true", "72/4 flag=false",
                "72/5", "72/6", "internal reportActState{\"newState\":4,\"oldState\":3}")));
        String gb = mHall.pinOf("GB");
        assertTrue(mHall.toPhone.get(1).matches(gb + ":.*\"event\":\"page_change\".*pad.html.*\"content_status\":\"\\w+\".*"));
        assertTrue(mHall.toPhone.get(2).matches(gb + ":.*\"event\":\"content_resume\".*pad.html.*\"content_status\":\"resumed\".*"));

        // the user's exit: the service is told that the process ends on purpose
        mCore.mCore.prepareToExit(true);
        try {
            // The exit must come within 1.6 s of clock, as a SecurityException because exits are
            // caught; reaching fail means no exit happened.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
            fail("no exit");
        } catch (SecurityException e) {
            // Tasks still queued at the exit attempt are run so that the quick-shutdown notice
            // gets recorded.
            idle();
            assertTrue(mHall.requests.contains("internal setQuickShutdown"));
        }
    }

    @Test
    public void serviceDownloadInstallAndSettings() throws Exception {
        // A 40000-byte body, compared byte for byte after the download.
        byte[] body = new byte[40000];
        Arrays.fill(body, (byte) 7);
        // Port 0 picks a free port, so all addresses come from server.url.
        HelperTestServer server = new HelperTestServer(0).route("/game.bin", 200, body).route("/tv.apk", 200, "apk");
        try {
            startCore();
            File folder = RuntimeEnvironment.getApplication().getDir("games", 0);
            final List<Double> progress = new ArrayList<>();
            SeldaNixTvBridgeClient.DownloadStatusListener listener = new SeldaNixTvBridgeClient.DownloadStatusListener() {
                public void onProgressUpdate(double percent) { progress.add(percent); }
                public void onFinished() { mEvents.add("finished"); }
                public void onFailed(int error_code) { mEvents.add("failed " + error_code); }
            };
            mClient.downloadFile(server.url("/game.bin"), "game.bin", folder.getAbsolutePath(), listener, 100, 1, true);
            // The missing route returns 404, which reaches onFailed as that code.
            mClient.downloadFile(server.url("/missing"), "x.bin", null, listener, 100, 1, true);
            mClient.installWebFile(server.url("/tv.apk"), "tv.apk", 100, 1, false);
            // Waits for one finish, one failure, and the hall's install record of the apk.
            waitFor(() -> mEvents.size() == 2 && mHall.installed.size() == 1);

            assertTrue(mEvents.containsAll(List.of("finished", "failed 404")));
            // The last progress report must be 100 percent.
            assertEquals(100.0, progress.get(progress.size() - 1), 0.001);
            assertTrue(Arrays.equals(body, Files.readAllBytes(new File(folder, "game.bin").toPath())));
            assertEquals("apk", new String(Files.readAllBytes(mHall.installed.get(0).toPath())));
        } finally {
            server.stop();
        }

        mClient.enableMultiPlayers("race", "http://guest.example/race", null);
        mClient.disableMultiPlayers();
        mClient.setAppAutoBootup(true);
        idle();
        // Multiplayer enable, multiplayer disable and auto bootup become class 92 requests 1, 2
        // and 3; the null JSON parameter is sent as {}.
        assertTrue(mHall.requests.containsAll(List.of(
                "92/1 client_url=http://guest.example/race game_name=race json_params={}", "92/2", "92/3 bootup=true")));
        Application app = RuntimeEnvironment.getApplication();
        // Auto bootup is also stored in the service_auto_bootup preferences.
        assertTrue(app.getSharedPreferences("service_auto_bootup", 0).getBoolean("bootup", false));

        // with auto connect off, a lost service is not bound again
        mClient.disableAutoConnectToService();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Reports the hall as lost; with auto connect off no new bind follows, so the bound count
        // is unchanged after 2 s.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(HALL_PKG, LinkService.class.getName()));
        CoreStart.idle(2000);
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void reconnectAfterServiceKilledAndDisconnectOnForceClose() throws Exception {
        startCore();
        Application app = RuntimeEnvironment.getApplication();
        ServiceConnection conn = shadowOf(app).getBoundServiceConnections().get(0);
        // A new hall run is bound before the old connection is reported lost, so the reconnect
        // reaches the new run.
        mHall = startHall();
        conn.onServiceDisconnected(new ComponentName(HALL_PKG, LinkService.class.getName()));
        waitFor(() -> mHall.requests.contains("online " + ID));
        mHall.phoneConnect("Phone-B", "7");
        idle();
        assertTrue(page().isPhoneConnected());

        // the service closes the content: the core sets no listener, so its activity finishes
        mHall.sendActivityCommand(ID, 22);
        idle();
        assertTrue(mCore.mProxy.isFinishing());
        // Destroying the activity disconnects the client: the phone name resets to UNKNOWN, the
        // connection is unbound and the activity's instance is cleared.
        mCore.mController.pause().destroy();
        idle();
        assertFalse(mClient.isPhoneConnected());
        assertEquals("UNKNOWN", mClient.getPhoneDevName());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(conn));
        assertTrue(SeldaNixTvBridgeClient.getInstance(mCore.mProxy) == null);
    }

    @Test
    public void noHallInstalledLeavesTheCoreWithoutPhone() throws Exception {
        mCore = CoreStart.start(null);
        mCore.homepageLoaded();
        // Advances the clock 3 s so the start sequence and the homepage load settle without a
        // hall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        mClient = mCore.mCore.quickGet(SeldaNixTvBridgeClient.class);

        assertTrue(mCore.mCore.isActivityReadyToUse());
        assertTrue(mClient.getLoadedBridgeProxy() == null);
        assertFalse(page().isPhoneConnected());
        assertEquals("UNKNOWN", mClient.getPhoneDevName());
        // Sending with no phone must not throw, and the string is dropped.
        mClient.sendStringToPhone("dropped");
    }
}
