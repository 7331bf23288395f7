/*
 * Runs the APK update end to end inside a started core, against a local HTTP server on port 80 and
 * a shadowed hall service bound by component name. Each test routes the entrance, the version-info
 * XML, the package and its description, then calls homepageLoaded. It polls the updater's status
 * while idling the main looper, because the check runs on its own thread and posts its prompt
 * back. The updater instances and their static config are cleared before each test, and the
 * first-run flag is preset so the check is not skipped. Outcomes come from status, failed reason,
 * request lists, logs, dialogs and started intents.
 */
package org.chromium.caster_receiver_apk.SubModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.RangeTestServer;
import cn.seldanix.launcher.StartDriver;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.HelperTestServer;

import com.seldanix.service_hall.LinkService;

import org.chromium.caster_receiver_apk.CoreStart;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdateConfig;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * The APK update from the running core: at the homepage, once the network is ready, discovery
 * (discovery.vendor.example through the host mapping), the version info, the package downloaded
 * by the hall service, its MD5, then the install prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.DeviceSleep.class)
public class AutoUpdateTvTest {
    /**
     * The entrance reply names this URL; its host is mapped to the local server, so every request
     * lands on mServer.
     */
    private static final String INFO_URL = "http://discovery.vendor.example/au/apkupdate-versioninfo.xml";
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The served package bytes; the hall download and the MD5 check are both compared against
     * these exact bytes.
     */
    private final byte[] mApk = RangeTestServer.bytes(30000, 5);
    /**
     * Kept as a field so that the hall test can remove and reinstall the same package.
     */
    private final PackageInfo mHallInfo = new PackageInfo();
    private HelperTestServer mServer;
    private LinkService mHall;
    private CoreStart mCore;

    @Before
    public void setUp() throws Exception {
        // the updaters and their config start anew, as in a new process
        Field instances = AutoUpdater.class.getDeclaredField("mInstanceMap");
        // This map is static, so without clearing it getInstance would return an earlier test's
        // updater, along with its status and failed reason.
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        Field config = AutoUpdateConfig.class.getDeclaredField("mConfig");
        config.setAccessible(true);
        // Null forces the config to be built again for this test's application.
        config.set(null, null);
        // port 80 may be held a while by another run on this machine
        for (int i = 0; mServer == null; i++) {
            try {
                mServer = new HelperTestServer(80);
            } catch (java.net.BindException e) {
                // Gives up after about 1200 waits of 100 ms, roughly two minutes, and rethrows the
                // bind error.
                if (i > 1200) throw e;
                Thread.sleep(100);
            }
        }
        // the hall service is installed
        PackageInfo pi = mHallInfo;
        pi.packageName = "org.seldanix.hall";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.metaData = new Bundle();
        pi.applicationInfo.metaData.putString("SeldaNixContentId", "SeldaNixHall");
        // Installed before the binding below, so the hall package resolves.
        shadowOf(mApp.getPackageManager()).installPackage(pi);
        mHall = Robolectric.setupService(LinkService.class);
        // Binding by this component name returns the in-process LinkService binder, so its
        // requests list records what the updater asked of the hall.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(pi.packageName, LinkService.class.getName()), mHall.onBind(null));
        // Started last, once the server, the hall and the cleared config are in place.
        mCore = CoreStart.start(null);
        // not the updater's first run
        DyLoadConstants.setDyLoadProp(mApp, "autoupdate_first_run_flags", ApkUpdater.class.getName() + ";");
    }

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    private static ApkUpdater updater() {
        return AutoUpdater.getInstance(ApkUpdater.class);
    }

