/*
 * Runs at most one text-editing session at a time over the grouped pin "IM". The stored listener
 * is the session state. startIme sends the start command and stores the listener only if the send
 * went out. Phone messages then go to that listener until an action, a phone stop, stopIme or a
 * disconnect clears it. Every path that ends a session clears the field before calling the
 * listener, so a listener that starts a new session from inside its callback keeps it.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grouped pin "IM": lets the phone's keyboard edit a text on the TV. TV to phone
 * {"cmd":"start","text":..} / {"cmd":"stop"}; phone to TV {"cmd":"text","text":..,"start":n,"del":n}
 * and {"cmd":"action","code":n}, which ends the session.
 */
public class ImeReceiverPinDelegate extends CastLinkerReceiverGroupedPinDelegate {
    private static final String TAG = "ImeReceiverPinDelegate";

    public interface ImeListener {
        void onImeText(String text, int start_index, int to_del_cnt);
        void onImeAction(int action_code);
        void onImeStopped();
    }

    /**
     * Non-null exactly while a session runs; isImeWorking and onMessage read only this field.
     */
    private ImeListener mImeListener = null;

    public ImeReceiverPinDelegate(Context ctx) {
        super(ctx, "IM");
    }

    /**
     * False (and nothing sent) when no phone is connected.
     */
    public boolean startIme(String origin_text, ImeListener listener) {
        if (!isConnected()) {
            Log.i(TAG, "startIme(): phone not connected");
            return false;
        }
        try {
            JSONObject msg = new JSONObject();
            msg.put("cmd", "start");
            msg.put("text", origin_text == null ? "" : origin_text);
            // A failed send returns before the listener is stored, so no session starts.
            if (!sendMessageToSender(msg.toString())) return false;
        } catch (JSONException e) {
            Log.e(TAG, "startIme(): JSON error");
            return false;
        }
        // A second successful startIme replaces the earlier listener without calling its
        // onImeStopped.
        mImeListener = listener;
        return true;
    }

    public void stopIme() {
        if (mImeListener == null) return;
        mImeListener = null;
        // Ends the session quietly: the listener is cleared first and gets no onImeStopped call.
        sendMessageToSender("{\"cmd\":\"stop\"}");
    }

    public boolean isImeWorking() {
        return mImeListener != null;
    }

    @Override
    protected void onDisconnect() {
        endSession();
    }

    @Override
    protected void onMessage(String hot_msg) {
        // Read once into a local so the action branch can clear the field and still call the
        // listener afterwards.
        ImeListener listener = mImeListener;
        if (listener == null) {
            Log.i(TAG, "onMessage(): no IME session, msg=" + hot_msg);
            return;
        }
        try {
            JSONObject msg = new JSONObject(hot_msg);
            String cmd = msg.getString("cmd");
            if (cmd.equals("text")) {
                // start and del default to 0 when absent, so {"cmd":"text","text":"ab"} gives
                // onImeText("ab", 0, 0); a missing text throws and is only logged, and the session
                // continues.
                listener.onImeText(msg.getString("text"), msg.optInt("start", 0), msg.optInt("del", 0));
            } else if (cmd.equals("action")) {
                // Cleared before the callbacks, so a listener that calls startIme from onImeAction
                // or onImeStopped keeps the new session.
                mImeListener = null;
                listener.onImeAction(msg.getInt("code"));
                listener.onImeStopped();
            } else if (cmd.equals("stop")) {
                endSession();
            }
        } catch (JSONException e) {
            Log.e(TAG, "onMessage(): JSON error, msg=" + hot_msg);
        }
    }

    private void endSession() {
        ImeListener listener = mImeListener;
        mImeListener = null;
        if (listener != null) listener.onImeStopped();
    }
}
