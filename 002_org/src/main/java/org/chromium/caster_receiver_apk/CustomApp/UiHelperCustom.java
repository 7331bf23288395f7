/*
 * Custom UI helper that adds a network-status module when it is constructed and builds the menu
 * overlay once the browser is ready. It also replaces the exit prompt with a dialog that names the
 * application. The menu layout is chosen by screen width in density-independent units, and the
 * menu view is registered as a module so other code can reach it.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.process_utils.SystemInfo;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.UiHelper;

public class UiHelperCustom extends UiHelper {

    private final static String TAG="UiHelperCustom";

    public UiHelperCustom(TvMainActivity main_activity) {
        super(main_activity);

        // network status ui
        putModule(NetworkStatusUi.class, new NetworkStatusUiCustom(tv_main_activity_));
    }

    public static void loadEarly(TvMainActivity main_activity) {
        UiHelper.loadEarly(main_activity);
    }

    @Override
    public void onBrowserReady() {

        // The menu is built before the base onBrowserReady runs.
        setupMenuLayout();

        super.onBrowserReady();
    }

    /**
     * Holds the last exit dialog shown, so a repeat call can dismiss it before building a new one;
     * this keeps at most one on screen.
     */
    private Dialog mExitingDialog = null;

    @Override
    protected void showExitDialog() {
        final DialogInterface.OnClickListener pos_listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming dismisses the dialog and then asks the activity to prepare
                        // its exit; cancelling only dismisses it.
                        tv_main_activity_.prepareToExit();
                    }
                };
        final DialogInterface.OnClickListener neg_listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

        if (null != mExitingDialog) {
            mExitingDialog.dismiss();
        }

        PackageManager pm = tv_main_activity_.getActualActivity().getPackageManager();
        // If the label lookup fails, the name stays empty and the message ends with just the
        // question mark.
        String app_name = "";
        try {
            app_name = pm.getApplicationLabel(
                    pm.getApplicationInfo(
                            tv_main_activity_.getPackageName(), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (null == app_name) {
            app_name = "";
        }

        mExitingDialog = CustomDialog.CreateDialog(
                tv_main_activity_.getActualActivity(),
                null,
                tv_main_activity_.getResources().
                        getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_MESSAGE)
                        + app_name + "?",
                tv_main_activity_.getResources().
                        getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_POSITIVE_BUTTON),
                tv_main_activity_.getResources().
                        getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_NEGATIVE_BUTTON),
                pos_listener,
                neg_listener);
        mExitingDialog.show();

        // give the positive button the focus
        Button positive = ((CustomDialog)mExitingDialog).getButton(Dialog.BUTTON_POSITIVE);
        positive.requestFocus();
    }

    private void setupMenuLayout() {
        LayoutInflater inflater =
                (LayoutInflater) tv_main_activity_.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout menu_layout_container = (FrameLayout) inflater.inflate(
                R.layout.menu_container, null);
        tv_main_activity_.getRuntimeProxy().getMidLayer().addView(
                menu_layout_container, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        MenuLayoutView menu_view;
        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();
        // Until the screen is measured, the display's own size stands in.
        DisplayMetrics dm = tv_main_activity_.getResources().getDisplayMetrics();
        int screen_width = dm.widthPixels;
        int screen_height = dm.heightPixels;
        float dpi_scale = dm.density;
        // Measured values replace the display metrics only when they are available; otherwise the
        // fallback is logged.
        if (screen_info != null) {
            screen_width = screen_info.ScreenWidth;
            screen_height = screen_info.ScreenHeight;
            dpi_scale = screen_info.DpiScale;
        } else {
            Log.e(TAG, "setupMenuLayout(): screen_info is null");
        }

        Log.d(TAG, "setupMenuLayout(): screenwidth=" + screen_width + ", dpi=" + dpi_scale);
        // Width in density-independent pixels picks the layout. For example, 3840 px at scale 2.0
        // gives 1920, which is above 1900, so the hdpi menu is used; 1920 px at scale 1.5 gives
        // 1280, so the regular menu is used.
        if (screen_width / dpi_scale > 1900f) {
            menu_view = (MenuLayoutView) inflater.inflate(R.layout.menu_hdpi_layout, null);
        } else {
            menu_view = (MenuLayoutView) inflater.inflate(R.layout.menu_layout, null);
        }
        // The container is attached to the mid layer first and the menu fills it, so the menu
        // spans the whole mid layer.
        menu_layout_container.addView(menu_view,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        // Registered as a module before initial() runs on it.
        putModule(menu_view);
        menu_view.initial(tv_main_activity_);
    }
}
