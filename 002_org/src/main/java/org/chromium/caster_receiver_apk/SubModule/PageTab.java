/*
 * Holds the state of one browser tab attached to a Shell: its start and current URL, title,
 * settings JSON, phone page setting, screenshot, key codes caught by page JavaScript, and whether
 * system JS has loaded. setCurrentUrl keeps the previous distinct URL so that setWebTitle can
 * compare the scheme-and-host prefix of both pages and send a browse user-log entry. Only the
 * system-JS flag is guarded by a lock.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.graphics.Bitmap;
import android.util.Log;

import cn.seldanix.base.PageUpdater;

import java.util.ArrayList;
import java.util.List;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content_shell.Shell;
import org.chromium.userlog.UserLog;

public class PageTab extends Shell.ShellExData {

    private static String TAG = "PageTab";

    private TvMainActivity mTvMainActivity;

    private String mTabName;
    private String mStartUrl;
    /**
     * Starts as about:blank, so the constructor's setCurrentUrl records about:blank as the
     * previous URL unless the start URL is about:blank itself.
     */
    private String mCurrentUrl = "about:blank";
    private String mPreviousUrl;
    private String mTabSettings = "{}";
    private String mWebsiteTitle = "NONE";
    private String mPhonePageSetting = null; // null means there is no setting

    private Bitmap mScreenShot = null;

    private final Object mIsSystemJsLoadedLock = new Object(); // to make sure any change is
                                                             // synchronize
    private boolean mIsSystemJsLoaded = false;
    private List<Integer> mJavascriptCatchedKey = new ArrayList<Integer>();

    public PageTab(TvMainActivity main_activity, String url, String tab_name, String tab_setting) {
        mTvMainActivity = main_activity;
        mTabName = tab_name;
        mStartUrl = url;
        mTabName = tab_name;
        mTabSettings = tab_setting;
        setCurrentUrl(url);
    }

    public String getTabName() {
        return mTabName;
    }

    public String getStartUrl() {
        return mStartUrl;
    }

    public String getUrl() {
        return mCurrentUrl;
    }

    public String getPhonePageSetting() {
        return mPhonePageSetting;
    }

    public String getSettings() {
        // A null setting is returned as an empty JSON object.
        return null == mTabSettings ? "{}" : mTabSettings;
    }

    public void resetSettings(String tab_setting) {
        mTabSettings = tab_setting;
    }

    public void setCurrentUrl(String url){
        // Objects.equals tolerates nulls, and repeating the same URL leaves mPreviousUrl
        // untouched, so it always holds an earlier, different URL.
        if (!java.util.Objects.equals(mCurrentUrl, url)) {
            Log.i(TAG, "setCurrentUrl(): tab_name=" + mTabName + " cur_url=" + url);
            mPreviousUrl = mCurrentUrl;
            mCurrentUrl = url;
        }
    }

    public void setWebTitle(String title) {
        mWebsiteTitle = title;
        if (!mCurrentUrl.startsWith("file://") // filter the local pages
                && !mCurrentUrl.contains(mTvMainActivity.getModule(
                        "BrowserHelper",
                        PageUpdater.class).getUrl())) {// filter out homepage
            int idx1 = mCurrentUrl.indexOf('/', 8);
            int idx2 = mPreviousUrl.indexOf('/', 8);
            String sub_str1 = "";
            String sub_str2 = "";
            // take the scheme and host part of both urls
            if (idx1 > 0 && idx1 < mCurrentUrl.length())
                sub_str1 = mCurrentUrl.substring(0, idx1);
            if (idx2 > 0 && idx2 < mPreviousUrl.length())
                sub_str2 = mPreviousUrl.substring(0, idx2);
            // report only when the site changed, or always for our own website
            if (sub_str1.equals(sub_str2) && !sub_str1.contains("www.vendor.example"))
                return;
            // Logs the current URL with the new title. It is reached only for non-local,
            // non-homepage pages whose prefix differs from the previous page's, or matches the one
            // listed host.
            UserLog.packUserLogMessage(UserLog.USER_ACTION_BROWSE_WEB, 0, mCurrentUrl, title, "",
                    true);
        }
    }

    public String getWebTitle() {
        return mWebsiteTitle;
    }

    /**
     * Returns the live list, so callers' changes alter this tab's keys.
     */
    public List<Integer> getCatchedKeyList() {
        return mJavascriptCatchedKey;
    }
    public void addJsCatchedKeyCode(int keyCode) {
        mJavascriptCatchedKey.add(keyCode);
    }
    public void clearAllJsCatchedKeyCode() {
        mJavascriptCatchedKey.clear();
    }

    public void setPhonePageSetting(String setting_string) {
        mPhonePageSetting = setting_string;
    }

    public void setScreenShot(Bitmap screen_shot) {
        mScreenShot = screen_shot;
    }

    public Bitmap getScreenShot() {
        return mScreenShot;
    }

    /**
     * The flag is one-way: nothing in this class clears it.
     */
    public void setSystemJsLoaded() {
        synchronized (mIsSystemJsLoadedLock) {
            mIsSystemJsLoaded = true;
        }
    }

    public boolean isSystemJsLoaded() {
        synchronized (mIsSystemJsLoadedLock) {
            return mIsSystemJsLoaded;
        }
    }


}
