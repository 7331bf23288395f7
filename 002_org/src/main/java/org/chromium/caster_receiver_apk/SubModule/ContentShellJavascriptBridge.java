package org.chromium.caster_receiver_apk;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.payment.PayActivity;
import com.trans.gamelauncher.GameLauncher;
import com.transmension.mobile.MainActivity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.chromium.content.browser.CurrentVersion;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content.browser.VideoHistory;
import org.chromium.content_shell.auto_update.AutoUpdate;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge exposed to JavaScript; calls that touch the UI are forwarded
 * to the main thread through mMainThreadHandler.
 */
public class ContentShellJavascriptBridge {
    private static final String TAG="ContentShellJavascriptBridge";
    private ContentShellActivity mActivity;
    private Context mContext;
    Handler mMainThreadHandler;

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


    ActivityLifeCycleListener.JavaScriptStateStorage mJavaScriptStateStorage = null;
    private long mApkLaunchTime = 0;
    private long mMemoryTotal = 0;

    private VideoHistory mVideoHistory;

    public ContentShellJavascriptBridge(Context ctx, ContentShellActivity content_shell_activity) {
        mContext = ctx;
        mActivity = content_shell_activity;

        mMainThreadHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    handleMainThreadMessage(msg);
                };
            };
        mMemoryTotal = SystemInfo.getTotalMemory(mActivity);
        mVideoHistory = new VideoHistory(ctx);
    }
    @SuppressLint("SimpleDateFormat")
    public String generateSerialNumber(){
        SimpleDateFormat df=new SimpleDateFormat("yyyyMMddhhmmssSSS");
        Date currentTime=new Date(System.currentTimeMillis());//获取当前时间
        String serialNumber =df.format(currentTime);
        Log.v(TAG, "generate serialnumber: "+ serialNumber);
        return serialNumber;
    }
    public String getUserId(){
        Log.v(TAG, "generate user id for payment!");
        //use the device's android id as payment user id
        String androidId = Settings.System.getString(
            mContext.getContentResolver(),
            "android_id");
        return androidId;
    }

    @JavascriptInterface
    public void PutSavedState(String state_need_save) {
        if(mJavaScriptStateStorage != null) {
            mJavaScriptStateStorage.Save(state_need_save);
        }
        else {
            Log.e(TAG, "JavaScriptStateStorage is null");
        }
    }

    @JavascriptInterface
    public String GetSavedState() {
        String result = "{}";
        if(mJavaScriptStateStorage != null) {
            result = mJavaScriptStateStorage.Get();
        }
        else {
            Log.e(TAG, "JavaScriptStateStorage is null");
        }
        return result;
    }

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

    @JavascriptInterface
    public void setIntroduceScreenVisibility(final String visible_string) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                if(visible_string.equals("gone")) {
                    mActivity.getStartupScreenControl().hideIntroduceScreen();
                }
                else {
                    Log.e(TAG, "setIntroduceScreenVisibility(): NO support besides GONE");
                }
            }
        });
    }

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
        return mActivity.getDeviceName();
    }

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

    @JavascriptInterface
    public void updateWebPageTitle(String title) {
        updateWebPageTitle(title, "UTF-8");
    }

    @JavascriptInterface
    public void updateWebPageTitle(String title, String char_set) {
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        String title_utf8 = title;
        if (char_set.toLowerCase().equals("gbk")) {
            try {
                title_utf8 = new String(title.getBytes("GBK"), "UTF-8");
            } catch(UnsupportedEncodingException e) {
                title_utf8 = title;
            }
        }
        handler_msg.what = MSG_ID_updateWebPageTitle;
        data_obj.putString("title", title_utf8);
        handler_msg.setData(data_obj);
        mMainThreadHandler.sendMessage(handler_msg);
    }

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
    public void startGame(String packageName) {
        if(mApkLaunchTime != 0){
            if(System.currentTimeMillis() - mApkLaunchTime < 5000){
                Log.e(TAG,"forbidden relaunch so quick");
                return;
            }
        }
        mApkLaunchTime = System.currentTimeMillis();
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        try{
            data_obj.putString("game_param", new JSONObject(packageName).toString());
            handler_msg.setData(data_obj);
        }
        catch(JSONException e) {
            Log.e(TAG, "startGame(): JSON error");
            return;
        }
        handler_msg.what = MSG_ID_startGame;
        mMainThreadHandler.sendMessage(handler_msg);
    }

    @JavascriptInterface
    public void startMoretvNativeApp(String param) {
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        try{
            JSONObject json = new JSONObject(param);
            data_obj.putString("link_data",json.getString("link_data"));
            data_obj.putInt("ReturnMode", json.getInt("ReturnMode"));
            data_obj.putString("controllerUrl",json.getString("controller"));
            if(json.has("memoryHint")){
                data_obj.putInt("memoryHint", json.getInt("memoryHint"));
            }else {
                data_obj.putInt("memoryHint", 600);
            }
            mActivity.getUserLogObject().packUserLogMessage(UserLog.USER_ACTION_MORETV,
                (float)0, json.getString("link_data"),"selected","",true);
            handler_msg.setData(data_obj);
        }
        catch(JSONException e) {
            Log.e(TAG, "startMoretvNativeApp(): JSON error");
            return;
        }

        handler_msg.what = MSG_ID_startMoretvNativeApp;
        mMainThreadHandler.sendMessage(handler_msg);
    }

    @JavascriptInterface
    public void startPay(String packageName) {
        Message handler_msg = new Message();
        Bundle data_obj = new Bundle();
        try{
            JSONObject json = new JSONObject(packageName);
            data_obj.putString("appkey", json.getString("appID"));
            data_obj.putString("cnyamount", json.getString("cny"));
            data_obj.putString("gooddesc", json.getString("goodsDesc"));
            handler_msg.setData(data_obj);
        }
        catch(JSONException e) {
            Log.e(TAG, "startPay(): JSON error");
            return;
        }
        handler_msg.what = MSG_ID_startPay;
        mMainThreadHandler.sendMessage(handler_msg);
    }

    @JavascriptInterface
    public boolean isPhoneConnected() {
        return mActivity.isPhoneConnected();
    }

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

    @JavascriptInterface
    public void showIME() {
        Log.d(TAG, "dbg: show IME for HTML input box");
        InputMethodManager imm =
            (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mActivity.getActiveShell().getContentView(), 0);
    }

    @JavascriptInterface
    public void hideIME() {
        InputMethodManager imm =
            (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mActivity.getActiveShell().getContentView().getWindowToken(), 0);
    }

    @JavascriptInterface
    public void addUserCollectedWebSite(String url, String title) {
        if (mActivity != null) {
            mActivity.collectWebSite(url, title);
        }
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
        return mActivity.getProductionMode();
    }

    @JavascriptInterface
    public String getHomePageUrl() {
        return mActivity.getHomePageUrl();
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
        return mActivity.isTitleBarHide();
    }

    @JavascriptInterface
    public void lockKeyboard(final boolean to_lock) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mActivity.lockKeyboard(to_lock);
            }
        });
    }

    @JavascriptInterface
    public String getAndroidId() {
    return Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @JavascriptInterface
    public long getMemoryTotal() {
        return mMemoryTotal / (1024 * 1024);
    }

    //used by Activity to set JavaScriptStateStorage
    public void SetJavaScriptStateStorage(ActivityLifeCycleListener.JavaScriptStateStorage storage) {
        mJavaScriptStateStorage = storage;
    }

    @JavascriptInterface
    public void moveFocusToTitleBar() {
        mActivity.moveFocusToTitleBar();
    }

    @JavascriptInterface
    public String getAppVersionString() {
        String result = "{}";
        try {
            JSONObject version_json_obj = new JSONObject();
            version_json_obj.put("version_code", CurrentVersion.getVerCode(mActivity));
            version_json_obj.put("version_name", CurrentVersion.getVerName(mActivity));
            result = version_json_obj.toString();
        }
        catch(JSONException e) {
            Log.e(TAG, "getAppVersionString JSON error");
            result = "{}";
        }
        return result;
    }

    @JavascriptInterface
    public String getDeviceInfo () {
        String result = "{}";
        try{
            JSONObject version_json_obj = new JSONObject();
            version_json_obj.put("MODEL", mActivity.getRealDeviceName());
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

    @JavascriptInterface
    public void startUrlInNewTab(final String target_url) {
        startUrlInNewTab(target_url, null);
    }

    @JavascriptInterface
    public void startUrlInNewTab(final String target_url, final String setting_json) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                System.gc();
                mActivity.launchNewTab(target_url, setting_json);
            }
        });
    }

    @JavascriptInterface
    public void backToHomepage() {
        String homepage_url = getHomePageUrl();
        startUrlInNewTab(homepage_url);
    }

    @JavascriptInterface
    public void softwareUpdate() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mActivity.softwareUpdate();
            }
        });
    }

    @JavascriptInterface
    public String getNewVersionInfo() {
        String result = "{}";
        AutoUpdate.NewAppVersion new_version_info = mActivity.getNewAppVersion();
        try {
            JSONObject new_version_json_obj = new JSONObject();
            if(null != new_version_info) {
                new_version_json_obj.put("version_code", new_version_info.mVersionCode);
                new_version_json_obj.put("version_name", new_version_info.mVersionName);
                new_version_json_obj.put("valid", new_version_info.mValid);
            }
            else {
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

    @JavascriptInterface
    public void reportJSUserLog(String web_url, String web_title, String content, float duration) {
        mActivity.reportJSUserLog(web_url, web_title, content, duration);
    }
    //used for playing video by AdotSdk
    @JavascriptInterface
    public void playVideoByADotSdk(String web_url){
        mActivity.playVideoByADotSdk(web_url);
    }
    @JavascriptInterface
    public void playAdotVideo(String video_url) {
        mActivity.playAdotVideo(video_url);
    }

    @JavascriptInterface
    public String allowAdotSdk() {
        if(mActivity.getDeviceNameFromConfig().equalsIgnoreCase("unknown")
                && false) {
            return "yes";
        }
        return "yes";
    }

    @JavascriptInterface
    public void onHideRemoteVideo() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mActivity.onHideRemoteVideo();
            }
        });
    }

    @JavascriptInterface
    public void onHideMoretvVideo(final String reason) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mActivity.onHideMoretvVideo(reason);
            }
        });
    }

    @JavascriptInterface
    public void onPlayMoretvVideo() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mActivity.onPlayMoretvVideo();
            }
        });
    }

    @JavascriptInterface
    public void onBufferedMoretvVideo() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mActivity.onBufferedMoretvVideo();
            }
        });
    }

    @JavascriptInterface
    public void onStartBufferVideo() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mActivity.onStartBufferVideo();
            }
        });
    }

    @JavascriptInterface
    public void reportMoretvVideoStatus(final int duration, final int currentTime) {
        mActivity.reportMoretvVideoStatus(duration, currentTime);
    }

    @JavascriptInterface
    public void setDownloadNotify(final boolean enable) {
        mActivity.setDownloadNotify(enable);
    }

    @JavascriptInterface
    public String getAppConfigJSON() {
        return ReleaseTvConfig.getConfig(mContext).getConfigJSONString();
    }

    @JavascriptInterface
    public void getTopWindow() {
        mActivity.getTopWindow();
    }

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
                mActivity.getJsDialog().showSelectDialog(title, content, detail_scroll_content,
                                                      btn_type, positive_str, negative_str);
            }
        });
    }

    @JavascriptInterface
    public void addJsCatchedKeyCode(final int keycode) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                Log.d(TAG, "addJsCatchedKeyCode(): keycode=" + keycode);
                mActivity.addJsCatchedKeyCode(keycode);
            }
        });
    }

    @JavascriptInterface
    public void passthroughCatchedKeyCode(final int keycode, final int keyaction) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                Log.d(TAG, "passthroughCatchedKeyCode(): keycode=" + keycode + " keyaction=" + keyaction);
                KeyEvent event = new KeyEvent(keyaction, keycode);
                mActivity.onJsPassthroughCatchedKeyCode(event);
            }
        });
    }

    @JavascriptInterface
    public void testShowWebView(String testing_url) {
        mActivity.mSeldaNixTvBridgeClient.showWebView(testing_url);
    }

    @JavascriptInterface
    public void testDestroyWebView() {
        mActivity.mSeldaNixTvBridgeClient.destroyWebView(null);
    }

    @JavascriptInterface
    public void testShowIntroduce() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mActivity.mSeldaNixTvBridgeClient.showPhoneIntroduce();
            }
        });
    }

    @JavascriptInterface
    public void testHideIntroduce() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mActivity.mSeldaNixTvBridgeClient.hidePhoneIntroduce();
            }
        });
    }

    @JavascriptInterface
    public boolean hasAddressBar() {
        return mActivity.hasAddressBar();
    }

    @JavascriptInterface
    public void backToHomePage() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                mActivity.navBackToHomePage();
            }
        });
    }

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

    @JavascriptInterface
    public void simulateKeyEvent(int key) {
        KeyEvent kevt_down = new KeyEvent(KeyEvent.ACTION_DOWN, key);
        mActivity.simulateKeyEvent(kevt_down);
        KeyEvent kevt_up = new KeyEvent(KeyEvent.ACTION_UP, key);
        mActivity.simulateKeyEvent(kevt_up);
    }

    private void handleMainThreadMessage(Message handler_msg) {
        switch(handler_msg.what) {
        case MSG_ID_shutdownActivity:
            mActivity.shutdownActivity();
            break;
        case MSG_ID_setDisplayDeviceId:
            {
            	Bundle data_obj = handler_msg.peekData();
            	mActivity.setDisplayDeviceId(data_obj.getString("tv_id"), data_obj.getString("phone_id"));
            }
            break;
        case MSG_ID_updateBackForwardImageResource:
            {
            	Bundle data_obj = handler_msg.peekData();
            	mActivity.updateBackForwardImageResource(data_obj.getBoolean("can_back"), data_obj.getBoolean("can_forward"));
            }
            break;
        case MSG_ID_updateWebPageTitle:
            {
                Bundle data_obj = handler_msg.peekData();
                mActivity.updateWebPageTitle(data_obj.getString("title"));
            }
            break;
        case MSG_ID_disableMouseMode:
            {
                Bundle data_obj = handler_msg.peekData();
                mActivity.disableMouseMode(data_obj.getBoolean("state"));
            }
            break;
        case MSG_ID_startGame:
            {
                Bundle data_obj = handler_msg.peekData();
                Log.i(TAG, "MSG_ID_startGame game_param="+data_obj.getString("game_param"));
                try{
                    JSONObject json = new JSONObject(data_obj.getString("game_param"));
                    // add seldanix version to json param.
                    json.put("seldanixVersion", CurrentVersion.getVerName(mActivity));
                    if(json.getString("packageName").indexOf("com.ci123.") == 0 ||
                        json.getString("packageName").indexOf("com.youjoy.strugglelandlord") == 0||
                        ((json.has("gametype") && "3".equals(json.getString("gametype"))))){
                        mActivity.downloadGame(json);
                    }
                    if(json.getString("packageName").equals("com.trans.runcool") || 
                        (json.has("gametype") && "2".equals(json.getString("gametype"))))

                    {
                        Intent intent=new Intent(mActivity, MainActivity.class);
                        intent.putExtra("game_param", json.toString());
                        mActivity.getUserLogObject().packUserLogMessage(UserLog.USER_ACTION_LAUNCH_GAME,
                            (float)0,json.getString("controllerUrl"),json.getString("packageName"),json.getString("gameName"),true);
                        mActivity.indicateSwitchToGameActivity();
                        mActivity.startActivity(intent);
                    } else {
                        if(json.getString("packageName").indexOf("com.trans.") == 0 ||
                            (json.has("gametype") && "1".equals(json.getString("gametype")))){
                            Intent intent=new Intent(mActivity, GameLauncher.class);
                            intent.putExtra("game_param", json.toString());
                            mActivity.getUserLogObject().packUserLogMessage(UserLog.USER_ACTION_LAUNCH_GAME,
                                    (float)0,json.getString("controllerUrl"),json.getString("packageName"),json.getString("gameName"),true);
                            mActivity.indicateSwitchToGameActivity();
                            mActivity.startActivity(intent);
                        }
                        if(json.has("gametype") && "4".equals(json.getString("gametype"))){
                            mActivity.downloadGame(json);
                        }
                    }
                }
                catch(JSONException e) {
                    Log.e(TAG, "startgame json process error" + e.getMessage());
            	}
            }
            break;

        case MSG_ID_hideTitlebar:
            {
                Bundle data_obj = handler_msg.peekData();
                mActivity.hideTitlebar(data_obj.getBoolean("flag"));
            }
            break;

        case MSG_ID_showMenu:
            if(mActivity != null){
                mActivity.clickMenu(null);
            }
            break;
        case MSG_ID_startNativeApp:
            {
                Intent intent = new Intent();
                Bundle data_obj = handler_msg.peekData();
                String activity = data_obj.getString("activity");
                Log.d(TAG, "dbg:startNativeApp,package=" + data_obj.getString("packageName"));
                if (activity != null && !activity.isEmpty()) { //已知待启动的activity
                    Log.d(TAG, "dbg:startNativeApp,activityName=" + activity);
                    ComponentName comp = new ComponentName(data_obj.getString("packageName"), activity);
                    intent.setComponent(comp);
                } else { //不知道待启动的activity,启动主入口
                    intent = mActivity.getPackageManager().getLaunchIntentForPackage(data_obj.getString("packageName")); 
                }
                if (intent != null) {
                    intent.putExtra("param",data_obj.getString("param"));      
                    mActivity.startActivity(intent);
                } else {
                    Log.e(TAG, "dbg: can't start activity for " + data_obj.getString("packageName")
                          + " due to intent creating failure, please check if it exits");
                }
            }
            break;
        case MSG_ID_startPay:
            {
                Bundle data_obj = handler_msg.peekData();
                Intent mIntent=new Intent(mActivity, PayActivity.class);
                String mCnyAmountStr = data_obj.getString("cnyamount");
                int mCnyAmount;
                if( mCnyAmountStr.contains(".")){
                    mCnyAmount = Math.round(Float.parseFloat(mCnyAmountStr)*100);
                }else{
                    mCnyAmount = Integer.parseInt(mCnyAmountStr)*100;
                }
                String mAppID = data_obj.getString("appkey");
                mIntent.putExtra("appkey", mAppID);
                mIntent.putExtra("appsecret", mAppID);
                mIntent.putExtra("gooddesc",data_obj.getString("gooddesc"));
                mIntent.putExtra("recharge_type","direct_recharge");
                mIntent.putExtra("serialnumber", generateSerialNumber());
                mIntent.putExtra("cnyamount", mCnyAmount);
                mIntent.putExtra("userid", getUserId());
                mIntent.putExtra("token", "");
                mIntent.putExtra("recharge_url", "");
                mActivity.setThirdPartyAppID(mAppID);
                mActivity.setPaymentCnyAmount(String.valueOf(mCnyAmount));
                mActivity.getUserLogObject().packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT,
                  (float)0, String.valueOf(mCnyAmount), mAppID, SeldanixPaymentConfig.USER_ACTION_LAUNCH_PAYMENT_THIRDPARTY_WEBAPP, true);
                mActivity.setPayActivityFlag();
                mActivity.startActivity(mIntent);
            }
            break;
        case MSG_ID_startMoretvNativeApp:
            {
                if(!mActivity.isPackageExisted("com.quadarix.android")){
                    Log.i(TAG, "dbg:moretv is not installed");
                    mActivity.getUserLogObject().packUserLogMessage(UserLog.USER_ACTION_MORETV,
                        (float)0,mActivity.getMoretvApkDownloadUrl(),"download","",true);
                    mActivity.showBackgroundDownloadDialog();
                    // point the current page at the apk download url
                    mActivity.ensuredEvalScript("window.location.href='" + mActivity.getMoretvApkDownloadUrl() + "'",1000);
                    break;
                }
                Bundle data_obj = handler_msg.peekData();
                Log.i(TAG, "start moretv app: link_data="+data_obj.getString("link_data"));
                if (mMemoryTotal/1024/1024 > data_obj.getInt("memoryHint"))
                    mActivity.keepAliveWhenPaused();
                mActivity.getUserLogObject().packUserLogMessage(UserLog.USER_ACTION_MORETV,
                    (float)0,data_obj.getString("link_data"),"launch","",true);
                mActivity.startingMoretv(data_obj.getString("controllerUrl"));
                PackageInfo pInfo = null;
                try
                {
                    pInfo = mActivity.getPackageManager().getPackageInfo("com.quadarix.android", 0);
                } catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
                if (pInfo != null && pInfo.versionCode > 9999)
                {
                    Intent intent = new Intent();
                    intent.setAction("moretv.action.external");
                    Bundle bundle = new Bundle();
                    bundle.putString("Data",data_obj.getString("link_data"));
                    bundle.putInt("ReturnMode", data_obj.getInt("ReturnMode"));
                    intent.putExtras(bundle);
                    mActivity.sendBroadcast(intent);
                } else
                {
                    Intent intent = new Intent();
                    intent.setAction("moretv.action.applaunch");
                    Bundle bundle = new Bundle();
                    bundle.putString("Data",data_obj.getString("link_data"));
                    bundle.putInt("ReturnMode", data_obj.getInt("ReturnMode"));
                    intent.putExtras(bundle);
                    mActivity.startActivity(intent);
                }
            }
            break;
        }
    }
}
