/*
 * Measures download speed on a daemon thread that the singleton's constructor starts. Every second
 * the thread reads the device's total received-byte counter and the monotonic clock, and turns the
 * change into KB/s. It stores the result in a volatile field for getNetSpeedValue and passes it to
 * the listener. The listener is swapped under the instance lock but called outside it, so a slow
 * listener only delays the next sample and never blocks setOnNetSpeedRefreshListener.
 */
package com.seldanix.h5runtime.tools;

import android.net.TrafficStats;
import android.util.Log;

/**
 * The device's download speed in KB/s, measured once a second from its received-bytes counter.
 * The listener is called on the measuring thread.
 */
public class NetSpeed {
    private static final String TAG = "NetSpeed";
    private static final long REFRESH_INTERVAL_MS = 1000;
    /**
     * Created lazily by the synchronized getInstance, so only one measuring thread is ever started
     * per process.
     */
    private static NetSpeed mInstance = null;

    public interface OnNetSpeedRefreshListener {
        void OnNetSpeedRefresh(float kBps);
    }

    private OnNetSpeedRefreshListener mListener = null;
    private volatile float mNetSpeedValue = 0;

    public static synchronized NetSpeed getInstance() {
        if (mInstance == null) {
            mInstance = new NetSpeed();
        }
        return mInstance;
    }

    private NetSpeed() {
        Thread monitor = new Thread(new Runnable() {
            @Override
            public void run() {
                measure();
            }
        }, TAG);
        // A daemon thread, so the endless loop never keeps the process alive; only an interrupt
        // ends it.
        monitor.setDaemon(true);
        monitor.start();
    }

    public synchronized void setOnNetSpeedRefreshListener(OnNetSpeedRefreshListener listener) {
        mListener = listener;
    }

    public float getNetSpeedValue() {
        return mNetSpeedValue;
    }

    private void measure() {
        long last_bytes = TrafficStats.getTotalRxBytes();
        // nanoTime is monotonic, so a change to the wall clock can't produce a negative or
        // inflated interval.
        long last_time = System.nanoTime();
        while (true) {
            try {
                Thread.sleep(REFRESH_INTERVAL_MS);
            } catch (InterruptedException e) {
                Log.w(TAG, "measure(): interrupted");
                return;
            }
            long bytes = TrafficStats.getTotalRxBytes();
            long time = System.nanoTime();
            float speed = 0;
            // the counter is UNSUPPORTED (-1) on some devices, and starts again after a reset
            if (bytes != TrafficStats.UNSUPPORTED && last_bytes != TrafficStats.UNSUPPORTED
                    && bytes >= last_bytes && time > last_time) {
                // For example, 512000 bytes over 1.0e9 ns give 512000 / 1024 = 500 KB, times 1e9 /
                // 1e9, which is 500 KB/s. A slightly longer sleep of 1.05e9 ns gives about 476.2,
                // so the real elapsed time, not the nominal second, sets the rate.
                speed = (bytes - last_bytes) / 1024.0f * 1e9f / (time - last_time);
            }
            // The baseline moves on even when the sample is rejected. After a counter reset, the
            // next interval is then measured from the new value instead of reading as 0 every
            // time.
            last_bytes = bytes;
            last_time = time;
            mNetSpeedValue = speed;
            OnNetSpeedRefreshListener listener;
            synchronized (this) {
                listener = mListener;
            }
            if (listener != null) {
                listener.OnNetSpeedRefresh(speed);
            }
        }
    }
}
