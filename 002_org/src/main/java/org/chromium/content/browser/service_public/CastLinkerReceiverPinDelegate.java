/*
 * Holds one pair id and reaches the phone through the dispatcher that MessengerClient hands out
 * for its context. Attaching registers the pin with that dispatcher, and detaching unregisters it
 * and forgets the dispatcher. Sending goes through the dispatcher under the current pair id. The
 * empty onConnected, onDisconnect and onMessage hooks are there for subclasses to override.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.util.Log;

/**
 * A TV-side pin: one channel (pair id) to the phone, through the dispatcher of the client that has
 * the same context.
 */
public class CastLinkerReceiverPinDelegate {
    private static final String TAG = "CastLinkerReceiverPinDelegate";

    protected Context mContext;
    protected String mPairId;
    private CastLinkerReceiverDispatcher mDispatcher = null;
    /**
     * Package-private and never written in this class, so isConnected reports whatever other code
     * in the package stores here.
     */
    boolean mIsConnected = false;

    /**
     * A null pair id registers nothing until the subclass gives one (grouped pins).
     */
    public CastLinkerReceiverPinDelegate(Context ctx, String pair_id) {
        mContext = ctx;
        mPairId = pair_id;
        if (pair_id != null) attachToDispatcher();
    }

    void attachToDispatcher() {
        // A context with no client leaves mDispatcher null, so later sends return false instead of
        // throwing.
        mDispatcher = MessengerClient.getCastLinkerReceiverDispatcher(mContext);
        if (mDispatcher == null) {
            Log.e(TAG, "attachToDispatcher(): no client for the context, pair_id=" + mPairId);
            return;
        }
        mDispatcher.registerPin(this);
    }

    void detachFromDispatcher() {
        if (mDispatcher != null) mDispatcher.unregisterPin(this);
        // Cleared even when already null, so a second detach does nothing.
        mDispatcher = null;
    }

    public String getPairId() {
        return mPairId;
    }

    protected void onConnected() {}

    protected void onDisconnect() {}

    protected void onMessage(String hot_msg) {}

    /**
     * False when the pin has no dispatcher or the client has no service.
     */
    public boolean sendMessageToSender(String msg) {
        if (mDispatcher == null) {
            Log.e(TAG, "sendMessageToSender(): not attached, pair_id=" + mPairId);
            return false;
        }
        return mDispatcher.sendMessageToSender(mPairId, msg);
    }

    public boolean isConnected() {
        return mIsConnected;
    }
}
