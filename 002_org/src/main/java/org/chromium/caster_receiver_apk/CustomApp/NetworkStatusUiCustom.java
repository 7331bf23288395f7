/*
 * Replaces the base network status dialog. When the network is lost, it shows one dialog at a
 * time: the first button opens the system settings, and the second only closes it.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import cn.seldanix.customDialog.CustomDialog;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The network status UI of this flavour: when the network is lost, a dialog offers the system's
 * network settings.
 */
public class NetworkStatusUiCustom extends NetworkStatusUi {
    private static final String TAG = "NetworkStatusUiCustom";

    public NetworkStatusUiCustom(TvMainActivity tv_main) {
        super(tv_main);
    }

    @Override
    protected void showNetworkConfigDialog() {
        // A second call while a dialog is showing does nothing, so network-loss events never stack
        // dialogs.
        if (mNetConfigDialog != null) {
            return;
        }
        // The second argument is CreateDialog's title, left null here, so only the message text is
        // given.
        mNetConfigDialog = CustomDialog.CreateDialog(mTvMainActiviy.getActualActivity(), null,
                mTvMainActiviy.getResources().getString(R.string.network_lost_message),
                mTvMainActiviy.getResources().getString(R.string.network_lost_settings),
                mTvMainActiviy.getResources().getString(R.string.network_lost_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // ACTION_SETTINGS opens the system's main settings screen, not a network
                        // page.
                        mTvMainActiviy.getActualActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        mNetConfigDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field on every dismissal, whichever way it happens, lets the next
                // network loss show a new dialog.
                mNetConfigDialog = null;
            }
        });
        mNetConfigDialog.show();
    }
}
