/*
 * Checks the unzip helper and the asset extractor. A temporary zip built in the test is unpacked
 * into a directory, one nested entry is read back, and a source that is not a zip is refused. Then
 * a zip-format APK from the assets is extracted asynchronously, and a missing asset must be
 * reported as a failure through the listener.
 */
package cn.seldanix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetsZipExtractorTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Writes a temporary zip with one entry per name, each holding "content of " plus its name, so
     * the text of an extracted file shows which entry it came from.
     */
    private static File zip(String... names) throws Exception {
        File file = File.createTempFile("h5page", ".zip");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        zos.close();
        return file;
    }

    @Test
    public void unzipsH5Package() throws Exception {
        File dest = Files.createTempDirectory("slot").toFile();
        // The destination is passed with a trailing slash, and reading js/app.js back also shows
        // that the nested folders were created.
        assertTrue(DiskIOUtils.unZipFile(zip("offline_html/index.html", "offline_html/js/app.js").getPath(), dest + "/"));
        assertEquals("content of offline_html/js/app.js",
                new String(Files.readAllBytes(new File(dest, "offline_html/js/app.js").toPath()), StandardCharsets.UTF_8));
        // A directory path given as the source must make the call return false rather than throw.
        assertFalse("not a zip", DiskIOUtils.unZipFile(dest + "/offline_html", dest + "/"));
    }

    @Test
    public void extractsZipFromAssets() throws Exception {
        // The array slots let the anonymous listeners store results, and the latches wait up to 20
        // seconds for callbacks that may run on another thread.
        final boolean[] result = new boolean[2];
        final CountDownLatch latch = new CountDownLatch(1);
        String dest = mContext.getFilesDir() + "/booter_unpacked";
        // the booter APK in the assets is a zip
        AssetsZipExtractor.extractFile(mContext, new AssetsZipExtractor.ExtractorListener() {
            public void onExtractDone(boolean is_success) {
                result[0] = is_success;
                latch.countDown();
            }
        }, "dyload-booter.apk", dest);
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        assertTrue(result[0]);
        assertTrue(new File(dest, "AndroidManifest.xml").exists());

        final CountDownLatch missing = new CountDownLatch(1);
        AssetsZipExtractor.extractFile(mContext, new AssetsZipExtractor.ExtractorListener() {
            public void onExtractDone(boolean is_success) {
                // Stored inverted, so true means the missing asset was reported as a failure.
                result[1] = !is_success;
                missing.countDown();
            }
        }, "no_such.zip", dest);
        assertTrue(missing.await(20, TimeUnit.SECONDS));
        assertTrue(result[1]);
    }
}
