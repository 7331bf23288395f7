/*
 * Shows a translucent black panel over the activity, with a green frame-rate line and a yellow
 * texture line. showStatics adds the panel to the activity's content the first time it is shown,
 * then only toggles it. The two update methods may be called from any thread; they post the text
 * change to the main thread.
 */
package com.seldanix.h5runtime;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * The statistics overlay in the screen's top left corner: the frame rate and texture figures the
 * page reports.
 */
public class StatisticsLayoutView extends LinearLayout {
    private static final String TAG = "StatisticsLayoutView";

    private Activity mActivity;
    private TextView mFpsView;
    private TextView mTextureView;
    /**
     * volatile, so getStaticsVisibility sees the latest value from any thread.
     */
    private volatile boolean mIsVisible = false;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public StatisticsLayoutView(Activity activity, ModuleHub module_hub) {
        super(activity);
        mActivity = activity;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(0x99000000);
        mFpsView = new TextView(activity);
        mFpsView.setTextColor(Color.GREEN);
        mTextureView = new TextView(activity);
        mTextureView.setTextColor(Color.YELLOW);
        addView(mFpsView);
        addView(mTextureView);
        setVisibility(View.GONE);
    }

    public void showStatics(boolean value) {
        Log.d(TAG, "showStatics(): " + value);
        // The panel is added only once. Later shows reuse the attached view, and hiding leaves it
        // attached but GONE.
        if (value && getParent() == null) {
            mActivity.addContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }
        if (value) {
            // Lifts the panel above content views that were added after it.
            bringToFront();
        }
        setVisibility(value ? View.VISIBLE : View.GONE);
        mIsVisible = value;
    }

    public void updateStaticsFPS(float value) {
        // The text is formatted on the caller's thread. For example, 59.94 gives "FPS: 59.9" and 7
        // gives "FPS: 7.0".
        final String text = "FPS: " + new DecimalFormat("###0.0").format(value);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mFpsView.setText(text);
            }
        });
    }

    public void updateTextureStatics(final String value) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mTextureView.setText(value);
            }
        });
    }

    public boolean getStaticsVisibility() {
        return mIsVisible;
    }
}
