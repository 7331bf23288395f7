package com.seldanix.service_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cn.seldanix.process_utils.HelperTestServer;
import cn.seldanix.process_utils.MathProxy;

import com.seldanix.service_hall.LinkService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The client SDK from an activity that creates it as the core does, against the stand-in hall. */
@RunWith(RobolectricTestRunner.class)
public class SeldaNixTvBridgeClientTest {
    private static final String HALL_PKG = "org.seldanix.hall";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<String> mEvents = new ArrayList<>();
    private ActivityController<CastActivity> mActivityController;
    private Activity mActivity;
    private LinkService mHall;
    private SeldaNixTvBridgeClient mClient;
    private boolean mInited;

    @After
    public void tearDown() {
        if (mClient != null) mClient.disconnectFromService();
    }

    private static void writeDex(File f, String vercode, String extra) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("lib_info.json"));
            zip.write(("{\"VersionName\":\"1.0." + vercode + "\",\"VersionCode\":\"" + vercode + "\"}").getBytes());
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(extra.getBytes());
        }
    }

    private File serviceDex() {
        return new File(mApp.getDir("hall", 0), LinkService.DEX_PATH);
    }

    private File clientDex() {
        return new File(mApp.getApplicationInfo().dataDir + "/dex/seldanix_sdk_core_client.dex");
    }

    private void installHall() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = HALL_PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = HALL_PKG;
        pi.applicationInfo.metaData = new Bundle();
        pi.applicationInfo.metaData.putString("SeldaNixContentId", "SeldaNixHall");
        shadowOf(mApp.getPackageManager()).installPackage(pi);
        startHall();
    }

    private void startHall() {
        mHall = Robolectric.setupService(LinkService.class);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(HALL_PKG, LinkService.class.getName()), mHall.onBind(null));
    }

    /** Creates the client in onCreate as ContentShellActivity:940-946 does, from the app's meta-data. */
    public static class CastActivity extends Activity {
        static SeldaNixTvBridgeClient sClient;
        static Runnable sOnInited;

        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            try {
                Bundle meta = getPackageManager().getApplicationInfo(getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                SeldaNixTvBridgeClient.ControlPageSetting setting = new SeldaNixTvBridgeClient.ControlPageSetting(
                        meta.getString("ControlPageUrlInPhone"), meta.getString("ControlPageVerName"));
                sClient = SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(this,
                        meta.getString("SeldaNixContentId"), setting, sOnInited);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void startClient() throws Exception {
        CastActivity.sOnInited = () -> mInited = true;
        mActivityController = Robolectric.buildActivity(CastActivity.class).setup();
        mActivity = mActivityController.get();
        mClient = CastActivity.sClient;
    }

    private void connect() throws Exception {
        startClient();
        waitFor(() -> mInited && mHall.requests.contains("online caster_receiver"));
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private String md5(File f) {
        return MathProxy.getFileMd5(f.getAbsolutePath());
    }

    @Test
    public void bindSyncsServiceDexAndInits() throws Exception {
        writeDex(serviceDex(), "3", "core-v3");
        clientDex().delete();
        installHall();
        connect();

        assertEquals(md5(serviceDex()), md5(clientDex()));
        assertTrue(mHall.libLoaded);
        assertTrue(mHall.requests.contains("enable caster_receiver caster_receiver"));
        assertEquals("1.0.3", mClient.getServiceVerName());
        assertTrue(mClient.getLoadedBridgeProxy() != null);
        assertTrue(mHall.pinOf("GB") != null && mHall.pinOf("IM") != null);
        assertTrue(ImeReceiverPin.getInstance(mActivity) != null);
    }

    @Test
    public void dexSyncReleaseBeatsDebugAndNewerReleaseGoesToService() throws Exception {
        // debug client 5001 against release service 3: the service's dex comes over
        writeDex(serviceDex(), "3", "release-3");
        writeDex(clientDex(), "5001", "debug-5001");
        installHall();
        connect();
        assertEquals(md5(serviceDex()), md5(clientDex()));
        mClient.disconnectFromService();

        // release client 4 against release service 3: the client's dex goes over
        writeDex(clientDex(), "4", "release-4");
        mInited = false;
        startHall();
        connect();
        assertEquals(md5(clientDex()), md5(serviceDex()));
        assertTrue(ICastLinkerServiceProxy.Stub.asInterface(mHall.onBind(null)).getDynamicLibraryFileInfo().contains("\"4\""));
    }

    @Test
    public void md5MismatchKeepsLocalDex() throws Exception {
        writeDex(serviceDex(), "3", "announced");
        writeDex(clientDex(), "2", "local-2");
        String local = md5(clientDex());
        installHall();
        writeDex(serviceDex(), "3", "changed after the service read it");
        connect();

        assertEquals(local, md5(clientDex()));
        assertTrue(mClient.getLoadedBridgeProxy() != null);
    }

    @Test
    public void noHallInstalledLeavesClientIdle() throws Exception {
        startClient();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(mInited);
        assertFalse(mClient.isPhoneConnected());
        assertEquals("UNKNOWN", mClient.getPhoneDevName());
        mClient.sendStringToPhone("dropped");
    }

    @Test
    public void phonePresenceStringsAndSensor() throws Exception {
        installHall();
        connect();
        mClient.addPhoneConnectListener(new SeldaNixTvBridgeClient.PhoneConnectListener() {
            public void onConnected() { mEvents.add("connected"); }
            public void onDisconnect() { mEvents.add("disconnected"); }
        });
        mClient.addStringListener((ctx, s) -> mEvents.add(ctx + "=" + s));
        mClient.addStringListener("score", (ctx, s) -> mEvents.add(ctx + "=" + s));
        mClient.setSensorListener((type, ts, v) -> mEvents.add("sensor " + type + " " + ts + " " + v[1]));
        shadowOf(Looper.getMainLooper()).idle();

        mHall.phoneConnect("Phone-A", "7");
        assertTrue(mHall.phoneSend("phoneBroadcast", "hello"));
        assertTrue(mHall.phoneSend("score", "12"));
        mHall.phoneSensor(1, 99L, new float[] {0.5f, 2.5f});
        mClient.sendStringToPhone("hi phone");
        mClient.sendStringToPhone("score", "13");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mClient.isPhoneConnected());
        assertEquals("Phone-A", mClient.getPhoneDevName());
        assertTrue(mHall.toPhone.contains("tvBroadcast:hi phone"));
        assertTrue(mHall.toPhone.contains("score:13"));
        String gb = mHall.pinOf("GB");
        assertTrue(mHall.toPhone.stream().anyMatch(m -> m.matches(gb + ":.*\"event\":\"content_started\".*")));
        mHall.phoneDisconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mClient.isPhoneConnected());
        assertEquals(List.of("connected", "phoneBroadcast=hello", "score=12", "sensor 1 99 2.5", "disconnected"), mEvents);
    }

    @Test
    public void activityStatusControlPageAndFlags() throws Exception {
        installHall();
        connect();
        mClient.setActivityReadyStatusDelayed();
        mClient.setForceCloseActivityEventListener(() -> { mEvents.add("force close"); return false; });
        mClient.setKeyboardEventFlag(true);
        mClient.setTouchEventFlag(false);
        mHall.sendActivityCommand("caster_receiver", 21);
        shadowOf(Looper.getMainLooper()).idle();
        mClient.notifyActivityReady();
        mClient.indicateActivitySwitching();
        mClient.indicateActivityShutDownWithoutCrash();
        mClient.showPhoneIntroduce();
        mClient.hidePhoneIntroduce();
        mHall.phoneConnect("Phone-A", "7");
        shadowOf(Looper.getMainLooper()).idle();
        // state mapping: pause is kept for the next notice, resume is sent
        mClient.notifyActivityStateChangeWithString("pause");
        mClient.changeControlPage(new SeldaNixTvBridgeClient.ControlPageSetting("http://page.example/pad.html", "1.2"));
        mClient.notifyActivityStateChangeWithString("resume");
        mActivityController.pause();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> asked = mHall.requests;
        int ready = asked.indexOf("63/21 status=false");
        assertTrue(ready >= 0 && asked.indexOf("63/21 status=true") > ready);
        assertTrue(asked.containsAll(List.of("72/3 flag=true", "72/4 flag=false", "63/22",
                "internal setQuickShutdown", "72/5", "72/6")));
        assertTrue(asked.stream().anyMatch(r -> r.startsWith("internal reportActState{\"newState\":4")));
        String gb = mHall.pinOf("GB");
        assertTrue(mHall.toPhone.get(1).matches(gb + ":.*\"event\":\"page_change\".*pad.html.*\"content_status\":\"paused\".*"));
        assertTrue(mHall.toPhone.get(2).matches(gb + ":.*\"event\":\"content_resume\".*\"content_status\":\"resumed\".*"));

        mHall.sendActivityCommand("caster_receiver", 22);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("force close"), mEvents);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void ipcRoutingByClass() throws Exception {
        installHall();
        connect();
        mClient.addPhoneConnectListener(new SeldaNixTvBridgeClient.PhoneConnectListener() {
            public void onConnected() { mEvents.add("connected"); }
            public void onDisconnect() { mEvents.add("disconnected"); }
        });
        mHall.sendToClass("caster_receiver", 61, 1);   // class 61 knows no cmd 1
        mHall.sendToClass("caster_receiver", 13, 1);   // no receiver for class 13
        mHall.sendToClass("caster_receiver", 71, 1);   // the dispatcher: phone connected
        mHall.sendInternal("caster_receiver", "getActState");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("connected"), mEvents);
        assertTrue(mHall.requests.stream().anyMatch(r -> r.startsWith("internal getActStateResult{\"curState\":")));
    }

    @Test
    public void serviceDownloadAndInstall() throws Exception {
        byte[] body = new byte[40000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        HelperTestServer server = new HelperTestServer(0).route("/game.bin", 200, body).route("/tv.apk", 200, "apk");
        try {
            installHall();
            connect();
            File folder = mApp.getDir("games", 0);
            final double[] progress = {0};
            SeldaNixTvBridgeClient.DownloadStatusListener listener = new SeldaNixTvBridgeClient.DownloadStatusListener() {
                public void onProgressUpdate(double percent) { progress[0] = percent; }
                public void onFinished() { mEvents.add("finished"); }
                public void onFailed(int error_code) { mEvents.add("failed " + error_code); }
            };
            mClient.downloadFile(server.url("/game.bin"), "game.bin", folder.getAbsolutePath(), listener, 100, 1, true);
            mClient.downloadFile(server.url("/missing"), "x.bin", null, listener, 100, 1, true);
            mClient.installWebFile(server.url("/tv.apk"), "tv.apk", 100, 1, false);
            waitFor(() -> mEvents.size() == 2 && mHall.installed.size() == 1);

            assertTrue(mEvents.containsAll(List.of("finished", "failed 404")));
            assertEquals(100.0, progress[0], 0.001);
            assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(new File(folder, "game.bin").toPath())));
            assertEquals("apk", new String(Files.readAllBytes(mHall.installed.get(0).toPath())));
        } finally {
            server.stop();
        }
    }

    @Test
    public void settingsGoToService() throws Exception {
        installHall();
        connect();
        mClient.enableMultiPlayers("race", "http://guest.example/race", null);
        mClient.disableMultiPlayers();
        mClient.setAppAutoBootup(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mHall.requests.containsAll(List.of(
                "92/1 client_url=http://guest.example/race game_name=race json_params={}", "92/2", "92/3 bootup=true")));
        assertTrue(mApp.getSharedPreferences("service_auto_bootup", 0).getBoolean("bootup", false));
        assertTrue(mClient.getLibInfo().contains("VersionCode"));
    }

    @Test
    public void disconnectOnDestroyAndReconnectAfterKill() throws Exception {
        installHall();
        connect();
        ServiceConnection conn = shadowOf(mApp).getBoundServiceConnections().get(0);
        LinkService killed = mHall;
        startHall();
        conn.onServiceDisconnected(new ComponentName(HALL_PKG, LinkService.class.getName()));
        waitFor(() -> mHall.requests.contains("online caster_receiver"));
        mHall.phoneConnect("Phone-B", "7");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mClient.isPhoneConnected());
        assertNotEquals(killed, mHall);

        mActivityController.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mClient.isPhoneConnected());
        assertEquals("UNKNOWN", mClient.getPhoneDevName());
        assertTrue(shadowOf(mApp).getUnboundServiceConnections().contains(conn));
        mClient = null;
    }
}
