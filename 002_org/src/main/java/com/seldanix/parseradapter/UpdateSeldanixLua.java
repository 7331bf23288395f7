/*
 * Checks for newer parser scripts and swaps them in, blocking the caller's thread throughout.
 * Update sends the stored version with a timestamp and a callback-made token, then compares the
 * server's version. It downloads the zip into the cache folder, verifies its MD5 and unpacks it
 * into a sibling "_new" folder. It then deletes the live folder, renames the new one over it and
 * stores the version. The version is saved and the status set only when every step succeeds, so a
 * failed run leaves the old version stored and the next check tries again.
 */
package com.seldanix.parseradapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.HttpDownload;
import cn.seldanix.process_utils.MathProxy;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the parser's Lua scripts up to date. The update server answers the check with
 * {"ver":n,"url":"<zip of the scripts>","md5":".."}; a newer version is downloaded, checked and
 * unpacked beside the scripts in use, then put in their place.
 */
public class UpdateSeldanixLua {
    private static final String TAG = "UpdateSeldanixLua";
    private static final String UPDATE_CHECK_URL = "http://lua.vendor.example/seldanix_lua/check.php";
    private static final String LUA_FOLDER = "seldanix_lua";
    private static final String PREFS_NAME = "seldanix_lua";
    private static final String PREF_KEY_VERSION = "lua_version";

    public interface ParseTokenCallback {
        String parseToken(String timestamp);
    }

    private Context mContext;
    private ParseTokenCallback mTokenCallback;
    /**
     * Cleared at the start of each Update and set only at its very end, so it reports the latest
     * run alone.
     */
    private boolean mUpdateStatus = false;

    public UpdateSeldanixLua(Context context, ParseTokenCallback callback) {
        mContext = context;
        mTokenCallback = callback;
    }

    static String getLuaFolder(Context context) {
        return context.getDir(LUA_FOLDER, Context.MODE_PRIVATE).getPath();
    }

    /**
     * Blocks until done; getUpdateStatus() then tells whether new scripts were put in place.
     */
    public void Update() {
        mUpdateStatus = false;
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing was ever installed, so any server version of 1 or more counts
        // as newer.
        int local_ver = prefs.getInt(PREF_KEY_VERSION, 0);
        try {
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The token is made from the same timestamp that goes into the query. A null token is
            // sent as an empty string.
            String token = mTokenCallback.parseToken(timestamp);
            String answer = HttpCommunication.getFileStringFromServerNoCache(UPDATE_CHECK_URL
                    + "?ver=" + local_ver + "&timestamp=" + timestamp
                    + "&token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8"));
            if (answer == null) {
                Log.e(TAG, "Update(): no answer from the update server");
                return;
            }
            JSONObject info = new JSONObject(answer);
            int ver = info.getInt("ver");
            // For example, a local 3 with a server 3 or 2 downloads nothing.
            if (ver <= local_ver) {
                Log.i(TAG, "Update(): scripts are up to date, ver=" + local_ver);
                return;
            }
            // The version in the name keeps packages apart; version 7 becomes seldanix_lua_7.zip
            // in the cache folder.
            String zip_path = mContext.getCacheDir().getPath() + "/" + LUA_FOLDER + "_" + ver + ".zip";
            if (!download(info.getString("url"), zip_path))
                return;
            boolean md5_ok = MathProxy.checkMd5sum(zip_path, info.getString("md5"));
            String lua_folder = getLuaFolder(mContext);
            String new_folder = lua_folder + "_new";
            // Clears leftovers of an earlier interrupted run, so the unpacked tree holds only this
            // package.
            DiskIOUtils.deleteFileOrDir(new_folder);
            // Short-circuits: a wrong checksum skips unzipping, and the package counts as bad.
            boolean unzipped = md5_ok && DiskIOUtils.unZipFile(zip_path, new_folder + "/");
            // The zip is removed whatever the outcome, so no package stays in the cache.
            new File(zip_path).delete();
            if (!unzipped) {
                Log.e(TAG, "Update(): bad scripts package, md5_ok=" + md5_ok);
                DiskIOUtils.deleteFileOrDir(new_folder);
                return;
            }
            // Between this delete and the rename, no scripts are in place. If the rename fails,
            // the stored version stays old, so the next check downloads again.
            DiskIOUtils.deleteFileOrDir(lua_folder);
            if (!DiskIOUtils.renameFile(new_folder, lua_folder)) {
                Log.e(TAG, "Update(): can't put the new scripts in place");
                return;
            }
            // commit writes synchronously, so the version is on disk before the status turns true.
            prefs.edit().putInt(PREF_KEY_VERSION, ver).commit();
            mUpdateStatus = true;
            Log.i(TAG, "Update(): scripts updated to ver=" + ver);
        } catch (JSONException e) {
            Log.e(TAG, "Update(): bad answer from the update server");
        } catch (Exception e) {
            Log.e(TAG, "Update(): check failed: " + e);
        }
    }

    public boolean getUpdateStatus() {
        return mUpdateStatus;
    }

    /**
     * Turns the asynchronous HttpDownload into a blocking call. Either onDone or onError releases
     * the latch, and the one-element array carries the result out of the anonymous callback.
     */
    private boolean download(String url, String file_path) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] ok = new boolean[1];
        new HttpDownload(url, file_path, new HttpDownload.StatusCallback() {
            @Override
            public void onProgress(double percent) {
            }

            @Override
            public void onDone() {
                ok[0] = true;
                done.countDown();
            }

            @Override
            public void onError(int error_code) {
                Log.e(TAG, "download(): failed, error=" + error_code);
                done.countDown();
            }
        });
        // await has no timeout, so this returns only after a callback fires; an interrupt
        // propagates to Update's general catch.
        done.await();
        return ok[0];
    }
}
