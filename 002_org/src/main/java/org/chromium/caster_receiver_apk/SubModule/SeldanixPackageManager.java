/*
 * Connects the page's script calls to the Android package manager and to the system installer.
 * Both queries go through getInstalledPackageInfo, which turns an unknown package into null, so
 * the installed check and the info call share one lookup path. Launching and installing only hand
 * the work to the system, and they return false only when there is nothing to hand over: no launch
 * intent, or no file at the path.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.process_utils.PackageUtils;

import java.io.File;

import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TV's apps for the page (jPackageManager): is an app there, which version, start it, and
 * install an APK file through the system installer.
 */
public class SeldanixPackageManager {
    private static final String TAG = "SeldanixPackageManager";
    private Context mContext;

    public SeldanixPackageManager(Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public boolean isPackageInstalled(String package_name) {
        return getInstalledPackageInfo(package_name) != null;
    }

    // {"packageName","versionCode","versionName","appName"}, or "{}" when the app is not there
    @JavascriptInterface
    public String getPackageInfo(String package_name) {
        PackageInfo info = getInstalledPackageInfo(package_name);
        JSONObject result = new JSONObject();
        if (info != null) {
            try {
                result.put("packageName", info.packageName);
                result.put("versionCode", info.versionCode);
                result.put("versionName", info.versionName);
                result.put("appName", mContext.getPackageManager()
                        .getApplicationLabel(info.applicationInfo).toString());
            } catch (JSONException e) {
                Log.e(TAG, "getPackageInfo JSON error");
            }
        }
        return result.toString();
    }

    @JavascriptInterface
    public boolean launchApp(String package_name) {
        Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(package_name);
        if (intent == null) {
            Log.e(TAG, "launchApp(): no launch intent for " + package_name);
            return false;
        }
        // The context need not be an activity; Android refuses startActivity from a non-activity
        // context unless the intent asks for a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }

    // false when there is no such file
    @JavascriptInterface
    public boolean installApk(String apk_path) {
        // This checks only that a regular file exists at the path; whether it is a valid APK is
        // left to the installer.
        if (!new File(apk_path).isFile()) {
            Log.e(TAG, "installApk(): no file " + apk_path);
            return false;
        }
        // Returns true whenever the file exists and installNormal returns without throwing,
        // whatever the install's later outcome.
        PackageUtils.installNormal(mContext, apk_path);
        return true;
    }

    private PackageInfo getInstalledPackageInfo(String package_name) {
        try {
            // Flags 0 asks for the basic package info only; an unknown name throws
            // NameNotFoundException, which becomes null here.
            return mContext.getPackageManager().getPackageInfo(package_name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
