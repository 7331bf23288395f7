/*
 * Checks what the running core shows in answer to the system and the page. Connectivity broadcasts
 * become a script call on the page and a lost-network dialog, buffering shows a spinner whose
 * speed label is fed by traffic counters, and the phone's input shows the IME hint panel.
 * Usage-time logs are sent to a local server. Each test starts a core, marks the homepage loaded,
 * changes shadowed system state, and advances the main looper with CoreStart.idle so posted work
 * runs.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.view.View;
import android.widget.TextView;

import cn.seldanix.launcher.StartDriver;
import cn.seldanix.process_utils.HelperTestServer;

import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

/** What the core shows: network status to the page and its lost dialog, the buffering spinner, the IME hint; usage-time logs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.DeviceSleep.class)
public class UiHelperTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private void network(android.net.NetworkInfo info) {
        // Both steps are needed. The shadow only changes what getActiveNetworkInfo returns, and
        // the broadcast is how the change reaches receivers. A null argument means no network at
        // all.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Ten milliseconds of looper time let the receiver's work run before the caller asserts.
        CoreStart.idle(10);
    }

    @Test
    public void networkStatusReachesThePageAndLossOpensTheDialog() throws Exception {
        CoreStart core = CoreStart.start(null);
        core.homepageLoaded();
        NetworkStatusUi status = core.mCore.quickGet(NetworkStatusUi.class);
        // A one-element array so the anonymous listener can write to it. The check right after
        // registering shows the listener runs at once when the network is already up.
        final boolean[] ready = {false};
        status.addNetFirstReadyListener(new NetworkStatusUi.StartUpNetworkReadyListener() {
            public void onNetworkReady() {
                ready[0] = true;
            }
        });
        assertTrue("already up: called at once", ready[0]);

        // Saves the current network so it can be put back after the simulated loss.
        android.net.NetworkInfo wifi = ((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(null);
        // With no network the page gets net_status "0" and an empty net_type. After the restore it
        // gets "1" and "wifi", and the dialog closes.
        assertEquals("iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus('{\"type\":\"network\",\"net_status\":\"0\",\"net_type\":\"\"}')",
                core.pageJs("iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus"));
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());
        assertFalse(status.isNetworkOK());

        network(wifi);
        assertEquals("iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus('{\"type\":\"network\",\"net_status\":\"1\",\"net_type\":\"wifi\"}')",
                core.pageJs("iframe_page_cast_.contentWindow.dispatchNetworkTypeStatus"));
        assertFalse(lost.isShowing());
    }

    @Test
    public void bufferingShowsTheSpinnerWithNetSpeedAndTheImeHintSlidesInAndOut() throws Exception {
        CoreStart core = CoreStart.start(null);
        core.homepageLoaded();
        ContentShellJavascriptBridge bridge = (ContentShellJavascriptBridge) core.jsObject("jContentShellJBridge");
        View spinner = core.mCore.findViewById(R.id.loading_circle_anim_view);

        bridge.onStartBufferVideo();
        CoreStart.idle(10);
        assertTrue(core.mCore.quickGet(CircleAnimView.class).isVisible());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        TextView speed = (TextView) core.mCore.findViewById(R.id.loading_circle_percent);
        // Each pass adds 300 KiB to the shadowed receive total and sleeps 50 ms of real time. It
        // stops once the label ends in "/s", or after 100 passes. The label must then be digits
        // and dots followed by K or M and "/s".
        for (int i = 0; i < 100 && !speed.getText().toString().endsWith("/s"); i++) {
            ShadowTrafficStats.setTotalRxBytes((int) (TrafficStats.getTotalRxBytes() + 300 * 1024));
            Thread.sleep(50);
            CoreStart.idle(10);
        }
        assertTrue(speed.getText().toString(), speed.getText().toString().matches("[0-9.]+[KM]/s"));
        // Reporting this video status hides the spinner, as the next two assertions check.
        bridge.reportMoretvVideoStatus(100, 5);
        CoreStart.idle(10);
        assertFalse(core.mCore.quickGet(CircleAnimView.class).isVisible());
        assertEquals(View.GONE, spinner.getVisibility());

        // the phone's input starts: the hint panel slides in, and out when it ends
        ImeView ime = core.mCore.quickGet(ImeView.class);
        // 300 ms of looper time cover the slide-in, and the same again the slide-out.
        ime.showView();
        CoreStart.idle(300);
        assertTrue(ime.isShowing());
        assertEquals(View.VISIBLE, core.mCore.findViewById(R.id.ime_input_hint).getVisibility());
        ime.hideView();
        CoreStart.idle(300);
        assertFalse(ime.isShowing());
    }

    @Test
    public void usageTimeIsLoggedAtStartAndAfterAPause() throws Exception {
        HelperTestServer stats = CoreStart.server80();  // stats.example: the user logs
        try {
            CoreStart core = CoreStart.start(null);
            core.homepageLoaded();
            // Sixty seconds of use, a pause, then 31 seconds more. The loop polls the recorded
            // requests for up to 200 × 25 ms of real time, until the percent-encoded "action":28
            // appears; action 27 must be there as well.
            CoreStart.idle(60 * 1000);
            core.mController.pause();
            CoreStart.idle(31 * 1000);
            String sent = "";
            for (int i = 0; i < 200 && !sent.contains("%22action%22%3A28"); i++) {
                sent = stats.requests.toString();
                Thread.sleep(25);
            }
            assertTrue(sent, sent.contains("%22action%22%3A27"));
            assertTrue(sent, sent.contains("%22action%22%3A28"));
        } finally {
            // Stopping in finally frees port 80 even when an assertion fails, so later tests can
            // open their own server.
            stats.stop();
        }
    }
}
