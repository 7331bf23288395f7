/*
 * Runs a page's payment through PayActivity and reports the outcome back to the page. startPay
 * converts the yuan amount to fen, registers a result receiver filtered on the app id, and
 * launches the activity on the main thread, logging the launch. The payment manager delivers
 * results to mHandler, which records and logs them and calls the page's payResult. processBackKey
 * ends the flow on BACK and sends "cancel" if no result came. mIsPayActivityExist and mResult are
 * the state these paths share.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.seldanix.payment.PayActivity;
import com.seldanix.payment.SeldanixPaymentConfig;
import com.seldanix.payment.SeldanixPaymentManager;
import com.seldanix.payment.SeldanixPaymentResultReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.userlog.UserLog;

/**
 * A page's payment: starts the payment app's PayActivity, hears its result (a broadcast whose
 * action is the paying app's id, through SeldanixPaymentManager: ok / failed / expired / close)
 * and hands it to the page's payResult(); BACK while the payment is open cancels it.
 */
public class PaymentHelper {
    private static final String TAG = "PaymentHelper";

    private TvMainActivity mTvMainActivity;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private SeldanixPaymentResultReceiver mPaymentResultReceiver = null;
    private SeldanixPaymentManager mPaymentManager = null;
    /**
     * True from launch until BACK is handled; only while it is true does processBackKey take the
     * key.
     */
    private boolean mIsPayActivityExist = false;
    private String mPaymentCnyAmount = "";
    private String mThirdPartyAppID = "";
    /**
     * Last recognised result. Empty means none has come yet, which BACK turns into cancel.
     */
    private String mResult = "";

    public PaymentHelper(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
        mPaymentManager = new SeldanixPaymentManager(tv_main_activity.getApplicationContext());
        // mHandler is a field initialiser, so it is already set when this constructor body runs,
        // even though it is declared further down.
        mPaymentManager.setMessageHandler(mHandler);
    }

    // app_id: the paying app's id; cny_amount: yuan, "12" or "0.5"; goods_desc: what is bought
    public void startPay(final String app_id, final String cny_amount, final String goods_desc) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = mTvMainActivity.getActualActivity();
                int cny_amount_fen;
                // An amount with a point goes through float and is rounded to fen, so "0.5" gives
                // 50. A whole amount is multiplied, so "12" gives 1200. Text that is not a number
                // throws inside the posted runnable, and nothing is launched.
                if (cny_amount.contains(".")) {
                    cny_amount_fen = Math.round(Float.parseFloat(cny_amount) * 100);
                } else {
                    cny_amount_fen = Integer.parseInt(cny_amount) * 100;
                }
                Intent intent = new Intent(context, PayActivity.class);
                intent.putExtra("appkey", app_id);
                intent.putExtra("appsecret", app_id);
                intent.putExtra("gooddesc", goods_desc);
                intent.putExtra("recharge_type", "direct_recharge");
                intent.putExtra("serialnumber", generateSerialNumber());
                intent.putExtra("cnyamount", cny_amount_fen);
                intent.putExtra("userid", getUserId());
                intent.putExtra("token", "");
                intent.putExtra("recharge_url", "");
                // Stored before the receiver is registered, because its filter uses
                // mThirdPartyAppID. mResult is cleared so an earlier payment's result is not taken
                // for this one.
                mThirdPartyAppID = app_id;
                mPaymentCnyAmount = String.valueOf(cny_amount_fen);
                mResult = "";
                registerPaymentResultReceiver();
                UserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0,
                        mPaymentCnyAmount, mThirdPartyAppID, SeldanixPaymentConfig.USER_ACTION_LAUNCH_PAYMENT_THIRDPARTY_WEBAPP, true);
                // Set before the launch, so a BACK right afterwards still counts as leaving the
                // payment.
                mIsPayActivityExist = true;
                context.startActivity(intent);
            }
        });
    }

    // Takes BACK (up) while the payment is open: the payment is over, and without a result yet
    // the page hears "cancel"
    public boolean processBackKey(KeyEvent event) {
        // Only a BACK key-up while the payment is open is taken; key-downs and other keys go back
        // to the caller.
        if (!mIsPayActivityExist || event.getKeyCode() != KeyEvent.KEYCODE_BACK
                || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        mIsPayActivityExist = false;
        Log.i(TAG, "processBackKey(): exit payment activity! mResult = " + mResult);
        // If a result such as "ok" already arrived, nothing more is sent. Otherwise the page gets
        // "cancel" and a cancel entry is logged.
        if (mResult.equals("")) {
            setPaymentResultToWebApp("cancel");
            UserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0, mPaymentCnyAmount,
                    mThirdPartyAppID, SeldanixPaymentConfig.USER_ACTION_CANCEL_PAYMENT_THIRDPARTY_WEBAPP, true);
        }
        return true;
    }

    private void registerPaymentResultReceiver() {
        Context context = mTvMainActivity.getApplicationContext();
        // Only one receiver stays registered: the previous one is removed before the filter for
        // the current app id is added.
        if (mPaymentResultReceiver != null) {
            context.unregisterReceiver(mPaymentResultReceiver);
        }
        mPaymentResultReceiver = new SeldanixPaymentResultReceiver();
        // The filter's action is the app id, so only broadcasts with that action arrive.
        // RECEIVER_EXPORTED lets another app deliver them.
        context.registerReceiver(mPaymentResultReceiver, new IntentFilter(mThirdPartyAppID),
                Context.RECEIVER_EXPORTED);
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // Only type 1 messages carry a recharge result; others are ignored.
            if (b.getInt("type") != 1) {
                return;
            }
            String bRet = b.getString("result");
            String log_content = null;
            if ("ok".equals(bRet)) {
                log_content = SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_OK;
            } else if ("failed".equals(bRet)) {
                log_content = SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_FAILED;
            } else if ("expired".equals(bRet)) {
                log_content = SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_EXPIRED;
            } else if ("close".equals(bRet)) {
                log_content = SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_CLOSE;
            }
            // An unknown result string becomes empty. The page then gets payResult(''), and a
            // later BACK still sends cancel.
            mResult = (log_content != null) ? bRet : "";
            if (log_content != null) {
                UserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0, mPaymentCnyAmount,
                        mThirdPartyAppID, log_content, true);
            }
            Log.i(TAG, "recharge result is " + bRet);
            setPaymentResultToWebApp(mResult);
        }
    };

    private void setPaymentResultToWebApp(String result) {
        // Calls payResult in the frame referenced by iframe_page_cast_, with the result placed
        // between single quotes as is.
        mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                "iframe_page_cast_.contentWindow.payResult('" + result + "')");
    }

    @SuppressLint("SimpleDateFormat")
    private String generateSerialNumber() {
        // Gives 17 digits: year, month, day, hour, minute, second and milliseconds of the current
        // local time.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        return df.format(new Date(System.currentTimeMillis()));
    }

    // the device's android id is the payment user id
    private String getUserId() {
        return Settings.System.getString(mTvMainActivity.getActualActivity().getContentResolver(),
                "android_id");
    }
}
