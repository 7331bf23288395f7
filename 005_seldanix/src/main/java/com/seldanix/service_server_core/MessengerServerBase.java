/*
 * Serves one side of an IPC pair: it registers with MessengerServer under the pair id and routes
 * each incoming Bundle either to the internal-command handler or to the receiver registered for
 * its class id. It follows the linked client activity through "getActStateResult" and
 * "reportActState" messages and through a background thread that pings once per second. Each
 * reported state is mapped to a rough state on the main thread, receivers are notified of changes,
 * and start, end and crash user logs are sent. Start records and last-alive times are kept in
 * SharedPreferences so that reportAllNoEndedLog can later report sessions whose end was never
 * logged.
 */
package com.seldanix.service_server_core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.content.browser.service_public.ConstGlobal;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts state updates and log writes to the main looper. The monitor thread only sends pings and
 * schedules work through the handler.
 */
public class MessengerServerBase implements MessengerServer.MessageListener {
    private static final String TAG = "MessengerServerBase";
    /**
     * Stores a long under each "Start||main||content||version" key (the start time) and each
     * "LastAlived||main||content||version" key (elapsed ms). The version is appended when the key
     * is used.
     */
    private static String PREFS_FILE = "seldanix_service_sdk_start_log";
    public static final int CMD_ID_invalid = -1;

    /**
     * These three values make up the rough state. CREATED, STARTED and RESUMED all map to active,
     * PAUSED maps to paused, and every other value maps to destroyed.
     */
    public static final int ACTIVITY_active = 10;
    public static final int ACTIVITY_paused = 11;
    public static final int ACTIVITY_destroyed = 12;

    //for UserLog
    private String mApkVersionName = "0.0.0.0";

    /**
     * Holds at most one receiver per class id. Replacing or unregistering a receiver calls
     * SetMessengerServer(null) on the old one.
     */
    public interface AsyncIpcMessageReceiver {
        Bundle OnControlMessage(Bundle ipc_obj);

        /**
         * Called on the main thread, only when the rough state actually changes.
         */
        void OnLinkedActivityStatusChange(int old_rough_state, int new_rough_state);

        void SetMessengerServer(MessengerServerBase messenger_server);
    }

    private Context mContext;
    private MessengerServer mMessengerServer;
    private String mIpcPairId;
    private String mContentId;
    private String mMainContentId;
    private final AtomicInteger mTrackId = new AtomicInteger();

    /**
     * Maps a class id from the "class" key of an incoming Bundle to its receiver.
     */
    private SparseArray<AsyncIpcMessageReceiver> mMessageReceivers =
            new SparseArray<AsyncIpcMessageReceiver>();

    private ReceiverDispatcherServerSite mReceiverDispatcherServerSite = null;
    private DownloaderServerSite mDownloaderServerSite = null;
    private SettingsServerSite mSettingsServerSite = null;

    private Handler mMainThreadhandler = new Handler(Looper.getMainLooper());
    /**
     * Acts as a generation counter. Each start or stop increments it, and a monitor thread keeps
     * running only while the value it captured is still current.
     */
    private volatile int mActivityMonitorToken = 0;
    public boolean mIsClientActivityCrashed = false;
    public boolean mUnderQuickShutdown = false;
    public int mClientActiviyState = ConstGlobal.ActivityState.DESTROYED;
    public int mClientActivityRoughState = ACTIVITY_destroyed;
    /**
     * Holds -1 when no session is known. It is subtracted from SystemClock.elapsedRealtime(), so
     * it must be on that clock.
     */
    private long mContentStartTimeStamp = -1;
    private SharedPreferences mSaveLogPerfs;
    private String mLogStartTag;
    private String mLogLastPausedtTag;
    /**
     * Accumulates one letter per reported state, plus a mark for the source, and is sent with
     * crash reports.
     */
    private String mCrashPrevStates = "";
    private int mContentResetTimes = 0;
    private long mDurationWhenCrash = 0;
    /**
     * Counts crashes seen while no start record exists. Once it reaches 3, crash reports are sent
     * only if a start record exists.
     */
    private long mShortRepeatCrashTime = 0;

