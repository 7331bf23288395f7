package org.chromium.caster_receiver_apk;

/**
 * The cast-linker helper: the link to the phone through the hall service.
 */
public class CastLinkerHelper extends TvMainActivity.ModulesHelper {
    private static final String TAG = "CastLinkerHelper";

    public CastLinkerHelper(TvMainActivity tv_main_activity) {
        super(tv_main_activity);
    }
}
