/*
 * Starts an optional SDK by reflection, if the app's class loader can find it, and remembers
 * whether that worked. The constructor does this at once, so IsActive gives the result from
 * construction onward.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class WuKongHelper {

    private static final String TAG = "WuKongHelper";

    private Context mContext = null;
    private TvMainActivity mTvMainActivity;
    /**
     * Becomes true only after the reflective start call returns without throwing. Nothing resets
     * it.
     */
    private boolean mIsLoaded = false;

    public WuKongHelper(TvMainActivity activity) {
        mTvMainActivity = activity;
        mContext = mTvMainActivity.getActualActivity();
        loadWuKong();
    }

    public boolean IsActive(){
        return mIsLoaded;
    }

    // The WuKong SDK is optional; it is started via reflection only if bundled.
    private void loadWuKong(){
        ClassLoader self_class_loader = mContext.getClassLoader();
        try{
            String display_name = mContext.getResources().getString(R.string.WuKong_DisplayName);

            Class<?> wukong_class = self_class_loader.loadClass("com.wukongtv.sdk.WukongSDK");
            Method func_start = wukong_class.getDeclaredMethod("start", Context.class, String.class);
            // Passes null as the receiver, so start must be static. Any exception that start
            // throws arrives wrapped in an InvocationTargetException.
            func_start.invoke(null, mContext, display_name);
            mIsLoaded = true;
            Log.i(TAG, "onCreate(): load wukong class success");
        } catch (Exception e) {
            Log.e(TAG, "No contains wukong lib, disable it");
        }
    }

}
