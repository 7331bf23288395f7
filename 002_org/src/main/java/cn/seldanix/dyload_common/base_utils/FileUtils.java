/*
 * Copies bundled assets to disk and computes or compares MD5 digests of files. Both stream the
 * data in 8 KB blocks, so a whole file is never held in memory, and no state is kept between
 * calls.
 */
package cn.seldanix.dyload_common.base_utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    /**
     * Copies an asset of the context's package to destPath, replacing what was there.
     */
    public static void extractFromAssets(Context context, String asset, String destPath) throws IOException {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        // getParentFile is null for a bare file name. The result of mkdirs is not checked, so a
        // folder that can't be made shows up as the FileNotFoundException from FileOutputStream.
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = context.getAssets().open(asset);
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int num;
            while ((num = in.read(buffer)) > 0) {
                out.write(buffer, 0, num);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static String getMD5Sum(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[8192];
            int num;
            while ((num = in.read(buffer)) > 0) {
                digest.update(buffer, 0, num);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, so the byte
            // -1 gives "ff" and the result is always 32 characters long.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * True when the file's MD5 is md5; case and surrounding blanks of md5 do not count.
     */
    public static boolean checkMD5Sum(String path, String md5) throws IOException, NoSuchAlgorithmException {
        // A null md5 gives false without reading the file.
        return md5 != null && getMD5Sum(path).equalsIgnoreCase(md5.trim());
    }
}
