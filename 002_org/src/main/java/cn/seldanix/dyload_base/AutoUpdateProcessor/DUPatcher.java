/*
 * Brings installed libraries up to the latest release, either by running an external patch program
 * over downloaded patch files or by taking downloaded full packages. The steps share the parser's
 * patch details JSON, which each step reads and adds to. downloadAndCheckPatchApp must run first,
 * because it sets the patch program path. downloadAllPatchFiles then marks each entry with
 * "download_direct" and local paths, patchAll turns each entry into an MD5-checked file in the
 * cache directory, and postprocessing moves these into the dy-load path. Each phase reports
 * progress to one listener unless the update is silent.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.util.Log;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.base_utils.FileUtils;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Downloaded Update Patcher.
 * Downloads patch files or full packages, applies the patches
 * and installs the patched libraries.
 */

public class DUPatcher {
    private static final String TAG = "dyload.autoupdate";
    /**
     * Used as a plain string prefix joined directly to file names such as "diffupdate-tmp-0", so
     * it must end with a path separator for those files to land inside the directory.
     */
    private String mCacheDir = null;
    private DUReleaseInfoParser mRelInfoParser = null;
    /**
     * Stays null until downloadAndCheckPatchApp passes its MD5 and chmod checks; executePatch puts
     * it first on every patch command line.
     */
    private String mPatchAppLocalAbsName = null;

    public DUPatcher(String cache_dir, DUReleaseInfoParser info_parser) {
        mCacheDir = cache_dir;
        mRelInfoParser = info_parser;
    }

    /**
     * The phases, in the order the public methods run them, sent as the status of each progress
     * callback.
     */
    public enum DoPatchStatus {
        STATUS_ParsingDetailsInfos,
        STATUS_DownloadingPatches,
        STATUS_Patching,
        STATUS_Postprocessing,
    }

    private DoPatchListener mDoPatchListener = null;
    /**
     * Callbacks run while notifyProgress holds the lock on the DoPatchListener class, so
     * registerListener waits until any callback in progress returns.
     */
    public interface DoPatchListener {
        public void onProgressChanged(DoPatchStatus status, long count, long size);
    }
    public void registerListener(DoPatchListener listener) {
        synchronized (DoPatchListener.class) {
            mDoPatchListener = listener;
        }
    }

