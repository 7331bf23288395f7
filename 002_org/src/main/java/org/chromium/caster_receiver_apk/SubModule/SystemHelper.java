/*
 * Gives the page's bridge the device name and one shared DiffUpdateTv. Constructing it also hands
 * a new LogicModuleInterfaceImp to LogicModuleInterfaceManager. The DiffUpdateTv is built lazily,
 * on the first getDiffUpdateTv call, from the same activity.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import cn.seldanix.process_utils.ReleaseTvConfig;

import com.talvadex.dynamicload.sample.docommon.LogicModuleInterfaceManager;

import org.chromium.caster_receiver_apk.LogicModuleInterfaceImp;
import org.chromium.caster_receiver_apk.TvMainActivity;

/**
 * The device and the launcher side for the page's bridge: the device name, and the launcher's
 * diff update (DiffUpdateTv), whose status messages come in through LogicModuleInterfaceImp.
 */
public class SystemHelper {
    private static final String TAG = "SystemHelper";
    private TvMainActivity mTvMainActivity;
    private DiffUpdateTv mDiffUpdateTv = null;

    public SystemHelper(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
        // the launcher posts its messages (3400: diff-update status) to this interface
        LogicModuleInterfaceManager.setInterface(new LogicModuleInterfaceImp());
    }

    /**
     * Synchronized so that two first calls on different threads still build only one instance;
     * every later call returns that same instance.
     */
    public synchronized DiffUpdateTv getDiffUpdateTv() {
        if (mDiffUpdateTv == null) {
            mDiffUpdateTv = new DiffUpdateTv(mTvMainActivity);
        }
        return mDiffUpdateTv;
    }

    // "brand-model" of the device, unless the config names this device otherwise
    @SuppressLint("DefaultLocale")
    public String getDeviceName() {
        String config_name = ReleaseTvConfig.getConfig(mTvMainActivity.getActualActivity()).mDeviceName;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        // A missing, empty or "unknown" brand or model falls back to the manufacturer or device
        // field respectively.
        if (brand == null || brand.isEmpty() || brand.equals("unknown"))
            brand = Build.MANUFACTURER;
        if (model == null || model.isEmpty() || model.equals("unknown"))
            model = Build.DEVICE;
        // Example: brand "abc" and model "x1" give "abc-x1". A config name "x1" is contained in
        // that, so the result stays "abc-x1". A config name "tv9" is not contained, so the result
        // becomes "tv9". A config name "unknown" never replaces the built name.
        String result = (brand + "-" + model).toLowerCase();
        if (!result.contains(config_name) && !config_name.equals("unknown"))
            result = config_name.toLowerCase();
        Log.d(TAG, "getDeviceName(): " + result);
        return result;
    }
}
