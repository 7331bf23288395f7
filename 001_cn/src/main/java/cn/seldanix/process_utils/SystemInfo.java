/*
 * Static helpers that report device facts: memory figures as JSON strings, a stable device UUID,
 * the device and vendor names, the first local IP address and the screen size. The memory and name
 * helpers query Android services on each call; getMemoryUsage alone keeps state, the PSS it saw
 * last time. Screen size needs a layout pass: measureScreen adds an invisible full-size
 * MeasureRect to the given layout, whose onMeasure fills the shared ScreenInfo under
 * mScreeenInfoLocker and then runs queued callbacks on the main thread. So measureScreen must come
 * before setScreenInfoReadyCallback, and getScreenInfo returns null until a qualifying measure
 * pass.
 */
package cn.seldanix.process_utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于查询使用当前系统的信息，目前包括了屏幕分辨率等
 */

public class SystemInfo {
        public static final String TAG = "SystemInfo";

        /**
         * Width, height and isReady are set under mScreeenInfoLocker in MeasureRect.onMeasure; the
         * two scale factors are set by measureScreen without the lock.
         */
        public static class ScreenInfo {
                public int ScreenWidth= 0;
                public int ScreenHeight = 0;
                public float DpiScale = 0;
                public float SpScale = 0;
                public boolean isReady = false;
        }

        /**
         * The one shared instance; getScreenInfo hands out this object itself, so later measure
         * passes change values seen by earlier callers.
         */
        private static ScreenInfo mScreenInfo = new ScreenInfo();
        private static ReentrantLock mScreeenInfoLocker = new ReentrantLock();

        /**
         * Returns total RAM in bytes. Before API 16 MemoryInfo has no totalMem, so the total is
         * guessed from free memory: more than 300 MB available counts as 800 MB, otherwise 512 MB.
         * Example: 350 MB available gives 838860800 bytes.
         */
        @SuppressLint("NewApi")
        public static long getTotalMemory(Context ctx) {
                ActivityManager am = (ActivityManager) ctx.getSystemService(ctx.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                
                long total_memory;
                if (Build.VERSION.SDK_INT < 16) {
                        Log.d(TAG, "Memory avail is " + mi.availMem + " Bytes");
                        if (mi.availMem > 300l * 1024l * 1024l) {
                                total_memory = 800l * 1024l * 1024l;
                        } else {
                                total_memory = 512l * 1024l * 1024l;
                        }
                } else {
                        // From API 16 the real total reported by ActivityManager is used.
                        total_memory = mi.totalMem;
                }
                Log.d(TAG, "Memory total is " + total_memory + " Bytes");
                return total_memory;
        }
        /**
         * Memory in bytes that the system reports as available right now.
         */
        public static long getAvailMemory(Context ctx) {
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                return mi.availMem;
        }

        /**
         * Divides bytes by 1024*1024 and keeps two decimals; Locale.US keeps '.' as the decimal
         * mark whatever the device locale. Example: 1610612736 bytes gives "1536.00 MB".
         */
        private static String toMB(long bytes) {
                return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
        }

        /**
         * System memory as JSON: {"totalMemory":"1.82 MB","busyMemory":..,"freeMemory":..,"lowMemory":false}
         */
        public static String getMemoryInfo(Context ctx) {
                long total_memory = getTotalMemory(ctx);
                long avail_memory = getAvailMemory(ctx);
                JSONObject json = new JSONObject();
                try {
                        json.put("totalMemory", toMB(total_memory));
                        // busyMemory is total minus available, so on devices below API 16 it
                        // inherits getTotalMemory's estimate.
                        json.put("busyMemory", toMB(total_memory - avail_memory));
                        json.put("freeMemory", toMB(avail_memory));
                        // A second query, made only to read the lowMemory flag.
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
                        json.put("lowMemory", mi.lowMemory);
                } catch (JSONException e) {
                        Log.e(TAG, "getMemoryInfo(): JSON error");
                }
                return json.toString();
        }

        /**
         * PSS in bytes seen by the previous getMemoryUsage call; 0 before the first call.
         */
        private static long mPreviousProcessMemory = 0;

        /**
         * This process's memory as JSON: the Java heap (maxMemory, allocatedMemory, freeMemory) and
         * what the process holds in the OS (PSS) now and at the previous call.
         */
        public static String getMemoryUsage(Context ctx) {
                // Each call reports the previous call's PSS beside the current one, so comparing
                // the two fields shows how process memory changed between calls.
                Runtime rt = Runtime.getRuntime();
                long process_memory = 0;
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[] {android.os.Process.myPid()});
                if (infos != null && infos.length > 0 && infos[0] != null) {
                        // getTotalPss is in kilobytes, so it is scaled to bytes; it stays 0 if no
                        // info came back. Example: 51200 KB becomes 52428800 bytes, shown as
                        // "50.00 MB".
                        process_memory = infos[0].getTotalPss() * 1024L;
                }
                JSONObject json = new JSONObject();
                try {
                        // These three describe only the Java heap of this runtime, not native
                        // memory.
                        json.put("maxMemory", toMB(rt.maxMemory()));
                        json.put("allocatedMemory", toMB(rt.totalMemory()));
                        json.put("freeMemory", toMB(rt.freeMemory()));
                        json.put("app_previous_os_memory", toMB(mPreviousProcessMemory));
                        json.put("app_current_os_memory", toMB(process_memory));
                } catch (JSONException e) {
                        Log.e(TAG, "getMemoryUsage(): JSON error");
                }
                // Updated after the JSON is built, so the "previous" field shows the earlier
                // call's value.
                mPreviousProcessMemory = process_memory;
                return json.toString();
        }

