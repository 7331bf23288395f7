/*
 * Tracks the device's active network connection through one shared instance and runs queued
 * callbacks once a suitable connection appears. doInit builds that instance, which reads the
 * current state at once. onResume and onPause register and unregister a connectivity broadcast
 * receiver, and every broadcast reruns updateConnectionStatus. That method recomputes status and
 * link type, runs and drops each pending callback whose mobile rule is met, then runs every status
 * listener. isConnected, getLinkTypeName and the listener methods dereference the instance without
 * a check, so doInit must come first.
 */
package cn.seldanix.process_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

public class NetConnectionHelper {

    private static final String TAG = "NetConnectionHelper";

    private static NetConnectionHelper sInstance = null;
    private static final String CONDITION_ANY = "any";

    public static final String LINK_TYPE_NAME_WIFI = "wifi";
    public static final String LINK_TYPE_NAME_MOBILE = "mobile";
    public static final String LINK_TYPE_NAME_ETHERNET = "ethernet";
    public static final String LINK_TYPE_NAME_NONE = "none";

    /**
     * Static so that an onResume before doInit is remembered and the constructor can register the
     * receiver then; it starts true, so nothing is registered until onResume.
     */
    private static boolean sIsActivityPaused = true;

    private static int STATUS_NO_CONNECTION = 0;
    private static int STATUS_CONNECTED = 1;
    private static int STATUS_CONNECT_BUT_NO_INTERNET = 2;

    private Context mContext = null;

    private NetworkChangeReceiver mNetworkChangeReceiver = null;

    /**
     * Both this and mLinkTypeName are rewritten together on each updateConnectionStatus call and
     * are only read between updates.
     */
    private int mConnectStatus = STATUS_NO_CONNECTION;
    private String mLinkTypeName = LINK_TYPE_NAME_NONE;
    /**
     * Holds at most one entry per Runnable, because setConnectedCallback removes any older entry
     * before adding; an entry leaves the list when it runs or is unregistered.
     */
    private ArrayList<CallbackStruct> mConnectedCallbacks = new ArrayList<CallbackStruct>();
    /**
     * Compared by identity, never duplicated, and run on every status update, connected or not.
     */
    private ArrayList<Runnable> mNetStatusListeners = new ArrayList<Runnable>();

    private class CallbackStruct {
        public Runnable callback_ = null;
        /**
         * When false, the callback keeps waiting while the active link is mobile and runs only on
         * ethernet or wifi.
         */
        public boolean supportMobile_ = false;

        public CallbackStruct(Runnable callback, boolean support_mobile) {
            callback_ = callback;
            supportMobile_ = support_mobile;
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectionStatus();
        }
    }

    private NetConnectionHelper(Context ctx) {
        mContext = ctx;
        // Status is read before the receiver exists, so isConnected and getLinkTypeName are valid
        // straight after doInit.
        updateConnectionStatus();
        if (!sIsActivityPaused) {
            registerReceiver();
        }
    }

    public static void doInit(Context ctx) {
        if (sInstance == null) {
            sInstance = new NetConnectionHelper(ctx);
        }
    }

    public static boolean isConnected() {
        return sInstance.isConnectedInternal();
    }

    public static String getLinkTypeName() {
        return sInstance.mLinkTypeName;
    }

    public static void registerConnectedCallback(Runnable callback) {
        registerConnectedCallback(callback, false);
    }

    /**
     * If a suitable connection already exists, the callback runs synchronously on the caller's
     * thread and is not stored.
     */
    public static void registerConnectedCallback(Runnable callback, boolean support_mobile) {
        if (sInstance == null) {
            Log.e(TAG, "NOT inited on register");
        } else if (callback == null) {
            Log.e(TAG, "registerConnectedCallback(): callback is NULL");
        } else {
            sInstance.setConnectedCallback(callback, support_mobile);
        }
    }

    public static void unregisterConnectedCallbacks(Runnable callback) {
        if (sInstance == null) {
            Log.e(TAG, "NOT inited on unregister");
        } else if (callback == null) {
            Log.e(TAG, "unregisterConnectedCallbacks(): callback is NULL");
        } else {
            sInstance.unsetConnectedCallback(callback);
        }
    }

    public static void registerNetStatusListener(Runnable listener) {
        sInstance.changeNetStatusListener(listener, true);
    }

    public static void unregisterNetStatusListener(Runnable listener) {
        sInstance.changeNetStatusListener(listener, false);
    }

    public static void callWhenNetworkConnected(Runnable callback) {
        callWhenNetworkConnected(callback, false);
    }

