/*
 * Client half of a Messenger-based IPC link to a bound ICastLinkerService. RegisterServiceInternal
 * fetches the server messenger, enables the server and registers this client's own messenger under
 * its pair id. After that, asynchronous bundles go out through SendIpcMessage, and incoming
 * messages reach IncomingHandler. It sends internal commands to handleInternalMessage and other
 * bundles to the receiver registered for their class id. Synchronous queries call the service stub
 * directly and return defaults when it is unconnected. When built with an Application, the client
 * follows one recorded activity's lifecycle: it reports each callback to the server, drops the
 * link on stop and reconnects on start. Every instance is kept in a static map by pair id.
 */
package org.chromium.content.browser.service_public;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// MessengerClient use protocol defined in ICastLinkerService.aidl
public class MessengerClient {
    private static final String TAG = "MessengerClient";

    public interface AsyncIpcMessageReceiver {
        void OnAsyncIpcMessage(Bundle ipc_obj);
        void SetMessengerClient(MessengerClient messenger_client);
    }

    /**
     * Set only after all registration calls succeed. While it is null, SendIpcMessage and
     * sendReturnValue drop their bundles.
     */
    protected Messenger mServerMessenger = null;
    /**
     * Handed to the server through RegisterClient so it can post requests and replies back. The
     * Handler is created at construction and uses the Looper of the constructing thread.
     */
    final Messenger mSelfMessenger = new Messenger(new IncomingHandler());
    /**
     * Non-null means connected, as reported by IsConnected. It is set and cleared together with
     * mServerMessenger.
     */
    ICastLinkerService mService;

    /**
     * Kept so that onActivityStarted can reconnect after a stop. Only UnregisterService clears it.
     */
    IBinder mLastRegisterServiceBinder = null;
    private Activity mClientActivity;
    /**
     * Holds one receiver per class id; RegisterMessageReceiver decides how an existing entry is
     * replaced.
     */
    private SparseArray<AsyncIpcMessageReceiver> mMessageReceivers =
            new SparseArray<AsyncIpcMessageReceiver>();
    /**
     * Each of these pins is given the server's channel index every time the service registers.
     */
    private List<CastLinkerReceiverGroupedPinDelegate> mGroupedPinsList =
            new ArrayList<CastLinkerReceiverGroupedPinDelegate>();
    protected String mIpcPairId;
    protected String mContentId;
    protected Context mContext;

    /**
     * Only tracks mClientActivity's lifecycle (from the state setClientActivityState gives), or
     * values passed to manualNotifyActivityStateChange when no activity is recorded.
     */
    private int mClientActivityState = ConstGlobal.ActivityState.CREATED;

    // Clients in this process, keyed by IPC pair id and looked up by context
    static HashMap<String, MessengerClient> mMessengerClientListInProcess
            = new HashMap<String, MessengerClient>();

    private ReceiverDispatcherClientSite mReceiverDispatcherClientSite;
    private ActivityLifeStatusClientSite mActivityLifeStatusClientSite;

    /**
     * Only the Application constructor creates this pin, so it stays null for clients built with
     * the other constructor.
     */
    private ImeReceiverPinDelegate mImeReceiverPin;

    /**
     * Registers lifecycle callbacks on the application and adds the IME pin to the grouped pins.
     * It also replaces any earlier client that has the same pair id in the static map.
     */
    protected MessengerClient(Application application, Context ctx, String content_id, String pair_id) {
        mContext=ctx;
        mContentId = content_id;
        mIpcPairId = pair_id;
        registerActivityLifecycleListener(application);

        mReceiverDispatcherClientSite = new ReceiverDispatcherClientSite(ctx);
        mActivityLifeStatusClientSite = new ActivityLifeStatusClientSite(ctx);

        mImeReceiverPin = new ImeReceiverPinDelegate(ctx);
        addGroupedPinInstance(mImeReceiverPin);

        mMessengerClientListInProcess.put(pair_id,this);
    }

