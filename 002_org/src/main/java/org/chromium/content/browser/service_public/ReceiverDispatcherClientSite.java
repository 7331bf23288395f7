/*
 * Routes IPC bundles between the service and the pins of this process, keyed by pair id. Connect
 * and disconnect commands reach every pin and then the single phone event listener. Phone messages
 * go to the pin whose pair id matches, and sensor events go to the listener. Outgoing pin messages
 * and bridge commands all pass through sendToServer, which needs a connected MessengerClient. Pins
 * registered before a client is set are kept and announced when SetMessengerClient receives one.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Class 71, the client half of the pin dispatcher. From the service (class 71): phone connected /
 * disconnected, a phone message for a pin, a sensor event. To the service (class 72): register a
 * pin's pair id, a message to the phone, and the bridge's own commands.
 */
public class ReceiverDispatcherClientSite implements MessengerClient.AsyncIpcMessageReceiver,
        CastLinkerReceiverDispatcher {
    private static final String TAG = "ReceiverDispatcherClientSite";

    // class 71 commands (service -> client)
    public static final int CMD_phone_connected    = 1;
    public static final int CMD_phone_disconnected = 2;
    public static final int CMD_phone_message      = 3;
    public static final int CMD_sensor_event       = 4;
    // class 72 commands (client -> service)
    public static final int CMD_S_register_pin         = 1;
    public static final int CMD_S_send_to_phone        = 2;
    public static final int CMD_S_set_keyboard_flag    = 3;
    public static final int CMD_S_set_touch_flag       = 4;
    public static final int CMD_S_show_phone_introduce = 5;
    public static final int CMD_S_hide_phone_introduce = 6;
    public static final int CMD_S_switching_to_main_game = 7;

    private Context mContext;
    private MessengerClient mMessengerClient = null;
    /**
     * One pin per pair id; registering another pin under the same id replaces the first in this
     * map.
     */
    private Map<String, CastLinkerReceiverPinDelegate> mPins =
            new HashMap<String, CastLinkerReceiverPinDelegate>();
    /**
     * Last phone state reported by the service; copied into each pin's mIsConnected on
     * registration and on every connect or disconnect.
     */
    private boolean mIsPhoneConnected = false;
    private PhoneEventListener mPhoneEventListener = null;

    public ReceiverDispatcherClientSite(Context ctx) {
        mContext = ctx;
    }

    /**
     * A new client (service connected) hears of every pin again; without the service the phone is
     * out of reach until the service tells of it again.
     */
    @Override
    public void SetMessengerClient(MessengerClient messenger_client) {
        mMessengerClient = messenger_client;
        if (messenger_client == null) {
            mIsPhoneConnected = false;
            // Only the flags are cleared on this path; no pin gets an onDisconnect call and the
            // phone event listener is not told.
            for (CastLinkerReceiverPinDelegate pin : mPins.values()) pin.mIsConnected = false;
            return;
        }
        // Sends a register command for every pair id held, including pins registered while no
        // client was set.
        for (String pair_id : mPins.keySet()) {
            sendRegisterPin(pair_id);
        }
    }

    @Override
    public void OnAsyncIpcMessage(Bundle ipc_obj) {
        int cmd = ipc_obj.getInt("cmd", MessengerClient.CMD_ID_invalid);
        Bundle params = ipc_obj.getBundle("params");
        if (cmd == CMD_phone_connected) {
            mIsPhoneConnected = true;
            // Loops over a snapshot array, so a pin's onConnected can register or unregister pins
            // without disturbing iteration of the map.
            for (CastLinkerReceiverPinDelegate pin : mPins.values().toArray(new CastLinkerReceiverPinDelegate[0])) {
                pin.mIsConnected = true;
                pin.onConnected();
            }
            if (mPhoneEventListener != null) mPhoneEventListener.onPhoneConnected();
        } else if (cmd == CMD_phone_disconnected) {
            mIsPhoneConnected = false;
            for (CastLinkerReceiverPinDelegate pin : mPins.values().toArray(new CastLinkerReceiverPinDelegate[0])) {
                pin.mIsConnected = false;
                pin.onDisconnect();
            }
            if (mPhoneEventListener != null) mPhoneEventListener.onPhoneDisconnected();
        } else if (cmd == CMD_phone_message && params != null) {
            CastLinkerReceiverPinDelegate pin = mPins.get(params.getString("pair_id"));
            if (pin != null) {
                pin.onMessage(ConstGlobal.SimpleUnpackString(params));
            } else {
                Log.e(TAG, "OnAsyncIpcMessage(): no pin for pair_id=" + params.getString("pair_id"));
            }
        } else if (cmd == CMD_sensor_event && params != null) {
            if (mPhoneEventListener != null) {
                mPhoneEventListener.onSensorEvent(params.getInt("type"), params.getLong("timestamp"),
                        params.getFloatArray("values"));
            }
        } else {
            Log.e(TAG, "OnAsyncIpcMessage(): unknown cmd=" + cmd);
        }
    }

    @Override
    public void registerPin(CastLinkerReceiverPinDelegate pin) {
        mPins.put(pin.getPairId(), pin);
        // A pin registered while the phone is already connected gets the flag set to true but no
        // onConnected call.
        pin.mIsConnected = mIsPhoneConnected;
        if (mMessengerClient != null) sendRegisterPin(pin.getPairId());
    }

    @Override
    public void unregisterPin(CastLinkerReceiverPinDelegate pin) {
        // Removes only if this exact instance still holds the pair id, so unregistering a pin that
        // was replaced leaves its successor registered.
        if (mPins.get(pin.getPairId()) == pin) mPins.remove(pin.getPairId());
    }

    @Override
    public boolean sendMessageToSender(String pair_id, String msg) {
        // Packs the text with ConstGlobal.SimplePackString and adds pair_id beside it, mirroring
        // how incoming phone messages carry a pair_id next to packed text.
        Bundle params = ConstGlobal.SimplePackString(msg);
        params.putString("pair_id", pair_id);
        return sendToServer(CMD_S_send_to_phone, params);
    }

    @Override
    public boolean isPhoneConnected() {
        return mIsPhoneConnected;
    }

    @Override
    public void setPhoneEventListener(PhoneEventListener listener) {
        mPhoneEventListener = listener;
    }

    /**
     * False when the service is not connected.
     */
    public boolean sendToServer(int cmd, Bundle params) {
        // Both a set client and a live connection are required. On success the bundle goes
        // untracked to the server-side dispatcher class, and true means only that it was handed to
        // SendIpcMessage.
        if (mMessengerClient == null || !mMessengerClient.IsConnected()) {
            Log.e(TAG, "sendToServer(): service not connected, cmd=" + cmd);
            return false;
        }
        mMessengerClient.SendIpcMessage(MessengerClient.TRACK_ID_no_check, MessengerClient.buildIpcBundle(
                ConstGlobal.CLASS_ID_ReceiverDispatcherServerSite, cmd, params));
        return true;
    }

    private void sendRegisterPin(String pair_id) {
        Bundle params = new Bundle();
        params.putString("pair_id", pair_id);
        sendToServer(CMD_S_register_pin, params);
    }
}
