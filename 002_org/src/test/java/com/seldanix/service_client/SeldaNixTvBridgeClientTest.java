/*
 * Exercises the client SDK from an ordinary activity against LinkService run under Robolectric,
 * reusing the dex writers, hall setup and wait helpers from CastLinkerHelperTest. connect builds
 * CastActivity, whose onCreate creates the client and hands it the static init callback, then
 * waits for both the init flag and the hall's online record. The tests check which dex wins the
 * version sync, that an MD5 mismatch keeps the local dex, and how messages for each command class
 * are routed.
 */
package com.seldanix.service_client;

import static org.chromium.caster_receiver_apk.CastLinkerHelperTest.clientDex;
import static org.chromium.caster_receiver_apk.CastLinkerHelperTest.installHall;
import static org.chromium.caster_receiver_apk.CastLinkerHelperTest.md5;
import static org.chromium.caster_receiver_apk.CastLinkerHelperTest.serviceDex;
import static org.chromium.caster_receiver_apk.CastLinkerHelperTest.startHall;
import static org.chromium.caster_receiver_apk.CastLinkerHelperTest.waitFor;
import static org.chromium.caster_receiver_apk.CastLinkerHelperTest.writeDex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.seldanix.service_hall.LinkService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the client SDK's jobs rest on, from a plain activity against the stand-in hall: which
 * side's SDK-core dex wins the sync, the MD5 check, and how the core routes the service's bundles.
 * The jobs themselves run from the core in CastLinkerHelperTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SeldaNixTvBridgeClientTest {
    private static final String ID = "caster_receiver";
    private final List<String> mEvents = new ArrayList<>();
    private LinkService mHall;
    private SeldaNixTvBridgeClient mClient;
    /**
     * Set by the init callback and cleared by connect before each activity is built.
     */
    private boolean mInited;

    @Before
    public void freshInstall() {
        // The client's dex lives outside Robolectric's per-test folders, so it is deleted here to
        // make each test a new install.
        clientDex().delete();
    }

    @After
    public void tearDown() {
        if (mClient != null) mClient.disconnectFromService();
    }

    /** Creates the client in onCreate, with the content id the core's manifest gives. */
    public static class CastActivity extends Activity {
        /**
         * These fields are static because Robolectric creates the activity: the test passes the
         * callback in and reads the client back through them.
         */
        static SeldaNixTvBridgeClient sClient;
        static Runnable sOnInited;

        @Override
        protected void onCreate(Bundle saved) {
            super.onCreate(saved);
            sClient = SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(this, ID,
                    new SeldaNixTvBridgeClient.ControlPageSetting("NO_CONTROL_PAGE", "2.1.0"), sOnInited);
        }
    }

    private void connect() throws Exception {
        mInited = false;
        // Must be set before buildActivity, because onCreate passes it to the client.
        CastActivity.sOnInited = () -> mInited = true;
        Robolectric.buildActivity(CastActivity.class).setup();
        mClient = CastActivity.sClient;
        // The test may talk to the client only once both the init callback has run and the hall
        // has recorded the client as online.
        waitFor(() -> mInited && mHall.requests.contains("online " + ID));
    }

    @Test
    public void dexSyncReleaseBeatsDebugAndNewerReleaseGoesToService() throws Exception {
        // debug client 5001 against release service 3: the service's dex comes over
        writeDex(serviceDex(), "3", "release-3");
        // The client holds the higher version code, yet the service's release dex replaces it, so
        // release wins regardless of the numbers.
        writeDex(clientDex(), "5001", "debug-5001");
        installHall();
        mHall = startHall();
        connect();
        assertEquals(md5(serviceDex()), md5(clientDex()));
        // Disconnecting before the next round lets the next connect bind the new hall run.
        mClient.disconnectFromService();

        // release client 4 against release service 3: the client's dex goes over
        writeDex(clientDex(), "4", "release-4");
        mHall = startHall();
        connect();
        assertEquals(md5(clientDex()), md5(serviceDex()));
        // The hall's binder now reports the client's version 4 in its library info.
        assertTrue(ICastLinkerServiceProxy.Stub.asInterface(mHall.onBind(null)).getDynamicLibraryFileInfo().contains("\"4\""));
    }

    @Test
    public void md5MismatchKeepsLocalDex() throws Exception {
        writeDex(serviceDex(), "3", "announced");
        writeDex(clientDex(), "2", "local-2");
        String local = md5(clientDex());
        installHall();
        mHall = startHall();
        // The service dex is rewritten after the hall started, so the copy no longer matches the
        // MD5 the hall read and the client must refuse it.
        writeDex(serviceDex(), "3", "changed after the service read it");
        connect();

        assertEquals(local, md5(clientDex()));
        // The client still loads a bridge proxy, from its own local dex.
        assertTrue(mClient.getLoadedBridgeProxy() != null);
    }

    @Test
    public void ipcRoutingByClass() throws Exception {
        installHall();
        mHall = startHall();
        connect();
        mClient.addPhoneConnectListener(new SeldaNixTvBridgeClient.PhoneConnectListener() {
            public void onConnected() { mEvents.add("connected"); }
            public void onDisconnect() { mEvents.add("disconnected"); }
        });
        // Requests are counted before the sends, so that only the requests these sends cause are
        // checked.
        int asked = mHall.requests.size();
        mHall.sendToClass(ID, 61, 1);   // class 61 knows no cmd 1
        mHall.sendToClass(ID, 13, 1);   // no receiver for class 13
        mHall.sendToClass(ID, 71, 1);   // the dispatcher: phone connected
        mHall.sendInternal(ID, "ping");
        // A single idle runs every message that the four sends posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("connected"), mEvents);
        // only the game bridge's start notice to the phone comes back
        assertEquals(asked + 1, mHall.requests.size());
        assertTrue(mHall.requests.get(asked).contains("content_started"));
    }
}