    /*
     * @Return:
     *    0:  download patch files done.
     *   <0:  error code.
     */
    public int downloadAllPatchFiles() throws Exception {
        Log.d(TAG, "downloading all patch files or full packages.");

        // The same JSONArray instance is changed here, because "download_direct" and "local_path"
        // are added to its entries, and patchAll and postprocessing later read them back.
        JSONArray patch_details_map = mRelInfoParser.getPatchDetailsMap();
        /*
         * Get the file size and download size for statistics.
         */
        long patchsize_all = 0;
        // First pass: for each package it chooses patches or the full package and adds the chosen
        // byte count to the total that the progress callbacks report.
        for(int idx=0; idx<patch_details_map.length(); idx++) {
            JSONObject patch_info = patch_details_map.getJSONObject(idx);
            long patchsize = 0;
            JSONArray patch_libs = patch_info.getJSONArray("libraries");
            for(int sidx=0; sidx<patch_libs.length(); sidx++) {
                // A library entry without "patchsize" counts as 0 here.
                patchsize += patch_libs.getJSONObject(sidx).optInt("patchsize");
            }
            long pkgsize = patch_info.getLong("size");

            // For example, patches of 300 and 200 bytes against an 800-byte package give 500 <
            // 800, so the patches are fetched and 500 is added. Equal sizes, or a straight update,
            // fetch the whole package instead.
            if( (patchsize < pkgsize) && !mRelInfoParser.isStraightUpdate() ) {
                // download patch files.
                patch_info.put("download_direct", false);
                patchsize_all += patchsize;
            }
            else {
                // download full packages.
                patch_info.put("download_direct", true);
                patchsize_all += pkgsize;
            }
        }// end for(...

        // Copied into a final local so the anonymous listener below can read it.
        final long bulkdownload_size = patchsize_all;
        BulkDownload.Listener patchdownload_listener = new BulkDownload.Listener() {
            // Running total of bytes in files already finished, so progress grows across all
            // packages instead of restarting at each one.
            long bulkdownload_count = 0;
            @Override
            public void onProgressChanged(long count, long size) {
                // Auto update progress.
                DUPatcher.this.notifyProgress(DoPatchStatus.STATUS_DownloadingPatches, bulkdownload_count+count, bulkdownload_size);
                // For example, with a 150-byte total and files of 100 and 50 bytes: 40 of the
                // first reports 40/150. At 100 == 100 the base becomes 100, and then 20 of the
                // second reports 120/150.
                if(count == size) {
                    bulkdownload_count += size;
                }
            }

            @Override
            public void onPortionDone(long count, long size) {
            }

            @Override
            public void onDone(boolean result) {
                Log.d(TAG, "Download patch files done. result = " + result);
            }
        };

        /*
         * Download all patch files or full packages to local device.
         */
        String base_url = mRelInfoParser.getBaseUrl();
        if(base_url != null) {
            // Second pass: one synchronous BulkDownload per package. The loop stops at the first
            // failure, and files from earlier packages stay where they were downloaded.
            for(int idx=0; idx<patch_details_map.length(); idx++) {
                JSONObject patch_info = patch_details_map.getJSONObject(idx);
                BulkDownload bulk_download = new BulkDownload();
                boolean download_direct = patch_info.getBoolean("download_direct");
                JSONArray libs_info = null;
                // A full package is fetched as a one-entry list holding just its URL. The
                // local_path that syncDownload puts on that entry is copied to the package entry
                // after a successful download.
                if(download_direct) {
                    libs_info = new JSONArray();
                    JSONObject patch = new JSONObject();
                    patch.put("url", patch_info.getString("url"));
                    libs_info.put(patch);
                } else {
                    // For patches, the "libraries" entries themselves are passed, so patchAll
                    // later reads each patch's "local_path" from these same objects.
                    libs_info = patch_info.getJSONArray("libraries");
                }
                int ret = bulk_download.syncDownload(base_url, mCacheDir, libs_info, patchdownload_listener);
                if(ret != 0) {
                    Log.e(TAG, "failed to download library patches.");
                    for (int lidx = 0; lidx < libs_info.length(); lidx++) {
                        // Entries with no "download_result" are taken as not failed, so only
                        // entries marked false are logged.
                        if(!libs_info.getJSONObject(lidx).optBoolean("download_result", true)) {
                            Log.e(TAG, "failed to download library patches: " + base_url + "/" + libs_info.getJSONObject(lidx).getString("url"));
                        }
                    }
                    // -2 marks a download failure and -13 a missing base URL; both are recorded in
                    // FailedReason before returning.
                    int retval = -2;
                    FailedReason.setDiffFailedReason(retval, "download all patch files failed. baseurl:" + base_url
                            + " info:" + libs_info.toString());
                    return retval;
                }

                if(download_direct) {
                    patch_info.put("local_path", libs_info.getJSONObject(0).getString("local_path"));
                }
            }// end for...
        }//(base_url != null)
        else {
            int retval = -13;
            FailedReason.setDiffFailedReason(retval, "downloadAllPatchFiles get base url failed.");
            return retval;
        }

        return 0;
    }

