/*
 * Stand-in for the Baidu location SDK's client (com.baidu.location, no registry serves it). Only
 * the members BaiduLoc calls. There is no Baidu location service here: a request is answered on
 * the main thread from Android's last known location (network, then GPS), or with
 * TypeCriteriaException when there is none.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private Context mContext;
    private ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private boolean mStarted = false;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public LocationClient(Context context) {
        mContext = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        mStarted = true;
        requestLocation();
    }

    public void stop() {
        mStarted = false;
    }

    public int requestLocation() {
        if (!mStarted)
            return 1;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BDLocation location = lastKnownLocation();
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
        return 0;
    }

    private BDLocation lastKnownLocation() {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        int[] types = {BDLocation.TypeNetWorkLocation, BDLocation.TypeGpsLocation};
        for (int i = 0; i < providers.length; i++) {
            try {
                Location loc = lm.getLastKnownLocation(providers[i]);
                if (loc != null)
                    return new BDLocation(types[i], loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), time);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(TAG, "no " + providers[i] + " location: " + e);
            }
        }
        return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, 0, time);
    }
}
