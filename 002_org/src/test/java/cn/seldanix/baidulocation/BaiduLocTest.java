/*
 * Drives the location singleton twice. The first start has no last-known location and must give
 * one reply with locType 62. The second start comes after a network fix is set on the shadow
 * LocationManager, and must give one more reply with locType 161 and the fix's coordinates.
 * Replies arrive as JSON strings through the callback and collect in one list.
 */
package cn.seldanix.baidulocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaiduLocTest {
    /**
     * Shared by both starts, so the second start's reply is read at index 1, and the size checks
     * show that each start added exactly one message.
     */
    private final List<String> mMessages = new ArrayList<>();

    @Test
    public void eachStartGivesOneFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BaiduLoc.BaiduLocCallBack callback = new BaiduLoc.BaiduLocCallBack() {
            @Override
            public void BaiduLocMessage(String message) {
                mMessages.add(message);
            }
        };
        BaiduLoc loc = BaiduLoc.getInstance(app);
        loc.startLocating_Java(callback);
        // The reply is delivered on the main looper, so the list stays empty until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mMessages.size());
        assertEquals(62, new JSONObject(mMessages.get(0)).getInt("locType"));

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        loc.startLocating_Java(callback);
        shadowOf(Looper.getMainLooper()).idle();
        // Idled a second time so that work queued during the first pass also runs before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, mMessages.size());
        JSONObject msg = new JSONObject(mMessages.get(1));
        assertEquals(161, msg.getInt("locType"));
        assertEquals(31.25, msg.getDouble("latitude"), 1e-9);
        assertEquals(121.5, msg.getDouble("longitude"), 1e-9);
    }
}
