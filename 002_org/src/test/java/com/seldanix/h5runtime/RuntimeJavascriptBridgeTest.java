/*
 * Starts the browser core with CoreStart.start, listens to its runtime with Steps and takes the
 * RuntimeJavascriptBridge the page reaches under RuntimeMain.JS_BRIDGE_NAME. Each test calls the
 * bridge as page script would, then runs the main looper with idle() so posted work happens. It
 * checks what follows: started intents and broadcasts, dialogs, the pointer, cover and statistics
 * views, the listener's steps and the last script given to the WebView. EngineWebView lets the
 * real WebView take a frame and the focus so keys reach it, and logs every script.
 */
package com.seldanix.h5runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldanix.launcher.StartDriver;

import org.chromium.caster_receiver_apk.CoreStart;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The page's runtime bridge, called as the page calls it, in the running core. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartDriver.DeviceSleep.class, RuntimeJavascriptBridgeTest.EngineWebView.class})
public class RuntimeJavascriptBridgeTest {

    /**
     * The engine's view takes its frame and the focus as a view does: Robolectric's WebView hands
     * both to a provider that does nothing, so no key would reach the browser's frame.
     */
    @Implements(WebView.class)
    public static class EngineWebView extends ShadowWebView {
        /**
         * The WebView this shadow belongs to, filled in by Robolectric.
         */
        @RealObject WebView mReal;

        @Implementation
        protected boolean requestFocus(int direction, Rect rect) {
            // The reflector calls ViewGroup's own requestFocus on the real object, skipping the
            // shadow, so focus moves into the WebView as into any view group.
            return reflector(ViewGroupDirect.class, mReal).requestFocus(direction, rect);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Runs View's own setFrame, so the WebView gets real bounds and a size; the result
            // tells whether the frame changed.
            return reflector(ViewDirect.class, mReal).setFrame(left, top, right, bottom);
        }

        /** Every script the pages ran, in order. */
        public static final List<String> sScripts = new java.util.concurrent.CopyOnWriteArrayList<String>();

        @Implementation
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            // Logged before delegating, so ShadowWebView still records the last script, which
            // pageGot reads.
            sScripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    // Binds the reflector to ViewGroup; a @Direct method runs the framework's own code instead of
    // any shadow's.
    @ForType(ViewGroup.class)
    interface ViewGroupDirect {
        @Direct
        boolean requestFocus(int direction, Rect rect);
    }

    // The same for View's setFrame, used by EngineWebView.
    @ForType(View.class)
    interface ViewDirect {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** The runtime's steps as its listeners hear them. */
    static class Steps implements RuntimeProxy.RuntimeListener {
        /**
         * Only tab switches, homepage ready and back-at-root are recorded, in the order heard, as
         * the strings the tests compare.
         */
        List<String> mSteps = new ArrayList<String>();
        public void preBrowserStart() {}
        public void onBrowserSoLoaded() {}
        public void onTabSwitchTo(String tab_name) { mSteps.add("switch " + tab_name); }
        public void onBrowserStarting() {}
        public void onBrowserReady() {}
        public void onHomepageReady() { mSteps.add("ready"); }
        public void onBackingOnRoot() { mSteps.add("root"); }
        public void onLogNewTabLoading(String url, String title, long elapsed_time, String status) {}
        public void onDownload(String url, String origin_url, String name, String mime_type, long size) {}
        public void onAllTabCrashed() {}
    }

    private CoreStart mCore;
    private RuntimeJavascriptBridge mPage;
    private Steps mSteps = new Steps();

    @Before
    public void setUp() throws Exception {
        // 2048 MB total and 1536 MB free; the memory test expects getMemoryTotal 2048,
        // getAvailMemory in bytes and 512.00 MB busy.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2048L * 1024 * 1024;
        memory.availMem = 1536L * 1024 * 1024;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        mCore = CoreStart.start(null);
        // The listener is added before any test step, so it hears every switch from the start.
        mCore.mCore.getRuntimeProxy().addListener(mSteps);
        // The object the page calls, taken by name as the page reaches it.
        mPage = (RuntimeJavascriptBridge) mCore.jsObject(RuntimeMain.JS_BRIDGE_NAME);
    }

    private static void idle(long msec) {
        // Advances the main looper's clock by msec and runs whatever falls due, so delayed tasks
        // fire without real waiting; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
    }

    private <T> T module(Class<T> clazz) {
        return mCore.mCore.getRuntimeProxy().getModuleHub().quickGet(clazz);
    }