    /**
     * Without an Application no lifecycle callbacks exist, so the state changes only through
     * setClientActivityState or manualNotifyActivityStateChange. No IME pin is created.
     */
    protected MessengerClient(Context ctx, String content_id, String pair_id) {
        mContext=ctx;
        mContentId = content_id;
        mIpcPairId = pair_id;

        mReceiverDispatcherClientSite = new ReceiverDispatcherClientSite(ctx);
        mActivityLifeStatusClientSite = new ActivityLifeStatusClientSite(ctx);

        mMessengerClientListInProcess.put(pair_id,this);
    }

    /**
     * Skips connecting while the activity is stopped, but stores the binder so onActivityStarted
     * can connect later. For example, with state STOPPED (5) the link stays down until the STARTED
     * callback arrives.
     */
    public void RegisterService(IBinder service) {
        mLastRegisterServiceBinder = service;
        if (mClientActivityState != ConstGlobal.ActivityState.STOPPED)
            RegisterServiceInternal(mLastRegisterServiceBinder);
    }

    /**
     * Clearing the stored binder stops the next onActivityStarted from reconnecting.
     */
    public void UnregisterService() {
        UnregisterServiceInternal();
        mLastRegisterServiceBinder = null;
    }

    /**
     * Registering the same object again does nothing. A different object replaces the old one,
     * which first receives SetMessengerClient(null). Passing null only removes the current
     * receiver, which is how unregisterInternalMessageReceiver detaches the client sites.
     */
    public void RegisterMessageReceiver(int class_id, AsyncIpcMessageReceiver message_receiver) {
        AsyncIpcMessageReceiver old_one = mMessageReceivers.get(class_id);
        if (old_one != null && old_one == message_receiver) {
            Log.i(TAG, "RegisterMessageReceiver(): already registered");
        } else {
            if (old_one != null) {
                old_one.SetMessengerClient(null);
                mMessageReceivers.remove(class_id);
            }
            if (message_receiver != null) {
                setMessengerClientImpl(message_receiver);
                mMessageReceivers.put(class_id,message_receiver);
            }
        }
    }

    //获取会话服务是否可用
    public boolean IsConnected() {
        return mService != null;
    }
    public ActivityLifeStatusClientSite getActivityLifeStatusClientSite() {
        return this.mActivityLifeStatusClientSite;
    }

    public void SetQuickShutDownFlag() {
        // Fire-and-forget: the bundle is silently dropped when no server messenger is set.
        Bundle ipc_obj = BuildIpcInternalBundle(INTERNAL_MSG_C_setQuickShutdownFlag);
        SendIpcMessage(TRACK_ID_no_check, ipc_obj);
    }

    /**
     * TRACK_ID_no_check is passed as arg1 when no reply is tracked. CMD_ID_invalid tells
     * buildIpcBundle to leave out the "cmd" key.
     */
    public static final int TRACK_ID_no_check = -1;
    public static final int CMD_ID_invalid = -1;

    // Internal commands: INTERNAL_MSG_S_... come from the server, INTERNAL_MSG_C_... are sent by the client
    public static final String INTERNAL_MSG_S_ping              = "ping";
    public static final String INTERNAL_MSG_S_getActivityState  = "getActState";
    public static final String INTERNAL_MSG_C_setQuickShutdownFlag = "setQuickShutdown";
    public static final String INTERNAL_MSG_C_reportActivityState  = "reportActState";
    public static final String INTERNAL_MSG_C_getActivityStateResult= "getActStateResult";

