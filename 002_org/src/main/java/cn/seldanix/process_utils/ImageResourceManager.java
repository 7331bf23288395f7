/*
 * A lazily created singleton that puts a drawable from a resource, file or URL into a new
 * ImageView at index 0 of a FrameLayout, and later removes that view, recycling its bitmap if
 * asked. The URL loader decodes on a thread of its own and passes the bitmap to the main thread,
 * where a weak map of pending URLs decides whether the frame still wants it. All view work runs on
 * the caller's thread, which Android requires to be the main thread; only the pending map is
 * shared with worker threads, under a lock.
 */
package cn.seldanix.process_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Puts images into frames and takes them out again, so that screens hold their bitmaps only
 * while shown. An image is an ImageView added as child 0 of the frame.
 */
public class ImageResourceManager {
    private static final String TAG = "ImageResourceManager";
    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from
     * creating two instances.
     */
    private static ImageResourceManager mInstance = null;

    /**
     * Bound to the main looper, so images fetched from a URL are always added to views on the UI
     * thread, whatever thread called loadImageFromUrl.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    // the URL each frame waits for; a frame unloaded meanwhile drops the late image
    private Map<FrameLayout, String> mPendingUrls = new WeakHashMap<FrameLayout, String>();

    public static synchronized ImageResourceManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageResourceManager();
        }
        return mInstance;
    }

    public void loadImage(FrameLayout frame, int res_id) {
        Bitmap bitmap = BitmapFactory.decodeResource(frame.getResources(), res_id);
        if (bitmap == null) {
            // not a bitmap (a shape or selector): the drawable itself is shown; no resource, no image
            try {
                addImageView(frame, frame.getResources().getDrawable(res_id), true);
            } catch (android.content.res.Resources.NotFoundException e) {
                Log.e(TAG, "loadImage(): no image resource " + res_id);
            }
            return;
        }
        // Each load adds a new view at index 0 and leaves any earlier one in place, so a caller
        // unloads first to keep one image per frame.
        addImageView(frame, new BitmapDrawable(frame.getResources(), bitmap), true);
    }

    public void loadImageFromFile(FrameLayout frame, String path) {
        // decodeFile returns null for a missing or unreadable file as well as for data that isn't
        // an image; all of these are logged the same way.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.e(TAG, "loadImageFromFile(): can't decode " + path);
            return;
        }
        addImageView(frame, new BitmapDrawable(frame.getResources(), bitmap), true);
    }

    /**
     * Fetches the image on a thread of its own; it appears in the frame once loaded.
     */
    public void loadImageFromUrl(final FrameLayout frame, final String url) {
        // The URL is registered before the thread starts, so an unload or a later load for the
        // same frame always overrides this result.
        synchronized (mPendingUrls) {
            mPendingUrls.put(frame, url);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null for data it can't decode; that and any exception
                    // both leave loaded null.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "loadImageFromUrl(): " + url + " failed, " + e);
                }
                final Bitmap loaded = bitmap;
                // The result is posted even when loading failed, so the pending entry is cleared
                // on the main thread in every case.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mPendingUrls) {
                            // Example: load A, then load B into the same frame; A's result finds B
                            // pending and is dropped, and B's result is shown. If an unload runs
                            // in between, it removes the entry and both results are dropped.
                            if (!url.equals(mPendingUrls.get(frame))) {
                                return;
                            }
                            mPendingUrls.remove(frame);
                        }
                        if (loaded != null) {
                            addImageView(frame, new BitmapDrawable(frame.getResources(), loaded), true);
                        }
                    }
                });
            }
        }).start();
    }

    public void unloadImage(FrameLayout frame) {
        unloadImage(frame, true);
    }

    /**
     * recycle_bitmap: free the bitmap's memory at once instead of leaving it to the collector.
     */
    public void unloadImage(FrameLayout frame, boolean recycle_bitmap) {
        // Clearing the pending URL first also cancels the display of an image still downloading
        // for this frame, though its thread keeps running.
        synchronized (mPendingUrls) {
            mPendingUrls.remove(frame);
        }
        // Only child 0 is examined, and only when it is an ImageView; other children are never
        // removed.
        if (frame.getChildCount() == 0 || !(frame.getChildAt(0) instanceof ImageView)) {
            return;
        }
        ImageView image_view = (ImageView) frame.getChildAt(0);
        Drawable drawable = image_view.getDrawable();
        // The drawable is detached before the bitmap is recycled, so the view never draws a
        // recycled bitmap.
        image_view.setImageDrawable(null);
        frame.removeViewAt(0);
        // Drawables that are not BitmapDrawable, such as shapes or animations, are only dropped;
        // recycle_bitmap has no effect on them.
        if (recycle_bitmap && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * res_id must be an animation-list; the caller starts it. fill: stretch it over the frame,
     * else it keeps its size in the frame's centre.
     */
    public void loadAnimationImage(FrameLayout frame, int res_id, boolean fill) {
        Drawable drawable = frame.getResources().getDrawable(res_id);
        if (!(drawable instanceof AnimationDrawable)) {
            Log.e(TAG, "loadAnimationImage(): not an animation-list");
        }
        addImageView(frame, drawable, fill);
    }

    public void unloadAnimationImage(FrameLayout frame) {
        if (frame.getChildCount() > 0 && frame.getChildAt(0) instanceof ImageView) {
            Drawable drawable = ((ImageView) frame.getChildAt(0)).getDrawable();
            // A running animation keeps scheduling frame changes on its drawable, so it is stopped
            // before its view is removed.
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).stop();
            }
        }
        // Passing false changes nothing for an AnimationDrawable, which is not a BitmapDrawable;
        // it also means a plain bitmap loaded with loadImage is not recycled when removed here.
        unloadImage(frame, false);
    }

    private void addImageView(FrameLayout frame, Drawable drawable, boolean fill) {
        ImageView image_view = new ImageView(frame.getContext());
        image_view.setImageDrawable(drawable);
        FrameLayout.LayoutParams params;
        if (fill) {
            image_view.setScaleType(ImageView.ScaleType.FIT_XY);
            // With fill, FIT_XY stretches the image over the whole frame and ignores its aspect
            // ratio; otherwise the view wraps the drawable, is centred, and keeps the default
            // FIT_CENTER scaling.
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
        }
        // Index 0 draws the image beneath any other children, and the unload methods rely on this
        // by looking only at child 0.
        frame.addView(image_view, 0, params);
    }
}
