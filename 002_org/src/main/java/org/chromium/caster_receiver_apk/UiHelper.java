/*
 * Helper for the startup cover and the on-screen status views, which adds modules as the browser
 * reaches each stage. loadEarly must run before the constructor, which registers the static
 * StartupScreenControl it creates; ScreenStatusUi is added at construction, CircleAnimView at
 * browser start, and ImeView at browser ready. At homepage ready it tells the cover and the
 * network status module that the page has loaded.
 */
package org.chromium.caster_receiver_apk;

import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.SubModule.CircleAnimView;
import org.chromium.caster_receiver_apk.SubModule.ImeView;
import org.chromium.caster_receiver_apk.SubModule.NetworkStatusUi;
import org.chromium.caster_receiver_apk.SubModule.ScreenStatusUi;
import org.chromium.caster_receiver_apk.SubModule.StartupScreenControl;

public class UiHelper extends TvMainActivity.ModulesHelper {

    private static StartupScreenControl mStartupScreenControl = null;
    private static final String TAG = "UiHelper";

    public static void loadEarly(TvMainActivity main_activity) {
        mStartupScreenControl = new StartupScreenControl(main_activity);
        mStartupScreenControl.showEnterCover();
        // the cover's ad, ready within 3 s; the cover closes once the ad and the homepage are
        mStartupScreenControl.startPrepareAdScreen();
    }

    public UiHelper(TvMainActivity main_activity) {
        super(main_activity);

        // Registers the control made by loadEarly, so loadEarly must have run first.
        putModule(mStartupScreenControl);
        putModule(new ScreenStatusUi(tv_main_activity_));
    }
    
    @Override
    public void onBrowserStarting() {
        putModule(new CircleAnimView(tv_main_activity_));
    }

    @Override
    public void onBrowserReady() {
        putModule(new ImeView(tv_main_activity_, tv_main_activity_.getRuntimeProxy().getMidLayer()));
        // ImeView is put here, so onSeldaNixClientBridgeInited finds it only after this stage.
        getModule(ScreenStatusUi.class).registerStatusReceiver();
    }

    @Override
    public void onHomepageReady() {
        getModule(StartupScreenControl.class).startupMainpageLoadDone();
        getModule(NetworkStatusUi.class).notifyHomepageReady();
    }

    public void onSeldaNixClientBridgeInited() {
        // the phone's input method shows and hides the IME hint panel
        ImeReceiverPin.getInstance(tv_main_activity_.getActualActivity()).setImeControlView(getModule(ImeView.class));
    }

    protected void showExitDialog() {
    }
}