    /**
     * Marks the bundle as internal, so OnAsyncIpcMessage routes it by cmd_str instead of by class
     * id.
     */
    public static Bundle BuildIpcInternalBundle(String cmd_str) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putBoolean("internalMsg", true);
        ipc_obj.putString("cmd_str", cmd_str);
        return ipc_obj;
    }

    /**
     * For example, buildIpcBundle(16, -1, null) yields a bundle that holds only class=16.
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
     * Returns "0" when unconnected or when the remote call fails.
     */
    public String getSenderRevision() {
        String revision = "0";
        if(mService == null)  return revision;
        try {
            revision =  mService.GetSenderRevision();
        } catch (RemoteException e) {
            Log.e(TAG, "getSenderRevision(): Server is not connected");
        }
        return revision;
    }

    /**
     * A pin added after the service registers gets no channel index until the next registration.
     */
    public void addGroupedPinInstance(CastLinkerReceiverGroupedPinDelegate grouped_pin) {
        mGroupedPinsList.add(grouped_pin);
    }

    /**
     * Returns null when no client in this process was built with this exact Context object, or
     * when the matching client was built without an Application.
     */
    public static ImeReceiverPinDelegate getImeReceiverPin(Context ctx) {
        ImeReceiverPinDelegate instance = null;
        MessengerClient messenger_client = getMessengerClientHasSameContext(ctx);
        if (messenger_client != null) {
            instance = messenger_client.mImeReceiverPin;
        } else {
            Log.e(TAG, "getImeReceiverPin(): no valid ImeReceiverPin");
        }
        return instance;
    }
    public static CastLinkerReceiverDispatcher getCastLinkerReceiverDispatcher(Context ctx) {
        CastLinkerReceiverDispatcher instance = null;
        MessengerClient messenger_client = getMessengerClientHasSameContext(ctx);
        if (messenger_client != null) {
            instance = messenger_client.mReceiverDispatcherClientSite;
        }
        return instance;
    }
    public static MessengerClient getMessengerClientHasSameContext(Context ctx) {
        MessengerClient client;
        // Compares contexts by reference while walking a snapshot of the keys. It returns the
        // first match in HashMap key order, so when two clients share a context either one may be
        // returned.
        Object[] keys_list = mMessengerClientListInProcess.keySet().toArray();
        Log.i(TAG, "getMessengerClientHasSameContext(): check context=" + ctx + " keys_list.length=" + keys_list.length);
        for (int i = 0; i < keys_list.length ; i++) {
            client = mMessengerClientListInProcess.get(keys_list[i]);
            if (client != null && client.mContext == ctx) {
                return client;
            }
        }
        return null;
    }

    /**
     * Wraps the bundle under "cargo" beside this client's pair id under "id". The track id travels
     * in arg1.
     */
    public void SendIpcMessage(int async_msg_track_id, Bundle ipc_obj) {
        // Protected by mServerMessenger null check
        if (mServerMessenger != null) {
            Message send_msg = new Message();
            send_msg.what = ConstGlobal.MESSENGER_ID_REQUEST;
            send_msg.arg1 = async_msg_track_id;

            Bundle data_obj = new Bundle();
            data_obj.putString("id", mIpcPairId);
            data_obj.putBundle("cargo", ipc_obj);

            send_msg.setData(data_obj);
            try {
                mServerMessenger.send(send_msg);
            } catch (RemoteException e) {
                Log.e(TAG, "SendIpcMessage(): Server is not connected");
            }
            return;
        }
    }

    /**
     * A blocking call through the stub. It returns null both when unconnected and on
     * RemoteException.
     */
    public Bundle SyncIpcMessage(Bundle ipc_obj) {
        Bundle bundle = null;
        if (mService != null)
            try {
                bundle = mService.SetMessage(mIpcPairId, ipc_obj);
            } catch (RemoteException e) {
                Log.e(TAG, "SyncIpcMessage(): Server is not connected");
            }
        return bundle;
    }

    /**
     * Replies arrive here through IncomingHandler. This base version does nothing, so a subclass
     * must override it to use them.
     */
    public void OnIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj) {}

    public String GetDeviceName() {
        String device_name;
        // Falls back to "TV-UNKNOWN" when unconnected or when the call fails.
        if(mService == null) return "TV-UNKNOWN";
        try {
            device_name = mService.GetDeviceName();
        } catch (RemoteException e) {
            Log.e(TAG, "GetDeviceName(): Server is not connected");
            return "TV-UNKNOWN";
        }
        return device_name;
    }

    public Bundle GetSocketConnectClientId() {
        Bundle bundle = null;
        if (mService != null)
            try {
                bundle = mService.GetSocketConnectClientId();
            } catch (RemoteException e) {
                Log.e(TAG, "GetSocketConnectClientId(): Server is not connected");
            }
        return bundle;
    }

    public void NotifyClientOnline(String ipc_pair_id) {
        if (mService != null)
            try {
                mService.NotifyClientOnline(ipc_pair_id);
            } catch (RemoteException e) {
                Log.e(TAG, "GetSocketConnectClientId(): Server is not connected");
            }
    }

    // Internal messages are handled here, the rest go to the receiver registered for their class id
    public void OnAsyncIpcMessage(int async_msg_track_id, Bundle ipc_obj) {
        // Internal bundles carry no "class" key, so getInt gives 0 for them. Checking the internal
        // flag first means that 0 is never used for routing.
        int class_id = ipc_obj.getInt("class");
        boolean is_internal = ipc_obj.getBoolean("internalMsg", false);
        if(is_internal) {
            String internal_msg = ipc_obj.getString("cmd_str");
            handleInternalMessage(internal_msg);
        } else if (mMessageReceivers.get(class_id)!=null) {
            // A bundle whose class id has no receiver is dropped.
            mMessageReceivers.get(class_id).OnAsyncIpcMessage(ipc_obj);
        }
    }

    /**
     * Called for each newly registered receiver. The base version only logs; a subclass override
     * decides how the receiver is linked to this client.
     */
    protected void setMessengerClientImpl(AsyncIpcMessageReceiver message_reciever) {
        Log.e(TAG, "SetMessengerClientImpl(): need to override");
    }

    /**
     * Sends a reply keyed by the request's track id. Nothing is sent for a null result or when
     * unconnected.
     */
    protected void sendReturnValue(int async_msg_track_id, Bundle ret_obj) {
        if (ret_obj!=null && mServerMessenger!=null) {
            Message reply_msg = new Message();
            reply_msg.what = ConstGlobal.MESSENGER_ID_REPLY;
            reply_msg.arg1 = async_msg_track_id;

            Bundle data_obj = new Bundle();
            data_obj.putString("id", mIpcPairId);
            data_obj.putBundle("cargo", ret_obj);

            reply_msg.setData(data_obj);
            try {
                mServerMessenger.send(reply_msg);
            } catch (RemoteException x) {
                Log.e(TAG, "Server is not connected");
            }
        }
    }

    private void handleInternalMessage(String internal_msg) {
        if(internal_msg.equals(INTERNAL_MSG_S_ping)) {
            Log.i(TAG, "handleInternalMessage got ping message");
        } else if (internal_msg.equals(INTERNAL_MSG_S_getActivityState)) {
            reportActivityStateToServer();
        } else {
            Log.e(TAG, "handleInternalMessage(): got unhandled internal message=" + internal_msg);
        }
    }

    private void registerActivityLifecycleListener(Application application) {
        Log.d(TAG, "initialize");
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState){
                Log.d(TAG, "onActivityCreated activity=" + activity);
                onActivityStateChange(activity,
                        ConstGlobal.ActivityState.CREATED);
            }
            @Override
            public void onActivityStarted(Activity activity){
                Log.d(TAG, "onActivityStarted activity=" + activity);
                onActivityStateChange(activity,
                        ConstGlobal.ActivityState.STARTED);
                // Reconnects only for the recorded activity and only if a binder was stored,
                // undoing the disconnect done on stop.
                if (mClientActivity == activity && mLastRegisterServiceBinder != null) {
                    Log.i(TAG, "onActivityStateChange: RegisterServiceInternal");
                    RegisterServiceInternal(mLastRegisterServiceBinder);
                }
            }
            @Override
            public void onActivityResumed(Activity activity){
                Log.d(TAG, "onActivityResumed activity=" + activity);
                onActivityStateChange(activity,
                        ConstGlobal.ActivityState.RESUMED);
            }
            @Override
            public void onActivityPaused(Activity activity){
                Log.d(TAG, "onActivityPaused activity=" + activity);
                onActivityStateChange(activity,
                        ConstGlobal.ActivityState.PAUSED);
            }
            @Override
            public void onActivityStopped(Activity activity){
                Log.d(TAG, "onActivityStopped activity=" + activity);
                onActivityStateChange(activity,
                        ConstGlobal.ActivityState.STOPPED);
                // The STOPPED report was sent just above, while the server messenger still
                // existed. Disconnecting before that report would have dropped it.
                if (mClientActivity == activity) {
                    Log.i(TAG, "onActivityStateChange: UnregisterServiceInternal");
                    UnregisterServiceInternal();
                }
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState){}
            @Override
            public void onActivityDestroyed(Activity activity){
                Log.d(TAG, "onActivityDestroyed activity=" + activity);
                onActivityStateChange(activity,
                        ConstGlobal.ActivityState.DESTROYED);
            }
        });
    }

    /**
     * Only this activity's callbacks change the state. While it is null,
     * manualNotifyActivityStateChange takes effect instead.
     */
    public void recordClientActivity(Activity activity) {
        mClientActivity = activity;
    }

    /**
     * The recorded activity's state when this client is made after the activity's own calls (one of
     * ConstGlobal.ActivityState); its later calls keep it.
     */
    public void setClientActivityState(int state) {
        mClientActivityState = state;
    }

    /**
     * Ignored once an activity is recorded, since its callbacks then drive the state. Otherwise
     * the new and old states are sent even when they are equal.
     */
    public void manualNotifyActivityStateChange(int new_state) {
        if (mClientActivity != null) {
            Log.e(TAG, "manualNotifyStateChange(): client activity is set, and " +
                    "activity state is already ready automatic");
        } else {
            int old_state = mClientActivityState;
            mClientActivityState = new_state;

            if (old_state != mClientActivityState) {
                Log.e(TAG, "onActivityStateChange(): state no changed old=" + old_state + " new=" + new_state);
            }

            JSONObject activity_state_json;
            Bundle ipc_obj;
            try {
                activity_state_json = new JSONObject();
                activity_state_json.put("newState", new_state);
                activity_state_json.put("oldState", old_state);
                // The JSON text is appended straight after the command name. For example, a change
                // from STARTED to RESUMED gives reportActState followed by JSON holding newState 3
                // and oldState 2.
                ipc_obj = BuildIpcInternalBundle(INTERNAL_MSG_C_reportActivityState +  activity_state_json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "onActivityStateChange(): JSON error");
                return;
            }
            SendIpcMessage(TRACK_ID_no_check, ipc_obj);
        }
    }

    public String getPhoneDevName() {
        String phone_dev_name;
        // Falls back to "UNKNOWN" when unconnected or when the call fails.
        if (mService == null) return "UNKNOWN";
        try {
            phone_dev_name = mService.getPhoneDevName();
        } catch (RemoteException e) {
            Log.e(TAG, "getPhoneDevName(): Server is not connected");
            return "UNKNOWN";
        }
        return phone_dev_name;
    }

    private void onActivityStateChange(Activity activity, int new_state) {
        Log.i(TAG, "mClientActivity = " + mClientActivity + " activity = " + activity);
        // Callbacks from other activities, and every callback before recordClientActivity, leave
        // the state unchanged and send nothing.
        if (mClientActivity != null && mClientActivity == activity) {
            int old_state = mClientActivityState;
            mClientActivityState = new_state;

            if (old_state != mClientActivityState) {
                Log.e(TAG, "onActivityStateChange(): state changed old=" + old_state + " new=" + new_state);
            }

            JSONObject activity_state_json;
            Bundle ipc_obj;
            try {
                activity_state_json = new JSONObject();
                activity_state_json.put("newState", new_state);
                activity_state_json.put("oldState", old_state);
                ipc_obj = BuildIpcInternalBundle(INTERNAL_MSG_C_reportActivityState + activity_state_json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "onActivityStateChange(): JSON error");
                return;
            }
            SendIpcMessage(TRACK_ID_no_check, ipc_obj);
        } else {
            Log.i(TAG, "onActivityStateChange: direct return, don't change state");
        }
    }

    private void reportActivityStateToServer() {
        JSONObject activity_state_json;
        Bundle ipc_obj;
        try {
            activity_state_json = new JSONObject();
            // For example, after a pause the reply is getActStateResult followed by JSON holding
            // curState 4.
            activity_state_json.put("curState", mClientActivityState);
            ipc_obj = BuildIpcInternalBundle(INTERNAL_MSG_C_getActivityStateResult + activity_state_json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "reportActivityStateToServer(): JSON error");
            return;
        }
        SendIpcMessage(TRACK_ID_no_check, ipc_obj);
    }

    /**
     * Runs after each successful registration and re-attaches both client sites.
     */
    private void registerInternalMessageReceiver() {
        Log.i(TAG, "registerInternalMessageReceiver(): in");
        int channel_idx = -1;
        if (mService != null) {
            try {
                channel_idx = mService.GetIndex(mIpcPairId);
            } catch (RemoteException e) {
                Log.e(TAG, "registerInternalMessageReceiver(): RemoteException");
            }
            // A failed or negative GetIndex result is replaced by 1000 before it is handed to
            // every grouped pin.
            if (channel_idx<0) {
                channel_idx = 1000;
                Log.e(TAG, "registerInternalMessageReceiver(): getting channel index failed");
            }
            for(int i=0; i<mGroupedPinsList.size(); i++) {
                mGroupedPinsList.get(i).setIpcChannelIndex(channel_idx);
            }
        }
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ReceiverDispatcherClientSite,mReceiverDispatcherClientSite);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ActivityLifeStatusClientSite,mActivityLifeStatusClientSite);
    }

    private void unregisterInternalMessageReceiver() {
        Log.i(TAG, "unregisterInternalMessageReceiver(): in");
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ReceiverDispatcherClientSite, null);
        RegisterMessageReceiver(ConstGlobal.CLASS_ID_ActivityLifeStatusClientSite,null);
    }

    /**
     * Any RemoteException in the calls below returns before the fields are set, so the state the
     * client had before the call is left unchanged.
     */
    public void RegisterServiceInternal(IBinder service) {
        ICastLinkerService castlinker_service = ICastLinkerService.Stub.asInterface(service);
        IBinder messenger_binder;
        try {
            messenger_binder = castlinker_service.GetMessenger();

            //激活QCast-Sender服务，并为服下次创建会话设置必要的命名参数
            castlinker_service.EnableServer(mContentId, mIpcPairId);

            castlinker_service.RegisterClient(mIpcPairId,mSelfMessenger.getBinder());

            //重启广播模块
            castlinker_service.RestartMultiCast();
        }catch (RemoteException e) {
            Log.i(TAG, "RegisterService(): lost connect");
            return;
        }

        // Both fields are assigned only after every remote call has succeeded, so IsConnected
        // never reports a half-finished registration.
        mServerMessenger = new Messenger(messenger_binder);
        mService = castlinker_service;
        registerInternalMessageReceiver();
    }

    /**
     * Clears both fields, so IsConnected turns false and sends are dropped, then detaches the two
     * client sites. No call is made to the service here.
     */
    public void UnregisterServiceInternal() {
        mServerMessenger = null;
        mService = null;
        unregisterInternalMessageReceiver();
    }

    /**
     * Runs on the Looper of the thread that built this client. Messages with any other what value
     * are ignored.
     */
    class IncomingHandler extends  Handler {
        public void handleMessage(Message msg) {
            if (msg.what == ConstGlobal.MESSENGER_ID_REQUEST) {
                // peekData returns the existing bundle without creating one, so a message without
                // data passes null.
                Bundle data_obj = msg.peekData();
                OnAsyncIpcMessage(msg.arg1, data_obj);
            } else if (msg.what == ConstGlobal.MESSENGER_ID_REPLY) {
                Bundle data_obj = msg.peekData();
                OnIpcMessageReply(msg.arg1, data_obj);
            }
        }
    }
}
