/*
 * Copies a zip from the APK's assets to a temporary file in the cache folder. It then clears and
 * recreates the destination folder, unzips into it and reports the outcome through the listener.
 * All of this runs on a new thread named after the class, so the caller does not wait. The temp
 * file is removed whether or not the steps succeed.
 */
package cn.seldanix.base;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.base_utils.FileUtils;

import java.io.File;

/**
 * Unpacks a zip file of the assets into a folder on a thread of its own.
 */
public class AssetsZipExtractor {
    private static final String TAG = "AssetsZipExtractor";

    public interface ExtractorListener {
        void onExtractDone(boolean is_success);
    }

    /**
     * What was in dest_folder is replaced. The listener is called on the extracting thread.
     */
    public static void extractFile(final Context ctx, final ExtractorListener listener,
            final String asset_name, final String dest_folder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays false if any step throws, so the listener gets false both for an exception
                // and for unZipFile returning false.
                boolean is_success = false;
                File tmp_zip = null;
                try {
                    tmp_zip = File.createTempFile("asset_zip", ".zip", ctx.getCacheDir());
                    FileUtils.extractFromAssets(ctx, asset_name, tmp_zip.getPath());
                    // The old folder is removed only after the asset copy has succeeded, so a
                    // failed copy leaves it untouched.
                    DiskIOUtils.deleteFileOrDir(dest_folder);
                    DiskIOUtils.createDir(dest_folder);
                    // The destination is passed with a trailing slash appended to dest_folder.
                    is_success = DiskIOUtils.unZipFile(tmp_zip.getPath(), dest_folder + "/");
                } catch (Exception e) {
                    Log.e(TAG, "extractFile(): " + asset_name + " failed, " + e);
                } finally {
                    if (tmp_zip != null) {
                        tmp_zip.delete();
                    }
                }
                Log.i(TAG, "extractFile(): " + asset_name + " -> " + dest_folder + " success=" + is_success);
                if (listener != null) {
                    listener.onExtractDone(is_success);
                }
            }
        }, TAG).start();
    }
}