    // for UserLog
    private long mActivityStartTime = 0;

    public MessengerServerBase(Context ctx, MessengerServer ms, String content_id,
            String main_content_id, String ipc_pair_id) {
        Log.i(TAG, "MessengerServerBase(): content_id=" + content_id +
                " ipc_pair_id=" + ipc_pair_id);

        mContext = ctx;
        mMessengerServer = ms;
        mIpcPairId = ipc_pair_id;
        mContentId = content_id;
        mMainContentId = main_content_id;
        // Registers before any receiver exists, so a message arriving in the meantime gets a null
        // reply.
        mMessengerServer.RegisterListener(mIpcPairId, this);

        mSaveLogPerfs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (mSaveLogPerfs == null) {
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO,
                0.0F, "EMPTY", "EMPTY", "{\"ERROR\":\"SaveLogPerfs is null\"}",
                true);
            Log.e(TAG, "MessengerServerBase(): load prefs file failed");
        }
        // The tags are split back on "||" by reportAllNoEndedLog. For example, "Start||m||c||"
        // plus version "1.0" yields the four parts Start, m, c, 1.0.
        mLogStartTag = "Start||" +
                       mMainContentId + "||" +
                       mContentId + "||";
        mLogLastPausedtTag = "LastAlived||" +
                             mMainContentId + "||" +
                             mContentId + "||";

        /*
         * init site manager
         */
        if (CastLinkerSocketReceiver.getInstance() != null) {
            mReceiverDispatcherServerSite = new ReceiverDispatcherServerSite(ctx,
                CastLinkerSocketReceiver.getInstance());
        } else {
            Log.e(TAG, "MessengerServerBase(): initial ReceiverDispatcherServerSite failed");
        }

        mDownloaderServerSite = new DownloaderServerSite(ctx, content_id,
                ms.GetBackgroundDownloadManager());

