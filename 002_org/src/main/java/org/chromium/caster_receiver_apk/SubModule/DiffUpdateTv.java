/*
 * Controls the app's differential update from the TV receiver: pointing it at a self-debug source,
 * changing the check interval, and starting a manual update. A manual start registers a status
 * listener with LogicModuleInterfaceImp and then posts a restart command to the diff-update
 * interface. Each reported status then becomes a toast or, on completion, a dialog offering to
 * relaunch the app. Toasts, the dialog and the delayed exit are posted to a main-looper Handler,
 * so they run on the main thread whatever thread triggers them.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.logic_module.multiplets.CommonInterfaceCodeDup;
import cn.seldanix.logic_module.multiplets.DiffUpdateConstantsDup;
import cn.seldanix.logic_module.multiplets.LauncherConstantsDup;

import com.talvadex.dynamicload.sample.docommon.CommonInterfaceManager;
import com.talvadex.dynamicload.sample.docommon.DiffUpdateInterfaceManager;

import org.chromium.caster_receiver_apk.LogicModuleInterfaceImp;
import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class DiffUpdateTv
{
    private final static String TAG = "DiffUpdateTv";
    private Context mContext = null;
    final private TvMainActivity mTvMainActivity;
    /**
     * Bound to the main looper in the constructor and shared by every UI and exit step in this
     * class.
     */
    private Handler mMainThreadHandler;

    public DiffUpdateTv(TvMainActivity main_activity) {
        mTvMainActivity = main_activity;
        // The actual activity supplies resources, the toast context and the default dialog
        // context.
        mContext = mTvMainActivity.getActualActivity();
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns a text report for the caller. An empty argument skips its setting, and both
     * arguments must be non-null because isEmpty is called on them.
     */
    public String setDiffUpdateSelfDebug(String self_debug_url, String self_debug_path)
    {
        Log.i(TAG, "run self debug: " + self_debug_path);

        String response = "";

        if ( !self_debug_url.isEmpty() )
        {
            // Only Error is caught, so a failed URL set is noted in the response while the path
            // step and the exit still go ahead.
            try {
                // Note: call diff-update new API
                DiffUpdateConstantsDup.setDiffUpdateSelfDebugUrl(mContext, self_debug_url);
            } catch (Error e) {
                // Note: launcher is old and lacks this API.
                response = "Set URL fault.\n";
            }
        }

        if ( !self_debug_path.isEmpty() )
        {
            DiffUpdateConstantsDup.setDiffUpdateSelfDebug(mContext, self_debug_path);
        }

        // The base URL is read back after both settings are written. If the URL step failed, the
        // text starts with the fault line.
        response
            = response
            + "SeldaNix is set self debug mode to ["
            + LauncherConstantsDup.getDiffUpdateBaseUrl(mContext)
            + "]\n *** Please start SeldaNix Reciever by manual.";

        // The app exits one second later, after this method has already returned the response, so
        // the receiver has to be started again by hand.
        mMainThreadHandler.postDelayed(
          new Runnable() {
            public void run() {
              mTvMainActivity.prepareToExit();
            }
        }, 1000);

        return response;
    } // end setDiffUpdateSelfDebug()

    public void setDiffUpdateInterval(int minute)
    {
        Log.i(TAG, "set diff-update interval: " + minute);

        // For example, 30 minutes is passed as 1800.
        DiffUpdateConstantsDup.setUpdateInterval(mContext, minute * 60); // stored in seconds
    }

    public int startDiffUpdateManual()
    {
        Log.i(TAG, "start diff-update");

        DiffUpdateInterfaceManager.DiffUpdateInterface du_iface
            = DiffUpdateInterfaceManager.getInterface();

        // Returns -1 without registering a listener when no diff-update interface is loaded.
        if ( du_iface == null )
        {
            return -1;
        }

        try
        {
            // Note: call diff-update new API
            //
            // Note. listener will override old by calling setDiffUpdateStatusListener
            // so there is no needed to remove listener by call it with null value.
            LogicModuleInterfaceImp.setDiffUpdateStatusListener(
                new LogicModuleInterfaceImp.DiffUpdateStatusListener() {
                    @Override
                    public void onStatusChanged(String status) {
                        processDiffUpdateStatus(status);
                    }
                }
            );

            // The listener is registered before the command is posted, so statuses from the
            // restarted task have somewhere to go. The result of postCommand is returned as is.
            return CommonInterfaceManager
              .postCommand(
                  du_iface,
                  CommonInterfaceCodeDup.DIFFUPDATE_CMDCODE_RestartDiffUpdateTask,
                  null
                );
        }
        catch (Error e)
        {
            // Note: launcher is older and lacks this API.
            Log.e(TAG, "Your launcher is too old");

            return -1;
        }
    }

    /**
     * Compares exact status strings; status must be non-null because equals is called on it.
     */
    private void processDiffUpdateStatus(final String status)
    {
        Log.w(TAG, "startDiffUpdateManual() diffupdate status changed to " + status);

        // Show Toast on diff-update exceptions.
        if ( status.equals("diffupdate.status.processing") )
        {
            showToast(
              mContext.getResources().getString(R.string.diffupdate_status_upgrading));
        }
        else
        if ( status.equals("diffupdate.status.latest") )
        {
            showToast(
              mContext.getResources().getString(R.string.diffupdate_status_latest));
        }
        else
        if ( status.equals("diffupdate.status.failed") )
        {
            showToast(
              mContext.getResources().getString(R.string.diffupdate_status_failed));
        }
        else
        // Show prompt on success updated to restart the receiver.
        if ( status.equals("diffupdate.status.done") )
        {
            showRestartPrompt(
              mContext,
              mContext.getResources().getString(R.string.diffupdate_upgraded_dialog_message),
              mContext.getResources().getString(R.string.diffupdate_upgraded_dialog_reboot),
              mContext.getResources().getString(R.string.diffupdate_upgraded_dialog_cancel));
        }
        else
        {
            // Any unrecognised status shows the same failed toast as an explicit failure.
            showToast(
              mContext.getResources().getString(R.string.diffupdate_status_failed));
        }
    }

    /**
     * Toast creation is posted to the main looper so callers on any thread can use this.
     */
    private void showToast(final String text)
    {
        mMainThreadHandler.post(
          new Runnable() {
            public void run() {
              Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showRestartPrompt(
      Context context,
      String msg,
      String ok,
      String cancel)
    {
        // Positive button: schedules a relaunch through AlarmManager, then exits the app.
        DialogInterface.OnClickListener
          mPositiveButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Schedule a relaunch of the app, then exit.
                Context appctx = mContext.getApplicationContext();
                // Builds the app's own launcher intent from its package name.
                Intent i = appctx
                  .getPackageManager()
                  .getLaunchIntentForPackage(appctx.getPackageName());

                // Request code 0; the launch intent keeps its own flags inside.
                PendingIntent intent
                  = PendingIntent.getActivity(appctx, 0, i,
                      PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                AlarmManager mgr
                  = (AlarmManager) appctx.getSystemService(Context.ALARM_SERVICE);

                // The RTC alarm fires three seconds after the click, after prepareToExit has been
                // requested; RTC alarms do not wake a sleeping device.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, intent);

                mTvMainActivity.prepareToExit();
            }
        };

        DialogInterface.OnClickListener
          mNegativeButtonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        };

        // The dialog is built on the calling thread with no title, and only show() is posted to
        // the main thread.
        final Dialog dia = CustomDialog.CreateDialog(
          context, null, msg, ok, cancel, mPositiveButtonListener, mNegativeButtonListener);

        mMainThreadHandler.post(
          new Runnable() {
            public void run() {
              dia.show();
            }
        });
    }
}
