/*
 * Exposes a set of methods that the web page calls from JavaScript, and turns each call into work
 * on the app's own modules, which are looked up through the TvMainActivity passed to the
 * constructor. Calls may arrive off the main thread, so anything that touches views, activities or
 * dialogs is either posted as a Runnable or packed into a Message with a Bundle for
 * mMainThreadHandler. Messages are handled in handleMainThreadMessage, switching on the MSG_ID_
 * constants, so each sender and its case must agree on the Bundle keys. Calls with results (state,
 * versions, device info) are answered directly, mostly as JSON strings, and a few (saved state,
 * launch throttle, memory total, video history) keep per-instance fields.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.PageTabsManager;
import com.seldanix.h5runtime.input_module.H5KeyDispatcher;
import com.seldanix.h5runtime.input_module.JsCatchedKey;
import com.seldanix.h5runtime.tools.JsDialog;
import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.trans.gamelauncher.GameLauncher;
import com.transmension.mobile.MainActivity;

import java.io.UnsupportedEncodingException;

import org.chromium.caster_receiver_apk.CustomApp.MenuLayoutView;
import org.chromium.caster_receiver_apk.InputModule.KeyboardDispatcher;
import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.ApkUpdater;
import org.chromium.caster_receiver_apk.SubModule.AutoUpdater.AutoUpdater;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.CurrentVersion;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content.browser.VideoHistory;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge exposed to JavaScript (jContentShellJBridge); calls that touch the UI are forwarded
 * to the main thread through mMainThreadHandler. The work is done by the core's modules, looked
 * up through mTvMainActivity.
 */
public class ContentShellJavascriptBridge {
    private static final String TAG="ContentShellJavascriptBridge";
    protected TvMainActivity mTvMainActivity;
    protected Context mContext;
    protected Handler mMainThreadHandler;

    /**
     * Values of Message.what shared by the senders and the switch in handleMainThreadMessage; each
     * must stay unique, since a duplicate would send one call's Bundle to another's case.
     */
    private static final int MSG_ID_closeStartupScreen = 1;
    private static final int MSG_ID_shutdownActivity = 2;
    private static final int MSG_ID_changeIntroduceScreen = 4;
    private static final int MSG_ID_setDisplayDeviceId = 6;
    private static final int MSG_ID_updateBackForwardImageResource = 7;
    private static final int MSG_ID_updateWebPageTitle = 8;
    private static final int MSG_ID_disableMouseMode = 9;
    private static final int MSG_ID_startGame = 10;
    private static final int MSG_ID_hideTitlebar = 11;
    private static final int MSG_ID_showMenu = 12;
    private static final int MSG_ID_startNativeApp = 13;
    private static final int MSG_ID_startPay = 14;
    private static final int MSG_ID_startMoretvNativeApp = 15;


    /**
     * In-memory state handed to and from the page by PutSavedState and GetSavedState; it lives
     * only as long as this bridge object.
     */
    private String mJavaScriptSavedState = null;
    /**
     * Time in milliseconds of the last accepted startGame call; 0 means no game has been started
     * yet, which turns the throttle off.
     */
    private long mApkLaunchTime = 0;
    /**
     * Read once in the constructor; getMemoryTotal and the memoryHint check both divide it by 1024
     * twice before use.
     */
    private long mMemoryTotal = 0;

    private VideoHistory mVideoHistory;

