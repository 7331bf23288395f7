/*
 * Turns a request for the device's position into one JSON message. The process-wide singleton
 * holds a single LocationClient, and startLocating_Java starts it on request. Its listener stops
 * the client at the first fix, converts the BDLocation with toMessage and passes the text to the
 * callback stored by the latest startLocating_Java call. The listener reads mCallback only when a
 * fix arrives, so only the callback set last before then hears it.
 */
package cn.seldanix.baidulocation;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix from the Baidu location SDK per startLocating_Java(): the client is started,
 * the first fix goes to the callback as a JSON message and the client is stopped again.
 */
public class BaiduLoc {
    private static final String TAG = "BaiduLoc";
    /**
     * Created lazily by getInstance from the application context, not from the caller's context.
     */
    private static BaiduLoc sInstance = null;

    public interface BaiduLocCallBack {
        void BaiduLocMessage(String baiduLocMessage);
    }

    private LocationClient mLocationClient;
    /**
     * Null until the first startLocating_Java call. In that case the listener still stops the
     * client but delivers nothing.
     */
    private BaiduLocCallBack mCallback = null;

    private BaiduLoc(Context context) {
        mLocationClient = new LocationClient(context);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Stopping first makes each start yield a single fix, so the next
                // startLocating_Java call sees isStarted() false and starts the client again.
                mLocationClient.stop();
                String message = toMessage(location);
                Log.i(TAG, "onReceiveLocation(): " + message);
                if (mCallback != null)
                    mCallback.BaiduLocMessage(message);
            }
        });
    }

    /**
     * Synchronized so that two threads calling at once cannot build two clients, each with its own
     * listener.
     */
    public static synchronized BaiduLoc getInstance(Context context) {
        if (sInstance == null)
            sInstance = new BaiduLoc(context.getApplicationContext());
        return sInstance;
    }

    /**
     * A later call replaces the callback of a fix still on its way.
     */
    public void startLocating_Java(BaiduLocCallBack callback) {
        mCallback = callback;
        // While a fix is pending the client is already running, so another location is requested
        // instead of a second start.
        if (mLocationClient.isStarted()) {
            mLocationClient.requestLocation();
        } else {
            mLocationClient.start();
        }
    }

    // {"locType":n,"latitude":..,"longitude":..,"radius":..,"time":"..","city":"..","addr":".."}
    private static String toMessage(BDLocation location) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("locType", location.getLocType());
            msg.put("latitude", location.getLatitude());
            msg.put("longitude", location.getLongitude());
            msg.put("radius", location.getRadius());
            msg.put("time", location.getTime());
            // A missing city or address becomes an empty string, so both keys are always present
            // in the message.
            msg.put("city", location.getCity() == null ? "" : location.getCity());
            msg.put("addr", location.getAddrStr() == null ? "" : location.getAddrStr());
        } catch (JSONException e) {
            // The message still holds the keys put before the error and is returned as it is.
            Log.e(TAG, "toMessage(): JSON error");
        }
        return msg.toString();
    }
}
