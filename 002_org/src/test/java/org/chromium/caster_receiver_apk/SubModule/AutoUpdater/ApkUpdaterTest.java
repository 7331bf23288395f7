/*
 * Tests ApkUpdater on its own, without a core. The booter control processor is replaced by a
 * RangeTestServer.Booter whose answers map supplies a temporary folder, the package type and the
 * market code, and the config is initialised on a plain WebView proxy. A local server on port 80
 * answers the entrance and version-info routes. run() starts a check and blocks on a latch until
 * onFinished or onFailed fires. Each test changes one input (first-run flags, the market-code
 * answer, a package already present at the local path, or the config's debug fields) and reads the
 * resulting status, reason, requests or URLs.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.WebView;

import cn.seldanix.dyload_base.RangeTestServer;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.HelperTestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.chromium.content.browser.ContentViewProxy;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The APK updater's rules: first-run skip, the debug market code, version compare against a
 * package kept from the last time, and the debug overrides of the discovery lookup
 * (discovery.vendor.example through the host mapping). The jobs from the core: AutoUpdateTvTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    /**
     * The entrance reply names this URL; its host reaches the local server.
     */
    private static final String INFO_URL = "http://discovery.vendor.example/au/apkupdate-versioninfo.xml";
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final RangeTestServer.Booter mBooter = new RangeTestServer.Booter();
    private HelperTestServer mServer;
    private ApkUpdater mUpdater;
    /**
     * Written by onFailed before the latch is counted down, so the caller can read it after await
     * returns.
     */
    private int mFailedReason;

    @Before
    public void setUp() throws Exception {
        // Binds port 80 with no retry loop, unlike AutoUpdateTvTest.
        mServer = new HelperTestServer(80);
        // The answers are the temporary folder's path, "normal" and 77; serve's package element
        // uses type 'normal' and market code '77' so that it matches them.
        mBooter.answers.put(1505, mTmp.getRoot().getPath());
        mBooter.answers.put(1507, "normal");
        mBooter.answers.put(1508, 77);
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(mBooter);
        AutoUpdateConfig.getInstance().initial(mContext, null, new ContentViewProxy(new WebView(mContext)));
        // Clears any debug type an earlier test left on the shared config, such as "beta".
        AutoUpdateConfig.getInstance().setApkUpdateDebugType(null);
        // Marks the updater as having run before, so checks are not skipped as a first run.
        DyLoadConstants.setDyLoadProp(mContext, "autoupdate_first_run_flags", ApkUpdater.class.getName() + ";");
        mUpdater = new ApkUpdater();
        mUpdater.setBaseInfo(mContext, null);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Removes this booter so that later tests do not see it.
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(null);
    }

    private void serve(int vercode, String md5) {
        mServer.route("/entrance_v1.php", 200, "{\"ajaxResult\":\"success\",\"url\":\"" + INFO_URL + "\"}");
        mServer.route("/au/apkupdate-versioninfo.xml", 200, "<root><basepath>/pkgs</basepath><packages>"
                + "<package marketcode='77' type='normal'><dir>apk</dir><name>tv.apk</name><md5>" + md5
                + "</md5><desc>tv.txt</desc><vername>2.1.77." + vercode + "</vername><vercode>" + vercode
                + "</vercode></package></packages></root>");
        // There is no route for the package itself, so no run here can complete a download.
        mServer.route("/pkgs/apk/tv.txt", 200, "Faster start.");
    }

    private AutoUpdater.UpdateStatus run(boolean force) throws Exception {
        // Counted down once, by either onFinished or onFailed; the status is read afterwards.
        final CountDownLatch done = new CountDownLatch(1);
        mUpdater.checkToUpdateAsync(force, new AutoUpdater.UpdateListener() {
            public void onStatusChanged(AutoUpdater.UpdateStatus new_status) {}
            public void onProgressUpdated(double current_progress) {}
            public void onFinished(AutoUpdater.UpdateStatus update_status) { done.countDown(); }
            public void onFailed(int failed_reason) { mFailedReason = failed_reason; done.countDown(); }
        });
        // Fails the test if neither callback arrives within 20 s.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return mUpdater.getUpdateStatus();
    }

    private String discoveryQuery() {
        // Returns the first entrance request in the order received, or null if none was made.
        for (String request : mServer.requests) if (request.startsWith("/entrance_v1.php")) return request;
        return null;
    }

    @Test
    public void firstRunOfTheUpdaterIsSkippedOnce() throws Exception {
        // The flags name only another updater, so this run is ApkUpdater's first.
        DyLoadConstants.setDyLoadProp(mContext, "autoupdate_first_run_flags", "other.Updater;");
        serve(CurrentAppVersion.getLauncherVerCode(mContext), "00");
        assertEquals(AutoUpdater.UpdateStatus.STATUS_Failed, run(false));
        assertEquals(-18, mFailedReason);
        // The skipped run makes no request at all.
        assertTrue(mServer.requests.isEmpty());
        // The skip puts the updater's class name and a semicolon in front of the existing flags.
        assertEquals(ApkUpdater.class.getName() + ";other.Updater;",
                DyLoadConstants.getDyLoadProp(mContext, "autoupdate_first_run_flags"));
        // the next start checks
        mUpdater = new ApkUpdater();
        mUpdater.setBaseInfo(mContext, null);
        // A new instance now finds its name in the flags and checks; the served vercode equals the
        // installed one, so the result is Latest.
        assertEquals(AutoUpdater.UpdateStatus.STATUS_Latest, run(false));
    }

    @Test
    public void debugMarketCodeSkipsTheCheck() throws Exception {
        // With 1212 as the answer, even a forced check against vercode 99999 ends Latest without a
        // single request.
        mBooter.answers.put(1508, 1212);
        serve(99999, "00");
        assertEquals(AutoUpdater.UpdateStatus.STATUS_Latest, run(true));
        assertTrue(mServer.requests.isEmpty());
    }

    @Test
    public void aNewerPackageKeptFromLastTimeIsReadyWithoutADownload() throws Exception {
        byte[] apk = RangeTestServer.bytes(4096, 3);
        int vercode = CurrentAppVersion.getLauncherVerCode(mContext) + 1;
        new File(mUpdater.getNewApkLocalPath()).getParentFile().mkdirs();
        // Places a package from an earlier run at the local path; its vercode is recorded on the
        // next line.
        Files.write(new File(mUpdater.getNewApkLocalPath()).toPath(), apk);
        DyLoadConstants.setSeldaNixCoreNewApkVerCode(mContext, String.valueOf(vercode));
        // The served vercode and MD5 match the kept file and no package route exists, so
        // ReadyAtPrevTime means no download took place.
        serve(vercode, RangeTestServer.md5(apk));

        assertEquals(AutoUpdater.UpdateStatus.STATUS_ReadyAtPrevTime, run(false));
        // The download URL is the info URL's host followed by the basepath, dir and name.
        assertEquals("http://discovery.vendor.example/pkgs/apk/tv.apk", mUpdater.getNewApkDownloadUrl());
        // The description comes back with a trailing newline added.
        assertEquals("Faster start.\n", mUpdater.getNewVersionDetails());
        assertTrue(new File(mUpdater.getNewApkLocalPath()).exists());
    }

    @Test
    public void debugOverridesOfTheDiscoveryLookup() throws Exception {
        AutoUpdateConfig config = AutoUpdateConfig.getInstance();
        serve(1, "00");
        config.setApkUpdateDebugType("beta");
        assertEquals("beta", config.getApkUpdateDebugType());
        // Reading the version-info URL runs the discovery lookup, which must carry the debug type
        // in its subtype.
        assertEquals(INFO_URL, config.getApkUpdateVersionInfoUrl());
        assertTrue(discoveryQuery().contains("&subtype=beta-49&"));

        // a minimum SDK above this one drops the "-49" subtype once the URL is looked up again
        config.setMinNormalBuildSDK(99);
        assertEquals(99, config.getMinNormalBuildSDK());
        // Cleared so that discoveryQuery sees only the next lookup.
        mServer.requests.clear();
        // Set again before the next read, so the URL is looked up anew.
        config.setApkUpdateDebugType("beta");
        config.getApkUpdateVersionInfoUrl();
        assertTrue(discoveryQuery().contains("&subtype=beta&"));

        // a diff-update debug URL replaces discovery
        mServer.requests.clear();
        config.setDiffUpdateDebugUrl("http://discovery.vendor.example/diff/related.xml");
        assertEquals("http://discovery.vendor.example/diff/related.xml", config.getDiffUpdateRelatedInfoUrl());
        // No entrance request is made once the debug URL is set.
        assertNull(discoveryQuery());
    }
}
