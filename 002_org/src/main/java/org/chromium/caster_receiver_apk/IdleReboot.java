package org.chromium.caster_receiver_apk;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;

/**
 * A internal helper for TvMainActivity to do timing execution between last key
 * stroke and nowadays, if no stroke occours for the configured timeout, it will
 * restart the app.
 */
public class IdleReboot {
    private static final String TAG = "IdleReboot";

    /**
     * Only the first caller's activity is kept; later calls with another activity get the same
     * instance bound to the first one.
     */
    private static IdleReboot mIdleReboot = null;
    // Singleton pattern implement
    public static IdleReboot getInstance(TvMainActivity mainActivity) {
        if (mIdleReboot == null) {
            synchronized(IdleReboot.class) {
                if (mIdleReboot == null) mIdleReboot = new IdleReboot(mainActivity);
            }
        }
        return mIdleReboot;
    }

    private Handler mMainThreadHandler = null;
    private TvMainActivity mTvMainActivity = null;
    private long mTimeoutMSec = 0;
    private long mKeyStamp = 0;
    // This runnable will do reboot logic, will be delay executed during secs
    private Runnable mDaemonContent = new Runnable() {
        @Override
        public void run() {
            // Elapsed time since the last counted key press; mKeyStamp starts at 0, so before any
            // key it is the whole time since boot.
            long no_action_time = SystemClock.elapsedRealtime() - mKeyStamp;
            if (no_action_time < mTimeoutMSec) {
                // Not idle long enough yet, so re-arm for only the remaining time, keeping the
                // deadline tied to the last key press instead of to this run.
                start(mTimeoutMSec - no_action_time);
            }
            else {
                // User action is out of time, reboot.
                showAlert();
            }
        }
    };

    public IdleReboot(TvMainActivity main_activity) {
        mTvMainActivity = main_activity;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Call this before this class start to do anything.
     * @param timeout_msec Timeout millisec seconds
     */
    public void setTimeoutMSec(long timeout_msec) {
        // Zero, the default, makes start() post the check after just one second.
        mTimeoutMSec = timeout_msec;
    }

    public void start() {
        start(mTimeoutMSec);
    }

    public void stop() {
        // Stop daemon thread if still running
        mMainThreadHandler.removeCallbacks(mDaemonContent);
        mMainThreadHandler.removeCallbacks(mAlertRestartCountdownRunnable);
        Log.i(TAG, "Stop to daemon user action");
    }

    public void keystroke() {
        mKeyStamp = SystemClock.elapsedRealtime();
    }

    private void start(long msec) {
        // One extra second of slack means the check normally runs after the deadline, so it does
        // not re-arm for a leftover few milliseconds.
        mMainThreadHandler.postDelayed(mDaemonContent, msec + 1*1000);
        Log.i(TAG, "Start to daemon user action, timeout after " + msec);
    }

    private int mAlertCountdownSec = 0;
    private int mAlertStepSec = 0;
    private Runnable mAlertRestartCountdownRunnable = null;
    private void showAlert() {
        DialogInterface.OnClickListener cancel_btn_listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling stops the countdown and arms a new full timeout, counted from the
                // previous key press.
                mMainThreadHandler.removeCallbacks(mAlertRestartCountdownRunnable);
                start(mTimeoutMSec);

                dialog.dismiss();
            }
        };
        final AlertDialog dialog = (new AlertDialog.Builder(mTvMainActivity.getActualActivity()))
                .setMessage("")
                .setNegativeButton(R.string.IdleReboot_Cancel, cancel_btn_listener).create();
        dialog.setCanceledOnTouchOutside(false); // Must touch button, prevent user do other operations
        dialog.show();
        // Set focus to cancel button, so user can hit Enter at pace of remote control
        Button cancel_btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel_btn.requestFocus();
        // Start delay execution
        mAlertCountdownSec = 15;
        mAlertStepSec = 5;
        mAlertRestartCountdownRunnable = new Runnable() {

            @Override
            public void run() {
                mAlertCountdownSec -= mAlertStepSec;
                // Restart runs only after the count goes below zero, one step after it reaches
                // zero.
                if (mAlertCountdownSec < 0) {
                    dialog.dismiss();
                    // Start restart operation after time's up
                    restartSeldaNix();
                }
                else {
                    if (mAlertCountdownSec <= 5) mAlertStepSec = 1;

                    dialog.setMessage(mTvMainActivity.getString(R.string.IdleReboot_RestartMessage));
                    mMainThreadHandler.postDelayed(mAlertRestartCountdownRunnable, mAlertStepSec * 1000);
                    Log.i(TAG, "SeldaNix will be restart after " + mAlertCountdownSec + "s.");
                }
            }
        };
        dialog.setMessage(mTvMainActivity.getString(R.string.IdleReboot_RestartMessage));
        mMainThreadHandler.postDelayed(mAlertRestartCountdownRunnable, mAlertStepSec * 1000);
    }

    public void restartSeldaNix() {
        Context ctx = mTvMainActivity.getApplicationContext();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The launch intent's own flags are passed as PendingIntent flags.
        PendingIntent restartIntent = PendingIntent.getActivity(ctx, 0, intent, intent.getFlags());
        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The alarm relaunches the app 3 s from now, after prepareToExit has had time to close it.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3*1000, restartIntent); // restart impliment
        mTvMainActivity.prepareToExit();
    }
}
