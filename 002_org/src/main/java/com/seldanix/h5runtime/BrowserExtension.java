package com.seldanix.h5runtime;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the runtime adds to the browser for the page: remote debugging, and the page's own web
 * fonts.
 */
public class BrowserExtension {
    private static final String TAG = "BrowserExtension";

    public static final int FONTS_OK = 0;
    public static final int FONTS_CONFIG_ERROR = -1;

    private ModuleHub mModuleHub;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public BrowserExtension(Activity activity, ModuleHub module_hub) {
        mModuleHub = module_hub;
    }

    /*
     * The browser serves its own devtools front end once remote debugging is on, so turning it on
     * is what makes the devtools resources available.
     */
    public void downloadDevtoolsResources() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "downloadDevtoolsResources(): remote debugging on");
                WebView.setWebContentsDebuggingEnabled(true);
            }
        });
    }

    /*
     * config_json: {"font_family":"myfont","sources":[{"src":"<font url>"},{"font_style":"normal",
     * "font_weight":"normal","src":"<font url>","font_stretch":"normal"}]}: one @font-face per
     * source is added to the page. callback: a page function, called as callback(errcode, errstr),
     * errcode FONTS_OK or FONTS_CONFIG_ERROR.
     */
    public void configCustomFonts(String config_json, String callback) {
        String script;
        try {
            JSONObject config = new JSONObject(config_json);
            String family = config.getString("font_family");
            JSONArray sources = config.getJSONArray("sources");
            StringBuilder css = new StringBuilder();
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.getJSONObject(i);
                css.append("@font-face{font-family:").append(JSONObject.quote(family))
                        .append(";src:url(").append(JSONObject.quote(source.getString("src"))).append(")")
                        .append(";font-style:").append(source.optString("font_style", "normal"))
                        .append(";font-weight:").append(source.optString("font_weight", "normal"))
                        .append(";font-stretch:").append(source.optString("font_stretch", "normal"))
                        .append(";}\n");
            }
            script = "(function(){var s=document.createElement('style');s.textContent="
                    + JSONObject.quote(css.toString()) + ";document.head.appendChild(s);})();"
                    + "(" + callback + ")(" + FONTS_OK + ",'');";
        } catch (JSONException e) {
            Log.e(TAG, "configCustomFonts(): bad config " + config_json);
            script = "(" + callback + ")(" + FONTS_CONFIG_ERROR + "," + JSONObject.quote(e.getMessage()) + ");";
        }
        // the engine runs page script on the main thread
        mModuleHub.quickGet(ContentViewProxy.class).evaluateJavaScript(script);
    }
}
