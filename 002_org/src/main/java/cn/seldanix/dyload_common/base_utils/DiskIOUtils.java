/*
 * Static helpers that create, delete, rename, link and chmod paths, read assets as text, write
 * PNGs and unpack zips, using java.io, java.nio.file and the Android asset and bitmap APIs.
 * Nothing is kept between calls. Failures come back in different ways: createDir and saveBitmap
 * throw IOException, chmod returns -1, the rename, symlink and unzip helpers log and return false,
 * getFromAssets returns null, and deleteFileOrDir ignores them.
 */
package cn.seldanix.dyload_common.base_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and directory helpers shared by the launcher, the booter and the core.
 */
public class DiskIOUtils {
    private static final String TAG = "DiskIOUtils";

    public static boolean isFileExist(String path) {
        // A null path counts as absent instead of throwing.
        return path != null && new File(path).exists();
    }

    /**
     * Creates the directory with its parents; true when it exists afterwards.
     */
    public static boolean createDir(String dir) throws IOException {
        File file = new File(dir);
        // An existing directory passes at once. The method never returns false: it either returns
        // true or throws, including when the path is an existing plain file.
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IOException("can't create dir " + dir);
        }
        return true;
    }

    public static void deleteFileOrDir(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        // a symlink is removed itself, never what it points to
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            // Depth-first: children are deleted before their parent, because File.delete removes
            // only empty directories; listFiles gives null for an unreadable directory, whose
            // children are then skipped.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileOrDir(child.getPath());
                }
            }
        }
        // The result of delete is ignored, so a path that stays behind is not reported.
        file.delete();
    }

    /**
     * Sets the unix mode bits of path (e.g. 0755); 0 on success, -1 on failure.
     */
    public static int chmod(String path, int mode) {
        // Bit i of mode selects bits[i], counting from the lowest bit: 0755 is binary 111 101 101,
        // which gives all three owner bits plus read and execute for group and others. Bits above
        // the ninth are ignored.
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        PosixFilePermission[] bits = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};
        for (int i = 0; i < bits.length; i++) {
            if ((mode & (1 << i)) != 0) {
                perms.add(bits[i]);
            }
        }
        try {
            // The set replaces every permission the path had; file systems without POSIX
            // attributes make this throw, which ends in -1.
            Files.setPosixFilePermissions(Paths.get(path), perms);
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "chmod " + Integer.toOctalString(mode) + " " + path + " failed: " + e);
            return -1;
        }
    }

    public static int chmod(File file, int mode) {
        return chmod(file.getAbsolutePath(), mode);
    }

    public static boolean renameFile(String from, String to) {
        try {
            // REPLACE_EXISTING lets the move overwrite an existing target file;
            // ConfigurableResourceUpdate uses this to put a finished download in place of the old
            // file.
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "rename " + from + " to " + to + " failed: " + e);
            return false;
        }
    }

    /**
     * Makes linkPath a symbolic link to target.
     */
    public static boolean createSymlink(String target, String linkPath) {
        try {
            Path link = Paths.get(linkPath);
            // Anything already at linkPath is removed first, because createSymbolicLink fails when
            // the path exists; a non-empty directory there makes deleteIfExists throw, and the
            // call returns false.
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, Paths.get(target));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "symlink " + linkPath + " -> " + target + " failed: " + e);
            return false;
        }
    }

    public static long getFreeSpace(String path) {
        // Bytes this process may use on the partition that holds path; File.getUsableSpace returns
        // 0 when the path does not exist.
        return new File(path).getUsableSpace();
    }

    /**
     * The text (UTF-8) of an asset of the context's package, or null when there is none.
     */
    public static String getFromAssets(Context context, String asset_path) {
        try {
            InputStream in = context.getAssets().open(asset_path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int num;
                // With a non-empty buffer, read returns at least one byte or -1 at the end of the
                // stream, so the > 0 test ends the loop exactly at the end of the asset.
                while ((num = in.read(buffer)) > 0) {
                    out.write(buffer, 0, num);
                }
                // All bytes are gathered before decoding, so a multi-byte UTF-8 character split
                // across two reads still decodes correctly.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Any IOException, including a read error after a successful open, is logged as a
            // missing asset and gives null.
            Log.e(TAG, "getFromAssets(): no asset " + asset_path);
            return null;
        }
    }

    /**
     * Writes the bitmap to file_path as a PNG.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String file_path) throws IOException {
        // An existing file is truncated. PNG is lossless, so the quality 100 is ignored, and the
        // stream is closed even when compress fails or throws.
        OutputStream out = new FileOutputStream(file_path);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("can't encode bitmap to " + file_path);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Unpacks the zip file into dest_dir (a folder path ending in "/"), making folders as needed;
     * false on any error.
     */
    public static boolean unZipFile(String zip_path, String dest_dir) {
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zip_path));
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    // new File(parent, child) adds the separator itself, so entry names resolve
                    // under dest_dir whether or not it ends in "/".
                    File target = new File(dest_dir, entry.getName());
                    if (entry.isDirectory()) {
                        // createDir throws when a folder can't be made, which ends the whole
                        // unpack with false; files already written stay on disk.
                        createDir(target.getPath());
                        continue;
                    }
                    // The parent is created for each file because an archive need not list folder
                    // entries before the files inside them.
                    createDir(target.getParent());
                    OutputStream out = new FileOutputStream(target);
                    try {
                        int num;
                        // zin.read returns -1 at the end of the current entry, not of the archive,
                        // so each file gets only its own bytes before getNextEntry moves on.
                        while ((num = zin.read(buffer)) > 0) {
                            out.write(buffer, 0, num);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zin.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unZipFile(): " + zip_path + " failed: " + e);
            return false;
        }
    }
}
