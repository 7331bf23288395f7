/*
 * Stand-in for the payment app (billing, com.seldanix.payment; no registry serves it): the pay
 * page. There is no billing here: every payment is answered unpaid ("failed") to the app's result
 * broadcast (action = the "appkey" extra) and the page closes.
 */
package com.seldanix.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PayActivity extends Activity {
    private static final String TAG = "PayActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appkey = getIntent().getStringExtra("appkey");
        Log.i(TAG, "payment of " + getIntent().getIntExtra("cnyamount", 0) + " for " + appkey
                + ": unpaid");
        if (appkey != null && !appkey.isEmpty()) {
            Intent result = new Intent(appkey);
            result.putExtra("result", "failed");
            sendBroadcast(result);
        }
        finish();
    }
}
