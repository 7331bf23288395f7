/*
 * Ties one content to the service. As a MessengerClient it carries the content's pair id, creates
 * a game-bridge pin and installs its own phone event listener on the dispatcher for its context.
 * Phone events then fan out to the connect listeners and the one sensor listener. Named string
 * channels become extra pins created on first use. Commands go through the dispatcher (flags,
 * intro page, main-game switch), to the downloader class under counted track ids answered via
 * OnIpcMessageReply, or to the settings class. startBridge must run before any of these reach the
 * service.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK core's bridge, which the client SDK (SeldaNixTvBridgeProxy) loads: the concrete
 * MessengerClient of a content, its game-bridge pin, named string channels, phone events, and the
 * commands the content sends to the service (downloads 82, settings 92).
 */
public class SeldaNixTvBridge extends MessengerClient {
    private static final String TAG = "SeldaNixTvBridge";

    // class 82 commands, replies come back with the same track id
    public static final int CMD_S_download_file = 1;
    public static final int CMD_S_install_web_file = 2;
    public static final int DOWNLOAD_progress = 1;
    public static final int DOWNLOAD_finished = 2;
    public static final int DOWNLOAD_failed   = 3;
    // class 92 commands
    public static final int CMD_S_enable_multi_players  = 1;
    public static final int CMD_S_disable_multi_players = 2;
    public static final int CMD_S_set_auto_bootup       = 3;
    public static final int CMD_S_disable_sdk_auto_update = 4;

    public static class ControlPageSetting {
        String control_page_url_ = "NO_CONTROL_PAGE";
        /**
         * config falls back to an empty JSONObject when null; the url is stored as given, null
         * included.
         */
        JSONObject setting_storage_ = new JSONObject();

        public ControlPageSetting(String control_page_url, JSONObject config) {
            control_page_url_ = control_page_url;
            if (config != null) setting_storage_ = config;
        }

        public String getUrl() {
            return control_page_url_;
        }

        public JSONObject getConfig() {
            return setting_storage_;
        }
    }

    public interface StringListener {
        void onStringEvent(String context, String new_string);
    }

    public interface SensorListener {
        void onSensorEvent(int type, long timestamp, float[] values);
    }

    public interface PhoneConnectListener {
        void onConnected();
        void onDisconnect();
    }

    public interface DownloadStatusListener {
        void onProgressUpdate(double percent);
        void onFinished();
        void onFailed(int error_code);
    }

    private GameBridgeReceiverPin mGameBridgeReceiverPin;
    private List<PhoneConnectListener> mPhoneConnectListeners = new ArrayList<PhoneConnectListener>();
    /**
     * A single slot: setSensorListener replaces any earlier listener.
     */
    private SensorListener mSensorListener = null;
    private Map<String, List<StringListener>> mStringListeners = new HashMap<String, List<StringListener>>();
    private List<CastLinkerReceiverPinDelegate> mStringPins = new ArrayList<CastLinkerReceiverPinDelegate>();
    /**
     * Download listeners by track id; progress replies keep the entry, while finished and failed
     * replies remove it.
     */
    private SparseArray<DownloadStatusListener> mDownloadListeners = new SparseArray<DownloadStatusListener>();
    /**
     * One counter for downloadFile and installWebFile, so every request gets a fresh id starting
     * at 1.
     */
    private int mDownloadTrackId = 0;
    /**
     * Remembered so startBridge can resend the disable setting once the service is registered.
     */
    private boolean mSdkAutoUpdateDisabled = false;

    public SeldaNixTvBridge(Application application, Activity activity, String content_pair_id,
            ControlPageSetting setting) {
        super(application, activity, content_pair_id, content_pair_id);
        recordClientActivity(activity);
        init(setting);
    }

    public SeldaNixTvBridge(Context ctx, String content_pair_id, ControlPageSetting setting) {
        super(ctx, content_pair_id, content_pair_id);
        init(setting);
    }

    private void init(ControlPageSetting setting) {
        mGameBridgeReceiverPin = new GameBridgeReceiverPin(mContext, mContentId, setting);
        addGroupedPinInstance(mGameBridgeReceiverPin);
        // mPhoneEventListener is already set here because field initializers run right after the
        // super constructor, before init is called. This call replaces whatever phone event
        // listener the dispatcher held before.
        getDispatcher().setPhoneEventListener(mPhoneEventListener);
    }

    private ReceiverDispatcherClientSite getDispatcher() {
        // The cast assumes the dispatcher for this context is a ReceiverDispatcherClientSite;
        // sendToServer and setPhoneEventListener are reached only through that type.
        return (ReceiverDispatcherClientSite) getCastLinkerReceiverDispatcher(mContext);
    }

