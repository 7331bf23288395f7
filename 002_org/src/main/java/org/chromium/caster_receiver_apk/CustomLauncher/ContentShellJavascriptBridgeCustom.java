/*
 * Exposes launcher functions to page JavaScript, and each method forwards to
 * SeldanixLauncherHelper. The page's callback name is passed along, or the helper's string result
 * is returned directly. Only setAppInstallingMsgListener uses a helper instance, and only when the
 * ThirdPartyHelper module of that type exists. The other calls go through static helper methods
 * with the bridge's context.
 */
package org.chromium.caster_receiver_apk.CustomLauncher;

import org.chromium.caster_receiver_apk.SubModule.ContentShellJavascriptBridge;
import org.chromium.content.browser.JavascriptInterface;

/**
 * JavaScript bridge for the launcher page; each method hands off to SeldanixLauncherHelper.
 */
public class ContentShellJavascriptBridgeCustom extends ContentShellJavascriptBridge {

    private static final String TAG = "ContentShellJavascriptBridgeCustom";

    public ContentShellJavascriptBridgeCustom(TvMainActivityCustom tvmain_activity) {
        super(tvmain_activity);
    }

    /*** 获取已经安装的应用列表 */
    @JavascriptInterface
    public String getInstalledApps(String callback) {
        return SeldanixLauncherHelper.getInstalledApps(mContext, callback);
    }

    /**
     * 设置应用安装完成监听器
     */
    @JavascriptInterface
    public void setAppInstallingMsgListener(String callback) {
        // If that module is not registered, the call does nothing and the callback is never
        // stored.
        if (mTvMainActivity.hasModule("ThirdPartyHelper", SeldanixLauncherHelper.class)) {
            mTvMainActivity.quickGet(SeldanixLauncherHelper.class).setAppInstallingMsgCallback(
                    callback);
        }
    }

    /** 设备和用户信息接口 */
    @JavascriptInterface
    public void updateDeviceAndUserInfo(String callback) {
        SeldanixLauncherHelper.updateDeviceAndUserInfo(mContext, callback);
    }

    /** 直接获取设备和用户信息接口 */
    @JavascriptInterface
    public String getDeviceAndUserInfo() {
        return SeldanixLauncherHelper.directGetDeviceAndUserInfo(mContext);
    }

}
