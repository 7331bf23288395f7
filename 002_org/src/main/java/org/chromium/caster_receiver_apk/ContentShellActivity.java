package org.chromium.caster_receiver_apk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldanix.cocos2dxgame.Cocos2dxGameActivity;
import cn.seldanix.customDialog.CustomDialog;
import cn.seldanix.process_utils.ConfigurableResourceUpdate;
import cn.seldanix.process_utils.ImageResourceManager;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;

import com.ci123.nbg.baobeimaotv.Baobeimaotv;
import com.flurry.android.FlurryAgent;
import com.quadarix.middleware.JavaScripCore;
import com.quadarix.middleware.interfaces.forjs.IJavaScriptCore;
import com.seldanix.moretvadapter.MediaPlayerImplSeldanix;
import com.seldanix.moretvadapter.UtilsImplSeldanix;
import com.seldanix.service_client.ImeReceiverPin;
import com.seldanix.service_client.SeldaNixTvBridgeClient;
import com.trans.gamelauncher.GameLauncher;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.chromium.base.MemoryPressureListener;
import org.chromium.content.app.LibraryLoader;
import org.chromium.content.browser.ActivityContentVideoViewClient;
import org.chromium.content.browser.BrowserInterface;
import org.chromium.content.browser.BrowserStartupController;
import org.chromium.content.browser.CastLinker;
import org.chromium.content.browser.CastLinkerSocketDReceiver;
import org.chromium.content.browser.ContentVideoViewAssistant;
import org.chromium.content.browser.ContentVideoViewClient;
import org.chromium.content.browser.ContentView;
import org.chromium.content.browser.ContentViewClient;
import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.CurrentVersion;
import org.chromium.content.browser.DeviceMotionAndOrientation;
import org.chromium.content.browser.DeviceUtils;
import org.chromium.content.browser.DeviceUuidFactory;
import org.chromium.content.browser.DialogTouchEventProxy;
import org.chromium.content.browser.NavigationDelegate;
import org.chromium.content.browser.NewPageSensorReceiver;
import org.chromium.content.browser.RemoteCookieDReceiver;
import org.chromium.content.browser.RemoteGuestureDReceiver;
import org.chromium.content.browser.RemoteGuestureReceiver;
import org.chromium.content.browser.RemoteJavascriptReceiver;
import org.chromium.content.browser.RemoteJsonReceiver;
import org.chromium.content.browser.RemoteLocalResourceReceiver;
import org.chromium.content.browser.RemoteVideoControlReceiver;
import org.chromium.content.browser.ShellLoadingCoverClient;
import org.chromium.content.browser.StatusSyncReceiver;
import org.chromium.content.browser.TracingIntentHandler;
import org.chromium.content.browser.service_common.LinkerControl;
import org.chromium.content.common.CommandLine;
import org.chromium.content.common.NetSpeed;
import org.chromium.content.common.ProcessInitException;
import org.chromium.content_shell.AssetsFileExtractor;
import org.chromium.content_shell.JsDialog;
import org.chromium.content_shell.Shell;
import org.chromium.content_shell.ShellManager;
import org.chromium.content_shell.auto_update.AutoUpdate;
import org.chromium.net.CookiePort;
import org.chromium.ui.WindowAndroid;
import org.chromium.userlog.CommonFunc;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the listener interfaces of the helpers it creates and passes itself to
 * them, so asset extraction, auto update, navigation, net speed, remote gestures, the loading
 * cover, video fullscreen and the player and utils bridges all report back into methods of this
 * class.
 */