        public static String getSystemDeviceName() {
                // The same five-field string that ReleaseTvConfig.getRealDeviceName builds before
                // adding the configured name.
                return Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.PRODUCT + "-" + Build.DEVICE;
        }

        /**
         * A UUID for this device: made from ANDROID_ID, or a random one kept in the prefs
         * "system_info" when the device has no ANDROID_ID.
         */
        public static synchronized String getUUID(Context ctx) {
                // With an ANDROID_ID, nameUUIDFromBytes derives a name-based UUID, so the same ID
                // always yields the same value without any storage.
                String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (android_id != null && !android_id.isEmpty()) {
                        return UUID.nameUUIDFromBytes(android_id.getBytes()).toString();
                }
                // Without an ANDROID_ID a random UUID is made once and saved with commit, which
                // writes before returning; synchronized keeps two threads in this process from
                // each saving a different one.
                SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("system_info", Context.MODE_PRIVATE);
                String uuid = prefs.getString("uuid", null);
                if (uuid == null) {
                        uuid = UUID.randomUUID().toString();
                        prefs.edit().putString("uuid", uuid).commit();
                }
                return uuid;
        }

        /**
         * {"uuid": getUUID(), "vendor": the manufacturer named in the TV config}
         */
        public static String getVendorAndUUID(Context ctx) {
                JSONObject json = new JSONObject();
                try {
                        json.put("uuid", getUUID(ctx));
                        // vendor is the manufacturer key of the shared ReleaseTvConfig, which is
                        // loaded during this call if no instance exists yet.
                        json.put("vendor", ReleaseTvConfig.getConfig(ctx).getManufacture());
                } catch (JSONException e) {
                        Log.e(TAG, "getVendorAndUUID(): JSON error");
                }
                return json.toString();
        }

