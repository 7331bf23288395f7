/*
 * Turns JSON gesture messages that arrive over a paired socket link into scrolls, flings, pinch
 * scales, mouse pointer moves, clicks, list and clip-rectangle actions, key events and navigation
 * on the displayed web content, and sends page events back to the peer as text. onMessage and
 * deliverRemoteControlInfo both feed ParseAndSendGuesture, which dispatches on the message type to
 * handlers. The handlers keep open-gesture state in flags such as mIsScrolling, mIsFlying,
 * mIsScale, mIsMouseOn and mIsDragStart. Every gesture and script call to the page goes through
 * sendRemoteGesture and evaluateJavaScript, which do nothing while mShellReadyToWork is false.
 * Disconnects, content view changes and reset requests run a shared set of end-if-necessary
 * helpers that close whatever is still open.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.seldanix.service_client.CastLinkerReceiverPin;
import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.ui.gfx.DeviceDisplayInfo;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket messages, JavaScript state callbacks, direct control calls and content view replacement
 * all arrive at this one object, so they share the same gesture flags.
 */
public class RemoteGuestureReceiver extends CastLinkerReceiverPin
        implements ContentViewCore.JavaScriptStateListener,
        RemoteGuestureDReceiver.DirectControlClient, ContentViewProxy.ContentChangeListener {
    private static final String TAG = "RemoteGuestureReceiver";

    /**
     * Pair id handed to the superclass constructor; messages on this channel arrive in onMessage.
     */
    private static final String mSocketPairId = "R_G_";
    private Context mContext;
    private ContentViewProxy mContentViewProxy;
    private OnRemoteGestureListener mListener;
    /**
     * Pointer, clip view and keyboard delegate are set after construction. Methods such as
     * OnMouseMove, offClipRectIfNecessary and SendDragEnd call the pointer and clip view without a
     * null check, so their setters must run before input arrives.
     */
    private Pointer mMousePointer;
    private ClipRect mClipRectView;
    private KeyboardDeleate mKeyboardDeleate;
    private NewPageSensorReceiver mNewPageSensor;

    /**
     * True when the last click came from a phone MOUSE_CLICK, false after
     * setLastClickFromFromKeyboard.
     */
    private boolean mLastClickFromPhone = false;

    private boolean mStopTimer60hz = true;
    /**
     * Set when a scroll starts, either from SCROLL_START or from a mouse move past a screen edge,
     * and cleared by SCROLL_END or endScrollIfNecessary. While set, further edge moves send only
     * scroll deltas, without another start.
     */
    private boolean mIsScrolling = false;
    /**
     * Set once a fling is sent and cleared only by SendFlingCancel; while set, SCROLL_END sends no
     * end gesture.
     */
    private boolean mIsFlying = false;
    /**
     * Raised on each MOUSE_ON and lowered by NotifyMouseTimeRefreshed, so the direct control side
     * can tell that mouse timing still has to be resynced.
     */
    private boolean mMouseSyncTimeNeedsFresh = false;
    private boolean mIsMouseOn = false;
    /**
     * Wall-clock time of the last mouse activity. It is read by the background timeout thread,
     * hence volatile.
     */
    private volatile long mMouseActiveTime;
    /**
     * Incremented by every MOUSE_ON and every offTheMouse. A timeout thread exits once the token
     * no longer equals the value it captured, so only the newest checker stays current.
     */
    private volatile int mMouseCheckingThreadToken = 0;
    private boolean mIsDragStart = false;
    /**
     * Anchor point in screen pixels used as the x, y of scroll and fling gestures; set when a
     * scroll starts.
     */
    private double mScrollX, mScrollY;
    private boolean mIsScale = false;
    /**
     * Code and action of the last simulated key, kept so upKeyPressIfNeccessary can release a key
     * still held down.
     */
    private int mLastKeycode = 0;
    private int mLastKeyAction = KeyEvent.ACTION_UP;

    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Device pixels per density-independent pixel. Phone coordinates and deltas are multiplied by
     * it, and page coordinates for MoveMouse are divided by it.
     */
    private double mDpiScale;
    /**
     * Square root of mDpiScale, used to scale fling velocities.
     */
    private double mDpiScaleSqrt;
    /**
     * When set, onMessage drops every socket message; deliverRemoteControlInfo is not affected.
     */
    private boolean mRemoteInputLocked = false;

    private Handler mMainThreadHandler;
    private HandlerThread mTimer60hzThread;
    private Handler mTimer60hzHandler;

    /**
     * Gate for every gesture and script sent to the page. It is true only while a content view
     * exists and is set in the constructor and in onContentViewChange.
     */
    private boolean mShellReadyToWork = false;

    /**
     * Overlay rectangle that receives clip bounds in screen pixels from ClipMoveTo.
     */
    public interface ClipRect {
        void moveTo(int left, int top, int right, int bottom);
        void hiding();
    }

    /**
     * On-screen cursor. moveTo and getPointerX/Y use screen pixels that include the top bar
     * height; MouseMouseUiThread subtracts that height and MouseMoveTo adds it back.
     */
    public interface Pointer {
        void moveTo(int x, int y);
        int getPointerX();
        int getPointerY();
        void onClick();
        void showing();
        void hiding();
        void onDrag();
        void onDragStart();
        void onDragEnd();
        void clickOnPosition(double vp, double hp);
    }

    /**
     * Registers for JavaScript state callbacks and reads the screen size and DIP scale once, so
     * later display changes are not picked up. The shell counts as ready only if a content view
     * already exists.
     */
    public RemoteGuestureReceiver(Context ctx, ContentViewProxy content_view_proxy) {
        super(ctx, mSocketPairId);
        mContext = ctx;
        mContentViewProxy = content_view_proxy;
        mContentViewProxy.coreRegisterJavaScriptStateListener(this);
        if (mContentViewProxy.getContentView() != null) mShellReadyToWork = true;

        DeviceDisplayInfo device_display_info = DeviceDisplayInfo.create(mContext);
        mScreenWidth = device_display_info.getWidthPixels();
        mScreenHeight = device_display_info.getHeightPixels();
        mDpiScale = device_display_info.getDIPScale();
        mDpiScaleSqrt = Math.sqrt(mDpiScale);

        // Bound to the constructing thread's looper. Its handleMessage ignores messages; it is
        // used only for posted Runnables, namely pointer updates and the mouse-off task.
        mMainThreadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
            }
        };

        if (mContentViewProxy == null)
            Log.e(TAG, "RemoteGuestureReceiver(): mContentViewProxy is null");
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
    }

    /**
     * Closes every open gesture so the page is not left mid-scroll, mid-fling, scaled, dragging or
     * with a key held. Unlike onContentViewChange it leaves mShellReadyToWork unchanged, so the
     * closing gestures are actually sent.
     */
    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
        endScrollIfNecessary();
        offMouseIfNecessary();
        endFlingIfNecessary();
        endScaleIfNeccessary();
        offClipRectIfNecessary();
        upKeyPressIfNeccessary();
        closeListIfNeccessary();
        endDragIfNecessary();
    }

    /**
     * Socket entry point: each message is one JSON object, handled by ParseAndSendGuesture unless
     * input is locked.
     */
    @Override
    protected void onMessage(String hotMsg) {
        if (mRemoteInputLocked)
            Log.i(TAG, "onMessage(): remote input locked");
        else {
            ParseAndSendGuesture(hotMsg);
            Log.i(TAG, "get socket message=" + hotMsg);
        }
    }

    /**
     * Receives the horizontal overshoot of mouse moves past the left or right screen edge.
     * mListener must be set before such a move occurs.
     */
    public interface OnRemoteGestureListener {
        void OnFlipPage(int dx, int dy);
    }

    /**
     * Direct control path. It clamps the target to 0..mScreenWidth and 0..mScreenHeight and moves
     * the pointer at once on the calling thread. It then posts the page update to the main thread
     * with pointer_move_processed true, so MouseMoveTo does not move the pointer a second time.
     */
    @Override
    public void OnMouseMove(int dx, int dy, final long time_ms) {
        int origin_x = mMousePointer.getPointerX();
        int origin_y = mMousePointer.getPointerY();

        int target_x = origin_x + dx;
        int target_y = origin_y + dy;
        // With a screen 1920 wide, pointer x 1900 and dx 50, the target 1950 is clamped to 1920.
        if (target_x < 0) target_x = 0;
        if (target_x > mScreenWidth) target_x = mScreenWidth;
        if (target_y < 0) target_y = 0;
        if (target_y > mScreenHeight) target_y = mScreenHeight;
        Log.d(TAG, "OnMouseMove(): target_x=" + target_x + " target_y=" + target_y + " dx=" + dx + " dy=" + dy);
        mMousePointer.moveTo(target_x, target_y);

        // pointer location is related with top banner in ContentView
        // so its values are different from ContentViewCore coordinates
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                MouseMouseUiThread(dx, dy, time_ms, true);
            }
        });
    }

    /**
     * Runs offTheMouse on the main thread. The timeout thread posts it, and MOUSE_ON removes a
     * pending copy before starting a new timer.
     */
    private Runnable mOffTheMouseTask = new Runnable() {
        @Override
        public void run() {
            offTheMouse();
        }
    };

    /**
     * IME callbacks passed to startRemoteIme. Each forwards to the remote controller and is
     * dropped when no controller exists.
     */
    private ImeReceiverPin.ImeActionReceiver mWebCoreImeActionReceiver = new ImeReceiverPin.ImeActionReceiver() {
        @Override
        public void sendImeTextEvent(String ime_text, int start_index, int to_del_cnt) {
            if (mContentViewProxy.coreRemoteController() != null)
                mContentViewProxy.coreRemoteController().SendRemoteImeText(ime_text, start_index, to_del_cnt);
        }

        @Override
        public void sendImePerformAction(int action_code) {
            if (mContentViewProxy.coreRemoteController() != null)
                mContentViewProxy.coreRemoteController().SendRemoteImeEditorAction(action_code);
        }
    };

    @Override
    public boolean IsMouseOn() {
        return mIsMouseOn;
    }

    @Override
    public boolean IsMouseTimeRefreshed() {
        return mMouseSyncTimeNeedsFresh;
    }

    @Override
    public void NotifyMouseTimeRefreshed() {
        mMouseSyncTimeNeedsFresh = false;
    }

    public boolean isPhoneConnected() {
        return isConnected();
    }


    /* JavaScriptStateListener */
    @Override
    public void OnDocumentLoadFinished() {
    }

    /**
     * Tells the page sensor that loading started, then sends URL_EVENT:{"notify":...,"url":...} to
     * the peer with both strings inserted as given.
     */
    @Override
    public void OnIframeUrlChange(final String notify_text, final String target_url) {
        StringBuilder str_b = new StringBuilder();
        if (mNewPageSensor != null)
            mNewPageSensor.pageStartLoading();
        str_b.append("URL_EVENT:{\"notify\":\"");
        str_b.append(notify_text);
        str_b.append("\",\"url\":\"");
        str_b.append(target_url);
        str_b.append("\"}");
        sendMessageToSender(str_b.toString());
    }

    /* ContentChangeListener */
    @Override
    public void onContentViewChange(ContentView new_content_view) {
        // Cleared first, so the end helpers below only reset local flags and the pointer, clip and
        // keyboard state, without sending gestures or scripts to the outgoing view. The flag is
        // raised again only when a new view is given.
        mShellReadyToWork = false;
        endScrollIfNecessary();
        offMouseIfNecessary();
        endFlingIfNecessary();
        endScaleIfNeccessary();
        offClipRectIfNecessary();
        upKeyPressIfNeccessary();
        closeListIfNeccessary();
        stopRemoteIme();
        endDragIfNecessary();
        if (new_content_view != null) mShellReadyToWork = true;
    }

    @JavascriptInterface
    public void reportUrlChange(final String notify_text, final String target_url) {
    }

    /**
     * Called from page script. For example, 0 and 350 are sent as SCROLL_EVENT:{"x":0,"y":350}.
     */
    @JavascriptInterface
    public void reportScrollEvent(int scroll_x, int scroll_y) {
        sendMessageToSender("SCROLL_EVENT:{\"x\":" + scroll_x + ",\"y\":" + scroll_y + "}");
    }

    public void setOnRemoteGestureListener(OnRemoteGestureListener listener) {
        mListener = listener;
    }

    public void SetMousePointer(Pointer mouse_pointer) {
        mMousePointer = mouse_pointer;
    }

    public void SetClipRectView(ClipRect clip_rect_view) {
        mClipRectView = clip_rect_view;
    }

    public interface KeyboardDeleate {
        void simulateKeyEvent(KeyEvent key_event);
        String getDevicesString();
        void shutdownEvent();
    }

    public void SetKeyboardDelegate(KeyboardDeleate delegate) {
        mKeyboardDeleate = delegate;
    }

    public void SendMsg(String hotmsg) {
        sendMessageToSender(hotmsg);
    }

    /**
     * Uses the shared ImeReceiverPin for this context; remote text and editor actions come back
     * through mWebCoreImeActionReceiver. Nothing happens when getInstance returns null.
     */
    public void startRemoteIme(String origin_string) {
        ImeReceiverPin ime_receiver_pin = ImeReceiverPin.getInstance(mContext);
        if (ime_receiver_pin != null)
            ime_receiver_pin.startRemoteIme(origin_string, mWebCoreImeActionReceiver);
    }

    public void stopRemoteIme() {
        ImeReceiverPin ime_receiver_pin = ImeReceiverPin.getInstance(mContext);
        if (ime_receiver_pin != null)
            ime_receiver_pin.stopRemoteIme();
    }

    public boolean IsRemoteImeWorking() {
        ImeReceiverPin ime_receiver_pin = ImeReceiverPin.getInstance(mContext);
        return ime_receiver_pin != null ? ime_receiver_pin.isRemoteImeWorking() : false;
    }

    public void setNewPageSensor(NewPageSensorReceiver sensor) {
        mNewPageSensor = sensor;
    }

    /**
     * Same dispatch as onMessage, but it bypasses mRemoteInputLocked.
     */
    public void deliverRemoteControlInfo(String controlInfo) {
        ParseAndSendGuesture(controlInfo);
    }

    /**
     * Only ends an open scroll; fling, scale and mouse state are left as they are.
     */
    public void deliverRemoteControllBreak() {
        endScrollIfNecessary();
    }

    /**
     * Together with setLastClickFromFromPhone, decides what isLastClickFromPhone reports.
     */
    public void setLastClickFromFromKeyboard() {
        mLastClickFromPhone = false;
    }

    public void setLastClickFromFromPhone() {
        mLastClickFromPhone = true;
    }

    public boolean isLastClickFromPhone(){
        return mLastClickFromPhone;
    }

    public void LockRemoteInput() { mRemoteInputLocked = true; }

    public void UnlockRemoteInput() { mRemoteInputLocked = false; }

    /**
     * Requires a JSON object with a string "type", so unparsable text or a missing type is logged
     * and dropped. Types are matched exactly and case-sensitively, and unknown types are logged.
     * Each handler reads its own fields and logs its own JSON errors.
     */
    private void ParseAndSendGuesture(String hotMsg) {
        try {
            JSONObject guesture_json_obj = new JSONObject(hotMsg);
            String type_str = guesture_json_obj.getString("type");
            if (type_str.equals("SCROLL_START")) {
                SendScrollStart(guesture_json_obj);
            } else if (type_str.equals("SCROLL_BY")) {
                SendScrollBy(guesture_json_obj);
            } else if (type_str.equals("SCROLL_END")) {
                SendScrollEnd(guesture_json_obj);
            } else if (type_str.equals("MOUSE_ON")) {
                SendMouseOn(guesture_json_obj);
            } else if (type_str.equals("MOUSE_OFF")) {
                SendMouseOff(guesture_json_obj);
            } else if (type_str.equals("MOUSE_MOVE")) {
                SendMouseMove(guesture_json_obj);
            } else if (type_str.equals("MOUSE_CLICK")) {
                SendMouseClick(guesture_json_obj);
            } else if (type_str.equals("FLING_START")) {
                SendFlingStart(guesture_json_obj);
            } else if (type_str.equals("TOUCH_DOWN")) {
                OnTouchDown(guesture_json_obj);
            } else if (type_str.equals("SCALE_START")) {
                OnScaleStart(guesture_json_obj);
            } else if (type_str.equals("SCALE_BY")) {
                OnScaleBy(guesture_json_obj);
            } else if (type_str.equals("SCALE_END")) {
                OnScaleEnd(guesture_json_obj);
            } else if (type_str.equals("REVERT_ALL_SCALE")) {
                OnRevertAllScale();
            } else if (type_str.equals("LIST_UP")) {
                OnListUp(guesture_json_obj);
            } else if (type_str.equals("LIST_DOWN")) {
                OnListDown(guesture_json_obj);
            } else if (type_str.equals("LIST_CLICK")) {
                OnListClick(guesture_json_obj);
            } else if (type_str.equals("LIST_CANCEL")) {
                OnListCancel(guesture_json_obj);
            } else if (type_str.equals("CLIP_MOVE")) {
                OnClipMove(guesture_json_obj);
            } else if (type_str.equals("CLIP_END")) {
                OnClipEnd();
            } else if (type_str.equals("CLIP_MOVE_END")) {
                OnClipMoveEnd();
            } else if (type_str.equals("CLIP_TAP")) {
                OnClipTap(guesture_json_obj);
            } else if (type_str.equals("STOP_LOADING")) {
                OnPageStopLoading();
            } else if (type_str.equals("PAGE_HISTORY_OP")) {
                OnPageHistoryOperation(guesture_json_obj);
            } else if (type_str.equals("REFRESH_PAGE")) {
                OnPageRefresh();
            } else if (type_str.equals("HOME_PAGE")) {
                onHomePage();
            } else if (type_str.equals("EXIT_BROWSER")) {
                exitBrowser();
            } else if (type_str.equals("LOAD_URL")) {
                loadUrl(guesture_json_obj);
            } else if (type_str.equals("COLLECT")) {
                onCollectWebSite();
            } else if (type_str.equals("SHOW_MENU")) {
                onShowMenu();
            } else if (type_str.equals("RESET_TO_PAGE_CONTROL")) {
                resetToNormalPageControl();
            } else if (type_str.equals("CLICK_ON_POSITION")) {
                SendClickOnPosition(guesture_json_obj);
            } else if (type_str.equals("SIMULATE_KEY_EVENT")) {
                SendSimulateKeyEvent(guesture_json_obj);
            } else if (type_str.equals("IME_TEXT_EVENT")||
                       type_str.equals("IME_ACTION")    ||
                       type_str.equals("IME_CLOSE")) {
                // These IME commands are accepted on this channel but only logged as expired and
                // otherwise ignored.
                Log.i(TAG, "ParseAndSendGuesture got expired command str=" + type_str);
            } else if (type_str.equals("DRAG_START")) {
                SendDragStart();
            } else if (type_str.equals("DRAG_END")) {
                SendDragEnd();
            } else if (type_str.equals("MOVE_TO_POS")) {
                SendMoveToPosition(guesture_json_obj);
            } else {
                Log.e(TAG, "ParseAndSendGuesture Unknow type=" + type_str);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON error ParseAndSendGuesture");
        }
    }

    /**
     * A touch on the phone stops any running fling; nothing else is sent.
     */
    private void OnTouchDown(JSONObject guesture_json_obj) {
        endFlingIfNecessary();
    }

    /**
     * Ignored while the mouse is already on. Otherwise it tells the page script, shows the
     * pointer, cancels a pending off task, records the activity time and starts a timeout thread.
     */
    private void SendMouseOn(JSONObject guesture_json_obj) {
        if (mIsMouseOn == false) {
            mIsMouseOn = true;
            mMouseSyncTimeNeedsFresh = true;
            evaluateJavaScript("AppContextReciever.onMouseStatusChange(\"on\");");
            mMousePointer.showing();

            mMainThreadHandler.removeCallbacks(mOffTheMouseTask);
            mMouseActiveTime = System.currentTimeMillis();
            // Bumping the token retires any older checker thread at its next poll.
            mMouseCheckingThreadToken++;
            final int check_thread_token = mMouseCheckingThreadToken;
            // hide the mouse after 5 seconds without activity, unless a newer checker took over
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls once per second, so the mouse turns off between 5 and about 6 seconds
                    // after the last activity in mMouseActiveTime. MouseMouseUiThread refreshes
                    // that time on every move.
                    while (System.currentTimeMillis() - mMouseActiveTime < 5000) {
                        if (check_thread_token != mMouseCheckingThreadToken) return;
                        SystemClock.sleep(1000);
                    }
                    mMainThreadHandler.post(mOffTheMouseTask);
                }
            }).start();
        }
    }

    private void SendMouseOff(JSONObject guesture_json_obj) {
        if (mIsMouseOn == true) {
            offTheMouse();
        }
    }

    /**
     * Phone mouse path, ignored unless the mouse is on. It runs on the receiving thread with
     * pointer_move_processed false, so MouseMoveTo also moves the pointer. A missing dx, dy or
     * timeMs drops the whole move.
     */
    private void SendMouseMove(JSONObject guesture_json_obj) {
        if (mIsMouseOn == true) {
            try {
                guesture_json_obj.getInt("dx");
                guesture_json_obj.getInt("dy");
                MouseMouseUiThread(
                        guesture_json_obj.getInt("dx"),
                        guesture_json_obj.getInt("dy"),
                        guesture_json_obj.getLong("timeMs"),
                        false);
            } catch (JSONException e) {
                Log.e(TAG, "JSON error SendMouseMove");
            }
        }
    }

    /**
     * Marks the click as phone-originated before the pointer performs it.
     */
    private void SendMouseClick(JSONObject guesture_json_obj) {
        if (mIsMouseOn == true) {
            setLastClickFromFromPhone();
            mMousePointer.onClick();
        }
    }

    /**
     * Ends any fling first, then anchors the scroll at the screen center, for example 960, 540 on
     * a 1920 by 1080 screen, and sends type 6 with the phone timestamp. mIsScrolling is set before
     * the JSON read, so it stays set even when timeMs is missing.
     */
    private void SendScrollStart(JSONObject guesture_json_obj) {
        mIsScrolling = true;
        try {
            endFlingIfNecessary();
            evaluateJavaScript("AppContextReciever.scrollActiveFrame(1);");
            mScrollX = mScreenWidth / 2;
            mScrollY = mScreenHeight / 2;
            sendRemoteGesture(6,
                    guesture_json_obj.getLong("timeMs"),
                    (int)mScrollX, (int)mScrollY, null /* b */);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendScrollStart");
        }
    }

    private void SendScrollBy(JSONObject guesture_json_obj) {
        Bundle b_data = new Bundle();
        try {
            Log.i(TAG, "scale factor=" + mContentViewProxy.getScale());
            // Converts phone deltas to page pixels as mDpiScale × delta × page scale ÷ 100,
            // truncated toward zero. With mDpiScale 2, dx 40 and getScale 150, the distance is
            // 120. The gesture uses the current time and the anchor from the scroll start.
            double dx = mDpiScale * guesture_json_obj.getDouble("dx") * mContentViewProxy.getScale() / 100;
            double dy = mDpiScale * guesture_json_obj.getDouble("dy") * mContentViewProxy.getScale() / 100;
            b_data.putInt("Distance X", (int)dx);
            b_data.putInt("Distance Y", (int)dy);
            sendRemoteGesture(7,
                    System.currentTimeMillis(),
                    (int)mScrollX, (int)mScrollY, b_data);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendScrollBy");
        }
    }

    private void SendScrollEnd(JSONObject guesture_json_obj) {
        mIsScrolling = false;
        try {
            // Type 8 is sent only when no fling followed the scroll; a fling is closed later
            // through SendFlingCancel.
            if (mIsFlying == false)
                sendRemoteGesture(8,
                    guesture_json_obj.getLong("timeMs"),
                    0 /* x */, 0 /* y */,
                    null /* b */);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendScrollEnd");
        }
    }

    private void SendFlingStart(JSONObject guesture_json_obj) {
        Bundle b_data = new Bundle();
        try {
            // Velocities are scaled by the square roots of the DIP scale and the page scale. vx
            // 1000 with mDpiScale 4 and scale 1 gives 1000 × 2 × 1 = 2000.
            int vx = (int)(guesture_json_obj.getDouble("vx") * mDpiScaleSqrt * Math.sqrt(mContentViewProxy.getScale()));
            int vy = (int)(guesture_json_obj.getDouble("vy") * mDpiScaleSqrt * Math.sqrt(mContentViewProxy.getScale()));
            b_data.putInt("Velocity X", vx);
            b_data.putInt("Velocity Y", vy);
            sendRemoteGesture(9,
                    System.currentTimeMillis(),
                    (int)mScrollX, (int)mScrollY,
                    b_data);
            // Set only after the gesture call, so a missing vx or vy leaves mIsFlying clear.
            mIsFlying = true;
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendScrollEnd");
        }
    }

    /**
     * Sends type 10; this is the only place that clears mIsFlying.
     */
    private void SendFlingCancel() {
        sendRemoteGesture(10,
                System.currentTimeMillis(),
                0 /* x */, 0 /* y */,
                null /* b */);
        mIsFlying = false;
    }

    /**
     * mIsScale is set only when a controller exists, so endScaleIfNeccessary ends only scales
     * begun here.
     */
    private void OnScaleStart(JSONObject guesture_json_obj) {
        if (mContentViewProxy.coreRemoteController() != null) {
            mContentViewProxy.coreRemoteController().BeginScale();
            mIsScale = true;
        }
    }

    private void OnScaleEnd(JSONObject guesture_json_obj) {
        // Cleared before timeMs is read, so a malformed end still counts the scale as closed
        // locally.
        mIsScale = false;
        try {
            if (mContentViewProxy.coreRemoteController() != null)
                mContentViewProxy.coreRemoteController().EndScale(guesture_json_obj.getLong("timeMs"));
        } catch (JSONException e) {
            Log.e(TAG, "JSON error OnScaleBy");
        }
    }

    /**
     * Forwards the focus point in the phone's units as given; no DIP conversion is applied here,
     * unlike clip taps.
     */
    private void OnScaleBy(JSONObject guesture_json_obj) {
        try {
            if (mContentViewProxy.coreRemoteController() != null)
                mContentViewProxy.coreRemoteController().ScaleBy(
                        guesture_json_obj.getLong("timeMs"),
                        guesture_json_obj.getInt("focusX"),
                        guesture_json_obj.getInt("focusY"),
                        (float)guesture_json_obj.getDouble("scaleFactor"));
        } catch (JSONException e) {
            Log.e(TAG, "JSON error OnScaleBy");
        }
    }

    /**
     * Resets zoom in one step: BeginScale, a single ScaleBy with factor 0.01 at focus 0, 0, then
     * EndScale, all stamped with the current time. mIsScale is not touched.
     */
    private void OnRevertAllScale() {
        ContentViewCore.RemoteController controller = mContentViewProxy.coreRemoteController();
        if (controller != null) {
            controller.BeginScale();
            controller.ScaleBy(System.currentTimeMillis(), 0, 0, 0.01F);
            controller.EndScale(System.currentTimeMillis());
        }
    }

    /**
     * Moves the list selection by the "move" count; a missing count is logged and nothing is sent.
     */
    private void OnListUp(JSONObject guesture_json_obj) {
        try {
            if (mContentViewProxy.coreRemoteController() != null)
                mContentViewProxy.coreRemoteController().UpListItem(guesture_json_obj.getInt("move"));
        } catch (JSONException e) {
            Log.e(TAG, "JSON error OnScaleBy");
        }
    }

    private void OnListDown(JSONObject guesture_json_obj) {
        try {
            if (mContentViewProxy.coreRemoteController() != null)
                mContentViewProxy.coreRemoteController().DownListItem(guesture_json_obj.getInt("move"));
        } catch (JSONException e) {
            Log.e(TAG, "JSON error OnScaleBy");
        }
    }

    private void OnListClick(JSONObject guesture_json_obj) {
        if (mContentViewProxy.coreRemoteController() != null)
            mContentViewProxy.coreRemoteController().ClickListItem();
    }

    private void OnListCancel(JSONObject guesture_json_obj) {
        if (mContentViewProxy.coreRemoteController() != null)
            mContentViewProxy.coreRemoteController().CloseList();
    }

    private void OnClipMove(JSONObject guesture_json_obj) {
        try {
            ClipMoveTo(
                    guesture_json_obj.getInt("l"),
                    guesture_json_obj.getInt("t"),
                    guesture_json_obj.getInt("r"),
                    guesture_json_obj.getInt("b"));
        } catch (JSONException e) {
            Log.e(TAG, "JSON error OnClipMove");
        }
    }

    /**
     * Converts the tap point to pixels with mDpiScale and sends type 2; for example, x 100 at
     * scale 1.5 becomes 150.
     */
    private void OnClipTap(JSONObject guesture_json_obj) {
        try {
            sendRemoteGesture(2,
                    System.currentTimeMillis(),
                    (int)(mDpiScale * guesture_json_obj.getInt("x")),
                    (int)(mDpiScale * guesture_json_obj.getInt("y")),
                    null);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error OnClipMove");
        }
    }

    /**
     * Asks the page script to report its scroll offset, then closes any scroll left open by mouse
     * edge moves.
     */
    private void OnClipMoveEnd() {
        evaluateJavaScript("AppContextReciever.getCommonCast().reportScrollOffsetLater();");
        endScrollIfNecessary();
    }

    /**
     * Also hides the clip rectangle after ending the move.
     */
    private void OnClipEnd() {
        OnClipMoveEnd();
        mClipRectView.hiding();
    }

    private void OnPageStopLoading() {
        mContentViewProxy.stopLoading();
    }

    /**
     * Accepts back, forward and clear; back and forward are skipped when NavigationDelegate
     * reports no entry. A missing operation becomes a single space, which matches no branch.
     */
    private void OnPageHistoryOperation(JSONObject guesture_json_obj) {
        String op;
        try {
            op = guesture_json_obj.getString("operation");
        } catch (JSONException e) {
            Log.e(TAG, "JSON error OnPageHistoryOperation");
            op = " ";
        }
        if (op.equals("back")) {
            if (NavigationDelegate.navCanGoBack()) {
                NavigationDelegate.navGoBack();
            }
        } else if (op.equals("forward")) {
            if (NavigationDelegate.navCanGoForward()) {
                NavigationDelegate.navGoForward();
            }
        } else if (op.equals("clear")) {
            mContentViewProxy.clearHistory();
        }
    }

    private void OnPageRefresh() {
        evaluateJavaScript("AppContextReciever.getWebPageCast().refreshPage_java();");
    }

    private void onHomePage() {
        NavigationDelegate.navBackToHomePage();
    }

    /**
     * Hands exit to the keyboard delegate; without one the command does nothing.
     */
    private void exitBrowser() {
        if(mKeyboardDeleate!=null) {
            mKeyboardDeleate.shutdownEvent();
        }
    }

    private void loadUrl(JSONObject guesture_json_obj) {
        String url;
        try {
            url=guesture_json_obj.getString("url");
        } catch (JSONException e) {
            Log.e(TAG, "JSON error loadUrl");
            url = " ";
        }
        NavigationDelegate.navToNewUrl(url);
    }

    private void onCollectWebSite() {
        evaluateJavaScript("AppContextReciever.getWebPageCast().collectCurrentWebSite_java();");
    }

    private void onShowMenu() {
        Log.d(TAG, "dev: show menu on TV triggered by phone");
        evaluateJavaScript("AppContextReciever.getWebPageCast().showMenu_java();");
    }

    /**
     * Scales each edge by mDpiScale and truncates, so left 10 at scale 2.5 gives 25.
     */
    private void ClipMoveTo(int left, int top, int right, int bottom) {
        int left_pix = (int)(mDpiScale * left);
        int top_pix = (int)(mDpiScale * top);
        int right_pix = (int)(mDpiScale * right);
        int bottom_pix = (int)(mDpiScale * bottom);
        mClipRectView.moveTo(left_pix, top_pix, right_pix, bottom_pix);
    }

    /* moves the pointer by dx, dy within the screen, scrolls
       the page by the part of the move that runs past the
       screen edges and sends the mouse move to the page */
    private void MouseMouseUiThread(int dx, int dy,
            final long tims_ms, boolean pointer_move_processed) {
        // The page bounds y is taken as the top bar height. Subtracting it from the pointer y
        // gives page coordinates in which 0 is the top of the web content.
        int top_bar_height_px = mContentViewProxy.coreGetWebPageBounds2().y;
        mMouseActiveTime = System.currentTimeMillis();
        int origin_x = mMousePointer.getPointerX();
        int origin_y = mMousePointer.getPointerY() - top_bar_height_px;

        // move mouse and scroll web page as necessary
        int target_x = origin_x + dx;
        int target_y = origin_y + dy;
        // Unclamped targets are kept so that the overshoot past an edge becomes the scroll amount.
        int org_target_x = target_x;
        int org_target_y = target_y;
        if (target_x < 0) target_x = 0;
        if (target_x > mScreenWidth) target_x = mScreenWidth;
        // The vertical range runs from minus the top bar height to the screen height minus the top
        // bar height, which is the whole screen in page coordinates.
        if (target_y < -top_bar_height_px) target_y = -top_bar_height_px;
        if (target_y > mScreenHeight - top_bar_height_px)
            target_y = mScreenHeight - top_bar_height_px;

        // scroll as necessary
        {
            // get horizontal and verticle scroll delta
            int scroll_dx = org_target_x - target_x;
            // Example: on a 1920 by 1080 screen with a top bar of 100, a pointer at screen 1900,
            // 600 and dx 50, dy 0, the origin is 1900, 500. The target 1950 is clamped to 1920, so
            // scroll_dx is 30 and scroll_dy is 0.
            int scroll_dy = org_target_y - target_y;
            // A move that stays inside the screen closes any scroll left open by earlier edge
            // moves.
            if (scroll_dx == 0 && scroll_dy == 0) {
                endScrollIfNecessary();
            } else {
                if (scroll_dx != 0) {
                    // Horizontal overshoot goes to the listener and is also included in the scroll
                    // delta below.
                    mListener.OnFlipPage(scroll_dx, 0);
                }

                // send scroll start
                if (mIsScrolling == false) {
                    // The first overshoot opens a scroll anchored at the pointer's x and the
                    // screen's mid height. The sign of scroll_dy picks the scrollActiveFrame
                    // argument, and zero counts as negative.
                    mIsScrolling = true;
                    mScrollX = origin_x;
                    mScrollY = mScreenHeight / 2;
                    if (scroll_dy > 0)
                        evaluateJavaScript("AppContextReciever.scrollActiveFrame(1);");
                    else
                        evaluateJavaScript("AppContextReciever.scrollActiveFrame(-1);");
                    sendRemoteGesture(6,
                        tims_ms, (int)mScrollX, (int)mScrollY, null /* b */);
                }

                // send actual scroll events
                Bundle b_data = new Bundle();
                b_data.putInt("Distance X", scroll_dx);
                b_data.putInt("Distance Y", scroll_dy);

                sendRemoteGesture(7,
                    System.currentTimeMillis(),
                    (int)mScrollX, (int)mScrollY, b_data);

                Log.d(TAG, "Do scroll in x=" + mScrollX + " y=" + mScrollY);
            }
        }

        // do real move
        if (dx != 0) {
            // divide the move to do touchMove for two times
            MouseMoveTo(System.currentTimeMillis(), target_x, target_y, dx - 1, dy, pointer_move_processed);
            // The move is split into two MoveMouse calls that end at the same target. The first
            // carries all but one pixel of the delta and the second carries the last pixel on one
            // axis. With no movement at all they carry 0, -1 and then 0, 1.
            MouseMoveTo(System.currentTimeMillis(), target_x, target_y, 1, 0, pointer_move_processed);
        } else {
            MouseMoveTo(System.currentTimeMillis(), target_x, target_y, dx, dy - 1, pointer_move_processed);
            MouseMoveTo(System.currentTimeMillis(), target_x, target_y, 0, 1, pointer_move_processed);
        }

        // While a drag is active, the pointer is told about each move.
        if (mIsDragStart) mMousePointer.onDrag();
    }

    /** moves the pointer and sends the mouse move to the page
     *  time_ms: touchMove timestamp
     */
    private void MouseMoveTo(Long time_ms,
            int target_x, int target_y,
            int dx, int dy,
            boolean pointer_move_processed) {
        Log.i(TAG, " tx=" + target_x + " ty=" + target_y + " dx=" + dx + " dy=" + dy);
        // move cursor to new position
        // add topbar height as offset
        if (pointer_move_processed == false) {
            // Only the phone path moves the pointer here, turning the page y back into screen y by
            // adding the top bar height.
            int top_bar_height_px = mContentViewProxy.coreGetWebPageBounds2().y;
            mMousePointer.moveTo(target_x, target_y + top_bar_height_px);
        }
        // drive mouse java event
        float scaled_target_x = (float)(target_x / mDpiScale);
        float scaled_target_y = (float)(target_y / mDpiScale);
        float scaled_origin_x = (float)(scaled_target_x - (float)dx / mDpiScale);
        float scaled_origin_y = (float)(scaled_target_y - (float)dy / mDpiScale);
        if (mContentViewProxy.coreRemoteController() != null)
            mContentViewProxy.coreRemoteController().MoveMouse(time_ms,
                    (int) scaled_origin_x,
                    (int) scaled_origin_y,
                    dx, dy);
    }

    /**
     * Used by MOUSE_OFF, by the timeout task and by the disconnect helpers. Bumping the token
     * makes any running timeout thread exit at its next poll.
     */
    private void offTheMouse() {
        mIsMouseOn = false;
        mMouseCheckingThreadToken++;
        evaluateJavaScript("AppContextReciever.onMouseStatusChange(\"off\");");
        mMousePointer.hiding();
    }

    /**
     * Closes scroll, fling, scale, clip, list, remote IME and drag. Unlike a disconnect, it leaves
     * the mouse on and any held key down.
     */
    private void resetToNormalPageControl() {
        endScrollIfNecessary();
        endFlingIfNecessary();
        endScaleIfNeccessary();
        offClipRectIfNecessary();
        closeListIfNeccessary();
        stopRemoteIme();

        endDragIfNecessary();
    }

    private void endFlingIfNecessary() {
        if (mIsFlying == true)
            SendFlingCancel();
    }

    private void endScrollIfNecessary() {
        if (mIsScrolling == true) {
            mIsScrolling = false;
            // The flag is reset even when this end gesture is dropped because the shell is not
            // ready.
            sendRemoteGesture(8,
                    System.currentTimeMillis(),
                    0 /* x */, 0 /* y */, null /* b */);
        }
    }

    private void offMouseIfNecessary() {
        if (mIsMouseOn == true)
            offTheMouse();
    }

    private void offClipRectIfNecessary() {
        // Hides unconditionally, since no flag tracks whether the clip view is shown.
        mClipRectView.hiding();
    }

    private void endScaleIfNeccessary() {
        if (mIsScale == true) {
            // The flag is cleared first; EndScale is skipped when the shell is not ready or no
            // controller exists.
            mIsScale = false;
            if (mShellReadyToWork && mContentViewProxy.coreRemoteController() != null)
                mContentViewProxy.coreRemoteController().EndScale(System.currentTimeMillis());
        }
    }

    private void SendClickOnPosition(JSONObject guesture_json_obj) {
        try {
            double vp, hp;
            // vp and hp arrive as strings and are parsed as doubles; the Pointer decides what
            // position they select.
            vp = Double.parseDouble(guesture_json_obj.getString("vp"));
            hp = Double.parseDouble(guesture_json_obj.getString("hp"));
            mMousePointer.clickOnPosition(vp, hp);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error loadUrl");
        }
    }

    private void SendSimulateKeyEvent(JSONObject guesture_json_obj) {
        if (mKeyboardDeleate == null) {
            Log.e(TAG, "SendSimulateKeyEvent(): delegate is null");
        } else {
            try{
                int key_code = guesture_json_obj.getInt("keyCode");
                String action_str=guesture_json_obj.getString("Action");
                int action;
                // "down" maps to ACTION_DOWN and any other value maps to ACTION_UP.
                if(action_str.equals("down"))   action=KeyEvent.ACTION_DOWN;
                else                            action=KeyEvent.ACTION_UP;

                Log.i(TAG, " Keycode_before = "+ key_code);
                // Key code 999 is replaced, before the event is built, by one of two fixed codes
                // chosen from the delegate's device string.
                if(key_code == 999) {
                    String devInfo = mKeyboardDeleate.getDevicesString();
                    if(devInfo.toLowerCase().contains("xiaomi")) key_code = 66;
                    else key_code = 23;
                }
                Log.i(TAG, " Keycode_later = "+ key_code + " action="+ action);

                // Remembered so that a later disconnect can release a key left down.
                mLastKeyAction = action;
                mLastKeycode = key_code;
                KeyEvent key_event=new KeyEvent(action,key_code);
                mKeyboardDeleate.simulateKeyEvent(key_event);

            }catch (JSONException e) {
                Log.e(TAG, "SendSimulateKeyEvent() JSON error");
            }
        }
    }

    private void upKeyPressIfNeccessary() {
        if (mKeyboardDeleate == null) {
            Log.e( TAG ,"SendSimulateKeyEvent(): delegate is null");
        }
        else {
            // Sends ACTION_UP for the last key only when its last recorded action was not up.
            if (mLastKeyAction != KeyEvent.ACTION_UP) {
                KeyEvent key_event = new KeyEvent(KeyEvent.ACTION_UP, mLastKeycode);
                mKeyboardDeleate.simulateKeyEvent(key_event);
            }
        }
    }

    private void closeListIfNeccessary() {
        // Closes any open list on the page, without tracking whether one was open; skipped while
        // the shell is not ready.
        if (mShellReadyToWork && mContentViewProxy.coreRemoteController() != null)
            mContentViewProxy.coreRemoteController().CloseList();
    }


    // apply safe check to every use
    private void sendRemoteGesture(int type, long timeMs, int x, int y, Bundle b) {
        // Type codes are passed through unchanged. Calls made while the shell is not ready, or
        // while no controller exists, are dropped silently.
        if (mShellReadyToWork && mContentViewProxy.coreRemoteController() != null)
            mContentViewProxy.coreRemoteController().SendRemoteGesture(type, timeMs, x, y, b);
    }

    private void evaluateJavaScript(String js_cmd_line) {
        // Script strings run only while a content view is present.
        if (mShellReadyToWork)
            mContentViewProxy.evaluateJavaScript(js_cmd_line);
    }

    private void SendDragStart() {
        // A repeated DRAG_START is ignored until DRAG_END.
        if (mIsDragStart == false) {
            mIsDragStart = true;
            mMousePointer.onDragStart();
        }
    }

    private void SendDragEnd() {
        // Ends unconditionally, so a DRAG_END without a start still calls onDragEnd.
        mIsDragStart = false;
        mMousePointer.onDragEnd();
    }

    private void endDragIfNecessary() {
        if (mIsDragStart)
            SendDragEnd();
    }

    private void SendMoveToPosition(JSONObject guesture_json_obj) {
        try {
            double vp, hp;
            vp = Double.parseDouble(guesture_json_obj.getString("vp"));
            hp = Double.parseDouble(guesture_json_obj.getString("hp"));
            // hp and vp are fractions of the screen width and height: hp 0.5 and vp 0.25 on a 1920
            // by 1080 screen move the pointer to 960, 270. Unlike SendClickOnPosition, bad number
            // strings are also caught here.
            mMousePointer.moveTo((int)(mScreenWidth * hp), (int)(mScreenHeight * vp));
        } catch (JSONException e) {
            Log.e(TAG, "JSON error SendMoveToPosition");
        } catch (Exception e) {
            Log.e(TAG, "other exception");
        }
    }
}
