package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import org.json.JSONObject;

/**
 * The build's own settings: read from assets/seldanix_tv_config.json only, never from the config
 * that ReleaseTvConfig updates from the cloud. Works as a singleton like ReleaseTvConfig.
 */
public class LocalReleaseTvConfig {
    private static final String TAG = "LocalReleaseTvConfig";
    private static LocalReleaseTvConfig mCurrentConfig = null;

    public boolean mUseLocalHomePage = false;  // "useLocalHomePage": "yes"
    public int mMaxDiskCacheSize = 0;          // "maxDiskCacheSize" in bytes; 0 leaves the browser's default

    private LocalReleaseTvConfig(Context ctx) {
        String config = DiskIOUtils.getFromAssets(ctx, ReleaseTvConfig.CONFIG_FILE);
        if (config == null) {
            Log.e(TAG, "no " + ReleaseTvConfig.CONFIG_FILE + " in assets");
            return;
        }
        try {
            JSONObject config_json = new JSONObject(config);
            mUseLocalHomePage = config_json.optString("useLocalHomePage", "no").equals("yes");
            mMaxDiskCacheSize = config_json.optInt("maxDiskCacheSize", mMaxDiskCacheSize);
        } catch (Exception e) {
            Log.e(TAG, "Read configure failed.");
        }
    }

    public static synchronized LocalReleaseTvConfig getConfig(Context ctx) {
        if (mCurrentConfig == null) {
            mCurrentConfig = new LocalReleaseTvConfig(ctx);
        }
        return mCurrentConfig;
    }
}
