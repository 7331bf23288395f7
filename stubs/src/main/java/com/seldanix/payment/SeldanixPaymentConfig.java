/*
 * Stand-in for the payment app's SDK (billing, com.seldanix.payment; no registry serves it): the
 * user-log action names of a payment.
 */
package com.seldanix.payment;

public class SeldanixPaymentConfig {
    public static final String USER_ACTION_LAUNCH_PAYMENT_THIRDPARTY_WEBAPP = "launch_payment_thirdparty_webapp";
    public static final String USER_ACTION_CANCEL_PAYMENT_THIRDPARTY_WEBAPP = "cancel_payment_thirdparty_webapp";
    public static final String USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_OK = "payment_thirdparty_webapp_recharge_ok";
    public static final String USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_FAILED = "payment_thirdparty_webapp_recharge_failed";
    public static final String USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_EXPIRED = "payment_thirdparty_webapp_recharge_expired";
    public static final String USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_CLOSE = "payment_thirdparty_webapp_recharge_close";
}