    /** Version info for this market code and package type; the package and its description beside it. */
    private void serve(int vercode, String md5) {
        // The entrance reply points the updater at the version-info route on the same server.
        mServer.route("/entrance_v1.php", 200, "{\"ajaxResult\":\"success\",\"url\":\"" + INFO_URL + "\"}");
        // The package element carries this app's own market code and type, so it is the one the
        // updater picks; its vercode decides between Latest and a download.
        mServer.route("/au/apkupdate-versioninfo.xml", 200, "<root><basepath>/pkgs</basepath><packages>"
                + "<package marketcode='" + AutoUpdateBaseInfo.getMarketCode(mApp) + "' type='"
                + AutoUpdateBaseInfo.getPackageType(mApp) + "'><dir>apk</dir><name>tv.apk</name><md5>" + md5
                + "</md5><desc>tv.txt</desc><vername>2.1." + vercode + "</vername><vercode>" + vercode
                + "</vercode></package></packages></root>");
        // The package path is the basepath, dir and name joined: /pkgs/apk/tv.apk.
        mServer.route("/pkgs/apk/tv.apk", 200, mApk);
        // The description is fetched from beside the package and ends up in the prompt.
        mServer.route("/pkgs/apk/tv.txt", 200, "Faster start.");
    }

    /** The homepage is loaded with the network ready; runs until the update check ends (and its prompt shows). */
    private AutoUpdater.UpdateStatus homepageAndUpdate() throws Exception {
        mCore.homepageLoaded();
        // At most 600 rounds of 50 ms looper time plus a 10 ms real sleep: 30 s of looper time,
        // while the updater's own thread gets real time.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            AutoUpdater.UpdateStatus status = updater().getUpdateStatus();
            // A dialog also ends the wait, because the prompt shows while the status is still
            // ReadyForUpdate.
            if (status == AutoUpdater.UpdateStatus.STATUS_Latest || status == AutoUpdater.UpdateStatus.STATUS_Failed
                    || ShadowDialog.getLatestDialog() != null) {
                return status;
            }
            Thread.sleep(10);
        }
        fail("the update check did not end: " + updater().getUpdateStatus());
        return null;
    }

    @Test
    public void newerVersionIsDownloadedByTheHallAndInstalledFromThePrompt() throws Exception {
        // One above the installed launcher's version code makes the served package newer.
        int vercode = CurrentAppVersion.getLauncherVerCode(mApp) + 1;
        serve(vercode, RangeTestServer.md5(mApk));
        assertEquals(AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate, homepageAndUpdate());
        // the page reads the new version through its bridge
        assertEquals("{\"version_code\":\"" + vercode + "\",\"version_name\":\"2.1." + vercode + "\",\"valid\":true}",
                ((ContentShellJavascriptBridge) mCore.jsObject("jContentShellJBridge")).getNewVersionInfo());

        // A hall request starting with "82/" shows the package went through the hall; on failure
        // the message prints every hall request.
        assertTrue(mHall.requests.toString(), mHall.requests.stream().anyMatch(r -> r.startsWith("82/")));
        // The file at the updater's local path must hold the served bytes exactly.
        assertTrue(java.util.Arrays.equals(mApk, Files.readAllBytes(new File(updater().getNewApkLocalPath()).toPath())));
        CustomDialog prompt = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The first child of the dialog's content root holds the message as its second child.
        ViewGroup content = (ViewGroup) ((ViewGroup) prompt.findViewById(android.R.id.content)).getChildAt(0);
        // The message ends with a newline followed by the text fetched from tv.txt.
        assertTrue(((TextView) content.getChildAt(1)).getText().toString().endsWith("\nFaster start."));
        // Nothing has started before the click, so the install intent read below comes from the
        // positive button.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Comparing File objects makes the URI's path and the local path equal.
        assertEquals(new File(updater().getNewApkLocalPath()), new File(install.getData().getPath()));
    }

    private static void waitStatus(AutoUpdater.UpdateStatus status) throws Exception {
        // Up to 800 rounds of 50 ms looper idle plus 100 ms real sleep, about 80 s of real time,
        // before the assertion reports the status reached.
        for (int i = 0; i < 800 && updater().getUpdateStatus() != status; i++) {
            CoreStart.idle(50);
            Thread.sleep(100);
        }
        assertEquals(status, updater().getUpdateStatus());
    }

    @Test
    public void aRunAfterTheHallWasNotReachedDownloadsAgain() throws Exception {
        // the core starts again while the hall is gone: the download fails after its retries
        shadowOf(mApp.getPackageManager()).removePackage(mHallInfo.packageName);
        // A fresh core after the hall package is gone, so the download cannot go through the hall.
        mCore = CoreStart.start(null);
        serve(CurrentAppVersion.getLauncherVerCode(mApp) + 1, RangeTestServer.md5(mApk));
        mCore.homepageLoaded();
        waitStatus(AutoUpdater.UpdateStatus.STATUS_Failed);
        // -14 is the reason recorded when the download's retries through the hall ran out.
        assertEquals(-14, updater().getUpdateFailedReason());

        // the hall is back: the updater's next run downloads the package
        shadowOf(mApp.getPackageManager()).installPackage(mHallInfo);
        // True means a new run was started; it reuses the same updater instance, whose last status
        // was Failed.
        assertTrue(updater().recheckToUpdateAsync(null));
        waitStatus(AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate);
        // The same byte-for-byte check as in the prompt test, now through the rerun.
        assertTrue(java.util.Arrays.equals(mApk, Files.readAllBytes(new File(updater().getNewApkLocalPath()).toPath())));
    }

    /** The failed reasons recorded so far. */
    private static String failedReasons() {
        StringBuilder reasons = new StringBuilder();
        // Joins every message logged under "dyload.autoupdate", one per line, for substring checks
        // and failure messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dyload.autoupdate")) reasons.append(item.msg).append('\n');
        return reasons.toString();
    }

    @Test
    public void latestVersionDownloadsNothing() throws Exception {
        // The served vercode equals the installed one, so the result is Latest.
        serve(CurrentAppVersion.getLauncherVerCode(mApp), RangeTestServer.md5(mApk));
        assertEquals(AutoUpdater.UpdateStatus.STATUS_Latest, homepageAndUpdate());

        // Only the prefix is compared, since the timestamp part of the query changes from run to
        // run.
        assertTrue(mServer.requests.toString(), mServer.requests.stream().anyMatch(r -> r.startsWith(
                "/entrance_v1.php?category=apk-upgrade&subtype=release-49&timestamp=")));
        assertTrue(mServer.requests.contains("/au/apkupdate-versioninfo.xml"));
        // Latest means neither the server nor the hall is asked for the package.
        assertFalse(mServer.requests.contains("/pkgs/apk/tv.apk"));
        assertFalse(mHall.requests.stream().anyMatch(r -> r.startsWith("82/")));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void md5MismatchRecordsTheReasonWithoutAPrompt() throws Exception {
        // A well-formed MD5 that is not the package's, so the download completes but the check
        // fails.
        serve(CurrentAppVersion.getLauncherVerCode(mApp) + 1, "0123456789abcdef0123456789abcdef");
        assertEquals(AutoUpdater.UpdateStatus.STATUS_Failed, homepageAndUpdate());

        assertTrue(mServer.requests.contains("/pkgs/apk/tv.apk"));
        // -1 goes with the MD5 mismatch, and the log line names module ApkUpdater and the local
        // path.
        assertEquals(-1, updater().getUpdateFailedReason());
        assertTrue(failedReasons(), failedReasons().contains("module:ApkUpdater code:-1 detail:path:"));
        // the updater's thread deletes the package right after it reports the failure
        File newApk = new File(updater().getNewApkLocalPath());
        // Polls for up to 20 × 100 ms for the updater's thread to delete the file.
        for (int i = 0; i < 20 && newApk.exists(); i++) Thread.sleep(100);
        assertFalse(newApk.exists());
        // Two seconds of looper time give any posted prompt the chance to show before the test
        // asserts that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void discoveryFailureRecordsTheReasonWithoutAPrompt() throws Exception {
        // A failed ajaxResult with an empty URL ends the check at discovery.
        mServer.route("/entrance_v1.php", 200, "{\"ajaxResult\":\"failed\",\"url\":\"\"}");
        assertEquals(AutoUpdater.UpdateStatus.STATUS_Failed, homepageAndUpdate());

        assertTrue(updater().getUpdateFailedReason() < 0);
        // The reason is logged for module AutoUpdater rather than ApkUpdater, because the check
        // stops before any package step.
        assertTrue(failedReasons(), failedReasons().contains("module:AutoUpdater code:-17"));
        // The version info is never fetched once discovery fails.
        assertFalse(mServer.requests.contains("/au/apkupdate-versioninfo.xml"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
