/*
 * Base activity for the TV side that starts a browser runtime and connects it to module helpers. A
 * RuntimeProxy listener drives startup. preBrowserStart builds the view tree and the base helper,
 * and onBrowserSoLoaded lets the subclass create its helpers. Then onBrowserStarting,
 * onBrowserReady and onHomepageReady are passed to each helper in mMoudleHelperListInOrder, in
 * list order. Helpers keep modules keyed by class name: getModule looks in one named helper, while
 * quickGet searches the ordered list and caches the hit. Exits go through prepareToExit, which
 * either finishes at once or schedules a delayed shutdown that a later resume cancels through
 * mTimeoutShutDownToken.
 */
package org.chromium.caster_receiver_apk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.NetConnectionHelper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.seldanix.base.HttpServerHelper;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixCoreCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;
import cn.seldanix.launcher_common.multiplets.CtrlMgrCode;
import cn.seldanix.process_utils.LocalReleaseTvConfig;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import com.seldanix.h5runtime.H5Activity;
import com.seldanix.h5runtime.RuntimeProxy;
import com.seldanix.service_client.ReadXmlSettings;
import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.chromium.base.library_loader.LibraryLoader;
import org.chromium.caster_receiver_apk.SubModule.BootUpdateCenter;
import org.chromium.caster_receiver_apk.SubModule.LifecycleLogger;
import org.chromium.caster_receiver_apk.SubModule.QHomePageUpdater;
import org.chromium.content.browser.ChildProcessConnectionImpl;
import org.chromium.userlog.UserLog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 电视端基类 -- Activiy总控 */
public abstract class TvMainActivity extends H5Activity {
    private static final String TAG = "TvMainActivity";

    /**
     * Hook run inside preBrowserStart after BaseHelper is listed and before the browser container
     * and cache size are set.
     */
    protected abstract void doPreBrowserStart();
    /**
     * Hook run from onBrowserSoLoaded, after the browser's native library has loaded; helpers it
     * lists exist before onBrowserStarting is broadcast.
     */
    protected abstract void initialHelpers();
    /**
     * Runs first in preBrowserStart and must put a helper under "BaseHelper" in mModulesHelperMap,
     * because the next step puts getHelper("BaseHelper") at the head of the ordered list.
     */
    protected abstract void initBaseHelper();
    /**
     * Called for each tab switch the runtime listener reports; it does nothing unless overridden.
     */
    protected void onBrowserTabSwitchEvent(String tab_name) {}

    @Override
    protected boolean isSeldaNixInternalProject() { return true; }

    /**
     * Registry of the modules owned by one helper, keyed by each module's class name; subclasses
     * override the three stage callbacks, which the activity calls on every listed helper in
     * order.
     */
    public static class ModulesHelper {
        /**
         * Keys are fully qualified class names, so putting a second module of the same class
         * replaces the first.
         */
        private HashMap<String,Object> modules_list_ = new HashMap<String, Object>();
        protected TvMainActivity tv_main_activity_ = null;
        protected Handler main_thread_handler_;

        public ModulesHelper(TvMainActivity main_activity) {
            tv_main_activity_ = main_activity;
            // The handler is read from the activity at construction, so the activity's field
            // initializers must already have run; it posts to the main looper.
            main_thread_handler_ = tv_main_activity_.mMainThreadHandler;
        }

        @SuppressWarnings("unchecked")
        public <T> T getModule(Class<T> module_clazz) {
            // Lookup is by exact class name: a module stored under a subclass's name is not found
            // through its superclass, and a missing key returns null.
            if (!modules_list_.containsKey(module_clazz.getName()))
                return null;

            return (T) modules_list_.get(module_clazz.getName());
        }

        public void onBrowserStarting() {
        }

        public void onBrowserReady() {
        }

        public void onHomepageReady() {
        }

        /**
         * Stores the module under its runtime class name; a null module throws
         * NullPointerException at getClass().
         */
        protected void putModule(Object module) {
            String module_name = module.getClass().getName();
            Log.i("TvMainActivity", "putModule(): Object name=" + module_name);
            modules_list_.put(module_name, module);
        }