    /*
     * Do all patches.
     *
     * Return:
     *   0 on success, or a negative error code.
     */
    public int patchAll() throws Exception {
        Log.d(TAG, "patching...");

        JSONArray patch_details_map = mRelInfoParser.getPatchDetailsMap();
        /*
         * After all library patch files downloaded.
         * begin to do all patches.
         */
        String[] dest_name = new String[] {
                mCacheDir + "diffupdate-tmp-0",
                mCacheDir + "diffupdate-tmp-1"
        };
        // Holds the most recent output file. It carries from one patch to the next and from the
        // patch loop into the MD5 check and final rename.
        String patchdest = null;

        int patch_count = 0;
        // Total number of steps for progress: one per full package plus one per patch. For
        // example, one full package and a library with three patches give 4.
        int patch_size = 0;

        /*
         * Calculate the count of patch file.
         */
        for(int idx=0; idx<patch_details_map.length(); idx++) {
            boolean isdownload_direct = patch_details_map.getJSONObject(idx).getBoolean("download_direct");
            if(isdownload_direct) {
                patch_size ++ ;
                continue;
            }
            JSONArray library_pacthes = patch_details_map.getJSONObject(idx).getJSONArray("libraries");
            for(int patchidx=0; patchidx<library_pacthes.length(); patchidx++) {
                patch_size ++ ;
            }
        }

        /*
         * Process every library...
         */
        for(int idx=0; idx<patch_details_map.length(); idx++) {
            JSONObject library_info = patch_details_map.getJSONObject(idx);
            JSONArray library_pacthes = library_info.getJSONArray("libraries");
            boolean isdownload_direct = patch_details_map.getJSONObject(idx).getBoolean("download_direct");
            if(!isdownload_direct) {
                /*
                 * Process every patch...
                 */
                for( int patchidx=0; patchidx<library_pacthes.length(); patchidx++ ) {
                    notifyProgress(DoPatchStatus.STATUS_Patching, ++patch_count, patch_size);

                    String patchsrc = null;
                    // Patches are applied in a chain, and only the first one reads the installed
                    // package. With three patches: installed to tmp-0, tmp-0 to tmp-1, then tmp-1
                    // to tmp-0, switching between the two temp names so a patch never writes to
                    // the file it reads.
                    if(patchidx == 0) {
                        patchsrc = AutoUpdateBaseInfo.getPackageAbsolutePath(library_info.getString("name"));
                    }
                    else {
                        patchsrc = patchdest;
                    }
                    patchdest = dest_name[patchidx%2];

                    // A null result means the patch program's output ended in "Success". Any other
                    // output aborts the whole run.
                    String execret = executePatch(patchsrc, patchdest, library_pacthes.getJSONObject(patchidx).getString("local_path"));
                    if(execret != null) {
                        Log.e(TAG, "execute patch error when do patch " + library_pacthes.getString(patchidx) + " to " + patchsrc);

                        // check the dy-load files.
                        String dyload_filelist = null;
                        // For failure -15, a listing of the dy-load directory is added to the
                        // recorded reason along with the program output.
                        String currDyloadFileList = "ls -l " + AutoUpdateBaseInfo.getDyLoadInternalPath();
                        dyload_filelist = execCommandLine(currDyloadFileList);
                        int retval = -15;
                        FailedReason.setDiffFailedReason(retval, "do patch failed. " + execret +
                                " currDyloadFileList:\n" + dyload_filelist);
                        return retval;
                    }
                }// end for(int patchidx=0; pat...
            }// end if(!isdownload_direct)
            else {
                notifyProgress(DoPatchStatus.STATUS_Patching, ++patch_count, patch_size);
                // A full package is renamed to tmp-0, so it takes the same MD5 check and final
                // rename as a patched result.
                patchdest = dest_name[0];
                DiskIOUtils.renameFile(library_info.getString("local_path"), patchdest);
            }
            /*
             * After processing a library. check it by MD5 checksum.
             */
            if(!FileUtils.checkMD5Sum(patchdest, library_info.getString("latestmd5"))) {
                // On a mismatch, -1 is returned and the rejected file's size is recorded. Only a
                // match renames the temp file to the package name in the cache directory, which is
                // where postprocessing looks for it.
                Log.e(TAG, "after execute patch error when MD5 check to " + library_info.getString("name"));
                int retval = -1;
                File newapk = new File(patchdest);
                FailedReason.setApkFailedReason(retval, "name:" + library_info.getString("name")
                        + "path:" + patchdest + ", size:" + newapk.length());
                return retval;
            }
            else {
                // do success, rename tmp name to final saved name.
                DiskIOUtils.renameFile(patchdest, mCacheDir + library_info.getString("name"));
            }
        }// end for(int idx=0; idx<library_p...

        return 0;
    }