    public void startBridge(IBinder cast_linker_service) {
        // Order matters: register, announce the client online, then resend the remembered
        // auto-update setting; sendSetting skips it if IsConnected is still false at that point.
        RegisterService(cast_linker_service);
        NotifyClientOnline(mIpcPairId);
        if (mSdkAutoUpdateDisabled) sendSetting(CMD_S_disable_sdk_auto_update, null);
    }

    public void endBridge() {
        UnregisterService();
    }

    @Override
    protected void setMessengerClientImpl(AsyncIpcMessageReceiver message_reciever) {
        // Hands the receiver this bridge as its client; when the receiver is the pin dispatcher,
        // that call makes it re-register every known pair id.
        message_reciever.SetMessengerClient(this);
    }

    @Override
    public void OnIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj) {
        // Only replies whose track id has a stored listener are handled. For example, status 1
        // with percent 42.5 calls onProgressUpdate(42.5) and keeps the entry, while status 2
        // removes the entry before onFinished, so the id never fires again.
        DownloadStatusListener listener = mDownloadListeners.get(async_msg_track_id);
        if (listener == null || ipc_reply_obj == null) return;
        Bundle reply = ipc_reply_obj;
        int status = reply.getInt("status");
        if (status == DOWNLOAD_progress) {
            listener.onProgressUpdate(reply.getDouble("percent"));
        } else if (status == DOWNLOAD_finished) {
            mDownloadListeners.remove(async_msg_track_id);
            listener.onFinished();
        } else if (status == DOWNLOAD_failed) {
            mDownloadListeners.remove(async_msg_track_id);
            listener.onFailed(reply.getInt("error_code"));
        }
    }

    private CastLinkerReceiverDispatcher.PhoneEventListener mPhoneEventListener =
            new CastLinkerReceiverDispatcher.PhoneEventListener() {
        @Override
        public void onPhoneConnected() {
            // Iterates a copy, so a listener may add further listeners during the callback without
            // breaking the loop.
            for (PhoneConnectListener l : new ArrayList<PhoneConnectListener>(mPhoneConnectListeners)) l.onConnected();
        }

        @Override
        public void onPhoneDisconnected() {
            for (PhoneConnectListener l : new ArrayList<PhoneConnectListener>(mPhoneConnectListeners)) l.onDisconnect();
        }

        @Override
        public void onSensorEvent(int type, long timestamp, float[] values) {
            if (mSensorListener != null) mSensorListener.onSensorEvent(type, timestamp, values);
        }
    };

    public boolean isPhoneConnected() {
        return getDispatcher().isPhoneConnected();
    }

    public void addPhoneConnectListener(PhoneConnectListener listener) {
        mPhoneConnectListeners.add(listener);
    }

    public void setSensorListener(SensorListener listener) {
        mSensorListener = listener;
    }

    public void setForceCloseListener(ActivityLifeStatusClientSite.ForceCloseListener listener) {
        getActivityLifeStatusClientSite().setForceCloseListener(listener);
    }

    /**
     * A named channel is one pin whose pair id is the name; each listener hears its strings.
     */
    public void addStringListener(final String listen_string, StringListener listener) {
        // The first listener for a name creates the channel. A list is stored, and an anonymous
        // pin with the name as its pair id delivers each incoming string to every listener in that
        // same list. Later calls only append. For example, two listeners on "score" share one pin,
        // and both get each message with context "score".
        List<StringListener> listeners = mStringListeners.get(listen_string);
        if (listeners == null) {
            listeners = new ArrayList<StringListener>();
            mStringListeners.put(listen_string, listeners);
            final List<StringListener> channel_listeners = listeners;
            mStringPins.add(new CastLinkerReceiverPinDelegate(mContext, listen_string) {
                @Override
                protected void onMessage(String hot_msg) {
                    // Copied so a listener added during delivery starts with the next message.
                    for (StringListener l : new ArrayList<StringListener>(channel_listeners)) {
                        l.onStringEvent(listen_string, hot_msg);
                    }
                }
            });
        }
        listeners.add(listener);
    }

    public void sendStringToPhone(String target_name, String message) {
        // The target name is used as the pair id, matching the channel names that
        // addStringListener listens on.
        getDispatcher().sendMessageToSender(target_name, message);
    }

    public void setKeyboardEventFlag(boolean enable) {
        sendFlag(ReceiverDispatcherClientSite.CMD_S_set_keyboard_flag, enable);
    }

    public void setTouchEventFlag(boolean enable) {
        sendFlag(ReceiverDispatcherClientSite.CMD_S_set_touch_flag, enable);
    }

    /**
     * Both flags use the same bundle key "flag"; only the command number tells the service which
     * one is meant.
     */
    private void sendFlag(int cmd, boolean enable) {
        Bundle params = new Bundle();
        params.putBoolean("flag", enable);
        getDispatcher().sendToServer(cmd, params);
    }

    /**
     * new_state is one of ConstGlobal.ActivityState; resume and pause also go to the phone's
     * control page.
     */
    public void notifyActivityStateChange(int new_state) {
        // Resume and pause also go to the control page through the game-bridge pin before the
        // general state notification; other states skip the pin.
        if (new_state == ConstGlobal.ActivityState.RESUMED) {
            mGameBridgeReceiverPin.notifyContentResume();
        } else if (new_state == ConstGlobal.ActivityState.PAUSED) {
            mGameBridgeReceiverPin.notifyContentPaused();
        }
        manualNotifyActivityStateChange(new_state);
    }

    public void setActivityReadyStatusDelayed() {
        getActivityLifeStatusClientSite().setReadyStatusDelayed();
    }

    public void notifyActivityReady() {
        getActivityLifeStatusClientSite().notifyActivityReady();
    }

    public void indicateActivitySwitching() {
        getActivityLifeStatusClientSite().indicateActivitySwitching();
    }

    public void indicateActivityShutDownWithoutCrash() {
        SetQuickShutDownFlag();
    }

    public void changeControlPage(ControlPageSetting setting) {
        mGameBridgeReceiverPin.changeControlPage(setting);
    }

    public void indicateSwitchingToMainGame(int time_ms_to_keep_launcher_control_url) {
        Bundle params = new Bundle();
        params.putInt("keep_ms", time_ms_to_keep_launcher_control_url);
        getDispatcher().sendToServer(ReceiverDispatcherClientSite.CMD_S_switching_to_main_game, params);
    }

    public void showPhoneIntroduce() {
        getDispatcher().sendToServer(ReceiverDispatcherClientSite.CMD_S_show_phone_introduce, null);
    }

    public void hidePhoneIntroduce() {
        getDispatcher().sendToServer(ReceiverDispatcherClientSite.CMD_S_hide_phone_introduce, null);
    }

    /**
     * setting_json: {download_url, suggest_file_name, speed_limit_kbs, thread_max, move_to_folder};
     * the service answers with progress, finished or failed under this request's track id.
     */
    public void downloadFile(String setting_json, DownloadStatusListener listener, boolean renew) {
        // Pre-increment, so the first download gets id 1; the listener is stored before sending so
        // that a reply finds it.
        int track_id = ++mDownloadTrackId;
        if (listener != null) mDownloadListeners.put(track_id, listener);
        SendIpcMessage(track_id, buildIpcBundle(ConstGlobal.CLASS_ID_DownloaderServerSite,
                CMD_S_download_file, downloadParams(setting_json, renew)));
    }

    public void installWebFile(String setting_json, boolean renew) {
        // Takes an id from the same counter so download ids stay distinct, but stores no listener,
        // so OnIpcMessageReply ignores its replies.
        SendIpcMessage(++mDownloadTrackId, buildIpcBundle(ConstGlobal.CLASS_ID_DownloaderServerSite,
                CMD_S_install_web_file, downloadParams(setting_json, renew)));
    }

    private Bundle downloadParams(String setting_json, boolean renew) {
        Bundle params = new Bundle();
        params.putString("setting", setting_json);
        params.putBoolean("renew", renew);
        return params;
    }

    public void enableMultiPlayers(String game_name, String client_url, String json_params) {
        Bundle params = new Bundle();
        params.putString("game_name", game_name);
        params.putString("client_url", client_url);
        params.putString("json_params", json_params);
        sendSetting(CMD_S_enable_multi_players, params);
    }

    public void disableMultiPlayers() {
        sendSetting(CMD_S_disable_multi_players, null);
    }

    public void setAppAutoBootup(boolean do_auto_bootup) {
        Bundle params = new Bundle();
        params.putBoolean("bootup", do_auto_bootup);
        sendSetting(CMD_S_set_auto_bootup, params);
    }

    /**
     * Kept until the service is connected, then sent on each start.
     */
    public void disableSdkAutoUpdate() {
        // The flag is set even when the send is skipped; startBridge sends it after registering.
        mSdkAutoUpdateDisabled = true;
        if (IsConnected()) sendSetting(CMD_S_disable_sdk_auto_update, null);
    }

    private void sendSetting(int cmd, Bundle params) {
        // Settings are not queued: a call made while the service is not connected is logged and
        // not sent later.
        if (!IsConnected()) {
            Log.e(TAG, "sendSetting(): service not connected, cmd=" + cmd);
            return;
        }
        SendIpcMessage(TRACK_ID_no_check, buildIpcBundle(ConstGlobal.CLASS_ID_SettingsServerSite, cmd, params));
    }
}
