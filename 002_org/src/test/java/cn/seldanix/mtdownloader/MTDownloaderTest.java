/*
 * Drives the singleton MTDownloader against a local RangeTestServer serving a 300000-byte file,
 * with its store pointed at a fresh temporary folder before each test. Each test starts a mission
 * with a Recorder listener. It then either waits on the Recorder's latches while running the main
 * looper, where callbacks arrive, or polls stat() for the mission's state. Checks read the saved
 * file, the mission Info and the server's counts of requests and asked bytes. The speed limit is
 * static, so tearDown puts it back after every test.
 */
package cn.seldanix.mtdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.seldanix.dyload_base.RangeTestServer;
import cn.seldanix.launcher.StartDriver;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The download manager over the GigaGet stand-in: threads, ranges, pause, resume, errors, speed limit. */
@RunWith(RobolectricTestRunner.class)
public class MTDownloaderTest {
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private RangeTestServer mServer;
    /**
     * One instance serves every test; setUp re-points it at each test's own folder with initial().
     */
    private final MTDownloader mDownloader = MTDownloader.getInstance();
    /**
     * Split into 64 KB blocks, 300000 bytes make four full blocks of 65536 bytes and a last one of
     * 37856, so five block requests.
     */
    private final byte[] mData = RangeTestServer.bytes(300000, 5);   // 5 blocks of 64 KB
    private String mUrl;

    /**
     * Counts a latch down on finish or on error, and keeps the last progress value, the number of
     * updates and the last error code for the checks.
     */
    static class Recorder implements MTDownloader.Listener {
        final CountDownLatch finished = new CountDownLatch(1);
        final CountDownLatch failed = new CountDownLatch(1);
        volatile long lastDone = -1;
        volatile int updates = 0;
        volatile int errCode = 0;