    private String executePatch(String patchsrc, String patchdest, String patch) throws IOException, InterruptedException {
        // Runtime.exec(String) splits the command on whitespace, so none of these paths may
        // contain spaces.
        String paramline = patchsrc + " " + patchdest + " " + patch;
        String cmdline = mPatchAppLocalAbsName + " " + paramline;
        String retval = execCommandLine(cmdline);
        if(retval != null) {
            String patchout = retval;
            // Line breaks are removed so that output ending "Success\n" or "Success\r\n" still
            // counts as success.
            patchout = patchout.replaceAll("\r|\n", "");
            if(patchout.endsWith("Success")) {
                retval = null;
            }
        }

        return retval;
    }

    /**
     * Returns null only when the command wrote nothing to stdout or stderr. Any output at all is
     * returned as error text, whatever the exit status.
     */
    private String execCommandLine(String cmdline) throws IOException, InterruptedException {
        String retval = null;

        Process process = Runtime.getRuntime().exec(cmdline);

        char[] buffer = new char[256];
        int read = -1;
        StringBuffer output = new StringBuffer();

        BufferedReader br_stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // stdout is read to its end before stderr is read, and both come into one buffer.
        while((read=br_stdout.read(buffer))>0) {
            output.append(buffer, 0, read);
        }
        br_stdout.close();

        // the standard output is reported with the error output.
        BufferedReader br_stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        while((read=br_stderr.read(buffer))>0) {
            output.append(buffer, 0, read);
        }
        br_stderr.close();

        // Called after both streams are drained, so it only waits for the process to exit.
        process.waitFor();

        if(output.length() > 0) {
            Log.e(TAG, "execute command failed i!!!");
            Log.e(TAG, "CommandLine: " + cmdline);
            Log.e(TAG, "Error Info: " + output.toString());
            retval = "CommandLine:" + cmdline + ", ErrorInfo:" + output.toString();
        }
        return retval;
    }

    /*
     * Do with patched libraries. only if all processed successfully.
     * update library file to new name.
     * And optimize the dex of apk packages.
     */
    public void postprocessing() throws Exception {
        // Expects patchAll to have succeeded, so every entry has a file named after it in the
        // cache directory.
        JSONArray patch_details_map = mRelInfoParser.getPatchDetailsMap();
        int patch_count = 0;

        Log.d(TAG, "backup libraries to new");

        int patch_size = patch_details_map.length();
        for(int idx=0; idx<patch_size; idx++) {
            // move the patched library into the dy-load path
            String pkgname = patch_details_map.getJSONObject(idx).getString("name");

            /*
             * Save the package with version.
             */
            String target_path = AutoUpdateBaseInfo.getDyLoadInternalPath() + pkgname;
            // For example, "core.apk" with latest version "5" goes to the dy-load path as
            // "core.apk.5" and is made mode 0755.
            target_path += "." +mRelInfoParser.getLatestVersion();
            DiskIOUtils.renameFile(mCacheDir + pkgname, target_path);
            DiskIOUtils.chmod(target_path, 0755);

            // For apks only, loadDex writes an optimized dex beside the versioned file, for
            // example "core.dex.5" under the optimized path.
            if(pkgname.endsWith(".apk")) {
                String base_name = pkgname.substring(0, pkgname.lastIndexOf('.'));
                String opt_absname = AutoUpdateBaseInfo.getDyLoadOptimizedPath() + "/" + base_name + ".dex." + mRelInfoParser.getLatestVersion();
                DexFile.loadDex(target_path, opt_absname, 0);
            }

            // One progress step per package, out of the number of packages.
            notifyProgress(DoPatchStatus.STATUS_Postprocessing, ++patch_count, patch_size);
        }
    }

