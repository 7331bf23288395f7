/*
 * Robolectric tests that run browser downloads through the core's jDownloadManager object against
 * a local RangeTestServer, and check pause, resume, restore, delete and APK install. Each test
 * gets a fresh server from setUp, which tearDown stops. ready() brings the core to a state where
 * it accepts downloads. browserDownload fires the WebView's download listener and returns the new
 * item's token. The wait helpers then poll the manager's JSON item info, idling the main looper on
 * each pass so posted callbacks, toasts and started activities can appear.
 */
package org.chromium.caster_receiver_apk.SubModule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import cn.seldanix.dyload_base.RangeTestServer;
import cn.seldanix.launcher.StartDriver;
import cn.seldanix.process_utils.ReleaseTvConfig;

import java.io.File;
import java.nio.file.Files;

import org.chromium.caster_receiver_apk.CoreStart;
import org.chromium.caster_receiver_apk.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Browser downloads through jDownloadManager in the running core, and the install of a downloaded APK. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.DeviceSleep.class)
public class DownloadManagerTest {
    /**
     * The test application; activities started through it are recorded on its shadow and read back
     * by waitStartedActivity.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private RangeTestServer mServer;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so served files and chunkDelayMs never carry over between tests.
        mServer = new RangeTestServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Starts the core, turns on the download flag in the application's config and marks the
     * homepage loaded, the state every test needs before triggering a download.
     */
    private static CoreStart ready() throws Exception {
        CoreStart core = CoreStart.start(null);
        ReleaseTvConfig.getConfig(RuntimeEnvironment.getApplication()).mDownloadEnable = true;
        core.homepageLoaded();
        return core;
    }

    /** The page's browser downloads the file at path. */
    private String browserDownload(CoreStart core, String path, String mime) throws Exception {
        // Acts as if the page started a download: user agent "TV", content length -1 (unknown).
        // The length check below requires the list to be empty beforehand, so each test deletes
        // earlier items before starting another.
        shadowOf(core.webView()).getDownloadListener().onDownloadStart(mServer.url(path), "TV", null, mime, -1);
        JSONArray all = new JSONArray(manager(core).getAllDownloadInfos());
        assertEquals(1, all.length());
        return all.getJSONObject(0).getString("token");
    }

    private static DownloadManager manager(CoreStart core) {
        return (DownloadManager) core.jsObject("jDownloadManager");
    }