    /**
     * The activity wrapper must be ready enough here to return its actual activity, which becomes
     * mContext for intents, toasts, system services and config lookups.
     */
    public ContentShellJavascriptBridge(TvMainActivity tv_main_activity) {
        mTvMainActivity = tv_main_activity;
        mContext = tv_main_activity.getActualActivity();

        // Bound to the main looper, so both posted Runnables and sent Messages run on the UI
        // thread whichever thread the page's call came in on.
        mMainThreadHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    handleMainThreadMessage(msg);
                };
            };
        mMemoryTotal = SystemInfo.getTotalMemory(mContext);
        mVideoHistory = new VideoHistory(mContext);
    }

    @JavascriptInterface
    public void PutSavedState(String state_need_save) {
        mJavaScriptSavedState = state_need_save;
    }

    /**
     * Returns the last string from PutSavedState, or the empty JSON object "{}" when nothing has
     * been stored, so the page can always parse the result.
     */
    @JavascriptInterface
    public String GetSavedState() {
        String result = "{}";
        if(mJavaScriptSavedState != null) {
            result = mJavaScriptSavedState;
        }
        return result;
    }

    /**
     * Exiting is left to the main thread, where the handler calls prepareToExit.
     */
    @JavascriptInterface
    public void shutdownActivity() {
        Message handler_msg = new Message();
        handler_msg.what = MSG_ID_shutdownActivity;
        mMainThreadHandler.sendMessage(handler_msg);
    }

    @JavascriptInterface
    public void changeIntroduceScreen(String change_to_type) {
	Log.e(TAG, "changeIntroduceScreen(): call to a deleted function");
    }

    /**
     * Only the value "gone" has an effect (hiding the introduce screen); any other value is logged
     * and ignored. The comparison is case-sensitive, so "GONE" is not accepted.
     */
    @JavascriptInterface
    public void setIntroduceScreenVisibility(final String visible_string) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                if(visible_string.equals("gone")) {
                    mTvMainActivity.getModule("UiHelper", StartupScreenControl.class).hideIntroduceScreen();
                }
                else {
                    Log.e(TAG, "setIntroduceScreenVisibility(): NO support besides GONE");
                }
            }
        });
    }

    /**
     * Both ids are carried in the Bundle under "tv_id" and "phone_id"; the main-thread case only
     * logs them.
     */
    @JavascriptInterface
    public void setDisplayDeviceId(String tv_id, String phone_id) {
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        handler_msg.what = MSG_ID_setDisplayDeviceId;
        data_obj.putString("tv_id", tv_id);
        data_obj.putString("phone_id", phone_id);
        handler_msg.setData(data_obj);
        mMainThreadHandler.sendMessage(handler_msg);
    }

    @JavascriptInterface
    public String getDeviceName() {
        return mTvMainActivity.getModule("UtilsHelper", SystemHelper.class).getDeviceName();
    }

    /**
     * The two flags travel under "can_back" and "can_forward" and reach the menu only if the
     * UiHelper module returns a MenuLayoutView.
     */
    @JavascriptInterface
    public void updateBackForwardImageResource(boolean can_back, boolean can_forward) {
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        handler_msg.what = MSG_ID_updateBackForwardImageResource;
        data_obj.putBoolean("can_back", can_back);
        data_obj.putBoolean("can_forward", can_forward);
        handler_msg.setData(data_obj);
        mMainThreadHandler.sendMessage(handler_msg);
    }

    /**
     * Defaults the charset to "UTF-8", which skips the GBK branch of the two-argument form.
     */
    @JavascriptInterface
    public void updateWebPageTitle(String title) {
        updateWebPageTitle(title, "UTF-8");
    }

    @JavascriptInterface
    public void updateWebPageTitle(String title, String char_set) {
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        String title_utf8 = title;
        // Only a charset equal to "gbk" in any letter case takes this branch; on
        // UnsupportedEncodingException the title is kept as it came in.
        if (char_set.toLowerCase().equals("gbk")) {
            try {
                title_utf8 = new String(title.getBytes("GBK"), "GBK");
            } catch(UnsupportedEncodingException e) {
                title_utf8 = title;
            }
        }
        handler_msg.what = MSG_ID_updateWebPageTitle;
        data_obj.putString("title", title_utf8);
        handler_msg.setData(data_obj);
        mMainThreadHandler.sendMessage(handler_msg);
    }

    /**
     * The flag is inverted on the main thread: disableMouseMode(true) ends up as
     * setMouseMode(false).
     */
    @JavascriptInterface
    public void disableMouseMode(boolean state) {
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        handler_msg.what = MSG_ID_disableMouseMode;
        data_obj.putBoolean("state", state);
        handler_msg.setData(data_obj);
        mMainThreadHandler.sendMessage(handler_msg);
    }

    @JavascriptInterface
    public void startGame(String game_param_json) {
        // Rejects a second launch within 5000 ms of the previous accepted one, e.g. calls at
        // t=10000 and t=13000 give 3000 < 5000, so the second is dropped with a log line.
        if(mApkLaunchTime != 0){
            if(System.currentTimeMillis() - mApkLaunchTime < 5000){
                Log.e(TAG,"forbidden relaunch so quick");
                return;
            }
        }
        // The time is stored before the JSON is parsed, so a call with invalid JSON still starts a
        // new 5-second window.
        mApkLaunchTime = System.currentTimeMillis();
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        try{
            // Parsing and re-serialising checks that the string is a JSON object; the main-thread
            // case parses it again from the "game_param" key.
            data_obj.putString("game_param", new JSONObject(game_param_json).toString());
            handler_msg.setData(data_obj);
        }
        catch(JSONException e) {
            Log.e(TAG, "startGame(): JSON error");
            return;
        }
        handler_msg.what = MSG_ID_startGame;
        mMainThreadHandler.sendMessage(handler_msg);
    }

    /**
     * Needs "link_data", "ReturnMode" and "controller" in the JSON; a missing one throws
     * JSONException and nothing is sent. The controller value is stored under the different key
     * "controllerUrl".
     */
    @JavascriptInterface
    public void startMoretvNativeApp(String param) {
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        try{
            JSONObject json = new JSONObject(param);
            data_obj.putString("link_data",json.getString("link_data"));
            data_obj.putInt("ReturnMode", json.getInt("ReturnMode"));
            data_obj.putString("controllerUrl",json.getString("controller"));
            // memoryHint defaults to 600 and is compared on the main thread with the memory total
            // after two divisions by 1024.
            if(json.has("memoryHint")){
                data_obj.putInt("memoryHint", json.getInt("memoryHint"));
            }else {
                data_obj.putInt("memoryHint", 600);
            }
            // Logged as a selection before the launch is tried, so this entry is written even if
            // the app later turns out not to be installed.
            UserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV,
                0, json.getString("link_data"),"selected","",true);
            handler_msg.setData(data_obj);
        }
        catch(JSONException e) {
            Log.e(TAG, "startMoretvNativeApp(): JSON error");
            return;
        }

        handler_msg.what = MSG_ID_startMoretvNativeApp;
        mMainThreadHandler.sendMessage(handler_msg);
    }

    /**
     * Runs on the calling thread, not the main thread; "appID", "cny" and "goodsDesc" are all
     * required, and a missing key only logs an error.
     */
    @JavascriptInterface
    public void startPay(String pay_param_json) {
        try{
            JSONObject json = new JSONObject(pay_param_json);
            mTvMainActivity.getModule("UtilsHelper", PaymentHelper.class).startPay(
                    json.getString("appID"), json.getString("cny"), json.getString("goodsDesc"));
        }
        catch(JSONException e) {
            Log.e(TAG, "startPay(): JSON error");
            return;
        }
    }

    @JavascriptInterface
    public boolean isPhoneConnected() {
        return mTvMainActivity.quickGet(SeldaNixTvBridgeClient.class).isPhoneConnected();
    }

    /**
     * Requires "packageName", "param" and "activity". On a parse error the message is still sent,
     * carrying whatever keys were put before the failing getString.
     */
    @JavascriptInterface
    public void startNativeApp(String json_str) {
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        try{
            JSONObject json = new JSONObject(json_str);
            data_obj.putString("packageName", json.getString("packageName"));
            data_obj.putString("param",json.getString("param"));
            data_obj.putString("activity",json.getString("activity"));

            handler_msg.setData(data_obj);
        }
        catch(JSONException e) {
            Log.e(TAG, "dbg: startNativeApp(): JSON error,packageName=" + data_obj.getString("packageName") 
                   + ",activity=" + data_obj.getString("activity")
                   + ",param=" + data_obj.getString("param"));
            handler_msg.setData(data_obj);
        }
        handler_msg.what = MSG_ID_startNativeApp;
        mMainThreadHandler.sendMessage(handler_msg);
    }

    /**
     * Asks the input method manager to show the soft keyboard for the web view returned by the
     * ContentViewProxy module.
     */
    @JavascriptInterface
    public void showIME() {
        Log.d(TAG, "dbg: show IME for HTML input box");
        InputMethodManager imm =
            (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mTvMainActivity.quickGet(ContentViewProxy.class).getWebView(), 0);
    }

    /**
     * Hides the keyboard using the web view's window token; the flags value 0 asks for no special
     * hide behaviour.
     */
    @JavascriptInterface
    public void hideIME() {
        InputMethodManager imm =
            (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTvMainActivity.quickGet(ContentViewProxy.class).getWebView().getWindowToken(), 0);
    }

    /**
     * The user-log entry is written on the calling thread; only the toast is posted, because
     * toasts need the main thread here.
     */
    @JavascriptInterface
    public void addUserCollectedWebSite(String url, String title) {
        UserLog.packUserLogMessage(UserLog.USER_ACTION_COLLECT_FAVORITE, 0, url, title, "", true);
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(mContext, R.string.site_collected, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void showMenu() {
        Message handler_msg = new Message();
        handler_msg.what = MSG_ID_showMenu;
        mMainThreadHandler.sendMessage(handler_msg);
    }

    @JavascriptInterface
    public String getProductionMode() {
        //"official" or "test"
        return ReleaseTvConfig.getConfig(mContext).mProductionMode;
    }

    /**
     * Looks up the homepage URL from the BrowserHelper QHomePageUpdater module on the calling
     * thread; backToHomepage and backToHomePage both reuse it.
     */
    @JavascriptInterface
    public String getHomePageUrl() {
        return mTvMainActivity.getModule("BrowserHelper", QHomePageUpdater.class).getUrl();
    }

    @JavascriptInterface
    public void hideTitlebar(boolean flag) {
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        handler_msg.what = MSG_ID_hideTitlebar;
        data_obj.putBoolean("flag", flag);
        handler_msg.setData(data_obj);
        mMainThreadHandler.sendMessage(handler_msg);
    }

    @JavascriptInterface
    public boolean isTitleBarHide() {
        // this generation has no title bar
        return true;
    }

    /**
     * The lock is applied on the main thread through the H5KeyDispatcher in the runtime's module
     * hub.
     */
    @JavascriptInterface
    public void lockKeyboard(final boolean to_lock) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mTvMainActivity.getRuntimeProxy().getModuleHub().quickGet(H5KeyDispatcher.class).lockKeyboard(to_lock);
            }
        });
    }

    @JavascriptInterface
    public String getAndroidId() {
    return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Converts the stored total by dividing by 1024 * 1024, e.g. a stored 2147483648 gives 2048.
     */
    @JavascriptInterface
    public long getMemoryTotal() {
        return mMemoryTotal / (1024 * 1024);
    }

    @JavascriptInterface
    public void moveFocusToTitleBar() {
        Log.w(TAG, "moveFocusToTitleBar(): this generation has no title bar");
    }

    /**
     * Returns {"version_code":..,"version_name":..} from CurrentVersion, or "{}" if the JSON
     * cannot be built.
     */
    @JavascriptInterface
    public String getAppVersionString() {
        String result = "{}";
        try {
            JSONObject version_json_obj = new JSONObject();
            version_json_obj.put("version_code", CurrentVersion.getVerCode(mContext));
            version_json_obj.put("version_name", CurrentVersion.getVerName(mContext));
            result = version_json_obj.toString();
        }
        catch(JSONException e) {
            Log.e(TAG, "getAppVersionString JSON error");
            result = "{}";
        }
        return result;
    }

    /**
     * Returns MODEL (the config's real device name), SDK_INT, VERSION and BOARD as one JSON
     * string, or "{}" on a JSON error.
     */
    @JavascriptInterface
    public String getDeviceInfo () {
        String result = "{}";
        try{
            JSONObject version_json_obj = new JSONObject();
            version_json_obj.put("MODEL", ReleaseTvConfig.getRealDeviceName(mContext));
            version_json_obj.put("SDK_INT", Build.VERSION.SDK_INT);
            version_json_obj.put("VERSION", Build.VERSION.RELEASE);
            version_json_obj.put("BOARD", Build.BOARD);
            result = version_json_obj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "getDeviceInfo JSON error");
            result = "{}";
        }
        return result;
    }

    /**
     * Passes a null settings string, so the navigation falls back to whatever defaults it uses for
     * a new tab.
     */
    @JavascriptInterface
    public void startUrlInNewTab(final String target_url) {
        startUrlInNewTab(target_url, null);
    }

    @JavascriptInterface
    public void startUrlInNewTab(final String target_url, final String setting_json) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                // A garbage collection is requested on the main thread right before the new tab is
                // opened.
                System.gc();
                mTvMainActivity.getRuntimeProxy().getNavigation().navToUrlInNewTab(target_url, setting_json);
            }
        });
    }

    /**
     * Reads the homepage URL on the calling thread and opens it with no settings, unlike
     * backToHomePage, which passes fixed settings.
     */
    @JavascriptInterface
    public void backToHomepage() {
        startUrlInNewTab(getHomePageUrl());
    }

    /**
     * Uses no extra update folder and the DIRECT_CONSOLE_RESULT callback, so the result goes to
     * the console rather than to a page function.
     */
    @JavascriptInterface
    public void softwareUpdate() {
        softwareUpdate(null, QHomePageUpdater.DIRECT_CONSOLE_RESULT);
    }

    // the homepage update; callback_js_func('success') or callback_js_func('error', code, 'desc')
    @JavascriptInterface
    public void softwareUpdate(final String other_update_folder, final String callback_js_func) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mTvMainActivity.getModule("BrowserHelper", QHomePageUpdater.class)
                        .softwareUpdate(other_update_folder, callback_js_func);
            }
        });
    }

    @JavascriptInterface
    public String getNewVersionInfo() {
        String result = "{}";
        // the APK update's newer version, once downloaded and ready to install
        ApkUpdater apk_updater = AutoUpdater.getInstance(ApkUpdater.class);
        // Only the two ready states give real version data; any other status, such as one still
        // downloading, reports valid:false.
        AutoUpdater.UpdateStatus status = apk_updater.getUpdateStatus();
        try {
            JSONObject new_version_json_obj = new JSONObject();
            if (status == AutoUpdater.UpdateStatus.STATUS_ReadyForUpdate
                    || status == AutoUpdater.UpdateStatus.STATUS_ReadyAtPrevTime) {
                // getNewVersion is read as a two-element array, with the code at index 0 and the
                // name at index 1.
                String[] new_version = apk_updater.getNewVersion();
                new_version_json_obj.put("version_code", new_version[0]);
                new_version_json_obj.put("version_name", new_version[1]);
                new_version_json_obj.put("valid", true);
            }
            else {
                // Placeholder values when no update is ready; the page should check "valid" before
                // using the version fields.
                new_version_json_obj.put("version_code", "0.0.0");
                new_version_json_obj.put("version_name", 0);
                new_version_json_obj.put("valid", false);
            }
            result = new_version_json_obj.toString();
        }
        catch(JSONException e) {
            Log.e(TAG, "getNewVersionInfo JSON error");
            result = "{}";
        }
        return result;
    }

    /**
     * The float duration is passed straight into the user-log record with the page's URL, title
     * and content.
     */
    @JavascriptInterface
    public void reportJSUserLog(String web_url, String web_title, String content, float duration) {
        UserLog.packUserLogMessage(UserLog.USER_ACTION_REPORT_JS_LOG, duration, web_url, web_title, content, true);
    }
    //used for playing video by AdotSdk
    @JavascriptInterface
    public void playVideoByADotSdk(String web_url){
        Intent i = new Intent();
        i.setPackage(mContext.getPackageName());
        i.setAction("com.rockitv.action.PLAY_VIDEO_START_WITHSDK");
        i.putExtra("url", web_url);
        i.putExtra("failAction", "com.rockitv.parsevideo_fail");
        mContext.sendBroadcast(i);
    }
    /**
     * The buffering circle is posted to the main thread, while the broadcast is sent at once on
     * the calling thread, so the broadcast may go out before the circle is shown.
     */
    @JavascriptInterface
    public void playAdotVideo(String video_url) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                CircleAnimView circle = mTvMainActivity.getModule("UiHelper", CircleAnimView.class);
                circle.setVideoBufferingCircleStatus(true);
                circle.showCircleAnimView();
            }
        });
        playVideoByADotSdk(video_url);
    }

    @JavascriptInterface
    public String allowAdotSdk() {
        if(ReleaseTvConfig.getConfig(mContext).mDeviceName.equalsIgnoreCase("unknown")
                && false) {
            return "yes";
        }
        return "yes";
    }

    /**
     * Hides the buffering circle and hands focus back to the iframe, on the main thread.
     */
    @JavascriptInterface
    public void onHideRemoteVideo() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                hideBufferingCircle();
            }
        });
    }

    /**
     * Besides hiding the circle, a reason of "end" or "error" is logged as playEnd or playError;
     * any other reason is only written to the debug log.
     */
    @JavascriptInterface
    public void onHideMoretvVideo(final String reason) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                Log.d(TAG, "moretv quit reason=" + reason);
                hideBufferingCircle();
                if (reason.equals("end")) {
                    UserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV, 0, "moretv", "status", "playEnd", true);
                } else if (reason.equals("error")) {
                    UserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV, 0, "moretv", "status", "playError", true);
                }
            }
        });
    }

    /**
     * Moves focus to the iframe and logs playStart, both on the main thread.
     */
    @JavascriptInterface
    public void onPlayMoretvVideo() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mTvMainActivity.getModule("UtilsHelper", SystemJsDelegate.class).requestFocusOnIframe();
                UserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV, 0, "moretv", "status", "playStart", true);
            }
        });
    }

    @JavascriptInterface
    public void onBufferedMoretvVideo() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mTvMainActivity.getModule("UtilsHelper", SystemJsDelegate.class).requestFocusOnIframe();
            }
        });
    }

    /**
     * Marks the circle as buffering before showing it; hideBufferingCircle reverses both steps in
     * the opposite order.
     */
    @JavascriptInterface
    public void onStartBufferVideo() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                CircleAnimView circle = mTvMainActivity.getModule("UiHelper", CircleAnimView.class);
                circle.setVideoBufferingCircleStatus(true);
                circle.showCircleAnimView();
            }
        });
    }

    /**
     * Only a positive currentTime posts work, and the circle is hidden only if it is still
     * visible, so progress reports arriving every few seconds don't repeat the hide or the iframe
     * focus request.
     */
    @JavascriptInterface
    public void reportMoretvVideoStatus(final int duration, final int currentTime) {
        if (currentTime > 0) {
            mMainThreadHandler.post(new Runnable() {
                public void run() {
                    if (mTvMainActivity.getModule("UiHelper", CircleAnimView.class).isVisible()) {
                        hideBufferingCircle();
                    }
                }
            });
        }
    }

    /**
     * Runs on the calling thread and simply forwards the flag to the DownloadManager module.
     */
    @JavascriptInterface
    public void setDownloadNotify(final boolean enable) {
        mTvMainActivity.quickGet(DownloadManager.class).setDownloadNotify(enable);
    }

    @JavascriptInterface
    public String getAppConfigJSON() {
        return ReleaseTvConfig.getConfig(mContext).getConfigJSONString();
    }

    /**
     * Returns nothing to the caller; it runs a script in the page that calls back into the page's
     * own AppContextReciever object.
     */
    @JavascriptInterface
    public void getTopWindow() {
        mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript("AppContextReciever.setTopWindowToIframe()");
    }

    /**
     * Every shorter overload passes null for the fields it lacks, so the six-argument form is the
     * only one that posts the dialog.
     */
    @JavascriptInterface
    public void showSelectDialog(final String title, final String content, final String btn_type) {
        showSelectDialog(title, content, null, btn_type, null, null);
    }

    @JavascriptInterface
    public void showSelectDialog(final String title, final String content, final String btn_type,
                                 final String positive_str, final String negative_str) {
        showSelectDialog(title, content, null, btn_type, positive_str, negative_str);
    }

    @JavascriptInterface
    public void showSelectDialog(final String title, final String content, final String detail_scroll_content, final String btn_type) {
        showSelectDialog(title, content, detail_scroll_content, btn_type, null, null);
    }

    @JavascriptInterface
    public void showSelectDialog(final String title, final String content,
                                 final String detail_scroll_content, final String btn_type,
                                 final String positive_str, final String negative_str) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mTvMainActivity.getRuntimeProxy().getModuleHub().quickGet(JsDialog.class).showSelectDialog(title, content, detail_scroll_content,
                                                      btn_type, positive_str, negative_str);
            }
        });
    }

    /**
     * Registers the key code with the JsCatchedKey module on the main thread, so later presses of
     * that key can be held for the page.
     */
    @JavascriptInterface
    public void addJsCatchedKeyCode(final int keycode) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                Log.d(TAG, "addJsCatchedKeyCode(): keycode=" + keycode);
                mTvMainActivity.getRuntimeProxy().getModuleHub().quickGet(JsCatchedKey.class).addJsCatchedKeyCode(keycode);
            }
        });
    }

    /**
     * The page passes the key code first, but KeyEvent's constructor takes the action first, so
     * the arguments are swapped when the event is built.
     */
    @JavascriptInterface
    public void passthroughCatchedKeyCode(final int keycode, final int keyaction) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                Log.d(TAG, "passthroughCatchedKeyCode(): keycode=" + keycode + " keyaction=" + keyaction);
                KeyEvent event = new KeyEvent(keyaction, keycode);
                mTvMainActivity.getRuntimeProxy().getModuleHub().quickGet(JsCatchedKey.class).onJsPassthroughCatchedKeyCode(event);
            }
        });
    }

    /**
     * Forwards to the SeldaNixTvBridgeClient on the calling thread, unlike the intro test calls,
     * which are posted to the main thread.
     */
    @JavascriptInterface
    public void testShowWebView(String testing_url) {
        mTvMainActivity.quickGet(SeldaNixTvBridgeClient.class).showWebView(testing_url);
    }

    @JavascriptInterface
    public void testDestroyWebView() {
        mTvMainActivity.quickGet(SeldaNixTvBridgeClient.class).destroyWebView(null);
    }

    @JavascriptInterface
    public void testShowIntroduce() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mTvMainActivity.quickGet(SeldaNixTvBridgeClient.class).showPhoneIntroduce();
            }
        });
    }

    @JavascriptInterface
    public void testHideIntroduce() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mTvMainActivity.quickGet(SeldaNixTvBridgeClient.class).hidePhoneIntroduce();
            }
        });
    }

    @JavascriptInterface
    public boolean hasAddressBar() {
        return ReleaseTvConfig.getConfig(mContext).mNeedsAddressBar;
    }

    /**
     * Differs from backToHomepage: the homepage URL is read on the main thread and the tab opens
     * with full-screen mode off and mouse mode disabled.
     */
    @JavascriptInterface
    public void backToHomePage() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mTvMainActivity.getRuntimeProxy().getNavigation().navToUrlInNewTab(getHomePageUrl(),
                        "{\"full_screen_mode\":false,\"disable_mouse_mode\":true}");
            }
        });
    }

    /**
     * The video history methods all forward to the VideoHistory created in the constructor and run
     * on the calling thread.
     */
    @JavascriptInterface
    public void recordPlayedVideo(String json_video_info) {
        mVideoHistory.savePlayedVideo(json_video_info);
    }

    @JavascriptInterface
    public String getVideoHistoryList() {
        return mVideoHistory.getAllVideoList();
    }

    @JavascriptInterface
    public void emptyVideoHistoryList() {
        mVideoHistory.emptyVideoHistoryList();
    }

    @JavascriptInterface
    public void removeItem(String sid) {
        mVideoHistory.removeItem(sid);
    }

    /**
     * Each key is sent as a full press, DOWN then UP, through the KeyboardDispatcher, so receivers
     * that act on release still see it.
     */
    @JavascriptInterface
    public void simulateKeyEvent(int key) {
        KeyboardDispatcher keyboard = mTvMainActivity.quickGet(KeyboardDispatcher.class);
        KeyEvent kevt_down = new KeyEvent(KeyEvent.ACTION_DOWN, key);
        keyboard.simulateKeyEvent(kevt_down);
        KeyEvent kevt_up = new KeyEvent(KeyEvent.ACTION_UP, key);
        keyboard.simulateKeyEvent(kevt_up);
    }

    // The page's location request: js_func('<location>') once the location is known
    @JavascriptInterface
    public void requestLocation(String js_func) {
        // Stores the JavaScript function name as a listener; the location arrives later through
        // it, not as a return value.
        mTvMainActivity.getModule("UtilsHelper", BaiduLocHelper.class).addJSListener(js_func);
    }

    // moretv video URL: callback('<url>'), or callback_err() when it can't be parsed
    @JavascriptInterface
    public void parseMoretvVideo(String url, boolean need_crack, String callback, String callback_err) {
        mTvMainActivity.quickGet(MoreTvHelper.class).parseVideo2(url, need_crack, callback, callback_err);
    }

    // moretv video details: callback('<result json>'), or callback_err()
    @JavascriptInterface
    public void parseMoretvVideoInfo(String url, boolean need_crack, String callback, String callback_err) {
        mTvMainActivity.quickGet(MoreTvHelper.class).parseVideoInfo2(url, need_crack, callback, callback_err);
    }

    // where the page shows moretv, so that MENU and BACK go there
    @JavascriptInterface
    public void setMoretvActiveStatus(boolean in_moretv_iframe, boolean in_main_iframe) {
        mTvMainActivity.quickGet(MoreTvHelper.class).setMoretvActiveStatus(in_moretv_iframe, in_main_iframe);
    }

    @JavascriptInterface
    public void requestMoretvExiting() {
        mTvMainActivity.quickGet(MoreTvHelper.class).requestExiting();
    }

    // SeldaNix parser: callback(<result json>), or callback_err(<result json>)
    @JavascriptInterface
    public void parseVideo(String url, boolean need_crack, String callback, String callback_err) {
        mTvMainActivity.quickGet(SeldanixParserHelper.class).parseVideo(url, need_crack, callback, callback_err);
    }

    /**
     * The three update calls share one path: SystemHelper, then its diff-update object, which
     * holds the settings and returns the result.
     */
    @JavascriptInterface
    public String setDiffUpdateSelfDebug(String self_debug_url, String self_debug_path) {
        return mTvMainActivity.getModule("UtilsHelper", SystemHelper.class).getDiffUpdateTv()
                .setDiffUpdateSelfDebug(self_debug_url, self_debug_path);
    }

    @JavascriptInterface
    public void setDiffUpdateInterval(int minute) {
        mTvMainActivity.getModule("UtilsHelper", SystemHelper.class).getDiffUpdateTv()
                .setDiffUpdateInterval(minute);
    }

    @JavascriptInterface
    public int startDiffUpdateManual() {
        return mTvMainActivity.getModule("UtilsHelper", SystemHelper.class).getDiffUpdateTv()
                .startDiffUpdateManual();
    }

    /**
     * Clears the buffering status, hides the circle and returns focus to the iframe; it touches
     * views, so callers run it from Runnables on the main thread.
     */
    private void hideBufferingCircle() {
        CircleAnimView circle = mTvMainActivity.getModule("UiHelper", CircleAnimView.class);
        circle.setVideoBufferingCircleStatus(false);
        circle.hideCircleAnimView();
        mTvMainActivity.getModule("UtilsHelper", SystemJsDelegate.class).requestFocusOnIframe();
    }

    // a game that is an APK to get first: the browser's download (jDownloadManager) fetches it
    private void downloadGame(JSONObject game_param) throws JSONException {
        // Builds the URL from the configured game base plus the package name, e.g. base +
        // "com.ci123.demo" + ".apk"; the same URL is passed as both of the first two download
        // arguments.
        String download_url = ReleaseTvConfig.getConfig(mContext).mGameDownloadUrl
                + game_param.getString("packageName") + ".apk";
        mTvMainActivity.quickGet(DownloadManager.class).downloadFile(download_url, download_url,
                game_param.getString("packageName") + ".apk", "application/vnd.android.package-archive", -1);
    }

    /**
     * Runs only on the main thread via mMainThreadHandler; peekData is used because every case
     * that reads data has a Bundle set by its sender.
     */
    private void handleMainThreadMessage(Message handler_msg) {
        switch(handler_msg.what) {
        case MSG_ID_shutdownActivity:
            mTvMainActivity.prepareToExit();
            break;
        case MSG_ID_setDisplayDeviceId:
            {
            	Bundle data_obj = handler_msg.peekData();
            	Log.i(TAG, "device ids: tv=" + data_obj.getString("tv_id") + " phone=" + data_obj.getString("phone_id"));
            }
            break;
        case MSG_ID_updateBackForwardImageResource:
            {
            	Bundle data_obj = handler_msg.peekData();
            	MenuLayoutView menu = mTvMainActivity.getModule("UiHelper", MenuLayoutView.class);
            	// The UiHelper module may not supply a menu, so the update is skipped rather than
            	// failing.
            	if (menu != null) {
            	    menu.updateBackForwardImageResource(data_obj.getBoolean("can_back"), data_obj.getBoolean("can_forward"));
            	}
            }
            break;
        case MSG_ID_updateWebPageTitle:
            {
                Bundle data_obj = handler_msg.peekData();
                // The title always goes to the tab that is active when the message is handled,
                // which may differ from the one active when the page called.
                mTvMainActivity.getRuntimeProxy().getModuleHub().quickGet(PageTabsManager.class).getActiveTab()
                        .setWebTitle(data_obj.getString("title"));
            }
            break;
        case MSG_ID_disableMouseMode:
            {
                Bundle data_obj = handler_msg.peekData();
                mTvMainActivity.getRuntimeProxy().getModuleHub().quickGet(H5KeyDispatcher.class)
                        .setMouseMode(!data_obj.getBoolean("state"));
            }
            break;
        case MSG_ID_startGame:
            {
                Bundle data_obj = handler_msg.peekData();
                Log.i(TAG, "MSG_ID_startGame game_param="+data_obj.getString("game_param"));
                try{
                    // The bundle holds the JSON re-serialised by startGame; the app's version name
                    // is added before the JSON is passed on to any launched activity.
                    JSONObject json = new JSONObject(data_obj.getString("game_param"));
                    // add seldanix version to json param.
                    json.put("seldanixVersion", CurrentVersion.getVerName(mContext));
                    // A package starting with "com.ci123." or "com.youjoy.strugglelandlord", or
                    // gametype "3", is downloaded first. This test is separate from the launch
                    // tests below, so a gametype "3" game named "com.trans.x" is both downloaded
                    // and launched.
                    if(json.getString("packageName").indexOf("com.ci123.") == 0 ||
                        json.getString("packageName").indexOf("com.youjoy.strugglelandlord") == 0||
                        ((json.has("gametype") && "3".equals(json.getString("gametype"))))){
                        downloadGame(json);
                    }
                    // "com.trans.runcool" or gametype "2" goes to MainActivity; otherwise a
                    // "com.trans." prefix or gametype "1" goes to GameLauncher. For example,
                    // "com.trans.foo" with no gametype reaches GameLauncher.
                    if(json.getString("packageName").equals("com.trans.runcool") || 
                        (json.has("gametype") && "2".equals(json.getString("gametype"))))

                    {
                        Intent intent=new Intent(mContext, MainActivity.class);
                        intent.putExtra("game_param", json.toString());
                        // controllerUrl, packageName and gameName must all be present; a missing
                        // one throws before indicateSwitchToGameActivity and startActivity, and
                        // the catch below only logs it.
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_GAME,
                            0,json.getString("controllerUrl"),json.getString("packageName"),json.getString("gameName"),true);
                        // The activity is told about the game switch before the game activity is
                        // started.
                        mTvMainActivity.indicateSwitchToGameActivity();
                        mContext.startActivity(intent);
                    } else {
                        if(json.getString("packageName").indexOf("com.trans.") == 0 ||
                            (json.has("gametype") && "1".equals(json.getString("gametype")))){
                            Intent intent=new Intent(mContext, GameLauncher.class);
                            intent.putExtra("game_param", json.toString());
                            UserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_GAME,
                                    0,json.getString("controllerUrl"),json.getString("packageName"),json.getString("gameName"),true);
                            mTvMainActivity.indicateSwitchToGameActivity();
                            mContext.startActivity(intent);
                        }
                        // Gametype "4" is downloaded only when neither launch branch in this
                        // else-block applied through the "2" test; it is checked after the
                        // GameLauncher test.
                        if(json.has("gametype") && "4".equals(json.getString("gametype"))){
                            downloadGame(json);
                        }
                    }
                }
                catch(JSONException e) {
                    Log.e(TAG, "startgame json process error" + e.getMessage());
            	}
            }
            break;

        // The Bundle is read but unused; this case only logs.
        case MSG_ID_hideTitlebar:
            {
                Bundle data_obj = handler_msg.peekData();
                Log.w(TAG, "hideTitlebar(): this generation has no title bar");
            }
            break;

        case MSG_ID_showMenu:
            {
                MenuLayoutView menu = mTvMainActivity.getModule("UiHelper", MenuLayoutView.class);
                if (menu != null) {
                    menu.troggleMenu();
                }
            }
            break;
        case MSG_ID_startNativeApp:
            {
                Intent intent = new Intent();
                Bundle data_obj = handler_msg.peekData();
                String activity = data_obj.getString("activity");
                Log.d(TAG, "dbg:startNativeApp,package=" + data_obj.getString("packageName"));
                // With an activity name, an explicit component in the named package is started in
                // a new task; with none, the package's launcher intent is used instead.
                if (activity != null && !activity.isEmpty()) { //已知待启动的activity
                    Log.d(TAG, "dbg:startNativeApp,activityName=" + activity);
                    ComponentName comp = new ComponentName(data_obj.getString("packageName"), activity);
                    intent.setComponent(comp);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else { //不知道待启动的activity,启动主入口
                    // getLaunchIntentForPackage returns null when the package has no launchable
                    // entry, which leads to the error log below.
                    intent = mContext.getPackageManager().getLaunchIntentForPackage(data_obj.getString("packageName")); 
                }
                if (intent != null) {
                    // The "param" string is added to whichever intent was built; a missing
                    // activity in the target package is caught and logged.
                    intent.putExtra("param",data_obj.getString("param"));      
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "dbg: no activity " + intent.getComponent() + " to start");
                    }
                } else {
                    Log.e(TAG, "dbg: can't start activity for " + data_obj.getString("packageName")
                          + " due to intent creating failure, please check if it exits");
                }
            }
            break;
        case MSG_ID_startMoretvNativeApp:
            {
                String moretv_download_url = ReleaseTvConfig.getConfig(mContext).mMoretvDownloadUrl;
                // If the package is not installed, the download is logged and the current page is
                // sent to the configured download URL; the break leaves the case without
                // launching.
                if(!mTvMainActivity.quickGet(SeldanixPackageManager.class).isPackageInstalled("com.quadarix.android")){
                    Log.i(TAG, "dbg:moretv is not installed");
                    UserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV,
                        0,moretv_download_url,"download","",true);
                    // point the current page at the apk download url: the browser downloads it
                    mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                        "window.location.href='" + moretv_download_url + "'");
                    break;
                }
                Bundle data_obj = handler_msg.peekData();
                Log.i(TAG, "start moretv app: link_data="+data_obj.getString("link_data"));
                // Same units as getMemoryTotal: with a stored total giving 2048 and the default
                // hint 600, 2048 > 600, so the activity is kept alive while paused.
                if (mMemoryTotal/1024/1024 > data_obj.getInt("memoryHint"))
                    mTvMainActivity.keepAliveWhenPaused();
                UserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV,
                    0,data_obj.getString("link_data"),"launch","",true);
                // The controller URL is handed to the activity before the external app is
                // launched.
                mTvMainActivity.startingMoretv(data_obj.getString("controllerUrl"));
                PackageInfo pInfo = null;
                try
                {
                    // If the package lookup fails, pInfo stays null, which leads to the older
                    // launch path below.
                    pInfo = mContext.getPackageManager().getPackageInfo("com.quadarix.android", 0);
                } catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                // Installed versions with a versionCode above 9999 are reached by a broadcast;
                // older or unknown ones are opened with startActivity. Both carry "Data" and
                // "ReturnMode".
                if (pInfo != null && pInfo.versionCode > 9999)
                {
                    Intent intent = new Intent();
                    intent.setAction("moretv.action.external");
                    Bundle bundle = new Bundle();
                    bundle.putString("Data",data_obj.getString("link_data"));
                    bundle.putInt("ReturnMode", data_obj.getInt("ReturnMode"));
                    intent.putExtras(bundle);
                    mContext.sendBroadcast(intent);
                } else
                {
                    Intent intent = new Intent();
                    intent.setAction("moretv.action.applaunch");
                    Bundle bundle = new Bundle();
                    bundle.putString("Data",data_obj.getString("link_data"));
                    bundle.putInt("ReturnMode", data_obj.getInt("ReturnMode"));
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            }
            break;
        }
    }
}
