/*
 * Lets other code wait for a package to be installed or replaced, then run a callback, or drop the
 * wait after a timeout. The constructor registers a receiver for package added and replaced
 * broadcasts and claims the shared instance that setLogger() forwards to. Pending waits live in a
 * map keyed by package name, each paired with its timeout runnable, and are changed through
 * mMainThreadHandler. The receiver removes and runs a wait only when the event's package also has
 * a launcher activity. onTearDown() unregisters the receiver and frees the shared slot.
 */
package com.seldanix.service_server_core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ApkInstallStatusLogger can catch apk install/reinstall/update messages
 * and do a registered callback function.
 *
 * Useage:
 *  ApkInstallStatusLogger.setLogger(package_name, timeout, callback);
 *
 * Only once of callback will be done, then the logger will be erased.
 * Register callback again will replace previous one.
 */
public class ApkInstallStatusLogger {
    private static final String TAG = "ApkInstallStatusLogger";

    private Context mContext = null;
    private PackageManager mPackageManager;
    private ApkChangeReceiver mApkChangeReceiver = null;
    private HashMap<String, Logger> mLoggers =
            new HashMap<String, Logger>();

    private static ApkInstallStatusLogger mInstance = null;
    public ApkInstallStatusLogger(Context context) {
        mContext = context;
        // new Handler() binds to the constructing thread's Looper, so that thread needs one. The
        // receiver is registered without a handler and so runs on the main thread; constructing on
        // the main thread keeps every map access on one thread.
        mMainThreadHandler = new Handler();
        mPackageManager = mContext.getPackageManager();
        // The receiver is registered even when another instance already holds the shared slot, but
        // setLogger() only reaches the first one.
        registerReceiver();

        /* only one instance is allowed */
        if (mInstance == null) {
            mInstance = this;
            
        } else {
            Log.e(TAG, "ApkInstallStatusLogger(): initial twice");
        }
        Log.i(TAG, "ApkInstallStatusLogger(): created");
    }

    /**
     * Frees the shared slot only when this instance owns it, so tearing down a second instance
     * leaves the first reachable.
     */
    public void onTearDown() {
        unregisterReceiver();
        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * timeout goes to postDelayed, so it is in milliseconds. Calling again for the same package
     * cancels the earlier timeout and replaces the callback, so only the newest callback can run.
     */
    public static void setLogger(
            String package_name,
            int timeout,
            Runnable callback) {
        Log.i(TAG, "setLogger(): package name=" + package_name);

        if (mInstance != null) {
            mInstance.setLoggerInternal(package_name, timeout, callback);
        } else {
            Log.e(TAG, "setLogger(): not initialized...");
        }
    }

    Handler mMainThreadHandler = null;
    private void setLoggerInternal(
            final String package_name,
            final int timeout,
            final Runnable callback) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger prev = mLoggers.get(package_name);
                if (prev != null) {
                    mMainThreadHandler.removeCallbacks(prev.timeoutFunc);
                }

                Runnable timeout_func = new Runnable() {
                    @Override
                    public void run() {
                        mLoggers.remove(package_name);
                    }
                };
                // With timeout 30000, the wait is removed 30 s later unless a matching install
                // event has already taken it out.
                mMainThreadHandler.postDelayed(timeout_func, timeout);

                mLoggers.put(package_name,
                        new Logger(callback, timeout_func));
            }
        });
    }

    private class ApkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the package query while nothing is waiting.
            if (!mLoggers.isEmpty()) {
                Log.i(TAG, "ApkChangeReceiver(): detect apk changed action=" + intent.getAction());
                ArrayList<String> apk_list = getInstalledAppList();
                // The package comes from the package: URI, e.g. package:com.example.app yields
                // com.example.app. An intent without data gives null, which matches no key.
                String changed_package = (intent.getData() != null)
                        ? intent.getData().getSchemeSpecificPart() : null;

                if (apk_list.size() > 0) {
                    Object[] logger_package_name_list = mLoggers.keySet().toArray();

                    // Walks a snapshot array of the keys, so entries can be removed from the map
                    // inside the loop. A package without a launcher entry keeps waiting until its
                    // timeout.
                    for (int index = logger_package_name_list.length - 1;
                            index >= 0;
                            --index) {
                        if (logger_package_name_list[index].equals(changed_package)
                                && apk_list.contains(logger_package_name_list[index])) {
                            Log.i(TAG, "ApkChangeReceiver():"
                                    + " found waiting item, package name="
                                    + logger_package_name_list[index]);
                            Logger item = mLoggers.remove(logger_package_name_list[index]);
                            // The timeout is cancelled before the callback runs, so each wait
                            // fires at most once.
                            mMainThreadHandler.removeCallbacks(item.timeoutFunc);
                            item.callback.run();
                        }
                    }
                }
            }
        }
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        mApkChangeReceiver = new ApkChangeReceiver();
        mContext.registerReceiver(mApkChangeReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        if(mApkChangeReceiver != null){
            mContext.unregisterReceiver(mApkChangeReceiver);
        }
    }

    /**
     * Collects the packages of all MAIN/LAUNCHER activities. A package with several such
     * activities appears more than once, which does not affect the contains() check.
     */
    private ArrayList<String> getInstalledAppList() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolve_info_list = mPackageManager.queryIntentActivities(mainIntent, 0);
        ArrayList<String> package_list = new ArrayList<String>();

        for (int i = 0; i < resolve_info_list.size(); ++i) {
            ResolveInfo resolve_info = resolve_info_list.get(i);
            String package_name = resolve_info.activityInfo.packageName;

            package_list.add(package_name);
        }

        return package_list;
    }

    /**
     * Pairs a callback with its timeout runnable so that either the receiver or a replacing
     * setLogger() call can cancel the timeout.
     */
    private static class Logger {
        public Logger(Runnable c, Runnable t) {
            callback = c;
            timeoutFunc = t;
        }
        public Runnable callback;
        public Runnable timeoutFunc;
    };
};
