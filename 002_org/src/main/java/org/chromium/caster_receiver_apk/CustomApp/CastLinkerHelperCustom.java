/*
 * Subclasses CastLinkerHelper with only a constructor that passes the activity through, adding no
 * behavior of its own.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import org.chromium.caster_receiver_apk.CastLinkerHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class CastLinkerHelperCustom extends CastLinkerHelper {
    private final static String TAG = "CastLinkerHelperA";

    public CastLinkerHelperCustom(TvMainActivity tv_main_activity) {
        super(tv_main_activity);
    }

}
