/*
 * Stand-in for the payment app's SDK (billing, com.seldanix.payment; no registry serves it): the
 * receiver of the pay page's result broadcast (extra "result"), which it hands to
 * SeldanixPaymentManager.
 */
package com.seldanix.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SeldanixPaymentResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SeldanixPaymentManager.deliverResult(intent.getStringExtra("result"));
    }
}
