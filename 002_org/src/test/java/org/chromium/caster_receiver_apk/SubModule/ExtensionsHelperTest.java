/*
 * Checks that extensions passed in the launcher's start extras are loaded into the core, and that
 * the objects their register function returns become page objects. The list travels as one JSON
 * array string. Each entry gives a register class, a function name and a dex path. The first
 * entry's class cannot be found, so the test also shows that one failing entry is skipped without
 * stopping the rest.
 */
package org.chromium.caster_receiver_apk.SubModule;

import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Bundle;

import cn.seldanix.launcher.StartDriver;

import org.chromium.caster_receiver_apk.CoreStart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * Extensions the launcher starts the core with: each one's register function gives its page
 * objects, which the page then reaches; one that can't be loaded is left out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.DeviceSleep.class)
public class ExtensionsHelperTest {

    /**
     * A single shared instance. assertSame compares references, so the page object must be this
     * very object and not a copy or a wrapper.
     */
    static final Object sWeather = new Object();

    /** An extension's register class (found through the class loader's parent, as the booter's are). */
    public static class WeatherExtension {
        /**
         * Builds a new map on every call, keyed by the name the page uses to reach the object.
         */
        public static Map<String, Object> register(Context context) {
            Map<String, Object> objects = new HashMap<String, Object>();
            objects.put("jWeather", sWeather);
            return objects;
        }
    }

    @Test
    public void extensionsFromTheLauncherReachThePage() throws Exception {
        // The unloadable entry comes first, so the weather object is reached only if loading goes
        // on after that failure.
        JSONArray extensions = new JSONArray()
                .put(new JSONObject().put("ext_reg_class_name", "no.such.Extension")
                        .put("ext_reg_func_name", "register").put("ext_dex_path", "/nonexistent/none.dex"))
                .put(new JSONObject().put("ext_reg_class_name", WeatherExtension.class.getName())
                        .put("ext_reg_func_name", "register").put("ext_dex_path", "/nonexistent/weather.dex"));
        Bundle extras = new Bundle();
        extras.putString("extra.seldanix.sdk.extensions", extensions.toString());

        CoreStart core = CoreStart.start(extras);

        // jsObject looks the name up among the page objects the core registered at start.
        assertSame(sWeather, core.jsObject("jWeather"));
    }
}