    public static void callWhenNetworkConnected(Runnable callback, boolean support_mobile) {
        if (callback == null) {
            Log.e(TAG, "callWhenNetworkConnected(): callback is NULL");
        } else {
            registerConnectedCallback(callback, support_mobile);
        }
    }

    public static void onResume() {
        sIsActivityPaused = false;
        if (sInstance != null) {
            // registerReceiver ignores a second call, so repeated onResume calls never stack
            // receivers.
            sInstance.registerReceiver();
        }
    }

    public static void onPause() {
        sIsActivityPaused = true;
        if (sInstance != null) {
            sInstance.unregisterReceiver();
        }
    }

    private void setConnectedCallback(Runnable callback, boolean support_mobile) {
        // Example: connected on mobile with support_mobile false, the callback is queued; a later
        // switch to wifi makes updateConnectionStatus run it.
        if (isConnectedInternal() &&
                (support_mobile || !mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE))) {
            callback.run();
        } else {
            // Registering the same Runnable again replaces its old entry, so the newest
            // support_mobile flag wins.
            tryRemoveOldCallback(callback);
            mConnectedCallbacks.add(new CallbackStruct(callback, support_mobile));
        }
    }

    private void unsetConnectedCallback(Runnable callback) {
        tryRemoveOldCallback(callback);
    }

    /**
     * Adding a listener already present and removing one that is absent both do nothing.
     */
    private void changeNetStatusListener(Runnable listener, boolean is_add) {
        for (int i = 0; i < mNetStatusListeners.size(); ++i) {
            if (mNetStatusListeners.get(i) == listener) {
                if (!is_add) {
                    mNetStatusListeners.remove(i);
                }
                return;
            }
        }
        if (is_add) {
            mNetStatusListeners.add(listener);
        }
    }

    /**
     * Stops at the first match, which is enough given the one-entry-per-Runnable rule.
     */
    private void tryRemoveOldCallback(Runnable callback) {
        for (int i = 0; i < mConnectedCallbacks.size(); ++i) {
            if (mConnectedCallbacks.get(i).callback_ == callback) {
                mConnectedCallbacks.remove(i);
                break;
            }
        }
    }

    private void registerReceiver() {
        if (mNetworkChangeReceiver != null) {
            Log.i(TAG, "registerReceiver(): already registered");
        } else {
            IntentFilter intent_filter = new IntentFilter();
            intent_filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            // Only CONNECTIVITY_ACTION broadcasts reach the receiver, and each one triggers a full
            // status recompute.
            mContext.registerReceiver(mNetworkChangeReceiver, intent_filter);
        }
    }

    private void unregisterReceiver() {
        if (mNetworkChangeReceiver != null) {
            mContext.unregisterReceiver(mNetworkChangeReceiver);
            // Clearing the field lets a later registerReceiver create and register a fresh
            // receiver.
            mNetworkChangeReceiver = null;
        }
    }

    private void updateConnectionStatus() {
        ConnectivityManager connect_manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active_netinfo = connect_manager.getActiveNetworkInfo();
        if (active_netinfo != null && active_netinfo.isConnected()) {
            mConnectStatus = STATUS_CONNECTED;
            // Type names are compared case-insensitively, and any connected type other than
            // ethernet or mobile is reported as wifi.
            if (active_netinfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_ETHERNET)) {
                mLinkTypeName = LINK_TYPE_NAME_ETHERNET;
            } else if (active_netinfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_MOBILE)) {
                mLinkTypeName = LINK_TYPE_NAME_MOBILE;
            } else {
                mLinkTypeName = LINK_TYPE_NAME_WIFI;
            }
        } else {
            mConnectStatus = STATUS_NO_CONNECTION;
            mLinkTypeName = LINK_TYPE_NAME_NONE;
        }
        Log.i(TAG, "current net status: connected=" + isConnectedInternal() + " type_name=" + mLinkTypeName);

        // Walks backward so that removing index i does not shift the entries still to be visited.
        if (isConnectedInternal() && mConnectedCallbacks.size() > 0) {
            for (int i = mConnectedCallbacks.size() - 1; i >= 0; --i) {
                CallbackStruct callback_struct = mConnectedCallbacks.get(i);
                if (callback_struct.supportMobile_ || !mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE)) {
                    callback_struct.callback_.run();
                    mConnectedCallbacks.remove(i);
                }
            }
        }

        // Listeners also run after a disconnect, so they see both transitions.
        for (int i = 0; i < mNetStatusListeners.size(); ++i) {
            mNetStatusListeners.get(i).run();
        }
    }

    /**
     * Any status other than no connection counts as connected.
     */
    private boolean isConnectedInternal() {
        return (mConnectStatus != STATUS_NO_CONNECTION);
    }
}
