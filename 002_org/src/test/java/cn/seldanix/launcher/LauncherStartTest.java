/*
 * Runs the launcher's MainActivity under Robolectric the way a device starts it. Before and after
 * each test, newProcess wipes the static state, so every start behaves like a new process. The
 * start helper pumps the main looper until the launcher either requests the core activity or shows
 * the fatal dialog. Tests then check the files in the app's "dyload" folder, the "dyload_info"
 * prefs, the splash window, the answers of the launcher and booter control processors, and the
 * crash dump. Several tests start more than once and change files or prefs in between, to drive
 * later starts down other paths.
 */
package cn.seldanix.launcher;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;
import cn.seldanix.launcher_common.SeldaNixLauncherActivity;
import cn.seldanix.launcher_common.SplashScreenController;
import cn.seldanix.launcher_common.multiplets.Breakpad;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import com.talvadex.dynamicload.internal.DLPluginManager;

import org.chromium.caster_receiver_apk.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's jobs, each run from cn.seldanix.launcher.MainActivity as the system starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.DeviceSleep.class)
public class LauncherStartTest {

    private Application mApp;
    private File mDyloadDir;
    private File mBooterApk;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The private app folder where the launcher extracts the booter apk and startup image.
        mDyloadDir = mApp.getDir("dyload", 0);
        mBooterApk = new File(mDyloadDir, "dyload-booter.apk");
        // Clears statics left behind by an earlier test in the same sandbox before the first
        // start.
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // A start installs the crash reporter as the default handler, and it must not outlive the
        // test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        newProcess();
    }

    /**
     * The statics of a process that starts anew, as on a device between two starts. The old
     * process's splash progress thread ends with it (the close runs on the main looper), and its
     * activity requests and dialogs are gone, so that start() waits for the new process's own.
     */
    private static void newProcess() throws Exception {
        // Code 4003 closes the splash; the close is posted, so the looper is run to end its
        // progress thread before the statics go.
        if (SeldaNixLauncherCtrlMgr.getProcessor() != null) {
            SeldaNixLauncherCtrlMgr.getProcessor().postCommand(4003, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Drops queued activity requests so that start() waits for this process's own request.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ShadowAlertDialog.reset();
        // Each field cleared here is a static cache or singleton the launcher sets up during a
        // start.
        clear(DyLoadConstants.class, "mDyLoadInfoPrefs");
        clear(DyLoadConstants.class, "mTimeStampArray");
        clear(SplashScreenController.class, "mAdapter");
        clear(SeldaNixLauncherActivity.class, "mLauncherActivity");
        clear(DLPluginManager.class, "sInstance");
        SeldaNixLauncherCtrlMgr.setProcessor(null);
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(null);
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the launcher and runs it until it requests the core or shows the fatal dialog. */
    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits at most about 10 seconds (400 rounds of 25 ms), leaving early once either end
        // state appears.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Peek leaves the request queued, so tests can still take it with
            // getNextStartedActivity.
            if (shadowOf(mApp).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null) {
                break;
            }
            Thread.sleep(25);
        }
        // One last run of the looper handles what was posted after the break.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private SharedPreferences prefs() {
        return mApp.getSharedPreferences("dyload_info", 0);
    }

    private static View splashScreen() {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            // The splash is found by its root view id; the helper returns null once the splash is
            // closed.
            if (root.getId() == R.id.splashscreen_rootview) {
                return root;
            }
        }
        return null;
    }

    private static String promptOf(View splash) {
        return ((TextView) splash.findViewById(R.id.progress_prompt)).getText().toString();
    }

    private String fatalMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown in this process.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartExtractsBootsAndRequestsTheCore() throws Exception {
        start();

        // A first start extracts the booter apk and the startup image, and records the image path
        // in the prefs.
        assertTrue(mBooterApk.isFile());
        assertTrue(new File(mDyloadDir, "startup_image.jpg").isFile());
        assertEquals(new File(mDyloadDir, "startup_image.jpg").getPath(), prefs().getString("startup_image_defpath", ""));
        View splash = splashScreen();
        assertNotNull(splash);
        // The splash opens with the first of the booting prompts.
        assertEquals(mApp.getResources().getStringArray(R.array.splashscreen_status_booting)[0], promptOf(splash));

        // Takes the request off the queue, unlike the peek in start().
        Intent request = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.talvadex.dynamicload.seldanix_proxies.LogicModuleProxyActivity", request.getComponent().getClassName());
        assertEquals(mApp.getPackageCodePath(), request.getStringExtra("extra.dex.path"));
        assertEquals(mDyloadDir + "/shared-libraries", request.getStringExtra("extra.content.solib.path"));
        assertEquals("org.chromium.caster_receiver_apk.CustomApp.TvMainActivityCustom", request.getStringExtra("extra.class"));
        // the booter records the core's version code, the reset the launcher's vername once suffixed
        assertEquals("21", prefs().getString("qcastcore_vercode", null));
        // The same suffix rule as addSuffixToVerName, here with 100 and 3456 appended to "2.1".
        assertEquals("2.1.100.3456", prefs().getString("qcastcore_vername", null));
        assertNull(fatalMessage());
    }

    /** Closes the splash, as the core does once up, and ends the process. */
    private void endProcess() throws Exception {
        // The core would close the splash with 4003 once it is up; the assert proves the window is
        // gone.
        SeldaNixLauncherCtrlMgr.getProcessor().postCommand(4003, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(splashScreen());
        newProcess();
    }

    @Test
    public void secondStartResetsAndExtractsNothing() throws Exception {
        start();
        // The marker file and the old timestamp show whether the next start wipes the folder or
        // extracts again.
        File marker = new File(mDyloadDir, "marker");
        assertTrue(marker.createNewFile());
        assertTrue(mBooterApk.setLastModified(1000000000L));
        endProcess();

        start();

        // A second start keeps both the folder and the booter apk untouched, yet still requests
        // the core.
        assertTrue(marker.exists());
        assertEquals(1000000000L, mBooterApk.lastModified());
        assertNotNull(shadowOf(mApp).getNextStartedActivity());
        assertNotNull("each start shows the splash", splashScreen());
        endProcess();
        // Even a third start opens with the first booting prompt again, rather than resuming where
        // the last splash stopped.
        start();
        assertEquals(mApp.getResources().getStringArray(R.array.splashscreen_status_booting)[0], promptOf(splashScreen()));
    }

    @Test
    public void splashBarIsFullWhenThePromptsAreUsedUp() throws Exception {
        start();
        ControlManagerProcessor launcher = SeldaNixLauncherCtrlMgr.getProcessor();
        // Close (4003), clear the shown-once flag (4006) and open again (4002). Only then does the
        // 4004 status with two prompts, an estimated 0.2 s and a 200 to 300 ms spare range have a
        // splash to drive.
        launcher.postCommand(4003, null);
        launcher.postCommand(4006, null);
        launcher.postCommand(4002, null);
        launcher.postCommand(4004, new JSONObject()
                .put("prompt_list", new JSONArray().put("one").put("two"))
                .put("estimated_time", 0.2)
                .put("spare_msec_range", new JSONArray().put(200).put(300)));
        TextView percent = null;
        // the looper's clock follows the real one, which the progress thread sleeps by
        for (int i = 0; i < 200 && (percent == null || !"100%".equals(percent.getText().toString())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View splash = splashScreen();
            percent = splash == null ? null : (TextView) splash.findViewById(R.id.progress_precent);
        }
        // Once the prompts run out, the last one stays up and the bar ends full.
        assertEquals("two", promptOf(splashScreen()));
        assertEquals("100%", percent.getText().toString());
    }

    @Test
    public void startAfterLauncherUpgradeWipesAndExtractsAgain() throws Exception {
        start();
        File marker = new File(mDyloadDir, "marker");
        assertTrue(marker.createNewFile());
        assertTrue(mBooterApk.setLastModified(1000000000L));
        newProcess();
        // Version code 22 is above the recorded "21", so the next start counts as a launcher
        // upgrade.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 22;

        start();

        // An upgrade wipes the folder (the marker is gone) and extracts the booter again (the
        // timestamp changed).
        assertFalse(marker.exists());
        assertTrue(mBooterApk.lastModified() != 1000000000L);
    }

    @Test
    public void pendingBooterDiffUpgradeIsSwappedIn() throws Exception {
        start();
        // Stages a pending diff: an apk and a dex suffixed ".3500", plus the pref naming 3500,
        // which is above the launcher's 3456.
        File newApk = new File(mDyloadDir, "dyload-booter.apk.3500");
        Files.copy(mBooterApk.toPath(), newApk.toPath());
        File newDex = new File(mDyloadDir, "optimized/dyload-booter.dex.3500");
        new FileOutputStream(newDex).close();
        prefs().edit().putString("qcastcore_new_diff_version", "3500").commit();
        newProcess();

        start();

        // The swap leaves dyload-booter.apk as a symbolic link to the ".3500" apk and keeps the
        // old apk as ".bak". It also renames the dex to its plain name and records 3500 as the
        // core version.
        assertTrue(Files.isSymbolicLink(mBooterApk.toPath()));
        assertEquals(newApk.getPath(), mBooterApk.getCanonicalPath());
        assertTrue(new File(mDyloadDir, "dyload-booter.apk.bak").isFile());
        assertTrue(new File(mDyloadDir, "optimized/dyload-booter.dex").exists());
        assertFalse(newDex.exists());
        assertEquals("3500", prefs().getString("qcastcore_version", null));
    }

    @Test
    public void launcherAndBooterControlCodesAnswer() throws Exception {
        MainActivity activity = start();
        ControlManagerProcessor launcher = SeldaNixLauncherCtrlMgr.getProcessor();
        ControlManagerProcessor booter = SeldaNixDyLoadBooterCtrlMgr.getProcessor();

        JSONObject result = new JSONObject();
        // Query 1001 answers a list of steps whose prompts come back URL-encoded.
        assertEquals(0, launcher.postQuery(1001, result));
        assertEquals("SeldaNixLauncherActivity%3A%3AonCreate%28%29", result.getJSONArray("retval").getJSONObject(0).getString("prompt"));
        // Pairs of booter query code and expected retval: folders, the market string "normal-100",
        // the update cache folder, and the market code 100.
        Object[][] booterAnswers = {
            {1502, mDyloadDir + "/"}, {1503, mDyloadDir + "/optimized"}, {1504, "normal-100"},
            {1505, mApp.getCacheDir() + "/auto_update/"}, {1507, "normal"}, {1508, 100}};
        for (Object[] answer : booterAnswers) {
            result = new JSONObject();
            assertEquals(0, booter.postQuery((Integer) answer[0], result));
            assertEquals(answer[1], result.get("retval"));
        }
        // Query 1506 takes a file "name" in its argument and answers that file's canonical path.
        result = new JSONObject().put("name", "dyload-booter.apk");
        assertEquals(0, booter.postQuery(1506, result));
        assertEquals(mBooterApk.getCanonicalPath(), result.get("retval"));
        result = new JSONObject();
        assertEquals(0, booter.postQuery(1501, result));
        assertTrue(result.getJSONArray("retval").length() > 0);

        assertEquals(0, launcher.postCommand(4003, null));
        shadowOf(Looper.getMainLooper()).idle();
        // 4003 closes the splash, and the following 4002 shows nothing because the shown-once flag
        // is still set.
        assertNull(splashScreen());
        assertEquals(0, launcher.postCommand(4002, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("shown once until the flag is cleared", splashScreen());
        // 4006 clears the flag by storing false, after which 4002 shows the splash again.
        assertEquals(0, launcher.postCommand(4006, null));
        assertFalse(prefs().getBoolean("splash_screen_flag", true));
        assertEquals(0, launcher.postCommand(4002, null));
        assertEquals(0, launcher.postCommand(4004, new JSONObject()
                .put("prompt_list", new JSONArray().put("Launching"))
                .put("estimated_time", 10.0)
                .put("spare_msec_range", new JSONArray().put(5000).put(10000))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Launching", promptOf(splashScreen()));
        // 4005 takes only a new estimated time for the running splash.
        assertEquals(0, launcher.postCommand(4005, new JSONObject().put("estimated_time", 1.0)));
        // 4001 finishes the launcher activity.
        assertEquals(0, launcher.postCommand(4001, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedStartsShowTheFatalDialogWithTheirCode() throws Exception {
        // an external core that is no apk: the booter can't parse it
        start();
        // An empty file given as the external core apk makes the start fail with code -2022.
        File notAnApk = new File(mApp.getFilesDir(), "core.apk");
        new FileOutputStream(notAnApk).close();
        prefs().edit().putString("external_qcastcore_apk_path", notAnApk.getPath()).commit();
        newProcess();
        start();
        assertEquals(mApp.getString(R.string.fatal_dialog_message) + "-2022", fatalMessage());

        // a damaged booter apk: the launcher can't load the booter
        newProcess();
        prefs().edit().remove("external_qcastcore_apk_path").commit();
        // Three bytes in place of the booter apk make loading fail with code -1021.
        Files.write(mBooterApk.toPath(), new byte[] {1, 2, 3});
        start();
        assertEquals(mApp.getString(R.string.fatal_dialog_message) + "-1021", fatalMessage());

        // the booter can't be extracted
        newProcess();
        // The stored versions match this launcher, so the start is not treated as an upgrade.
        prefs().edit().clear().putString("qcastcore_version", "3456").putString("qcastcore_vercode", "21").commit();
        // Deletes each tree in the folder deepest path first, so files go before the folders that
        // hold them.
        for (File file : mDyloadDir.listFiles()) {
            Files.walk(file.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // A folder at the apk's path blocks extraction, so the start fails with code -1020.
        assertTrue(mBooterApk.mkdirs());
        start();
        assertEquals(mApp.getString(R.string.fatal_dialog_message) + "-1020", fatalMessage());
    }

    @Test
    public void crashReporterWritesADump() throws Exception {
        start();
        // The start installed the crash reporter as the default handler.
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());

        // Calls the dump step directly, without going through the handler.
        Breakpad.processException(Thread.currentThread(), new IllegalStateException("crash for the dump"));

        File[] dumps = new File(mApp.getCacheDir(), "crash_dump_dir/generated").listFiles();
        assertEquals(1, dumps.length);
        // The dump name starts with the suffixed version name and the process tag.
        assertTrue(dumps[0].getName().startsWith("2.1.100.3456-seldanix_launcher-"));
        JSONArray dump = new JSONArray(new String(Files.readAllBytes(dumps[0].toPath())));
        // The dump is a JSON array of sections; index 1 holds the launcher's market code and index
        // 3 the call stack.
        assertEquals(100, dump.getJSONObject(1).getJSONObject("Launcher").getInt("MarketCode"));
        assertTrue(dump.getJSONObject(3).getJSONObject("Details").getString("CallStack").contains("crash for the dump"));
    }
}