        mSettingsServerSite = new SettingsServerSite(ctx);

        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ReceiverDispatcherServerSite,
            mReceiverDispatcherServerSite);
        // Status changes reach this class as internal messages; this receiver is only one of the
        // listeners notified on rough-state change.
        AsyncIpcMessageReceiver activity_status_listener = ActivityLifeStatusReceiverPin.getInstance()
            .createReceiver(mContentId, this);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ActivityLifeStatusReceiver,
            activity_status_listener);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_DownloaderServerSite, mDownloaderServerSite);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_SettingsServerSite, mSettingsServerSite);
    }

    public void onClientManualDisable() {
        Log.i(TAG, "onClientManualDisable(): enter");
        stopActivityMonitor();
    }

    public void setApkVersionName(String apk_ver_name) {
        mApkVersionName = apk_ver_name;
    }

    /**
     * For each start record that has a matching last-alive record, reports an unexpected end. It
     * then clears the whole file, which also drops start records that have no last-alive entry.
     */
    public static void reportAllNoEndedLog(Context ctx) {
        SharedPreferences perfs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (perfs != null) {
            Map<String, ?> records = perfs.getAll();
            for (String records_name : records.keySet()) {
                // Skips every key that does not begin with the "Start||" prefix, including the
                // LastAlived keys themselves.
                if (records_name.indexOf("Start||") != 0) continue;
                String content_last_alive_token = "LastAlived||" + 
                    records_name.substring("Start||".length());
                if (records.containsKey(content_last_alive_token)) {
                    String[] log_name_parts = content_last_alive_token.split("\\|\\|");
                    // An id containing "||" gives more than four parts, so the record is reported
                    // only as a mismatch.
                    if (log_name_parts.length == 4) {
                        String debug_info_string = "";
                        try {
                            JSONObject debug_info = new JSONObject();
                            debug_info.put("Action", UserLog.USER_ACTION_TV_SERVICE_CLIENT_END);
                            debug_info.put("unexpectedEnd", true);
                            debug_info.put("MainContent", log_name_parts[1]);
                            debug_info.put("Content", log_name_parts[2]);
                            debug_info.put("Ver", log_name_parts[3]);
                            debug_info.put("PID", android.os.Process.myPid());
                            debug_info_string = debug_info.toString();
                        } catch (JSONException e) {
                            Log.e(TAG, "packDebugInfo(): JSON error");
                            debug_info_string = "{}";
                        }
                        Log.i(TAG, "reportAllNoEndedLog(): report mainContent=" + log_name_parts[1] +
                                                           " time_elapsed(ms)=" +
                                                           perfs.getLong(content_last_alive_token, 0));
                        // Integer division turns milliseconds into whole seconds, so 2500 becomes
                        // 2.
                        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END,
                            perfs.getLong(content_last_alive_token, 0) / 1000,
                            log_name_parts[3], log_name_parts[2], log_name_parts[1], true);
                        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO,
                            0.0F, "EMPTY", "EMPTY", debug_info_string, true);
                    } else {
                        Log.e(TAG, "reportAllNoEndedLog(): parts mismatch");
                        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO,
                            0.0F, "EMPTY", "EMPTY",
                            "{\"ERROR\":\"reportAllNoEndedLog(): parts mismatch\"}", true);
                    }
                }
            }
            // Clears the file whether or not each entry was reported, so a record is never
            // reported twice.
            perfs.edit().clear().commit();
        } else {
            Log.e(TAG, "reportAllNoEndedLog(): perfs is null, and failed to created");
        }
    }

    @Override
    public Bundle onIpcMessage(Bundle ipc_obj) {
        Bundle ipc_reply = null;
        boolean is_internal = ipc_obj.getBoolean("internalMsg", false);

        if (is_internal) {
            String internal_msg = ipc_obj.getString("cmd_str");
            handleInternalMessage(internal_msg);

        } else {
            // A Bundle without "class" reads as 0 and is routed to whatever receiver is registered
            // under 0.
            int class_id = ipc_obj.getInt("class");
            if (mMessageReceivers.get(class_id) != null) {
                ipc_reply = mMessageReceivers.get(class_id).OnControlMessage(ipc_obj);
            }
        }
        return ipc_reply;
    }

    @Override
    public void onIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj) {
        Log.i(TAG, " Get track_id=" + async_msg_track_id +
            " msg=" + ConstGlobal.SimpleUnpackString(ipc_reply_obj));
    }

    @Override
    public void onClientConnected() {
        Bundle query_msg = BuildIpcInternalBundle("getActState");
        SendIpcMessage(query_msg);

        startActivityMonitor();
    }

    /**
     * The hook runs before the new receiver is stored, and a null receiver simply unregisters the
     * id.
     */
    public void RegisterMessageReceiver(int class_id, AsyncIpcMessageReceiver message_receiver) {
        AsyncIpcMessageReceiver old_one = mMessageReceivers.get(class_id);
        if (old_one != null) {
            old_one.SetMessengerServer(null);
            mMessageReceivers.remove(class_id);
        }
        if (message_receiver != null) {
            setMessengerServerImpl(message_receiver);
            mMessageReceivers.put(class_id, message_receiver);
        }
    }

    public boolean SendIpcMessage(Bundle ipc_obj) {
        // The track id rises with each send and is shared by the monitor thread and the main
        // thread, so it is taken atomically.
        return mMessengerServer.SendIpcMessage(mIpcPairId, mTrackId.incrementAndGet(), ipc_obj);
    }

    public int GetLinkedActivityStatus() {
        return mClientActivityRoughState;
    }

    public boolean isLinkedActivityCrashed() {
        return mIsClientActivityCrashed;
    }

    /**
     * Produces the "internalMsg" and "cmd_str" keys that onIpcMessage checks first.
     */
    public static Bundle BuildIpcInternalBundle(String cmd_str) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putBoolean("internalMsg", true);
        ipc_obj.putString("cmd_str", cmd_str);
        return ipc_obj;
    }

    /**
     * Leaves out "cmd" when cmd_id is CMD_ID_invalid and "params" when params is null, so the
     * receiver must treat them as optional.
     */
    public static Bundle buildIpcBundle(int target_class_id, int cmd_id, Bundle params) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putInt("class", target_class_id);
        if (cmd_id != CMD_ID_invalid) ipc_obj.putInt("cmd", cmd_id);
        if (params != null) ipc_obj.putBundle("params", params);
        return ipc_obj;
    }

    public String getIpcPairId() {
        return mIpcPairId;
    }

    /**
     * The base version only logs. Receivers get the server only when a subclass overrides this.
     */
    protected void setMessengerServerImpl(AsyncIpcMessageReceiver message_receiver) {
        Log.e(TAG, "setMessengerServerImpl() need to be override");
    }

    /**
     * Incrementing the token here makes any older monitor thread exit at its next loop check. Only
     * the newest thread keeps pinging.
     */
    private synchronized void startActivityMonitor() {
        final int current_token = ++mActivityMonitorToken;
        new Thread( new Runnable() {
            @Override
            public void run() {
                ActivityManager am = (ActivityManager)mContext.getSystemService(
                    Context.ACTIVITY_SERVICE);

                int sleep_cnt = 0;
                while (current_token == mActivityMonitorToken) {
                    Bundle ping_msg = BuildIpcInternalBundle("ping");
                    // sleep_cnt cycles through 1..19 and then 0. The living time is therefore
                    // persisted on iterations 20, 40 and so on, roughly every 20 seconds.
                    ++sleep_cnt;
                    sleep_cnt %= 20;

                    if (sleep_cnt == 0) {
                        mMainThreadhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the start time on the main thread, where it is also
                                // written.
                                if (mContentStartTimeStamp > 0) {
                                    long time_elapsed = SystemClock.elapsedRealtime() -
                                                        mContentStartTimeStamp;
                                    updateContentLivingTime(time_elapsed);
                                }
                            }
                        });
                    }

                    // A failed send is taken to mean the client is gone. After 500 ms, a DESTROYED
                    // state with mark "+" is fed into the normal status path.
                    if (!SendIpcMessage(ping_msg)) {
                        // This captures the token left by the stop. The delayed check runs only
                        // if nothing has started or stopped the monitor since then.
                        final int stopped_token = stopActivityMonitor();   // get the current token
                        mMainThreadhandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (stopped_token == mActivityMonitorToken) {
                                    checkActivityStatusChange(ConstGlobal.ActivityState.DESTROYED, "+");
                                }
                            }
                        }, 500);
                    }

                    // After the sleep the token is checked again. A stop made here or elsewhere
                    // ends this thread within about one second.
                    SystemClock.sleep(1000);
                }
            }
        }).start();
    }

    /**
     * Returns the new value so callers can later tell whether anything changed it.
     */
    private synchronized int stopActivityMonitor() {
        return ++mActivityMonitorToken;
    }

    /**
     * Posts all work to the main thread. The marks show the source: "*" for a queried state, "#"
     * for a pushed state and "+" for a ping failure.
     */
    private void checkActivityStatusChange(final int current_status, final String mark) {
        mMainThreadhandler.post(new Runnable() {
            @Override
            public void run() {
                // map the client activity state to a rough state and record its trace letter
                int new_rough_state = ACTIVITY_destroyed;
                switch (current_status) {
                    case ConstGlobal.ActivityState.CREATED:
                        mCrashPrevStates += "C";
                        new_rough_state = ACTIVITY_active;
                        break;
                    case ConstGlobal.ActivityState.STARTED:
                        mCrashPrevStates += "S";
                        new_rough_state = ACTIVITY_active;
                        break;
                    case ConstGlobal.ActivityState.RESUMED:
                        mCrashPrevStates += "R";
                        new_rough_state = ACTIVITY_active;
                        break;
                    case ConstGlobal.ActivityState.PAUSED:
                        mCrashPrevStates += "P";
                        new_rough_state = ACTIVITY_paused;
                        break;
                    case ConstGlobal.ActivityState.STOPPED:
                        mCrashPrevStates += "E";
                        new_rough_state = ACTIVITY_destroyed;
                        break;
                    case ConstGlobal.ActivityState.DESTROYED:
                        mCrashPrevStates += "D";
                        new_rough_state = ACTIVITY_destroyed;
                        break;
                    default:
                        mCrashPrevStates += "D-";
                        new_rough_state = ACTIVITY_destroyed;
                        break;
                }
                if (mark != null) mCrashPrevStates += mark;

                // Treats a drop to destroyed as a crash only while a session is running and the
                // last recorded state compares below PAUSED, which means the client did not pause
                // first.
                if (new_rough_state != ACTIVITY_destroyed)
                    mIsClientActivityCrashed = false;
                else if (mContentStartTimeStamp > 0 && mClientActiviyState < ConstGlobal.ActivityState.PAUSED) {
                    mIsClientActivityCrashed = true;
                    mDurationWhenCrash = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
                    // Counts the crash as a short repeat when the session never got its start
                    // record written.
                    if (!isStartTimeLogExisted()) mShortRepeatCrashTime++;
                }

                // The previous state must be read before this assignment, because the crash check
                // above compares against it.
                mClientActiviyState = current_status;
                // The end log below removes the start record and clears the start time: the crash
                // report reads both as they were.
                final boolean start_time_logged = isStartTimeLogExisted();
                final String crash_debug_info = packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH);

                // Notifies receivers, then logs, only on a real rough-state change. A repeated
                // state just extends the trace.
                if (mClientActivityRoughState != new_rough_state) {
                    int old_rough_status = mClientActivityRoughState;
                    mClientActivityRoughState = new_rough_state;

                    Log.i(TAG, "reportActivityStatusChange(): pairId=" + mIpcPairId +
                                                             " change to " + new_rough_state);
                    for(int i=0;i<mMessageReceivers.size();i++) {
                        mMessageReceivers.valueAt(i).OnLinkedActivityStatusChange(
                            old_rough_status, new_rough_state);
                    }
                    logActivityStatus(old_rough_status, new_rough_state);
                }

                // A state below PAUSED cancels a pending quick-shutdown flag, since the client is
                // running again.
                if (mClientActiviyState < ConstGlobal.ActivityState.PAUSED) {
                    mUnderQuickShutdown = false;
                }

                // Stops pinging once the client is destroyed. A later onClientConnected starts a
                // new monitor.
                if (mClientActivityRoughState == ACTIVITY_destroyed)
                    stopActivityMonitor();

                // A crash during quick shutdown is not reported, and it consumes the flag.
                if (mClientActivityRoughState == ACTIVITY_destroyed &&
                        mIsClientActivityCrashed) {
                    if (!mUnderQuickShutdown) {
                        Log.e(TAG, "checkActivityStatusChange(): pairId=" + mIpcPairId +
                            " Found crash prev states=" + mCrashPrevStates);
                        // Without a start record, only the first two unlogged crashes are
                        // reported. The counter reaches 1 and 2, then 3 blocks the report.
                        if (start_time_logged || mShortRepeatCrashTime < 3) {
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH,
                                0.0F, mApkVersionName, mContentId, mMainContentId, true);
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO,
                                0.0F, "EMPTY", mCrashPrevStates,
                                crash_debug_info, true);
                            mMessengerServer.OnClientCrashed(mIpcPairId);
                        }
                    } else {
                        mUnderQuickShutdown = false;
                    }
                }

                // Wraps the trace after each destroy. For example, "CSR*D#" becomes "1(CSR*D#):"
                // and the next cycle appends after the colon.
                if (mClientActivityRoughState == ACTIVITY_destroyed) {
                    Log.i(TAG, "checkActivityStatusChange(): before destroyed states=" +
                        mCrashPrevStates);
                    mContentResetTimes++;
                    mCrashPrevStates = (mContentResetTimes + "(" + 
                                        mCrashPrevStates +
                                        "):");
                }
            }
        });
    }

    /**
     * Each command is a fixed prefix, optionally followed by JSON. For example, "reportActState"
     * followed by {"newState":n} yields the JSON text after the prefix.
     */
    private void handleInternalMessage(String internal_msg) {
        // indexOf(...) == 0 is a prefix test; a command that only contains the word elsewhere
        // falls through to the unhandled branch.
        if (internal_msg.indexOf("getActStateResult") == 0) {
            int current_activity_state;
            try {
                JSONObject json_result = new JSONObject(internal_msg.substring("getActStateResult".length()));
                current_activity_state = json_result.getInt("curState");
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): getActivityStateResult JSON error");
                return;
            }
            // A malformed payload returns above, so no state change is applied.
            checkActivityStatusChange( current_activity_state, "*" );
        } else if (internal_msg.indexOf("reportActState") == 0) {
            int current_activity_state;
            try {
                JSONObject json_result = new JSONObject(internal_msg.substring("reportActState".length()));
                current_activity_state = json_result.getInt("newState");
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportActivityState JSON error");
                return;
            }
            checkActivityStatusChange( current_activity_state, "#" );
        } else if (internal_msg.indexOf("setQuickShutdown") == 0) {
            // Marks the coming destroy as expected, so it is not reported as a crash.
            mUnderQuickShutdown = true;
        } else if (internal_msg.indexOf("reportStartTimeLogStatus") == 0) {
            try {
                JSONObject json_result = new JSONObject(internal_msg.substring("reportStartTimeLogStatus".length()));
                long start_time = json_result.getLong("startTime");
                boolean is_logged = json_result.getBoolean("isLogged");

                // Logs the start only once per version key, but always adopts the new start time
                // below.
                if (!isStartTimeLogExisted()) {
                    Log.i(TAG, "handleInternalMessage(): log START tv_version=" + 
                                mApkVersionName + " main_content_id=" + mMainContentId +
                                " content_id=" + mContentId);
                    if (is_logged)
                        Log.w(TAG, "WARNING: relog the start time");
                    logContentStart(start_time);

                    // Sent right away, even though the start record is written only after the
                    // 7-second delay.
                    Bundle report_start_time_logged = BuildIpcInternalBundle("notifyStartTimeBeLogged");
                    SendIpcMessage(report_start_time_logged);
                }
                mContentStartTimeStamp = start_time;
            } catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportStartTimeLogStatus JSON error");
                return;
            }
        } else {
            Log.e(TAG, "handleInternalMessage(): got unhandled internal message=" + internal_msg);
        }
    }

    /**
     * Going from destroyed to active asks the client for its start time. Going to destroyed ends
     * the session and resets the timestamp to -1. Going to paused persists the living time. Paused
     * to active does nothing.
     */
    private void logActivityStatus(int old_rough_state, int new_rough_state) {
        if (new_rough_state == ACTIVITY_active && old_rough_state == ACTIVITY_destroyed) {
            Bundle get_start_time = BuildIpcInternalBundle("getStartTimeLogStatus");
            SendIpcMessage(get_start_time);
        } else if (new_rough_state == ACTIVITY_destroyed && mContentStartTimeStamp > 0) {
            long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
            Log.i(TAG, "logActivityStatus(): log END tv_version=" + mApkVersionName +
                " main_content_id=" + mMainContentId +
                " content_id=" + mContentId +
                " duration=" + time_elapsed);
            logContentEnd(time_elapsed);

            // Resetting to -1 keeps the monitor's periodic update and a later crash check from
            // treating the session as still running.
            mContentStartTimeStamp = -1;
        } else if (new_rough_state == ACTIVITY_paused && mContentStartTimeStamp > 0) {
            long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
            updateContentLivingTime(time_elapsed);
        }
    }

    /**
     * "crashDur" is added only for crash reports. If JSON fails, a fixed error object is returned
     * instead.
     */
    private String packDebugInfo(int action) {
        String result = "";
        JSONObject debug_info = new JSONObject();
        try {
            debug_info.put("Action", action);
            debug_info.put("MainContent", mMainContentId);
            debug_info.put("Content", mContentId);
            debug_info.put("Ver", mApkVersionName);
            debug_info.put("PID", android.os.Process.myPid());
            debug_info.put("stime", mContentStartTimeStamp);
            if (action == UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH)
                debug_info.put("crashDur", mDurationWhenCrash);
            result = debug_info.toString();
        } catch (JSONException e) {
            Log.e(TAG, "packDebugInfo(): JSON error");
            result = "{\"ERROR\":true}";
        }
        return result;
    }

    /**
     * Rebuilds the key from the current version name, so the lookup depends on mApkVersionName
     * still matching the value used when the record was written.
     */
    private boolean isStartTimeLogExisted() {
        if (mSaveLogPerfs.contains(mLogStartTag + mApkVersionName)) {
            return true;
        }
        return false;
    }

    /**
     * Removing and re-posting debounces the start log. Repeated starts within 7 seconds log once,
     * with the latest start time.
     */
    private void logContentStart(long start_time) {
        mMainThreadhandler.removeCallbacks(mLogContentStartInternal);
        mMainThreadhandler.postDelayed(mLogContentStartInternal, 7000L);

        // for UserLog
        mActivityStartTime = start_time;
    }

    /**
     * commit() writes synchronously, so the value survives if the process dies right after.
     */
    private void updateContentLivingTime(long time_elapsed) {
        mSaveLogPerfs.edit().putLong(mLogLastPausedtTag + mApkVersionName, time_elapsed).commit();
    }

    /**
     * An end that comes within 7 seconds of the start cancels the pending start log. Because no
     * record exists yet, neither start nor end is reported.
     */
    private void logContentEnd(final long time_elapsed) {
        /* Cancel any still pending start-log. */
        mMainThreadhandler.removeCallbacks(mLogContentStartInternal);
        if (!isStartTimeLogExisted()) {
            Log.i(TAG, "logContentEnd(): start-log has not logged");
            return;
        }

        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END,
            time_elapsed / 1000, mApkVersionName, mContentId, mMainContentId, true);
        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO,
            0.0F, "EMPTY", "EMPTY",
            packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END), true);

        // Removing both keys stops reportAllNoEndedLog from reporting this session again as
        // unexpected.
        SharedPreferences.Editor perfs_editor = mSaveLogPerfs.edit();
        perfs_editor.remove(mLogStartTag + mApkVersionName);
        perfs_editor.remove(mLogLastPausedtTag + mApkVersionName);
        perfs_editor.commit();
    }

    /**
     * Logs the start and then writes the start record. That record is what makes later end logs
     * and crash reports from a logged session possible.
     */
    private Runnable mLogContentStartInternal = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "logContentStartInternal(): start-time=" +
                mActivityStartTime);

            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START,
                0.0F, mApkVersionName, mContentId, mMainContentId, true);
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO,
                0.0F, "EMPTY", "EMPTY",
                packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START), true);

            mSaveLogPerfs.edit().putLong(mLogStartTag + mApkVersionName, mActivityStartTime)
                .commit();
        }
    };
}