    /** What the page on screen was last given to run. */
    private String pageGot() {
        // Idling first lets posted evaluations reach the WebView before the last one is read.
        idle(0);
        return shadowOf(mCore.webView()).getLastEvaluatedJavascript();
    }

    private void key(int code) {
        // A down and an up, as one press of a remote, both through mProxy like real input.
        mCore.mProxy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        mCore.mProxy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(0);
    }

    @Test
    public void startsAppsByPackageActionBroadcastAndUri() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Empties the started-activity queue so the checks below see only this test's starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        // Each object in param adds its keys as string extras; starttime and name are checked
        // below.
        mPage.startNativeApp("{\"packageName\":\"com.example.player\",\"activity\":\"com.example.player.Play\","
                + "\"param\":[{\"type\":\"video\",\"starttime\":\"1000\"},{\"name\":\"Boyfriend\"}]}");
        idle(0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.player/.Play", started.getComponent().flattenToShortString());
        // FLAG_ACTIVITY_NEW_TASK has to be set on the started intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("1000", started.getStringExtra("starttime"));
        assertEquals("Boyfriend", started.getStringExtra("name"));

        // an action nothing handles starts nothing; once an app handles it, it starts
        String action_json = "{\"action\":\"com.example.PLAY\",\"param\":[{\"url\":\"http://127.0.0.1/a.mp4\"}]}";
        mPage.startNativeAppByAction(action_json);
        idle(0);
        // No activity resolves the action yet, so nothing starts.
        assertNull(shadowOf(app).getNextStartedActivity());
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.player";
        handler.activityInfo.name = "com.example.player.Play";
        // Registers an activity for the action; the same JSON then starts it with the param keys
        // as extras.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.example.PLAY"), handler);
        mPage.startNativeAppByAction(action_json);
        idle(0);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.PLAY", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("http://127.0.0.1/a.mp4", started.getStringExtra("url"));

        mPage.startNativeAppByBroadcast("com.example.WAKE_UP");
        idle(0);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.example.WAKE_UP", broadcasts.get(broadcasts.size() - 1).getAction());

        // by URI: with the package's launch intent as a view, or a plain intent for the URI
        String own_package = app.getPackageName();
        // With its own package, the bridge takes that package's launch intent, makes it
        // ACTION_VIEW and sets the URI as data.
        mPage.startNativeAppByUri(own_package, "http://127.0.0.1/b.mp4");
        idle(0);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(own_package, started.getComponent().getPackageName());
        assertEquals(Uri.parse("http://127.0.0.1/b.mp4"), started.getData());
        // The package is the text "null", not a null reference; only the data of the plain intent
        // is checked.
        mPage.startNativeAppByUri("null", "http://127.0.0.1/c.mp4");
        idle(0);
        assertEquals(Uri.parse("http://127.0.0.1/c.mp4"), shadowOf(app).getNextStartedActivity().getData());

        // an app that isn't installed starts nothing, and the core stays up
        shadowOf(app).checkActivities(true);
        mPage.startNativeApp("{\"packageName\":\"com.example.gone\",\"activity\":\"com.example.gone.Main\"}");
        idle(0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The mouse pointer's image on the screen. */
    private static ImageView pointer(ViewGroup parent) {
        // Depth-first over the view tree, returning the first ImageView whose bitmap came from the
        // mouse_pointer drawable, or null if there is none.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            android.graphics.drawable.Drawable image = child instanceof ImageView ? ((ImageView) child).getDrawable() : null;
            if (image instanceof android.graphics.drawable.BitmapDrawable && shadowOf(((android.graphics.drawable.BitmapDrawable) image)
                    .getBitmap()).getCreatedFromResId() == org.chromium.caster_receiver_apk.R.drawable.mouse_pointer) {
                return (ImageView) child;
            }
            ImageView found = child instanceof ViewGroup ? pointer((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void imeKeysCaughtByThePageLockedKeyboardMouseModeAndSimulatedInput() throws Exception {
        // Marks the homepage loaded, then clears the steps so only this test's steps are compared.
        mCore.homepageLoaded();
        mSteps.mSteps.clear();
        InputMethodManager imm = (InputMethodManager) mCore.mProxy.getSystemService(Context.INPUT_METHOD_SERVICE);
        mPage.showIME();
        // The shadow InputMethodManager reports whether soft input is shown.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        mPage.hideIME();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // a caught key goes to the page; handed back, it goes on to the browser: BACK on the root page
        mPage.addJsCatchedKeyCode(KeyEvent.KEYCODE_BACK);
        idle(0);
        key(KeyEvent.KEYCODE_BACK);
        // The page gets code 4, KEYCODE_BACK, with 1, ACTION_UP, the last of the pair key() sends;
        // the browser sees neither, so no root step.
        assertEquals("iframe_page_cast_.contentWindow.oncatchedkeyevent(4,1)", pageGot());
        assertEquals("[]", mSteps.mSteps.toString());
        mPage.passthroughCatchedKeyCode(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        // Handing both halves back lets the browser act on BACK at the root page; the last script
        // is unchanged, since passthrough sends the page nothing new.
        mPage.passthroughCatchedKeyCode(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
        idle(0);
        assertEquals("iframe_page_cast_.contentWindow.oncatchedkeyevent(4,1)", pageGot());
        assertEquals("[root]", mSteps.mSteps.toString());

        // a new page catches its own keys: BACK (simulated by the page) reaches the root again
        shadowOf(mCore.webView()).getWebViewClient().onPageStarted(mCore.webView(), "http://127.0.0.1/y.html", null);
        mPage.simulateKeyEvent(KeyEvent.KEYCODE_BACK);
        idle(0);
        assertEquals("[root, root]", mSteps.mSteps.toString());

        // While the keyboard is locked, a real BACK press changes nothing.
        mPage.lockKeyboard(true);
        idle(0);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("[root, root]", mSteps.mSteps.toString());
        mPage.lockKeyboard(false);

        // mouse mode: the arrows move the pointer from the screen's middle, OK taps there
        final List<int[]> taps = new ArrayList<int[]>();
        // Records each touch as {action, x, y} in screen coordinates, the event position plus the
        // view's place on screen, so it compares with the pointer's place.
        mCore.webView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int[] at = new int[2];
                v.getLocationOnScreen(at);
                taps.add(new int[] {event.getActionMasked(), (int) event.getX() + at[0], (int) event.getY() + at[1]});
                return true;
            }
        });
        // Passing false switches mouse mode on; the pointer appears at the middle of the decor
        // view.
        mPage.disableMouseMode(false);
        idle(0);
        View screen = mCore.mProxy.getWindow().getDecorView();
        ImageView pointer = pointer((ViewGroup) screen);
        assertEquals(View.VISIBLE, pointer.getVisibility());
        assertEquals(screen.getWidth() / 2, (int) pointer.getX());
        assertEquals(screen.getHeight() / 2, (int) pointer.getY());
        // One right press moves x by 30 and one down press moves y by 20, so the pointer ends at
        // (w/2 + 30, h/2 + 20).
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(screen.getWidth() / 2 + 30, (int) pointer.getX());
        assertEquals(screen.getHeight() / 2 + 20, (int) pointer.getY());
        // OK sends a down and an up at the pointer, two touches.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, taps.size());
        assertEquals(MotionEvent.ACTION_DOWN, taps.get(0)[0]);
        assertEquals(screen.getWidth() / 2 + 30, taps.get(0)[1]);
        assertEquals(screen.getHeight() / 2 + 20, taps.get(0)[2]);
        // Switching mouse mode off hides the pointer, and OK then makes no touch.
        mPage.disableMouseMode(true);
        idle(0);
        assertEquals(View.GONE, pointer.getVisibility());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, taps.size());

        // a tap at a place given as parts of the screen
        mPage.simulateTapEvent(0.25, 0.5);
        idle(0);
        assertEquals(MotionEvent.ACTION_UP, taps.get(3)[0]);
        assertEquals(screen.getWidth() / 4, taps.get(3)[1]);
        assertEquals(screen.getHeight() / 2, taps.get(3)[2]);
    }

    @Test
    public void tabsOpenSwitchCloseListTitleCoverAndBackToHomepage() throws Exception {
        mCore.homepageLoaded();
        // Ready is heard once even after both homepageLoaded and indicateHomePageLoadDone.
        mPage.indicateHomePageLoadDone();
        idle(0);
        assertEquals("ready once", "[ready]", mSteps.mSteps.toString());
        String homepage = mPage.getHomePageUrl();
        assertEquals(homepage, shadowOf(mCore.webView()).getLastLoadedUrl());
        // Modules are fetched from the runtime's hub by class.
        PageTabsManager tabs = module(PageTabsManager.class);
        TabLaunchingCover cover = module(TabLaunchingCover.class);
        assertFalse(cover.getVisibility() == View.VISIBLE);

        // a new tab is launched under the cover, with the switching image; it goes by itself
        File image = new File("002_org/src/main/res/drawable/startup_image.png");
        mPage.setTabSwitchingImage("file://" + image.getAbsolutePath());
        mPage.startUrlInNewTab("http://127.0.0.1/game.html");
        idle(0);
        // An unnamed new tab is named tab1 and becomes active.
        assertEquals("tab1", tabs.getActiveTab().getName());
        assertEquals("http://127.0.0.1/game.html", shadowOf(mCore.webView()).getLastLoadedUrl());
        assertTrue(cover.getVisibility() == View.VISIBLE);
        // The cover holds a frame whose first child shows the switching image.
        assertTrue(((FrameLayout) cover.getChildAt(0)).getChildAt(0) instanceof ImageView);
        // After 3100 ms of looper time the cover has hidden itself.
        idle(3100);
        assertFalse(cover.getVisibility() == View.VISIBLE);

        // with settings: a named tab; the cover the page froze stays until its load is done
        mPage.startUrlInNewTab("http://127.0.0.1/video.html", "{\"name\":\"video\"}");
        idle(0);
        // A frozen cover ignores its own timeout: 10 s later it is still up, and only
        // notifyPageLoadDone hides it.
        mPage.frozePageLoadCover();
        idle(10000);
        assertTrue(cover.getVisibility() == View.VISIBLE);
        mPage.notifyPageLoadDone();
        idle(0);
        assertFalse(cover.getVisibility() == View.VISIBLE);
        // Index to name, in the order the tabs were opened.
        assertEquals("{\"0\":\"homepage\",\"1\":\"tab1\",\"2\":\"video\"}", mPage.listTabsName());

        // Titles come with their charset; both come back as the same text that was given.
        mPage.updateTabWebTitle("video", "Film night", "utf-8");
        mPage.updateTabWebTitle("tab1", "\u7535\u5f71", "gbk");
        mPage.switchToTab("tab1");
        // An unknown name is ignored: tab1 stays active and no step is added.
        mPage.switchToTab("no_such_tab");
        idle(0);
        assertEquals("Film night", tabs.getPageTab("video").getWebTitle());
        assertEquals("\u7535\u5f71", tabs.getPageTab("tab1").getWebTitle());
        assertEquals("tab1", tabs.getActiveTab().getName());
        // The WebView's last loaded URL is tab1's again after switching back.
        assertEquals("http://127.0.0.1/game.html", shadowOf(mCore.webView()).getLastLoadedUrl());

        mPage.closeTab("tab1");
        // The homepage tab is not closed; closing the active tab1 leaves homepage active.
        mPage.closeTab("homepage");
        idle(0);
        assertEquals("{\"0\":\"homepage\",\"1\":\"video\"}", mPage.listTabsName());
        assertEquals("homepage", tabs.getActiveTab().getName());
        mPage.switchToTab("video");
        mPage.backToHomepage();
        idle(0);
        assertEquals("homepage", tabs.getActiveTab().getName());
        // In order: opening tab1, opening video, switching to tab1, falling back to homepage when
        // tab1 closed, switching to video, then backToHomepage.
        assertEquals("[ready, switch tab1, switch video, switch tab1, switch homepage, switch video, switch homepage]",
                mSteps.mSteps.toString());
    }

    @Test
    public void selectDialogInAllFourFormsAnswersThePage() throws Exception {
        mCore.homepageLoaded();
        // The page function every answer is sent to, with the button's name as a string.
        String answer = "iframe_page_cast_.contentWindow.onselectdialogresult";

        // Three arguments: type YES with default labels, so the negative button reads the system
        // cancel text.
        mPage.showSelectDialog("Exit", "Leave the game?", "YES");
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(mCore.mProxy.getString(android.R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(answer + "(\"negative\")", pageGot());
        // A button click also dismisses the dialog.
        assertFalse(dialog.isShowing());

        // Five arguments add the positive and negative labels.
        mPage.showSelectDialog("Exit", "Leave the game?", "YES", "Leave", "Stay");
        idle(0);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Stay", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(answer + "(\"positive\")", pageGot());

        // OK with a detail: one button, the detail in the dialog
        mPage.showSelectDialog("Update", "Done", "line 1\nline 2", "OK");
        idle(0);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        assertTrue(hasText(dialog.getWindow().getDecorView(), "line 1\nline 2"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(answer + "(\"positive\")", pageGot());

        // NONE: no button; closed with BACK
        mPage.showSelectDialog("Wait", "Loading", null, "NONE", null, null);
        idle(0);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() != View.VISIBLE);
        dialog.cancel();
        assertEquals(answer + "(\"cancel\")", pageGot());
    }

    private static boolean hasText(View view, String text) {
        // Depth-first search for a TextView whose text equals this exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void memorySpeedDebugFontsStatisticsAndParserTokenForThePage() throws Exception {
        mCore.homepageLoaded();
        // Total memory comes in MB; available memory comes in bytes.
        assertEquals(2048, mPage.getMemoryTotal());
        assertEquals(1536L * 1024 * 1024, mPage.getAvailMemory());
        // Busy memory is total minus available: 2048 - 1536 gives 512.00 MB.
        assertEquals("512.00 MB", new JSONObject(mPage.debugGetMemoryInfo()).getString("busyMemory"));
        assertTrue(new JSONObject(mPage.debugGetMemoryUsage()).length() > 0);
        // Only checks that the speed text parses; parseFloat throws otherwise.
        Float.parseFloat(mPage.getNetSpeedValue());
        assertTrue(mPage.debugGetBrowserLifeTime(), mPage.debugGetBrowserLifeTime().matches("[0-9.]+ seconds"));

        // 1 MB received between two asks
        ShadowTrafficStats.setTotalRxBytes(1000);
        // The first call sets the starting byte count.
        mPage.getInternetSpeed();
        Thread.sleep(50);
        ShadowTrafficStats.setTotalRxBytes(1000 + 1024 * 1024);
        // The second call sees 1048576 more bytes after about 50 ms, and maxspeed must exceed
        // 1024.
        JSONObject speed = new JSONObject(mPage.getInternetSpeed());
        assertTrue(speed.toString(), speed.getDouble("maxspeed") > 1024);

        mPage.printDebugTimeStamp("menu shown");
        // This is the first stamp in the test, so the gap since the last one is +0 ms.
        assertTrue(pageGot(), pageGot().matches("console\\.log\\(\"menu shown time_stamp=[0-9]+ ms, \\+0 ms\"\\);"));
        mPage.printMemoryUsage("after menu");
        assertTrue(pageGot(), pageGot().startsWith("console.log(\"after menu memory_usage={"));
        mPage.printLogCat(20, "*:v");
        assertFalse(pageGot(), pageGot().contains("logcat"));

        mPage.appendCustomFonts("{\"font_family\":\"myfont\",\"sources\":[{\"src\":\"http://127.0.0.1/a.ttf\"},"
                + "{\"font_weight\":\"bold\",\"src\":\"http://127.0.0.1/b.ttf\"}]}", "onFonts");
        // The font face is built as CSS with escaped quotes, then the callback runs with 0 and an
        // empty message on success.
        String script = pageGot();
        assertTrue(script, script.contains("@font-face{font-family:\\\"myfont\\\";src:url(") && script.contains("b.ttf"));
        assertTrue(script, script.endsWith("(onFonts)(0,'');"));
        // bad JSON: the callback gets the error
        mPage.appendCustomFonts("{\"font_family\":", "onFonts");
        // Broken JSON calls the callback with FONTS_CONFIG_ERROR as its first argument.
        assertTrue(pageGot(), pageGot().startsWith("(onFonts)(" + BrowserExtension.FONTS_CONFIG_ERROR + ","));

        StatisticsLayoutView statistics = module(StatisticsLayoutView.class);
        mPage.showStatics(true);
        mPage.updateStaticsFPS(59.94f);
        mPage.updateTextureStatics("textures 12 MB");
        idle(0);
        assertTrue(mPage.staticsVisibility());
        assertTrue(statistics.isShown());
        // 59.94 is shown with one decimal, as FPS: 59.9.
        assertTrue(hasText(statistics, "FPS: 59.9") && hasText(statistics, "textures 12 MB"));
        mPage.showStatics(false);
        idle(0);
        assertFalse(mPage.staticsVisibility());
        assertFalse(statistics.isShown());

        mPage.debugShowHideShellView(false);
        // The shell view is hidden by a script that sets its visibility to hidden.
        assertTrue(pageGot(), pageGot().contains("visibility='hidden'"));
        // the engine's native parser is not there: no token, and the page is told so by null
        assertNull(mPage.getParserToken("http://127.0.0.1/v.html"));
    }
}