public class ContentShellActivity extends Activity
        implements AutoUpdate.AutoUpdateListener,
                   ShellLoadingCoverClient,
                   ContentVideoViewAssistant, CommonFunc.OnCommonFuncListener,
                   NetSpeed.OnNetSpeedRefreshListener,
                   RemoteGuestureReceiver.OnRemoteGestureListener,
                   AssetsFileExtractor.extractorListener, RemoteGuestureReceiver.KeyboardDeleate,
                   NavigationDelegate.navigationOp, MediaPlayerImplSeldanix.MoreTvPlayerControl,
                   UtilsImplSeldanix.UtilsFeedbackChannel {
    private static final String TAG = "ContentShellActivityR";

    /**
     * Read by CommandLine.initFromFile in doInternalCreate, and only when no command line has been
     * initialized in this process yet.
     */
    public static final String COMMAND_LINE_FILE =
            "/data/local/tmp/content-shell-command-line";
    /**
     * Bundle key written by onSaveInstanceState and read back in finishInitialization, where it is
     * used only if the command line carries no start-url switch.
     */
    private static final String ACTIVE_SHELL_URL_KEY = "activeUrl";

    /**
     * Intent string-array extra whose entries are appended as switches during the first
     * doInternalCreate; onNewIntent only logs that such entries are ignored.
     */
    public static final String COMMAND_LINE_ARGS_KEY = "commandLineArgs";
    /**
     * Broadcast actions handled by the receiver that doInternalResume registers; the start action
     * needs a non-empty file extra naming where the trace is saved, otherwise only an error is
     * logged.
     */
    private static final String ACTION_START_TRACE =
            "org.chromium.content_shell.action.PROFILE_START";
    private static final String ACTION_STOP_TRACE =
            "org.chromium.content_shell.action.PROFILE_STOP";

    /**
     * Broadcast received after a video URL was parsed successfully; its url extra is handed to
     * page script through playVideoWithAdotUrl.
     */
    private static final String ACTION_PARSE_VIDEO_OK = "com.rockitv.action.PARSE_VIDEO_OK";

    /**
     * Also sent as the failAction extra by playVideoByADotSdk, so the failure broadcast comes back
     * with this exact action and reaches mAdotFailReceiver.
     */
    private static final String ACTION_PARSE_VIDEO_FAIL = "com.rockitv.parsevideo_fail";

    /**
     * onNewIntent maps these two actions to simulated memory pressure signals,
     * TRIM_MEMORY_COMPLETE for the first and TRIM_MEMORY_MODERATE for the second.
     */
    private static final String ACTION_LOW_MEMORY =
            "org.chromium.content_shell.action.ACTION_LOW_MEMORY";
    private static final String ACTION_TRIM_MEMORY_MODERATE =
            "org.chromium.content_shell.action.ACTION_TRIM_MEMORY_MODERATE";

    /**
     * Message what codes for mMainThreadHandler, dispatched in handleMainThreadMessage; codes
     * without a case there fall through to default and are dropped.
     */
    private static final int MSG_ID_AddUserLog = 1;
    private static final int MSG_ID_SendUserLog = 2;
    private static final int MSG_ID_NetSpeed = 3;
    private static final int MSG_ID_RequestFocusOnTitleBar = 4;
    private static final int MSG_ID_InternetNotReachableHint = 5;
    private static final int MSG_ID_MoreTV_Utils_Cmd = 6;
    private static final int MSG_ID_MoreTV_PlayerControl_Cmd = 7;

    /**
     * Step names passed as the first argument of the page function called by notifyDownloadStatus
     * while a game is downloaded, unpacked, finished or failed.
     */
    public static final String STEP_start = "start";
    public static final String STEP_checking = "checking";
    public static final String STEP_unziping = "unziping";
    public static final String STEP_downloading = "downloading";
    public static final String STEP_fail = "fail";
    public static final String STEP_finish = "finish";

    /**
     * Initial capacity of the byte buffer LoadDebugConfig reads into; the buffer grows as more
     * bytes are appended.
     */
    private static final int DATA_BLOCK = 1024;

    // Dialog types
    private static final int CUSTOM_DIALOG = 1;
    /**
     * Unlike CUSTOM_DIALOG, this constant is only declared here; every dialog in this class is
     * built through CustomDialog.CreateDialog.
     */
    private static final int DEFAULT_DIALOG = 2;

    /**
     * Replaced from ReleaseTvConfig in reInitialProductionModeByConfig; the value game selects the
     * game home page in initialWithProductionMode, and handleMainThreadMessage reads the config's
     * own mode to hide the speed display in game builds.
     */
    private String mProductionMode = "browser";

    /**
     * Default home pages picked by initialWithProductionMode before the configuration is read;
     * reInitialProductionModeByConfig replaces homePageUrl with the configured value right
     * afterwards.
     */
    private static String GAME_HOMEPAGE_URL = "http://www.castvendor.example/portal/htmlGame_v1.1/home.html";

    private static String BROWSER_HOMEPAGE_URL = "http://www.castvendor.example/portal/htmlv1.1/home.html";

    /**
     * Reference to this instance, used where anonymous classes need the activity as a context.
     */
    private        Activity     mActivity    = this;
    /**
     * Process-wide holder created on the first call to getSingletonGlobalHandlers and reused
     * afterwards.
     */
    private static GlobalHandlers mGlobalHandlers = null;

    /**
     * Wrapper around the content view, created in doInternalCreate; almost every script call and
     * navigation query in this class goes through it.
     */
    private       ContentViewProxy           mContentViewProxy;

    /**
     * Navigation treats any URL containing this string as being at home, so back, forward and
     * title logging all branch on a substring test against it.
     */
    private String homePageUrl;

    public static GlobalHandlers getSingletonGlobalHandlers() {
        if (mGlobalHandlers == null) {
            mGlobalHandlers = new GlobalHandlers();
        }
        return mGlobalHandlers;
    }

    /**
     * Created in doInternalCreate with the storage provided by the lifecycle listener and
     * registered for page script in finishInitialization.
     */
    private ContentShellJavascriptBridge           mContentShellJavascriptBridge;

    /**
     * Set in LoadStartupParameter to the extracted shell page or to the configured system js
     * location; launchNewTab loads it with the real target appended as a target_url query, and
     * falls back to the bare target while it is null.
     */
    private String                                 mIFrameShellUrl;


    /**
     * Builds the startup switches from the bundled startup_parameters.cfg asset plus a start-url
     * pointing at the iframe shell, and appends them to the global CommandLine. Newlines and tabs
     * are turned into spaces and carriage returns are dropped, so a file with one switch per line
     * becomes a single space-separated string; for example the bytes a, CR, LF, b become a, space,
     * b. Any exception is logged and the command line then lacks these switches, including
     * start-url.
     */
    private void LoadStartupParameter() {
        try {
            InputStream is = getAssets().open("startup_parameters.cfg");
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            while (true) {
                int read_char = is.read();
                if (read_char == -1) {
                    break;
                }
                // Bytes 10 and 9 are line feed and tab, replaced by a space; 13 is carriage
                // return, dropped so that CRLF line ends produce one separator instead of two.
                if (read_char == 10 || read_char == 9) {
                    outStream.write(32);
                } else if (read_char != 13) {
                    outStream.write(read_char);
                }
            }
            // An empty system js location means the shell page is the my_app.html that LoadAssets
            // extracted under the app's data directory; otherwise the configured location is used
            // unchanged.
            if (mSystemJsLocation.isEmpty()) {
                mIFrameShellUrl =
                        "file:///data/data/" + this.getPackageName() + "/asset_res/my_app.html";
            } else {
                mIFrameShellUrl = mSystemJsLocation;
            }
            StringBuilder cfg_string_builder = new StringBuilder();
            cfg_string_builder.append(outStream.toString());
            cfg_string_builder.append(" --start-url=");
            cfg_string_builder.append(mIFrameShellUrl);
            // The startup URL from the intent is passed to the shell as a target_url query; spaces
            // are escaped to %20 because the finished string is split on spaces into separate
            // switches, and a raw space would cut the URL in two.
            if (!mStartupUrl.isEmpty()) {
                cfg_string_builder.append("?target_url=");
                cfg_string_builder.append(mStartupUrl.replace(" ", "%20"));
            }
            // Extra switches from the private file content_shell_param.txt are wrapped in spaces
            // so they never merge with the start-url value before them or a switch after them.
            String extra_parameter = LoadExtraStartupParameter();
            if (extra_parameter != null) {
                cfg_string_builder.append(" ");
                cfg_string_builder.append(extra_parameter);
                cfg_string_builder.append(" ");
            }
            // Devices whose derived name contains one specific vendor substring get web audio
            // disabled through an extra switch.
            if (getDeviceName().indexOf("lenovo") >= 0) {
              cfg_string_builder.append(" --disable-webaudio");
            }
            String cfg_in_file = cfg_string_builder.toString();
            cfg_in_file.replaceAll("\n", " ");
            Log.w("ContentShellActivity",
                    "==>OrsaDebug: all= " + cfg_in_file);
            // Splitting on single spaces yields empty tokens wherever spaces repeat, for instance
            // around the extra parameters; all tokens, empty ones included, go to
            // appendSwitchesAndArguments.
            String[] my_command_line = cfg_in_file.split(" ");
            CommandLine.getInstance().appendSwitchesAndArguments(my_command_line);
        } catch (IOException ex) {
            Log.w("ContentShellActivity",
                    "==>OrsaDebug:LoadStartupParameter IO error ");
        } catch (Exception ex) {
            Log.e("ContentShellActivity",
                    "==>OrsaDebug:LoadStartupParameter lang error ");
        }
    }

    /**
     * Returns the whole content of the private file content_shell_param.txt as one string, read in
     * 1 KB chunks and each chunk decoded with the default charset, or null when the file cannot be
     * opened or read, which LoadStartupParameter treats as no extra switches.
     */
    private String LoadExtraStartupParameter() {
        StringBuilder str_b = new StringBuilder();
        byte[] byte_buffer = new byte[1024];
        try {
            FileInputStream fis = openFileInput("content_shell_param.txt");
            while (true) {
                int read_bytes = fis.read(byte_buffer, 0, byte_buffer.length);
                // read returns -1 at the end of the stream; a zero-length read also ends the loop
                // here.
                if (read_bytes >0) {
                    String tmp_str =new String(byte_buffer, 0, read_bytes);
                    str_b.append(tmp_str);
                } else {
                    break;
                }
            }
            fis.close();
        } catch (IOException e) {
            Log.i(TAG,"LoadExtraStartupParameter(): no debug file");
            return null;
        }
        return str_b.toString();
    }

    /**
     * Copies an asset into private app storage under the same name, overwriting any existing file.
     * The inner loop keeps reading until the 1024-byte buffer is full or the stream ends, and only
     * the bytes actually read are written, so a final short block keeps its true length; an error
     * is logged and leaves a partial file.
     */
    private void LoadFile(String my_file) {
        try {
            FileOutputStream fos = openFileOutput(my_file,Context.MODE_PRIVATE);
            InputStream is = getAssets().open(my_file);
            boolean end = false;
            while (!end) {
                byte[] buffer = new byte[1024];
                int readbytes = 0;
                while (readbytes < 1024) {
                    int len = is.read(buffer, readbytes, 1024 - readbytes);
                    if (len == -1) {
                        end = true;
                        break;
                    }
                    readbytes += len;
                }
                fos.write(buffer, 0, readbytes);
            }
            fos.close();
            is.close();
        } catch (IOException e) {
            Log.w("ContentShellActivity",
                    "==>OrsaDebug:LoadHomePage IO error ");
        } catch (Exception e) {
            Log.e("ContentShellActivity",
                    "==>OrsaDebug:LoadHomePage lang error ");
        }
    }

    /**
     * Starts asset extraction, which calls onExtractStart and onExtractDone back on this activity.
     * With no system js location the shell page, its scripts and the disconnected background image
     * are extracted by name; otherwise the extractor is called without file names.
     */
    private void LoadAssets(){
        mAssetsFileExtractor=new AssetsFileExtractor(this,this);
        if(mSystemJsLocation.isEmpty()) {
          mAssetsFileExtractor.extractFiles("my_app.html", "blank.html", "my_app.js",
                  "condition_timer.js", "console_log.js", "remote_api.js", "web_page_cast.js", "bg_disconnected.jpg");
        }else{
          mAssetsFileExtractor.extractFiles();
        }
    }
    /**
     * Created by LoadAssets; onExtractDone asks it whether new assets were unpacked before
     * deciding to prepare the ad screen.
     */
    private AssetsFileExtractor mAssetsFileExtractor;
    /**
     * Inflated in setupMenuLayout; the key, touch and click handlers query its menu and address
     * bar visibility to decide whether input belongs to the menu.
     */
    private MenuLayoutView mMenuLayout;
    private CastLinker                             mCastLinker;
    private CastLinkerSocketDReceiver              mCastLinkerSocketDReceiver;

    private JsDialog mJsDialog;
    private CookiePort                             mCookiePort;
    private RemoteCookieDReceiver                  mRemoteCookieDReceiver;
    /**
     * Starts true and is cleared once finishInitialization has run; the update callbacks set it
     * again. onSaveInstanceStateDone shuts down only while it is true and no popup child or
     * keep-alive request is pending.
     */
    private boolean                                mShutdownWhenPaused = true;
    private OpenPhoneControlPage                   mOpenPhoneControlPage;
    public SeldaNixTvBridgeClient                     mSeldaNixTvBridgeClient;
    /**
     * File names handed to the two AutoUpdate instances; onInstallApk compares its argument with
     * the service name to chain the activity's own update check after a service install.
     */
    private final String                           mActivityApkName = "SeldaNix_TV.apk";
    private final String                           mServiceApkName = "service-server.apk";

    /**
     * Public title bar settings copied from ReleaseTvConfig and applied to the title bar in
     * doInternalCreate; an empty title and a font size of 0 keep the layout's defaults, and a
     * hidden menu button also makes clickMenu do nothing.
     */
    public boolean mShowMenuBtn = true;
    public boolean mShowHelpBtn = true;
    public String  mTitle = "";
    public int mTitleFontSize = 0;
    private ActivityLifeCycleListener    mActivityLifeCycleListener;
    private UserLog mUserLog;
    /**
     * Set in doInternalCreate; getLifeSpan measures the session from it and returns 0 while it is
     * still null.
     */
    private Date mLaunchDate;
    private DeviceUuidFactory mDeviceUuid;
    /**
     * mAutoUpdate checks this activity's own package and mServiceAutoUpdate the service package;
     * both are created in doInternalCreate and both clear downloaded files in onNoNeedToUpdate.
     */
    private AutoUpdate mAutoUpdate;
    private AutoUpdate mServiceAutoUpdate;

    /**
     * Filled by InitScreenInfo. Several layout choices divide the pixel width by this density to
     * get a width in dp; for example 1920 px at density 1.0 is 1920 dp, above 1900, which selects
     * the 1080p title bar and the high-density menu.
     */
    private float mDpiScale;
    private int mScreenWidth, mScreenHeight;

    /**
     * The four receivers are created and registered in doInternalResume and unregistered and
     * nulled in onPause, so each resume registers fresh instances.
     */
    private BroadcastReceiver mReceiver;
    private BroadcastReceiver mNetReceiver;
    private BroadcastReceiver mAdotSucceedReceiver;
    private BroadcastReceiver mAdotFailReceiver;

    // Navigation state of the iframe shell
    private String mLatestUrl;
    /**
     * JSON setting of the last launchNewTab call; OnIframeUrlChange stores it next to the URL of a
     * non-home page so that going forward from home can replay both.
     */
    private String mLatestTabSetting = null;
    /**
     * OnIframeUrlChange moves mLatestUrl into mLastUrl before storing the new URL;
     * updateWebPageTitle compares the sites of the two to decide whether to log a visit.
     */
    private String mLastUrl;
    /**
     * Last non-home URL the iframe reached; forward navigation from the home page reopens it in a
     * new tab, and it stays null until such a page has been visited.
     */
    private String mUrlBeforeBackHome;
    private String mTabSettingBeforeBackHome = null;
    /**
     * Empty unless onCreate received a VIEW intent with data or an html5 game;
     * LoadStartupParameter appends it to the shell's start URL as the iframe target.
     */
    private String mStartupUrl = "";
    /**
     * Replaced from config in onCreate; the literal unknown makes getDeviceName return the name
     * derived from the build values.
     */
    private String mDeviceName = "unknown";

    /**
     * Caches display size and density. The top bar is 40 dp rounded to the nearest pixel by adding
     * 0.5 before truncation: density 1.5 gives 60.5, stored as 60, and density 1.33 gives 53.7,
     * stored as 53.
     */
    private void InitScreenInfo() {
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mDpiScale = dm.density;
        mTopBarHeight = (int)(40 * mDpiScale + 0.5f);
    }

    /**
     * Incremented by prepareToExit and by onResume. The delayed exit scheduled in prepareToExit
     * runs only if the token still equals the value it captured, so a resume within three seconds
     * cancels it: exit captures 2, a resume moves it to 3, and the timer sees 2 against 3 and does
     * nothing.
     */
    private int                                    mTimeoutShutDownToken = 1;  // 1 means normal activity running, never be 0

    /**
     * The constructor only calls the base class; all setup waits for onCreate and the extraction
     * callback.
     */
    public ContentShellActivity() {
        super();
    }

    /**
     * Runs once the bridge client reports it has initialized. If the startup screen has not closed
     * yet the ready status is deferred, since onCloseStartupScreen reports readiness itself later.
     * It then installs the IME hint view and the force-close listener and routes every phone
     * sensor sample into DeviceMotionAndOrientation, which is switched to phone input.
     */
    private Runnable mSeldaNixTvBridgeClientInitedCallback = new Runnable() {
        @Override
        public void run() {
            if (!mIsActivityReady) {
                mSeldaNixTvBridgeClient.setActivityReadyStatusDelayed();
            }
            ImeReceiverPin.getInstance(ContentShellActivity.this).setImeControlView(mImeHintView);
            mSeldaNixTvBridgeClient.setForceCloseActivityEventListener(mForceCloseActivityEventListener);
            mSeldaNixTvBridgeClient.setSensorListener(new SeldaNixTvBridgeClient.SensorListener() {
                @Override
                public void onSensorEvent(int type, long time, float[] values) {
                    DeviceMotionAndOrientation.getInstance().onPhoneSensorChanged(type, values);
                }
            });
            DeviceMotionAndOrientation.getInstance().useSeldaNixPhoneInput(true);
        }
    };

    /**
     * Mouse mode is forced off while video plays fullscreen so direction keys reach the player
     * instead of moving the pointer.
     */
    @Override
    public void onEnterFullscreen() {
        mIsFullscreenVideo = true;
        mInMouseMode = false;
        mMousePointerView.onEnterFullScreenVideo();
    }

    /**
     * Restores the mode recorded in mLastInputMode, which disableMouseMode may have changed while
     * the video played, rather than the value that was active when fullscreen began; focus returns
     * to the iframe.
     */
    @Override
    public void onExitFullscreen() {
        mIsFullscreenVideo = false;
        mInMouseMode = mLastInputMode;
        mMousePointerView.onExitFullScreenVideo();
        this.requestFocusOnIframe();
    }

    /**
     * After the service package has been installed the activity's own update check is started; an
     * install of any other package finishes this activity.
     */
    @Override
    public void onInstallApk(String apk_name) {
        if (apk_name.equals("service-server.apk")) {
            mAutoUpdate.StartCheckUpdate(true, true, false);
        } else {
            this.finish();
        }
    }

    /**
     * A cancelled update re-enables shutdown when the activity is backgrounded.
     */
    @Override
    public void onUpdateCanceled(String apk_name) {
        mShutdownWhenPaused = true;
    }

    /**
     * When no update is needed, leftover downloaded APKs of both packages are removed and
     * backgrounding shuts down again.
     */
    @Override
    public void onNoNeedToUpdate(String apk_name) {
        mShutdownWhenPaused = true;
        mAutoUpdate.TryDeleteDownloadedApk();
        mServiceAutoUpdate.TryDeleteDownloadedApk();
    }

    /**
     * Called by the page sensor when a page starts loading; the spinner is centered and its label
     * reset to 0%.
     */
    @Override
    public void showShellCover() {
        showCenterCircleAnimaView();
        setLoadingProgress(0);
    }

    @Override
    public void hideShellCover() {
        hideCircleAnimView();
    }

    /**
     * Progress is divided by 100 with integer arithmetic before % is appended, so 4500 shows 45%
     * and any value below 100 shows 0%.
     */
    @Override
    public void setLoadingProgress(int progress) {
        setTextForCircleAnim(progress / 100 + "%");
    }

    /**
     * Extraction has begun, so the ad screen is prepared while files are unpacked.
     */
    @Override
    public void onExtractStart() {
        mStartupScreenControl.startPrepareAdScreen();
    }

    /**
     * Second startup phase. A failed extraction exits the process. Otherwise the ad screen is
     * prepared if nothing new was unpacked, the state bundle kept by onCreate is handed over and
     * cleared, and creation and resume run only if the activity is in the resumed state; if it was
     * paused in the meantime the process exits instead, because onResume skipped doInternalResume
     * while extraction was pending.
     */
    @Override
    public void onExtractDone(boolean is_success) {
        if (!is_success) {
            Log.e(TAG, "onExtractDone(): extract assets failed");
            exitSeldanix();
            return;
        }
        if (!mAssetsFileExtractor.isNewAssets()) {
            mStartupScreenControl.startPrepareAdScreen();
        }
        // Set before doInternalCreate runs, so the key, touch and lifecycle handlers gated on it
        // start working from this point on.
        mAssetExtractDone = true;
        Bundle saved_instance_state = mSavedInstanceState;
        mSavedInstanceState = null;
        if (!mActivityIsPaused) {
            doInternalCreate(saved_instance_state);
            doInternalResume();
        } else {
            exitSeldanix();
        }
    }

    /**
     * Posts to the instrumentation thread because Instrumentation.sendKeySync may not be called on
     * the main thread; the injected event comes back through dispatchKeyEvent like a real key.
     */
    @Override
    public void simulateKeyEvent(final KeyEvent event) {
        mInstrumentationHandler.post(new Runnable() {
            @Override
            public void run() {
                mInstrumentation.sendKeySync(event);
            }
        });
    }

    @Override
    public void shutdownEvent() {
        exitSeldanix();
    }

    /**
     * Every page except the home page can go back: when the shell has no history of its own,
     * navGoBack falls back to opening the home page.
     */
    @Override
    public boolean navCanGoBack() {
        return (mLatestUrl.indexOf(homePageUrl) < 0) ? true : false;
    }

    /**
     * Away from home this follows the content view's own history; at home it is true only when a
     * non-home page has been visited, because navGoForward reopens that page.
     */
    @Override
    public boolean navCanGoForward() {
        return (mLatestUrl.indexOf(homePageUrl) < 0) ? mContentViewProxy.canGoForward() : ((mUrlBeforeBackHome != null) ? true : false);
    }

    /**
     * At home nothing happens; elsewhere history is used first, and the home page is opened when
     * history is empty.
     */
    @Override
    public void navGoBack() {
        if (mLatestUrl.indexOf(homePageUrl) < 0) {
            if (mContentViewProxy.canGoBack())
                mContentViewProxy.goBack();
            else
                navBackToHomePage();
        }
    }

    /**
     * From home the last non-home page is reopened in a new tab with its remembered setting;
     * elsewhere the content view's history is used, and an impossible forward does nothing.
     */
    @Override
    public void navGoForward() {
        if (mLatestUrl.indexOf(homePageUrl) >= 0) {
            if (mUrlBeforeBackHome != null)
                launchNewTab(mUrlBeforeBackHome, mTabSettingBeforeBackHome);
        } else {
            if (mContentViewProxy.canGoForward())
                mContentViewProxy.goForward();
        }
    }

    @Override
    public void navBackToHomePage() {
        // Home always opens in a new tab whose setting shows the title bar and disables mouse
        // mode, applied through onTabSetting.
        launchNewTab(homePageUrl, "{\"full_screen_mode\":false,\"disable_mouse_mode\":true}");
    }

    @Override
    public void navToNewUrl(String url) {
        // A null setting makes onTabSetting apply all defaults: title bar shown, mouse mode on and
        // the phone control page reset.
        launchNewTab(url, null);
    }

    /**
     * Marks that a child activity is being shown so onSaveInstanceStateDone does not shut down;
     * onResume clears the flag again.
     */
    public void activePopupActivtiyFlag() {
        mHasPopupChildActivity = true;
    }

    /**
     * Requests that the next backgrounding keeps the process alive; onResume clears the request.
     */
    public void keepAliveWhenPaused() {
        mNeedKeepAlive = true;
    }

    /**
     * Flags a pending switch to an external controller for three seconds and tells the bridge a
     * switch is coming. If onPause arrives within that window, onPause writes the game_start
     * preference unless keep-alive was requested.
     */
    public void startingMoretv(final String controller_url) {
        Log.i(TAG, "moretv url=" + controller_url);
        mPrepareToLaunchMoretvController = true;
        mSeldaNixTvBridgeClient.indicateActivitySwitching();
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPrepareToLaunchMoretvController = false;
            }
        }, 3000);
    }

    /**
     * Shutting down on backgrounding needs all three conditions; a popup child or a keep-alive
     * request keeps the process running.
     */
    public void onSaveInstanceStateDone() {
        if (mShutdownWhenPaused == true && mHasPopupChildActivity == false && mNeedKeepAlive == false) {
            shutdownActivity();
        }
    }

    /**
     * Goes through prepareToExit, so a pending log upload gets up to three seconds before the
     * process ends.
     */
    public void shutdownActivity() {
        Log.i(TAG, "shutdownActivity()");
        prepareToExit();
    }

    /**
     * Ends the startup input lock: marks the activity ready, notifies the bridge, unlocks the
     * remote input that finishInitialization locked and the keyboard, which starts locked.
     */
    public void onCloseStartupScreen() {
        mIsActivityReady = true;
        mSeldaNixTvBridgeClient.notifyActivityReady();
        mRemoteGuestureReceiver.UnlockRemoteInput();
        lockKeyboard(false);
    }

    /**
     * Writes game_start = 1 into the startup_image preferences with a synchronous commit, so the
     * flag is stored before the bridge is told and the game activity starts.
     */
    public void indicateSwitchToGameActivity() {
        Log.i(TAG, "indicateSwitchToGameActivity");
        SharedPreferences mPrefs = getSharedPreferences("startup_image", 0);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        int game_start = 1;
        mEditor.putInt("game_start", game_start);
        mEditor.commit();
        mSeldaNixTvBridgeClient.indicateActivitySwitching();
    }

    public String getProductionMode() {
        return mProductionMode;
    }

    public String getHomePageUrl() {
        return homePageUrl;
    }

    public UserLog getUserLogObject() {
        return mUserLog;
    }

    public StartupScreenControl getStartupScreenControl() {
        return mStartupScreenControl;
    }

    /**
     * Key codes that page script asked to receive. The list is cleared on every iframe URL change
     * and every new tab so one page's requests do not outlive it; duplicates are kept and
     * dispatchKeyEvent stops at the first match.
     */
    private List<Integer> mJavascriptCatchedKey = new ArrayList<Integer>();

    public void addJsCatchedKeyCode(int keyCode) {
        mJavascriptCatchedKey.add(keyCode);
    }

    /**
     * Calls the base dispatcher directly, skipping this class's override, so a key handed back by
     * script is not caught a second time.
     */
    public void onJsPassthroughCatchedKeyCode(KeyEvent event) {
        super.dispatchKeyEvent(event);
    }

    private void clearAllJsCatchedKeyCode() {
        mJavascriptCatchedKey.clear();
    }

    /**
     * Runs on the main thread for messages posted by listeners on other threads. peekData can
     * return null, and every case except the title bar focus request reads a key from the bundle,
     * so each sender attaches one.
     */
    private void handleMainThreadMessage(Message handler_msg) {
        Bundle data_obj = handler_msg.peekData();
        switch (handler_msg.what) {
            case MSG_ID_MoreTV_Utils_Cmd: {
                String utils_cmd = data_obj.getString("cmd");
                handleMoreTVUtilsCommand(utils_cmd);
                break;
            }
            case MSG_ID_MoreTV_PlayerControl_Cmd: {
                String control_cmd = data_obj.getString("cmd");
                handleMoreTVPlayerControlCommand(control_cmd);
                break;
            }
            case MSG_ID_NetSpeed: {
                // Values below 1024 are shown as whole K/s; larger ones are divided by 1024 and
                // shown with one decimal as M/s, so 512.6 shows 513K/s and 2048 shows 2.0M/s.
                // While video is buffering the same text also replaces the loading circle's label.
                if (!ReleaseTvConfig.getConfig(this).mProductionMode.equals("game")) {
                    TextView tv_speed_view = (TextView) findViewById(R.id.text_net_speed);
                    tv_speed_view.setVisibility(View.VISIBLE);
                    float speed = data_obj.getFloat("speed");
                    DecimalFormat df_M = new DecimalFormat("###0.0");
                    DecimalFormat df_K = new DecimalFormat("###0");
                    if (speed < 1024)
                        mNetSpeedValue = df_K.format(speed) + "K/s";
                    else
                        mNetSpeedValue = df_M.format(speed / 1024.0f) + "M/s";
                    tv_speed_view.setText(mNetSpeedValue);
                    if (mIsVideoBuffering)
                        setTextForCircleAnim(mNetSpeedValue);
                }
                break;
            }
            case MSG_ID_RequestFocusOnTitleBar:
                mTitleBar.getFocusForTitleBar();
                break;
            // Shows a long toast, hides the loading circle, opens the network dialog, sets the
            // disconnected background on the iframe once system script is ready, logs the state
            // and starts a new probe; a failing probe posts this message again, so probing repeats
            // for as long as the internet stays unreachable.
            case MSG_ID_InternetNotReachableHint: {
                Toast toast = Toast.makeText(this, "电视网络异常，不能访问Internet，请检查网络", Toast.LENGTH_LONG);
                toast.show();
                hideCircleAnimView();
                showNetworkConfigDialog();
                String js_code = "iframe_page_cast_.style.backgroundImage=\"url(bg_disconnected.jpg)\"";
                Log.i(TAG,"ensuredEvalScript NetworkChangeReceiver js_code=" + js_code);
                ensuredEvalScript(js_code, 0);
                if (mUserLog != null) {
                    mUserLog.packUserLogMessage(UserLog.USER_ACTION_REPORT_NETWORK_INFO, 0, "",
                            "state", "InternetNotReachable", true);
                }
                testInternetInThread();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts the launch activity of the named package. When the package is not installed a yes or
     * no dialog offers a download, with a download address defined for two package names only; any
     * earlier download dialog is dismissed first so only one is shown.
     */
    public void launchTVApp(String app) {
        Log.d(TAG, "mxr:launch local platform remote control");
        final String app_ = app;
        Intent intent = getPackageManager().getLaunchIntentForPackage(app);
            if (intent != null) {
                startActivity(intent);
            } else {
                DialogInterface.OnClickListener pos_listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                Uri uri = null;
                                if (app_.equals("com.trans.gamehall"))
                                    uri = Uri.parse("http://203.0.113.7/Release/AndroidGameHall-debug-unaligned.apk");
                                if (app_.equals("com.skyworth.gamecenter"))
                                    uri = Uri.parse("http://203.0.113.7/Release/HealthCampaignPlatformTVOS.apk");
                                Intent download_intent =
                                        new Intent(Intent.ACTION_VIEW, uri);

                                // Without an activity that can open the download link the
                                // exception is swallowed and the dialog still closes.
                                try {
                                    startActivity(download_intent);
                                } catch (ActivityNotFoundException e) {
                                }
                                dialog.dismiss();
                            }
                        };
                DialogInterface.OnClickListener neg_listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        };
                if (downloadDialog != null)
                    downloadDialog.dismiss();
                downloadDialog = CustomDialog.CreateDialog(
                        this, "下载", "确定要下载该应用吗", "是", "否",
                        pos_listener, neg_listener);
                downloadDialog.show();
            }
    }

    /**
     * Builds a 100 dp click-wave image on the over layer and a 400 ms animation that grows it from
     * 20% to full size around its center while fading it from opaque to transparent; the listener
     * keeps the image visible only while the animation runs.
     */
    private void InitTouchPointAnimation() {
        ScaleAnimation scale_animate = new ScaleAnimation(
                0.2f, 1.0f, 0.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale_animate.setDuration(400);
        AlphaAnimation alpha_animatin = new AlphaAnimation(1.0f, 0.0f);
        alpha_animatin.setDuration(400);
        FrameLayout over_layer = (FrameLayout) findViewById(R.id.over_layer);
        mTouchWaveView = new ImageView(this);
        mTouchWaveView.setScaleType(ImageView.ScaleType.FIT_XY);
        mTouchWaveView.setImageResource(R.drawable.click_wave);
        over_layer.addView(mTouchWaveView, new FrameLayout.LayoutParams((int) (100 * mDpiScale), (int) (100 * mDpiScale)));
        mTouchWaveView.setVisibility(View.INVISIBLE);
        mTouchPointAnimation = new AnimationSet(true);
        mTouchPointAnimation.addAnimation(scale_animate);
        mTouchPointAnimation.addAnimation(alpha_animatin);
        mTouchPointAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTouchWaveView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTouchWaveView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Centers the wave on the point by laying it out half its size to each side; at density 1.5
     * the view is 150 px, so a tap at (400, 300) spans x 325 to 475 and y 225 to 375.
     */
    public void startTouchPointAnimation(int x, int y) {
        int animation_view_h =(int)(100 * mDpiScale);
        int animation_view_w =(int)(100 * mDpiScale);
        mTouchWaveView.layout(x - animation_view_w / 2, y - animation_view_h / 2, animation_view_w / 2 + x, animation_view_h / 2 + y);
        mTouchWaveView.startAnimation(mTouchPointAnimation);
    }

    public void dismissTouchPointAnimation() {
        mTouchWaveView.clearAnimation();
        mTouchWaveView.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the menu when the tap lies outside both the menu button and the menu content. While
     * the address bar is open the menu is left alone, and points exactly on an edge count as
     * outside because all comparisons are strict.
     */
    private void hideMenuWhenUserClickElseWhere(int x, int y) {
        if (mMenuLayout.isMenuVisible() && !mMenuLayout.isAddressBarVisible()) {
            float px = x;
            float py = y;
            View v = findViewById(R.id.menu_id);
            float mx1 = v.getX();
            float my1 = v.getY();
            float mx2 = mx1 + v.getWidth();
            float my2 = my1 + v.getHeight();
            if (px > mx1 && px < mx2 && py > my1 && py < my2) {
                return;
            }
            v =findViewById(R.id.menu_layout_content);
            mx1 = v.getX();
            my1 = v.getY();
            mx2 = mx1 + v.getWidth();
            my2 = my1 + v.getHeight();
            if (px > mx1 && px < mx2 && py > my1 && py < my2) {
                return;
            }
            mMenuLayout.hide();
        }
    }
    /**
     * Runs the menu check on the calling thread, then injects a down and an up 50 ms apart at the
     * given window pixels from the instrumentation thread. The down time is set 50 ms in the past
     * so the up carries roughly the current time.
     */
    public void tapOnPosition(final int x_px, final int y_px) {
        hideMenuWhenUserClickElseWhere(x_px, y_px);
        mInstrumentationHandler.post(new Runnable() {
            @Override
            public void run() {
                long current_time = System.currentTimeMillis() - 50;
                MotionEvent downEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_DOWN, x_px, y_px, 0);
                MotionEvent upEvent = MotionEvent.obtain(current_time, current_time + 50, MotionEvent.ACTION_UP, x_px, y_px, 0);
                mInstrumentation.sendPointerSync(downEvent);
                mInstrumentation.sendPointerSync(upEvent);
                downEvent.recycle();
                upEvent.recycle();
            }
        });
    }

    /**
     * Shell coordinates exclude the top bar, so its height is added; at density 1.5 the bar is 60
     * px and y 100 becomes 160.
     */
    public void tapOnShellPosition(int x_px, int y_px) {
        tapOnPosition(x_px, mTopBarHeight + y_px);
    }

    /**
     * Dispatches a 150 ms horizontal swipe of 100 px straight into dispatchTouchEvent on the
     * calling thread: a down at the point, two moves and an up at the offset, with right choosing
     * a positive offset. Times start 150 ms in the past so the up carries roughly the current
     * time.
     */
    public void constructSwipeEvent(int x_px, int y_px, boolean right) {
        long current_time = System.currentTimeMillis() - 150;
        int delta = 0;
        if (right)
            delta = 100;
        else
            delta = -100;
        MotionEvent downEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_DOWN, x_px, y_px, 0);
        MotionEvent moveEvent1 = MotionEvent.obtain(current_time, current_time + 50, MotionEvent.ACTION_MOVE, x_px + delta, y_px, 0);
        MotionEvent moveEvent2 = MotionEvent.obtain(current_time, current_time + 100, MotionEvent.ACTION_MOVE, x_px + delta, y_px, 0);
        MotionEvent upEvent = MotionEvent.obtain(current_time, current_time + 150, MotionEvent.ACTION_UP, x_px + delta, y_px, 0);
        dispatchTouchEvent(downEvent);
        dispatchTouchEvent(moveEvent1);
        dispatchTouchEvent(moveEvent2);
        dispatchTouchEvent(upEvent);
        downEvent.recycle();
        moveEvent1.recycle();
        moveEvent2.recycle();
        upEvent.recycle();
    }


    /**
     * Builds lowercase brand-model, falling back to manufacturer and device when the build values
     * are empty or unknown. The configured name replaces it only when that derived string does not
     * contain it: with brand-model acme-tv1, a configured acme keeps acme-tv1 while a configured
     * other returns other.
     */
    @SuppressLint("DefaultLocale")
    public String getDeviceName() {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        if (brand == null || brand.isEmpty() || brand.equals("unknown"))
            brand = Build.MANUFACTURER;
        if (model == null || model.isEmpty() || model.equals("unknown"))
            model = Build.DEVICE;
        String result = "";
        if ((brand + "-" + model).toLowerCase().contains(mDeviceName) || mDeviceName.equals("unknown"))
            result= (brand + "-" + model).toLowerCase();
        else
            result=mDeviceName.toLowerCase();
        return result;
    }
    /**
     * Returns the configured name as stored, without the build fallback applied by getDeviceName.
     */
    public String getDeviceNameFromConfig() {
        return mDeviceName;
    }
    public String getRealDeviceName() {
        return ReleaseTvConfig.getRealDeviceName(this);
    }
    /**
     * Only the phone id is written to the screen; the tv id argument is not displayed.
     */
    public void setDisplayDeviceId( String tv_id, String phone_id ) {
        TextView phone_id_view = (TextView) findViewById(R.id.text_phone_id);
        phone_id_view.setText(phone_id);
    }

    /**
     * Shows the time as HH:mm and reschedules itself every 10 seconds on the main handler, so a
     * minute change appears within at most 10 seconds; each run posts the next one.
     */
    private void updateTimeDisplay() {
        TextView time_view = (TextView) findViewById(R.id.text_date_time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String time_string = sdf.format(new Date());
        time_view.setText(time_string);
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTimeDisplay();
            }
        }, 10000);
    }

    /**
     * Returns whether a poster screen was hidden; the input dispatchers use a true result to
     * consume that first input instead of delivering it.
     */
    public boolean clearPosterScreen() {
        return mStartupScreenControl.hidePosterScreen();
    }

    /**
     * Null until finishInitialization has created the receiver.
     */
    public RemoteGuestureReceiver getRemoteGuestureReceiver() {
        return mRemoteGuestureReceiver;
    }

    /**
     * Sets the build-mode defaults for the home page and title bar; both history URLs start at
     * home so the navigation tests see the home page until the iframe reports another URL.
     */
    private void initialWithProductionMode(){
        if (mProductionMode.equals("game")) {
          homePageUrl = GAME_HOMEPAGE_URL;
          mHasTitleBar = false;
        } else {
          homePageUrl = BROWSER_HOMEPAGE_URL;
          mHasTitleBar = true;
        }
        mLatestUrl = homePageUrl;
        mLastUrl = homePageUrl;
    }
    /**
     * Replaces the defaults with ReleaseTvConfig values. It runs in onCreate before LoadAssets and
     * before doInternalCreate, both of which read mSystemJsLocation and the title bar fields set
     * here.
     */
    private void reInitialProductionModeByConfig() {
        ReleaseTvConfig tv_config = ReleaseTvConfig.getConfig(this);
        mProductionMode = tv_config.mProductionMode;
        homePageUrl = tv_config.mHomePageUrl;
        mDeviceName = tv_config.mDeviceName;
        mAutoUpdatePath = tv_config.mAutoUpdatePath;
        mHasTitleBar = tv_config.mHasTitleBar;
        mNeedsAddressBar = tv_config.mNeedsAddressBar;
        mTitle = tv_config.mTitle;
        mShowMenuBtn = tv_config.mShowMenuBtn;
        mShowHelpBtn = tv_config.mShowHelpBtn;
        mTitleFontSize = tv_config.mTitleFontSize;
        mSystemJsLocation = tv_config.mSystemJsLocation;
        mMoretvDownloadUrl = tv_config.mMoretvDownloadUrl;
    }

    /**
     * First startup phase: reads the launch intent, loads configuration, shows the enter cover and
     * starts asset extraction; browser setup waits until onExtractDone.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialWithProductionMode();
        Intent intent = getIntent();
        String action_url = intent.getAction();
        String action_type = intent.getType();
        Log.d(TAG, "mxr: action=" + action_url + ",type=" + action_type);

        // TYPE html5 makes the GAME extra the start URL, overriding a VIEW intent's data; TYPE
        // native parses GAME as JSON and starts the game launcher activity while this activity
        // continues its own startup.
        gametype = intent.getStringExtra("TYPE");
        String game = intent.getStringExtra("GAME");
        Log.d(TAG, "pwk: game=" + game + ", type = " + gametype + ",  intent = " + intent.toString());
        if(action_url!=null && action_url.equals("android.intent.action.VIEW")){
            mStartupUrl = getUrlFromIntent(intent);
            Log.d(TAG, "mxr: url received is:" + mStartupUrl);
        }
        if(gametype != null && gametype.equals("html5")){
            mStartupUrl = game;
            Log.d(TAG,"pwk: mStartupUrl = " + mStartupUrl);
        }

        if(gametype != null && gametype.equals("native")){
            Log.d(TAG,"pwk: TRANSMENSION NATIVE GAME HAS STARTED");
            // A malformed native game description only prints the stack trace, and no launcher
            // activity is started.
            try {
                JSONObject data_obj=new JSONObject(game);
                Intent nativeIntent = new Intent(mActivity, GameLauncher.class);
                nativeIntent.putExtra("packageName", data_obj.getString("packageName"));
                nativeIntent.putExtra("gameName", data_obj.getString("gameName"));
                nativeIntent.putExtra("controllerUrl", data_obj.getString("controllerUrl"));
                nativeIntent.putExtra("seldanixVersion", CurrentVersion.getVerName(this));
                mActivity.startActivity(nativeIntent);
                Log.d(TAG,"pwk: TRANSMENSION NATIVE GAME HAS STARTED");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Kept until onExtractDone passes it to doInternalCreate, so the restored URL and window
        // state survive the wait for extraction.
        mSavedInstanceState = savedInstanceState;

        setContentView(R.layout.content_shell_activity);
        reInitialProductionModeByConfig();
        mDialogTouchEventProxy = new DialogTouchEventProxy(this);
        ImageResourceManager.initial(this,mMainThreadHandler);
        mImageResourceManager = ImageResourceManager.getInstance();
        mStartupScreenControl = new StartupScreenControl(this, mImageResourceManager);
        mStartupScreenControl.showEnterCover();
        SystemInfo.measureScreen(this, (FrameLayout) findViewById(R.id.contentview_video_layer));

        LoadAssets();
        // Manifest metadata supplies the content id and the control page settings for the bridge
        // client. If the package lookup fails onCreate returns early, before the bridge client and
        // the loading views are set up.
        ApplicationInfo ai = null;
        try {
            ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "onCreate(): NameNotFoundException");
            return;
        }
        Bundle bundle = ai.metaData;
        String g_SeldaNixContentId = bundle.getString("SeldaNixContentId");
        String g_ControlPageUrlInPhone = bundle.getString("ControlPageUrlInPhone");
        String g_ControlPageVerName = bundle.getString("ControlPageVerName");
        SeldaNixTvBridgeClient.ControlPageSetting g_ControlPageSetting = new
                SeldaNixTvBridgeClient.ControlPageSetting(g_ControlPageUrlInPhone, g_ControlPageVerName);
        mSeldaNixTvBridgeClient = SeldaNixTvBridgeClient.createSeldaNixTvBridgeInActivity(
                this, g_SeldaNixContentId, g_ControlPageSetting, mSeldaNixTvBridgeClientInitedCallback);
        // Automatic connection is switched off; finishInitialization connects explicitly as its
        // last step.
        mSeldaNixTvBridgeClient.disableAutoConnectToService();
        mWaitingAnimationView = (LinearLayout) findViewById(R.id.common_loading_anim_view);
        mWaitingAnimationView.setVisibility(View.GONE);
        mWaitingCircleView = (ProgressBar) findViewById(R.id.loading_circle_large);
        mWaitingCircleViewSmall = (ProgressBar) findViewById(R.id.loading_circle_small);
        // hideCircleAnimView reads mLatestUrl, which initialWithProductionMode already set at the
        // start of onCreate.
        hideCircleAnimView();
        // Loads the optional debug JSON that gotoDownloadPage may consult.
        LoadDebugConfig();
        startAdotSdk();
    }

    /**
     * Sends an implicit broadcast asking the video-parse component to start; its results come back
     * through the receivers registered in doInternalResume.
     */
    private void startAdotSdk() {
        Intent intent_adot = new Intent();
        intent_adot.setAction("com.rockitv.action.START_SDK");
        sendBroadcast(intent_adot);
    }
    /**
     * Builds everything that needs the extracted assets. The order matters: the command line must
     * be complete before the native library loads and the browser process starts, and the helpers
     * and views must exist before finishInitialization uses them.
     */
    private void doInternalCreate(final Bundle savedInstanceState) {
        Log.i(TAG, " ActiveLifeCycle onCreate");
        mActivityLifeCycleListener = new ActivityLifeCycleListener(this);
        mActivityLifeCycleListener.OnCreate(savedInstanceState);
        InitScreenInfo();
        // A command line already initialized in this process is kept as it is, so intent arguments
        // only apply to the first creation.
        if (!CommandLine.isInitialized()) {
            CommandLine.initFromFile(COMMAND_LINE_FILE);
            String[] commandLineParams = getCommandLineParamsFromIntent(getIntent());
            if (commandLineParams != null) {
                CommandLine.getInstance().appendSwitchesAndArguments(commandLineParams);
            }
        }
        LoadStartupParameter();

        waitForDebuggerIfNeeded();
        DeviceUtils.addDeviceSpecificUserAgentSwitch(this);
        try {
            // The native library is loaded by full path from the app's lib directory; a load
            // failure finishes the activity before any helper is created.
            String library_fullpath="/data/data/" + this.getPackageName() + "/lib/libcontent_shell_content_view.so";
            LibraryLoader.librariesFullPath=new String[] {library_fullpath};
            LibraryLoader.ensureInitialized();
        } catch (ProcessInitException e) {
            Log.e(TAG, "ContentView initialization failed.", e);
            finish();
            return;
        }
        // The activity's updater logs to update_info_tv.log and uses the configured update path;
        // the service updater has no log file and an empty path.
        mAutoUpdate = new AutoUpdate(this, mActivityApkName, this.getPackageName(),
                "update_info_tv.log", this, mAutoUpdatePath);
        mServiceAutoUpdate = new AutoUpdate(this, mServiceApkName, "org.chromium.service_server",
                null, this, "");

        // Helpers are created here but most are wired to the content view only in
        // finishInitialization, after the browser process has started.
        mContentViewProxy = new ContentViewProxy(this);
        mCastLinker = new CastLinker(this);
        mCastLinkerSocketDReceiver = new CastLinkerSocketDReceiver(this);
        mContentShellJavascriptBridge = new ContentShellJavascriptBridge(this, this);
        mContentShellJavascriptBridge.SetJavaScriptStateStorage(mActivityLifeCycleListener.GetJavaScriptStateStorage());
        mRemoteCookieDReceiver = new RemoteCookieDReceiver(this, mCastLinkerSocketDReceiver);
        mCookiePort = new CookiePort(this);
        mCookiePort.SetCookieChannel(mRemoteCookieDReceiver);
        mOpenPhoneControlPage = new OpenPhoneControlPage(this, mSeldaNixTvBridgeClient);
        mDownloadManager = new DownloadManager(this, mContentViewProxy);
        mTVScreenshotReceiverPin = new ScreenshotReceiverPin(this);
        // Registers this activity as the static delegate, so the NavigationDelegate calls made by
        // the key and menu handlers reach the nav methods of this class.
        NavigationDelegate.setDelegate(this);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

        FrameLayout content_view_container= (FrameLayout) findViewById(R.id.content_view_container);
        FrameLayout content_whole_layout= (FrameLayout) inflater.inflate(R.layout.content_view, null);
        content_view_container.addView(content_whole_layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout title_bar_container= (FrameLayout) findViewById(R.id.title_bar_container);
        mTitleBar=(TitleBar) inflater.inflate(R.layout.content_title_bar, null);
        // Picks the title bar layout by width in dp: above 1900 a 1080p variant, with a separate
        // one for one configured device name, below 1000 the 960 variant, and otherwise the
        // default inflated just before.
        if (mScreenWidth / mDpiScale > 1900) {
            if (mDeviceName.equals("lenovo"))
              mTitleBar = (TitleBar) inflater.inflate(R.layout.content_title_bar_lenovo_1080p, null);
            else
              mTitleBar=(TitleBar) inflater.inflate(R.layout.content_title_bar_1080p, null);
        } else if (mScreenWidth / mDpiScale < 1000) {
            mTitleBar=(TitleBar) inflater.inflate(R.layout.content_title_bar_960, null);
        }
        title_bar_container.addView(mTitleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 16.0f));
        mTitleBar.initial(this);
        mUrl=(EditText) findViewById(R.id.url_search_id);

        // Config values override the layout only when set: a non-empty title, hidden buttons and a
        // non-zero font size.
        if ( !mTitle.isEmpty() ) {
            mTitleBar.setTitle(mTitle);
        }
        if ( mShowMenuBtn == false) {
            mTitleBar.hideMenuButton();
        }
        if ( mShowHelpBtn == false) {
            mTitleBar.hideHelpButton();
        }
        if ( mTitleFontSize != 0) {
            mTitleBar.setTitleFontSize(mTitleFontSize);
        }
        // Address bar visibility is applied only when a title bar exists; otherwise
        // configureNoTitleBar hides the whole container later in this method.
        if (mHasTitleBar) {
            if (mNeedsAddressBar)
                mTitleBar.showAddressBar();
            else
                mTitleBar.hideAddressBar();
        }

        mShellManager = (ShellManager) content_whole_layout.findViewById(R.id.shell_manager);
        mShellManager.installContentViewProxy(mContentViewProxy);
        mWindowAndroid = new WindowAndroid(this);
        // Restores window state saved by onSaveInstanceState; on a fresh start the bundle is null.
        mWindowAndroid.restoreInstanceState(savedInstanceState);
        mShellManager.setWindow(mWindowAndroid);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout float_view_container = (FrameLayout) findViewById(R.id.over_layer);
        FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The IME hint view lives on the over layer; the bridge inited callback hands it to
        // ImeReceiverPin.
        mImeHintView = new ImeView(this, this, float_view_container);

        mMousePointerView = new MousePointerView(this, this);
        mClipRectView = new ClipRectView(this);
        if (float_view_container != null)
            float_view_container.addView(mClipRectView, layout_params);
        mClipRectView.setVisibility(View.INVISIBLE);

        mJsDialog = JsDialog.creatSystemDialog(this);
        mJsDialog.setContentViewProxy(mContentViewProxy);
        // The intent's data becomes the shell's startup URL here, but finishInitialization later
        // sets the startup URL again from the start-url switch or the saved state.
        String startupUrl = getUrlFromIntent(getIntent());
        if (!TextUtils.isEmpty(startupUrl)) {
            mShellManager.setStartupUrl(Shell.sanitizeUrl(startupUrl));
        }

        // With the dump-render-tree switch the browser processes start synchronously and
        // initialization finishes inline; otherwise finishInitialization or initializationFailed
        // is called from the asynchronous startup callback.
        if (CommandLine.getInstance().hasSwitch("dump-render-tree")) {
            if (BrowserStartupController.get(this).startBrowserProcessesSync(9)) {
                finishInitialization(savedInstanceState);
            } else {
                initializationFailed();
            }
        } else {
            BrowserStartupController.get(this).startBrowserProcessesAsync(
                    new BrowserStartupController.StartupCallback() {
                        @Override
                        public void onSuccess(boolean alreadyStarted) {
                            finishInitialization(savedInstanceState);
                        }

                        @Override
                        public void onFailure() {
                            initializationFailed();
                        }
                    });
        }
        // Created only once per activity instance; finishInitialization exposes it to page script
        // and uses its id for the user log.
        if (mDeviceUuid == null) {
            mDeviceUuid = new DeviceUuidFactory(this);
        }
        // Start of the session that getLifeSpan measures for the exit log.
        mLaunchDate = new Date( System.currentTimeMillis() );
        setupMenuLayout();
        InitTouchPointAnimation();
        updateTimeDisplay();
        // Without a title bar the container is hidden and the window stays fullscreen.
        if (!mHasTitleBar)
            configureNoTitleBar();
        // Watches the content container; onKeyUp reads its hiding time to swallow a back key that
        // arrives within 800 ms of the native IME closing.
        mNativeImeVisibleSensor = new NativeImeVisibleSensor(content_view_container);

        // The player and utils bridges call back through dispatchMoreTvPlayerControlCommand and
        // dispatchMoreTvUtilsCommand; both are handed to the script core, whose object
        // finishInitialization exposes to pages.
        mMediaPlayerImplSeldanix = new MediaPlayerImplSeldanix(getApplicationContext());
        mMediaPlayerImplSeldanix.registerPlayerControlClient(this);

        mUtilsImplSeldanix = new UtilsImplSeldanix(getApplicationContext());
        mUtilsImplSeldanix.registerUtilsClient(this);

        mJavaScripCore = new JavaScripCore();
        mJavaScripCore.init(getApplicationContext(), mUtilsImplSeldanix, mMediaPlayerImplSeldanix);

        Log.w("ContentShellActivity",
                "==>OrsaDebug: OnCreate Done ");

        // Payment results come back as messages on mHandler.
        mPaymentManager = new SeldanixPaymentManager(mActivity.getApplicationContext());
        mPaymentManager.setMessageHandler(mHandler);

        // A dedicated looper thread for synthetic input; simulateKeyEvent and tapOnPosition post
        // their work to its handler.
        mInstrumentationThread = new HandlerThread("Instrumentation_working");
        mInstrumentationThread.start();
        mInstrumentationHandler = new Handler(mInstrumentationThread.getLooper());
        mInstrumentation = new Instrumentation();
    }

    /**
     * Registers a receiver for the broadcast action equal to the third-party app id; a null or
     * empty id registers nothing.
     */
    private void registerSeldanixPaymentResultReceiver() {
        if (mThirdPartyAppID == null || mThirdPartyAppID.equals("")) {
            return;
        }
        mPaymentResultReceiver = new SeldanixPaymentResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(mThirdPartyAppID);
        registerReceiver(mPaymentResultReceiver, filter);
    }

    /**
     * Only unregisters when a receiver was created, so builds without a third-party id skip it.
     */
    private void unregisterSeldanixPaymentResultReceiver() {
        if (mPaymentResultReceiver != null)
            unregisterReceiver(mPaymentResultReceiver);
    }

    /**
     * Storing the id and registering immediately means results for that id are received from now
     * on.
     */
    public void setThirdPartyAppID(String string) {
        mThirdPartyAppID = string;
        registerSeldanixPaymentResultReceiver();
    }

    /**
     * Null-safe only after finishInitialization, which creates the gesture receiver it asks.
     */
    public boolean isPhoneConnected() {
        boolean ret = false;
        if (mRemoteGuestureReceiver.isPhoneConnected()) {
            ret = true;
        }
        Log.i(TAG, "isPhoneConnected(): result = " + ret);
        return ret;
    }

    /**
     * Clears mResult before calling the iframe's payResult function with the given text wrapped in
     * single quotes.
     */
    private void setPaymentResultToWebApp(String result) {
        mResult = "";
        String mCallJSFuncCmd = "iframe_page_cast_.contentWindow.payResult('" + result + "')";
        mContentViewProxy.evaluateJavaScript(mCallJSFuncCmd);
    }

    /**
     * A width above 1900 dp selects the high-density menu layout in place of the default inflated
     * first; the chosen view fills the menu container.
     */
    public void setupMenuLayout() {
        FrameLayout menu_layout_container = (FrameLayout) findViewById(R.id.menu_layout_container);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        mMenuLayout = (MenuLayoutView) inflater.inflate(R.layout.menu_layout, null);
        Log.d(TAG,"mxr: screenwidth="+mScreenWidth+", dpi="+mDpiScale);
        if(mScreenWidth / mDpiScale>1900)
            mMenuLayout = (MenuLayoutView) inflater.inflate(R.layout.menu_hdpi_layout, null);
        menu_layout_container.addView(mMenuLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        mMenuLayout.initial(this);

    }
    /**
     * Runs once the browser process is up. It launches the shell, registers every Java bridge
     * object under the name page script uses, wires the gesture receiver with remote input locked,
     * and then starts the update check, the user log, the net speed monitor, the internet probe,
     * the local HTTP server and the delayed tasks, connecting the bridge client last.
     */
    private void finishInitialization(Bundle savedInstanceState) {
        String shellUrl = CommandLine.getInstance().getSwitchValue("start-url", "http://www.google.com");
        Log.w("ContentShellActivity",
                "==>OrsaDebug: finishInitialization shell URL=" + shellUrl);
        // LoadStartupParameter always appends a start-url switch when it succeeds, so the saved
        // URL is used only when that step failed; without either, the default passed to
        // getSwitchValue is loaded.
        if (!CommandLine.getInstance().hasSwitch("start-url") && savedInstanceState != null
                && savedInstanceState.containsKey(ACTIVE_SHELL_URL_KEY)) {
            shellUrl = savedInstanceState.getString(ACTIVE_SHELL_URL_KEY);
        }
        mShellManager.setStartupUrl(shellUrl);
        mShellManager.launchShell(shellUrl);
        mActivityLifeCycleListener.SetContentViewProxy(mContentViewProxy);
        mRemoteCookieDReceiver.SetContentViewProxy(mContentViewProxy);
        mContentViewProxy.coreSetVideoLayoutLayer((FrameLayout) findViewById(R.id.contentview_video_layer));
        mContentViewProxy.coreSetShellViewPositionView(findViewById(R.id.shell_container));
        mShellManager.installDownloader( mDownloadManager );
        mBrowserInterface = new BrowserInterface(this, mContentViewProxy);
        mContentViewProxy.addJavascriptInterface(mBrowserInterface, "jBrowserInterface");
        mContentViewProxy.addJavascriptInterface(mCastLinker, "jCastLinker");
        mRemoteGuestureReceiver=new RemoteGuestureReceiver(this, mContentViewProxy);
        // Remote input stays locked until onCloseStartupScreen or hideWaitingAnimation unlocks it.
        mRemoteGuestureReceiver.LockRemoteInput();
        mRemoteGuestureReceiver.SetMousePointer(mMousePointerView);
        mRemoteGuestureReceiver.setOnRemoteGestureListener(this);
        mRemoteGuestureReceiver.SetClipRectView(mClipRectView);
        mRemoteGuestureReceiver.SetKeyboardDelegate(this);
        mContentViewProxy.coreSetRemoteControllerSocket(mRemoteGuestureReceiver);
        mContentViewProxy.addJavascriptInterface(mRemoteGuestureReceiver, "jRemoteGuestureReceiver");
        mRemoteGuestureDReceiver = new RemoteGuestureDReceiver(this, mCastLinkerSocketDReceiver, mRemoteGuestureReceiver);
        mContentViewProxy.addJavascriptInterface(mContentShellJavascriptBridge, "jContentShellJBridge");
        mTVScreenshotReceiverPin.SetContentViewProxy(mContentViewProxy);
        mRemoteVideoControlReceiver=new RemoteVideoControlReceiver(this);
        mContentViewProxy.addJavascriptInterface(mRemoteVideoControlReceiver, "jRemoteVideoControlReceiver");
        mStatusSyncReceiver = new StatusSyncReceiver(this);
        mStatusSyncReceiver.setContentViewProxy(mContentViewProxy);
        mContentViewProxy.addJavascriptInterface(mStatusSyncReceiver, "jStatusSyncReceiver");
        mRemoteJavascriptReciever = new RemoteJavascriptReceiver(this, mContentViewProxy);
        mContentViewProxy.addJavascriptInterface(mRemoteJavascriptReciever, "jRemoteJavascriptReceiver");
        mRemoteJsonReciever = new RemoteJsonReceiver(this, mContentViewProxy);
        mContentViewProxy.addJavascriptInterface(mRemoteJsonReciever, "jTVMessageSender");
        mLinkerControl = new LinkerControl(this, mSeldaNixTvBridgeClient);
        mContentViewProxy.addJavascriptInterface(mLinkerControl, "jLinkerControl");
        mNewPageSensorReceiver = new NewPageSensorReceiver(this);
        mShellManager.installNewPageSensor(mNewPageSensorReceiver);
        mRemoteGuestureReceiver.setNewPageSensor(mNewPageSensorReceiver);
        mNewPageSensorReceiver.SetShellLoadingCoverClient(this);
        mContentViewProxy.addJavascriptInterface(mNewPageSensorReceiver, "jNewPageSensorR");
        mContentViewProxy.addJavascriptInterface(mOpenPhoneControlPage, "jOpenPhoneControl");
        mContentViewProxy.addJavascriptInterface(mDeviceUuid, "jDeviceUuid");

        mContentViewProxy.addJavascriptInterface(mDownloadManager, "jDownloadManager");
        // From here on, backgrounding no longer shuts the process down until an update callback
        // sets the flag again.
        mShutdownWhenPaused = false;
        mAutoUpdate.StartCheckUpdate(false, false, false);
        CommonFunc.getInstance().setOnCommonFuncListener(this);
        // The user log is keyed by the real device name, the persistent device id and the app
        // version name.
        mUserLog = new UserLog(this, getRealDeviceName(), 0,
                mDeviceUuid.getDeviceUuid(), CurrentVersion.getVerName(this));
        // get net speed
        mNetSpeed = NetSpeed.getInstance();
        // getInstance may return null, in which case no speed updates arrive; otherwise refreshes
        // come in through OnNetSpeedRefresh.
        if (mNetSpeed != null) {
            mNetSpeed.setOnNetSpeedRefreshListener(this);
            mNetSpeed.startNetSpeedMonitor();
        }
        // The circle with its check-network label stays up until the reachability probe hides it
        // or reports failure.
        showCenterCircleAnimaView();
        setTextForCircleAnim("检查网络");
        testInternetInThread();
        mRemoteLocalResourceReceiver = new RemoteLocalResourceReceiver(this, mContentViewProxy);
        // Each request for a video client creates a new one bound to the remote video receiver,
        // with this activity as its assistant so fullscreen enter and exit come back here.
        mContentViewProxy.setContentViewClient(new ContentViewClient(){
            @Override
            public ContentVideoViewClient getContentVideoViewClient() {
                ActivityContentVideoViewClient client = new
                        ActivityContentVideoViewClient(ContentShellActivity.this, mRemoteVideoControlReceiver);
                client.setAssistant(ContentShellActivity.this);
                return client;
            }
        });
        IJavaScriptCore jsc = mJavaScripCore.getJavaScriptObject();
        mContentViewProxy.addJavascriptInterface(jsc, "MORETV");

        // The local HTTP server serves files from the filesystem root on port 9820; onStop stops
        // it and onRestart starts it again.
        String rootPath = "/";
        wwwroot = new File(rootPath);
        startHttpServer();
        // The start of the session is logged after 5 s, the startup image check runs now and the
        // library update follows after 6 s.
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mUserLog.packUserLogMessage(UserLog.USER_ACTION_START_SELDANIX, 0, "",
                        "", "", true);
            }
        }, 5000);
        mStartupScreenControl.checkStartupImageWithServer();
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateAdotHlsServerLibrary();
            }
        }, 6000);

        mSeldaNixTvBridgeClient.manualConnectToService();
    }
    /**
     * Hands a cloud configuration endpoint, the external directory under app data and the adot
     * preferences to ConfigurableResourceUpdate, which decides what to download.
     */
    private void updateAdotHlsServerLibrary() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("adot", 0);
        String file_path = "/data/data/" + this.getPackageName() + "/external/";
        String url = "http://www.castvendor.example/portal/index.php/config/so/get_so_info";
        new ConfigurableResourceUpdate().updateResourceFromCloud(url, file_path, prefs);
    }

    /**
     * Called when a log upload completes. After prepareToExit has requested an exit the process
     * ends here instead of waiting for the timeout; a result of 0 flushes the pending log entries
     * when the method gets that far.
     */
    @Override
    public void OnSendLogResult(String result) {
        Log.i(TAG, "mxr: OnSendLogResult()" + result);
        if (mNeedFinishActivity) {
            exitSeldanix();
        }
        if (result.equals("0")) {
            mUserLog.flushUserLog();
        }
    }

    /**
     * Listener callback that may come from another thread; the speed travels in a bundle to the
     * main handler, which updates the view.
     */
    @Override
    public void OnNetSpeedRefresh(float speed) {
        Message handler_msg = new Message();
        handler_msg.what = MSG_ID_NetSpeed;
        Bundle data_obj = new Bundle();
        data_obj.putFloat("speed", speed);
        handler_msg.setData(data_obj);
        mMainThreadHandler.sendMessage(handler_msg);
    }

    /**
     * Remote flip gestures reuse the same edge-swipe logic as pointer moves from the keys.
     */
    @Override
    public void OnFlipPage(int dx, int dy) {
        flipPageUseFakedSwipeEvent(dx, dy);
    }

    /**
     * Shows a short toast and finishes the activity; the process itself keeps running.
     */
    private void initializationFailed() {
        Log.e(TAG, "ContentView initialization failed.");
        Toast.makeText(this, R.string.browser_process_initialization_failed,
                Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Milliseconds since doInternalCreate, or 0 before it; prepareToExit converts it to minutes,
     * so 90000 ms is logged as 1.5.
     */
    private long getLifeSpan() {
        long span = 0;
        Date curDate = new Date( System.currentTimeMillis() );
        if (mLaunchDate != null)
            span = curDate.getTime() - mLaunchDate.getTime();
        return span;
    }

    public void setPayActivityFlag() {
        mIsPayActivityExist = true;
    }

    public void setPaymentCnyAmount(String cnyAmount) {
        mPaymentCnyAmount = cnyAmount;
    }

    /**
     * Stops monitoring and tells the bridge the shutdown is deliberate. Unless a payment activity
     * is open it drops the payment objects and ends the process, finishing the activity first when
     * the bridge forced the close; while a payment activity is open nothing more happens.
     */
    private void exitSeldanix() {
        if (mNetSpeed != null)
            mNetSpeed.stopNetSpeedMonitor();
        Log.i(TAG, "exitSeldaNix apk setting flag");
        if (mSeldaNixTvBridgeClient != null)
            mSeldaNixTvBridgeClient.indicateActivityShutDownWithoutCrash();
        if (!mIsPayActivityExist) {
            Log.i(TAG, "exitSeldaNix apk exit(0)");
            unregisterSeldanixPayment();
            if (!mIsForceCloseActivity) {
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                finish();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
    /**
     * Drops the manager reference and unregisters the result receiver if one was registered.
     */
    private void unregisterSeldanixPayment() {
        if (mPaymentManager != null)
            mPaymentManager = null;
        unregisterSeldanixPaymentResultReceiver();
    }

    /**
     * Graceful exit: stops the HTTP server, logs the session length in minutes, ends the analytics
     * sessions and gives the log upload up to three seconds, after which the timer exits unless
     * onResume has moved the token. Does nothing while a payment activity is open.
     */
    private void prepareToExit() {
        if (!mIsPayActivityExist) {
            mNeedFinishActivity = true;
            stopHttpServer();
            long duration = getLifeSpan();
            mUserLog.packUserLogMessage(
                    UserLog.USER_ACTION_EXIT_SELDANIX, duration / 1000.0f / 60.0f, "", "", "", true);
            FlurryAgent.onEndSession(this);
            mTimeoutShutDownToken++;
            // The captured value is compared when the timer fires; a resume in between changes
            // mTimeoutShutDownToken and cancels this exit.
            final int timeout_token = mTimeoutShutDownToken;
            MobclickAgent.onPause(this);
            // Exit anyway if the log upload does not finish in time
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (timeout_token == mTimeoutShutDownToken) {
                        exitSeldanix();
                    }
                }
            }, 3000);
        }
    }
    /**
     * Called with the iframe's new URL. The browser error page shows an offline or bad-address
     * toast, and when offline returns before any state changes. For the shell iframe notification
     * it hides the loading circle, ends buffering, drops script key catches and shifts the URL
     * history; a non-home page is remembered with its tab setting for forward navigation from
     * home.
     */
    public void OnIframeUrlChange(String notify_text, String target_url) {
        if (target_url.equals("data:text/html,chromewebdata")) {
            Log.d(TAG, "mxr: the url is invalid, redirect it to baidu search");
            if (!mIsNetworkConnected) {
                Toast toast_net = Toast.makeText(this, "电视网络未连接，请先配置网络", 2000);
                toast_net.show();
                return;
            }
            Toast toast = Toast.makeText(this, "访问异常，请检查网址是否正确或者网络是否正常", 4000);
            toast.show();
        }
        if (notify_text.equals("ifr_page_cast")) {
            hideCircleAnimView();
            mIsVideoBuffering = false;
            clearAllJsCatchedKeyCode();
            mLastUrl = mLatestUrl;
            mLatestUrl = target_url;
            if (mLatestUrl.equals(homePageUrl)) {
                // At home the scroll hint gradients are hidden right away.
                handleGradientBlueEffect(0);
            } else {
                mUrlBeforeBackHome = target_url;
                mTabSettingBeforeBackHome = mLatestTabSetting;
            }
        }
    }

    /**
     * Until extraction finishes the helpers do not exist, so only the base state is saved;
     * afterwards the lifecycle listener state, the current URL and the window state are added.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG,"mxr: onSaveInstanceState");
        if (mAssetExtractDone) {
            mActivityLifeCycleListener.OnSaveInstanceState(outState);
            outState.putString(ACTIVE_SHELL_URL_KEY, mContentViewProxy.getUrl());
            mWindowAndroid.saveInstanceState(outState);
        }
    }

    /**
     * With the wait-for-java-debugger switch startup blocks until a debugger attaches.
     */
    private void waitForDebuggerIfNeeded() {
        if (CommandLine.getInstance().hasSwitch("wait-for-java-debugger")) {
            Log.e(TAG, "Waiting for Java debugger to connect...");
            Debug.waitForDebugger();
            Log.e(TAG, "Java debugger connected. Resuming execution.");
        }
    }

    /**
     * mLastKeyAction drives acceleration in mouse mode: when the event before a direction key down
     * was also a down, as with a held key repeating, the step grows to 2.5 times the base.
     */
    private int mLastKeyCode;
    private int mLastKeyAction;

    /**
     * Back is resolved in priority order: close the address bar, close the menu, swallow it if the
     * native IME just closed, forward it as Escape to a page whose URL contains the player marker,
     * go back in history when online, and otherwise ask whether to exit. Menu up goes to such a
     * page's script or toggles the menu.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG,"onkeyup, keycode=" + keyCode);
        if (!mAssetExtractDone) return true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mMenuLayout.isAddressBarVisible()) {
                mMenuLayout.hideAddressBar();
                return true;
            }
            if (mMenuLayout.isMenuVisible()) {
                clickMenu(null);
                return true;
            }
            // Seems native ime is dismissed by press back, do nothing here
            if (System.currentTimeMillis() - mNativeImeVisibleSensor.getHidingTimeStamp() < 800) {
                return true;
            }
            // The exitApp utils command sets mExitMoretv and simulates back, so that back skips
            // the Escape path, and the flag is cleared for the next press.
            if (mLatestUrl.contains("moretv") && mExitMoretv == false) {
                KeyEvent key_event_esc_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE);
                simulateKeyEvent(key_event_esc_down);
                KeyEvent key_event_esc_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE);
                simulateKeyEvent(key_event_esc_up);
                return true;
            }
            mExitMoretv = false;
            // When offline, back never navigates and always offers to exit.
            if (mIsNetworkConnected && NavigationDelegate.navCanGoBack())
                NavigationDelegate.navGoBack();
            else {
                DialogInterface.OnClickListener pos_listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                prepareToExit();
                            }
                        };
                DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                // Any earlier exit dialog is dismissed so repeated presses show only one; the app
                // label is appended to the question and stays empty if the lookup fails.
                if (dialog_exit != null)
                    dialog_exit.dismiss();
                PackageManager pm = this.getPackageManager();
                String app_name = "";
                try {
                    app_name = pm.getApplicationLabel(
                            pm.getApplicationInfo(this.getPackageName(), 0)).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (app_name == null)
                    app_name = "";
                dialog_exit = CustomDialog.CreateDialog(this, null,
                        mActivity.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_MESSAGE) + app_name + "?",
                        mActivity.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_POSITIVE_BUTTON),
                        mActivity.getResources().getString(R.string.EXIT_TV_BACKGROUND_DOWNLOAD_NEGATIVE_BUTTON),
                        pos_listener, neg_listener);
                dialog_exit.show();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mLatestUrl.contains("moretv")) {
                String js_code = "(function(){iframe_page_cast_.contentWindow.keyupEvt.keyCode = " + keyCode +
                        ";iframe_page_cast_.contentDocument.body.dispatchEvent(iframe_page_cast_.contentWindow.keyupEvt);})()";
                mContentViewProxy.evaluateJavaScript(js_code);
                requestFocusOnIframe();
                return true;
            }
            clickMenu(null);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shared by onKeyDown and dispatchKeyEvent to drop enter and center presses repeated within
     * 500 ms.
     */
    private int mLastKeyDownCode = -1;
    private long mLastKeyDownTime = 0;
    /**
     * Menu down is always consumed; on pages whose URL contains the player marker a keydown event
     * is dispatched into the iframe, matching the keyup that onKeyUp sends.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (mLastKeyDownCode == keyCode) {
                if (System.currentTimeMillis() - mLastKeyDownTime < 500) {
                    return true;
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mLatestUrl.contains("moretv")) {
                String js_code = "(function(){iframe_page_cast_.contentWindow.keydownEvt.keyCode = " + keyCode +
                        ";iframe_page_cast_.contentDocument.body.dispatchEvent(iframe_page_cast_.contentWindow.keydownEvt);})()";
                mContentViewProxy.evaluateJavaScript(js_code);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ignored until extraction is done. The two memory actions simulate memory pressure; any other
     * intent with data loads that URL straight into the active shell, without the iframe shell
     * page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (!mAssetExtractDone) return;
        if (getCommandLineParamsFromIntent(intent) != null) {
            Log.i(TAG, "Ignoring command line params: can only be set when creating the activity.");
        }
        if (ACTION_LOW_MEMORY.equals(intent.getAction())) {
            MemoryPressureListener.simulateMemoryPressureSignal(
                    ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        } else if (ACTION_TRIM_MEMORY_MODERATE.equals(intent.getAction())) {
            MemoryPressureListener.simulateMemoryPressureSignal(
                    ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        } else {
            String url = getUrlFromIntent(intent);
            if (!TextUtils.isEmpty(url)) {
                Shell activeView = getActiveShell();
                if (activeView != null) {
                    activeView.loadUrl(url);
                }
            }
        }
    }

    /**
     * Pauses the content view unless a payment activity is open, records the game_start flag for a
     * pending controller launch unless keep-alive was requested, and unregisters the four
     * receivers. Before extraction only the base pause runs, matching onResume, which then
     * registered nothing.
     */
    @Override
    protected void onPause() {
        mActivityIsPaused = true;
        Log.i(TAG, "mxr: onPause");
        if (mAssetExtractDone) {
            ContentView view = mContentViewProxy.getContentView();
            if (view != null && !mIsPayActivityExist) {
                view.onActivityPause();
            }
            if(mPrepareToLaunchMoretvController) {
                mPrepareToLaunchMoretvController = false;
                if(mNeedKeepAlive==false) {
                    SharedPreferences mPrefs = getSharedPreferences("startup_image", 0);
                    SharedPreferences.Editor mEditor = mPrefs.edit();
                    int game_start = 1;
                    mEditor.putInt("game_start", game_start);
                    mEditor.commit();
                }
            }
            super.onPause();
            this.unregisterReceiver(mReceiver);
            mReceiver = null;
            this.unregisterReceiver(mNetReceiver);
            mNetReceiver = null;
            this.unregisterReceiver(mAdotSucceedReceiver);
            mAdotSucceedReceiver = null;
            this.unregisterReceiver(mAdotFailReceiver);
            mAdotFailReceiver = null;
        } else {
            super.onPause();
        }
    }

    /**
     * Clears the popup and keep-alive flags so the next backgrounding decides afresh, and bumps
     * the shutdown token so any timed exit pending from prepareToExit is cancelled.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, " ActiveLifeCycle onResume");
        super.onResume();
        MobclickAgent.onResume(this);
        mActivityIsPaused = false;
        mHasPopupChildActivity = false;
        mNeedKeepAlive = false;

        if (mAssetExtractDone) {
            doInternalResume();
        }
        mTimeoutShutDownToken++;
    }

    /**
     * Resumes the content view and registers the tracing, connectivity and video-parse receivers;
     * onPause unregisters all four, so the two must stay paired.
     */
    private void doInternalResume() {
        final ContentView view = mContentViewProxy.getContentView();
        if ( view != null ) view.onActivityResume();
        IntentFilter intentFilter = new IntentFilter(ACTION_START_TRACE);
        intentFilter.addAction(ACTION_STOP_TRACE);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String extra = intent.getStringExtra("file");
                if (ACTION_START_TRACE.equals(action)) {
                    if (extra == null || extra.isEmpty()) {
                        Log.e(TAG, "Can not start tracing without specifing saving location");
                    } else {
                        TracingIntentHandler.beginTracing(extra);
                        Log.i(TAG, "start tracing");
                    }
                } else if (ACTION_STOP_TRACE.equals(action)) {
                    Log.i(TAG, "stop tracing");
                    TracingIntentHandler.endTracing();
                }
            }
        };
        registerReceiver(mReceiver, intentFilter);
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetReceiver = new ContentShellActivity.NetworkChangeReceiver();
        registerReceiver(mNetReceiver, intent_filter);
        // The url extra is quoted as a JSON string so quotes or backslashes in it keep the script
        // call well formed; a missing extra becomes the quoted text null.
        IntentFilter parse_ok_filter = new IntentFilter(ACTION_PARSE_VIDEO_OK);
        parse_ok_filter.addAction(ACTION_PARSE_VIDEO_OK);
        mAdotSucceedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra("url");
                Log.d(TAG, "mxr: video url from adot is:" + url);
                mContentViewProxy.evaluateJavaScript("playVideoWithAdotUrl('true',"
                        + JSONObject.quote(String.valueOf(url)) + ")");
            }
        };
        registerReceiver(mAdotSucceedReceiver, parse_ok_filter);
        IntentFilter parse_fail_filter = new IntentFilter(ACTION_PARSE_VIDEO_FAIL);
        parse_fail_filter.addAction(ACTION_PARSE_VIDEO_FAIL);
        mAdotFailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "mxr: adot parse video url failed");
                // The loading UI changes are posted to the main handler, while the script call
                // reporting failure is made directly.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsVideoBuffering = false;
                        hideCircleAnimView();
                    }
                });
                mContentViewProxy.evaluateJavaScript("playVideoWithAdotUrl('false','null')");
            }
        };
        registerReceiver(mAdotFailReceiver,parse_fail_filter);
    }

    /**
     * Before extraction only the base restart runs; afterwards the lifecycle listener is told and
     * the HTTP server stopped in onStop is started again.
     */
    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart()");
        if (!mAssetExtractDone) {
            super.onRestart();
            return;
        }
        mActivityLifeCycleListener.OnRestart();
        startHttpServer();
        super.onRestart();
    }

    /**
     * Starts an analytics session when the manifest metadata carries a key; without metadata or a
     * key only an error is logged.
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        String flurryKey=null;
        try {
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if(bundle!=null) {
              flurryKey = bundle.getString("Flurry_Key");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (flurryKey!=null) {
            Log.i(TAG, "FlurryKey found");
            FlurryAgent.onStartSession(this, flurryKey);
            FlurryAgent.setReportLocation(true);
        } else {
            Log.e(TAG,"No FlurryKey");
        }
    }

    /**
     * Stops the HTTP server, ends the analytics session and stops net speed monitoring while the
     * activity is not visible.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        stopHttpServer();
        super.onStop();
        FlurryAgent.onEndSession(this);
        if (mNetSpeed != null)
            mNetSpeed.stopNetSpeedMonitor();
    }

    /**
     * Forwards results to WindowAndroid, which handles the requests it started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mWindowAndroid.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the intent's data URI as a string, or null for a null intent or missing data.
     */
    private static String getUrlFromIntent(Intent intent) {
        return intent != null ? intent.getDataString() : null;
    }

    private static String[] getCommandLineParamsFromIntent(Intent intent) {
        return intent != null ? intent.getStringArrayExtra(COMMAND_LINE_ARGS_KEY) : null;
    }

    public ShellManager getShellManager() {
        return mShellManager;
    }

    /**
     * Null before doInternalCreate has found the shell manager.
     */
    public Shell getActiveShell() {
        return mShellManager != null ? mShellManager.getActiveShell() : null;
    }

    public JsDialog getJsDialog() {
        return mJsDialog;
    }

    /**
     * Turns a pointer move past a screen edge into a swipe from the screen center: past the right
     * edge swipes left, past the left edge swipes right. With width 1280, pointer x 1270 and dx 30
     * the sum 1300 exceeds 1283, so a leftward swipe is sent. mIsSwiped blocks further flips for
     * 500 ms and is set even when no edge was crossed.
     */
    private void flipPageUseFakedSwipeEvent(int dx, int dy) {
        if (mIsSwiped == false) {
            int px = mMousePointerView.getPointerX();
            if (px + dx > mScreenWidth + 3) { //right
                constructSwipeEvent(mScreenWidth / 2, mScreenHeight / 2, false);
            }
            if (px + dx < -3) { //left
                constructSwipeEvent(mScreenWidth / 2, mScreenHeight / 2, true);
            }
            mIsSwiped = true;
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsSwiped = false;
                }
            }, 500);
        }
    }

    private boolean mIsSwiped = false;
    private int mTopBarHeight = 0;

    /**
     * At home both gradients and the pointer's scroll hint are hidden. Elsewhere the bottom
     * gradient shows when the pointer would reach the screen bottom and the top one when it would
     * be above 3 dp; at density 1.5 a pointer at y 2 with delta 0 is below 4.5, so the top
     * gradient shows. The scroll hint follows whether either gradient is visible.
     */
    public void handleGradientBlueEffect(int delta_y) {
        if (mLatestUrl.equals(homePageUrl)) {
            findViewById(R.id.gradient_blue_bottom).setVisibility(View.GONE);
            findViewById(R.id.gradient_blue_top).setVisibility(View.GONE);
            if (mMousePointerView != null)
                mMousePointerView.onScrollHintHide();
        }
        else {
            int current_y = mMousePointerView.getPointerY();
            if (current_y + delta_y >= mScreenHeight) {
                findViewById(R.id.gradient_blue_bottom).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.gradient_blue_bottom).setVisibility(View.GONE);
            }
            if (current_y + delta_y >= 3 * mDpiScale) {
                findViewById(R.id.gradient_blue_top).setVisibility(View.GONE);
            } else {
                findViewById(R.id.gradient_blue_top).setVisibility(View.VISIBLE);
            }
            if (findViewById(R.id.gradient_blue_top).getVisibility() == View.VISIBLE
                    || findViewById(R.id.gradient_blue_bottom).getVisibility() == View.VISIBLE) {
                if (mMousePointerView != null)
                    mMousePointerView.onScrollHintShow();
            } else {
                if (mMousePointerView != null)
                    mMousePointerView.onScrollHintHide();
            }
        }
    }

    //Key Board Related function
    public void lockKeyboard(boolean to_lock) {
        // While locked, dispatchKeyEvent returns false for every key after the payment and poster
        // checks and only handles back during a download.
        mKeyboardLocked = to_lock;
    }

    /**
     * False until finishInitialization has created the gesture receiver.
     */
    public boolean isLastClickFromPhone() {
        if (mRemoteGuestureReceiver != null)
            return mRemoteGuestureReceiver.isLastClickFromPhone();
        else
            return false;
    }


    /**
     * Central key filter. In order it drops fast repeated enter or center downs and ups that do
     * not match the latest down, blocks everything before extraction, turns back during payment
     * into a cancel report, lets the first key only clear a poster, honours the keyboard lock,
     * stops the remote IME on back, hands keys requested by page script to it, and then either
     * dispatches normally with mouse mode off or turns direction keys into pointer moves and enter
     * into a tap.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key_code=event.getKeyCode();
        // Swallow enter / center presses repeated too fast, and key ups without a matching key down
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // mLastKeyDownTime is set only while it is 0 and reset to 0 by any other key down, so
            // it holds the time of the first enter or center down in an uninterrupted run; downs
            // at 0, 300 and 700 ms give a drop at 300 and a pass at 700.
            mLastKeyDownCode = key_code;
            if (key_code == KeyEvent.KEYCODE_ENTER || key_code == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (mLastKeyDownCode == key_code) {
                    if (System.currentTimeMillis() - mLastKeyDownTime < 500)
                        return true;
                }
                if (mLastKeyDownTime == 0) {
                    mLastKeyDownTime = System.currentTimeMillis();
                }
            } else {
                mLastKeyDownTime = 0;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            // A key up whose code differs from the latest key down is swallowed, so an up left
            // over from an earlier key never reaches the page.
            if (key_code != mLastKeyDownCode)
                return true;
        }
        if (!mAssetExtractDone) return true;
        // Back key while the payment page is shown reports a cancelled payment
        if (mIsPayActivityExist && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Only a back key up ends the payment state; with no result recorded the page is told
            // cancel and the cancellation is logged with amount and app id.
            mIsPayActivityExist = false;
            Log.i(TAG, "dispatchKeyEvent(): exit payment activity! mResult = " + mResult);
            if(mResult.equals("")) {
               setPaymentResultToWebApp("cancel");
               mUserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0,
                       mPaymentCnyAmount, mThirdPartyAppID,
                       SeldanixPaymentConfig.USER_ACTION_CANCEL_PAYMENT_THIRDPARTY_WEBAPP, true);
           }
            return true;
        }
        // Remove poster screen when any key come
        if (clearPosterScreen()) {
            // Returning false leaves the key unhandled, so the key that removed the poster has no
            // other effect.
            return false;
        }
        // Special care BBM back key here
        if (mKeyboardLocked) {
            // During a game download a back up replaces any earlier cancel dialog with a new
            // confirmation; yes cancels the download, no only closes the dialog.
            if (mBBMDownloading && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (mCancelLoadingDialog != null)
                    mCancelLoadingDialog.cancel();
                DialogInterface.OnClickListener pos_listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelDownloading();
                                dialog.dismiss();
                            }
                        };
                DialogInterface.OnClickListener  neg_listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };
                mCancelLoadingDialog = CustomDialog.CreateDialog(
                        this, getResources().getString(R.string.CANCEL_LOADING_TITLE),
                        getResources().getString(R.string.CANCEL_LOADING_MESSAGE),
                        getResources().getString(R.string.CANCEL_LOADING_YES),
                        getResources().getString(R.string.CANCEL_LOADING_NO), pos_listener, neg_listener);
                mCancelLoadingDialog.show();
            }
            return false;
        }
        Log.d(TAG, "keycode=" + event.getKeyCode() + " action=" + event.getAction());
        ImeReceiverPin ime_pin = ImeReceiverPin.getInstance(this);
        // While the remote IME is active back only stops it, on the up, and both down and up are
        // consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && ime_pin != null
                && ime_pin.isRemoteImeWorking() == true) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                ime_pin.stopRemoteIme();
            }
            return true;
        }
        // Enter and center mark the last click as coming from the keyboard, which
        // isLastClickFromPhone reports.
        if ( event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER )
            if ( mRemoteGuestureReceiver != null )
                mRemoteGuestureReceiver.setLastClickFromFromKeyboard();

        int catched_keycode = 0;
        // Check if catched by javascript
        for (int i = 0; i < mJavascriptCatchedKey.size() && mContentViewProxy != null &&
                mContentViewProxy.getContentView() != null && mContentViewProxy.getContentView().isFocused(); i++) {
            // Requested keys go to the iframe's oncatchedkeyevent with the key code and action,
            // but only while the content view has focus; both down and up are sent.
            catched_keycode = event.getKeyCode();
            if (mJavascriptCatchedKey.get(i) == catched_keycode) {
                String js_code = "iframe_page_cast_.contentWindow.oncatchedkeyevent(" + catched_keycode + "," + event.getAction() + ")";
                mContentViewProxy.evaluateJavaScript(js_code);
                return true;
            }
        }
        boolean is_processed = false;
        // System keyboard handling
        if (mInMouseMode == false) {
                // With mouse mode off the gesture receiver is told the mouse is off and the key
                // goes through normal dispatch.
                mRemoteGuestureReceiver.deliverRemoteControlInfo(
                        "{\"type\":\"MOUSE_OFF\",\"timeMs\":" + System.currentTimeMillis() + "}");
                return super.dispatchKeyEvent(event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Any key down in mouse mode refreshes the pointer's display if it is already showing.
            if (mMousePointerView.isShowing()) {
                mMousePointerView.showing();
            }
            // Base steps are 30 px horizontally and 20 px vertically, plus 1.5 times the base on a
            // repeated down: a held right moves 30 + 45 = 75 px and a held up moves -20 - 30 = -50
            // px. move_x stays -1 for keys that are not directions, and the check below relies on
            // that value.
            int move_x = -1;
            int move_y = -1;
            int minMove_x = 30;
            int minMove_y = 20;
            // The bounds reported with each move are two thirds of the screen, so 1280x720 reports
            // 853 by 480.
            int adjustScreenWidth = (int) (mScreenWidth/1.5);
            int adjustScreenHeight = (int) (mScreenHeight/1.5);
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    move_x = 0;
                    move_y = -minMove_y;
                    if (mLastKeyAction == KeyEvent.ACTION_DOWN)
                        move_y -= minMove_y * 1.5;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    move_x = 0;
                    move_y = minMove_y;
                    if (mLastKeyAction == KeyEvent.ACTION_DOWN)
                        move_y += minMove_y * 1.5;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    move_x = -minMove_x;
                    move_y = 0;
                    if (mLastKeyAction == KeyEvent.ACTION_DOWN)
                        move_x -= minMove_x * 1.5;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    move_x = minMove_x;
                    move_y = 0;
                    if (mLastKeyAction == KeyEvent.ACTION_DOWN)
                        move_x += minMove_x * 1.5;
                    break;
                default:
                    break;
            }
            switch (event.getKeyCode()) {
                // Enter or center plays the click wave and taps at the pointer position, takes
                // over the last-click side if it is not this side, and is consumed.
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    this.startTouchPointAnimation(mMousePointerView.getPointerX(), mMousePointerView.getPointerY());
                    this.tapOnPosition(mMousePointerView.getPointerX(), mMousePointerView.getPointerY());
                    if (mStatusSyncReceiver != null && mStatusSyncReceiver.IsLastClickSide() == false)
                        mStatusSyncReceiver.AcquireLastClick();
                    mLastKeyAction = event.getAction();
                    mLastKeyCode = event.getKeyCode();
                    return true;
            }
            // A direction key first checks for an edge flip, then reports mouse on with its bounds
            // and the move itself; only then is the key treated as handled.
            if (move_x != -1) {
                flipPageUseFakedSwipeEvent(move_x, move_y);
                if (mRemoteGuestureReceiver != null) {
                    mRemoteGuestureReceiver.deliverRemoteControlInfo("{\"type\":\"MOUSE_ON\",\"timeMs\":" + System.currentTimeMillis() +
                            ",\"MaxX\":" + adjustScreenWidth + ",\"MaxY\":" + adjustScreenHeight + "}");
                    mRemoteGuestureReceiver.deliverRemoteControlInfo(
                            "{\"type\":\"MOUSE_MOVE\",\"timeMs\":" + System.currentTimeMillis() + ",\"dx\":" + move_x + ",\"dy\":" + move_y + "}");
                    is_processed = true;
                }
            }
        }
        // In mouse mode every key up breaks any gesture in progress, and the enter up is consumed
        // because the tap was already injected on the down.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (mRemoteGuestureReceiver != null)
                mRemoteGuestureReceiver.deliverRemoteControllBreak();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                    return true;
            }
        }
        mLastKeyAction = event.getAction();
        mLastKeyCode = event.getKeyCode();
        if (is_processed == false)
            return super.dispatchKeyEvent(event);
        else
            return true;
    }

    /**
     * Set when a touch clears the poster, so the up of that same gesture is dropped too.
     */
    private boolean mLockTouchDispatchBeforeUp = false;

    /**
     * Touches are ignored before extraction; the touch that clears a poster and its matching up
     * are not delivered. An open dialog then takes all touches, and while the menu is open a touch
     * outside its content closes it and is consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!mAssetExtractDone) return true;
        if (clearPosterScreen()) {
            mLockTouchDispatchBeforeUp = true;
            return false;
        } else if (mLockTouchDispatchBeforeUp && event.getAction() == MotionEvent.ACTION_UP) {
            mLockTouchDispatchBeforeUp = false;
            return false;
        }
        // When the dialog proxy reports that it consumed the touch, the click wave is stopped.
        if (mDialogTouchEventProxy != null && mDialogTouchEventProxy.hasActiveDialog()) {
            if (mDialogTouchEventProxy.dispatchTouchEvent(event))
                dismissTouchPointAnimation();
            return true;
        }
        if(mMenuLayout.isMenuVisible() && !mMenuLayout.isAddressBarVisible()) {
            float px = event.getX();
            float py = event.getY();
            View v = findViewById(R.id.menu_layout_content);
            float mx1 = v.getX();
            float my1 = v.getY();
            float mx2 = mx1 + v.getWidth();
            float my2 = my1 + v.getHeight();
            Log.d(TAG,"mxr:dispatchTouchEvent,ex="+px+",ey="+py+",mx1="+mx1+",mx2="+mx2+",my1="+my1+"my2="+my2);
            if (px > mx1 && px < mx2 && py > my1 && py < my2) {
                return super.dispatchTouchEvent(event);
            } else {
                mMenuLayout.hide();
                return true;
            }

        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The arguments are not used; the menu icons follow the current NavigationDelegate answers
     * instead.
     */
    public void updateBackForwardImageResource(boolean can_back, boolean can_forward) {
        boolean navCanGoBack = NavigationDelegate.navCanGoBack();
        boolean navCanGoForward = NavigationDelegate.navCanGoForward();
        mMenuLayout.updateBackForwardImageResource(navCanGoBack,navCanGoForward);
        return;
    }

    private String mWebsiteTitle = "";

    public void updateWebPageTitle(String title) {
        mWebsiteTitle = title;
        if (mLatestUrl.startsWith("file://") || mLatestUrl.contains(homePageUrl))
            return;
        int idx1 = mLatestUrl.indexOf('/', 8);
        int idx2 = mLastUrl.indexOf('/', 8);
        String sub_str1 = "", sub_str2 = "";
        if (idx1 > 0 && idx1 < mLatestUrl.length())
            sub_str1 = mLatestUrl.substring(0, idx1);
        if (idx2 > 0 && idx2 < mLastUrl.length())
            sub_str2 = mLastUrl.substring(0, idx2);
        if (!sub_str1.equals(sub_str2) || sub_str1.contains("www.castvendor.example")) //record the different website
        mUserLog.packUserLogMessage(UserLog.USER_ACTION_BROWSE_WEB, 0, mLatestUrl, title, "", true);
    }

    /**
     * Records the requested mode; it takes effect at once only when neither the menu nor
     * fullscreen video is showing, and otherwise when they close and restore mLastInputMode.
     */
    public void disableMouseMode (boolean state) {
        mLastInputMode = !state;
        if (mMenuLayout.isMenuVisible() == false && mIsFullscreenVideo == false)
            mInMouseMode = mLastInputMode;
    }

    /**
     * Posts a message so callers on any thread can move focus; the focus change runs on the main
     * thread.
     */
    public void moveFocusToTitleBar() {
        Message handler_msg = new Message();
        handler_msg.what = MSG_ID_RequestFocusOnTitleBar;
        mMainThreadHandler.sendMessage(handler_msg);
    }

    /**
     * The menu's own back state decides whether to navigate; the menu closes and focus returns to
     * the iframe either way.
     */
    public void clickBack(View view) {
        Log.d(TAG, "mxr:click back button");
        Shell activeShell = getActiveShell();
        if (activeShell != null && mMenuLayout.canNavigateBack())
            NavigationDelegate.navGoBack();
        mMenuLayout.hide();
        requestFocusOnIframe();
    }

    /**
     * Without an active shell nothing happens, not even closing the menu.
     */
    public void clickForward(View view) {
        Log.d(TAG, "mxr:click back button");
        Shell activeShell = getActiveShell();
        if (activeShell != null) {
            if (mMenuLayout.canNavigateForward())
                NavigationDelegate.navGoForward();
            mMenuLayout.hide();
            requestFocusOnIframe();
        }
    }

    /**
     * Reloads the iframe's page rather than the shell page around it.
     */
    public void clickRefresh(View view) {
        Log.d(TAG, "mxr:click refresh or stop button");
        mContentViewProxy.evaluateJavaScript("iframe_page_cast_.contentWindow.location.reload()");
        mMenuLayout.hide();
        requestFocusOnIframe();
    }

    /**
     * Home opens in a new tab through navBackToHomePage, which also resets the title bar and mouse
     * mode.
     */
    public void clickHome(View view) {
        Log.d(TAG, "mxr:click home page button");
        NavigationDelegate.navBackToHomePage();
        mMenuLayout.hide();
        requestFocusOnIframe();
    }

    public void clickExit(View view) {
        Log.d(TAG, "mxr:click exit button");
        prepareToExit();
    }

    public void clickAddressBar(View view) {
        Log.d(TAG, "mxr:click address button");
        mMenuLayout.showAddressBar();
    }

    /**
     * The favourite is recorded only in the user log, using the current URL and the last title
     * seen.
     */
    public void clickCollect(View view) {
        Log.d(TAG, "mxr:click collect button");
        if (mUserLog != null)
            mUserLog.packUserLogMessage(UserLog.USER_ACTION_COLLECT_FAVORITE, 0, mLatestUrl, mWebsiteTitle, "", true);
        mMenuLayout.hide();
        Toast.makeText(this,"网站已收藏", Toast.LENGTH_SHORT).show();
        mInMouseMode = mLastInputMode;
        requestFocusOnIframe();

    }

    public void collectWebSite(String url, String title) {
        mUserLog.packUserLogMessage(UserLog.USER_ACTION_COLLECT_FAVORITE, 0, url, title, "", true);
        Toast.makeText(this,"网站已收藏", Toast.LENGTH_SHORT).show();
    }


    public void clickGo(View view) {
        Log.d(TAG, "mxr:click go button");
        Shell activeShell = getActiveShell();
        String url;
        if (activeShell != null) {
            url = mUrl.getText().toString();
            mUrl.setText("");
            if (!url.contains(".")) {
                mContentViewProxy.evaluateJavaScript("AppContextReciever.invokeBaiduSearch(" + JSONObject.quote(url) + ")");
            } else {
                if (url.length() > 0 && !url.contains("http:"))
                    url = "http://" + url;
                if (url.length() > 0) {
                    mUrl.clearFocus();
                    mContentViewProxy.evaluateJavaScript("iframe_page_cast_.contentWindow.location.href=" +
                            JSONObject.quote(url));
                }
            }
        }
    }


    /**
     * Toggles the menu. Opening it logs the action, remembers the focused view and switches mouse
     * mode off; closing restores mouse mode from mLastInputMode and returns focus to that view.
     * When the menu button is hidden by config nothing happens.
     */
    public void clickMenu(View v) {
        Log.d(TAG,"mxr: click menu button on reciever, v=" + v);
        if (!mShowMenuBtn) return;
        if (mMenuLayout.isMenuVisible()) {
            mMenuLayout.hide();
            mInMouseMode = mLastInputMode;
            mCurrentFocusedView.requestFocus();
        } else {
            mUserLog.packUserLogMessage(UserLog.USER_ACTION_INVOKE_MENU, 0, "", "", "", true);
            mCurrentFocusedView = getCurrentFocus();
            mMenuLayout.show();
            mMenuLayout.setDefaultFocusOnMenu();
            mInMouseMode = false;
        }
    }

    /**
     * Sends the iframe to a fixed information page.
     */
    public void clickHelp(View v) {
        mContentViewProxy.evaluateJavaScript("iframe_page_cast_.contentWindow.location.href='" +
                "http://www.castvendor.example/portal/html/information.html" + "'");
    }

    private float mScaleFactor = 1.0f;

    /**
     * Alternates the scale factor between 1.5 and 0 and sends it as a start, scale and end gesture
     * centered on the screen, then swaps the button icon to match.
     */
    public void clickZoom(View v) {
        if (v == null) return;
        LinearLayout ll = (LinearLayout) v;
        ImageView iv = (ImageView) ll.getChildAt(0);
        if (null == iv)
            return ;
        if (mScaleFactor <= 1.0f)
            mScaleFactor = 1.5f;
        else
            mScaleFactor = 0f;
        mRemoteGuestureReceiver.deliverRemoteControlInfo("{\"type\":\"SCALE_START\"}");
        mRemoteGuestureReceiver.deliverRemoteControlInfo("{\"type\":\"SCALE_BY\""+",\"timeMs\":"
                + (System.currentTimeMillis() - 50) + ",\"focusX\":" + (mScreenWidth / 2) + ",\"focusY\":"
                + (mScreenHeight / 2) + ",\"scaleFactor\":"+mScaleFactor+"}");
        mRemoteGuestureReceiver.deliverRemoteControlInfo("{\"type\":\"SCALE_END\",\"timeMs\":"+System.currentTimeMillis()+"}");
        if (mScaleFactor > 1.0f)
            iv.setImageResource(R.drawable.top_zoomin_selector);
        else
            iv.setImageResource(R.drawable.top_zoomout_selector);
    }

    public float getCurrentScaleFactor() {
        return mScaleFactor;
      }

    /**
     * true hides the title bar; false shows it only when this build has one, and the window stays
     * fullscreen in both cases.
     */
    public void hideTitlebar(boolean to_enable) {
        View shell_title_margin  = findViewById(R.id.title_bar_container);
        if (to_enable) {
            shell_title_margin.setVisibility(android.view.View.GONE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (mHasTitleBar) {
            shell_title_margin.setVisibility(android.view.View.VISIBLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public boolean isTitleBarHide() {
        View shell_title_margin  = findViewById(R.id.title_bar_container);
        return (shell_title_margin.getVisibility()==android.view.View.GONE);
    }

    /**
     * Called from doInternalCreate when the configuration has no title bar.
     */
    public void configureNoTitleBar() {
        findViewById(R.id.title_bar_container).setVisibility(android.view.View.GONE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Full-screen waiting animation used for downloads of one package prefix; it locks the
     * keyboard and remote input until hideWaitingAnimation.
     */
    private void showWaitingAnimation() {
        mWaitingAnimationView.setVisibility(View.VISIBLE);
        mBBMDownloading = true;
        FrameLayout anim_view_frame = (FrameLayout) mWaitingAnimationView.findViewById(R.id.BBM_loading_anim);
        ImageResourceManager.getInstance().loadAnimationImage(anim_view_frame, R.drawable.loading_anim);
        ImageView anim_view = (ImageView) anim_view_frame.getChildAt(0);
        AnimationDrawable loading_anim_drawable = (AnimationDrawable) anim_view.getDrawable();
        loading_anim_drawable.start();
        lockKeyboard(true);
        mRemoteGuestureReceiver.LockRemoteInput();
    }

    /**
     * Also cancels any open cancel-download dialog and unloads the animation image before
     * unlocking input.
     */
    private void hideWaitingAnimation() {
        mWaitingAnimationView.setVisibility(View.GONE);
        mBBMDownloading = false;
        if (mCancelLoadingDialog != null)
            mCancelLoadingDialog.cancel();
        FrameLayout anim_view_frame = (FrameLayout) mWaitingAnimationView.findViewById(R.id.BBM_loading_anim);
        ImageResourceManager.getInstance().unloadAnimationImage(anim_view_frame);
        lockKeyboard(false);
        mRemoteGuestureReceiver.UnlockRemoteInput();
    }

    /**
     * Does nothing while video is buffering, so callers that want the circle gone clear
     * mIsVideoBuffering first. Hiding clears the label and refocuses the iframe on pages whose URL
     * contains the player marker.
     */
    private void hideCircleAnimView() {
        Log.i(TAG,"mxr:hideCircleAnimView");
        if (mIsVideoBuffering)
            return;
        mIsCircleAnimationVisible = false;
        LinearLayout pv = (LinearLayout) mWaitingCircleView.getParent();
        TextView tv = (TextView) findViewById(R.id.loading_circle_percent);
        setTextForCircleAnim("");
        tv.setVisibility(View.GONE);
        pv.setVisibility(View.GONE);
        if (mLatestUrl.contains("moretv"))
            requestFocusOnIframe();
    }

    /**
     * Below 1280 dp of width the small spinner with 20 sp text is used, otherwise the large one
     * with 30 sp; the parent layout is moved to (x, y) and shown.
     */
    private void showCircleAnimView(int x, int y, int type) {
        mIsCircleAnimationVisible = true;
        boolean scaleForHDDevice;
        scaleForHDDevice = mScreenWidth / mDpiScale >= 1280;

        if (scaleForHDDevice == false) {
            mWaitingCircleViewSmall.setVisibility(View.VISIBLE);
            mWaitingCircleView.setVisibility(View.GONE);
            setTextSizeForCircleAnim(20);
        } else {
            mWaitingCircleViewSmall.setVisibility(View.GONE);
            mWaitingCircleView.setVisibility(View.VISIBLE);
            setTextSizeForCircleAnim(30);
        }
        LinearLayout pv = (LinearLayout) mWaitingCircleView.getParent();
        pv.setX(x);
        pv.setY(y);
        pv.setVisibility(View.VISIBLE);
    }
    /**
     * Shows the circle again where it was last placed.
     */
    private void showCircleAnimView() {
        Log.i(TAG,"mxr: showCircleAnimView" );
        LinearLayout pv = (LinearLayout) mWaitingCircleView.getParent();
        this.showCircleAnimView((int)pv.getX(), (int)pv.getY(), 1);
    }
    /**
     * Centers the large spinner: 1280x720 with a 100x100 spinner gives left 590 and top 310;
     * before layout its size is 0, which puts the corner at the screen center.
     */
    private void showCenterCircleAnimaView() {
        int top = mScreenHeight / 2 - mWaitingCircleView.getHeight() / 2;
        int left = mScreenWidth / 2 - mWaitingCircleView.getWidth() / 2;
        this.showCircleAnimView(left, top, 1);
    }

    /**
     * Closes all shell windows, resets caught keys, applies the setting to the renderer command
     * line and to the UI, then loads the iframe shell page with the target as its target_url
     * query, or the bare target when no shell URL exists. The target is appended without encoding.
     */
    public void launchNewTab(String target_url, String setting_json) {
        mShellManager.closeShellAllWindows();
        clearAllJsCatchedKeyCode();
        String load_url;
        mLatestTabSetting = setting_json;
        alterRenderProcessCommandLine(setting_json);
        onTabSetting(setting_json);
        if (mIFrameShellUrl != null) {
            load_url = mIFrameShellUrl + "?target_url=" + target_url;
        }else {
            load_url = target_url;
        }
        mShellManager.launchShell(load_url);
        return;
    }

    private void launchNewTab(String target_url) {
        launchNewTab(target_url, null);
    }

    private String mNativeOriginCommandLine = null;
    /**
     * The first call with a setting snapshots the native command line, and every later one
     * rebuilds from that snapshot. force_single_thread_compositing true removes the threaded
     * compositing switch and adds disable-impl-side-painting; a null setting or unparseable JSON
     * leaves the current command line untouched.
     */
    private void alterRenderProcessCommandLine(String setting_json) {
        if (setting_json == null)
            return;
        if (mNativeOriginCommandLine == null)
            mNativeOriginCommandLine = CommandLine.getInstance().getNativeCommandLineString();
        String native_command_line = mNativeOriginCommandLine;
        if (native_command_line == null)
            return;
        JSONObject setting_obj;
        try {
            setting_obj = new JSONObject(setting_json);
        }catch(JSONException e){
            Log.e(TAG, "alterRenderProcessCommandLine JSON error");
            return;
        }
        try {
            if (setting_obj.has("force_single_thread_compositing")) {
                boolean single_thread_compositing = setting_obj.getBoolean("force_single_thread_compositing");
                if (single_thread_compositing) {
                    native_command_line = native_command_line.replaceAll("--enable-threaded-compositing", " ");
                    native_command_line = native_command_line + " --disable-impl-side-painting";
                }
            }
        }catch(JSONException e) {
            Log.e(TAG,"alterRenderProcessCommandLine(): JSON error single thread");
        }
        String[] new_command_lines = native_command_line.split(" ");
        CommandLine.getInstance().resetNativeCommandLineFromJavaArray(new_command_lines);
        Log.d(TAG, "launchNewTab new command lines=" + CommandLine.getInstance().getNativeCommandLineString());
    }

    /**
     * Missing keys fall back to defaults: title bar shown, mouse mode on and the phone control
     * page reset. A null setting applies all three defaults, while unparseable JSON changes
     * nothing.
     */
    private void onTabSetting(String setting_json) {
        if (setting_json == null) {
            hideTitlebar(false);
            disableMouseMode(false);
            mOpenPhoneControlPage.ResetControlPage();
            return;
        }
        JSONObject setting_obj;
        try {
            setting_obj = new JSONObject(setting_json);
        }catch(JSONException e){
            Log.e(TAG,"onTabSetting(): JSON error");
            return;
        }
        try {
            if (setting_obj.has("full_screen_mode")) {
                boolean full_screen_mode = setting_obj.getBoolean("full_screen_mode");
                hideTitlebar(full_screen_mode);
            } else
                hideTitlebar(false);
        }catch(JSONException e) {
            Log.e(TAG,"onTabSetting(): JSON error full_screen_mode");
        }
        try {
            if (setting_obj.has("disable_mouse_mode")) {
                boolean disable_mouse_mode = setting_obj.getBoolean("disable_mouse_mode");
                disableMouseMode(disable_mouse_mode);
            } else
                disableMouseMode(false);
        }catch(JSONException e) {
            Log.e(TAG,"onTabSetting(): JSON error disable_mouse_mode");
        }
        try {
            if (setting_obj.has("has_phone_control_page")) {
                boolean has_phone_control_page = setting_obj.getBoolean("has_phone_control_page");
                if (has_phone_control_page == false) {
                    mOpenPhoneControlPage.ResetControlPage();
                }
            } else
                mOpenPhoneControlPage.ResetControlPage();
        }catch(JSONException e) {
            Log.e(TAG,"onTabSetting(): JSON error has_phone_control_page");

        }
    }

    /**
     * Runs the process cleanup on a new thread so the main thread does not wait for it.
     */
    private void clearMemory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearMyMemory(ContentShellActivity.this);
            }
        }).start();
    }

    /**
     * Requires the permission to kill background processes. It then kills every package of
     * processes ranked less important than visible, except packages containing chromium.cast, and
     * logs available memory in MB before and after.
     */
    private void clearMyMemory(Context context) {
        PackageManager pm = context.getPackageManager();
        int hasPerm = pm.checkPermission(
                android.Manifest.permission.KILL_BACKGROUND_PROCESSES,
                context.getPackageName());
        if (hasPerm != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "do not have privillege to kill other process");
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infoList = am.getRunningAppProcesses();
        am.getRunningServices(100);
        long beforeMem = getAvailMemory(context);
        Log.d(TAG, "-----------before memory info : " + beforeMem);
        int count = 0;
        if (infoList != null) {
            for (int i = 0; i < infoList.size(); ++i) {
                ActivityManager.RunningAppProcessInfo appProcessInfo = infoList.get(i);
                if (appProcessInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    String[] pkgList = appProcessInfo.pkgList;
                    for (int j = 0; j < pkgList.length; ++j) {
                        if (!pkgList[j].contains("chromium.cast")) {
                            Log.d(TAG, "It will be killed, package name : " + pkgList[j]);
                            am.killBackgroundProcesses(pkgList[j]);
                            count++;
                        }
                    }
                }
            }
        }
        long afterMem = getAvailMemory(context);
        Log.d(TAG, "-----------after memory info : " + afterMem);
    }

    /**
     * Available memory in whole megabytes, so 536870912 bytes becomes 512.
     */
    private long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem / (1024 * 1024);
    }

    public void softwareUpdate() {
        mAutoUpdate.StartCheckUpdate(false, false, true, true);
    }

    /**
     * Null before doInternalCreate has created the updater.
     */
    public AutoUpdate.NewAppVersion getNewAppVersion() {
        if (mAutoUpdate != null)
            return mAutoUpdate.getNewVersionInfo();
        else
            return null;
    }

    /**
     * Generic motion is ignored before extraction, and the event that clears a poster is not
     * delivered.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (!mAssetExtractDone) return true;
        if (clearPosterScreen()) {
            return false;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    ////// FOR MORE TV MEDIA PLAYER

    private MediaPlayerImplSeldanix mMediaPlayerImplSeldanix;
    /**
     * Created in doInternalCreate; its script object is added to the page in finishInitialization.
     */
    private JavaScripCore mJavaScripCore;
    private UtilsImplSeldanix mUtilsImplSeldanix;
    /**
     * A seek that arrives before playback starts is stored in mPreSeekTime and applied by
     * onPlayMoretvVideo; both are reset when playback ends.
     */
    private boolean mIsMoretvVideoPlaying = false;
    private int mPreSeekTime = 0;

    /**
     * Main-thread handler for JSON player commands, each mapped to a script call on the player
     * element or a page function. A seek always reports buffering done three seconds later, setWin
     * turns a width or height of -1 into 1280 or 720, and malformed JSON is only logged.
     */
    public void handleMoreTVPlayerControlCommand(String cmd) {
        if (mContentViewProxy == null || mContentViewProxy.getContentView() == null) {
            return ;
        }

        requestFocusOnIframe();
        try {
            JSONObject json = new JSONObject(cmd);
            String command = json.getString("cmd");
            if (command.equals("setUrl")) {
                String url = json.getString("url");
                String js_code = "receiveAndDisplayMoretvVideo('" + url + "')";
                mContentViewProxy.evaluateJavaScript(js_code);
            } else if (command.equals("seek")) {
                int time = json.getInt("time");
                if (mIsMoretvVideoPlaying) {
                    String js_code = "moretv_video_.currentTime=" + time;
                    mContentViewProxy.evaluateJavaScript(js_code);
                } else
                    mPreSeekTime = time;
                mMainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMediaPlayerImplSeldanix.indicateBufferDone();
                    }
                }, 3000);
            } else if (command.equals("play")) {
                String js_code = "moretv_video_.play()";
                mContentViewProxy.evaluateJavaScript(js_code);
            } else if (command.equals("pause")) {
                String js_code = "moretv_video_.pause()";
                mContentViewProxy.evaluateJavaScript(js_code);
            } else if (command.equals("resume")) {
                String js_code = "moretv_video_.play()";
                mContentViewProxy.evaluateJavaScript(js_code);
            } else if (command.equals("stop")) {
                String js_code = "quitMoretvPlaying('stop')";
                mContentViewProxy.evaluateJavaScript(js_code);
                mUserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV, 0, "moretv", "status", "stoppedByUser", true);
            } else if (command.equals("setWin")) {
                int x = json.getInt("x");
                int y = json.getInt("y");
                int w = json.getInt("w");
                int h = json.getInt("h");
                if (w == -1)
                    w = 1280;
                if (h == -1)
                    h = 720;
                Log.d(TAG,"mxr: mroetv window, x="+x+",y="+y+",w="+w+",h="+h);
                String js_code = "moretv_video_.style.left=" + x + ";moretv_video_.style.top=" + y +
                        ";moretv_video_.style.width=" + w + ";moretv_video_.style.height=" + h;
                mContentViewProxy.evaluateJavaScript(js_code);
            }
        } catch (JSONException e) {
            Log.e(TAG,"getextra json str: JSON error");
        }
        return ;
    }

    /**
     * Bridge callback that may run on another thread; the command is carried in a bundle to the
     * main handler.
     */
    @Override
    public void dispatchMoreTvPlayerControlCommand(String cmd) {
        Message handler_msg = new Message();
        handler_msg.what = MSG_ID_MoreTV_PlayerControl_Cmd;
        Bundle data_obj = new Bundle();
        data_obj.putString("cmd", cmd);
        handler_msg.setData(data_obj);
        mMainThreadHandler.sendMessage(handler_msg);
    }
    /**
     * Injects a back down and up through the instrumentation thread, so they pass through
     * dispatchKeyEvent and onKeyUp like real keys.
     */
    private void simulateBackKey() {
        KeyEvent key_event_back_down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        this.simulateKeyEvent(key_event_back_down);
        KeyEvent key_event_back_up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        this.simulateKeyEvent(key_event_back_up);
    }
    private boolean mExitMoretv = false;
    /**
     * Handles JSON utility commands. runJs evaluates code prefixed with the iframe's window,
     * exitApp simulates back with the exit flag set, and loadProgress maps positions from a
     * 1280x720 space to the screen, so x 640 and y 360 on 1920x1080 become 960 and 540.
     */
    public void handleMoreTVUtilsCommand(String cmd) {
        try {
            JSONObject json = new JSONObject(cmd);
            String command = json.getString("cmd");
            if (command.equals("runJs")) {
                String code = "iframe_page_cast_.contentWindow." + json.getString("code");
                mContentViewProxy.evaluateJavaScript(code);
            } else if (command.equals("exitApp")) {
                mExitMoretv = true;
                this.simulateBackKey();
            } else if (command.equals("hideProgress")) {
                hideCircleAnimView();
            } else if (command.equals("loadProgress")) {
                int x = json.getInt("x");
                int y = json.getInt("y");
                int type = json.getInt("type");
                Log.d(TAG,"mxr:loadprogress,x="+x+",y="+y+",type="+type);
                showCircleAnimView(1 * mScreenWidth * x / 1280, 1 * mScreenHeight * y / 720, type);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getextra json str: JSON error");
        }
        return ;
    }

    /**
     * Probes on a new thread. Failure marks the network as down and posts the hint message;
     * success marks it as up, hides the circle and closes the network dialog 500 ms later on the
     * main thread.
     */
    private void testInternetInThread() {
         new Thread() {
            @Override
            public void run() {
                if (isInternetReachable() == false) {
                    mIsNetworkConnected = false;
                    Message handler_msg = new Message();
                    handler_msg.what = MSG_ID_InternetNotReachableHint;
                    mMainThreadHandler.sendMessage(handler_msg);
                } else {
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsNetworkConnected = true;
                            hideCircleAnimView();
                            closeNetworkConfigDialog();
                        }
                    }, 500);
                }
            }
        }.start();
    }

    /**
     * Reachable only when a plain HTTP request returns status 200 after a connection made within
     * the 3 s connect timeout; any other status or an exception counts as unreachable. It blocks,
     * so it only runs on the probe thread.
     */
    private boolean isInternetReachable(){
        boolean reachable = false;
        try {
            //make a URL to a known source
            URL url = new URL("http://www.baidu.com");
            //open a connection to that source
            HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
            urlc.setConnectTimeout(3000);
            urlc.connect();
            if (urlc.getResponseCode() == 200) {
                reachable = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return reachable;
    }

    //FOR NETWORK
    private Dialog mNetConfigDialog = null;
    /**
     * Each dialog reference is non-null only while that dialog is shown, which keeps its show
     * method from creating a second one.
     */
    private Dialog mDownloadDialog = null;
    private boolean mIsNetworkConnected = false;
    private NetworkInfo mActiveNetInfo = null;

    /**
     * Opens the system wireless settings for a result that onActivityResult passes to
     * WindowAndroid.
     */
    private void launchNetworkOptions() {
        startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
    }
    /**
     * Shown at most once until closeNetworkConfigDialog clears the reference; it has only a close
     * button and ignores touches outside.
     */
    private void showNetworkConfigDialog() {
        if (mNetConfigDialog == null) {
            DialogInterface.OnClickListener neg_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            mNetConfigDialog = CustomDialog.CreateDialog(this,
                    this.getResources().getString(R.string.NEED_CONFIG_WIFI_TITLE),
                    this.getResources().getString(R.string.NEED_CONFIG_WIFI_MESSAGE),
                    null, this.getResources().getString(R.string.NEED_CONFIG_WIFI_NO), null, neg_listener);
            mNetConfigDialog.setCanceledOnTouchOutside(false);
            mNetConfigDialog.show();
            mNetConfigDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }
    /**
     * The dismiss listener is removed before dismissing, then the reference is cleared so the next
     * failure can show a new dialog.
     */
    private void closeNetworkConfigDialog() {
        if (mNetConfigDialog != null) {
            mNetConfigDialog.setOnDismissListener(null);
            mNetConfigDialog.dismiss();
            mNetConfigDialog = null;
        }
    }

    /**
     * Closes on its button, on dismissal, or automatically after 5 s.
     * closeBackgroundDownloadDialog removes the listener before dismissing, so the nested close
     * does not run again and repeated closes find a null reference.
     */
    public void showBackgroundDownloadDialog() {
        if (mDownloadDialog == null) {
            DialogInterface.OnClickListener background_download_neg_listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeBackgroundDownloadDialog();
                }
            };
            mDownloadDialog = CustomDialog.CreateDialog(this,
                    this.getResources().getString(R.string.download_start_install),
                    this.getResources().getString(R.string.BACKGROUND_DOWNLOAD_LIVE_PLUGIN_MESSAGE),
                    null, this.getResources().getString(R.string.BACKGROUND_DOWNLOAD_OK), null,
                    background_download_neg_listener);
            mDownloadDialog.setCanceledOnTouchOutside(false);
            mDownloadDialog.show();
            mDownloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    closeBackgroundDownloadDialog();
                }
            });
            // The hint closes itself after a while
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeBackgroundDownloadDialog();
                }
            }, 5000);
        }
    }

    private void closeBackgroundDownloadDialog() {
        if (mDownloadDialog != null) {
            mDownloadDialog.setOnDismissListener(null);
            mDownloadDialog.dismiss();
            mDownloadDialog = null;
        }
    }

    /**
     * Ignored until finishInitialization has created the user log.
     */
    public void reportJSUserLog(String web_url, String web_title, String content, float duration) {
        if (mUserLog != null) {
            mUserLog.packUserLogMessage(UserLog.USER_ACTION_REPORT_JS_LOG, duration, web_url, web_title, content, true);
        }
    }

    @Override
    public String getDevicesString() {
        return ReleaseTvConfig.getRealDeviceName(this);
    }

    // Members used to implement menu layout and corresponding callback functions
    private boolean mNeedFinishActivity = false;
    /**
     * mHasTitleBar and mNeedsAddressBar come from config; hideTitlebar shows the bar only when
     * mHasTitleBar is set.
     */
    private boolean mHasTitleBar = true;
    private boolean mNeedsAddressBar = true;
    private TitleBar mTitleBar;
    private EditText mUrl;
    /**
     * mInMouseMode is what dispatchKeyEvent acts on; mLastInputMode is the mode pages asked for,
     * restored when the menu or fullscreen video closes.
     */
    private boolean mInMouseMode = false;
    private boolean mLastInputMode = false;
    private boolean mIsFullscreenVideo = false;
    private View mCurrentFocusedView;
    /**
     * Empty means the shell page and scripts are extracted locally; otherwise this location is
     * used as the shell URL.
     */
    private String mSystemJsLocation = "";

    /**
     * mAssetExtractDone gates all lifecycle and input work. mActivityIsPaused starts true and is
     * cleared in onResume; onExtractDone uses it to choose between continuing startup and exiting.
     */
    private boolean mAssetExtractDone = false;
    private boolean mActivityIsPaused = true;
    private Bundle mSavedInstanceState = null;
    private ShellManager mShellManager;
    private BrowserInterface mBrowserInterface;
    private ScreenshotReceiverPin mTVScreenshotReceiverPin;
    private WindowAndroid mWindowAndroid;
    private StartupScreenControl mStartupScreenControl;
    private ImageResourceManager mImageResourceManager;
    private DownloadManager mDownloadManager;
    private LinkerControl mLinkerControl;
    private RemoteGuestureReceiver mRemoteGuestureReceiver;
    private RemoteLocalResourceReceiver mRemoteLocalResourceReceiver;
    private ImeView mImeHintView;
    private NativeImeVisibleSensor mNativeImeVisibleSensor;
    private RemoteVideoControlReceiver mRemoteVideoControlReceiver;
    private RemoteJsonReceiver mRemoteJsonReciever;
    private RemoteJavascriptReceiver mRemoteJavascriptReciever;
    private RemoteGuestureDReceiver mRemoteGuestureDReceiver;
    private NewPageSensorReceiver mNewPageSensorReceiver;
    private NetSpeed mNetSpeed;
    private StatusSyncReceiver mStatusSyncReceiver;
    private ClipRectView mClipRectView;
    private MousePointerView mMousePointerView;
    /**
     * Created while the activity is constructed on the main thread, so its messages and posted
     * runnables run there; handleMainThreadMessage does the work.
     */
    private Handler mMainThreadHandler = new Handler() {
        @Override
        public void handleMessage(Message handler_msg) {
            handleMainThreadMessage(handler_msg);
        }
    };

    private Handler                               mInstrumentationHandler;
    private HandlerThread                         mInstrumentationThread;
    private Instrumentation                       mInstrumentation;
    /**
     * Set by onCloseStartupScreen; the bridge inited callback defers the ready status while it is
     * false.
     */
    private boolean mIsActivityReady = false;

    /**
     * On each connectivity broadcast it hides the circle, records whether the active network is
     * connected, logs the network type or a disconnect, shows or closes the network dialog, sets
     * or clears the iframe's disconnected background once system script is ready, and on
     * connection starts a real reachability probe.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
                hideCircleAnimView();
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isConnected()) {
                    if (activeNetInfo.getTypeName().equalsIgnoreCase("ethernet")) {
                    }
                    if (mUserLog != null) {
                        mUserLog.packUserLogMessage(UserLog.USER_ACTION_REPORT_NETWORK_INFO, 0, "", "type", activeNetInfo.getTypeName(), true);
                    }
                    mActiveNetInfo = activeNetInfo;
                    mIsNetworkConnected = true;
                } else {
                    Toast toast = Toast.makeText(context, "网络连接已断开，请重新连接", Toast.LENGTH_SHORT);
                    toast.show();
                    if (mUserLog != null) {
                        mUserLog.packUserLogMessage(UserLog.USER_ACTION_REPORT_NETWORK_INFO, 0, "", "state", "disconnected", true);
                    }
                    mActiveNetInfo = null;
                    mIsNetworkConnected = false;
                }
                String js_code;
                if (mIsNetworkConnected == false) {
                    showNetworkConfigDialog();
                    js_code = "iframe_page_cast_.style.backgroundImage=\"url(bg_disconnected.jpg)\"";
                } else {
                    closeNetworkConfigDialog();
                    js_code = "iframe_page_cast_.style.backgroundImage=''";
                }
                Log.i(TAG, "ensuredEvalScript NetworkChangeReceiver js_code=" + js_code);
                ensuredEvalScript(js_code, 0);
                if (mIsNetworkConnected)
                    testInternetInThread();
        }
    }

    ///////////////////////GROUP FOR ANIMATION CONTROL
    private ImageView mTouchWaveView;
    /**
     * The touch wave animation and the two loading views are built once and reused by the show and
     * hide helpers.
     */
    private AnimationSet mTouchPointAnimation;
    private LinearLayout mWaitingAnimationView;
    private ProgressBar mWaitingCircleView;
    private ProgressBar mWaitingCircleViewSmall;
    private boolean mKeyboardLocked = true;  //Set true to disable keyboard when waiting animation need to show, special set BBM back key;
    private boolean mIsCircleAnimationVisible = false;
    /**
     * While true, hideCircleAnimView leaves the circle up and the net speed text is shown in it;
     * playback, result and hide callbacks clear it.
     */
    private boolean mIsVideoBuffering = false;
    private String mNetSpeedValue = "0K/s";
    private Dialog mCancelLoadingDialog = null;

    private DialogTouchEventProxy                  mDialogTouchEventProxy;

    private Dialog downloadDialog = null, dialog_exit = null;

    ////////////////FOR GAME DOWNLOAD AND LAUNCH//////////////////////////
    private JSONObject mGameParameter;
    /**
     * Records that the bridge forced the close so exitSeldanix finishes the activity before ending
     * the process; it returns false.
     */
    private SeldaNixTvBridgeClient.ForceCloseActivityEventListener mForceCloseActivityEventListener
            = new SeldaNixTvBridgeClient.ForceCloseActivityEventListener() {
        @Override
        public boolean onForceCloseActivity() {
            Log.i(TAG, "onForceCloseActivity(): enter");
            mIsForceCloseActivity = true;
            return false;
        }
    };

    /**
     * Reads package, name, controller URL and plugin fields from the JSON, shows the full waiting
     * animation for one package prefix or the loading circle otherwise, locking keys either way,
     * then reports the start step and begins the download.
     */
    public void downloadGame(JSONObject just) {
        mGameParameter = just;
        mGameDownload = new GameDownload(mActivity);
        try {
            if (just.has("packageName"))
                mGamePackageName = just.getString("packageName");
            if (just.has("gameName"))
                mGameDisplayName = just.getString("gameName");
            if (just.has("controllerUrl"))
                mControllerUrl = just.getString("controllerUrl");
            if (just.has("pid"))
                mPluginId = just.getString("pid");
            if (just.has("ptype"))
                mPluginType = just.getString("ptype");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ( mGamePackageName.indexOf("com.ci123.") == 0) {
            showWaitingAnimation();
        } else {
            mBBMDownloading = true;
            lockKeyboard(true);
            this.showCenterCircleAnimaView();
        }
        notifyDownloadStatus(STEP_start, "");
        downloadGameResource();
    }
    /**
     * The listener routes finish, progress, failure and the download-needed case back into this
     * activity.
     */
    private void downloadGameResource() {
        mGameDownload.StartDownload(mGamePackageName, 11, new GameDownload.StautsListener() {
            @Override
            public void onFinished() {
                onGameDownloadDone();
            }

            @Override
            public void onProgressUpdate(int step, double percent) {
                updateGameResourceProgress(step, percent);
            }

            @Override
            public void onFailed(int failed_reason) {
                sendDownloadErrorInfo(failed_reason);
            }

            @Override
            public void onDownloadNeeded() {
                gotoDownloadPage();
            }

        }, false);
    }
    /**
     * Maps failure codes to message resources, treating unknown codes as a lost connection; code
     * 14 returns without any report. Any 0000 in the message is replaced by the code, so code 13
     * in such a message shows 13. The dialog cannot be cancelled, and its button releases the
     * waiting UI the same way a finished download does.
     */
    private void sendDownloadErrorInfo(int failed_reason) {
        Log.i(TAG, "sendDownloadErrorInfo(): failed_reason=" + failed_reason);
        int failed_reason_res_id = -1;
        switch (failed_reason) {
            case 10:
                failed_reason_res_id = R.string.LOADING_ERR_ZIP;
                break;
            case 11:
                failed_reason_res_id = R.string.LOADING_ERR_CONNECT_LOST;
                break;
            case 12:
                failed_reason_res_id = R.string.LOADING_ERR_FILE_IO;
                break;
            case 13:
                failed_reason_res_id = R.string.LOADING_ERR_NET_ISSUE;
                break;
            case 14:
                return;
            case 15:
                failed_reason_res_id = R.string.LOADING_ERR_NET_ISSUE;
                break;
            case 16:
                failed_reason_res_id = R.string.LOADING_ERR_ZIP;
                break;
            case 17:
                failed_reason_res_id = R.string.LOADING_ERR_ZIP;
                break;
            case 18:
                failed_reason_res_id = R.string.LOADING_ERR_FILE_IO;
                break;
            case 19:
                failed_reason_res_id = R.string.LOADING_ERR_NO_ENOUGH_SPACE;
                break;
            case 20:
                failed_reason_res_id = R.string.LOADING_ERR_USER_CANCEL;
                break;
            default:
                Log.e(TAG, "showDownloadErrorDialog(): unknown failed_reason=" + failed_reason);
                failed_reason_res_id =  R.string.LOADING_ERR_CONNECT_LOST;
        }
        String failed_reason_string = getResources().getString(failed_reason_res_id);
        failed_reason_string = failed_reason_string.replace("0000", String.format("%d",failed_reason) );
        notifyDownloadStatus(STEP_fail, failed_reason_string);
        DialogInterface.OnClickListener pos_listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mGamePackageName.indexOf("com.ci123.") == 0) {
                            hideWaitingAnimation();
                        } else {
                            mBBMDownloading = false;
                            lockKeyboard(false);
                            hideCircleAnimView();
                        }
                        dialog.dismiss();
                    }
                };
        if (mFailedDialog != null)
            mFailedDialog.dismiss();
        mFailedDialog = CustomDialog.CreateDialog(
                this, getResources().getString(R.string.LOADING_ERR_FAILED), failed_reason_string,
                getResources().getString(R.string.LOADING_ERR_FAILED_EXIT), null,
                pos_listener, null);
        mFailedDialog.setCancelable(false);
        mFailedDialog.show();
        mGamePackageName = "";
    }

    /**
     * Releases the waiting UI and reports the finish step, then starts the game activity chosen by
     * the gametype field, 3 or 4, after adding the app version to the parameters and flagging the
     * switch; other types start nothing.
     */
    private void onGameDownloadDone() {
        if ( mGamePackageName.indexOf("com.ci123.") == 0) {
            hideWaitingAnimation();
        } else {
            mBBMDownloading = false;
            lockKeyboard(false);
            hideCircleAnimView();
        }
        mGamePackageName = "";
        notifyDownloadStatus(STEP_finish, "");
        try {
            if(mGameParameter.getString("gametype").equals("3")){
                Intent intent = new Intent(mActivity, Baobeimaotv.class);
                mGameParameter.put("seldanixVersion", CurrentVersion.getVerName(this));
                intent.putExtra("game_param", mGameParameter.toString());
                getUserLogObject().packUserLogMessage(UserLog.USER_ACTION_LAUNCH_GAME, 0, mGamePackageName, mGameDisplayName, mControllerUrl, true);
                indicateSwitchToGameActivity();
                startActivity(intent);
            }else if(mGameParameter.getString("gametype").equals("4")){
                Intent intent = new Intent(mActivity, Cocos2dxGameActivity.class);
                mGameParameter.put("seldanixVersion", CurrentVersion.getVerName(this));
                intent.putExtra("game_param", mGameParameter.toString());
                getUserLogObject().packUserLogMessage(UserLog.USER_ACTION_LAUNCH_GAME, 0, mGamePackageName, mGameDisplayName, mControllerUrl, true);
                indicateSwitchToGameActivity();
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateGameResourceProgress(int step, double percent) {
        // Download covers the first 70% of the progress, unzipping the remaining 30%
        if(step == 11) {
            // With an input of 0.5, downloading reports 0.35 and unzipping reports 0.85, formatted
            // with two decimals.
            notifyDownloadStatus(STEP_downloading, String.format("%1$.2f", percent * 0.7));
        } else if (step == 10) {
            notifyDownloadStatus(STEP_checking, "");
        } else if (step == 12) {
            notifyDownloadStatus(STEP_unziping, String.format("%1$.2f", percent*0.3+0.7));
        }

    }
    /**
     * Releases the waiting UI exactly as the finish path does, then stops the running download.
     */
    private void cancelDownloading() {
        if ( mGamePackageName.indexOf("com.ci123.") == 0) {
            hideWaitingAnimation();
        } else {
            mBBMDownloading = false;
            lockKeyboard(false);
            hideCircleAnimView();
        }
        mGamePackageName = "";
        mGameDownload.stopDownload();
    }

    /////////////////FIELDS FOR GAME DOWNLOAD AND LAUNCH//////////////////////
    private boolean                                    mBBMDownloading = false;
    /**
     * The game fields are filled by downloadGame and read by the download callbacks; the package
     * name is cleared when a download finishes, fails or is cancelled.
     */
    private GameDownload mGameDownload;
    private String mGamePackageName;
    private String mGameDisplayName;
    private String mControllerUrl;
    private String mPluginId = "NIL";
    private String mPluginType = "NIL";
    private Dialog mFailedDialog = null;
    private String gametype = "";


    /**
     * Skipped when the content view is not valid; both values are placed inside single-quoted
     * script arguments.
     */
    private void notifyDownloadStatus(String status, String percentorfailreason) {
        Log.i(TAG, "status:"+status+" percent:"+percentorfailreason);
        if (mContentViewProxy.isContentViewValid())
        mContentViewProxy.evaluateJavaScript("iframe_page_cast_.contentWindow.notifyDownloadStatus('"+status+"','"+percentorfailreason+"')");
    }

    private String mAutoUpdatePath = "";
    private String mServerURL = "http://download.castvendor.example/Release/game/";
    private JSONObject mDebugConfigJson = null;
    /**
     * Builds the download page from the server base and package name unless the debug config
     * supplies downloadurl, then sends the iframe there when the content view is valid.
     */
    private void gotoDownloadPage() {
        String download_url = mServerURL + mGamePackageName + "/download/index.html";
        try {
            if (mDebugConfigJson != null && mDebugConfigJson.has("downloadurl")) {
                if (mDebugConfigJson.getString("downloadurl") != null) {
                    download_url = mDebugConfigJson.getString("downloadurl");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parse debug config json fail");
        }
        if (mContentViewProxy.isContentViewValid()) {
            String temp = download_url + "'";
            mContentViewProxy.evaluateJavaScript("iframe_page_cast_.contentWindow.location.href = '" +
                    temp);
        }
    }

    //////////////////////////////////////FOR PAYMENT//////////////////////////////
    private SeldanixPaymentResultReceiver                   mPaymentResultReceiver;
    /**
     * mIsPayActivityExist blocks exit and content view pausing while a payment activity is open;
     * dispatchKeyEvent clears it on back.
     */
    private SeldanixPaymentManager                          mPaymentManager = null;
    private boolean                               mIsPayActivityExist = false;
    private String                                mPaymentCnyAmount = "";
    private String                                mThirdPartyAppID = "";
    private String                                mResult = "";
    private boolean mIsForceCloseActivity = false;
    private boolean mHasPopupChildActivity = false;
    private boolean mNeedKeepAlive = false;
    private boolean mPrepareToLaunchMoretvController = false;
    private String mMoretvDownloadUrl = "http://pic.quadarix.com.cn/download/channel/MoreTVApp_seldanix.apk";
    /**
     * Payment manager messages with type 1 carry a result string. ok, failed, expired and close
     * are stored and logged with amount and app id, other values store an empty result, and the
     * stored value is passed to the page.
     */
    @SuppressLint("HandlerLeak")
    private Handler                                      mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int type = b.getInt("type");

            switch (type) {
                case 1:
                    String bRet = b.getString("result");
                    if (bRet.equals("ok")) {
                        mResult = "ok";
                        mUserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0,
                                mPaymentCnyAmount, mThirdPartyAppID,
                                SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_OK, true);
                    } else if (bRet.equals("failed")) {
                        mResult = "failed";
                        mUserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0,
                                mPaymentCnyAmount, mThirdPartyAppID,
                                SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_FAILED, true);
                    } else if (bRet.equals("expired")) {
                        mResult = "expired";
                        mUserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0,
                                mPaymentCnyAmount, mThirdPartyAppID,
                                SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_EXPIRED, true);
                    } else if (bRet.equals("close")) {
                        mResult = "close";
                        mUserLog.packUserLogMessage(UserLog.USER_ACTION_LAUNCH_PAYMENT, 0,
                                mPaymentCnyAmount, mThirdPartyAppID,
                                SeldanixPaymentConfig.USER_ACTION_PAYMENT_THIRDPARTY_WEBAPP_RECHARGE_CLOSE, true);
                    } else {
                        mResult = "";
                    }
                    Log.i(TAG, "recharge result is " + bRet);
                    setPaymentResultToWebApp(mResult);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    long waitTime=2000;
    long touchTime=0;

    /**
     * A broadcast restricted to this package, carrying the page URL and the action to send back on
     * failure.
     */
    public void playVideoByADotSdk(String web_url) {
        Log.d(TAG,"mxr: playVideoByADotSdk, url="+web_url);
        Intent i = new Intent();
        i.setPackage(this.getPackageName());
        i.setAction("com.rockitv.action.PLAY_VIDEO_START_WITHSDK");
        i.putExtra("url", web_url);
        i.putExtra("failAction", "com.rockitv.parsevideo_fail");
        sendBroadcast(i);
    }

    /**
     * Shows the circle in buffering mode, so later hide calls are ignored until a result receiver
     * or a status report clears buffering.
     */
    public void playAdotVideo(String web_url) {
        Log.i(TAG, "mxr: playAdotVideo");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                showCircleAnimView();
                mIsVideoBuffering = true;
            }
        });
        playVideoByADotSdk(web_url);
    }

    /**
     * Linear scan of all installed applications by package name.
     */
    public boolean isPackageExisted(String package_name){
        boolean found = false;
        PackageManager pm = this.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for(ApplicationInfo packageInfo : packages){
            if(packageInfo.packageName.equals(package_name)){
                found = true;
                break;
            }
        }
        return found;
    }
    /**
     * Optional JSON read byte by byte from a fixed temporary path; a missing file leaves
     * mDebugConfigJson null, and only gotoDownloadPage reads it.
     */
    private void LoadDebugConfig() {
        try {
            File file = new File("/data/local/tmp/debug_config.json");
            if (!file.isFile())
                return;
            InputStream is = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(DATA_BLOCK);
            int current = 0;
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }
            is.close();
            mDebugConfigJson=new JSONObject(new String(baf.toByteArray()));
        }catch(JSONException e){
            Log.e(TAG, "LoadDebugConfig(): JSON init error");
        }catch(IOException e){
            Log.e(TAG, "IO error on LoadDebugConfig()");
        }
    }

    /**
     * Bridge callback that may run on another thread; the command is carried in a bundle to the
     * main handler.
     */
    @Override
    public void dispatchMoreTvUtilsCommand(String cmd) {
        Message handler_msg = new Message();
        handler_msg.what = MSG_ID_MoreTV_Utils_Cmd;
        Bundle data_obj = new Bundle();
        data_obj.putString("cmd", cmd);
        handler_msg.setData(data_obj);
        mMainThreadHandler.sendMessage(handler_msg);
    }

    public void setDownloadNotify(boolean enable) {
        mDownloadManager.setDownloadNotify(enable);
    }

    /**
     * Clears buffering before hiding so the circle really disappears, then returns focus to the
     * iframe.
     */
    public void onHideRemoteVideo() {
        Log.i(TAG, "mxr:onHideRemoteVideo");
        mIsVideoBuffering = false;
        hideCircleAnimView();
        requestFocusOnIframe();
    }

    /**
     * Deferred 100 ms on the main handler: ends buffering, reports end or error to the player
     * bridge with a log entry, and resets the playing state and any stored seek.
     */
    public void onHideMoretvVideo(final String reason) {
        Log.d(TAG, "moretv quit reason=" + reason);
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsVideoBuffering = false;
                hideCircleAnimView();
                if (reason.equals("end")) {
                    mMediaPlayerImplSeldanix.indicatePlayEnd();
                    mUserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV, 0, "moretv", "status", "playEnd", true);
                } else if (reason.equals("error")) {
                    mMediaPlayerImplSeldanix.indicatePlayError();
                    mUserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV, 0, "moretv", "status", "playError", true);
                }
                requestFocusOnIframe();
                mIsMoretvVideoPlaying = false;
                mPreSeekTime = 0;
            }
        }, 100);
    }

    /**
     * Deferred 500 ms: reports the start, marks playback as running and applies a seek that
     * arrived earlier, clearing it afterwards.
     */
    public void onPlayMoretvVideo() {
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMediaPlayerImplSeldanix.indicatePlayStart();
                requestFocusOnIframe();
                mUserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV, 0, "moretv", "status", "playStart", true);
                mIsMoretvVideoPlaying = true;
                // Apply a seek that arrived before playback started
                if (mPreSeekTime > 0) {
                    String js_code = "moretv_video_.currentTime=" + mPreSeekTime;
                    mContentViewProxy.evaluateJavaScript(js_code);
                    mPreSeekTime = 0;
                }
            }
        }, 500);
    }

    /**
     * Deferred 100 ms so the player bridge hears buffering done on the main thread, after which
     * focus returns to the iframe.
     */
    public void onBufferedMoretvVideo() {
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMediaPlayerImplSeldanix.indicateBufferDone();
                requestFocusOnIframe();
            }
        }, 100);
    }

    /**
     * Buffering is set before the circle is shown so hide calls in between leave it visible.
     */
    public void onStartBufferVideo() {
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsVideoBuffering = true;
                showCircleAnimView();
            }
        }, 100);
    }

    /**
     * Forwards progress to the player bridge; a position above 0 while the circle is visible means
     * playback resumed, so buffering ends 100 ms later.
     */
    public void reportMoretvVideoStatus(int duration, final int currentTime) {
        mMediaPlayerImplSeldanix.updateVideoStatus(duration, currentTime);
        if (currentTime > 0 && mIsCircleAnimationVisible) {
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsVideoBuffering = false;
                    hideCircleAnimView();
                    requestFocusOnIframe();
                }
            }, 100);
        }
    }

    /**
     * Sends a down or an up through this activity's own dispatcher on the calling thread, with
     * both event times set to now.
     */
    public void dragOnPosition(int x_px, int y_px, boolean isStart) {
           long current_time = System.currentTimeMillis();
        if (isStart) {
            Log.d(TAG,"dragOnPosition down");
            MotionEvent downEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_DOWN, x_px, y_px, 0);
            dispatchTouchEvent(downEvent);
            downEvent.recycle();
        } else {
            Log.d(TAG,"dragOnPosition up");
            MotionEvent upEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_UP, x_px, y_px, 0);
            dispatchTouchEvent(upEvent);
            upEvent.recycle();

        }
    }

    /**
     * Sends one move with the current time; a drag starts and ends through dragOnPosition.
     */
    public void dragMove(int x_px, int y_px) {
       long current_time = System.currentTimeMillis();
        Log.d(TAG,"dragMove x="+x_px+"y = "+y_px);
        MotionEvent moveEvent = MotionEvent.obtain(current_time, current_time, MotionEvent.ACTION_MOVE, x_px, y_px, 0);
        dispatchTouchEvent(moveEvent);
        moveEvent.recycle();

    }

    /**
     * Gives focus to the content view and then to the iframe element inside it; before the content
     * view exists nothing happens.
     */
    private void requestFocusOnIframe() {
        if (mContentViewProxy != null && mContentViewProxy.getContentView() != null) {
            mContentViewProxy.getContentView().requestFocus();
            mContentViewProxy.evaluateJavaScript("iframe_page_cast_.focus()");
        }
    }
    /**
     * Makes the label visible even for empty text; hideCircleAnimView hides it again after
     * clearing it.
     */
    private void setTextForCircleAnim(String text) {
        TextView tv = (TextView) findViewById(R.id.loading_circle_percent);
        tv.setVisibility(View.VISIBLE);
        tv.setText(text);
    }
    private void setTextSizeForCircleAnim(int size) {
        TextView tv = (TextView) findViewById(R.id.loading_circle_percent);
        tv.setTextSize(size);
    }
    // Retries every second until the system javascript is ready
    public void ensuredEvalScript(final String js_code, int delayed) {
        // The first attempt waits the given delay in milliseconds; the code then goes to the
        // content view directly, with no limit on retries.
        mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContentViewProxy != null && mContentViewProxy.getContentView() != null &&
                        mActivityLifeCycleListener != null && mActivityLifeCycleListener.IsSystemJsReady()) {
                    mContentViewProxy.getContentView().evaluateJavaScript(js_code);
                    Log.i(TAG, "ensuredEvalScript js_code=" + js_code);
                } else
                    ensuredEvalScript(js_code, 1000);
            }
        }, delayed);
    }

    ////////////////FOR HTTP SERVER///////////////////////////////////////////
    private File wwwroot=null;
    /**
     * Created by startHttpServer and set to null by stopHttpServer.
     */
    private NanoHttpServer httpServer;
    private int port=9820;

    /**
     * Waits until system script is ready before asking it to treat the iframe as the top window.
     */
    public void getTopWindow() {
        ensuredEvalScript("AppContextReciever.setTopWindowToIframe()", 0);
    }

    /**
     * Setting the reference to null makes repeated calls, from onStop and prepareToExit, do
     * nothing.
     */
    public void stopHttpServer() {
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
    }

    /**
     * Creates a new server on each call, paired with stopHttpServer in onStop; a failure to start
     * is only logged.
     */
    public void startHttpServer() {
        try {
            httpServer=new NanoHttpServer(port, this.wwwroot);
        } catch (IOException e) {
            Log.d(TAG, "httpserver:"+e.getMessage());
        }
    }
    public boolean hasAddressBar() {
        return mTitleBar.hasAddressBar();
    }

    /**
     * Configured value, with a built-in default until reInitialProductionModeByConfig replaces it.
     */
    public String getMoretvApkDownloadUrl() { return mMoretvDownloadUrl; }

    ///////////GLOBAL SHARED_ALL_PROCESS HANDLERs ///////////////
    public static class GlobalHandlers {
        /**
         * Starts null in the shared holder returned by getSingletonGlobalHandlers.
         */
        public CursorService mCursorService = null;
    }
}