        /**
         * Stores under the given class instead, so a module can be found through a base type or
         * interface that it implements.
         */
        protected <T> void putModule(Class<T> module_name_clazz, Object module) {
            String module_name = module_name_clazz.getName();
            Log.i("TvMainActivity", "putModule(): Object name=" + module_name);
            modules_list_.put(module_name, module);
        }
    }

    /**
     * Main-looper handler shared with every helper through ModulesHelper; the delayed exits in
     * prepareToExit are posted here.
     */
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    FrameLayout mRootLayout    = null;
    /**
     * Incremented on every resume and on every background exit request; a scheduled shutdown acts
     * only if the value is unchanged when its timer fires.
     */
    int mTimeoutShutDownToken  = 0;
    /**
     * When true, finishAll finishes the activity even when mFrom is 0; when mFrom is nonzero, it
     * also posts a purge-exit notice to the launcher.
     */
    boolean mRemoveFromActivityStackWhenClose = false;
    /**
     * elapsedRealtime taken at onCreate; exit logs and the startup duration are measured from it.
     */
    private long mActivityStartTime;

    public void keepAliveWhenPaused() {
    }

    /** The next start shows the quit-game tip, and the hall hears that the game's activity takes over. */
    public void indicateSwitchToGameActivity() {
        Log.i("TvMainActivity", "indicateSwitchToGameActivity");
        getActualActivity().getApplicationContext().getSharedPreferences("startup_image", 0).edit()
                .putInt("game_start", 1).commit();
        quickGet(SeldaNixTvBridgeClient.class).indicateActivitySwitching();
    }

    public void startingMoretv(String controller_url) {
        Log.i("TvMainActivity", "moretv url=" + controller_url);
        quickGet(SeldaNixTvBridgeClient.class).indicateActivitySwitching();
    }

