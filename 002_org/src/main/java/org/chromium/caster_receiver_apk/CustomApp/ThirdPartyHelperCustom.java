/*
 * Registers third-party helper modules at two startup stages, each after the base helper has done
 * its own work for that stage.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.SubModule.MoreTvHelper;
import org.chromium.caster_receiver_apk.SubModule.SeldanixParserHelper;
import org.chromium.caster_receiver_apk.ThirdPartyHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * Adds the WuKong helper, created early, plus MoreTv and Seldanix parser modules once the home page
 * is ready.
 */
public class ThirdPartyHelperCustom extends ThirdPartyHelper {

    private final static String TAG="ThirdPartyHelperCustom";
    /**
     * Shared static slot filled by loadEarly and read in onBrowserReady; it stays null if
     * loadEarly never ran, and a later loadEarly call replaces it.
     */
    private static WuKongHelper mWuKongHelper = null;

    public ThirdPartyHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

    public static void loadEarly(TvMainActivity main_activity) {
        ThirdPartyHelper.loadEarly(main_activity);
        // Building the helper starts the SDK at once, before any helper instance exists.
        mWuKongHelper = new WuKongHelper(main_activity);
    }

    @Override
    public void onBrowserReady() {

        super.onBrowserReady();

        // wukong helper
        putModule(WuKongHelper.class, mWuKongHelper);
    }

    @Override
    public void onHomepageReady() {

        super.onHomepageReady();

        // moretv & seldanix helper
        putModule(new MoreTvHelper(tv_main_activity_));
        putModule(new SeldanixParserHelper(tv_main_activity_));
    }

}
