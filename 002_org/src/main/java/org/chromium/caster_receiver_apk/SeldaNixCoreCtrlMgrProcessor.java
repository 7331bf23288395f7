/*
 * Handles control-manager queries, commands and messages by logging each incoming code and JSON
 * object, handing both to the base class's unprocessed() under a label naming the caller, then
 * logging the object again. The first two methods return whatever code unprocessed() gives;
 * onMessage has no result to return. A null object is still passed on; only the log text swaps in
 * "null" for it.
 */
package org.chromium.caster_receiver_apk;

import android.util.Log;

import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class SeldaNixCoreCtrlMgrProcessor extends ControlManagerProcessor {

    private final static String TAG = "SeldaNixCoreCtrlMgrProcessor";

    public SeldaNixCoreCtrlMgrProcessor () {
    }

    public int onQuery(int querycode, JSONObject result) throws JSONException {
        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onQuery(" +
                querycode + ", " +
                (result != null ? result.toString() : "null") + ")"
                );
        int code;
        // The code from the base-class helper is returned unchanged, so any status the caller sees
        // comes from there.
        code = unprocessed("SeldaNixCoreCtrlMgrProcessor.onQuery", querycode, result);

        // Logs the same object again after the call, so anything the call put into it shows up
        // here.
        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onQuery() result:" +
                (result != null ? result.toString() : "null")
                );
        return code;
    }

    public int onCommand(int cmdcode, JSONObject command) throws JSONException {
        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onCommand(" +
                cmdcode + ", " +
                (command != null ? command.toString() : "null") + ")"
                );
        int code;
        code = unprocessed("SeldaNixCoreCtrlMgrProcessor.onCommand", cmdcode, command);

        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onQuery() result:" +
                (command != null ? command.toString() : "null")
                );
        return code;
    }

    public void onMessage(int msgcode, JSONObject message) throws JSONException {
        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onMessage(" +
                msgcode + ", " +
                (message != null ? message.toString() : "null") + ")"
                );
        // The code from unprocessed() is dropped because this callback returns nothing.
        unprocessed("SeldaNixCoreCtrlMgrProcessor.onMessage", msgcode, message);

        Log.d(TAG, "SeldaNixCoreCtrlMgrProcessor.onQuery() result:" +
                (message != null ? message.toString() : "null")
                );
    }
}
