/*
 * Base for a handler of numbered queries, commands and messages. Subclasses implement the on*
 * methods, and callers go through the post* wrappers, which log any exception a handler throws and
 * turn it into RET_EXCEPTION, so a caller only ever gets an int code. onMessage returns nothing,
 * so postMessage reports RET_OK whenever it returns normally. Two static helpers convert arrays to
 * and from JSON to carry arguments.
 */
package cn.seldanix.dyload_common.control_manager;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One side (launcher, booter or core) of the control manager: queries fill the caller's
 * JSONObject under "retval", commands and messages carry their arguments in a JSONObject.
 * post* returns 0 when the code was handled.
 */
public abstract class ControlManagerProcessor {
    private static final String TAG = "ControlManagerProcessor";

    public static final int RET_OK = 0;
    /**
     * Handlers return this through unprocessed() for codes they don't know, and postQuery and
     * postCommand pass it on unchanged.
     */
    public static final int RET_UNPROCESSED = -1;
    public static final int RET_EXCEPTION = -2;

    public abstract int onQuery(int querycode, JSONObject result) throws JSONException;
    public abstract int onCommand(int cmdcode, JSONObject command) throws JSONException;
    public abstract void onMessage(int msgcode, JSONObject message) throws JSONException;

    public int postQuery(int querycode, JSONObject result) {
        try {
            return onQuery(querycode, result);
        } catch (Exception e) {
            Log.e(TAG, "postQuery(" + querycode + ") failed: " + e);
            return RET_EXCEPTION;
        }
    }

    public int postCommand(int cmdcode, JSONObject command) {
        try {
            return onCommand(cmdcode, command);
        } catch (Exception e) {
            Log.e(TAG, "postCommand(" + cmdcode + ") failed: " + e);
            return RET_EXCEPTION;
        }
    }

    public int postMessage(int msgcode, JSONObject message) {
        try {
            onMessage(msgcode, message);
            return RET_OK;
        } catch (Exception e) {
            Log.e(TAG, "postMessage(" + msgcode + ") failed: " + e);
            return RET_EXCEPTION;
        }
    }

    /**
     * Logs a code that this side does not handle and marks it in the object.
     */
    protected int unprocessed(String where, int code, JSONObject obj) {
        Log.w(TAG, where + ": unprocessed code " + code);
        // obj may be null when a call carries no object. A failed put is ignored, so marking a
        // code never raises an exception.
        if (obj != null) {
            try {
                obj.put("unprocessed", code);
            } catch (JSONException e) {
            }
        }
        return RET_UNPROCESSED;
    }

    public static JSONArray convArrayToJSONArray(Object[] array) {
        JSONArray json = new JSONArray();
        for (Object item : array) {
            // Order is kept, so index i of the array becomes index i of the JSON array.
            json.put(item);
        }
        return json;
    }

    /**
     * A JSON array of numbers gives an Integer[], any other a String[].
     */
    public static Object[] convJSONArrayToArray(JSONArray json) throws JSONException {
        // An empty array starts as non-numeric and so gives an empty String[]. For example, [1,
        // 2.5] is all Number and gives Integer[]{1, 2} because getInt truncates 2.5, while [1,
        // "a"] gives String[]{"1", "a"}.
        boolean numbers = json.length() > 0;
        for (int i = 0; i < json.length(); i++) {
            if (!(json.get(i) instanceof Number)) {
                numbers = false;
            }
        }
        if (numbers) {
            Integer[] array = new Integer[json.length()];
            for (int i = 0; i < array.length; i++) {
                array[i] = json.getInt(i);
            }
            return array;
        }
        String[] array = new String[json.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = json.getString(i);
        }
        return array;
    }
}
