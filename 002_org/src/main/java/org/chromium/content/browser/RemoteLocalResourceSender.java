/*
 * Sends local resource commands to the paired receiver as raw JSON strings and forwards
 * disconnection to an optional listener. The superclass, given the shared pair id, carries the
 * messages; callers pass text such as {"cmd":1,"url":"..."} that the receiver parses. Incoming
 * messages are only logged.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.util.Log;

import com.seldanix.service_phone.CastLinkerSenderPin;

public class RemoteLocalResourceSender extends CastLinkerSenderPin {

    private static final String TAG ="RemoteLocalResourceSender";

    // journey video and journey image commands sent to receiver
    public static final int CMD_ID_displayImage = 1;
    public static final int CMD_ID_displayVideo = 2;
    // journey image hide
    public static final int CMD_ID_hideImage = 3;
    // journey video hide
    public static final int CMD_ID_hideVideo = 4;

    /**
     * Must match the pair id used by RemoteLocalResourceReceiver.
     */
    private static final String mSocketPairId = "L_R_";

    private Context         mContext = null;
    private int             mConnectToken = -1;
    private EventListener mEventListener = null;

    public RemoteLocalResourceSender(Context ctx) {
        super(ctx, mSocketPairId);
        mContext = ctx;
    }

    @Override
    protected void onConnected() {
        Log.i(TAG,"onConnected");
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG,"onDisconnect");
        // With no listener registered, a disconnect is only logged.
        if(mEventListener!=null){
            mEventListener.onServerDisconnected();
        }
    }

    @Override
    protected void onMessage(String hot_msg) {
        Log.i(TAG,"onMessage msg="+hot_msg);
    }

    /**
     * The string is passed on unchanged; the receiver expects an integer "cmd" and a "url" string.
     */
    public void SendLocalResourceCmd(String lr_json) {
        sendMessageToReceiver(lr_json);
    }

    public boolean IsConnected(){
        return isConnected();
    }

    /**
     * Replaces any earlier listener; passing null stops disconnect notifications.
     */
    public void RegisterEventListener(EventListener listener) {
        mEventListener = listener;
    }

    //--------------------interface--------------------------------------------

    /**
     * Listener for status, time progress and disconnection events.
     */
    public interface EventListener {
        void onStatusChanged(int status);
        void onTimeProgressEvent(String progressMillis);
        /**
         * The only listener method this class invokes, from onDisconnect.
         */
        void onServerDisconnected();
    }

}
