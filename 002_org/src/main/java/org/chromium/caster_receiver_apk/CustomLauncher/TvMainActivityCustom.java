/*
 * Swaps in the custom helper set for the TV activity. initialHelpers registers each helper in
 * mModulesHelperMap under a fixed name and appends it to mMoudleHelperListInOrder, so list
 * position follows the order of the calls. doPreBrowserStart runs the static loadEarly hooks
 * before the browser starts. A tab switch re-points the BrowserHelper's URL listener at the new
 * tab.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import org.chromium.caster_receiver_apk.TvMainActivity;

public class TvMainActivityCustom extends TvMainActivity {

    @Override
    protected void initialHelpers() {
        // The name used with put is the key that later lookups use, such as "BrowserHelper" in
        // onBrowserTabSwitchEvent, so it must match exactly.
        mModulesHelperMap.put("BrowserHelper", new BrowserHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("BrowserHelper"));



        mModulesHelperMap.put("InputHelper", new InputHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("InputHelper"));

        mModulesHelperMap.put("UtilsHelper", new UtilsHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("UtilsHelper"));


        mModulesHelperMap.put("CastLinkerHelper", new CastLinkerHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("CastLinkerHelper"));

        mModulesHelperMap.put("UiHelper", new UiHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("UiHelper"));

        mModulesHelperMap.put("ThirdPartyHelper", new ThirdPartyHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("ThirdPartyHelper"));

        mModulesHelperMap.put("SoftwareUpdaterHelper", new SoftwareUpdaterHelperCustom(this));
        mMoudleHelperListInOrder.add(getHelper("SoftwareUpdaterHelper"));




    }

    @Override
    protected void doPreBrowserStart() {

        // The loadEarly calls run before any browser start, so the static state they build is
        // ready for the helpers' later browser callbacks.
        BaseHelperCustom.loadEarly(that);
        BrowserHelperCustom.loadEarly(that);
        UiHelperCustom.loadEarly(this);
        ThirdPartyHelperCustom.loadEarly(this);
        // Adds the remote-debugging-port switch with value 9555 to the runtime proxy while still
        // before browser start, so it is among the start-up switches.
        getRuntimeProxy().appendSwitchWithValue("remote-debugging-port", "9555");


    }

    @Override
    protected void exitSeldaNix(){
        super.exitSeldaNix();
    }

    /**
     * The cast assumes the "BrowserHelper" entry is a BrowserHelperCustom, which initialHelpers
     * puts there. The listener is re-registered on every switch with the new tab's name.
     */
    @Override
    protected void onBrowserTabSwitchEvent(String new_tab_name) {
        ((BrowserHelperCustom)mModulesHelperMap.get("BrowserHelper")).registerUrlChangeListener(new_tab_name);
    }

    /**
     * BaseHelper goes only into the map and never into the ordered list built in initialHelpers.
     */
    @Override
    protected void initBaseHelper() {
        mModulesHelperMap.put("BaseHelper", new BaseHelperCustom(this));
    }

}
