/*
 * Stand-in for the browser engine's (the project's Chromium media fork) net speed measure: the
 * download speed in KB/s from the device's received-bytes counter, between one call and the next;
 * min and max are over the last samples.
 */
package org.chromium.media;

import android.content.Context;
import android.net.TrafficStats;

import java.nio.FloatBuffer;
import java.util.LinkedList;

public class SeldaNixNetSpeedMeasure {
    private static final int SAMPLES_KEPT = 10;

    private static long sLastBytes = TrafficStats.UNSUPPORTED;
    private static long sLastTime = 0;
    private static LinkedList<Float> sSamples = new LinkedList<Float>();

    public static synchronized void getNetSpeed(Context ctx, FloatBuffer min_speed, FloatBuffer max_speed) {
        long bytes = TrafficStats.getTotalRxBytes();
        long time = System.nanoTime();
        if (bytes != TrafficStats.UNSUPPORTED && sLastBytes != TrafficStats.UNSUPPORTED
                && bytes >= sLastBytes && time > sLastTime) {
            sSamples.add((bytes - sLastBytes) / 1024.0f * 1e9f / (time - sLastTime));
            if (sSamples.size() > SAMPLES_KEPT) {
                sSamples.removeFirst();
            }
        }
        sLastBytes = bytes;
        sLastTime = time;
        float min = 0;
        float max = 0;
        for (int i = 0; i < sSamples.size(); i++) {
            float speed = sSamples.get(i);
            min = (i == 0) ? speed : Math.min(min, speed);
            max = Math.max(max, speed);
        }
        min_speed.put(0, min);
        max_speed.put(0, max);
    }
}