        /**
         * Density and scaled density are read at once, but width and height only arrive when the
         * layout measures the added view. Each call creates a new MeasureRect and replaces the
         * stored reference, so callbacks registered on an earlier one stay with that one.
         */
        public static void measureScreen(Context ctx, FrameLayout window_same_size_layer) {
                mMeasureRect = new MeasureRect(ctx);
                window_same_size_layer.addView(mMeasureRect, new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                                        .MATCH_PARENT));
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                mScreenInfo.DpiScale = dm.density;
                mScreenInfo.SpScale = dm.scaledDensity;
        }

        // 如果尚未测量完成，则返回null
        public static ScreenInfo getScreenInfo() {
                // The lock pairs with onMeasure, so a reader sees isReady only together with the
                // width and height written in the same section.
                mScreeenInfoLocker.lock();
                try {
                        if (!mScreenInfo.isReady)   return null;
                        return mScreenInfo;
                } finally {
                        mScreeenInfoLocker.unlock();
                }
        }
        /**
         * Without a prior measureScreen the callback is only logged and never run.
         */
        public static void setScreenInfoReadyCallback(Runnable measure_ready_callback) {
                if( mMeasureRect == null) {
                        Log.i(TAG, "setScreenInfoReadyCallback(): measureRect is not set");
                } else           mMeasureRect.addCallback(measure_ready_callback);

        }

        static private class MeasureRect extends FrameLayout {
                /**
                 * Callbacks waiting for the first qualifying measure; filled by addCallback and
                 * drained by the runnable posted from onMeasure.
                 */
                private List<Runnable> mMeasuredCallbacks = new ArrayList<Runnable>();
                private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
                private boolean mMeasureDone = false;
                public MeasureRect(Context ctx) {
                        super(ctx);
                }

                @Override
                public void onMeasure(int w, int h) {
                        super.onMeasure(w, h);
                        super.measureChildren( w, h );
                        int measure_width = getMeasuredWidth();
                        int measure_height = getMeasuredHeight();
                        Log.i(TAG, "MeasureRect onMeasure(): w=" + measure_width + " h=" + measure_height);
                        // w and h are packed MeasureSpecs, not pixel sizes: the test passes for an
                        // EXACTLY spec with a positive size, while an AT_MOST spec has the sign
                        // bit set and is skipped. The values recorded are the measured width and
                        // height.
                        if(w>0 && h > 0) {
                                mScreeenInfoLocker.lock();
                                mScreenInfo.ScreenWidth = measure_width;
                                mScreenInfo.ScreenHeight = measure_height;
                                // isReady is set in the same locked section as the sizes, so
                                // getScreenInfo never returns partly written values.
                                mScreenInfo.isReady = true;
                                mScreeenInfoLocker.unlock();
                                mMeasureDone = true;
                                // Callbacks are posted to the main thread so they run after this
                                // measure pass, not inside it; the list is then cleared, so each
                                // runs once and later passes find it empty.
                                mMainThreadHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                                for (int i = 0; i < mMeasuredCallbacks.size(); i++) {
                                                        mMeasuredCallbacks.get(i).run();
                                                }
                                                mMeasuredCallbacks.clear();
                                        }
                                });

                        }
                }

                /**
                 * Before the first qualifying measure the callback is queued; afterwards it runs
                 * at once on the caller's thread.
                 */
                public void addCallback(Runnable callback) {
                        if (!mMeasureDone) {
                                mMeasuredCallbacks.add(callback);
                        } else {
                                callback.run();
                        }
                }
        }
        private static MeasureRect mMeasureRect = null;


        public static String getIPAddress(boolean useIPv4) {
        try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for( NetworkInterface intf : interfaces)
                {
                        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                        for (InetAddress addr : addrs ) {
                                if (!addr.isLoopbackAddress()) {
                                        String sAddr = addr.getHostAddress().toUpperCase();
                                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                                        if (useIPv4) {
                                                if (isIPv4) 
                                                           return sAddr;
                                        } 
                                        else 
                                        {
                                                if (!isIPv4) 
                                                {
                                                        int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                                        return delim<0 ? sAddr : sAddr.substring(0, delim);
                                                }
                                        }
                                }
                        }
                }
        }catch (Exception ex) { } // for now eat exceptions
        return "0.0.0.0";
        }

}
