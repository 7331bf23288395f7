/*
 * Checks that the shared speed meter reports, through its refresh listener, the kilobytes per
 * second received since its previous refresh, reading totals from Robolectric's TrafficStats
 * shadow: zero while the total stands still, a positive rate after it jumps, and zero again once
 * it stops.
 */
package com.seldanix.h5runtime.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class NetSpeedTest {

    @Test
    public void refreshesWithTheBytesReceivedSinceTheLastRefresh() throws Exception {
        // The total and the listener are set before any poll, so with the total unchanged the
        // first report must be zero.
        ShadowTrafficStats.setTotalRxBytes(1000);
        final LinkedBlockingQueue<Float> speeds = new LinkedBlockingQueue<Float>();
        NetSpeed net_speed = NetSpeed.getInstance();
        net_speed.setOnNetSpeedRefreshListener(new NetSpeed.OnNetSpeedRefreshListener() {
            @Override
            public void OnNetSpeedRefresh(float kBps) {
                speeds.add(kBps);
            }
        });
        // the counter still: nothing received
        assertEquals(0f, speeds.poll(3, TimeUnit.SECONDS), 0f);

        // 512 KB received within at least one second
        ShadowTrafficStats.setTotalRxBytes(1000 + 512 * 1024);
        Float speed;
        // Zero reports that come before a refresh sees the new total are skipped; a null after 3 s
        // ends the loop and makes the check below throw.
        do {
            speed = speeds.poll(3, TimeUnit.SECONDS);
        } while (speed != null && speed == 0f);
        // 512 KB spread over at least one second gives at most 512 KB/s, and the lower bound of
        // 100 leaves room for a longer refresh interval.
        assertTrue("speed " + speed, speed > 100f && speed <= 512f);

        // nothing more received: back to 0
        assertEquals(0f, speeds.poll(3, TimeUnit.SECONDS), 0f);
        assertEquals(0f, net_speed.getNetSpeedValue(), 0f);
        // getInstance hands out one shared object, so the listener is removed to keep it out of
        // later tests.
        net_speed.setOnNetSpeedRefreshListener(null);
    }
}
