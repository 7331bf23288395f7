/*
 * Drives the core as the launcher starts it, under Robolectric, advancing the main looper by hand
 * so that retries, countdowns and exit timers run without real waiting. Each test starts a fresh
 * core with CoreStart.start and usually marks the homepage loaded. It then feeds keys, web errors
 * or messages and checks windows, dialogs, the web view and the user logs that reach a local log
 * server. Process exit is caught for the whole class, so a core that ends itself shows up as a
 * SecurityException instead of stopping the test run.
 */
package org.chromium.caster_receiver_apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.dyload_common.control_manager.SeldaNixCoreCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;

import com.talvadex.dynamicload.sample.docommon.LogicModuleInterfaceManager;

import com.seldanix.h5runtime.RuntimeJavascriptBridgeTest;

import org.chromium.caster_receiver_apk.CustomApp.MenuLayoutView;
import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.seldanix.launcher.StartDriver;
import cn.seldanix.process_utils.HelperTestServer;

/**
 * The core's start from the launcher, and the jobs of the running core: keys, exit, idle reboot,
 * the control manager and the diff update's status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartDriver.DeviceSleep.class, RuntimeJavascriptBridgeTest.EngineWebView.class})
public class TvMainActivityStartTest {

    // Scans every root view the window manager holds, not just the activity's, because the splash
    // is looked for as a window of its own. It is recognised by its root view's id.
    private static boolean splashShown() {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            if (WindowManagerGlobal.getInstance().getRootView(name).getId() == R.id.splashscreen_rootview) {
                return true;
            }
        }
        return false;
    }

    /** The user-log server: stats.example on port 80. */
    private HelperTestServer mLogServer;

    @Before
    public void startLogServer() throws Exception {
        // A new server for every test, so requests from one test never show up in another test's
        // userLogs.
        mLogServer = CoreStart.server80();
    }

    @After
    public void stopLogServer() {
        mLogServer.stop();
    }

    @BeforeClass
    public static void catchProcessExit() {
        // From here until allowProcessExit runs after the class, an exit by the core throws
        // instead of ending the JVM.
        CoreStart.catchProcessExit();
    }

    @AfterClass
    public static void allowProcessExit() {
        CoreStart.allowProcessExit();
    }

    /** True when the core ends the process within the time. */
    private static boolean exitsWithin(long msec) {
        try {
            // Runs main-looper work due within msec. If the core tries to end the process during
            // that time, the throw cuts the idle short and true is returned. False means the whole
            // time passed with no exit.
            idle(msec);
        } catch (SecurityException e) {
            return true;
        }
        return false;
    }

    private static void idle(long msec) {
        // Moves the looper's clock and runs the tasks due by then. No real time passes, which is
        // why the cover test also uses Thread.sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
    }

    private static void key(CoreStart core, int code) {
        // Sends both halves of a press. The idle then runs whatever the keys queued on the main
        // looper, so the effect can be checked at once.
        core.mProxy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        core.mProxy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The homepage's main-frame request, as the browser reports a failed load. */
    private static class MainFrameRequest implements WebResourceRequest {
        /**
         * A main-frame request for the same address the retry test starts on, so the reported
         * error concerns the page the core loaded.
         */
        public Uri getUrl() { return Uri.parse("http://127.0.0.1/home.html"); }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<String, String>(); }
    }

    /** The "user_input_content" of each user log of that action that the server got, waiting up to the time for one. */
    private static List<String> userLogs(HelperTestServer server, int action, long msec) throws Exception {
        List<String> logs = new ArrayList<String>();
        // Polls every 50 ms until a pass finds at least one matching log or msec has passed. With
        // msec 5000 that is at most 101 passes (waited 0, 50, … 5000). Each pass rescans every
        // request so far but the loop stops after the first pass that finds any, so each log
        // appears once.
        for (long waited = 0; logs.isEmpty() && waited <= msec; waited += 50) {
            Thread.sleep(50);
            for (String request : server.requests) {
                if (request.startsWith("/app/index.php/collect/collect/add_user_log?")) {
                    // Takes everything after "data=" to the end of the request, so data must be
                    // the last query parameter. Only the first element of the decoded array is
                    // read.
                    String data = URLDecoder.decode(request.substring(request.indexOf("data=") + 5), "UTF-8");
                    org.json.JSONObject log = new JSONArray(data).getJSONObject(0);
                    if (log.getInt("action") == action) {
                        logs.add(log.getString("user_input_content"));
                    }
                }
            }
        }
        return logs;
    }

    @Test
    public void startReachesTheHomepageAndClosesTheSplash() throws Exception {
        // No extras, so the homepage comes from the browser helper's updater and not from the
        // intent.
        CoreStart core = CoreStart.start(null);

        List<String> order = new ArrayList<String>();
        // Records the helpers' order as simple class names. Reordering mMoudleHelperListInOrder
        // changes the string and fails the next assertion.
        for (TvMainActivity.ModulesHelper helper : core.mCore.mMoudleHelperListInOrder) {
            order.add(helper.getClass().getSimpleName());
        }
        assertEquals("[BaseHelperCustom, BrowserHelperCustom, InputHelperCustom, UtilsHelperCustom, CastLinkerHelperCustom, "
                + "UiHelperCustom, ThirdPartyHelperCustom, SoftwareUpdaterHelperCustom]", order.toString());
        String homepage = core.mCore.getModule("BrowserHelper", QHomePageUpdater.class).getUrl();
        assertEquals(homepage, shadowOf(core.webView()).getLastLoadedUrl());
        assertTrue(splashShown());
        // Before the homepage reports loaded, the splash is still up, the activity is not ready to
        // use, and the control manager's processor already exists.
        assertFalse(core.mCore.isActivityReadyToUse());
        assertNotNull(SeldaNixCoreCtrlMgr.getProcessor());

        // Reporting the load is what sets the ready flag and closes the splash, as the next two
        // assertions check.
        core.homepageLoaded();

        assertTrue(core.mCore.isActivityReadyToUse());
        assertFalse("the launcher's splash is closed (4003)", splashShown());
        // the startup timestamps: each once, the launcher's, then the booter's, then the core's
        JSONArray stamps = new JSONArray(userLogs(mLogServer, UserLog.USER_ACTION_STARTUP_TIMESTAMP, 5000).get(0));
        List<String> sources = new ArrayList<String>();
        java.util.Set<String> prompts = new java.util.HashSet<String>();
        for (int i = 0; i < stamps.length(); i++) {
            String prompt = URLDecoder.decode(stamps.getJSONObject(i).getString("prompt"), "UTF-8");
            // HashSet.add returns false for a prompt seen before, so any repeated timestamp fails
            // here with that prompt as the message.
            assertTrue(prompt, prompts.add(prompt));
            String source = prompt.substring(0, prompt.indexOf("::"));
            // Consecutive prompts with the same source prefix collapse into one. Launcher,
            // launcher, booter, core gives three sources, while a source that comes back after
            // another would appear twice and fail the order check.
            if (sources.isEmpty() || !sources.get(sources.size() - 1).equals(source)) {
                sources.add(source);
            }
        }
        assertEquals("[SeldaNixLauncherActivity, DyLoadBooter, TvMainActivity]", sources.toString());
        View cover = core.mProxy.findViewById(R.id.startup_screen);
        // Six seconds of looper time alone do not close the cover.
        idle(6000);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // the cover measures its showing time by the wall clock
        Thread.sleep(7000);
        // After seven real seconds, one more second of looper time lets the cover's check run and
        // hide it.
        idle(1000);
        assertEquals("the startup cover closes after its showing time", View.GONE, cover.getVisibility());
        // Nine more seconds pass after the load, and no main-page error log may arrive within the
        // next second.
        idle(9000);
        assertTrue("a ready homepage is no start error", userLogs(mLogServer, UserLog.USER_ACTION_MAINPAGE_ERROR, 1000).isEmpty());
    }

    @Test
    public void homepageFromTheIntentAndRetriedAfterAFailure() throws Exception {
        Bundle extras = new Bundle();
        // A homepage given in the intent's extras replaces the updater's address, as the next
        // assertion shows.
        extras.putString("extra.homepage.url", "http://127.0.0.1/home.html");
        CoreStart core = CoreStart.start(extras);
        assertEquals("http://127.0.0.1/home.html", shadowOf(core.webView()).getLastLoadedUrl());

        // three failures are loaded again after 3 s each, the fourth is not
        for (int i = 0; i < 4; i++) {
            // Loading about:blank first makes a later reload of the homepage visible as a change
            // in the last loaded URL.
            core.webView().loadUrl("about:blank");
            shadowOf(core.webView()).getWebViewClient().onReceivedError(core.webView(), new MainFrameRequest(),
                    new WebResourceError() {
                        public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
                        public CharSequence getDescription() { return "refused"; }
                    });
            // At 2.9 s nothing has been reloaded yet. At 3.1 s rounds 0 to 2 show the homepage
            // again, while round 3 stays on about:blank.
            idle(2900);
            assertEquals("about:blank", shadowOf(core.webView()).getLastLoadedUrl());
            idle(200);
            assertEquals(i < 3 ? "http://127.0.0.1/home.html" : "about:blank", shadowOf(core.webView()).getLastLoadedUrl());
        }
        // Once the retries have stopped, a main-page error log carries the updater's address in
        // its text, not the intent's.
        idle(3000);
        assertEquals("starting take over 10 seconds, url=" + core.mCore.getModule("BrowserHelper", QHomePageUpdater.class).getUrl(),
                userLogs(mLogServer, UserLog.USER_ACTION_MAINPAGE_ERROR, 5000).get(0));
    }

    @Test
    public void menuKeyTogglesTheMenuAndBackOnTheRootPageAsksToExit() throws Exception {
        CoreStart core = CoreStart.start(null);
        core.homepageLoaded();
        MenuLayoutView menu = core.mCore.quickGet(MenuLayoutView.class);

        // The first MENU opens the menu, and BACK with the menu open only closes it; no dialog is
        // created.
        key(core, KeyEvent.KEYCODE_MENU);
        assertTrue(menu.isMenuVisible());
        key(core, KeyEvent.KEYCODE_BACK);
        assertFalse(menu.isMenuVisible());
        assertNull(ShadowDialog.getLatestDialog());

        // A second BACK on the root page opens the exit dialog. Its negative button dismisses the
        // dialog and leaves the activity running.
        key(core, KeyEvent.KEYCODE_BACK);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((CustomDialog) exit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(exit.isShowing());
        assertFalse(core.mProxy.isFinishing());

        // The positive button finishes the activity, and the process then ends within 1.6 s.
        key(core, KeyEvent.KEYCODE_BACK);
        ((CustomDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(core.mProxy.isFinishing());
        assertTrue(exitsWithin(1600));
    }

    /**
     * MENU, then the D-pad from the home button to the one at that offset (left < 0 < right), then
     * OK. An arrow that no view takes moves the focus, as the window does.
     */
    private static void menuButton(CoreStart core, int offset) {
        // MENU always gives the focus to the home button, so offsets count from it: −2 is two
        // buttons left and 0 presses home itself.
        key(core, KeyEvent.KEYCODE_MENU);
        View focused = core.mProxy.findViewById(R.id.btn_icon_home);
        assertTrue(focused.hasFocus());
        for (int i = 0; i < Math.abs(offset); i++) {
            focused = focused.focusSearch(offset < 0 ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
            focused.requestFocus();
        }
        key(core, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")   // a TV screen: the whole menu row is on it
    public void menuButtonsReachedWithTheDpadActOnThePage() throws Exception {
        CoreStart core = CoreStart.start(null);
        core.homepageLoaded();
        MenuLayoutView menu = core.mCore.quickGet(MenuLayoutView.class);
        ContentShellJavascriptBridge bridge = (ContentShellJavascriptBridge) core.jsObject("jContentShellJBridge");
        android.webkit.WebView home = core.webView();
        // Two history entries: the page now shows b.html, with a.html behind it.
        shadowOf(home).pushEntryToHistory("http://127.0.0.1/a.html");
        shadowOf(home).pushEntryToHistory("http://127.0.0.1/b.html");

        // back with no history as the page tells it: the menu closes and the page has the focus again
        menuButton(core, -2);
        // The bridge has not yet said that back is possible, so the same button only closes the
        // menu and the URL stays on b.html.
        assertFalse(menu.isMenuVisible());
        assertTrue(home.hasFocus());
        assertEquals("http://127.0.0.1/b.html", home.getUrl());
        // back, then forward, in the tab's history
        bridge.updateBackForwardImageResource(true, false);
        idle(10);
        menuButton(core, -2);
        assertEquals("http://127.0.0.1/a.html", home.getUrl());
        bridge.updateBackForwardImageResource(false, true);
        idle(10);
        // Offset −1 is forward, which the bridge has just enabled.
        menuButton(core, -1);
        assertEquals("http://127.0.0.1/b.html", home.getUrl());
        // reload
        menuButton(core, 1);
        // The reload is checked through the script handed to the shadowed engine view, not through
        // the web view's own reload.
        assertTrue(RuntimeJavascriptBridgeTest.EngineWebView.sScripts.contains("iframe_page_cast_.contentWindow.location.reload()"));
        // the address bar: a typed address opens a new tab, home goes back to the homepage's
        menuButton(core, 2);
        assertTrue(menu.isAddressBarVisible());
        ((android.widget.EditText) core.mProxy.findViewById(R.id.address_input)).setText("example.com/x");
        core.mProxy.findViewById(R.id.input_ok).performClick();
        idle(10);
        assertFalse(menu.isMenuVisible());
        assertEquals("http://example.com/x", shadowOf(core.webView()).getLastLoadedUrl());
        menuButton(core, 0);
        // Home returns to the first tab's web view, the very object held before the new tab
        // opened.
        assertEquals(home, core.webView());
        // collect: its user log and toast
        menuButton(core, 3);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.site_collected),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, userLogs(mLogServer, UserLog.USER_ACTION_COLLECT_FAVORITE, 5000).size());
        assertFalse(menu.isMenuVisible());
        // exit
        menuButton(core, 4);
        assertTrue(core.mProxy.isFinishing());
        assertTrue(exitsWithin(1600));
    }

    @Test
    public void backgroundExitOnlyWhenNotResumedInTime() throws Exception {
        CoreStart core = CoreStart.start(null);
        core.homepageLoaded();

        // After a background exit request, a pause and resume at 2 s keeps the process alive.
        // Without a resume, no exit happens by 2.9 s, but one does within the next 0.2 s, which
        // puts the delay between 2.9 and 3.1 s.
        core.mCore.prepareToExit(false);
        idle(2000);
        core.mController.pause().resume();
        assertFalse("resumed in time", exitsWithin(2000));

        core.mCore.prepareToExit(false);
        assertFalse(exitsWithin(2900));
        assertTrue(exitsWithin(200));
    }

    @Test
    public void idleTimeoutCountsDownThenRelaunchesAndKeysRestartTheCount() throws Exception {
        CoreStart core = CoreStart.start(null);
        core.homepageLoaded();
        IdleReboot idle_reboot = IdleReboot.getInstance(core.mCore);
        // Timeline: a key at 50 s resets the count, so 50 s later there is still no dialog. Eleven
        // more seconds, 61 s after the key, bring the countdown dialog.
        idle_reboot.setTimeoutMSec(60 * 1000);
        idle_reboot.start();

        idle(50 * 1000);
        key(core, KeyEvent.KEYCODE_DPAD_DOWN);
        idle(50 * 1000);
        assertNull("a key restarts the count", ShadowDialog.getLatestDialog());
        idle(11 * 1000);
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown.isShowing());

        // After the countdown, a relaunch alarm is scheduled, the activity finishes and the
        // process ends within 1.6 s.
        idle(16200);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(core.mProxy.isFinishing());
        assertTrue(exitsWithin(1600));
    }

    @Test
    public void diffUpdateStatusReachesTheListener() throws Exception {
        CoreStart core = CoreStart.start(null);
        final List<String> statuses = new ArrayList<String>();
        // The listener is set statically, so it stays in place for any later message in this
        // process.
        LogicModuleInterfaceImp.setDiffUpdateStatusListener(new LogicModuleInterfaceImp.DiffUpdateStatusListener() {
            @Override
            public void onStatusChanged(String status) {
                statuses.add(status);
            }
        });

        // The payload of message 3400 reaches the listener unchanged. Message 3401 does not reach
        // it at all, so the list holds exactly one entry.
        LogicModuleInterfaceManager.getInterface().onMessage(3400, "{\"status\":\"done\"}");
        LogicModuleInterfaceManager.getInterface().onMessage(3401, "other");

        assertEquals("[{\"status\":\"done\"}]", statuses.toString());
    }
}
