package com.seldanix.h5runtime;

import android.util.Log;

import java.util.HashMap;

/**
 * The runtime's module registry: one module per class name, found by the class it was put under.
 */
public class ModuleHub {
    private static final String TAG = "ModuleHub";

    private HashMap<String, Object> mModules = new HashMap<String, Object>();

    public void putModule(Object module) {
        putModule(module.getClass(), module);
    }

    public void putModule(Class<?> module_clazz, Object module) {
        Log.i(TAG, "putModule(): " + module_clazz.getName());
        mModules.put(module_clazz.getName(), module);
    }

    @SuppressWarnings("unchecked")
    public <T> T quickGet(Class<T> module_clazz) {
        Object module = mModules.get(module_clazz.getName());
        if (module == null) {
            Log.e(TAG, "quickGet(): no module " + module_clazz.getName());
        }
        return (T) module;
    }
}
