/*
 * Extends the third-party helper with launcher-specific modules in two stages. The static
 * loadEarly builds one shared SeldanixLauncherHelper before any helper instance exists.
 * onBrowserReady then registers that same object and asks it for device and user info from the
 * real activity. onHomepageReady adds the MoreTv, parser and recognizer modules.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import org.chromium.caster_receiver_apk.SubModule.MoreTvHelper;
import org.chromium.caster_receiver_apk.SubModule.SeldanixParserHelper;
import org.chromium.caster_receiver_apk.ThirdPartyHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class ThirdPartyHelperCustom extends ThirdPartyHelper {
    private static final String TAG = "ThirdPartyHelperCustom";

    /**
     * Static so that loadEarly can fill it before the helper is constructed; it stays null until
     * loadEarly runs.
     */
    private static SeldanixLauncherHelper mSeldanixLauncherHelper = null;

    public ThirdPartyHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }
    public static void loadEarly(TvMainActivity main_activity) {

        ThirdPartyHelper.loadEarly(main_activity);

        mSeldanixLauncherHelper = new SeldanixLauncherHelper(main_activity);
    }

    public void onBrowserReady() {
        super.onBrowserReady();
        // Registered under the SeldanixLauncherHelper class key, so lookups by that type get the
        // object built in loadEarly.
        putModule(SeldanixLauncherHelper.class, this.mSeldanixLauncherHelper);
        // Requires loadEarly to have run first, as TvMainActivityCustom.doPreBrowserStart does;
        // otherwise the field is still null here and this call throws.
        this.mSeldanixLauncherHelper.getDeviceAndUserInfoWrapper(tv_main_activity_.getActualActivity());

    }

    public void onHomepageReady() {
        super.onHomepageReady();

        putModule(new MoreTvHelper(tv_main_activity_));
        putModule(new SeldanixParserHelper(tv_main_activity_));
        putModule(new SRecognizerHelper(tv_main_activity_));
    }
}
