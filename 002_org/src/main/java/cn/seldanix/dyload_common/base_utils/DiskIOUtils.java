package cn.seldanix.dyload_common.base_utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/**
 * File and directory helpers shared by the launcher, the booter and the core.
 */
public class DiskIOUtils {
    private static final String TAG = "DiskIOUtils";

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Creates the directory with its parents; true when it exists afterwards.
     */
    public static boolean createDir(String dir) throws IOException {
        File file = new File(dir);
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
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileOrDir(child.getPath());
                }
            }
        }
        file.delete();
    }

    /**
     * Sets the unix mode bits of path (e.g. 0755); 0 on success, -1 on failure.
     */
    public static int chmod(String path, int mode) {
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
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, Paths.get(target));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "symlink " + linkPath + " -> " + target + " failed: " + e);
            return false;
        }
    }

    public static long getFreeSpace(String path) {
        return new File(path).getUsableSpace();
    }
}
