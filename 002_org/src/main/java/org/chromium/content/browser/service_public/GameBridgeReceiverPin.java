/*
 * A receiver pin in the "GB" group that reports content state to the sender as JSON strings. Each
 * outgoing message carries an event name, the content id, the control page URL and config, and the
 * current status string. Connecting sends content_started, notifyContentResume sends
 * content_resume, and changeControlPage sends page_change. notifyContentPaused only updates the
 * status field, so a pause reaches the sender only inside a later page_change or content_started
 * message. Incoming messages and disconnects are only logged.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GameBridgeReceiverPin extends CastLinkerReceiverGroupedPinDelegate {
    private String mContentId;
    private Context mContext;
    /**
     * May be null from the constructor. While it stays null, content_started and content_resume
     * are not sent; a non-null page given to changeControlPage enables them.
     */
    SeldaNixTvBridge.ControlPageSetting mControlPageSetting = null;
    /**
     * Either "resumed" or "paused". It starts as "resumed" and is sent as content_status in every
     * message.
     */
    private String mActivityStatus = "resumed";

    private static final String TAG = "GameBridgeReceiverPin";
    /**
     * Static so it can be passed to the super constructor, which means every instance uses the
     * same group id.
     */
    private static String mGroupPairId = "GB";

    public GameBridgeReceiverPin(Context ctx, String content_id, SeldaNixTvBridge.ControlPageSetting setting) {
        super(ctx, mGroupPairId);
        mContext = ctx;
        mContentId = content_id;
        mControlPageSetting = setting;
    }

    /**
     * Connecting triggers the content_started announcement, so a page setting must already be
     * present or the sender gets nothing.
     */
    protected void onConnected() {
        Log.i(TAG, "onConnected");

        notifyContentStarted();
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG, "onMessage" + " msg=" + hot_msg);
    }

    /**
     * The status is set before the null check, so the field changes even when no message goes out.
     */
    public void notifyContentResume(){
        mActivityStatus = "resumed";
        if (mControlPageSetting == null) {
            Log.e(TAG, "notifyContentResume(): setting is null");
        }else{
            try {
                JSONObject message_to_sender = new JSONObject();
                message_to_sender.put("event", "content_resume");
                message_to_sender.put("content_id", mContentId);
                message_to_sender.put("control_page", mControlPageSetting.getUrl());
                message_to_sender.put("page_config", mControlPageSetting.getConfig());
                message_to_sender.put("content_status", mActivityStatus);
                Log.i(TAG, "notifyContentResume(): prepare JSON done");
                sendMessageToSender(message_to_sender.toString());
            } catch (JSONException e) {
                Log.e(TAG, "notifyContentResume(): JSON error");
            }
        }
    }

    public void notifyContentPaused(){
        // No message is sent here; the new status only travels with the next message built by
        // another method.
        mActivityStatus = "paused";
    }

    public void changeControlPage(SeldaNixTvBridge.ControlPageSetting setting) {
        if (setting == null) {
            Log.e(TAG, "changeControlPages(): setting is null");
        }else{
            // The new setting is stored before the JSON is built, so it is kept even if building
            // the message fails.
            mControlPageSetting = setting;
            try {
                JSONObject message_to_sender = new JSONObject();
                message_to_sender.put("event", "page_change");
                message_to_sender.put("content_id", mContentId);
                message_to_sender.put("control_page", mControlPageSetting.getUrl());
                message_to_sender.put("page_config", mControlPageSetting.getConfig());
                message_to_sender.put("content_status", mActivityStatus);
                Log.i(TAG, "notifyContentStart(): prepare JSON done");
                sendMessageToSender(message_to_sender.toString());
            } catch (JSONException e) {
                Log.e(TAG, "notifyContentStart(): JSON error");
            }
        }
    }

    private void notifyContentStarted() {
        if (mControlPageSetting == null) {
            Log.e(TAG, "notifyContentStart(): setting is null");
        }else{
            try {
                JSONObject message_to_sender = new JSONObject();
                message_to_sender.put("event", "content_started");
                message_to_sender.put("content_id", mContentId);
                message_to_sender.put("control_page", mControlPageSetting.getUrl());
                message_to_sender.put("page_config", mControlPageSetting.getConfig());
                message_to_sender.put("content_status", mActivityStatus);
                Log.i(TAG, "notifyContentStart(): prepare JSON done");
                sendMessageToSender(message_to_sender.toString());
            } catch (JSONException e) {
                Log.e(TAG, "notifyContentStart(): JSON error");
            }
        }

    }
}