        @Override public void onProgressUpdate(String token, long done, long total) {
            lastDone = done;
            updates++;
        }
        @Override public void onFinish(String token) {
            finished.countDown();
        }
        @Override public void onError(String token, int errCode) {
            this.errCode = errCode;
            failed.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new RangeTestServer();
        mServer.put("/f/file.bin", mData);
        mUrl = mServer.url("/f/file.bin");
        mDownloader.initial(RuntimeEnvironment.getApplication(), mTmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // setLimit is static and outlives the test, so it is set back to -1 here; otherwise the
        // speed test's cap would hold back every later test.
        MTDownloader.setLimit(-1);
        mServer.stop();
    }

    /** Waits for the latch while the main looper runs: the downloader tells its listeners there. */
    private static boolean await(CountDownLatch latch, int seconds) throws InterruptedException {
        // Runs seconds*40 rounds of 25 ms, about the given number of seconds: 20 gives 800 rounds.
        // Each round runs the main looper's pending tasks; without idle() the posted callbacks
        // would never run and the latch would never fall.
        for (int i = 0; i < seconds * 40 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return latch.getCount() == 0;
    }

    private byte[] local(String name) throws Exception {
        return Files.readAllBytes(new File(mTmp.getRoot(), name).toPath());
    }

    @Test
    public void downloadsInSeveralThreadsWithProgress() throws Exception {
        Recorder recorder = new Recorder();
        // start returns 0 when the mission is accepted; it does not return the token, so the token
        // is looked up by URL.
        assertEquals(0, mDownloader.start(mUrl, "file.bin", 3, recorder));
        String token = mDownloader.findTokenByUrl(mUrl);
        assertTrue(await(recorder.finished, 20));

        assertArrayEquals(mData, local("file.bin"));
        MTDownloader.Info info = mDownloader.stat(token);
        assertTrue(info.finished);
        assertEquals(300000, info.length);
        assertEquals(300000, info.downloaded);
        assertEquals(3, info.threadCount);
        assertEquals(300000, recorder.lastDone);
        // Five blocks and more than five updates means more than one update per block on average.
        assertTrue(recorder.updates > 5);
        // One request for the length plus five block ranges gives 6 hits.
        assertEquals(6, mServer.hits("/f/file.bin"));   // the length, then a range for each block
        assertEquals(Set.of(token), mDownloader.getIdList());
        assertTrue(MTDownloader.serializeObjectToJSON(info).contains("\"url\":\"" + mUrl + "\""));
        // A string with no scheme is refused at start with RETCODE_UrlMalform.
        assertEquals(MTDownloader.RETCODE_UrlMalform, mDownloader.start("nourl", "x", 1, recorder));
    }

    private MTDownloader.Info waitFor(String token, boolean running, long min_done) throws Exception {
        // Up to 200 polls of 50 ms, about 10 seconds; the mission must be in the asked running
        // state and have at least min_done bytes.
        for (int i = 0; i < 200; i++) {
            MTDownloader.Info info = mDownloader.stat(token);
            if (info.running == running && info.downloaded >= min_done) return info;
            Thread.sleep(50);
        }
        throw new AssertionError("mission " + token + " never got there");
    }

    @Test
    public void pausesResumesAfterARestartAndDeletes() throws Exception {
        // A 40 ms delay between chunks slows the transfer so the pause lands mid-file.
        mServer.chunkDelayMs = 40;
        assertEquals(0, mDownloader.start(mUrl, "file.bin", 2, new Recorder()));
        String token = mDownloader.findTokenByUrl(mUrl);
        waitFor(token, true, 100000);
        mDownloader.pause(token);
        // Waits for the workers to stop and takes the byte count at that point.
        long paused = waitFor(token, false, 0).downloaded;
        // After 300 ms more the count must not move, so no worker still writes after pause.
        Thread.sleep(300);
        assertEquals(paused, mDownloader.stat(token).downloaded);
        assertTrue(paused < 300000);

        // after a restart the paused mission is listed again and goes on where it stopped
        mDownloader.initial(RuntimeEnvironment.getApplication(), mTmp.getRoot().getPath());
        // A second initial() on the same folder acts as a restart; the paused mission is listed
        // again with its byte count.
        assertEquals(Set.of(token), mDownloader.getIdList());
        assertEquals(paused, mDownloader.stat(token).downloaded);
        mServer.chunkDelayMs = 0;
        // The delay is dropped and bytesAsked is read before resuming, so the difference below
        // counts only the resumed part.
        long asked = mServer.bytesAsked.get();
        Recorder recorder = new Recorder();
        assertEquals(0, mDownloader.start(mUrl, "file.bin", 2, recorder));
        assertTrue(await(recorder.finished, 20));
        assertArrayEquals(mData, local("file.bin"));
        // Only the missing bytes are asked again: if 131072 bytes were paused, 168928 more are
        // requested.
        assertEquals(300000 - paused, mServer.bytesAsked.get() - asked);

        mDownloader.delete(token);
        assertNull(mDownloader.stat(token));
        assertTrue(mDownloader.getIdList().isEmpty());
        // delete leaves the folder empty, with neither the file nor anything else the mission kept
        // there.
        assertEquals(0, mTmp.getRoot().list().length);
    }

    @Test
    public void reportsErrorsRetriesBlocksAndRestartsAFailedMission() throws Exception {
        // Nothing is served at this path yet, so the first start fails.
        String url = mServer.url("/f/late.bin");
        Recorder recorder = new Recorder();
        assertEquals(0, mDownloader.start(url, "late.bin", 1, recorder));
        assertTrue(await(recorder.failed, 20));
        // The error code reaches the listener and is also kept in the mission's Info.
        assertEquals(MTDownloader.RETCODE_ServerUnsupported, recorder.errCode);
        assertEquals(MTDownloader.RETCODE_ServerUnsupported, mDownloader.stat(mDownloader.findTokenByUrl(url)).errCode);

        mServer.put("/f/late.bin", mData);
        mServer.cutOff("/f/late.bin", 2);   // the length request, then the first block is cut off once
        recorder = new Recorder();
        // Starting the same URL again restarts the failed mission instead of failing at once.
        assertEquals(0, mDownloader.start(url, "late.bin", 1, recorder));
        assertTrue(await(recorder.finished, 20));
        assertArrayEquals(mData, local("late.bin"));
        // One failed first try, one length request, five blocks and one repeat of the cut block
        // make 8 hits.
        assertEquals(1 + 1 + 5 + 1, mServer.hits("/f/late.bin"));
    }

    @Test
    @Config(shadows = StartDriver.DeviceSleep.class)
    public void speedLimitHoldsTheDownloadBack() throws Exception {
        // 480 KB is 491520 bytes, 60 blocks of 8 KB. With 50 blocks stored, the last 10 come at 2
        // a second, about 5 seconds, so the 2-second floor below is a loose bound.
        mServer.put("/f/big.bin", RangeTestServer.bytes(480 * 1024, 7));
        MTDownloader.setLimit(16);   // 2 blocks of 8 KB a second once the 50 stored blocks are used
        Recorder recorder = new Recorder();
        long start = System.currentTimeMillis();
        assertEquals(0, mDownloader.start(mServer.url("/f/big.bin"), "big.bin", 2, recorder));
        assertTrue(await(recorder.finished, 30));
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(480 * 1024, local("big.bin").length);
    }
}
