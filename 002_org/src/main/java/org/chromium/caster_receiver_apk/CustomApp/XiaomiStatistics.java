/*
 * Static wrapper that drives a statistics SDK through reflection, so the app runs with or without
 * it. initialize loads the SDK class, reads the app id and key from the manifest meta-data, starts
 * the SDK with an upload policy, and caches the page start and end methods. The two record calls
 * do nothing while those cached methods are null.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class XiaomiStatistics {

    private static final String TAG = "XiaomiStatistics";

    private static Context mAppContext = null;
    private static Method mRecordPageStartMethod = null;
    private static Method mRecordPageEndMethod = null;

    public static void initialize(Context context) {

        // The application context is kept instead of the passed one, and it is reused for every
        // later record call.
        mAppContext = context.getApplicationContext();
        ClassLoader classLoader = mAppContext.getClassLoader();
        try {
            Class<?> xiaomi_class = classLoader.loadClass(
                    "com.xiaomi.mistatistic.sdk.MiStatInterface");
            Method initialize_method =  xiaomi_class.getDeclaredMethod("initialize",
                    Context.class, String.class, String.class, String.class);
            Method setuploadpolicy_method = xiaomi_class.getDeclaredMethod("setUploadPolicy",
                    int.class, long.class);
            Field upload_policy_field = xiaomi_class.getDeclaredField(
                    "UPLOAD_POLICY_WHILE_INITIALIZE");
            ApplicationInfo appinfo = mAppContext.getPackageManager().
                    getApplicationInfo(mAppContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appinfo.metaData;
            // Both meta-data values have their first character dropped before use; a missing key
            // throws NullPointerException here, which the catch below absorbs.
            String xiaomi_app_id = bundle.getString("XiaomiAppID").substring(1);
            String xiaomi_app_key = bundle.getString("XiaomiAppKey").substring(1);
            int market_code = bundle.getInt("MarketCode", -11);
            initialize_method.invoke(null, mAppContext, xiaomi_app_id, xiaomi_app_key, "xiaomi_tv_store");
            setuploadpolicy_method.invoke(null, upload_policy_field.getInt(null), 0);
            // The record methods are looked up only after the SDK is started, so any earlier
            // failure leaves both null and recording off.
            mRecordPageStartMethod = xiaomi_class.getDeclaredMethod("recordPageStart",
                    Context.class, String.class);
            // If only this lookup fails, page starts are still recorded but page ends are not.
            mRecordPageEndMethod = xiaomi_class.getDeclaredMethod("recordPageEnd");
            Log.i(TAG, "Initialize xiaomi statistics success");
        }
        catch(Exception e) {
        }
    }

    public static void recordPageStart() {
        if (null != mRecordPageStartMethod) {
            try {
                mRecordPageStartMethod.invoke(null, mAppContext, "SeldaNixActivity");
            } catch (Exception e) {
                Log.e(TAG,"xiaomi statistics record page start failed.");
            }
        }
    }

    public static void recordPageEnd() {
        if (null != mRecordPageEndMethod) {
            try {
                mRecordPageEndMethod.invoke(null);
            } catch (Exception e) {
                Log.e(TAG,"xiaomi statistics record page end failed.");
            }
        }
    }
}
