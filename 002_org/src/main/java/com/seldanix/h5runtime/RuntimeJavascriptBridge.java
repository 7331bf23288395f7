/*
 * Exposes methods to page JavaScript that launch other Android apps by component, action,
 * broadcast or URI, steer tabs and the home page, show dialogs and the soft keyboard, inject key
 * and tap events, and report memory, speed and debug data. Each method finds its collaborator
 * through the ModuleHub by class, so the bridge keeps almost no state beyond a home-page flag and
 * a cached memory total. Calls that touch views, tabs, dialogs or activities are wrapped in a
 * Runnable and posted to the main looper, so they run later and in arrival order. The other calls
 * run on the calling thread and return their values synchronously. The intent launchers share
 * analyzeIntentParams, which copies a JSON array of key/value objects into string extras.
 */
package com.seldanix.h5runtime;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import cn.seldanix.process_utils.SystemInfo;

import com.seldanix.h5runtime.input_module.H5KeyDispatcher;
import com.seldanix.h5runtime.input_module.JsCatchedKey;
import com.seldanix.h5runtime.input_module.TouchDispatcher;
import com.seldanix.h5runtime.tools.DebugHelper;
import com.seldanix.h5runtime.tools.JsDialog;
import com.seldanix.h5runtime.tools.NetSpeed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.chromium.content_shell.ShellManager;
import org.chromium.media.MediaPlayerBridge;
import org.chromium.media.SeldaNixNetSpeedMeasure;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeJavascriptBridge {
    private static final String TAG="RuntimeJavascriptBridge";
	
	/**
	 * Lookup point for every collaborator; each method calls quickGet with a class every time
	 * instead of keeping a reference.
	 */
	private ModuleHub mModuleHub;
    private Context mContext;
    /**
     * Total system memory, read once in the constructor; getMemoryTotal only scales this value and
     * never reads it again.
     */
    private long mMemoryTotal = 0;
    
    
    /**
     * Bound to the main looper, so posting through it moves work onto the UI thread and keeps
     * posted calls in submission order.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first indicateHomePageLoadDone and never cleared, so the home-page-ready
     * notification fires at most once per bridge.
     */
    boolean mIsHomePageLoaded = false;
    
    public RuntimeJavascriptBridge(Context ctx, ModuleHub module_hub) {
    	mContext = ctx;
        mModuleHub = module_hub;
        mMemoryTotal = SystemInfo.getTotalMemory(mContext);
    }
    
    @JavascriptInterface
    public void disableMouseMode(final boolean state) {
    	mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	// The flag is inverted: passing true turns mouse mode off through
            	// setMouseMode(false).
            	mModuleHub.quickGet(H5KeyDispatcher.class).setMouseMode(!state);
            }
        });
    }
    
    /*
     * @brief: 启动其他应用
     * @param[in]: json_str: 启动App的信息的json串
     * json字段说明：“packageName”：包名，”activity"：activity名，不指定则使用该app默认的activity,
     * “param”:传递的数据,可以没有
     * 
     */
    @JavascriptInterface
    public void startNativeApp(final String json_str) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Starts as an empty intent; one of the two branches below fills it in or replaces
                // it.
                Intent intent = new Intent();
                JSONObject json;
                try {
                    json = new JSONObject(json_str);
                    // optString yields an empty string when "activity" is absent, so the else
                    // branch handles both a missing field and "".
                    String activity_packagename = json.optString("activity");
                    if (null != activity_packagename && !activity_packagename.isEmpty()) {
                        Log.d(TAG, "dev:startNativeApp,activityName=" + activity_packagename);
                        // getString throws JSONException when "packageName" is missing, which
                        // skips the launch and reaches the outer catch that logs the raw string.
                        ComponentName comp =
                                new ComponentName(json.getString("packageName"), activity_packagename);
                        intent.setComponent(comp);
                        // FLAG_ACTIVITY_NEW_TASK is what Android requires to start an activity
                        // from a context that is not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        /*
                         * without an activity field in the json, use the default launch intent
                         * of the package
                         */
                        intent =
                                mContext.getPackageManager()
                                        .getLaunchIntentForPackage(json.getString("packageName"));
                    }

                    // getLaunchIntentForPackage gives null when the package is not installed or
                    // has no launchable activity, and that case ends in the error log below.
                    if (null != intent) {
                        try {
                            // A missing or non-array "param" throws here and is swallowed, so the
                            // app still starts, only without extras.
                            analyzeIntentParams(json.getJSONArray("param"), intent);
                        } catch (JSONException e) {
                            // ignore
                        }
                        try {
                            // An explicit component that does not exist is caught and logged here,
                            // so the failure stays inside the posted Runnable.
                            mContext.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "dev: no activity " + intent.getComponent() + " to start");
                        }
                    } else {
                        Log.e(TAG, "dev: can't start activity for " + json.getString("packageName")
                                + " due to intent creating failure, please check if it exits");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "dev: startNativeApp(): JSON error string=" + json_str);
                }
            }
        });
    }
    
    /*
     * @brief: 启动其他应用
     * @param[in]: json_str: 启动App的信息的json串
     * json字段解析:“action”:action名；”param“:传递的数据，可以没有
     * 
     */
    @JavascriptInterface
    public void startNativeAppByAction(final String json_str) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                Intent intent;
                try {
                    boolean is_intent_safe = false;
                    json = new JSONObject(json_str);
                    // A missing "action" throws JSONException before anything is started, and the
                    // outer catch logs a decode error.
                    intent = new Intent(json.getString("action"));
                    intent.setAction(json.getString("action"));
                    // setFlags replaces all flags rather than adding one, so NEW_TASK is the only
                    // flag set.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (null != intent) {
                        try {
                            analyzeIntentParams(json.getJSONArray("param"), intent);
                        } catch (JSONException e) {
                            // ignore
                        }
                        // The intent is resolved with flags 0 first, so an action that no
                        // installed activity handles is logged instead of making startActivity
                        // throw.
                        List<ResolveInfo> activities =
                                mContext.getPackageManager()
                                        .queryIntentActivities(intent, 0);
                        if (activities.size() > 0) {
                            is_intent_safe = true;
                        }
                        if (is_intent_safe) {
                            mContext.startActivity(intent);
                        } else {
                            Log.e(TAG, "startNativeAppByAction() can not start activity due to "
                                    + "no package found: " + json.getString("action"));
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Log.i(TAG, "startNativeAppByAction() json decode error");
                }
            }
        });
    }
    
    /* 
     * @param[in] params_array  : [{"type":"video","starttime":1000,"name":"My Young Boyfriend"},
     * {"type":"controlflag","[screenmode":"full"]}]
     * @param[out] target_intent: the intent need to be analyzed
     * @return None
     */
    private void analyzeIntentParams(JSONArray params_array, Intent target_intent)
            throws JSONException {
        // Example: [{"type":"video","starttime":1000}] yields the extras type="video" and
        // starttime="1000". getString turns numbers into strings, and a key repeated in a later
        // object overwrites the earlier extra.
        for (int i = 0; i < params_array.length(); i++) {
            // Each element is cast to JSONObject, so the array is expected to hold only objects.
            JSONObject jo = (JSONObject) params_array.get(i);
            Iterator<?> it = jo.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                String value = jo.getString(key);
                target_intent.putExtra(key, value);
            }
        }
    }
    
    /*
     * @brief: 启动其他应用
     * @param[in]: intent_str: 启动的应用程序的action
     */
    @JavascriptInterface
    public void startNativeAppByBroadcast(final String intent_str) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // The string is used only as the broadcast action, with no package or component,
                // so any receiver registered for that action can get it.
                intent.setAction(intent_str);
                if (null != intent) {
                    Log.i(TAG, "startNativeAppByBroadcast: intent: " + intent_str);
                    // Ordered delivery sends the broadcast to matching receivers one at a time by
                    // priority, and the null permission puts no permission requirement on them.
                    mContext.sendOrderedBroadcast(intent, null);
                }
            }
        });
    }
    
    /*
     * @brief: 根据Uri启动其他应用，如启动播放器播放Uri所表示的媒体
     * @param[in]: package_name: app对应的指定的包名
     * 				url: 根据url指定的路径信息进行播放
     */
    @JavascriptInterface
    public void startNativeAppByUri(final String package_name, final String url) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                
                //若指定了播放器,则通过getLaunchIntentForPackage()获取该包的Intent,否则使用空的Intent
                if (null != package_name && !package_name.equals("null") && !package_name.isEmpty()) {
                    // Replaces the bare intent; a package with no launch intent gives null, and
                    // the check below then drops the request without logging.
                    intent = mContext.getPackageManager().getLaunchIntentForPackage(package_name);
                    if (null != intent) {
                        intent.setAction(Intent.ACTION_VIEW);
                    }
                }

                Uri content_url = Uri.parse(url);
                if (null != intent) {
                    intent.setData(content_url);
                    Log.i(TAG, "startNativeAppByUri: url: " + url);
                    mContext.startActivity(intent);
                }
            }
        });
    }
    
    /*
     * @brief: 显示软键盘
     */
    @JavascriptInterface
    public void showIME() {
        // Runs on the calling thread and is not posted; the keyboard targets the content view of
        // whichever shell is active at call time.
        InputMethodManager imm =
                (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mModuleHub.quickGet(ShellManager.class).getActiveShell().getContentView(),
                0);
    }
    
    /*
     * @brief: 隐藏软键盘
     */
    @JavascriptInterface
    public void hideIME() {
        InputMethodManager imm =
                (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the active shell's content view, the same view showIME targets
        // as long as the active shell has not changed.
        imm.hideSoftInputFromWindow(mModuleHub.quickGet(ShellManager.class)
                .getActiveShell().getContentView().getWindowToken(), 0);
    }

    /*
     * @brief: 获取首页的url
     * 返回值：string
     */
    @JavascriptInterface
    public String getHomePageUrl() {
        // Returns the navigation delegate's value synchronously.
        return mModuleHub.quickGet(BrowserNavigationDelegate.class).getHomePageUrl();
    }
    
    /*
     * @brief: 锁定关盘
     * @param[in]: to_lock: 布尔类型的值，取true或false分别表示打开或关闭锁定关盘
     */
    @JavascriptInterface
    public void lockKeyboard(final boolean to_lock) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	mModuleHub.quickGet(H5KeyDispatcher.class).lockKeyboard(to_lock);
            }
        });
    }

    /*
     * @brief: 获取系统总内存,单位为M
     * 返回值：long
     */
    @JavascriptInterface
    public long getMemoryTotal() {
        // Converts to megabytes by integer division by 1048576 (1024 × 1024): 2147483648 gives
        // 2048, and 1610612735 truncates to 1535.
        return mMemoryTotal / 1048576;
    }
    
    /*
     * @brief: 在新的tab页中打开指定url
     * @param[in]: target_url: 指定要打开的url
     * 
     */
    @JavascriptInterface
    public void startUrlInNewTab(final String target_url) {
    	// Passes null settings, so the delegate gets the two-argument call without a setting_json.
    	startUrlInNewTab(target_url, null);
    }
    
    @JavascriptInterface
    public void startUrlInNewTab(final String target_url, final String setting_json) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	// setting_json is handed on as raw text; this bridge never parses it.
            	mModuleHub.quickGet(BrowserNavigationDelegate.class).navToUrlInNewTab(target_url, setting_json);
            }
        });
    }
    
    /*
     * 
     * @brief: 打开指定名字的tab页
     * @param[in]: name: 指定要打开的tab页的名字
     * 
     * 
     */
    @JavascriptInterface
    public void switchToTab(final String name) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	 // The name goes to PageTabsManager unchanged; the bridge does no lookup or check
            	 // of its own.
            	 mModuleHub.quickGet(PageTabsManager.class).switchToTab(name);
            }
        });
    }
    
    /*
     * 
     * @brief: 关闭指定名字的tab页
     * @param[in]: name: 指定要关闭的tab页的名字
     * 
     * 
     */
    @JavascriptInterface
    public void closeTab(final String name) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mModuleHub.quickGet(PageTabsManager.class).closeTab(name);
            }
        });
    }
    
    /*
     * 
     * @brief:  列出已经打开的tabs的名字
     * @param[out]: return tabs name string, json type,like:
     *				{"0":"_demo","1":"_tinted_overlay_","2":"_battle_"}
     * 
     */
    @JavascriptInterface
    public String listTabsName() {
        // Returns the manager's string synchronously, without parsing or reformatting it.
        return mModuleHub.quickGet(PageTabsManager.class).listTabsName();
    }
    
    /*
     * 
     * @brief: 从打开的新的tab页返回首页
     * 
     */
    @JavascriptInterface
    public void backToHomepage() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posts the same navBackToHomePage call as backToHomePage; both spellings are
                // exposed to JavaScript.
                mModuleHub.quickGet(BrowserNavigationDelegate.class).navBackToHomePage();
            }
        });
    }
    
    /*
     * 
     * @brief: 从打开的新的tab页返回首页,同backToHomepage()
     * 
     */
    @JavascriptInterface
    public void backToHomePage() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Identical to backToHomepage apart from the letter case of the method name.
                mModuleHub.quickGet(BrowserNavigationDelegate.class).navBackToHomePage();
            }
        });
    }
    
    /*
     * 
     * @brief: 显示选择框
     * @param[in]: title: 选择框的标题
     * 			content: 选择框的内容
     * 			btn_type: 按钮的类型，YES表示确定和取消按钮，OK表示只有确定
     * 
     * 
     */
    @JavascriptInterface
    public void showSelectDialog(String title, String content, String btn_type) {
    	// Sets the detail content and both button labels to null before reaching the six-argument
    	// form.
    	showSelectDialog(title, content, null, btn_type, null, null);
    }
    
    /*
     * 
     * @brief: 显示选择框
     * @param[in]: title: 选择框的标题
     * 			content: 选择框的内容
     * 			btn_type: 按钮类型,"YES"表示确定和取消,"OK"表示确定,"NONE"表示无按钮
     * 			positive_str: 如果按钮类型为"YES"，指定确定按钮的内容，格式为"按钮1信息|按钮2信息"
     * 			negative_str: 如果按钮类型为"YES"，指定取消按钮的内容，格式为"按钮1信息|按钮2信息"
     * 
     */
    @JavascriptInterface
    public void showSelectDialog(String title, String content, String btn_type, String positive_str, String negative_str) {
    	// Passes null only for the detail content and keeps the custom button labels.
    	showSelectDialog(title, content, null, btn_type, positive_str, negative_str);
    }
    
    /*
     * 
     * @brief: 显示选择框
     * @param[in]: title: 选择框的标题
     * 			   content: 选择框的内容
     * 			   detail_scroll_content: 详细信息内容，如果设置，选择框中会有滚动条显示该内容
     * 			   btn_type: 按钮的类型，YES表示确定和取消按钮，OK表示只有确定
     * 
     * 
     */
    @JavascriptInterface
    public void showSelectDialog(String title, String content, String detail_scroll_content, String btn_type) {
    	showSelectDialog(title, content, detail_scroll_content, btn_type, null, null);
    }
    
    /*
     * 
     * @brief: 显示选择框
     * @param[in]: title: 选择框的标题
     * 			   content: 选择框的内容
     * 			   detail_scroll_content: 详细信息内容，如果设置，选择框中会有滚动条显示该内容
     * 			   btn_type: 按钮的类型，YES表示确定和取消按钮，OK表示只有确定
     *         	   positive_str：确定按钮的文字
     * 			   negative_str: 取消按钮的文字
     * 
     */
    @JavascriptInterface
    public void showSelectDialog(final String title, final String content, final String detail_scroll_content, final String btn_type, final String positive_str, final String negative_str) {
        // Every showSelectDialog overload ends here, so the dialog is always built on the main
        // thread.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	mModuleHub.quickGet(JsDialog.class).showSelectDialog(
                        title, content, detail_scroll_content, btn_type, positive_str, negative_str);
            }
        });
    }

    @JavascriptInterface
    public void addJsCatchedKeyCode(final int keycode) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "addJsCatchedKeyCode(): keycode=" + keycode);
                // Registers the keycode with JsCatchedKey; duplicate codes are not filtered here.
                mModuleHub.quickGet(JsCatchedKey.class).addJsCatchedKeyCode(keycode);
            }
        });
    }
    
    @JavascriptInterface
    public void passthroughCatchedKeyCode(final int keycode, final int keyaction) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "passthroughCatchedKeyCode(): keycode=" + keycode + " keyaction=" + keyaction);
                // The KeyEvent constructor takes the action first and the code second, the reverse
                // of this method's parameters. keyaction uses Android's values, for example 0 for
                // ACTION_DOWN and 1 for ACTION_UP.
                KeyEvent event = new KeyEvent(keyaction, keycode);
                mModuleHub.quickGet(JsCatchedKey.class).onJsPassthroughCatchedKeyCode(event);
            }
        });
    }
    
    @JavascriptInterface
    public void simulateKeyEvent(final int key) {
    	 // Not posted: both events go out on the calling thread, down before up, to form one
    	 // complete key press.
    	 H5KeyDispatcher keyboard = mModuleHub.quickGet(H5KeyDispatcher.class);
    	 
         KeyEvent kevt_down = new KeyEvent(KeyEvent.ACTION_DOWN, key);
         keyboard.simulateKeyEvent(kevt_down);
         
         KeyEvent kevt_up = new KeyEvent(KeyEvent.ACTION_UP, key);
         keyboard.simulateKeyEvent(kevt_up);
    }
    
    @JavascriptInterface
    public long getAvailMemory() {
        // Returned exactly as SystemInfo gives it, without the megabyte scaling that
        // getMemoryTotal applies.
        return SystemInfo.getAvailMemory(mContext);
    }
    
    /*
     * 
     * @brief:设置首页已经加载完毕的标识，并通知RuntimeMain首页已就绪
     * 
     */
    @JavascriptInterface
    public void indicateHomePageLoadDone() {
        // only the first call notifies that the homepage is ready
        Log.d(TAG, "indicateHomePageLoadDone");
        // The check and the set happen outside the posted Runnable, so the flag flips at once and
        // later calls only log.
        if (mIsHomePageLoaded == false) {
            mIsHomePageLoaded = true;
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                	mModuleHub.quickGet(RuntimeMain.class).onHomepageReady();
                }
            });
        }
    }

    @JavascriptInterface
    public String getNetSpeedValue() {
        // String concatenation turns the numeric value into its decimal text for JavaScript.
        return "" + NetSpeed.getInstance().getNetSpeedValue();
    }

    @JavascriptInterface
    public void frozePageLoadCover() {
        // Called directly on the calling thread, unlike setTabSwitchingImage, which is posted.
        mModuleHub.quickGet(TabLaunchingCover.class).froze();
    }

    @JavascriptInterface
    public void notifyPageLoadDone() {
        // Runs directly on the calling thread, with no posting to the main looper.
        mModuleHub.quickGet(TabLaunchingCover.class).onPageLoadDone();
    }
    
    @JavascriptInterface
    public void setTabSwitchingImage(final String url) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	mModuleHub.quickGet(TabLaunchingCover.class).setTabSwitchingImage(url);
            }
        });
    }
    
    @JavascriptInterface
    public void updateTabWebTitle(
    		final String tab_name, final String title, final String char_set) {
        String title_utf8 = title;

        // The charset name is compared in lower case, so "GBK" and "gbk" both match; null or any
        // other charset leaves the title unchanged.
        if (char_set != null && char_set.toLowerCase().equals("gbk")) {
            try {
                // Encodes the title to GBK bytes and decodes them with the same charset, so
                // characters GBK cannot represent come back as replacement characters.
                title_utf8 = new String(title.getBytes("GBK"), "GBK");
            } catch (UnsupportedEncodingException e1) {
                title_utf8 = title;
            }
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final String title_final=title_utf8;
        
        mMainThreadHandler.post(new Runnable() {
	        @Override
	        public void run() {
	        	 PageTab tab =mModuleHub.quickGet(PageTabsManager.class).getPageTab(tab_name);
	             // An unknown tab name gives null, and the title update is dropped.
	             if (null != tab) {
	                 tab.setWebTitle(title_final);
	             }
	        }
        });
    }
 
    /*
     * 
     * @brief: 模拟点击事件
     * @param[in]: x: x轴坐标
     * 			y: y轴坐标
     * 
     */
    @JavascriptInterface
    public void simulateTapEvent(final double x, final double y) {
    	mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	// Screen info is read when the Runnable runs, not when JavaScript makes the call.
            	SystemInfo.ScreenInfo screen_info=SystemInfo.getScreenInfo();
            	if (screen_info == null) {
            	    return;  // the screen is not measured yet
            	}
            	// x and y are fractions of the screen size. On a 1920 by 1080 screen, x 0.5 and y
            	// 0.25 give a tap at 960, 270, and the int cast truncates any fraction.
            	int x_tap=(int)(screen_info.ScreenWidth * x);
            	int y_tap=(int)(screen_info.ScreenHeight * y);
            	mModuleHub.quickGet(TouchDispatcher.class).tapOnPosition(x_tap, y_tap);
            }
        });
        
    }
    
    /*
     * 
     * @brief: 打印时间戳
     * @param[in]: message: 要打印的消息内容
     * 
     */
    @JavascriptInterface
    public void printDebugTimeStamp(String message) {
    	mModuleHub.quickGet(DebugHelper.class).printDebugTimeStamp(message);
    }
    
    /*
     * 
     * @brief: 显示或隐藏视频
     * @param[in]: be_show: true表示显示视频，false表示隐藏视频
     * 
     */
    @JavascriptInterface
    public void debugShowHideShellView(final boolean be_show) {
    	mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	// Fetches the media player helper through the content view core on each call and
            	// passes the show or hide flag straight through.
            	MediaPlayerBridge.MediaPlayerBridgeHelper helper= mModuleHub.quickGet(ContentViewProxy.class)
            	        .getContentViewCore().getMediaPlayerBridgeHelper();
            	helper.showHideShellView(be_show);
            }
        });
    }

    /*
     * 
     * @brief: 获取系统内存
     * return: 系统内存信息，json type, like:
     * 			{"memoryType":8,"totalMemory":"1.82 MB","busyMemory":"0.59 MB",
     * 	"cacheMemory":"0.49 MB","freeMemory":"0.75 MB","cacheTimeStamp":1432784365524,
     * 	"intentCacheTimeStamp":0}
     * 
     */
    @JavascriptInterface
    public String debugGetMemoryInfo() {
    	return SystemInfo.getMemoryInfo(mContext);
    }
    
    /*
     * 
     * @brief: 获取内存使用情况
     * @return: 内存使用信息，json type, like:
     * 			{"maxMemory":"192 MB","allocatedMemory":"5.58 MB","freeMemory":"0.76 MB",
     *		"app_previous_os_memory":"12.14 MB","app_current_os_memory":"12.14 MB","systemMemory":"208.14 MB"}
     * 
     */
    @JavascriptInterface
    public String debugGetMemoryUsage() {
    	return SystemInfo.getMemoryUsage(mContext);
    }
    
    /*
     * 
     * @brief: 获取browser进程运行的时间
     * 
     */
    @JavascriptInterface
    public String debugGetBrowserLifeTime() {
    	// Treats getLifeTime as milliseconds, so 12345 becomes "12.345 seconds".
    	return ((float)StartTimes.instance(mContext).getLifeTime() / 1000.0) + " seconds";
    }
    
    /*
     * 
     * @brief: 打印系统内存信息
     * @param[in]: message: 要打印的消息内容
     * 
     */
    @JavascriptInterface
    public void printMemoryInfo(String message) {
    	mModuleHub.quickGet(DebugHelper.class).printMemoryInfo(message);
    }
    
    /*
     * 
     * @brief: 打印内存使用情况
     * @param[in]: message: 要打印的消息内容
     * 
     */
    @JavascriptInterface
    public void printMemoryUsage(String message) {
    	mModuleHub.quickGet(DebugHelper.class).printMemoryUsage(message);
    }
    
    /*
     * 
     * @brief: 下载开发文件
     * 
     */
    @JavascriptInterface
    public void downloadDevtoolsResources() {
		mModuleHub.quickGet(BrowserExtension.class).downloadDevtoolsResources();
    }
    
    /*
     * 
     * @brief: 设置自定义的字体
     * @param[in]: config_json: 字体信息，json type，like:
     * 	{"font_family":"myfont","sources":[{"src":"<font url>"},
     * 	{"font_style":"normal","font_weight":"normal","src":"<font url>","font_stretch":"normal"}]}
     * 
     */
    @JavascriptInterface
    public void appendCustomFonts(String config_json, String callback_funcname) {
    	// A null callback name becomes a no-op JavaScript function expression, so the font loader
    	// always has a callback to call with an error code and string.
    	mModuleHub.quickGet(BrowserExtension.class).configCustomFonts(config_json,
    	        (callback_funcname == null) ? "(function(errcode, errstr){})" : callback_funcname);
    }
    
    /*
     * 
     * @brief: 获取parser token
     * @param[in]: src: 要解析的url
     * 
     */
    @JavascriptInterface
    public String getParserToken(String src) {
    	return mModuleHub.quickGet(ContentViewProxy.class).getContentViewCore().getParserToken(src);
    }
    
   
    /*
     * @brief: get min and max internet speed. json format.
     */
    @JavascriptInterface
    public String getInternetSpeed() {
        // One-slot buffers serve as out-parameters that getNetSpeed fills with the minimum and
        // maximum speeds.
        FloatBuffer minspeed = FloatBuffer.allocate(1);
        FloatBuffer maxspeed = FloatBuffer.allocate(1);
        SeldaNixNetSpeedMeasure.getNetSpeed(mContext, minspeed, maxspeed);
        JSONObject speed_info = new JSONObject();
        try {
            // Rounds half-up to three decimals, so 1.23456 becomes 1.235. new BigDecimal takes the
            // exact binary value of the float, and this rounding trims it.
            double speed = new BigDecimal(minspeed.get(0)).setScale(3,
                    BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
            speed_info.put("minspeed", speed);
            speed = new BigDecimal(maxspeed.get(0)).setScale(3,
                    BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
            speed_info.put("maxspeed", speed);
        } catch (JSONException e) {
            // If a put fails, the object is still returned with whatever keys it already holds,
            // possibly "{}".
            Log.e(TAG, "failed to set speed info to json.");
        }
        return speed_info.toString();
    }
    
    /*
     * 
     * @brief 获取整个系统的日志信息，该函数会调用系统的logcat命令取得相关日志信息
     * @param[in]： lines: 从上面倒数日志行数
     * 					 filter_spec: logcat命令参数，如 *:v
     * 
     */
    @JavascriptInterface
    public void printLogCat(int lines, String filter_spec) {
    	ContentViewProxy contentview_proxy=mModuleHub.quickGet(ContentViewProxy.class);
    	
        try {
            // Builds a command such as logcat -d -t 50 -- *:v. The -d flag makes logcat dump and
            // exit so the read loop ends, and -t keeps only the newest lines.
            List<String> command = new ArrayList<String>();
            command.add("logcat");
            command.add("-d");
            command.add("-t");
            command.add(String.valueOf(lines));
            command.add("--");
            // String.valueOf turns a null filter_spec into the text "null", which becomes one
            // filter token; whitespace separates multiple specs.
            StringTokenizer specs = new StringTokenizer(String.valueOf(filter_spec));
            while (specs.hasMoreTokens()) {
                command.add(specs.nextToken());
            }
            // exec with an array passes each token as a separate argument, so the filter text is
            // not parsed by a shell.
            Process process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line;
            // This loop runs on the calling thread until logcat closes its output, and each line
            // becomes its own evaluateJavaScript call.
            while ((line = bufferedReader.readLine()) != null) {
                // JSONObject.quote escapes quotes, backslashes and control characters, so each log
                // line becomes a valid JavaScript string literal inside console.log.
                contentview_proxy.evaluateJavaScript("console.log(" + JSONObject.quote(line) + ");");
            }
        } catch (IOException e) {
            e.printStackTrace();
            contentview_proxy.evaluateJavaScript("Failed to get logcat");
        }
    }

    @JavascriptInterface
    public void showStatics(final boolean value) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
            	// Posted to the main thread, while the FPS and texture updates below are called
            	// directly.
            	mModuleHub.quickGet(StatisticsLayoutView.class).showStatics(value);
            }
        });
    }

    @JavascriptInterface
    public void updateStaticsFPS(float value) {
    	// Runs on the calling thread without posting.
    	mModuleHub.quickGet(StatisticsLayoutView.class).updateStaticsFPS(value);
    }

    @JavascriptInterface
    public void updateTextureStatics(String value) {
    	mModuleHub.quickGet(StatisticsLayoutView.class).updateTextureStatics(value);
    }

    @JavascriptInterface
    public boolean staticsVisibility() {
        // Returns the current visibility synchronously from StatisticsLayoutView.
        return mModuleHub.quickGet(StatisticsLayoutView.class).getStaticsVisibility();
    }
}
