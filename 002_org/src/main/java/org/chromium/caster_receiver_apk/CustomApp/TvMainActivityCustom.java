/*
 * Activity that wires the custom helper set into the base activity's startup and lifecycle. It
 * fills the name-keyed helper map and the ordered helper list, and runs each helper's static early
 * loading before the browser starts. It reports page start and end to the statistics wrapper on
 * resume and pause. It forwards tab switches to the browser helper so that helper can watch URL
 * changes.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.os.Bundle;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class TvMainActivityCustom extends TvMainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // xiaomi statistics
        XiaomiStatistics.initialize(that);
    }

    @Override
    public void onResume() {
        super.onResume();
        XiaomiStatistics.recordPageStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        XiaomiStatistics.recordPageEnd();
    }

    @Override
    protected void initialHelpers() {

        // browser
        mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("BrowserHelper"));

        // input
        mModulesHelperMap.put("InputHelper", new InputHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("InputHelper"));

        // Utils
        mModulesHelperMap.put("UtilsHelper", new UtilsHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("UtilsHelper"));

        // cast linker
        mModulesHelperMap.put("CastLinkerHelper", new CastLinkerHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("CastLinkerHelper"));

        // ui
        mModulesHelperMap.put("UiHelper", new UiHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("UiHelper"));

        // third party
        mModulesHelperMap.put("ThirdPartyHelper", new ThirdPartyHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("ThirdPartyHelper"));

        // software update
        mModulesHelperMap.put("SoftwareUpdaterHelper", new SoftwareUpdaterHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("SoftwareUpdaterHelper"));
    }

    @Override
    protected void doPreBrowserStart() {
        BaseHelperCustom.loadEarly(that);
        BrowserHelperCustom.loadEarly(that);
        UiHelperCustom.loadEarly(this);
        ThirdPartyHelperCustom.loadEarly(this);
    }

    @Override
    protected void exitSeldaNix() {
        super.exitSeldaNix();

        finishAll();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onBrowserTabSwitchEvent(String new_tab_name) {
        ((BrowserHelperCustom)
            mModulesHelperMap.get("BrowserHelper")).
                registerUrlChangeListener(new_tab_name);
    }

    @Override
    protected void initBaseHelper() {
        // The base helper goes only into the map, not into the ordered list.
        mModulesHelperMap.put("BaseHelper", new BaseHelperCustom(this));
    }
}
