/*
 * Stand-in for the payment app's SDK (billing, com.seldanix.payment; no registry serves it): hands
 * each payment result that SeldanixPaymentResultReceiver gets to the app's handler as a Message
 * with the Bundle {"type":1, "result":"ok"|"failed"|"expired"|"close"}.
 */
package com.seldanix.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class SeldanixPaymentManager {
    private static Handler sMessageHandler = null;

    public SeldanixPaymentManager(Context context) {
    }

    public void setMessageHandler(Handler handler) {
        sMessageHandler = handler;
    }

    static void deliverResult(String result) {
        if (sMessageHandler == null)
            return;
        Message msg = sMessageHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("type", 1);
        b.putString("result", result);
        msg.setData(b);
        sMessageHandler.sendMessage(msg);
    }
}
