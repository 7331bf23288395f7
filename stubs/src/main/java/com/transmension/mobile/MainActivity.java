/*
 * Stand-in for an outside game's activity (com.transmension.mobile; no registry serves it),
 * started with the extra "game_param". There is no game: it logs the start and closes.
 */
package com.transmension.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "game_param=" + getIntent().getStringExtra("game_param"));
        finish();
    }
}
