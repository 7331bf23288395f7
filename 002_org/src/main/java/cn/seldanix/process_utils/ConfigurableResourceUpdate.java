/*
 * Fetches a JSON description from the server and checks whether the local copy still matches it;
 * if not, it downloads the file through HttpDownload and moves it into place. The calling thread
 * waits on a latch until the download thread reports done or an error. The prefs record the last
 * URL and path written, and together with the file's presence and the optional MD5 they decide
 * whether the download is skipped.
 */
package cn.seldanix.process_utils;

import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Keeps one resource file up to date from the cloud. The server answers the query URL with
 * {"url": <file url>, "md5": <optional md5>}; the file is saved under the local folder with the
 * name of the URL's last segment, and its full path is kept in the prefs under "filename".
 */
public class ConfigurableResourceUpdate {
    private static final String TAG = "ConfigurableResourceUpdate";
    public static final String PREFS_KEY_FILENAME = "filename";
    public static final String PREFS_KEY_URL = "url";

    /**
     * True when the resource file is current afterwards (downloaded now, or already there).
     */
    public boolean updateResourceFromCloudSync(String url, String local_dir, SharedPreferences prefs) {
        String file_url;
        String md5;
        try {
            String info = HttpCommunication.getFileStringFromServerNoCache(url);
            JSONObject info_json = new JSONObject(info);
            file_url = info_json.getString("url");
            // optString with a null fallback leaves md5 null when the key is absent, and a null
            // md5 skips every checksum test below.
            md5 = info_json.optString("md5", null);
        } catch (Exception e) {
            Log.e(TAG, "updateResourceFromCloud(): no resource info from " + url + ", " + e);
            return false;
        }
        if (!local_dir.endsWith("/")) {
            local_dir += "/";
        }
        // Example: local_dir "/data/res" and a file_url ending in "/a/b.png" give
        // "/data/res/b.png"; a URL with no slash uses its whole text as the name.
        String file_path = local_dir + file_url.substring(file_url.lastIndexOf("/") + 1);
        // The download is skipped only when the URL and path match the last update, the file is
        // still on disk, and, when the server sent an MD5, the file's MD5 matches it.
        if (file_url.equals(prefs.getString(PREFS_KEY_URL, null)) && file_path.equals(prefs.getString(PREFS_KEY_FILENAME, null))
                && DiskIOUtils.isFileExist(file_path) && (md5 == null || MathProxy.checkMd5sum(file_path, md5))) {
            Log.i(TAG, "updateResourceFromCloud(): " + file_path + " is up to date");
            return true;
        }
        try {
            DiskIOUtils.createDir(local_dir);
        } catch (Exception e) {
            Log.e(TAG, "updateResourceFromCloud(): can't create " + local_dir);
            return false;
        }
        // downloaded beside the old file, which stays in use until the new one is complete
        final String tmp_path = file_path + ".tmp";
        // done is an array so the anonymous callback can set it; the latch makes that write
        // visible to this thread once await returns.
        final boolean[] done = {false};
        final CountDownLatch latch = new CountDownLatch(1);
        // No handler is passed, so the callbacks run on the download thread itself and can release
        // the latch while this thread waits.
        new HttpDownload(file_url, tmp_path, new HttpDownload.StatusCallback() {
            @Override
            public void onProgress(double percent) {
            }

            @Override
            public void onDone() {
                done[0] = true;
                latch.countDown();
            }

            @Override
            public void onError(int error_code) {
                Log.e(TAG, "updateResourceFromCloud(): download error " + error_code);
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            return false;
        }
        // The checks stop at the first failure: the download finished, the .tmp file's MD5 matches
        // when one is known, and the move over the old file succeeds. Any failure removes the .tmp
        // file and leaves the prefs unchanged.
        if (!done[0] || (md5 != null && !MathProxy.checkMd5sum(tmp_path, md5))
                || !DiskIOUtils.renameFile(tmp_path, file_path)) {
            DiskIOUtils.deleteFileOrDir(tmp_path);
            return false;
        }
        // commit writes the prefs synchronously, and only after the new file has replaced the old
        // one, so the prefs never name a file that isn't there.
        prefs.edit().putString(PREFS_KEY_FILENAME, file_path).putString(PREFS_KEY_URL, file_url).commit();
        Log.i(TAG, "updateResourceFromCloud(): " + file_path + " updated");
        return true;
    }
}
