/*
 * Receives JSON commands from the paired sender and turns each into a JavaScript call on the shown
 * page. Each message, such as {"cmd":1,"url":"x"}, is parsed for "cmd" and "url", and the matching
 * page function is run through ContentViewProxy. Connection events are only logged.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.seldanix.service_client.CastLinkerReceiverPin;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLocalResourceReceiver extends CastLinkerReceiverPin {

    private static final String TAG ="RemoteLocalResourceReceiver";

    // journey video and journey image commands sent to receiver
    public static final int CMD_ID_displayImage = 1;
    public static final int CMD_ID_displayVideo = 2;
    // journey image hide
    public static final int CMD_ID_hideImage = 3;
    // journey video hide
    public static final int CMD_ID_hideVideo = 4;

    /**
     * The same pair id string is passed to the superclass by RemoteLocalResourceSender.
     */
    private static final String mSocketPairId = "L_R_";

    private Context         mContext = null;
    private ContentViewProxy mContentViewProxy = null;
    private Handler         mMainThreadHandler = null;

    static final String COMMAND_ID = "cmd";

    public RemoteLocalResourceReceiver(Context ctx, ContentViewProxy content_view_proxy) {
        super(ctx, mSocketPairId);
        mContext = ctx;
        mContentViewProxy = content_view_proxy;
        mMainThreadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int type = msg.what;
            }
        };
    }

    @Override
    protected void onConnected() {
        Log.i(TAG,"onConnected");
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG,"onDisconnect");
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG,"onMessage msg="+hot_msg);
        parseAndSendLocalResourceCmd(hot_msg);
    }

    private void parseAndSendLocalResourceCmd(String hotMsg){
        // Stays 0 if parsing fails before "cmd" is read, and 0 matches no case, so a malformed
        // message runs no script.
        int cmd = 0;
        String url = null;
        try{
            JSONObject lr_json_obj = new JSONObject(hotMsg);
            cmd = lr_json_obj.getInt(COMMAND_ID);
            url = lr_json_obj.getString("url");
        }catch(JSONException e)
        {
            Log.e(TAG,"JSON error");
        }

        switch(cmd){
            // pass the received url to the web page through javascript
            case CMD_ID_displayImage:
                mContentViewProxy.evaluateJavaScript("receiveAndDisplayRemoteImage("+JSONObject.quote(url)+");");
                break;
            case CMD_ID_displayVideo:
                mContentViewProxy.evaluateJavaScript("receiveAndDisplayRemoteVideo("+JSONObject.quote(url)+");");
                break;
            case CMD_ID_hideImage:
                mContentViewProxy.evaluateJavaScript("hideRemoteImage();");
                break;
            case CMD_ID_hideVideo:
                mContentViewProxy.evaluateJavaScript("hideRemoteVideo();");
                break;
            default:
                break;
        }
    }
}
