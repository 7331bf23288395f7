/*
 * Tracks the life status of activities that connect over IPC and reports the live ones to the
 * linked sender side as a JSON list. Each activity gets an ActivityStatusListener from
 * createReceiver(). The listener turns messenger active/inactive changes and the activity's
 * ready-to-cast reports into created, ready or closed codes, then calls updateActivityStatus().
 * That method also keeps a "switching" flag, which a delayed task clears after five seconds.
 * reportAllActivityStatus() is the one place that builds and sends the report, refreshes the alive
 * count and, when nothing is alive, slows the background download manager.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.chromium.content.browser.service_public.ActivityLifeStatusClientSite;
import org.chromium.content.browser.service_public.CastLinkerReceiverPinDelegate;
import org.chromium.content.browser.service_public.ConstGlobal;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifeStatusReceiverPin
        extends CastLinkerReceiverPinDelegate
        implements MessengerServer.ClientsCrashListener,
                   ContentsRegistryMapReceiverPin.ActivityController {
    private static final String TAG = "ActivityLifeStatusReceiverPin";

    /**
     * Per-activity state keyed by content id. It combines two inputs into one code: active and not
     * ready gives created (11), active and ready gives ready (12), and inactive gives closed (13).
     * Unknown (14) holds until the first transition.
     */
    private class ActivityStatusListener
            implements MessengerServerBase.AsyncIpcMessageReceiver {
        String mContentId = null;
        MessengerServerBase mMessengerServer = null;
        private int mActivityStatus = ActivityLifeStatusSenderPin.STATUS_activity_unknown;
        /**
         * Last ready flag the activity reported; it is cleared whenever the activity leaves the
         * active state.
         */
        private boolean mActivityIsReady = false;

        public ActivityStatusListener(String content_id, MessengerServerBase messenger_server) {
            mContentId = content_id;
            mMessengerServer = messenger_server;
        }

        /**
         * The messenger is fixed in the constructor, so this override changes nothing.
         */
        @Override
        public void SetMessengerServer(MessengerServerBase messenger_server) {
        }

        /**
         * A ready report is applied only while the status is created. In any other state it is
         * logged, either as unchanged or as an error, and dropped. Every path returns null, so no
         * reply bundle is produced.
         */
        @Override
        public Bundle OnControlMessage(Bundle msg) {
            Log.d(TAG, "OnControlMessage() cmd=" + msg.getInt("cmd"));
            /* 21: ready to cast status, 22: activity is closing */
            if (msg.getInt("cmd") == ActivityLifeStatusClientSite.CMD_S_ready_status) {
                boolean ready_status = msg.getBoolean("status", false);
                if (mActivityStatus == ActivityLifeStatusSenderPin.STATUS_activity_created) {
                    updateReadyStatus(ready_status);
                } else if (ready_status == mActivityIsReady) {
                    Log.i(TAG, "OnControlMessage(): ready to cast status unchanged.");
                } else {
                    Log.e(TAG, "OnControlMessage(): process not active when got ready status="
                            + ready_status);
                }
            } else if (msg.getInt("cmd") == ActivityLifeStatusClientSite.CMD_S_activity_switching) {
                /* indicate application is switching to other one */
                indicateActivitySwitching(mContentId);
            }
            return null;
        }

        @Override
        public void OnLinkedActivityStatusChange(int prev_status, int new_status) {
            Log.i(TAG, "ActivityStatusListener OnLinkedActivityStatusChange(): "
                    + "pair_id=" + mContentId
                    + " old=" + prev_status + " new=" + new_status);

            if (prev_status == MessengerServerBase.ACTIVITY_active) {
                mActivityIsReady = false;
            } else if (new_status == MessengerServerBase.ACTIVITY_active) {
                // ask the activity for its ready to cast status
                mMessengerServer.SendIpcMessage(
                        buildIpcMessage(ActivityLifeStatusClientSite.CMD_report_ready_status, null));
            }
            updateStatus(new_status);
        }

        public int getActivityLifeStatus() {
            return mActivityStatus;
        }

        /**
         * Sends the force-close command over this activity's own messenger; the stored status is
         * not changed here.
         */
        public void forceCloseActivity() {
            mMessengerServer.SendIpcMessage(
                    buildIpcMessage(ActivityLifeStatusClientSite.CMD_force_close, null));
        }

        /**
         * Handles only the created-to-ready step and reports only when that step happens. A
         * ready=false report just stores the flag.
         */
        private void updateReadyStatus(boolean is_ready) {
            mActivityIsReady = is_ready;
            if (mActivityStatus == ActivityLifeStatusSenderPin.STATUS_activity_created
                    && mActivityIsReady) {
                mActivityStatus = ActivityLifeStatusSenderPin.STATUS_activity_ready;
                updateActivityStatus(mContentId, mActivityStatus);
            }
        }

        /**
         * Reports on every call, even when the resulting code equals the previous one.
         */
        private void updateStatus(int new_status) {
            if (new_status == MessengerServerBase.ACTIVITY_active) {
                if (!mActivityIsReady) {
                    mActivityStatus = ActivityLifeStatusSenderPin.STATUS_activity_created;
                } else {
                    mActivityStatus = ActivityLifeStatusSenderPin.STATUS_activity_ready;
                }
            } else {
                mActivityStatus = ActivityLifeStatusSenderPin.STATUS_activity_closed;
            }
            updateActivityStatus(mContentId, mActivityStatus);
        }
    };

    /**
     * Overwritten by every constructor call, so getInstance() returns the most recently built
     * instance, or null.
     */
    private static ActivityLifeStatusReceiverPin mInstance = null;
    private Context mContext;
    public final String mSeldaNixHallContentId;
    private Handler mMainThreadHandler =
            new Handler(Looper.getMainLooper());
    private BackgroundDownloadManager mBackgroundDownloadManager = null;

    ////////////////////////////////////////////////////////////////////////////
    // Activity status
    ////////////////////////////////////////////////////////////////////////////
    private HashMap<String, ActivityStatusListener> mActivityStatusListenerList =
            new HashMap<String, ActivityStatusListener>();
    /**
     * Keeps registration order for the report loops. Registering the same content id twice adds a
     * second list entry, while the map keeps only the newest listener for that id.
     */
    private List<String> mActivityContentIdList = new ArrayList<String>();
    /**
     * Written only by reportAllActivityStatus() and read through getAliveActivityCount(). Both go
     * through the lock below, unlike the other fields here.
     */
    private Integer mAliveActivityCount = 0;
    private final Object mAliveActivityCountLock = new Object();

    // indication of application is switching
    private boolean mInActivitySwitching = false;
    // use an id as waiting parameter
    private String mClosingActivityContentId = "none";
    /**
     * Posted five seconds after a switch starts. It clears the flag, resets the closing id to
     * "none" and resends the report. Every new switch or created status removes the pending copy
     * first, so only the latest one can run.
     */
    private Runnable mDisableSwitchingStatus = new Runnable() {
        @Override
        public void run() {
            mInActivitySwitching = false;
            mClosingActivityContentId = "none";
            reportAllActivityStatus();
        }
    };

    /**
     * onConnected() removes a pending copy before reposting, so rapid reconnects produce one
     * report, one second after the last connect.
     */
    private Runnable mReportOnPhoneConnectedTask = new Runnable() {
        @Override
        public void run() {
            reportAllActivityStatus();
        }
    };

    ////////////////////////////////////////////////////////////////////////////
    // Activity status query
    ////////////////////////////////////////////////////////////////////////////
    private static class ActivityLifeStatusSenderPin {
        /**
         * Prefixes sent before a colon: report:<code> or reportAll:<json>.
         */
        public static final String CMD_report_status = "report";
        public static final String CMD_report_all_status = "reportAll";

        /**
         * Codes placed in each report entry's status field. Closed and unknown activities are
         * never included in a reportAll list.
         */
        public static final int STATUS_activity_created = 11;
        public static final int STATUS_activity_ready = 12;
        public static final int STATUS_activity_closed = 13;
        public static final int STATUS_activity_unknown = 14;
    };
    /**
     * The only text accepted from the sender side; parseControlMessage() logs and ignores anything
     * else.
     */
    public static final String CMD_query_seldanix_status = "query";

    ////////////////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////////////////
    private static final String mSocketPairId = "PSta";
    /**
     * Registers with the base delegate under the pair id and takes the shared instance slot.
     */
    public ActivityLifeStatusReceiverPin(Context context) {
        super(context, mSocketPairId);
        mContext = context;
        mInstance = this;
        mSeldaNixHallContentId = "SeldaNixHall";
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
        mMainThreadHandler.removeCallbacks(mReportOnPhoneConnectedTask);

        // Report all activity statuses shortly after connecting
        mMainThreadHandler.postDelayed(mReportOnPhoneConnectedTask, 1000);
    }

    @Override
    protected void onDisconnect() {
        Log.i(TAG, "onDisconnect");
    }

    @Override
    protected void onMessage(String msg) {
        Log.i(TAG, "onMessage msg=" + msg);
        parseControlMessage(msg);
    }

    @Override
    public void OnServiceClientCrashed(String pair_id) {
        Log.i(TAG, "OnServiceClientCrashed(): bring SeldaNix home back");
    }

    /**
     * Skips the excepted id and every activity that is closed or still unknown, and asks each
     * remaining one to close. A null except_content_id matches no entry, so all live activities
     * get the command.
     */
    @Override
    public void forceCloseAllActivity(String except_content_id) {
        for (int i = 0; i < mActivityContentIdList.size(); ++i) {
            if (mActivityContentIdList.get(i).equals(except_content_id)) {
                continue;
            }
            ActivityStatusListener listener =
                    mActivityStatusListenerList.get(mActivityContentIdList.get(i));
            int activity_status = listener.getActivityLifeStatus();
            if (activity_status
                    != ActivityLifeStatusSenderPin.STATUS_activity_closed
                        && activity_status
                            != ActivityLifeStatusSenderPin.STATUS_activity_unknown) {
                listener.forceCloseActivity();
            }
        }
    }

    public static ActivityLifeStatusReceiverPin getInstance() {
        if (mInstance == null) {
            Log.e(TAG, "getInstance(): mInstance is still NULL");
        }
        return mInstance;
    }

    /**
     * Must be called for each activity before it can appear in reports. The new listener starts as
     * unknown, so it is left out until its first status change.
     */
    public MessengerServerBase.AsyncIpcMessageReceiver createReceiver(
            String content_id, MessengerServerBase messenger_server) {
        ActivityStatusListener listener =
                new ActivityStatusListener(content_id, messenger_server);
        mActivityStatusListenerList.put(content_id, listener);
        mActivityContentIdList.add(content_id);
        return listener;
    }

    public void setDownloadManager(BackgroundDownloadManager download_manager) {
        mBackgroundDownloadManager = download_manager;
    }

    public int getAliveActivityCount() {
        synchronized (mAliveActivityCountLock) {
            return mAliveActivityCount;
        }
    }

    private void parseControlMessage(String msg) {
        if (msg.equals(CMD_query_seldanix_status)) {
            reportAllActivityStatus();
        } else {
            Log.e(TAG, "parseControlMessage(): unknow command=" + msg);
        }
    }

    /**
     * Runs when an activity says it is switching away. Each notice restarts the five-second
     * window, so repeated notices keep the flag on.
     */
    private void indicateActivitySwitching(String content_id) {
        Log.d(TAG, "indicateActivitySwitching()");
        mInActivitySwitching = true;
        mClosingActivityContentId = content_id;
        mMainThreadHandler.removeCallbacks(mDisableSwitchingStatus);
        mMainThreadHandler.postDelayed(mDisableSwitchingStatus, 5000);
        reportAllActivityStatus();
    }

    /**
     * A created status ends any switch at once. A closed status from any activity other than the
     * hall starts a five-second window naming that activity. Ready statuses leave the switching
     * state alone. Example: A closes, giving switching=true and switching_from=A; if B is created
     * within five seconds the flag drops at once, otherwise the delayed task clears it.
     */
    private void updateActivityStatus(String content_id, int status) {
        if (status == ActivityLifeStatusSenderPin.STATUS_activity_created) {
            mMainThreadHandler.removeCallbacks(mDisableSwitchingStatus);
            mInActivitySwitching = false;
            mClosingActivityContentId = "none";
        } else if ((status == ActivityLifeStatusSenderPin.STATUS_activity_closed)
                && !content_id.equals(mSeldaNixHallContentId)) {
            mInActivitySwitching = true;
            mClosingActivityContentId = content_id;
            mMainThreadHandler.removeCallbacks(mDisableSwitchingStatus);
            mMainThreadHandler.postDelayed(mDisableSwitchingStatus, 5000);
        }
        reportAllActivityStatus();
    }

    /**
     * The first array element is always the switching summary, followed by one entry per created
     * or ready activity, e.g.
     * [{"switching":false,"switching_from":"none"},{"content_id":"X","status":12}].
     */
    private void reportAllActivityStatus() {
        JSONArray activity_array_json = new JSONArray();
        String activity_status_string = null;
        int alive_activities_count = 0;

        try {
            JSONObject common_status_json = new JSONObject();
            common_status_json.put("switching", mInActivitySwitching);
            common_status_json.put("switching_from", mClosingActivityContentId);
            activity_array_json.put(common_status_json);

            for (int i = 0; i < mActivityContentIdList.size(); ++i) {
                ActivityStatusListener listener =
                        mActivityStatusListenerList.get(mActivityContentIdList.get(i));
                int activity_status = listener.getActivityLifeStatus();

                if (activity_status
                        == ActivityLifeStatusSenderPin.STATUS_activity_closed
                        || activity_status
                        == ActivityLifeStatusSenderPin.STATUS_activity_unknown) {
                    continue;
                }

                JSONObject activity_status_json = new JSONObject();
                activity_status_json.put("content_id", mActivityContentIdList.get(i));
                activity_status_json.put("status", activity_status);
                activity_array_json.put(activity_status_json);

                ++ alive_activities_count;
            }
            activity_status_string = activity_array_json.toString();
        } catch (JSONException ex) {
            Log.e(TAG, "reportAllActivityStatus JSON error");
        }

        // Nothing is sent when building the JSON threw.
        if (activity_status_string != null) {
            Log.d(TAG, "reportAllActivityStatus(): activity status list="
                    + activity_status_string);
            sendMessageToSender(ActivityLifeStatusSenderPin.CMD_report_all_status
                    + ":" + activity_status_string);
        }

        synchronized (mAliveActivityCountLock) {
            mAliveActivityCount = alive_activities_count;
        }

        // When no activity is alive, setLowSpeed() and germinateDelayedSeed() are called on every
        // such report, provided a manager was set through setDownloadManager().
        if (alive_activities_count == 0 && mBackgroundDownloadManager != null) {
            mBackgroundDownloadManager.setLowSpeed();
            mBackgroundDownloadManager.germinateDelayedSeed();
        }
    }

    private void reportActivityStatus(int activity_status) {
        sendMessageToSender(ActivityLifeStatusSenderPin.CMD_report_status
                + ":" + activity_status);
    }

    /**
     * Targets the client-side activity status class; params may be null, as every caller here
     * passes.
     */
    private Bundle buildIpcMessage(int cmd_id, Bundle params) {
        return MessengerServerBase.buildIpcBundle(
                ConstGlobal.CLASS_ID_ActivityLifeStatusClientSite, cmd_id, params);
    }

}
