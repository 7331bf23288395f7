/*
 * Hooks an optional speech recognizer into key handling. The constructor looks for the recognizer
 * class through the activity's class loader. It uses reflection to keep a singleton instance, its
 * startSpeak method and the key code that should start recording. If the class or any of these
 * members is missing, the failure is logged and the instance stays null, so dispatchKey never
 * consumes a key.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Method;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class SRecognizerHelper {
    private static final String TAG = "SRecognizerHelper";
    private Context mContext = null;
    Object mSRecognizer = null;
    Method mStartSpeakMethod = null;
    int mRecordKeyValue = -1;

    public SRecognizerHelper(TvMainActivity main_activity) {
        mContext = main_activity.getActualActivity();
        loadSRecognizer();
    }

    public boolean dispatchKey(KeyEvent event) {
        boolean handled = false;

        if (mSRecognizer != null) {
            try {
                int keycode = event.getKeyCode();
                int action = event.getAction();

                // Only the key-down event starts speech, so the matching key-up falls through with
                // handled still false. An invoke failure is logged and also leaves the key
                // unhandled.
                if (keycode == mRecordKeyValue && action == KeyEvent.ACTION_DOWN) {
                    mStartSpeakMethod.invoke(mSRecognizer);
                    handled = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "failed keyCode = " + event.getKeyCode() + "," + e);
            }
        }

        return handled;
    }

    private void loadSRecognizer() {
        ClassLoader classLoader = mContext.getClassLoader();

        try {
            Class<?> sr_class = classLoader.loadClass("com.srecognize.SRecognizer");
            Method get_instance_method = sr_class.getDeclaredMethod("getInstance", Context.class);
            // The getInstance method is static, so it is invoked with a null target. The resulting
            // instance is what dispatchKey later calls startSpeak on.
            mSRecognizer = get_instance_method.invoke(null, mContext);
            mStartSpeakMethod = sr_class.getDeclaredMethod("startSpeak");
            // RECORD_KEY_VALUE is read as a static int field. Until this line succeeds,
            // mRecordKeyValue stays -1.
            mRecordKeyValue = sr_class.getDeclaredField("RECORD_KEY_VALUE").getInt(null);
            Log.i(TAG, "loadSRecognizer(): load SRecognizer class success");
        } catch (Exception e) {
            Log.e(TAG, "No contains SRecognizer lib, disable it");
        }
    }

}
