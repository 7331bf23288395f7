/*
 * Starts an optional SDK found by reflection when the helper is built and records whether that
 * worked; if the SDK classes are absent, the helper stays inactive.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class WuKongHelper {

    private final static String TAG="WuKongHelper";
    private boolean mIsLoaded = false;
    private TvMainActivity mTvMainActivity;
    private Context mContext = null;

    public WuKongHelper(TvMainActivity main_activity) {
        mTvMainActivity = main_activity;
        mContext = mTvMainActivity.getActualActivity();

        loadWuKong();
    }

    /**
     * True only if the reflective start call returned without throwing.
     */
    public boolean IsActive() { return mIsLoaded; }

    /**
     *  初始化悟空SDK
     *
     *  使用反射调用
     *
     */
    private void loadWuKong(){

        ClassLoader self_class_loader;

        self_class_loader = mContext.getClassLoader();

        try {
            String displayName = mContext.getResources().getString(R.string.WuKong_DisplayName);
            Class<?> wukong_sdk_class = self_class_loader.loadClass("com.wukongtv.sdk.WukongSDK");
            Method start_method = wukong_sdk_class.getDeclaredMethod("start", Context.class, String.class);
            // The start method is static, so the receiver is null; the display name comes from
            // string resources.
            start_method.invoke(null, mContext, displayName);
            mIsLoaded = true;

            Log.i(TAG, "onCreate(): load wukong class success");
        }
        catch (Exception e){
            // Any failure, including a missing class or method, leaves mIsLoaded false.
            Log.e(TAG, "No contains wukong lib, disable it");
        }
    }
}
