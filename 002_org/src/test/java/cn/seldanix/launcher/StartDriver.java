/*
 * Drives one full start of the program for about ten seconds in 50 ms steps, sleeping in real time
 * and advancing the main looper's clock by the same amount. Each activity request the launcher
 * queues is built and set up; when it is the proxy activity, the hosted core activity is kept.
 * Once the core's page exists, the JavaScript bridge is told the homepage loaded, exactly once.
 * Every request moves the deadline to at most two seconds later, so the run ends soon after the
 * last start. The window roots are then printed, ordered bottom to top, and drawn into one bitmap,
 * while DeviceSleep keeps SystemClock.sleep in real time.
 */
package cn.seldanix.launcher;

import android.webkit.WebView;

import com.seldanix.h5runtime.RuntimeJavascriptBridge;
import com.seldanix.h5runtime.RuntimeMain;
import com.talvadex.dynamicload.DLProxyActivity;

import org.chromium.caster_receiver_apk.TvMainActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, not a test: plays the host's part for the launcher (creates the activity,
 * lets its threads and looper run, starts the activities it asks for) and the page's part for the
 * core (says the homepage is loaded), then prints the view tree
 * of every window on screen and saves a screenshot of the top one.
 * Run: mvn -B test -Dtest=StartDriver  (screenshot: target/start-screen.png)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = StartDriver.DeviceSleep.class)
public class StartDriver {

    @Test
    public void start() throws Exception {
        // the device is on a Wi-Fi network
        org.chromium.caster_receiver_apk.CoreStart.onWifi();
        // The launcher's own activity; everything after it starts from the requests it queues.
        Robolectric.buildActivity(MainActivity.class).setup();
        TvMainActivity core = null;
        boolean homepageLoaded = false;
        // the looper's clock follows the real one, so the splash progress moves as on a device
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                System.out.println("START requested: " + next.getComponent().getClassName() + " " + next.getExtras());
                // The requested class is loaded by name; asSubclass throws if it is not an
                // Activity.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity started = Robolectric.buildActivity(cls, next).setup().get();
                if (started instanceof DLProxyActivity) {
                    // The proxy hosts the plugin activity; the cast passes through Object because
                    // the compile-time types are not convertible.
                    core = (TvMainActivity) (Object) ((DLProxyActivity) started).getPluginActivity();
                }
                // Each request pulls the deadline to at most two seconds ahead, without ever
                // extending it past the earlier end.
                end = Math.min(end, System.currentTimeMillis() + 2000);
            }
            // the page's part: once the homepage is in the browser, it says it is loaded
            if (core != null && !homepageLoaded && core.getRuntimeProxy().getContentViewProxy() != null) {
                WebView page = core.getRuntimeProxy().getContentViewProxy().getWebView();
                System.out.println("PAGE loaded " + shadowOf(page).getLastLoadedUrl() + ": indicateHomePageLoadDone()");
                ((RuntimeJavascriptBridge) shadowOf(page).getJavascriptInterface(RuntimeMain.JS_BRIDGE_NAME)).indicateHomePageLoadDone();
                homepageLoaded = true;
            }
        }
        if (ShadowDialog.getLatestDialog() != null) {
            System.out.println("DIALOG shown, showing=" + ShadowDialog.getLatestDialog().isShowing());
        }
        // activity windows first, each later one above, then the overlays above them (the splash screen)
        List<View> roots = new ArrayList<View>();
        int activity_windows = 0;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            System.out.println("WINDOW " + name);
            print(root, "  ");
            // Windows typed at FIRST_SYSTEM_WINDOW or above count as overlays and go to the end.
            // Activity windows are inserted after the earlier activity windows. Trace: A, S
            // (overlay), B gives [A], then [A, S], then [A, B, S].
            boolean overlay = ((WindowManager.LayoutParams) root.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;
            roots.add(overlay ? roots.size() : activity_windows++, root);
        }
        // The bitmap takes the size of the last, topmost root.
        View screen = roots.get(roots.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing from bottom to top lets each later window paint over the earlier ones.
        for (View root : roots) {
            root.draw(canvas);
        }
        String out = System.getProperty("user.dir") + "/target/start-screen.png";
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("SCREENSHOT " + out);
    }

    /**
     * A device's SystemClock.sleep() waits; Robolectric's only moves its clock, which would make
     * the splash's progress thread spin through its whole run at once.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class DeviceSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                // Blocks the calling thread for real, so the progress thread's waits take as long
                // as they would on a device.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Prints one line per view, indented two more spaces per level. Each line shows the class
     * name, the id's entry name when set, quoted text for TextViews, the size, and "hidden" for
     * any visibility other than VISIBLE.
     */
    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = view.getId() != View.NO_ID ? " id/" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
