package com.seldanix.h5runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.chromium.content.browser.ContentViewProxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserExtensionTest {
    private Activity mActivity;
    private ModuleHub mHub = new ModuleHub();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void customFontsAnswerTheirCallback() {
        WebView web_view = new WebView(mActivity);
        mHub.putModule(new ContentViewProxy(web_view));
        BrowserExtension extension = new BrowserExtension(mActivity, mHub);

        extension.configCustomFonts("{\"font_family\":\"myfont\",\"sources\":[{\"src\":\"http://fonts.example/a.ttf\"},"
                + "{\"font_weight\":\"bold\",\"src\":\"http://fonts.example/b.ttf\"}]}", "onFonts");
        waitSeconds(0);
        String script = shadowOf(web_view).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("@font-face{font-family:\\\"myfont\\\";src:url("));
        assertTrue(script, script.contains("a.ttf") && script.contains("b.ttf"));
        assertTrue(script, script.contains("font-weight:bold"));
        assertTrue(script, script.endsWith("(onFonts)(0,'');"));

        // a config without sources: the callback gets the error
        extension.configCustomFonts("{\"font_family\":\"myfont\"}", "onFonts");
        waitSeconds(0);
        script = shadowOf(web_view).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("(onFonts)(" + BrowserExtension.FONTS_CONFIG_ERROR + ","));
        assertEquals(-1, script.indexOf("@font-face"));
    }
}
