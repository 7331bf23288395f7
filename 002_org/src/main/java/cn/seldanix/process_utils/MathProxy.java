package cn.seldanix.process_utils;

import android.util.Log;

import cn.seldanix.dyload_common.base_utils.FileUtils;

public class MathProxy {
    private static final String TAG = "MathProxy";

    /**
     * False when the file can't be read or its MD5 differs from md5 (case does not count).
     */
    public static boolean checkMd5sum(String file_path, String md5) {
        try {
            return FileUtils.checkMD5Sum(file_path, md5);
        } catch (Exception e) {
            Log.e(TAG, "checkMd5sum(): can't read " + file_path + ", " + e);
            return false;
        }
    }

    /**
     * Lower-case hex MD5 of the file, or null when it can't be read.
     */
    public static String getFileMd5(String file_path) {
        try {
            return FileUtils.getMD5Sum(file_path);
        } catch (Exception e) {
            Log.e(TAG, "getFileMd5(): can't read " + file_path + ", " + e);
            return null;
        }
    }
}
