/*
 * Shows a startup cover over the TV activity, then either a downloaded advertising poster or a
 * daily introduce screen with a QR code. showEnterCover picks the cover image and starts a timer.
 * The cover closes when three things have all happened: the ad decision, startupMainpageLoadDone,
 * and the configured showing time. startPrepareAdScreen fetches the ad setup on a worker thread
 * and may download a file; a single postStartAdReady call then picks poster or introduce screen on
 * the main thread. checkStartupImageWithServer refreshes the startup image and its preferences for
 * the next launch. Worker threads and the main-thread handler share the fields and mPrefs.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.CurrentVersion;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupScreenControl {
    private static final String TAG = "StartupScreenControl";

    /**
     * The introduce_screen view, reused for both the introduce image and the downloaded poster;
     * hidePosterScreen checks its visibility.
     */
    FrameLayout mPosterScreen;

    /**
     * Chunk size in bytes used when reading the stored introduce-screen JSON file.
     */
    private static final int DATA_BLOCK = 1024;

    private Activity mActivity;
    private ReleaseTvConfig mTvConfig;
    private ImageResourceManager mImageResourceManager;

    private String mAdvertisingFilePath = null;
    private boolean mStartupAdReady = false;
    private boolean mStartupHtmlReady = false;

    /**
     * Set only when loadIntroduceScreen actually showed the introduce screen, so
     * hideIntroduceScreen leaves a downloaded poster alone.
     */
    private boolean mUseIntroduceScreen = false;

    /**
     * Guards postStartAdReady so the poster-or-introduce decision is made once, whether the
     * download callback or the 3-second timeout arrives first.
     */
    private boolean mStartupAdReadyPosted = false;

    /**
     * All UI work and HttpDownload starts are posted here, because the network and file steps run
     * on plain worker threads.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Private preferences that hold the downloaded startup image's metadata and the "game_start"
     * flag read by showEnterCover.
     */
    protected static final String PREFS_FILE = "startup_image";

    // keys for preference file
    protected static final String startup_image_path = "startup_image_path";
    protected static final String startup_image_last_modified = "startup_image_last_modified";
    protected static final String startup_image_expire = "startup_image_expire";
    protected static final String startup_image_showing_time = "startup_image_showing_time";
    protected static final String startup_image_date_updated = "startup_image_date_updated";
    protected static final String startup_image_name = "startup_image_name";

    private SharedPreferences mPrefs = null;
    private String mStartupImagePath = "";
    private long mStartTime = 0;
    private int mStartupScreenShowingTime = 0;
    /**
     * Default cover time in milliseconds, used when neither preferences nor the server give a
     * showing time.
     */
    private final int STARTUP_COVER_SHOWING_TIME = 7000;

    private int mScreenHeight, mScreenWidth;

    /**
     * Must be built after the activity layout exists, since it looks up introduce_screen at once.
     */
    public StartupScreenControl(TvMainActivity tv_main_activity) {
        mActivity = tv_main_activity.getActualActivity();
        mImageResourceManager = ImageResourceManager.getInstance();
        mTvConfig = ReleaseTvConfig.getConfig(mActivity);

        mPosterScreen = (FrameLayout) mActivity.findViewById(R.id.introduce_screen);

        mPrefs = mActivity.getApplicationContext().getSharedPreferences(PREFS_FILE, Activity.MODE_PRIVATE);
        if (mPrefs != null) {
            // The showing time comes from the last server check, stored in milliseconds. For
            // example, "showing-time": 5 is stored as 5000, and 7000 is used when the key was
            // removed or never written.
            mStartupScreenShowingTime = mPrefs.getInt(startup_image_showing_time, STARTUP_COVER_SHOWING_TIME);
        }
    }

    /**
     * The delayed call forces the introduce-screen path after 3 seconds if the ad setup or
     * download has not finished. Any later postStartAdReady call is then ignored by the posted
     * guard.
     */
    public void startPrepareAdScreen() {
        prepareAdScreen();
        mMainThreadHandler.postDelayed(new Runnable() {
            public void run() {
                postStartAdReady(true);
            }
        }, 3 * 1000);
    }

    /**
     * Runs entirely on a new thread and only updates files and preferences, so the new image
     * appears on a later showEnterCover, not the current one.
     */
    public void checkStartupImageWithServer() {
        String url = "http://www.vendor.example/index.php/ad/ad/get_ad_by_version?version=" + CurrentVersion.getVerName(mActivity);

        new Thread(new Runnable() {
            public void run() {

                String json_str = null;

                String image_path = null;
                String image_url;
                String image_file_name;
                String last_modified;
                int expire;
                int showing_time = 0;
                boolean isExpired = false;

                try {
                    json_str = HttpCommunication.getFileStringFromServerNoCache(url);
                    
                    Log.i(TAG, "checkStartupImageWithServer(): url=" + url);

                    // Expects a JSON array whose first object holds "startup" (image URL),
                    // "last-modify", "expire" (hours), and optional "showing-time" (seconds) and
                    // "isexpired". Any parse or network failure ends the check without touching
                    // stored data.
                    JSONArray jArr = new JSONArray(json_str);
                    JSONObject startup_image_json = jArr.getJSONObject(0);

                    image_path = "/data/data/" + mActivity.getPackageName() + "/startup_image/";
                    image_url = startup_image_json.getString("startup");

                    // Takes the text after the last '/'. For example, a URL ending in "/img/a.jpg"
                    // gives "a.jpg" (the whole URL if there is no slash).
                    int file_name_idx = image_url.lastIndexOf('/') + 1;
                    image_file_name = image_url.substring(file_name_idx);
                    // Rejects names that resolve outside the startup_image directory, such as ones
                    // containing "..", before they are used as a file path.
                    if (!isInsideDir(image_path, image_path + image_file_name)) {
                        Log.e(TAG, "checkStartupImageWithServer invalid image file name");
                        return;
                    }
                    mStartupImagePath = image_path + image_file_name;

                    last_modified = startup_image_json.getString("last-modify");

                    expire = startup_image_json.getInt("expire");

                    // The server gives seconds, so it is multiplied by 1000 to match the
                    // milliseconds used by postDelayed and canCloseEnterCover.
                    if (startup_image_json.has("showing-time")) {
                        showing_time = startup_image_json.getInt("showing-time") * 1000;
                    } else {
                        showing_time = STARTUP_COVER_SHOWING_TIME;
                    }

                    if (startup_image_json.has("isexpired")) {
                        isExpired = startup_image_json.getBoolean("isexpired");
                    }
                }

                catch (Exception e) {
                    Log.e(TAG, "xqa: checkStartupImageWithServer json error");
                    return;
                }

                if (mPrefs != null) {
                    String lm = mPrefs.getString(startup_image_last_modified, null);
                    String old_image = mPrefs.getString(startup_image_path, null);

                    // Downloads only when the server has not flagged the image expired and its
                    // last-modified value differs from the stored one or none is stored; an
                    // unchanged value keeps the current file.
                    if (isExpired == false && (lm == null || !lm.equals(last_modified))) {
                        if (old_image != null) {
                            // The old file is removed before the new download starts, so if the
                            // download fails no startup image is left and showEnterCover falls
                            // back to built-in images.
                            DiskIOUtils.deleteFileOrDir(old_image);
                        }
                        try {
                            DiskIOUtils.createDir(image_path);
                        } catch (Exception e) {
                            Log.e(TAG, "Create dir failed");
                            return;
                        }

                        final int showing_time_2 = showing_time;

                        // HttpDownload is started from the main thread. The final locals captured
                        // here are written to preferences only after a successful download, so
                        // metadata never points at a partial file.
                        mMainThreadHandler.post(new Runnable() {
                            public void run() {
                                new HttpDownload(image_url, mStartupImagePath, new HttpDownload.StatusCallback() {
                                    public void onProgress(double process) {
                                        Log.i(TAG, "startup image downloading");
                                    }

                                    public void onDone() {
                                        Log.i(TAG, "startup image download done");

                                        mPrefs.edit().putString(startup_image_path, mStartupImagePath).commit();

                                        mPrefs.edit().putString(startup_image_name, image_file_name).commit();

                                        mPrefs.edit().putInt(startup_image_expire, expire).commit();

                                        mPrefs.edit().putInt(startup_image_showing_time, showing_time_2).commit();

                                        mPrefs.edit().putString(startup_image_last_modified, last_modified).commit();

                                        mPrefs.edit().putLong(startup_image_date_updated, System.currentTimeMillis()).commit();
                                    }

                                    public void onError(int error_code) {
                                        Log.i(TAG, "startup image download error, error_code=" + error_code);
                                        // Deletes the partial file; the path preference still
                                        // holds the old value, but showEnterCover checks that the
                                        // file exists before using it.
                                        DiskIOUtils.deleteFileOrDir(mStartupImagePath);
                                        mStartupImagePath = null;
                                    }
                                });
                            }
                        });
                    } else {
                        // When the server says expired, or the stored expiry has passed, the image
                        // is deleted and the showing time reverts to the default. The path
                        // preference stays, which is harmless because existence is checked later.
                        if (isExpired) {
                            if (old_image != null) {
                                DiskIOUtils.deleteFileOrDir(old_image);
                            }
                            mPrefs.edit().remove(startup_image_showing_time).commit();
                        } else {
                            int expired_hours = mPrefs.getInt(startup_image_expire, 0);
                            long date_updated = mPrefs.getLong(startup_image_date_updated, 0);
                            // Age check in milliseconds. For example, expire 24 gives 86,400,000;
                            // an image updated 25 hours ago (90,000,000 ms) is deleted. A missing
                            // expire reads as 0, so any elapsed time deletes it.
                            if (System.currentTimeMillis() - date_updated > (expired_hours * 3600L * 1000)) {
                                if (old_image != null) {
                                    DiskIOUtils.deleteFileOrDir(old_image);
                                }
                                mPrefs.edit().remove(startup_image_showing_time).commit();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Chooses the image in priority order: game-quit tips when "game_start" is 1, then a
     * downloaded startup image that still exists, then a built-in image chosen by production mode.
     */
    public void showEnterCover() {
        boolean isStartupImageReady = false;

        CurrentVersion.getVerName(mActivity);
        boolean isFirstStartApp = false;

        FrameLayout image_container = (FrameLayout) mActivity.findViewById(R.id.startup_screen_image_container);
        // The game-quit flag also blocks the downloaded image; closeEnterCover resets it to 0 so
        // the next launch shows the normal cover.
        if (mPrefs != null && mPrefs.getInt("game_start", 0) == 1) {
            mImageResourceManager.loadImage(image_container, R.drawable.tips_game_quit);
            isStartupImageReady = true;
            isFirstStartApp = true;
            Log.d(TAG, "xqb:exit_game_start_seldanix:" + isStartupImageReady + "game_start=" + mPrefs.getInt("game_start", 0));
        }

        if (!isFirstStartApp && mPrefs != null && mPrefs.getString(startup_image_path, null) != null) {
            String image_path = mPrefs.getString(startup_image_path, null);

            // Use downloaded startup image
            if (DiskIOUtils.isFileExist(image_path)) {
                mImageResourceManager.loadImageFromFile(image_container, image_path);
                isStartupImageReady = true;
            }
        }

        if (!isStartupImageReady) {

            int resource_id = 0;

            // Matched by suffix of the production mode; if no suffix matches, resource_id stays 0
            // and is passed unchanged to loadImage.
            if (mTvConfig.mProductionMode.endsWith("browser")) {
                resource_id = R.drawable.startup_image;
            } else if (mTvConfig.mProductionMode.endsWith("game")) {
                resource_id = R.drawable.startup_image_game;
            } else if (mTvConfig.mProductionMode.endsWith("assist")) {
                resource_id = R.drawable.startup_image;
            } else if (mTvConfig.mProductionMode.endsWith("education")) {
                resource_id = R.drawable.startup_image_education;
            }

            mImageResourceManager.loadImage(image_container, resource_id);
        }

        FrameLayout startup_screen = (FrameLayout) mActivity.findViewById(R.id.startup_screen);
        startup_screen.setVisibility(View.VISIBLE);

        SurfaceView sv = new SurfaceView(mActivity);
        startup_screen.addView(sv, new LinearLayout.LayoutParams(0, 0));

        // Both readiness flags are reset here, so the cover can close only on ad and page events
        // that arrive after this call.
        mStartupAdReady = false;
        mStartupHtmlReady = false;

        // Records the start time that canCloseEnterCover measures against; while it is 0 the cover
        // cannot close. The delayed check closes it if the other two conditions are already met.
        mStartTime = System.currentTimeMillis();
        mMainThreadHandler.postDelayed(new Runnable() {
            public void run() {
                if (canCloseEnterCover()) {
                    closeEnterCover();
                }
            }
        }, mStartupScreenShowingTime);
    }

    /**
     * Called when the main page finishes loading; closes the cover only if the ad decision is made
     * and the showing time has passed.
     */
    public void startupMainpageLoadDone() {
        mStartupHtmlReady = true;
        if (canCloseEnterCover()) {
            closeEnterCover();
        }
    }

    /**
     * Returns whether the poster view was visible. The QR code is hidden only in that case, and
     * image_qrcode is null until layoutQrcodeImage has run.
     */
    public boolean hidePosterScreen() {
        boolean was_visible = false;
        if (mPosterScreen.getVisibility() == View.VISIBLE) {
            mPosterScreen.setVisibility(View.GONE);
            mImageResourceManager.unloadImage(mPosterScreen);
            was_visible = true;
            if (image_qrcode != null && image_qrcode.getVisibility() == View.VISIBLE) {
                image_qrcode.setVisibility(View.GONE);
                mImageResourceManager.unloadImage(image_qrcode);
            }
        }

        return was_visible;
    }

    /**
     * Does nothing when a downloaded poster, or nothing, was shown instead of the introduce
     * screen.
     */
    public void hideIntroduceScreen() {
        if (mUseIntroduceScreen) {
            hidePosterScreen();
        }
    }

    /**
     * Besides hiding the cover and freeing its image, clears the "game_start" flag so later
     * launches skip the game-quit tips.
     */
    private void closeEnterCover() {
        FrameLayout startup_screen = (FrameLayout) mActivity.findViewById(R.id.startup_screen);
        startup_screen.setVisibility(View.GONE);

        FrameLayout image_container = (FrameLayout) mActivity.findViewById(R.id.startup_screen_image_container);
        mImageResourceManager.unloadImage(image_container);

        if (mPrefs != null) {
            SharedPreferences.Editor mEditor = mPrefs.edit();
            int game_start = 0;
            mEditor.putInt("game_start", game_start);
            mEditor.commit();
        }
    }

    /**
     * Whichever of the three events comes last (timer, page load, ad ready) calls this and closes
     * the cover.
     */
    private boolean canCloseEnterCover() {
        if (!mStartupAdReady || !mStartupHtmlReady || mStartTime == 0) {
            return false;
        }

        long current_time = System.currentTimeMillis();
        // The 100 ms margin lets the timer callback pass even if it runs slightly early relative
        // to the clock. For example, with 7000 ms a check at 6950 ms passes (6950 > 6900).
        return (current_time - mStartTime > mStartupScreenShowingTime - 100);
    }

    /**
     * Ignores repeat calls so closeEnterCover is attempted at most once from this path.
     */
    private void startupAdReady() {
        if (mStartupAdReady) {
            return;
        }

        mStartupAdReady = true;
        if (canCloseEnterCover()) {
            closeEnterCover();
        }
    }

    /**
     * Every exit path, including errors, ends in postStartAdReady so the cover is never left
     * waiting on the ad decision.
     */
    private void prepareAdScreen() {
        new Thread(new Runnable() {
            public void run() {

                // With no ad setup URL configured, the introduce screen is chosen immediately.
                if (mTvConfig.mAdvertisingJsonUrl == null) {
                    postStartAdReady();
                    return;
                }

                String ad_setup_str;
                String advertising_path;
                String advertising_file_name;
                String download_advertising_url;

                try {
                    ad_setup_str = HttpCommunication.getFileStringFromServerNoCache(mTvConfig.mAdvertisingJsonUrl);
                    Log.i(TAG, "prepareAdScreen(): setup string=" + ad_setup_str);

                    JSONObject ad_setup_json = new JSONObject(ad_setup_str);

                    advertising_path = "/data/data/" + mActivity.getPackageName() + "/advertising/";
                    advertising_file_name = ad_setup_json.getString("ad_file_name");
                    download_advertising_url = ad_setup_json.getString("ad_file_url");

                    if (!isInsideDir(advertising_path, advertising_path + advertising_file_name)) {
                        postStartAdReady();
                        return;
                    }
                    mAdvertisingFilePath = advertising_path + advertising_file_name;
                }

                catch (Exception e) {
                    postStartAdReady();
                    return;
                }

                // A file of the same name already present is reused without downloading again.
                if (DiskIOUtils.isFileExist(mAdvertisingFilePath)) {
                    postStartAdReady();
                    return;
                }

                if (download_advertising_url == null || download_advertising_url.length() == 0) {
                    postStartAdReady();
                    return;
                }

                // Remove old file
                DiskIOUtils.deleteFileOrDir(advertising_path);
                // The whole advertising directory was just deleted, which removes earlier ad
                // files, so it is recreated before the download writes into it.
                try {
                    DiskIOUtils.createDir(advertising_path);
                } catch (Exception e) {
                    Log.e(TAG, "Create dir failed");
                    postStartAdReady();
                    return;
                }

                // Start downloading
                mMainThreadHandler.post(new Runnable() {
                    public void run() {
                        // Both callbacks end in postStartAdReady; on success the file exists, so
                        // the poster is chosen unless the 3-second timeout already decided.
                        new HttpDownload(download_advertising_url, mAdvertisingFilePath, new HttpDownload.StatusCallback() {
                            public void onProgress(double process) {
                                Log.i(TAG, "prepareAdScreen download");
                            }

                            public void onDone() {
                                postStartAdReady();
                                return;
                            }

                            // Clearing the path makes postStartAdReady choose the introduce screen
                            // instead of a missing poster.
                            public void onError(int error_code) {
                                Log.i(TAG, "Download error, error_code=" + error_code);
                                DiskIOUtils.deleteFileOrDir(mAdvertisingFilePath);
                                mAdvertisingFilePath = null;
                                postStartAdReady();
                                return;
                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Normal path: the poster is used if the advertising file exists.
     */
    private void postStartAdReady() {
        postStartAdReady(false);
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved before the prefix
     * test. The trailing separator stops a sibling such as "advertising2" from matching
     * "advertising". An IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * When force_not_has_extern is true, the introduce screen is chosen even if an ad file exists;
     * the 3-second timeout uses this.
     */
    private void postStartAdReady(boolean force_not_has_extern) {
        if (mStartupAdReadyPosted) {
            Log.i(TAG, "postStartAdReady is done");
            return;
        }

        mStartupAdReadyPosted = true;

        final boolean extern_ad_ready;

        // File existence is checked on the calling thread, and only the result is handed to the
        // main thread.
        if (force_not_has_extern || mAdvertisingFilePath == null) {
            extern_ad_ready = false;
        } else {
            extern_ad_ready = DiskIOUtils.isFileExist(mAdvertisingFilePath);
        }

        // If the ad state was already marked ready, no screen is loaded, so a late decision never
        // replaces one already shown.
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                if (!mStartupAdReady) {
                    if (!extern_ad_ready) {
                        loadIntroduceScreen();
                    } else {
                        showNewPosterScreen();
                    }
                    startupAdReady();
                }
            }
        });
    }

    /**
     * Shows the introduce screen on the first call of each calendar day. The day is remembered in
     * IntroduceScreenInfo.json in the app's private files; a missing or unreadable file counts as
     * not yet shown.
     */
    private void loadIntroduceScreen() {
        byte[] byte_buffer = new byte[DATA_BLOCK];
        StringBuilder str_b = new StringBuilder();
        String introduce_json_str = null;
        String introduce_info_date = null;
        boolean restore_from_file = false;
        boolean needs_show_introduce = true;

        final String introduceScreenJsonFile = "IntroduceScreenInfo.json";

        // Read from storage file
        try (FileInputStream fis = mActivity.openFileInput(introduceScreenJsonFile)) {

            // Reads in DATA_BLOCK-sized chunks until read returns zero or -1, decoding each chunk
            // with the platform default charset.
            for(;;) {
                int read_bytes = fis.read(byte_buffer, 0, DATA_BLOCK);
                if(read_bytes <= 0) {
                    break;
                }
                String tmp_str = new String(byte_buffer, 0, read_bytes);
                str_b.append(tmp_str);
            }
            introduce_json_str = str_b.toString();
        }catch (IOException e) {
            Log.e(TAG, "IO error on RestoreOnCreate()");
            // Might be the first time
        }

        // Parse JSON
        if(introduce_json_str != null) {
            try {
                JSONObject introduce_info;
                introduce_info = new JSONObject(introduce_json_str);
                // A missing "saved_done" key throws JSONException and is treated like no stored
                // date.
                boolean saved_done = introduce_info.getBoolean("saved_done");
                if (saved_done) {
                    introduce_info_date = introduce_info.getString("openDate");
                    restore_from_file = true;
                }
            } catch (JSONException e) {
                Log.e(TAG, "LoadDeviceId(): JSON error");
            }
        }

        // Dates are compared as yyyyMMdd strings, so the screen shows again once the local
        // calendar day changes, not after 24 hours.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final String current_date = sdf.format(new Date());

        if (restore_from_file && introduce_info_date != null && current_date.equals(introduce_info_date)) {
            needs_show_introduce = false;
        } else {
            // Today's date is saved on a worker thread before showing; if the write fails, the
            // screen shows again on the next call that day.
            new Thread(new Runnable() {
                public void run() {
                    JSONObject introduce_info_json;
                    String data_to_file;
                    try {
                        introduce_info_json = new JSONObject();
                        introduce_info_json.put("openDate", current_date);
                        introduce_info_json.put("saved_done", true);
                        data_to_file = introduce_info_json.toString();
                    } catch (JSONException e) {
                        Log.e(TAG, "loadIntroduceScreen(): JSON error");
                        return;
                    }

                    try {
                        FileOutputStream fos = mActivity.openFileOutput(introduceScreenJsonFile, Context.MODE_PRIVATE);
                        fos.write(data_to_file.getBytes(), 0, data_to_file.length());
                        fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IO error on Save()");
                    }
                }
            }).start();
        }

        if (needs_show_introduce) {
            showIntroduceScreen();
            mUseIntroduceScreen = true;
        }
    }

    /**
     * Frees any earlier poster image, then shows the built-in before-connected image and places
     * the QR code.
     */
    private void showIntroduceScreen() {
        mImageResourceManager.unloadImage(mPosterScreen);

        int resource_id = R.drawable.before_connected;
        mImageResourceManager.loadImage(mPosterScreen, resource_id);
        mPosterScreen.setVisibility(View.VISIBLE);

        layoutQrcodeImage();
    }

    FrameLayout image_qrcode;

    /**
     * Places and loads the download QR code. Layout is done only while the view is not yet
     * visible; the image is loaded from the URL on every call.
     */
    public void layoutQrcodeImage() {
        image_qrcode = (FrameLayout) mActivity.findViewById(R.id.introduce_qrcode);

        SystemInfo.ScreenInfo screen_info = SystemInfo.getScreenInfo();

        // Uses SystemInfo's screen size when available, otherwise the default display metrics.
        if (image_qrcode.getVisibility() != View.VISIBLE) {
            int background_height;
            int background_width;

            if (screen_info != null) {
                background_height = screen_info.ScreenHeight;
                background_width = screen_info.ScreenWidth;
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                background_height = dm.heightPixels;
                background_width = dm.widthPixels;
            }

            // Margins and size are designed for a 1280x720 screen and scaled per axis. For
            // example, on 1920x1080 both factors are 1.5, giving left 120, top 682 (455 * 1.5
            // truncated), and a 228x228 box.
            final double DEFAULT_WIDTH = 1280.00;
            final double DEFAULT_HEIGHT = 720.00;

            double dot_per_pix_w = background_width / DEFAULT_WIDTH;
            double dot_per_pix_h = background_height / DEFAULT_HEIGHT;

            image_qrcode.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams viewlp = (FrameLayout.LayoutParams) image_qrcode.getLayoutParams();
            viewlp.leftMargin = (int) (80 * dot_per_pix_w); // 80 px
            viewlp.topMargin = (int) (455 * dot_per_pix_h); // 455 px
            viewlp.width = (int) (152 * dot_per_pix_w);    // 152 px
            viewlp.height = (int) (152 * dot_per_pix_h); // 152 px
            image_qrcode.setLayoutParams(viewlp);
        }
        // The app version name is appended as a query parameter.
        String qrcode_url = "http://www.vendor.example/html/qrcode/download.html?ver_name=" + CurrentVersion.getVerName(mActivity);
        mImageResourceManager.loadImageFromUrl(image_qrcode, qrcode_url);
        image_qrcode.setVisibility(View.VISIBLE);
        image_qrcode.setBackgroundColor(Color.WHITE);
    }

    /**
     * Shows the downloaded ad file in the poster view; it is reached only after postStartAdReady
     * has seen that the file exists.
     */
    private void showNewPosterScreen() {
        mImageResourceManager.unloadImage(mPosterScreen);
        mImageResourceManager.loadImageFromFile(mPosterScreen, mAdvertisingFilePath);
        mPosterScreen.setVisibility(View.VISIBLE);
    }
}
