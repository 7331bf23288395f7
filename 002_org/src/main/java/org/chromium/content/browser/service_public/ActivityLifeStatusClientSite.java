/*
 * Answers the service's status queries for one activity and forwards its life events over a
 * MessengerClient that is set after construction. Incoming commands arrive in OnAsyncIpcMessage.
 * Outgoing ones go through sendToServer, which logs and drops them while no client is set. The
 * ready answer depends on two flags: without a requested delay it is always true; with one it
 * stays false until notifyActivityReady, which also sends the answer without being asked.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Class 61, the client half of the service's activity status (class 63). From the service: 21 asks
 * for the ready-to-cast status, 22 force-closes the activity. To the service: 21 with boolean
 * "status", 22 the activity is switching / closing.
 */
public class ActivityLifeStatusClientSite implements MessengerClient.AsyncIpcMessageReceiver {
    private static final String TAG = "ActivityLifeStatusClientSite";

    /**
     * Incoming and outgoing commands reuse the numbers 21 and 22; the CMD_S_ names are the ones
     * sent to the service.
     */
    public static final int CMD_report_ready_status = 21;
    public static final int CMD_force_close         = 22;
    public static final int CMD_S_ready_status      = 21;
    public static final int CMD_S_activity_switching= 22;

    public interface ForceCloseListener {
        /**
         * True when the app closes itself; false lets the site finish the activity.
         */
        boolean onForceClose();
    }

    private Context mContext;
    private MessengerClient mMessengerClient = null;
    private boolean mReadyStatusDelayed = false;
    private boolean mIsReady = false;
    private ForceCloseListener mForceCloseListener = null;

    public ActivityLifeStatusClientSite(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void SetMessengerClient(MessengerClient messenger_client) {
        mMessengerClient = messenger_client;
    }

    @Override
    public void OnAsyncIpcMessage(Bundle ipc_obj) {
        // A bundle without "cmd" falls back to MessengerClient.CMD_ID_invalid.
        int cmd = ipc_obj.getInt("cmd", MessengerClient.CMD_ID_invalid);
        if (cmd == CMD_report_ready_status) {
            reportReadyStatus();
        } else if (cmd == CMD_force_close) {
            Log.i(TAG, "OnAsyncIpcMessage(): force close");
            // A listener that returns true takes over the close entirely. With no listener, or a
            // false return, the activity is finished here, and a context that is not an activity
            // stays open.
            boolean handled = mForceCloseListener != null && mForceCloseListener.onForceClose();
            if (!handled && mContext instanceof Activity) {
                ((Activity) mContext).finish();
            }
        } else {
            Log.e(TAG, "OnAsyncIpcMessage(): unknown cmd=" + cmd);
        }
    }

    public void setForceCloseListener(ForceCloseListener listener) {
        mForceCloseListener = listener;
    }

    /**
     * The activity tells readiness itself later (notifyActivityReady); until then it is not ready.
     */
    public void setReadyStatusDelayed() {
        // Must be called before the service's first query, or that query is answered true.
        mReadyStatusDelayed = true;
    }

    public void notifyActivityReady() {
        mIsReady = true;
        reportReadyStatus();
    }

    public void indicateActivitySwitching() {
        sendToServer(CMD_S_activity_switching, null);
    }

    private void reportReadyStatus() {
        Bundle params = new Bundle();
        // Not delayed gives true; delayed and not yet ready gives false; delayed and ready gives
        // true.
        params.putBoolean("status", !mReadyStatusDelayed || mIsReady);
        sendToServer(CMD_S_ready_status, params);
    }

    private void sendToServer(int cmd, Bundle params) {
        if (mMessengerClient == null) {
            Log.e(TAG, "sendToServer(): service not connected, cmd=" + cmd);
            return;
        }
        // Every message goes to the service's ActivityLifeStatusReceiver class with the command
        // and the optional params; a null params bundle is passed on as it is.
        mMessengerClient.SendIpcMessage(MessengerClient.TRACK_ID_no_check, MessengerClient.buildIpcBundle(
                ConstGlobal.CLASS_ID_ActivityLifeStatusReceiver, cmd, params));
    }
}
