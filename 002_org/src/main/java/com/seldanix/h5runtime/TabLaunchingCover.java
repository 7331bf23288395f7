/*
 * Covers the whole activity with a black, clickable frame that can hold a tab-switching image.
 * show() attaches it to the content once, raises it and starts a three-second timer that hides it.
 * froze() drops that timer so the cover stays up, and onPageLoadDone() posts the hide. All hiding
 * runs through one Runnable on the main-thread handler, so removing that Runnable cancels any
 * pending hide.
 */
package com.seldanix.h5runtime;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.seldanix.process_utils.ImageResourceManager;

/**
 * The cover over the browser while a tab launches or is switched to: the tab-switching image the
 * page set, or plain black. It goes by itself after a while, unless the page froze it: then it
 * stays until the page says its load is done.
 */
public class TabLaunchingCover extends FrameLayout {
    private static final String TAG = "TabLaunchingCover";
    private static final long COVER_SHOW_TIME_MS = 3000;

    private Activity mActivity;
    private FrameLayout mImageFrame;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public TabLaunchingCover(Activity activity, ModuleHub module_hub) {
        super(activity);
        mActivity = activity;
        setBackgroundColor(Color.BLACK);
        setClickable(true); // no touch reaches the page under the cover
        mImageFrame = new FrameLayout(activity);
        addView(mImageFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
    }

    /**
     * Field initializers run before the constructor body, so this is set before any show().
     */
    private Runnable mHideCover = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /*
     * Called by the runtime when a tab launches or is switched to.
     */
    public void show() {
        Log.d(TAG, "show()");
        if (getParent() == null) {
            mActivity.addContentView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        bringToFront();
        setVisibility(View.VISIBLE);
        // Removing the Runnable first restarts the timer: a second show() one second after the
        // first keeps the cover up for three seconds from the second call, not the first.
        mMainThreadHandler.removeCallbacks(mHideCover);
        mMainThreadHandler.postDelayed(mHideCover, COVER_SHOW_TIME_MS);
    }

    public void froze() {
        Log.d(TAG, "froze()");
        // Only the timer is dropped. A later show() arms it again, so froze() has to come after
        // the show() it is meant to hold.
        mMainThreadHandler.removeCallbacks(mHideCover);
    }

    public void onPageLoadDone() {
        // The hide is posted rather than run here, so the page's load callback may come from any
        // thread while the view is still changed on the main thread.
        mMainThreadHandler.post(mHideCover);
    }

    /*
     * url: http(s) or file:// URL, or a file path, of the image shown by the next covers.
     */
    public void setTabSwitchingImage(String url) {
        Log.d(TAG, "setTabSwitchingImage(): " + url);
        ImageResourceManager image_manager = ImageResourceManager.getInstance();
        // Unloads the previous image from the frame before the next one loads.
        image_manager.unloadImage(mImageFrame);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            image_manager.loadImageFromUrl(mImageFrame, url);
        } else {
            image_manager.loadImageFromFile(mImageFrame,
                    url.startsWith("file://") ? url.substring("file://".length()) : url);
        }
    }

    private void hide() {
        Log.d(TAG, "hide()");
        mMainThreadHandler.removeCallbacks(mHideCover);
        setVisibility(View.GONE);
    }
}
