/*
 * Drives the launcher activity through a home start, with device sleep and page scripts shadowed,
 * and checks two behaviours once the homepage is loaded. The first test advances the main looper
 * past the idle-reboot threshold and follows the countdown dialog to a scheduled relaunch alarm.
 * The second registers the voice-assist key with the page's runtime bridge and checks that the key
 * reaches the page's frame even though the recognizer library is absent.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.seldanix.h5runtime.RuntimeJavascriptBridge;
import com.seldanix.h5runtime.RuntimeMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cn.seldanix.launcher.StartDriver;

/**
 * The landing-as-launcher flavour started by the system as the home activity: the start, the idle
 * reboot and the voice key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartDriver.DeviceSleep.class, HomeStart.PageScripts.class})
public class TvMainActivityCustomTest {

    @Test
    public void homeStartReachesTheHomepageAndIdleRebootsAfterEightHours() throws Exception {
        // The home intent must resolve to this activity, or HomeStart would not be starting the
        // class under test.
        assertEquals(TvMainActivityCustom.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(HomeStart.homeIntent(), 0).activityInfo.name);
        HomeStart home = HomeStart.start("launcher_browser", "seldanix");
        // The activity is not ready until homepageLoaded runs, so readiness follows the page and
        // not the activity's creation.
        assertFalse(home.mActivity.isActivityReadyToUse());
        home.homepageLoaded();
        assertTrue(home.mActivity.isActivityReadyToUse());

        // Eight hours less one minute is 28,740,000 ms, so no dialog may appear yet.
        HomeStart.idle(8 * 3600 * 1000L - 60 * 1000);
        assertNull(ShadowDialog.getLatestDialog());
        // Another 61 s brings the total to 28,801,000 ms, one second past eight hours, and the
        // countdown dialog shows.
        HomeStart.idle(61 * 1000);
        assertTrue("the countdown", ShadowDialog.getLatestDialog().isShowing());
        // A further 16.2 s lets the countdown run out: the relaunch is left as an alarm and the
        // activity finishes.
        HomeStart.idle(16200);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNotNull("the relaunch", shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(home.mActivity.isFinishing());
    }

    @Test
    public void voiceKeyGoesOnToThePageWithoutTheVoiceSdk() throws Exception {
        HomeStart home = HomeStart.start("launcher_browser", "seldanix");
        home.homepageLoaded();
        // The helper is present even without the recognizer library; the log checked below shows
        // that it disabled itself.
        assertNotNull(home.mActivity.quickGet(SRecognizerHelper.class));
        ((RuntimeJavascriptBridge) home.jsObject(RuntimeMain.JS_BRIDGE_NAME)).addJsCatchedKeyCode(KeyEvent.KEYCODE_VOICE_ASSIST);
        // Lets the bridge's key registration reach the main thread before the key is sent.
        HomeStart.idle(10);

        // the browser has the focus: Robolectric's WebView takes none, the browser's frame takes it instead
        View browser = (View) home.webView().getParent();
        browser.setFocusableInTouchMode(true);
        assertTrue(browser.requestFocus());

        // The key is consumed while the page's frame holds the focus.
        assertTrue(home.mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOICE_ASSIST)));

        assertEquals("No contains SRecognizer lib, disable it", ShadowLog.getLogsForTag("SRecognizerHelper").get(0).msg);
        assertNotNull(HomeStart.script("iframe_page_cast_.contentWindow.oncatchedkeyevent(" + KeyEvent.KEYCODE_VOICE_ASSIST + ",0)"));
    }
}
