/*
 * Shared constants for the messenger IPC. They cover the Message.what codes that separate requests
 * from replies, the activity lifecycle codes reported to the server, and the integer class ids
 * that route a bundle to its registered receiver. Two helpers wrap a single string in a Bundle and
 * read it back.
 */
package org.chromium.content.browser.service_public;

import android.os.Bundle;

public class ConstGlobal {
    /**
     * Used as Message.what. MessengerClient sends requests with 0 and replies with 1, and its
     * handler dispatches only on these two values; any other value is ignored.
     */
    public static final int MESSENGER_ID_REQUEST = 0;
    public static final int MESSENGER_ID_REPLY   = 1;

    /**
     * Kept as MessengerClient's activity state and sent as newState, oldState or curState in JSON.
     * The codes run in lifecycle order from 1 to 6.
     */
    public static interface ActivityState {
        public static final int CREATED     = 1;
        public static final int STARTED     = 2;
        public static final int RESUMED     = 3;
        public static final int PAUSED      = 4;
        public static final int STOPPED     = 5;
        public static final int DESTROYED   = 6;
    }

    /**
     * Stored under the "class" key of an IPC bundle. MessengerClient keeps at most one receiver
     * per id.
     */
    public static final int CLASS_ID_AppStoreMessengerDispatcher = 10;
    public static final int CLASS_ID_AppStoreBridgeReceiver      = 11;
    public static final int CLASS_ID_GameMessengerDispatcher     = 12;
    public static final int CLASS_ID_GameBridgeReceiver          = 13;
    public static final int CLASS_ID_Ci123MessengerDispatcher    = 14;
    public static final int CLASS_ID_Ci123BridgeReceiver         = 15;
    public static final int CLASS_ID_PaymentMessengerDispatcher  = 16;
    public static final int CLASS_ID_PaymentBridgeReceiver       = 17;
    public static final int CLASS_ID_ActivityLifeStatusClientSite= 61;
    public static final int CLASS_ID_LinkerControlServerSite     = 62;
    public static final int CLASS_ID_ActivityLifeStatusReceiver  = 63;
    public static final int CLASS_ID_ReceiverDispatcherClientSite= 71;
    public static final int CLASS_ID_ReceiverDispatcherServerSite= 72;
    public static final int CLASS_ID_DownloaderServerSite        = 82;
    public static final int CLASS_ID_SettingsServerSite          = 92;

    /**
     * The string goes under the key "msg_str", which SimpleUnpackString reads, so the two must
     * stay in step.
     */
    public static Bundle SimplePackString(String str_msg) {
        Bundle new_string_obj = new Bundle();
        new_string_obj.putString("msg_str", str_msg);
        return new_string_obj;
    }

    /**
     * Returns null when the bundle has no "msg_str" entry.
     */
    public static String SimpleUnpackString(Bundle msg_obj) {
        return msg_obj.getString("msg_str");
    }
}
