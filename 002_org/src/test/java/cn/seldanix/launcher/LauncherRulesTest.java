/*
 * Tests launcher rules one helper at a time under Robolectric. The DeviceSleep shadow makes
 * SystemClock.sleep wait in real time, so the splash's progress thread moves at the pace a device
 * would. Statics that cache prefs or a singleton are set to null through reflection before use.
 * Without that, a value cached by an earlier test would carry over into this one.
 */
package cn.seldanix.launcher;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.launcher_common.SeldaNixLauncherCtrlMgrProcessor;
import cn.seldanix.launcher_common.SplashScreen.SplashScreen;
import cn.seldanix.launcher_common.SplashScreenController;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import org.chromium.caster_receiver_apk.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the launcher's jobs rest on: control-manager dispatch and array conversion, version
 * and upgrade checks, splash progress.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.DeviceSleep.class)
public class LauncherRulesTest {

    @Test
    public void controlManagerConvertsArraysAndReportsFailedCodes() throws Exception {
        // A JSON array of strings comes back as a String[].
        Object[] prompts = ControlManagerProcessor.convJSONArrayToArray(new JSONArray().put("a").put("b"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) prompts);
        // A round trip through convArrayToJSONArray keeps the element type: Integers come back as
        // an Integer[], not strings.
        Object[] range = ControlManagerProcessor.convJSONArrayToArray(
                ControlManagerProcessor.convArrayToJSONArray(new Integer[] {5000, 10000}));
        assertArrayEquals(new Integer[] {5000, 10000}, (Integer[]) range);
        // An array of mixed types falls back to String[].
        assertTrue(ControlManagerProcessor.convJSONArrayToArray(new JSONArray().put(1).put("x")) instanceof String[]);

        ControlManagerProcessor launcher = new SeldaNixLauncherCtrlMgrProcessor();
        // a command without its arguments fails without throwing to the caller
        assertNotEquals(0, launcher.postCommand(4004, new JSONObject()));
        // An unknown query code returns non-zero and records that code under "unprocessed" in the
        // caller's result object.
        JSONObject result = new JSONObject();
        assertNotEquals(0, launcher.postQuery(1999, result));
        assertEquals(1999, result.getInt("unprocessed"));
    }

    @Test
    public void launcherVersionAndUpgradeChecks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the cached prefs handle so the checks below read this application's prefs, not a
        // handle kept from another test.
        Field prefs = DyLoadConstants.class.getDeclaredField("mDyLoadInfoPrefs");
        prefs.setAccessible(true);
        prefs.set(null, null);

        // Trace: "2.1.7" keeps its first two parts, and the 1212 and "3456" are appended to them,
        // giving "2.1.1212.3456".
        assertEquals("2.1.1212.3456", DyLoadConstants.addSuffixToVerName("2.1.7", 1212, "3456"));
        // A name without dots is returned unchanged.
        assertEquals("217", DyLoadConstants.addSuffixToVerName("217", 1212, "3456"));
        assertEquals(3456, DyLoadConstants.getLauncherVersion(app));

        // Each step below builds on the prefs the previous step wrote, so their order matters.
        assertTrue("fresh install", DyLoadConstants.checkLauncherUpgraded(app));
        DyLoadConstants.resetDyLoadInfo(app);
        // After a reset, the launcher still counts as upgraded until a core version code is
        // stored.
        assertTrue("no core version code recorded yet", DyLoadConstants.checkLauncherUpgraded(app));
        DyLoadConstants.setSeldaNixCoreVerCode(app, "21");
        // With version code "21" recorded and no core version stored yet, nothing counts as
        // upgraded.
        assertFalse(DyLoadConstants.checkLauncherUpgraded(app));
        DyLoadConstants.setSeldaNixCoreVersion(app, "3000");
        // A recorded core version 3000 is below the launcher's 3456, so the launcher is newer and
        // counts as upgraded again.
        assertTrue("launcher newer than the core", DyLoadConstants.checkLauncherUpgraded(app));
        DyLoadConstants.setSeldaNixCoreNewDiffVersion(app, "3500");
        // A pending diff version 3500 above the launcher's 3456 outweighs it, so no upgrade is
        // reported.
        assertFalse("a pending diff newer than the launcher", DyLoadConstants.checkLauncherUpgraded(app));
    }

    @Test
    public void splashProgressShowsPercentAndMovesToTheNextPrompt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SplashScreen splash = new SplashScreen(app);
        TextView percent = splash.getLayout().findViewById(R.id.progress_precent);
        // Levels run to 10000 for a full bar: 2500 shows "25.00%" with two decimals, while a full
        // bar shows "100%" with none.
        splash.setLevel(2500);
        assertEquals("25.00%", percent.getText().toString());
        splash.setLevel(10000);
        assertEquals("100%", percent.getText().toString());

        // Drops the controller singleton so getInstance builds a fresh one for this application.
        Field instance = SplashScreenController.class.getDeclaredField("mAdapter");
        instance.setAccessible(true);
        instance.set(null, null);
        SplashScreenController controller = SplashScreenController.getInstance(app);
        // Clears the shown-once flag, since otherwise openSplashScreen would not show the splash
        // again.
        controller.resetSplashScreenFlag();
        controller.openSplashScreen();
        // The window is added by a posted task, so the looper must run before the view exists.
        shadowOf(Looper.getMainLooper()).idle();
        // Two prompts over an estimated 2.0 seconds, with a spare range of 5000 to 5000.
        controller.changeSplashScreenStatus(new String[] {"first", "second"}, 2.0, new Integer[] {5000, 5000});
        shadowOf(Looper.getMainLooper()).idle();
        View root = null;
        // Keeps the last root in the window list and treats it as the splash window.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            root = WindowManagerGlobal.getInstance().getRootView(name);
        }
        TextView prompt = root.findViewById(R.id.progress_prompt);
        assertEquals("first", prompt.getText().toString());

        // Advances the looper clock, then lets the progress thread sleep in real time, then runs
        // what it posted. About half of the 2-second estimate has passed, so the bar reads around
        // 50% while the first prompt still shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = root.findViewById(R.id.progress_precent);
        assertEquals("first", prompt.getText().toString());
        assertTrue(shown.getText().toString(), shown.getText().toString().startsWith("5"));

        // More than another second passes, which moves the bar past the first prompt's share, so
        // the second prompt is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", prompt.getText().toString());
        // Closing ends the splash and its progress thread before the next test.
        controller.closeSplashScreen();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
