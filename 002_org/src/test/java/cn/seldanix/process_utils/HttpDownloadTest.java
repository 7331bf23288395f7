/*
 * Downloads files from a local HelperTestServer with HttpDownload, which reports through a
 * StatusCallback. download() blocks on a latch until onDone or onError arrives. The tests then
 * check the saved bytes, the progress values and the error code each kind of failure maps to:
 * missing path, empty body, unwritable target and no server.
 */
package cn.seldanix.process_utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
    private HelperTestServer mServer;
    private final List<Double> mProgress = new CopyOnWriteArrayList<Double>();
    private int mError;
    private boolean mDone;

    @Before
    public void setUp() throws Exception {
        mServer = new HelperTestServer(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void download(String url, String path) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // Nothing beyond the constructor is called before the wait, so constructing HttpDownload
        // is what starts the transfer.
        new HttpDownload(url, path, new HttpDownload.StatusCallback() {
            public void onProgress(double percent) { mProgress.add(percent); }
            public void onDone() { mDone = true; latch.countDown(); }
            public void onError(int error_code) { mError = error_code; latch.countDown(); }
        });
        // Fails the test if neither callback comes within 20 seconds.
        assertTrue(latch.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void downloadsWithProgress() throws Exception {
        byte[] body = new byte[100000];
        // (byte) i wraps every 256 bytes, so any misplaced or repeated chunk shows in the compare.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        mServer.route("/big.bin", 200, body);
        File dest = File.createTempFile("download", ".bin");
        download(mServer.url("/big.bin"), dest.getPath());
        assertTrue(mDone);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        // More than one progress value, the last being exactly 100.0, shows progress is reported
        // during the transfer and ends complete.
        assertTrue(mProgress.size() > 1);
        assertEquals(100.0, mProgress.get(mProgress.size() - 1), 0.0);
    }

    @Test
    public void reportsErrors() throws Exception {
        File dest = File.createTempFile("download", ".bin");
        // A path with no route gets 404, which maps to REASON_response_status_error.
        download(mServer.url("/missing"), dest.getPath());
        assertEquals(HttpDownload.REASON_response_status_error, mError);

        mServer.route("/empty", 200, new byte[0]);
        download(mServer.url("/empty"), dest.getPath());
        assertEquals(HttpDownload.REASON_file_length_zero, mError);

        mServer.route("/ok", 200, "data");
        // The parent folder of this path does not exist, so writing fails with REASON_io_failed.
        download(mServer.url("/ok"), dest.getPath() + ".nodir/x.bin");
        assertEquals(HttpDownload.REASON_io_failed, mError);

        int port = mServer.port();
        // With the server stopped, the connection is refused, giving REASON_net_issue.
        mServer.stop();
        download("http://127.0.0.1:" + port + "/ok", dest.getPath());
        assertEquals(HttpDownload.REASON_net_issue, mError);
        // No download in this test succeeds, so onDone is never called.
        assertTrue(!mDone);
    }
}
