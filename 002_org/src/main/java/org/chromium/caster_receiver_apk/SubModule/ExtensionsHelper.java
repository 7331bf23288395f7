/*
 * Loads the extensions listed in the launching intent and later exposes their JavaScript objects
 * to the page. startExtension parses the list and loads each dex with its own class loader. It
 * calls the static register function with the Context and gathers the returned name-to-object map.
 * registerJavascript must run after that, once the content view proxy is available.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.Context;
import android.util.Log;

import cn.seldanix.logic_module.multiplets.LauncherConstantsDup;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extensions the launcher starts the core with (extra "extra.seldanix.sdk.extensions", a JSON
 * array of {ext_reg_class_name, ext_reg_func_name, ext_dex_path, ext_shared_lib_path}). Each one's
 * static register function takes the Context and gives back its JavaScript objects by name, which
 * are exposed to the page once the browser is ready.
 */
public class ExtensionsHelper {
    private static final String TAG = "ExtensionsHelper";
    private TvMainActivity mTvMainActivity;
    /**
     * Name-to-object map filled by startExtension. A later extension that returns the same name
     * replaces the earlier object.
     */
    private HashMap<String, Object> mJavascriptObjects = new HashMap<String, Object>();

    public ExtensionsHelper(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
    }

    public void startExtension() {
        String extensions = mTvMainActivity.getActualActivity().getIntent()
                .getStringExtra(LauncherConstantsDup.EXTRA_SELDANIX_SDK_EXTENSIONS);
        // No extra, or an empty one, means no extensions and nothing to register later.
        if (extensions == null || extensions.isEmpty()) {
            return;
        }
        Context context = mTvMainActivity.getActualActivity();
        try {
            JSONArray ext_array = new JSONArray(extensions);
            for (int idx = 0; idx < ext_array.length(); ++idx) {
                JSONObject ext = ext_array.getJSONObject(idx);
                String class_name = ext.getString(LauncherConstantsDup.ExtensionRegClassName);
                // Errors are caught for each extension, so a failing one is skipped. A malformed
                // list, or an entry without a class name, stops the remaining entries.
                try {
                    // Optimized dex goes to the app's code cache, and the native library path is
                    // null when absent. The parent loader is this class's, so extension code can
                    // also resolve the host's classes.
                    DexClassLoader loader = new DexClassLoader(
                            ext.getString(LauncherConstantsDup.ExtensionDexPath),
                            context.getCodeCacheDir().getAbsolutePath(),
                            ext.optString(LauncherConstantsDup.ExtensionSharedLibPath, null),
                            getClass().getClassLoader());
                    Method reg_func = loader.loadClass(class_name).getMethod(
                            ext.getString(LauncherConstantsDup.ExtensionRegFuncName), Context.class);
                    // The null receiver requires a static method taking just a Context. A result
                    // that is not a Map, or a non-String key, throws, and that extension is
                    // skipped.
                    Map<?, ?> js_objects = (Map<?, ?>) reg_func.invoke(null, context);
                    if (js_objects != null) {
                        for (Map.Entry<?, ?> entry : js_objects.entrySet()) {
                            mJavascriptObjects.put((String) entry.getKey(), entry.getValue());
                        }
                    }
                    Log.i(TAG, "startExtension(): started " + class_name);
                } catch (Exception e) {
                    Log.e(TAG, "startExtension(): can't start " + class_name + ": " + e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "startExtension(): bad extension list: " + extensions);
        }
    }

    public void registerJavascript() {
        // Reads the proxy from the activity, so this must run after the browser helper has put it
        // in.
        ContentViewProxy content_view_proxy = mTvMainActivity.quickGet(ContentViewProxy.class);
        for (Map.Entry<String, Object> entry : mJavascriptObjects.entrySet()) {
            content_view_proxy.addJavascriptInterface(entry.getValue(), entry.getKey());
        }
    }
}
