/*
 * Subclass of CastLinkerHelper that adds no behaviour; it only passes the activity to the base
 * constructor.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import org.chromium.caster_receiver_apk.CastLinkerHelper;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class CastLinkerHelperCustom extends CastLinkerHelper {

    private static final String TAG = "CastLinkerHelperA";

    public CastLinkerHelperCustom(TvMainActivity main_activity) {
        super(main_activity);
    }

}