    public void removeFromActivityStackWhenClose() {
        mRemoveFromActivityStackWhenClose = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mActivityStatus = "create";
        mActivityStartTime = SystemClock.elapsedRealtime();
        Log.i("StartUpTimeStamp", "TvMainActivity::onCreate() refactored timestamp(msec) " + mActivityStartTime);
        DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onCreate()", 0.0);

        // When a launcher control-manager processor exists, the splash screen gets the launching
        // prompts, an estimated time of 10.0 and a spare range of 5000 to 10000 ms; a JSON error
        // only prints a stack trace, and startup goes on.
        ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
        if (ctrlmgr_processor != null) {
            JSONObject splashscreen_status = new JSONObject();
            String[] prompt_list = that.getResources().getStringArray(R.array.splashscreen_status_launching_logicmodule);
            try {
                splashscreen_status.put("prompt_list", ControlManagerProcessor.convArrayToJSONArray(prompt_list));
                splashscreen_status.put("estimated_time", 10.0);
                splashscreen_status.put("spare_msec_range", ControlManagerProcessor.convArrayToJSONArray(new Integer[] {5000, 10000}));
                ctrlmgr_processor.postCommand(CtrlMgrCode.LAUNCHER_CMDCODE_ChangeSplashScreenStatus, splashscreen_status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Lets the package-info utility obtain this app's PackageInfo through the activity's own
        // getPackageInfo.
        SeldaNixPackageInfo.setSelfPackageInfo(new SeldaNixPackageInfo.SelfPackageInfo() {
            @Override
            public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
                return TvMainActivity.this.getPackageInfo(context);
            }
        });

        mSkipLaunchBrowser = false;
        // The listener is registered before super.onCreate, so it is in place for any runtime
        // callback raised during the superclass's creation.
        getRuntimeProxy().addListener(mRuntimeListener);

        super.onCreate(savedInstanceState);

        // The core control-manager processor is installed only after super.onCreate returns.
        SeldaNixCoreCtrlMgr.setProcessor(new SeldaNixCoreCtrlMgrProcessor());

        Log.e("TvMainActivity", "onCreate(): seldanix-core token ================================================== 20151117");
    }

    @Override
    public void onResume() {
        Log.i("TvMainActivity", "onResume");
        mActivityStatus = "resume";
        super.onResume();
        LifecycleLogger.onResume(this);
        MobclickAgent.onResume(that);
        NetConnectionHelper.onResume(); // network changes are heard while resumed

        mActivityIsPaused = false;

        // Bumping the token cancels a background shutdown scheduled by prepareToExit(false), whose
        // runnable compares its captured copy with this field. For example, a token of 3 becomes 4
        // when onStop schedules the exit and 5 on resume, so at 3 s the check 4 == 5 fails and
        // nothing exits.
        ++mTimeoutShutDownToken;

        if (mSkipLaunchBrowser) {
        }
    }

    @Override
    public void onPause() {
        Log.i("TvMainActivity", "onPause");

        mActivityStatus = "pause";

        // Read through isActivityPaused.
        mActivityIsPaused = true;
        NetConnectionHelper.onPause();

        if (mSkipLaunchBrowser) {
            super.onPause();
            LifecycleLogger.onPause(this);
            MobclickAgent.onPause(that);
        } else {
            super.onPause();
            LifecycleLogger.onPause(this);
            MobclickAgent.onPause(that);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle oStateBundle) {
        Log.i("TvMainActivity", "onSaveInstanceState");

        super.onSaveInstanceState(oStateBundle);
    }

    @Override
    public void onStop() {
        Log.i("TvMainActivity", "onStop");
        mActivityStatus = "stop";
        LifecycleLogger.onStop(this);
        // With mSkipLaunchBrowser set, stopping skips the HTTP server shutdown, the splash close
        // and the background-exit check.
        if (mSkipLaunchBrowser) {
            super.onStop();
        } else {
            // Stops the local HTTP server when the UtilsHelper registry holds one, before the
            // superclass stops.
            HttpServerHelper http_server = getModule("UtilsHelper", HttpServerHelper.class);
            if (http_server != null) {
                http_server.stopHttpServer();
            }
            super.onStop();
            closeSplashScreen();
            // Rather than quitting now, this schedules the 3 s shutdown, so returning to the
            // activity within that time keeps it alive.
            if (exitInBackground()) {
                prepareToExit(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d("TvMainActivity", "onDestroy()");
        mActivityStatus = "destroy";
        LifecycleLogger.onStop(this);

        super.onDestroy();

        // The process is killed after super.onDestroy returns, ending every thread and static
        // state of this process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Helpers by name, used by getHelper, getModule, hasModule and the listener's delegating
     * callbacks.
     */
    public HashMap<String, ModulesHelper> mModulesHelperMap = new HashMap<String, ModulesHelper>();
    /**
     * Helpers in the order they receive stage callbacks and are searched by quickGet;
     * preBrowserStart puts BaseHelper first.
     */
    public ArrayList<ModulesHelper> mMoudleHelperListInOrder = new ArrayList<ModulesHelper>();
    /**
     * Cache for quickGet, keyed by class name; misses are not cached, so a later lookup searches
     * the list again.
     */
    private HashMap<String, Object> mModuleQuickGetMap = new HashMap<String, Object>();
    public ModulesHelper getHelper(String helper_name) {
        return mModulesHelperMap.get(helper_name);
    }

    public <T> T getModule(String helper_name, Class<T> module_clazz) {
        // An unknown helper name makes getHelper return null, and the call on it then throws
        // NullPointerException; a known helper without the module only logs an error with a stack
        // trace and returns null.
        T obj =  getHelper(helper_name).getModule(module_clazz);
        if (null == obj) {
            String err_msg = "getModule(): no contains helper=" + helper_name + " module name=" + module_clazz.getName();
            Log.e("TvMainActivity", err_msg, new Throwable());
        }
        return obj;
    }

    /**
     * Walks the helpers in list order and caches the first module found under the class name. For
     * example, with BaseHelper first and UiHelper second, a class present in both resolves to
     * BaseHelper's module. Once cached, a later replacement inside a helper is not seen.
     */
    public <T> T quickGet(Class<T> clazz) {
        if (!mModuleQuickGetMap.containsKey(clazz.getName())) {
            for (int i = 0; i < mMoudleHelperListInOrder.size(); i++) {
                Object obj = mMoudleHelperListInOrder.get(i).getModule(clazz);
                if (null != obj) {
                    mModuleQuickGetMap.put(clazz.getName(), obj);
                    return (T)(obj);
                }
            }
            String err_msg = "quickGet(): no contains module name=" + clazz.getName();
            Log.e("TvMainActivity", err_msg, new Throwable());
            return null;
        }

        return (T)(mModuleQuickGetMap.get(clazz.getName()));
    }

    /**
     * Unlike getModule, an unknown helper name gives false, and nothing is logged.
     */
    public boolean hasModule(String helper_name, Class<?> module_clazz) {
        ModulesHelper helper = getHelper(helper_name);
        return helper != null && helper.getModule(module_clazz) != null;
    }

    private boolean mIsActivityReadyToUse = false, mActivityIsPaused = true;
    private String mActivityStatus = "init";

    /**
     * Marks the activity ready and asks the launcher to close the splash screen; onHomepageReady
     * calls it.
     */
    public void setActiviyIsReadyToUse() {
        mIsActivityReadyToUse = true;
        closeSplashScreen();
    }

    public boolean isActivityReadyToUse() {
        return mIsActivityReadyToUse;
    }

    public boolean isActivityPaused() {
        return mActivityIsPaused;
    }

    public String getActivityStatus() {
        return mActivityStatus;
    }

    public void prepareToExit() {
        prepareToExit(true);
    }

    /**
     * A manual exit logs the session length in minutes, finishes, and calls exitSeldaNix 1.5 s
     * later. Otherwise the log and exitSeldaNix wait 3 s and run only if no resume or newer
     * request has changed the token. For example, 90000 ms after onCreate the logged duration is
     * 90000 / 1000 / 60 = 1.5 minutes.
     */
    public void prepareToExit(final boolean manual_exit) {
        Log.i("TvMainActivity", "prepareToExit manual_exit = " + manual_exit);

        if (manual_exit) {
            long duration = SystemClock.elapsedRealtime() - mActivityStartTime;
            String content_id = ReadXmlSettings.getContentId(getActualActivity());
            Log.i("TvMainActivity", "prepareToExit(): send end log contentId=" + content_id);
            UserLog.packUserLogMessage(UserLog.USER_ACTION_EXIT_SELDANIX,
                    duration / 1000.f / 60.f, "", content_id, "", true);
            // Makes finishAll finish the activity even when mFrom is 0.
            mRemoveFromActivityStackWhenClose = true;

            finishAll();

            // exitSeldaNix runs 1.5 s after finishing, which lets the finish proceed first.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitSeldaNix();
                }
            }, 1500l);
        } else {
            ++mTimeoutShutDownToken;
            // The captured copy is compared with the field when the timer fires.
            final int timeout_token = mTimeoutShutDownToken;

            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (timeout_token == mTimeoutShutDownToken) {
                        long duration = SystemClock.elapsedRealtime() - mActivityStartTime;
                        String content_id = ReadXmlSettings.getContentId(getActualActivity());
                        Log.i("TvMainActivity", "prepareToExit(): send end log contentId=" + content_id);
                        UserLog.packUserLogMessage(UserLog.USER_ACTION_EXIT_SELDANIX,
                                duration / 1000.f / 60.f, "", content_id, "", true);
                        exitSeldaNix();
                    }
                }
            }, 3000l);
        }

        // On both paths the splash close is requested at once, not after the delay.
        closeSplashScreen();

        // Prints the caller's stack trace to the log; nothing is thrown.
        new Exception("TvMainActivity::prepareToExit(" + manual_exit + ")").printStackTrace();
    }


    public void finishAll() {
        Log.i("TvMainActivity", "finishAll() mRemoveFromActivityStackWhenClose = " + mRemoveFromActivityStackWhenClose);

        // With mFrom 0 the activity finishes only when stack removal was requested. Otherwise it
        // always finishes, and when removal was requested it also notifies the launcher.
        if (mFrom == 0) {
            if (mRemoveFromActivityStackWhenClose) {
                finish();
            }
        } else {
            finish();

            if (mRemoveFromActivityStackWhenClose) {
                ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
                if (ctrlmgr_processor != null) {
                    ctrlmgr_processor.postCommand(CtrlMgrCode.LAUNCHER_CMDCODE_PurgeExitNotify, null);
                }
            }
        }
    }

    /**
     * Neither finishes the activity nor kills the process; it only notifies the bridge client and
     * stops the HTTP server.
     */
    protected void exitSeldaNix() {
        Log.i("TvMainActivity", "exitSeldaNix");
        // the hall service takes the end of the process as a wanted exit, not a crash
        SeldaNixTvBridgeClient bridge_client = quickGet(SeldaNixTvBridgeClient.class);
        if (bridge_client != null) {
            bridge_client.indicateActivityShutDownWithoutCrash();
        }

        HttpServerHelper http_server = getModule("UtilsHelper", HttpServerHelper.class);
        if (http_server != null) {
            http_server.stopHttpServer();
        }
    }

    /**
     * Returns the intent's data URI as a string, or null when there is no intent.
     */
    private static String getUrlFromIntent(Intent intent) {
        return (intent != null) ? intent.getDataString() : null;
    }

    /**
     * Starts from the intent extra, which defaults to true; an Error while reading it keeps true.
     * The flag is then forced false when the top activity of the most recent task belongs to this
     * package, so a background exit is scheduled only when another app is in front.
     */
    public boolean exitInBackground() {
        Intent intent = that.getIntent();
        boolean exit_inbg_flag = true;
        try {
            exit_inbg_flag = intent.getBooleanExtra("extra.seldanix.sdk.exit_in_background", true);
        } catch (Error e) {
            Log.e("TvMainActivity", "Your launcher is too old");
        }
        String pkgname = that.getApplicationContext().getPackageName();
        ActivityManager am = (ActivityManager) that.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task_infos = am.getRunningTasks(1);
        if (task_infos != null) {
            if (task_infos.get(0).topActivity.getPackageName().equals(pkgname)) {
                exit_inbg_flag = false;
            }
        }

        return exit_inbg_flag;
    }

    public void closeSplashScreen() {
        ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
        if (ctrlmgr_processor != null) {
            ctrlmgr_processor.postCommand(CtrlMgrCode.LAUNCHER_CMDCODE_CloseSplashScreen, null);
        }
    }

    /**
     * Joins the timestamp arrays of the launcher, the booter and this process into one JSON array,
     * in that order, and sends it as a startup-timestamp user log. A source is skipped when its
     * processor is absent, its query returns nonzero or its JSON fails to parse; entries copied
     * before a failure stay.
     */
    private void sendStartupTimeStampInfo() {
        JSONArray all_timestamp_info = new JSONArray();

        try {
            ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
            if (ctrlmgr_processor != null) {
                JSONObject result = new JSONObject();
                // postQuery fills result; 0 means success, with the array under retval.
                int ret = ctrlmgr_processor.postQuery(CtrlMgrCode.LAUNCHER_QUERYCODE_GetLauncherTimeStamp, result);
                if (ret == 0) {
                    JSONArray launcher_timestamp_info = result.getJSONArray("retval");
                    for (int i = 0; i < launcher_timestamp_info.length(); i++) {
                        all_timestamp_info.put(launcher_timestamp_info.get(i));
                    }
                }
            }
        } catch (JSONException e) {
        }

        try {
            ControlManagerProcessor ctrlmgr_processor = SeldaNixDyLoadBooterCtrlMgr.getProcessor();
            if (ctrlmgr_processor != null) {
                JSONObject result = new JSONObject();
                int ret = ctrlmgr_processor.postQuery(CtrlMgrCode.BOOTER_QUERYCODE_GetLauncherTimeStamp, result);
                if (ret == 0) {
                    JSONArray booter_timestamp_info = result.getJSONArray("retval");
                    for (int i = 0; i < booter_timestamp_info.length(); i++) {
                        all_timestamp_info.put(booter_timestamp_info.get(i));
                    }
                }
            }
        } catch (JSONException e) {
        }

        try {
            JSONArray qcastcore_timestamp_info = DyLoadConstantsDup.getLaunchTimeStamp();
            for (int i = 0; i < qcastcore_timestamp_info.length(); i++) {
                all_timestamp_info.put(qcastcore_timestamp_info.get(i));
            }
        } catch (JSONException e) {
        }

        String all_timestamp = all_timestamp_info.toString();
        Log.i("TvMainActivity", "sendStartupTimeStampInfo: " + all_timestamp);
        UserLog.packUserLogMessage(UserLog.USER_ACTION_STARTUP_TIMESTAMP, 0.f, "", "", all_timestamp, true);
    }

    private RuntimeProxy.RuntimeListener mRuntimeListener = new RuntimeProxy.RuntimeListener() {
        @Override
        public void preBrowserStart() {
            // When mFrom is nonzero, the child-process proxy and the content library path come
            // from intent extras before the browser starts; a missing dex path is logged but still
            // passed on.
            if (mFrom != 0) {
                Intent intent = that.getIntent();
                String apkpath = intent.getStringExtra("extra.dex.path");
                if (null == apkpath) {
                    Log.e("TvMainActivity", "get extra data [extra.dex.path] from Intent failed.");
                }
                String content_lib_path = null;
                try {
                    content_lib_path = intent.getStringExtra("extra.content.solib.path");
                } catch (Error e) {
                    Log.e("TvMainActivity", "get extra data [extra.content.solib.path] from Intent failed.");
                }
                ChildProcessConnectionImpl.usePluginProxyService(apkpath, content_lib_path);
                LibraryLoader.setContentShellLibraryPath(content_lib_path);
            }

            // The root view wraps the inflated main layout, and both fill the screen.
            mRootLayout = new RootFrameLayout(that);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout main_activity_layout = (FrameLayout) inflater.inflate(R.layout.main_activity, null);
            mRootLayout.addView(main_activity_layout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            setContentView(mRootLayout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Order matters here: BaseHelper must exist before it is listed, and doPreBrowserStart
            // can rely on it being first.
            initBaseHelper();
            mMoudleHelperListInOrder.add(getHelper("BaseHelper"));

            doPreBrowserStart();

            // The browser goes into content_view_container of the inflated layout, which
            // findViewById can reach only after setContentView above.
            getRuntimeProxy().setBrowserContainer((FrameLayout) findViewById(R.id.content_view_container));
            getRuntimeProxy().setMaxDiskCacheSize(LocalReleaseTvConfig.getConfig(getActualActivity()).mMaxDiskCacheSize);
        }

        @Override
        public void onBrowserSoLoaded() {
            DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onLibraryLoaded()", 0.0);
            initialHelpers();
        }

        @Override
        public void onTabSwitchTo(String tab_name) {
            onBrowserTabSwitchEvent(tab_name);
        }

        @Override
        public void onBrowserStarting() {
            for (int i = 0; i < mMoudleHelperListInOrder.size(); i++) {
                Log.i("TvMainActivity", "onCreate(): onBrowserStarting class=" + mMoudleHelperListInOrder.get(i));
                mMoudleHelperListInOrder.get(i).onBrowserStarting();
            }

            // The homepage retry settings are reset after every helper has run its start callback.
            getRuntimeProxy().resetHomepageRetry(3000, 3);
        }

        @Override
        public void onBrowserReady() {
            RuntimeProxy runtime_proxy = getRuntimeProxy();

            DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::finishInitialization()", 0.0);
            Log.i("StartUpTimeStamp", "TvMainActivity::finishInitialization() timestamp(msec) " + SystemClock.elapsedRealtime());

            // With a local homepage configured, this waits up to 500 ms for the homepage update
            // before the helpers' onBrowserReady and the URL lookup below.
            if (LocalReleaseTvConfig.getConfig(getActualActivity()).mUseLocalHomePage) {
                Log.i("TvMainActivity", "finishInitialization(): wait for homepage updating for 500ms");
                BootUpdateCenter.getCenter(getActualActivity()).waitUpdateDone(BootUpdateCenter.ID_HOMEPAGE_HTML, 500l);
            }
            for (int module_index = 0; module_index < mMoudleHelperListInOrder.size(); module_index++) {
                Log.i("TvMainActivity", "finishInitialization(): onBrowserReady class=" + mMoudleHelperListInOrder.get(module_index));
                mMoudleHelperListInOrder.get(module_index).onBrowserReady();
            }

            // The homepage comes first from BrowserHelper's updater and is replaced by the
            // extra.homepage.url intent extra when present; an Error while reading the extra keeps
            // the updater's URL.
            runtime_proxy.setHomepageUrl(getModule("BrowserHelper", QHomePageUpdater.class).getUrl());

            try {
                String homepage = that.getIntent().getStringExtra("extra.homepage.url");
                if (homepage != null) {
                    runtime_proxy.setHomepageUrl(homepage);
                }
            } catch (Error e) {
                Log.e("TvMainActivity", "Your launcher is too old");
            }

            Log.i("TvMainActivity", "finishInitialization(): done");

            // Seconds since onCreate; for example, 4200 ms gives 4.2.
            Log.i("TvMainActivity", "********************** TvMainActivity execute time(sec): " + ((float)SystemClock.elapsedRealtime() - mActivityStartTime) / 1000.f );
        }

        @Override
        public void onHomepageReady() {
            DyLoadConstantsDup.appendTimeStampToArray("TvMainActivity::onHomepageReady()", 0.0);

            sendStartupTimeStampInfo();
            Log.i("TvMainActivity", "dbg: onHomepageReady");

            // Any pending reload runnable is cancelled once the homepage has loaded.
            if (null != mReloadRunnable) {
                mMainThreadHandler.removeCallbacks(mReloadRunnable);
                mReloadRunnable = null;
            }

            // Readiness is set before helpers get onHomepageReady, so they already see
            // isActivityReadyToUse as true.
            setActiviyIsReadyToUse();

            for (int module_index = 0; module_index < mMoudleHelperListInOrder.size(); module_index++) {
                mMoudleHelperListInOrder.get(module_index).onHomepageReady();
            }
        }

        @Override
        public void onBackingOnRoot() {
            // Back on the root page is handed to the helper registered as "UiHelper", which must
            // be a UiHelper for the cast to succeed.
            UiHelper ui_helper = (UiHelper) mModulesHelperMap.get("UiHelper");
            ui_helper.showExitDialog();
        }

        @Override
        public void onLogNewTabLoading(String url, String title, long elapsed_time, String status) {
            UserLog.packUserLogMessage(UserLog.USER_ACTION_START_NEW_TAB, elapsed_time, url, title, status, true);
        }

        @Override
        public void onDownload(String download_url, String origin_download_url, String suggest_name, String mime_type, long total_size_bytes) {
            // Downloads are handed to the helper registered as "UtilsHelper".
            UtilsHelper utils_helper = (UtilsHelper) mModulesHelperMap.get("UtilsHelper");
            utils_helper.onDownload(download_url, origin_download_url, suggest_name, mime_type, total_size_bytes);
        }

        @Override
        public void onAllTabCrashed() {
            // A crash of every tab is handed to the helper registered as "BrowserHelper".
            BrowserHelper browser_helper = (BrowserHelper) mModulesHelperMap.get("BrowserHelper");
            browser_helper.onAllTabCrashed();
        }
    };

    private Runnable mReloadRunnable = null;
}
