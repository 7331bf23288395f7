package cn.seldanix.process_utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 用于查询使用当前系统的信息，目前包括了屏幕分辨率等
 */

public class SystemInfo {
        public static final String TAG = "SystemInfo";

        public static class ScreenInfo {
                public int ScreenWidth= 0;
                public int ScreenHeight = 0;
                public float DpiScale = 0;
                public boolean isReady = false;
        }

        private static ScreenInfo mScreenInfo = new ScreenInfo();
        private static ReentrantLock mScreeenInfoLocker = new ReentrantLock();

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
                        total_memory = mi.totalMem;
                }
                Log.d(TAG, "Memory total is " + total_memory + " Bytes");
                return total_memory;
        }
        public static void measureScreen(Context ctx, FrameLayout window_same_size_layer) {
                mMeasureRect = new MeasureRect(ctx);
                window_same_size_layer.addView(mMeasureRect, new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                                        .MATCH_PARENT));
                DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                mScreenInfo.DpiScale = dm.density;
        }

        // 如果尚未测量完成，则返回null
        public static ScreenInfo getScreenInfo() {
                mScreeenInfoLocker.lock();
                try {
                        if (!mScreenInfo.isReady)   return null;
                        return mScreenInfo;
                } finally {
                        mScreeenInfoLocker.unlock();
                }
        }
        public static void setScreenInfoReadyCallback(Runnable measure_ready_callback) {
                if( mMeasureRect == null) {
                        Log.i(TAG, "setScreenInfoReadyCallback(): measureRect is not set");
                } else           mMeasureRect.addCallback(measure_ready_callback);

        }

        static private class MeasureRect extends FrameLayout {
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
                        if(w>0 && h > 0) {
                                mScreeenInfoLocker.lock();
                                mScreenInfo.ScreenWidth = measure_width;
                                mScreenInfo.ScreenHeight = measure_height;
                                mScreenInfo.isReady = true;
                                mScreeenInfoLocker.unlock();
                                mMeasureDone = true;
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