    /**
     * getItemInfo takes a JSON array of tokens and answers with an array of items. This polls up
     * to 600 times at 25 ms, about 15 s. The final assert reports the last status seen if it never
     * matched.
     */
    private static JSONObject waitStatus(DownloadManager dm, String token, String status) throws Exception {
        JSONObject item = null;
        for (int i = 0; i < 600; i++) {
            item = new JSONArray(dm.getItemInfo("[\"" + token + "\"]")).getJSONObject(0);
            if (item.getString("status").equals(status)) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(status, item.getString("status"));
        return item;
    }

    /** Waits until the download is running with bytes done: its block threads are at work. */
    private static void waitDownloading(DownloadManager dm, String token) throws Exception {
        // Each pass waits again for "running", then loops until some bytes are downloaded, up to
        // 400 more tries.
        for (int i = 0; i < 400 && waitStatus(dm, token, "running").getLong("downloaded") == 0; i++) {
            Thread.sleep(25);
        }
    }

    private Intent waitStartedActivity() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // Returns null after about 10 s with no started activity.
            shadowOf(Looper.getMainLooper()).idle();   // the download's listener hears of it there
            Intent started = shadowOf(mApp).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void browserDownloadPausesResumesIsRestoredAndDeleted() throws Exception {
        // 400000 bytes with a 40 ms chunk delay, so the pause lands while the download is still
        // under way.
        byte[] data = RangeTestServer.bytes(400000, 3);
        mServer.put("/files/movie.bin", data);
        mServer.chunkDelayMs = 40;
        CoreStart core = ready();
        DownloadManager dm = manager(core);

        String token = browserDownload(core, "/files/movie.bin", "application/octet-stream");
        shadowOf(Looper.getMainLooper()).idle();
        // The starting-toast string has AAAA as a placeholder, which is replaced by the file name.
        assertEquals(mApp.getString(R.string.download_starting).replace("AAAA", "movie.bin"),
                ShadowToast.getTextOfLatestToast());
        waitDownloading(dm, token);
        // a pause and a resume at once: the download stops, then goes on
        dm.pauseDownload(token);
        dm.resumeDownload(token);
        waitStatus(dm, token, "running");
        dm.pauseDownload(token);
        JSONObject paused = waitStatus(dm, token, "idle");
        // Fewer than 400000 bytes shows the pause stopped the download part way.
        assertTrue(paused.toString(), paused.getLong("downloaded") < 400000);

        // With the delay gone, the resumed download finishes quickly.
        mServer.chunkDelayMs = 0;
        dm.resumeDownload(token);
        JSONObject done = waitStatus(dm, token, "finished");
        assertEquals(400000, done.getLong("downloaded"));
        // location is a directory; the file inside it takes its name from the url's last path
        // segment.
        assertArrayEquals(data, Files.readAllBytes(new File(done.getString("location"), "movie.bin").toPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("movie.bin"));

        // the next start lists it again (a new process: a new downloader); delete drops it, an
        // unknown token is answered with nothing
        java.lang.reflect.Field downloader = cn.seldanix.mtdownloader.MTDownloader.class.getDeclaredField("mDownloader");
        downloader.setAccessible(true);
        // Clearing the static field through reflection forces the new DownloadManager to build its
        // own downloader. restoreDownloadList must then rebuild the list from stored state.
        downloader.set(null, null);
        DownloadManager dm2 = new DownloadManager(core.mCore, false, true);
        dm2.restoreDownloadList();
        assertEquals(token, new JSONArray(dm2.getAllDownloadInfos()).getJSONObject(0).getString("token"));
        dm2.deleteDownloadItem(token);
        assertEquals("[]", dm2.getAllDownloadInfos());
        // An unknown token yields null item info, and installing it starts no activity.
        assertNull(dm2.getItemInfo("[\"no-such-token\"]"));
        dm2.installDownloadApk("no-such-token");
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void deletingARunningDownloadReturnsAtOnceAndDropsIt() throws Exception {
        byte[] data = RangeTestServer.bytes(400000, 4);
        mServer.put("/files/slow.bin", data);
        mServer.put("/files/next.bin", RangeTestServer.bytes(30000, 6));
        mServer.chunkDelayMs = 40;
        CoreStart core = ready();
        DownloadManager dm = manager(core);
        String token = browserDownload(core, "/files/slow.bin", "application/octet-stream");
        waitDownloading(dm, token);

        long start = System.currentTimeMillis();
        dm.deleteDownloadItem(token);
        // Under 1000 ms shows delete does not wait for the block threads. The sleep and idle that
        // follow give the removal time to settle before the list is checked as empty.
        assertTrue(System.currentTimeMillis() - start < 1000);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", dm.getAllDownloadInfos());

        mServer.chunkDelayMs = 0;
        // A fresh download after the delete shows the manager still works.
        String next = browserDownload(core, "/files/next.bin", "application/octet-stream");
        assertEquals(30000, waitStatus(dm, next, "finished").getLong("downloaded"));

        // the same url again right after its running download is deleted: its file stays, whole
        dm.deleteDownloadItem(next);
        // The delay is back so the second slow download is still running when it is deleted.
        mServer.chunkDelayMs = 40;
        token = browserDownload(core, "/files/slow.bin", "application/octet-stream");
        waitDownloading(dm, token);
        dm.deleteDownloadItem(token);
        mServer.chunkDelayMs = 0;
        // Third download of the same url at full speed. The one-second sleep gives any leftover
        // work of the deleted download time to touch the file before the bytes are compared.
        File file = new File(waitStatus(dm, browserDownload(core, "/files/slow.bin", "application/octet-stream"),
                "finished").getString("location"), "slow.bin");
        Thread.sleep(1000);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadedApkGoesToTheInstallerOrInstallsSilently() throws Exception {
        // Served as .qkpa, but the installer intent below is expected to point at game.apk.
        mServer.put("/files/game.qkpa", RangeTestServer.bytes(20000, 5));
        CoreStart core = ready();
        String token = browserDownload(core, "/files/game.qkpa", "application/octet-stream");
        waitStatus(manager(core), token, "finished");

        // installed on finishing: the system installer asks the user
        Intent install = waitStartedActivity();
        // The system installer is reached through ACTION_VIEW with the package-archive MIME type.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/game.apk"));

        // a TCL TV where the app is a system app: installed without asking, then "open it?"
        ShadowBuild.setManufacturer("TCL");
        // Marks the test application as a system app, the second condition for the silent path.
        mApp.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        manager(core).installDownloadApk(token);
        Dialog open = null;
        // Polls up to 400 times for a dialog, idling the looper so the post-install prompt can be
        // shown.
        for (int i = 0; i < 400 && open == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            open = ShadowDialog.getLatestDialog();
            Thread.sleep(25);
        }
        assertTrue(open.isShowing());
        // The silent path must not also open the installer activity.
        assertNull("no installer UI", shadowOf(mApp).getNextStartedActivity());
    }
}