    public int downloadAndCheckPatchApp() throws Exception {
        /*
         * Download the patch app.
         */
        int ret = 0;
        // -13 is returned without downloading anything when no base URL is known.
        String base_url = mRelInfoParser.getBaseUrl();
        if(base_url == null) {
            ret = -13;
            FailedReason.setDiffFailedReason(ret, "downloadAndCheckPatchApp get base url failed.");
            return ret;
        }
        String patchapp_name = mRelInfoParser.getPatchAppName();
        // test if need download.
        String app_name = mCacheDir + BulkDownload.convertPathToLocalName(patchapp_name);
        File patchapp = new File(app_name);
        File patchappmd5 = new File(app_name + ".md5");
        // A program and .md5 left by an earlier run are reused without downloading. The check
        // below still runs on them.
        if(!patchapp.exists() || !patchappmd5.exists()) {
            JSONArray app_array = new JSONArray();
            // add patch app.
            JSONObject app = new JSONObject();
            app.put("url", patchapp_name);
            app_array.put(app);
            // add patch app md5.
            JSONObject app_md5 = new JSONObject();
            app_md5.put("url", patchapp_name + ".md5");
            app_array.put(app_md5);
            // Both files are fetched in one synchronous bulk download, and any nonzero result
            // becomes -2.
            ret = AutoUpdateBaseInfo.bulkDownloadSync(app_array, base_url, mCacheDir, null);
            if(ret != 0) {
                Log.e(TAG, "failed to download patch app.");
                ret = -2;
                FailedReason.setDiffFailedReason(ret, "downloadAndCheckPatchApp bulk download failed. baseurl:" + base_url
                        + " info:" + app_array.toString());
                return ret;
            }
        }

        /*
         * download finished.
         * check it, make it executable.
         * And save the name for later use.
         */
        if(!checkMD5Sum(app_name)) {
            // Both files are deleted on a mismatch, so the next call downloads them again instead
            // of reusing a bad copy.
            DiskIOUtils.deleteFileOrDir(app_name);
            DiskIOUtils.deleteFileOrDir(app_name + ".md5");
            Log.e(TAG, "patch app check md5sum: error.");
            ret = -1;
            File newapk = new File(app_name);
            FailedReason.setApkFailedReason(ret, "path:" + app_name + ", size:" + newapk.length());
            return ret;
        }
        // A nonzero chmod result becomes -11, and the path is left unset, so no patch can run.
        ret = DiskIOUtils.chmod(app_name, 0755);
        if(ret != 0) {
            Log.e(TAG, "failed to set patch app executable.");
            ret = -11;
            FailedReason.setApkFailedReason(ret, "path:" + app_name);
            return ret;
        }
        // Set only after the checksum and executable bit succeed; patchAll's commands rely on it.
        mPatchAppLocalAbsName = app_name;

        return ret;
    }

    /**
     * Reads the whole "<path>.md5" companion file as the expected checksum text and lets FileUtils
     * compare it with the file at path.
     */
    private boolean checkMD5Sum(String path) throws IOException, NoSuchAlgorithmException {
        byte[] buffer = new byte[8192];
        StringBuffer md5_saved = new StringBuffer("");
        FileInputStream fis = new FileInputStream(path + ".md5");
        while(true) {
            int num = fis.read(buffer);
            if(num <= 0) {
                break;
            }
            // Bytes are decoded with the platform default charset, one buffer at a time.
            md5_saved.append(new String(buffer, 0, num));
        }
        fis.close();
        return FileUtils.checkMD5Sum(path, md5_saved.toString());
    }

    private void notifyProgress(DoPatchStatus status, long count, long size) {
        synchronized (DoPatchListener.class) {
            // Silent updates never call back, whatever listener is registered.
            if (!mRelInfoParser.isSilentUpdate() && mDoPatchListener != null) {
                mDoPatchListener.onProgressChanged(status, count, size);
            }
        }
    }

}
