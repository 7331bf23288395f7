/*
 * Finds cast receivers on the local network and keeps one framed, resumable socket link to a
 * chosen receiver for several registered listeners. Receivers are found four ways: their multicast
 * announcements, NSD service names, a small socket server whose port is multicast so receivers can
 * report in, and an IP scan that probes each address against a downloaded port list. Every find
 * reaches the SenderDelegate as a Bundle through onFoundDevice. Socket and discovery callbacks
 * pass their work to mMainThreadHandler or mHandler, both bound to the constructing thread, so
 * connection state and listener dispatch change on that one thread. Outgoing messages get a length
 * and a rolling index and stay in a queue, so after a dropped link the part the receiver missed
 * can be resent; a connect token lets late events from an old socket be ignored.
 */
package com.seldanix.service_phone;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.ActivityDiscovery;
import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.HttpCommunication;
import cn.seldanix.process_utils.wifi_hotpot.Global;
import cn.seldanix.process_utils.wifi_hotpot.MultiCastClientSite;
import cn.seldanix.process_utils.wifi_hotpot.MultiCastServerSite;
import cn.seldanix.process_utils.wifi_hotpot.NsdSystemClient;
import cn.seldanix.process_utils.wifi_hotpot.SocketClient;
import cn.seldanix.process_utils.wifi_hotpot.SocketServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CastLinkerSocketSender implements MultiCastClientSite.MultiCastClientListener, NsdSystemClient.NsdListener,
        MultiCastServerSite.MultiCastServerDelegate, ActivityDiscovery.IpScanListener {

    private static final String TAG = "CastLinkerSocketSender";

    public static final String COMMAND_GET_PORT = "COMMAND_GET_PORT";

    /**
     * Prefixes of internal messages this side sends to the receiver; they go out through
     * sendInternalMessage without a pair id.
     */
    public static final String INTERNAL_MSG_SENDER_RECEIVED_MSG_INDEX = "recvIdx";
    public static final String INTERNAL_MSG_SENDER_MANUAL_DISCONNECT = "sender_m_discon";
    public static final String INTERNAL_MSG_GET_DEVICE_INFO = "QSnd_get_device_info";
    public static final String INTERNAL_MSG_SENDER_FIRE_ONLINE_EVENT = "r_online_event";

    /**
     * Prefix of this sender's own multicast text; the port of mReceiverIpGetter follows it
     * directly, and the prefix is used to spot the echo of this sender's own casts.
     */
    public final static String MULTI_CAST_KEYWORD = "SenderSite";
    public static final String INTERNAL_MSG_SENDER_DEVNAME = "sender_devname";
    public static final String INTERNAL_MSG_SENDER_DEVINFO = "sender_devinfo";

    /**
     * Framed outgoing messages, newest last, capped at 200 entries so the tail can be resent after
     * a reconnect.
     */
    private LinkedList<String> mMessageQueue;
    /**
     * Index of the last framed message sent, kept in 0..2047 so it fits the three hex digits of
     * the frame; reset to 0 on teardown, so the first message of a connection carries 001.
     */
    private int mMessageIndex;
    /**
     * Index taken from the last frame received from the receiver; after a reconnect it is sent
     * back in decimal so the receiver knows what arrived.
     */
    private int mReceiverMessageIndex;
    /**
     * Guards the queue and both indices, which SendMsg touches from caller threads,
     * AcceptMsg_toMain from the socket's delivery thread and the handler code from its own thread.
     */
    private ReentrantLock mMessageQueueLocker;

    /**
     * Bound to the looper of the thread that runs the constructor; discovery runnables, reconnect
     * retries and the watchdog all run here.
     */
    protected Handler mHandler;

	/**
	 * Callbacks for one pair id; connect_token names the connection an event belongs to and stays
	 * the same across automatic reconnects.
	 */
	public interface FeedbackListener {
		void handlerHotMsg(String hotMsg, int connect_token);
		void onServerConnected(int connect_token);
		void onServerDisconnected(int connect_token);
	}
	
	/**
	 * Moves socket events and public requests onto the constructing thread, where
	 * HandleMainThreadMessage routes them by the MSG_ID values below.
	 */
	private Handler mMainThreadHandler = null;
	final static int MSG_ID_SetConnectStatus = 0;
	final static int MSG_ID_AcceptMsg = 2;
	final static int MSG_ID_ConnectToReceiver = 3;
	final static int MSG_ID_Disconnect = 4;
    final static int MSG_ID_SetReceiverIp = 5;

	private NsdSystemClient mNsdSystemClient;

    private ActivityDiscovery mNetworkDiscovery;
    /**
     * Maps an IP to its port tester; a null value marks a tester stopped by
     * StopDeviceDetectingInternal, so that IP gets a fresh tester on the next scan.
     */
    private Map<String, ConnectRecieverTester> mConnectTestingIp;
    /**
     * Filled once by the background port-map download, then handed by reference, not copied, to
     * every ConnectRecieverTester.
     */
    private List<Integer> mReceiverPortList = new ArrayList<Integer>();
    private boolean mReceiverPortListReady = false;
    private boolean mIpScanEnabled = false;

    private MultiCastServerSite mMultiCastServerSite;
    private MultiCastClientSite mMultiCastClientSite;
    private SocketServer mReceiverIpGetter;

    private boolean mMultiCastReceiverEnabled = false;
    /**
     * When this sender last heard its own multicast; the watchdog restarts multicasting once this
     * value goes stale.
     */
    private long mLastSelfMultiCastTimeStamp;

    private Context mContext;
	private String mDeviceName;

	/**
	 * One of the STATUS_ values: NO_CONNECTION to CONNECTING to CONNECTED, and after a drop
	 * CONNECTION_LOST to RECONNECTING, with the FAIL and REJECT states in between;
	 * Disconnect_inMain sets it back to NO_CONNECTION.
	 */
	private int mConnectionStatus;
	final static int STATUS_NO_CONNECTION = 1;
    final static int STATUS_CONNECTING = 2;
    final static int STATUS_CONNECTING_FAIL = 3;
    final static int STATUS_CONNECTING_REJECT = 4;
    final static int STATUS_CONNECTED = 5;
    final static int STATUS_CONNECTION_LOST = 6;
    final static int STATUS_RECONNECTING = 7;
    final static int STATUS_RECONNECTING_FAIL = 8;
    final static int STATUS_RECONNECTING_REJECT = 9;
	/**
	 * Retries used in the current reconnect cycle; reset when a live link drops and capped at 30.
	 */
	private int mReconnectTryCnt;
	
	/**
	 * Incremented by Msg_ConnectToReceiver and Disconnect_inMain but not by reconnect retries;
	 * each SenderMsgListener keeps the value it was created with, and events carrying any other
	 * value are dropped.
	 */
	private int mConnectToken;
	private int mQuickConnectToken;
	
	/**
	 * Keeps registration order of pair ids; connect and disconnect events walk this list to reach
	 * mListeners.
	 */
	private List<String> mPairIdList;
	
	private HashMap<String, FeedbackListener> mListeners;

	private SocketClient mSocketClient;
	/**
	 * Held while mSocketClient is sent on or torn down, so a SendMsg from another thread does not
	 * overlap recycleOldSocketClient.
	 */
	private ReentrantLock mSocketClientLocker;
    private SocketClient mQuickConnectSocket;
	
	private String mServerIp;
	private int mServerPort;

    private SenderDelegate mSenderDelegate;

    /**
     * Last instance constructed; a second construction is logged and then replaces it.
     */
    private static CastLinkerSocketSender mSingleInstance;

    /**
     * Must run on a thread with a looper, because both Handlers bind to it. It starts the
     * multicast listener, the IP getter server and the port-map download at once, while casting,
     * scanning and the handling of receiver casts wait for ResumeDeviceDetecting.
     */
    public CastLinkerSocketSender( Context ctx, String device_name ) {
    	mContext = ctx;
		mDeviceName = device_name;
    	
    	mConnectionStatus = STATUS_NO_CONNECTION;
    	mReconnectTryCnt = 0;
    	
    	mConnectToken = 1;
        mQuickConnectToken = 1;
    	
    	mPairIdList = new ArrayList<String>();
    	
    	mListeners = new HashMap<String, FeedbackListener>();

    	mSocketClient = null;
    	mSocketClientLocker = new ReentrantLock();
        mQuickConnectSocket = null;
    	
    	mServerIp = "";
    	mServerPort = 0;
        mMultiCastReceiverEnabled = false;

        mHandler = new Handler();
        mLastSelfMultiCastTimeStamp = System.currentTimeMillis();

        mConnectTestingIp = Collections.synchronizedMap(new HashMap<String, ConnectRecieverTester>());
        mMessageQueue = new LinkedList<String>();
        mMessageIndex = 0;
        mReceiverMessageIndex = 0;
        mMessageQueueLocker = new ReentrantLock();
        mIsNewConnection = true;

		mMainThreadHandler = new Handler() {
			public void handleMessage(Message msg) {
				HandleMainThreadMessage(msg);
			}
		};

        // The server site casts getCastingMessage(); the client site hears every multicast, this
        // sender's own echo included, and passes each one to onMultiCastMessage.
        mMultiCastServerSite = new MultiCastServerSite(ctx, this);
        mMultiCastClientSite = new MultiCastClientSite(ctx);
        mMultiCastClientSite.setListener(this);
        mMultiCastClientSite.start();

        // Started before any casting, so getCastingMessage has a port to announce instead of
        // returning null.
        StartReceiverIpGetter();

        if( mSingleInstance != null) {
            Log.e(TAG, "CastLinkerSocketSender: duplicate instance");
        }
        mSingleInstance = this;

        mNetworkDiscovery = new ActivityDiscovery(ctx, this);
        //http get port map
        new Thread(new Runnable() {
            // Downloads the receiver port list away from the calling thread; the "port" field of
            // each array element is appended in order.
            public void run() {
                try {
                    String json_str = HttpCommunication.getFileStringFromServer("http://portmap.example/config/socket_port.json");
                    Log.i(TAG, "CastLinkerSocketSender: port map:" + json_str);

                    JSONArray jArr = new JSONArray(json_str);
                    for( int index = 0; index < jArr.length(); index++ ) {
                        JSONObject jo = jArr.getJSONObject(index);
                        if(jo != null){
                            mReceiverPortList.add( new Integer(jo.getInt("port")) );
                        }
                    }
                } catch( Exception e ) {
                    Log.e(TAG, "CastLinkerSocketSender: error");
                    // On any failure the ready flag stays false, so mStartIpScanForSearchTV keeps
                    // polling and the IP scan never starts; ports parsed before the failure remain
                    // in the list.
                    return;
                }

                // Set only after the whole list is parsed, and testers only read the list once
                // this flag has let the scan start.
                mReceiverPortListReady = true;
            }
        }).start();

	}

	/**
	 * Starts one tester per IP while scanning is enabled; an IP already under test is skipped, so
	 * repeated scan results do not open parallel probes to the same host.
	 */
	@Override //implements ActivityDiscovery.IpScanListener
	public void onIpScanned(String ip) {

        if( mIpScanEnabled ) {
            if(mConnectTestingIp.get(ip) == null) {
                ConnectRecieverTester tester = new ConnectRecieverTester(ip, mReceiverPortList, this);
                mConnectTestingIp.put(ip, tester);
                tester.startTesting();
                Log.i(TAG, "IPSCAN Scanded ip=" + ip);
            } else {
                Log.i(TAG, "IPSCAN ignore Scanded ip=" + ip);
            }
        }
	}

    /**
     * Returns the sender keyword followed by the getter's port; for example, port 40000 gives
     * "SenderSite40000". Returns null while the getter is absent.
     */
    @Override //implements MultiCastServerDelegate
    public String getCastingMessage(){
        return ( mReceiverIpGetter != null ) ? (CastLinkerSocketSender.MULTI_CAST_KEYWORD + mReceiverIpGetter.getPort() ) : null;
    }

    /**
     * Two kinds of multicast matter. This sender's own cast, heard back from its own address, only
     * refreshes the watchdog timestamp. A receiver's cast carries JSON after the receiver keyword,
     * with required name and port and optional uuid and TvRev. Other messages are ignored.
     */
    @Override //implements MultiCastClientListener
    public void onMultiCastMessage( String from_ip, String hot_msg ) {
        Log.i(TAG, "onMultiCastMessage(): from ip=" + from_ip + " message=" + hot_msg);

        if( from_ip.equals(mMultiCastServerSite.getLocalIpAddr()) && hot_msg.indexOf(MULTI_CAST_KEYWORD) == 0 ) {
            mLastSelfMultiCastTimeStamp = System.currentTimeMillis();
        }
        else if( hot_msg.indexOf(CastLinkerSocketReceiver.MULTI_CAST_KEYWORD) == 0 ) {
            // Receiver casts are dropped until ResumeDeviceDetecting enables them, and again after
            // StopDeviceDetectingInternal.
            if( !mMultiCastReceiverEnabled ) {
                Log.i(TAG, "onMultiCastMessage(): mMultiCastReceiverEnabled is not enabled");
                return ;
            }

            if( mSenderDelegate != null ) {
                Bundle tv_device_info = new Bundle();

                String tv_uuid = "unknown";

                String tv_device_name, tv_revision;
                int tv_socket_port;

                JSONObject cast_message_json;
                try{
                    Log.d(TAG, "msg to json=" + hot_msg.substring(CastLinkerSocketReceiver.MULTI_CAST_KEYWORD.length()));
                    cast_message_json = new JSONObject( hot_msg.substring(CastLinkerSocketReceiver.MULTI_CAST_KEYWORD.length()) );

                    tv_device_name = cast_message_json.getString("name");
                    tv_socket_port = cast_message_json.getInt("port");
                } catch(JSONException e) {
                    Log.e(TAG, "onMultiCastMessage(): JSON error");
                    return ;
                }

                try {
                    tv_uuid = cast_message_json.getString("uuid");
					Log.i(TAG,"zyl: tv uuid="+tv_uuid);

                } catch(JSONException e) {
                	Log.e(TAG, "onMultiCastMessage: JSON needs uuid error");
                }

                tv_revision = "0.0.0.0";
                try {
                    tv_revision = cast_message_json.getString("TvRev");
                } catch(JSONException e) {
                	Log.e(TAG, "onMultiCastMessage: JSON needs revision info error");
                }

                // A port of 0 cannot be connected to, so such a cast is not reported.
                if( tv_socket_port == 0 ) {
                    Log.e(TAG, "onMultiCastMessage(): tv_socket_port is zero");
                    return ;
                }

                // Every discovery path uses these same Bundle keys, so the delegate reads any
                // report the same way.
                tv_device_info.putString("TvDeviceName", tv_device_name);
                tv_device_info.putString("FromIp", from_ip);
                tv_device_info.putInt("TvSocketPort", tv_socket_port);
                tv_device_info.putString("TvUuid", tv_uuid);
                tv_device_info.putString("Revisions", getRevisionInfo(tv_revision));

                mSenderDelegate.onFoundDevice(tv_device_info);
            }
        }
    }

	/**
	 * Accepts only service names that contain the end code, records the name for the IP and starts
	 * a loop that reports the device again while that exact name stays recorded.
	 */
	@Override //implements NSD listen interface
	public void foundDevice( String from_ip, String service_name_string ) {
        Log.d(TAG, "foundDevice(): NSD ip=" + from_ip + " service_name_string=" + service_name_string);

        if( service_name_string.indexOf(CastLinkerSocketReceiver.NSD_NAME_END_CODE) < 0 ) {
            Log.e(TAG, "foundDevice(): NSD format error, not contains END code");
            return ;
        }

        // A second service on the same IP replaces the first; the old report loop then stops
        // because its name no longer matches.
        if( mNsdDevicesList.containsKey(from_ip) ) {
            Log.i(TAG, "foundDevice(): NSD will replace old service in the same ip");
        }

        mNsdDevicesList.put(from_ip, service_name_string);

		loopReportNsdDevice(from_ip, service_name_string);
	}

    /**
     * Removes every IP entry with this service name, which ends the matching report loops within
     * one 5 s sleep.
     */
    @Override //implements NSD listen interface
    public void removeDevice( String service_name_string ) {
        mNsdDevicesList.values().removeAll(Collections.singleton(service_name_string));
    }

    /**
     * Posted to mHandler so discovery always starts on the handler thread. It starts polling to
     * begin the IP scan, starts casting, accepts receiver casts and schedules the watchdog 10 s
     * out; any earlier watchdog is removed first so only one copy runs.
     */
    public void ResumeDeviceDetecting() {
        mHandler.post(new Runnable() {
            public void run() {
                mStartIpScanForSearchTV.run();
                mMultiCastServerSite.start();
                mMultiCastReceiverEnabled = true;

                mHandler.removeCallbacks(mMultiCastWatchDog);
                mHandler.postDelayed(mMultiCastWatchDog, 10000);
            }
        });
    }
    /**
     * Posted, so it runs in order after any pending ResumeDeviceDetecting on the same handler.
     */
    public void StopDeviceDetecting() {
        mHandler.post(new Runnable() {
            public void run() {
                StopDeviceDetectingInternal();
            }
        });
    }

	/**
	 * Only queues the request; the connect itself happens on the handler thread in
	 * Msg_ConnectToReceiver.
	 */
	public void ConnectToReceiver( String ip, int port ) {
        ConnectToReceiver_toMain( ip, port );
    }

	/**
	 * Queued like ConnectToReceiver; the receiver is told this is a manual disconnect before the
	 * socket is closed.
	 */
	public void Disconnect() {
        Log.w(TAG, "manual disconnect happen");
		Disconnect_toMain();
	}

	/**
	 * Changes how often getCastingMessage is multicast; SpeedUpSenderMultiCast sets the shorter
	 * interval.
	 */
	public void SlowDownSenderMultiCast() {
        mMultiCastServerSite.setCastingInterval( 20 );
    }

	public void SpeedUpSenderMultiCast() {
        mMultiCastServerSite.setCastingInterval( 8 );
    }

	public void setDelegate(SenderDelegate delegate) {
        mSenderDelegate = delegate;
    }

    public static CastLinkerSocketSender getInstance() {
        return mSingleInstance;
    }

	/**
	 * Every routed message starts with its pair id in the first four characters, so only
	 * four-character ids are accepted. Registering an id again keeps its place in mPairIdList and
	 * swaps the listener.
	 */
	public void RegisterSender( String pair_id, FeedbackListener listener ) {
		if( pair_id.length() != 4 ) {
			Log.e(TAG, "listener ID should has make of 3 charactor.");
			return ;
		}

        if( mPairIdList.contains(pair_id) ) {
            Log.e(TAG, "RegisterSender(): detected same id, will replace the old one id=" + pair_id);
        } else {
            mPairIdList.add(pair_id);
        }

		mListeners.put(pair_id, listener);
        Log.i(TAG, "RegisterSender pair_id=" + pair_id);

        // A listener that joins a live connection is told at once; the status is checked again
        // inside the post because the link may drop before it runs.
        if( mConnectionStatus == STATUS_CONNECTED ) {
            mHandler.post(new Runnable() {
                public void run() {
                    if( mConnectionStatus == STATUS_CONNECTED ) {
                        mListeners.get(pair_id).onServerConnected(mConnectToken);
                    }
                }
            });
        }
	}

	/**
	 * The id leaves mPairIdList only when a listener was actually registered under it.
	 */
	public void UnregisterSender( String id ) {
		FeedbackListener removed_item = mListeners.remove(id);
        if( removed_item != null ) {
            mPairIdList.remove(id);
        }
	}

	/**
	 * Returns a listener that ignores every event, for callers that must register an id but need
	 * none of its callbacks.
	 */
	public FeedbackListener GetDummyFeedbackListener () {
		return new DummyFeedbackListener();
	}

	public String GetServerIp() {
		return mServerIp;
	}

    /**
     * Runs directly on the caller's thread, while StopDeviceDetecting posts it to mHandler.
     * Testers are only flagged to stop, so a probe already in flight finishes, but no further
     * ports are tried.
     */
    public void StopDeviceDetectingInternal() {
        mIpScanEnabled = false;
        mHandler.removeCallbacks(mStartIpScanForSearchTV);
        mNetworkDiscovery.stopDiscovering();

        // Keys are copied to an array first so the map can be updated while walking it.
        Object[] ip_list = mConnectTestingIp.keySet().toArray();
        for (int i = 0; i < ip_list.length; i++) {
            ConnectRecieverTester receiver_tester = mConnectTestingIp.get(ip_list[i]);
            if (receiver_tester != null) {
                receiver_tester.forceStopTesting();
                mConnectTestingIp.put((String) ip_list[i], null);
            }
        }
        // Clearing the NSD map ends every running report loop at its next check.
        mNsdDevicesList.clear();

        mMultiCastServerSite.stop();
        mMultiCastReceiverEnabled = false;

        mHandler.removeCallbacks(mMultiCastWatchDog);
    }

    /**
     * Frames and queues the message, then sends it if a socket exists; with no socket the message
     * stays in the queue only.
     */
    public void SendMsg( String pair_id, String msg ) {
        mMessageQueueLocker.lock();

        //message = length (4 hex chars) + index (3 hex chars, mMessageIndex % 2048) + pair_id + ":" + msg
        //the length counts everything after the length field
        mMessageIndex = (mMessageIndex+1)%2048;
        // Example: with mMessageIndex at 0, pair id "ABCD" and msg "hi", the body is "001ABCD:hi",
        // ten characters, so the frame is "000A001ABCD:hi".
        StringBuilder msg_data = new StringBuilder();
        msg_data.append(String.format("%03X", mMessageIndex));
        msg_data.append(pair_id);
        msg_data.append(":");
        msg_data.append(msg);

        int msg_len = msg_data.length();

        // The length field is four hex digits, so the body must stay under 65536 characters for a
        // four-digit reader such as AcceptMsg_toMain to parse it.
        msg_data.insert(0, String.format("%04X", msg_len) );

        String send_message = msg_data.toString();

        // The oldest message is dropped once more than 200 are queued, so at most the last 200 can
        // be resent.
        mMessageQueue.add(send_message);
        if( mMessageQueue.size() > 200 )
            mMessageQueue.removeFirst();

        mMessageQueueLocker.unlock();
        Log.i(TAG, "SendMsg msg=" + msg_data.toString());

		// The queue lock is released before this, so a socket write never holds the queue lock.
		mSocketClientLocker.lock();
		if(mSocketClient != null) {
            mSocketClient.sendMsg(send_message);
        }
        mSocketClientLocker.unlock();
	}

    /**
     * Starts a socket server whose port is announced in the multicast. A receiver that hears it
     * connects and sends JSON with name, ip and port, plus optional TvRev and uuid, which becomes
     * a found-device report.
     */
    private void StartReceiverIpGetter() {
        mReceiverIpGetter = SocketServer.newInstance(0, new SocketServer.ServerMsgListener() {
            @Override
            public void handlerHotMsg(int client_id, String hotMsg) {

                Log.i(TAG, "mReceiverIpGetter msg=" + hotMsg);

                // The server's own start-up notice arrives through the same callback and carries
                // no device data.
                if( hotMsg.equals(Global.INT_SERVER_SUCCESS) ) {
                    Log.i(TAG, "socket server init success");
                    return ;
                }

                JSONObject msg_json_obj;
                String tv_revision;
                try{
                    msg_json_obj = new JSONObject( hotMsg );

                    tv_revision = "0.0.0.0";
                } catch(JSONException e) {
                    Log.e(TAG, "ReceiverIpGetter:handlerHotMsg(): JSON whole error");
                    return ;
                }

                try {
                    tv_revision = msg_json_obj.getString("TvRev");
                } catch(JSONException e) {
                	Log.e(TAG, "ReceiverIpGetter:handlerHotMsg(): JSON needs revision info error");
                }

                String tv_uuid = "unknown";

                try {
                    tv_uuid = msg_json_obj.getString("uuid");
                } catch( JSONException e ) {
                    Log.e(TAG, "ReceiverIpGetter:handlerHotMsg(): JSON needs uuid info error");
                }

                try {
                    // name, ip and port are required; if any one is missing the report is dropped,
                    // after the optional fields have already been read.
                    SetReceiverIp_toMain(
                            msg_json_obj.getString("name"), msg_json_obj.getString("ip"), msg_json_obj.getInt("port"), tv_uuid, tv_revision
                    );
                } catch(JSONException e) {
                    Log.e(TAG, "ReceiverIpGetter:handlerHotMsg(): JSON error");
                }
            }

            @Override
            public void handlerErorMsg(String errorMsg) {
                Log.e(TAG, "ReceiverIpGetter:handlerErorMsg(): init failed errMsg=" + errorMsg);
            }

            @Override
            public void handlerClientOnline(int client_id, String ip_addr) {
                //not implemented
            }

            @Override
            public void handlerClientOffline(int client_id) {
                //not implemented
            }
        });
        mReceiverIpGetter.beginListen();
    }

    private class DummyFeedbackListener implements FeedbackListener {

		@Override
		public void handlerHotMsg( String hotMsg,int connect_token ) {
		}

		@Override
		public void onServerConnected(int connect_token) {
		}

		@Override
		public void onServerDisconnected(int connect_token) {
		}

	};

	/**
	 * The port travels in arg1 and the IP in the data Bundle; Msg_ConnectToReceiver reads them
	 * back the same way.
	 */
	private void ConnectToReceiver_toMain( String ip, int port ) {
		Message handler_msg = new Message();
		Bundle data_obj = new Bundle();

		handler_msg.what = MSG_ID_ConnectToReceiver;
		handler_msg.arg1 = port;

		data_obj.putString("IP", ip);

		handler_msg.setData(data_obj);
		mMainThreadHandler.sendMessage(handler_msg);
	}

	private void Disconnect_toMain() {
		Message handler_msg = new Message();
		handler_msg.what = MSG_ID_Disconnect;
		mMainThreadHandler.sendMessage(handler_msg);
	}

	/**
	 * arg1 is the connect token of the socket that raised the event; arg2 is 1 for connected and 0
	 * for dropped.
	 */
	private void SetConnectStatus_toMain( int listenerId, int connect ) {
		Message handler_msg = new Message();

		handler_msg.what = MSG_ID_SetConnectStatus;
		handler_msg.arg1 = listenerId;
		handler_msg.arg2 = connect;

		mMainThreadHandler.sendMessage(handler_msg);
	}

	/**
	 * Runs on the thread that delivers socket messages: it checks and strips the frame, records
	 * the receiver's index and passes the rest to the handler thread. Example: "000A001ABCD:hi"
	 * has length 14 and a declared body of 10, which matches; index "001" sets
	 * mReceiverMessageIndex to 1, and "ABCD:hi" is forwarded.
	 */
	private void AcceptMsg_toMain( int listenerId, String hotMsg ) {
		Message handler_msg = new Message();
		Bundle data_obj = new Bundle();

		Log.i(TAG, "AcceptMsg_toMain(): hotMsg=" + hotMsg);

        // Without a full length field nothing can be decoded, so the message is dropped.
        if( hotMsg.length() < 4 )
            return ;

        int message_len;
        try {
            message_len = Integer.valueOf(hotMsg.substring(0, 4), 16);
        } catch( Exception e ) {
            Log.e(TAG, "AcceptMsg_toMain(): message length decode error");
            return ;
        }

        // A frame whose declared length differs from what arrived is dropped whole, index
        // included.
        if( message_len+4 != hotMsg.length() ) {
            Log.e(TAG, "Msg_AcceptMsg(): message length error");
            return;
        }

        mMessageQueueLocker.lock();

        try {
            // An undecodable index leaves the previous value in place; the message itself is still
            // delivered.
            mReceiverMessageIndex = Integer.valueOf(hotMsg.substring(4, 7), 16);
        } catch( NumberFormatException e ) {
            Log.e(TAG, "AcceptMsg_toMain(): message index decode error");
        }

        mMessageQueueLocker.unlock();

        handler_msg.what = MSG_ID_AcceptMsg;
		handler_msg.arg1 = listenerId;

		data_obj.putString("HOTMSG", hotMsg.substring(7));
		handler_msg.setData(data_obj);

		mMainThreadHandler.sendMessage(handler_msg);
	}
	
	private void SetReceiverIp_toMain( String dev_name, String ip, int socket_port, String uuid, String tv_revision ) {
		Message handler_msg = new Message();
		Bundle data_obj = new Bundle();

		handler_msg.what = MSG_ID_SetReceiverIp;
		
		data_obj.putString("name", dev_name);
		data_obj.putString("ip", ip);
		data_obj.putInt("port", socket_port);
        data_obj.putString("uuid", uuid);
        data_obj.putString("TvRev", tv_revision);
		
		handler_msg.setData(data_obj);
		mMainThreadHandler.sendMessage(handler_msg);
	}
	
	/**
	 * Runs on the constructing thread's looper; ids not listed here are ignored.
	 */
	private void HandleMainThreadMessage( Message handler_msg ) {
		switch(handler_msg.what) {
		case MSG_ID_SetConnectStatus:
			Msg_SetConnectStatus(handler_msg);
			break;
			
		case MSG_ID_AcceptMsg:
			Msg_AcceptMsg(handler_msg);
			break;
		case MSG_ID_ConnectToReceiver:
			Msg_ConnectToReceiver(handler_msg);
			break;
		case MSG_ID_Disconnect:
			Msg_Disconnect(handler_msg);
			break;
		case MSG_ID_SetReceiverIp:
			Msg_SetReceiverIp(handler_msg);
			break;
		}
	}
	
	/**
	 * Only drop events (arg2 of 0) change state. A raw socket connect (1) is ignored, because
	 * CONNECTED is reached only when the receiver sends connect_accepted. Events with an old token
	 * are ignored too.
	 */
	private void Msg_SetConnectStatus( Message handler_msg ) {
		int connect_token = handler_msg.arg1;
		int is_connect = handler_msg.arg2;

        if( connect_token != mConnectToken ) {
            Log.w(TAG, "Msg_SetConnectStatus got expired socket connecting event...");
            return ;
        }

        if (is_connect == 0) {
            // A drop before acceptance is a failed first connect: the link is torn down and the
            // delegate told, with no per-listener events because listeners never saw a connect.
            if (mConnectionStatus == STATUS_CONNECTING) {
                Disconnect_inMain();
                mSenderDelegate.onConnectClosed();
            } else if (mConnectionStatus == STATUS_CONNECTED) {
                // A drop of a live link starts a reconnect 300 ms later, on the same token and
                // server, keeping the message queue so the part the receiver missed can be resent.
                mConnectionStatus = STATUS_CONNECTION_LOST;
                mReconnectTryCnt = 0;
                recycleOldSocketClient();
                mHandler.postDelayed(mReconnectProcess, 300);
            } else if (mConnectionStatus == STATUS_RECONNECTING) {
                // Each failed retry schedules another after 300 ms. After 30 retries, 31 attempts
                // counting the first, the link is closed and listeners get a disconnect event
                // carrying the token captured before Disconnect_inMain bumped it.
                mConnectionStatus = STATUS_RECONNECTING_FAIL;
                if (mReconnectTryCnt < 30) {
                    ++mReconnectTryCnt;
                    Log.i(TAG, "ludl_recon try reconnect cnt=" + mReconnectTryCnt);
                    recycleOldSocketClient();
                    mHandler.postDelayed(mReconnectProcess, 300);
                } else {
                    Log.i(TAG, "ludl_recon reconnect failed, do disconnection");
                    Disconnect_inMain();
                    dispatchDisconnectEvent(connect_token);
                }
            } else
                Log.e(TAG, "Msg_SetConnectStatus(0): unhandled status=" + mConnectionStatus);
        }
	}
	
	/**
	 * Delivered only for the current token; internal protocol messages are handled first, and
	 * anything left is routed by pair id.
	 */
	private void Msg_AcceptMsg( Message handler_msg ) {

		String hot_msg =  handler_msg.peekData().getString("HOTMSG");
		int connect_token = handler_msg.arg1;
		
		boolean be_handled = false;
		
		if(connect_token != mConnectToken) {
			Log.i(TAG, "Msg_AcceptMsg(): got expired connection message=" + hot_msg);
			return ;
		}

        be_handled = handleInternalMessage(hot_msg, connect_token);
        if( !be_handled )
            be_handled = dispatchAccepteMessage(hot_msg, connect_token);

        if( !be_handled )
            Log.e(TAG, "Msg_AcceptMsg(): found unhandled hot message");
	}

    /**
     * True after a fresh connect and false after a reconnect; decides whether the receiver is
     * asked to fire its online event again.
     */
    private boolean mIsNewConnection;

    /**
     * Returns true when the message was an internal one, even if the current status made it do
     * nothing, so it never reaches a pair-id listener. Messages are matched by prefix, except
     * force-disconnect and dropped-online-event, which must match exactly.
     */
    private boolean handleInternalMessage( String hotmsg, int connect_token ) {

        boolean finish_process;

        finish_process = true;
        if( hotmsg.indexOf(CastLinkerSocketReceiver.INTERNAL_MSG_CONN_REJECTED) == 0 ) {
            // The reason starts one character after the keyword, skipping a separator.
            String reject_reason = hotmsg.substring(CastLinkerSocketReceiver.INTERNAL_MSG_CONN_REJECTED.length() + 1);

            if( mConnectionStatus == STATUS_CONNECTING ) {
                mConnectionStatus = STATUS_CONNECTING_REJECT;
                mSenderDelegate.onConnectRejected(reject_reason);
                Disconnect_inMain();
            } else if (mConnectionStatus == STATUS_RECONNECTING) {
                Log.i(TAG, "ludl_recon rejected");
                mConnectionStatus = STATUS_RECONNECTING_REJECT;
                Disconnect_inMain();
                dispatchDisconnectEvent( connect_token );
            } else {
                Log.e(TAG, "handleInternalMessage(): on connect rejected unhandled status=" + mConnectionStatus);
            }
        } else if( hotmsg.indexOf(CastLinkerSocketReceiver.INTERNAL_MSG_CONN_ACCEPTED) == 0 ) {

            // First acceptance: announce this device's name and app version, then tell every
            // listener and the delegate that the link is up.
            if( mConnectionStatus == STATUS_CONNECTING ) {
                mIsNewConnection = true;
                mConnectionStatus = STATUS_CONNECTED;
                sendInternalMessage(INTERNAL_MSG_SENDER_DEVNAME + mDeviceName);
                String device_detail_info = null;
                try{
                    JSONObject device_detail_info_obj = new JSONObject();
                    device_detail_info_obj.put("phoneRevision", CurrentAppVersion.getVerName(mContext));
                    device_detail_info = device_detail_info_obj.toString();
                } catch (JSONException e) {
                    Log.e(TAG, "INTERNAL_MSG_CONN_ACCEPTED: JSON error");
                }
                if( device_detail_info != null )
                    sendInternalMessage(INTERNAL_MSG_SENDER_DEVINFO + ":" + device_detail_info);
                dispatchConnectedEvent(connect_token);

            } else if (mConnectionStatus == STATUS_RECONNECTING) {
                // Acceptance after a reconnect: report the last received index, announce the name
                // again, then resend what the receiver missed. Listeners get no new connected
                // event, since for them the link never closed.
                mIsNewConnection = false;
                mConnectionStatus = STATUS_CONNECTED;
                sendInternalMessage(INTERNAL_MSG_SENDER_RECEIVED_MSG_INDEX + mReceiverMessageIndex);
                sendInternalMessage(INTERNAL_MSG_SENDER_DEVNAME + mDeviceName);

                mMessageQueueLocker.lock();

                int received_index = -1;
                int re_send_cnt = 0;
                try {
                    // The receiver's last received index follows the keyword in decimal, so
                    // "connect_accepted7" gives 7; an undecodable value leaves -1, and nothing is
                    // resent.
                    received_index = Integer.parseInt( hotmsg.substring("connect_accepted".length()) );
                } catch( NumberFormatException e ) {
                    Log.e(TAG, "handleInternalMessage(): received message index decode error");
                }
                // The two internal messages just queued must not count as missed, so they are left
                // out of both the index arithmetic and the queue range.
                int sent_msg_in_this_func = 2;//the two messages sent just above
                if( received_index < 0 || received_index >= 2048 ) {
                    Log.e(TAG, "handleInternalMessage(): received message index is out of range, received_index=" + received_index);
                } else {
                    // Indices wrap at 2048. Example: mMessageIndex 12 and received 7 give 12-2-7 =
                    // 3 to resend; mMessageIndex 3 and received 2040 give 3-2+2048-2040 = 9.
                    if( mMessageIndex - sent_msg_in_this_func < received_index )
                        re_send_cnt = mMessageIndex - sent_msg_in_this_func + 2048 - received_index;
                    else
                        re_send_cnt = mMessageIndex - sent_msg_in_this_func - received_index;

                    // Resends only when every missed message is still queued. Example: with 12
                    // queued and 3 to resend, the loop walks positions 7, 8 and 9, just before the
                    // two fresh messages.
                    if( re_send_cnt < mMessageQueue.size() - sent_msg_in_this_func ) {
                        for (int i = Math.max(0, mMessageQueue.size() - sent_msg_in_this_func - re_send_cnt); i < mMessageQueue.size() - sent_msg_in_this_func; i++) {
                            Log.i(TAG, "ludl_recon resend msg=" + mMessageQueue.get(i));
                            mSocketClient.sendMsg(mMessageQueue.get(i));
                        }
                    } else {
                        Log.e(TAG, "handleInternalMessage(): unsended message is out of range, no_send_cnt=" + re_send_cnt);
                    }
                }


                Log.i(TAG, "ludl_recon handleInternalMessage(): re_send_cnt=" + re_send_cnt + " mMessageIndex=" + mMessageIndex + " received_index=" + received_index);

                mMessageQueueLocker.unlock();

            } else
                Log.e(TAG, "handleInternalMessage(): on connect accepted unhandled status=" + mConnectionStatus);

            // Requested after every acceptance, whatever the status; the answer comes back as a
            // report-device-info message.
            sendInternalMessage(INTERNAL_MSG_GET_DEVICE_INFO);
        } else if( hotmsg.indexOf(CastLinkerSocketReceiver.INTERNAL_MSG_SERVICE_CLIENT_ONLINE ) == 0 ) {

            // Skips one separator character after the keyword.
            String online_client_pair_id = hotmsg.substring( CastLinkerSocketReceiver.INTERNAL_MSG_SERVICE_CLIENT_ONLINE.length() + 1 );
            onServiceClientOnline( online_client_pair_id );
        } else if( hotmsg.equals(CastLinkerSocketReceiver.INTERNAL_MSG_SERVICE_FORCE_DISCONN) ) {

            Log.i(TAG, "ludl_recon INTERNAL_MSG_SERVICE_FORCE_DISCONN happend");

            // The receiver ended the session, so the link is torn down without a reconnect and
            // everyone is told.
            Disconnect_inMain();
            dispatchDisconnectEvent(connect_token);
        } else if( hotmsg.equals( CastLinkerSocketReceiver.INTERNAL_MSG_ON_TV_DROPPED_ONLINE_EVENT) ) {

            // Only a freshly connected sender asks the receiver to fire its online event.
            if( mIsNewConnection) {
                sendInternalMessage(INTERNAL_MSG_SENDER_FIRE_ONLINE_EVENT);
            }
        } else if( hotmsg.indexOf( CastLinkerSocketReceiver.INTERNAL_MSG_REPORT_DEVINFO ) == 0 ) {
            // The receiver's own device info arrives as JSON after a separator; all five fields
            // are required for a report.
            String report_device_info = hotmsg.substring( CastLinkerSocketReceiver.INTERNAL_MSG_REPORT_DEVINFO.length() + 1 );
            try{
                JSONObject device_info_json_obj = new JSONObject( report_device_info );
                if( mSenderDelegate != null ) {
                    Bundle tv_device_info = new Bundle();

                    tv_device_info.putString("TvDeviceName", device_info_json_obj.getString("name"));
                    tv_device_info.putString("FromIp", device_info_json_obj.getString("ip"));
                    tv_device_info.putInt("TvSocketPort", device_info_json_obj.getInt("port"));
                    tv_device_info.putString("TvUuid", device_info_json_obj.getString("uuid"));
                    tv_device_info.putString("Revisions", getRevisionInfo(device_info_json_obj.getString("TvRev")));

                    mSenderDelegate.onFoundDevice(tv_device_info);
                }
            } catch ( JSONException e ) {
                Log.e(TAG, "INTERNAL_MSG_REPORT_DEVINFO: JSON error");
            }
        } else
            finish_process = false;

        return finish_process;
    }

    /**
     * Routes "PPPP:body" to the listener registered for the four-character id PPPP; the character
     * at position 4 is taken as the separator without a check. For example, "ABCD:hi" gives id
     * "ABCD" and body "hi". Returns false for shorter messages or an unknown id.
     */
    private boolean dispatchAccepteMessage( String hotmsg, int connect_token ) {

        boolean be_handled = false;

        if(hotmsg.length() < 5) {
            Log.e(TAG, "No pair id found hotmsg=" + hotmsg);
            return be_handled;
        }

        String pair_id = hotmsg.substring(0, 4);
        String msg = hotmsg.substring(5);

        Log.i(TAG, "pair_id=" + pair_id + " msg=" + msg + " connect_token=" +connect_token ) ;
        if( mListeners.containsKey(pair_id) ) {
            mListeners.get( pair_id ).handlerHotMsg( msg, connect_token );
            be_handled = true;
        }

        return be_handled;
    }
	
	/**
	 * Any open or half-open link is torn down first. The token is then bumped again, so no event
	 * from the old socket can match the new listener.
	 */
	private void Msg_ConnectToReceiver( Message handler_msg ) {
		Bundle data_obj = handler_msg.peekData();
		
		if(data_obj == null) {
			Log.e(TAG, "failed parse message");
			return ;
		}
		
		mServerIp = data_obj.getString("IP");
		mServerPort = handler_msg.arg1;

        Log.i(TAG, "contentToReceiver ip=" + mServerIp + " port=" + mServerPort);
		
		if(mSocketClient != null || mConnectionStatus != STATUS_NO_CONNECTION) {
			Log.e(TAG, "Msg_ConnectToReceiver(): previous connection is alive before new connecting");
			Disconnect_inMain();
		}
		
	    ++mConnectToken;
		Log.i(TAG, "contentToReceiver token=" + mConnectToken);
		issueConnecting();
	}
	
	/**
	 * Does nothing when no connection exists. The token is captured first because
	 * Disconnect_inMain bumps it, and listeners must be told about the connection that closed. The
	 * 300 ms sleep blocks the handler thread to give the manual-disconnect notice time to go out
	 * before the socket is recycled.
	 */
	private void Msg_Disconnect( Message handler_msg ) {
        Log.i(TAG, "ludl_recon Msg_Disconnect");
		if( mConnectionStatus != STATUS_NO_CONNECTION ) {
			int connect_token = mConnectToken;
			
			sendInternalMessage(INTERNAL_MSG_SENDER_MANUAL_DISCONNECT);
			SystemClock.sleep(300);
			
			Disconnect_inMain();
			dispatchDisconnectEvent( connect_token );
		}
	}
	
	/**
	 * Tears down everything tied to a connection: the pending reconnect, the socket and its
	 * listener, the resend queue and both indices. The token bump makes any event from the old
	 * socket that is still queued stale. With no socket and a status of NO_CONNECTION, it only
	 * cancels the reconnect.
	 */
	private void Disconnect_inMain() {
        mHandler.removeCallbacks(mReconnectProcess);

		if( mSocketClient != null || mConnectionStatus != STATUS_NO_CONNECTION ) {
			if( mSocketClient != null )
				recycleOldSocketClient();

            mMessageQueueLocker.lock();
			mMessageIndex = 0;
			mReceiverMessageIndex = 0;
            mMessageQueue.clear();
            mMessageQueueLocker.unlock();

			++mConnectToken;
			mConnectionStatus = STATUS_NO_CONNECTION;
		}
	}
	
	/**
	 * Runs on the handler thread for reports from the IP getter; without a delegate the report is
	 * dropped.
	 */
	private void Msg_SetReceiverIp( Message handler_msg ) {
		Bundle data_obj = handler_msg.peekData();

        if( mSenderDelegate != null ) {
            StringBuilder PrivateInfoForChannelOccupiedOnly = new StringBuilder();
            String tv_revision = data_obj.getString("TvRev");
            Bundle tv_device_info = new Bundle();

            tv_device_info.putString("TvDeviceName", data_obj.getString("name"));
            tv_device_info.putString("FromIp", data_obj.getString("ip"));
            tv_device_info.putInt("TvSocketPort", data_obj.getInt("port"));
            tv_device_info.putString("TvUuid", data_obj.getString("uuid"));
            tv_device_info.putString("Revisions", getRevisionInfo(tv_revision));
            mSenderDelegate.onFoundDevice(tv_device_info);
        }
    }

    /**
     * Logs only; the online notice changes no state.
     */
    private void onServiceClientOnline( String pair_id ) {
        Log.i(TAG, "onServiceClientOnline(): unhandled service client online message pair_id=" + pair_id);
    }
	
	/**
	 * Uses the same framing as SendMsg but without a pair id, which is how the receiver tells it
	 * apart from routed messages. It shares the index sequence and the queue, so internal messages
	 * are resent too.
	 */
	private void sendInternalMessage( String message_to_server ) {
        mMessageQueueLocker.lock();

        mMessageIndex = (mMessageIndex+1)%2048;
        StringBuilder msg_data = new StringBuilder();
        msg_data.append(String.format("%03X", mMessageIndex));
        msg_data.append(message_to_server);

        int msg_len = msg_data.length();
        msg_data.insert(0, String.format("%04X", msg_len) );

        String send_message = msg_data.toString();

        mMessageQueue.add(send_message);
        if( mMessageQueue.size() > 200 )
            mMessageQueue.removeFirst();

        mMessageQueueLocker.unlock();

		if(mSocketClient != null)
			mSocketClient.sendMsg(send_message);
		else
			Log.d(TAG, "sendInternalMessage(): no connection, now status=" + mConnectionStatus);
	}
	
	/**
	 * Opens a socket to mServerIp:mServerPort with a listener bound to the current token. It
	 * serves both the first connect and every reconnect attempt, and the status tells them apart.
	 */
	private void issueConnecting() {
		SenderMsgListener socket_listener = new SenderMsgListener(mConnectToken);
		mSocketClient = SocketClient.newInstance(mServerIp, mServerPort, socket_listener);

		mSocketClient.connectServer();
		
		// CONNECTION_LOST marks the first retry and RECONNECTING_FAIL each later one; both become
		// RECONNECTING, so the next drop or acceptance is handled as a reconnect.
		if( mConnectionStatus == STATUS_NO_CONNECTION )
			mConnectionStatus = STATUS_CONNECTING;
		else if (mConnectionStatus == STATUS_CONNECTION_LOST || mConnectionStatus == STATUS_RECONNECTING_FAIL )
			mConnectionStatus = STATUS_RECONNECTING;
		else
			Log.e(TAG, "issueConnecting(): unhandled status=" + mConnectionStatus);
	}
	
	/**
	 * The listener's token is invalidated before the socket is stopped, so any event the old
	 * socket still raises carries -100 and fails the token check.
	 */
	private void recycleOldSocketClient() {
		if( mSocketClient == null ) {
			Log.e(TAG, "clearOldSocketClient(): nothing to recycle");
			return ;
		}
		
		mSocketClientLocker.lock();
		SenderMsgListener socket_listener = (SenderMsgListener)mSocketClient.getMsgListener();
		socket_listener.recycle();
		
		mSocketClient.stopAcceptMessage();
		mSocketClient.clearClient();
		mSocketClient = null;
		mSocketClientLocker.unlock();
	}
	
	/**
	 * Listeners are told first, in registration order, then the delegate; the delegate is called
	 * without a check, so it must be set by then.
	 */
	private void dispatchConnectedEvent( int connect_token ) {
        Log.i(TAG, "ludl_recon dispatchConnectedEvent");
		for(int index = 0; index < mPairIdList.size(); ++index ) {
			String pair_id = mPairIdList.get(index);
			mListeners.get(pair_id).onServerConnected(connect_token);
		}

        mSenderDelegate.onConnectSuccess();
	}
	
	/**
	 * The delegate is told first, then the listeners, in registration order.
	 */
	private void dispatchDisconnectEvent( int connect_token ) {
        Log.i(TAG, "ludl_recon dispatchDisconnectEvent");

        mSenderDelegate.onConnectClosed();

		for(int index = 0; index < mPairIdList.size(); ++index ) {
			String pair_id = mPairIdList.get(index);
			mListeners.get(pair_id).onServerDisconnected(connect_token);
		}
	}

	/**
	 * Runs on mHandler; Disconnect_inMain cancels a pending run.
	 */
	private Runnable mReconnectProcess = new Runnable() {
		public void run() {
			issueConnecting();
		}
	};

    /**
     * Probes one IP against the port list, one port at a time, until a receiver answers with its
     * info. The probes of all testers are spread over four shared handler threads.
     */
    private static class ConnectRecieverTester {

        List<Integer> mPortList = null;
        /**
         * Starts at -1 so the first testNextPort probes index 0.
         */
        int mPortListIndex = -1;
        ConnectTestSenderMsgListener mConnectTestSenderMsgListener = null;
        String mIpAddr = null;
        SocketClient mTestSocketClient = null;
        private int mThreadIndex = 0;
        private boolean mUnderTesting = false;
        private CastLinkerSocketSender mSender = null;

        public static final int TESTER_THREAD_COUNT = 4;


        /**
         * Static and created once for the whole process; shared by all testers and never quit
         * here.
         */
        private static HandlerThread[] mTesterThread = new HandlerThread[TESTER_THREAD_COUNT];
        private static Handler[] mTesterThreadHandlers = new Handler[TESTER_THREAD_COUNT];
        public static int mCurrentThreadIndex = 0;
        private static boolean mTesterThreadsInited = false;

        public ConnectRecieverTester(String ip_addr, List<Integer> port_list, CastLinkerSocketSender sender) {
            mPortList = port_list;
            mIpAddr = ip_addr;
            mSender = sender;
        }

        public void startTesting() {
            initTesterThreads();
            // Round-robin: the first tester uses thread 0, and the fifth wraps back to 0.
            mThreadIndex = mCurrentThreadIndex;
            mCurrentThreadIndex = (mCurrentThreadIndex+1)%TESTER_THREAD_COUNT;
            mUnderTesting = true;
            testNextPort();
        }

        /**
         * Only stops further ports; a probe in flight still reports its result.
         */
        public void forceStopTesting() {
            mUnderTesting = false;
        }

        private void initTesterThreads() {
            if( !mTesterThreadsInited ) {
                for (int i = 0; i < TESTER_THREAD_COUNT; i++) {
                    mTesterThread[i] = new HandlerThread("socket_server_send_msg");
                    mTesterThread[i].start();
                    mTesterThreadHandlers[i] = new Handler(mTesterThread[i].getLooper());
                }
                mTesterThreadsInited = true;
            }
        }

		/**
		 * Runs once per port; after the last port it returns without reporting anything.
		 */
		private void testNextPort() {
			if( !mUnderTesting )
				return ;

            ++mPortListIndex;

            if( mPortListIndex >= mPortList.size() )
                return ;

            // The result callback runs on this tester's handler thread. A failure moves on to the
            // next port; a success ends the walk and posts the report to the sender's handler.
            ConnectTestSenderMsgListener message_listener = new ConnectTestSenderMsgListener(
                    new ConnectTestSenderMsgListener.ConnectTestResultListener() {

                        @Override
                        public void OnTestFinish(boolean is_service_available, String receiver_info_json_str) {
                            // The probe socket is closed before the next step, so each tester
                            // holds at most one open probe.
                            mTestSocketClient.clearClient();
                            mTestSocketClient = null;

                            Log.i(TAG, "IPSCAN test result ip=" + mIpAddr + " port=" + mPortList.get(mPortListIndex).intValue() + " result="+is_service_available);

                            if( is_service_available ) {
                                mSender.mHandler.post(new Runnable() {
                                    public void run() {
                                        addDeviceToList(receiver_info_json_str);
                                    }
                                });
                            } else {
                                testNextPort();
                            }

                        }
                    }, mTesterThreadHandlers[mThreadIndex]);

            mTestSocketClient = SocketClient.newInstance( mIpAddr, mPortList.get(mPortListIndex).intValue(), message_listener );
            mTestSocketClient.connectServer();

            Log.i(TAG, "IPSCAN test ip=" + mIpAddr + " port=" + mPortList.get(mPortListIndex).intValue());
		}

        private void addDeviceToList(String receiver_info_json_str) {
            if( mSender == null || mSender.mSenderDelegate == null ) {
                Log.e(TAG, "addDeviceToList(): NOT Sender delegate set");
                return;
            }

            try {
                Bundle tv_device_info = new Bundle();

                Log.d(TAG, "ConnectRecieverTester:addDeviceToList deviceinfo=" + receiver_info_json_str);

                JSONObject receiver_info_json = new JSONObject(receiver_info_json_str);
                StringBuilder PrivateInfoForChannelOccupiedOnly = new StringBuilder();

                tv_device_info.putString("TvDeviceName", receiver_info_json.getString("name"));
                // The IP comes from the scan, not from the JSON, so the address that answered is
                // the one reported.
                tv_device_info.putString("FromIp", mIpAddr);
                tv_device_info.putInt("TvSocketPort", receiver_info_json.getInt("port"));
                tv_device_info.putString("TvUuid", receiver_info_json.getString("uuid"));

                tv_device_info.putString("Revisions", mSender.getRevisionInfo(receiver_info_json.getString("TvRev")));

                mSender.mSenderDelegate.onFoundDevice(tv_device_info);
            } catch (JSONException e) {
                Log.e(TAG, "ConnectRecieverTester.addDeviceToList(): JSON error");
            }
        }

        /**
         * Turns one probe socket into a single yes-or-no answer: a receiver-info message means
         * yes, while a stop, an error, any other message or 2 s of silence means no.
         */
        private static class ConnectTestSenderMsgListener implements SocketClient.ClientMsgListener {

            public interface ConnectTestResultListener {
                void OnTestFinish(boolean is_result, String device_info_json);
            }

            private ConnectTestResultListener mConnectTestResultListener = null;
            /**
             * Set only on the tester thread, so the first of several competing outcomes wins and
             * later ones are discarded.
             */
            private boolean mIsResultSent = false;
            Handler mTesterThreadHandler = null;

            public ConnectTestSenderMsgListener(ConnectTestResultListener result_listener, Handler tester_handler) {
                mConnectTestResultListener = result_listener;
                mTesterThreadHandler = tester_handler;
                if (mConnectTestResultListener == null)
                    Log.e(TAG, "ConnectTestSenderMsgListener(): result_listener is null");
                // The timeout starts when the listener is built, just before the socket connects.
                mTesterThreadHandler.postDelayed(mWaitDeviceInfoTimeout, 2000);
            }

            @Override
            public void handlerHotMsg(String hotMsg, SocketClient client_self) {
                if (hotMsg == Global.INT_CLIENT_SUCCESS) {
                    Log.i(TAG, "ConnectTestSenderMsgListener init success");
                } else if (hotMsg == Global.CLIENT_CONN_STOP) {
                    reportResult(false, null);
                    Log.i(TAG, "ConnectTestSenderMsgListener stopped");
                } else if (hotMsg.indexOf("IPAddress:") == 0) {
                    Log.i(TAG, "ConnectTestSenderMsgListener " + hotMsg);
                } else
                    onInternalMessage(hotMsg);
            }

            @Override
            public void handlerErorMsg(String errorMsg) {
                Log.e(TAG, "contentToReceiver failed errMsg=" + errorMsg);
                reportResult(false, null);
            }

            /**
             * Cancels the timeout and posts the outcome to the tester thread, where mIsResultSent
             * lets only the first one through.
             */
            private void reportResult(final boolean result, final String device_info_json) {

                mTesterThreadHandler.removeCallbacks(mWaitDeviceInfoTimeout);

                mTesterThreadHandler.post(new Runnable() {

                    public void run() {
                        if (!mIsResultSent) {
                            mIsResultSent = true;
                            mConnectTestResultListener.OnTestFinish(result, device_info_json);
                        }
                    }
                });
            }

            private Runnable mWaitDeviceInfoTimeout = new Runnable() {
                public void run() {
                    Log.i(TAG, "ConnectTestSenderMsgListener connect time out");
                    reportResult(false, null);
                }
            };

            private void onInternalMessage(String hot_msg) {

                Log.i(TAG, "ConnectTestSenderMsgListener onInternalMessage message=" + hot_msg);

                // The receiver info follows the keyword and one separator character.
                if (hot_msg.indexOf(CastLinkerSocketReceiver.CONNECT_TEST_MSG_REPORT_RECEIVER_INFO) == 0)
                    reportResult(true, hot_msg.substring(CastLinkerSocketReceiver.CONNECT_TEST_MSG_REPORT_RECEIVER_INFO.length() + 1));
                else
                    reportResult(false, null);
            }
        }
    }

    /**
     * Feeds one connection's socket events into the handler, tagged with the token the listener
     * was created with.
     */
    private class SenderMsgListener implements SocketClient.ClientMsgListener {
        private int mPrivateConnectToken;

        public SenderMsgListener( int connect_token ){
            mPrivateConnectToken = connect_token;
        }

        /**
         * Connect-success and stop signals become status events, "IPAddress:" notices are only
         * logged, and anything else is treated as a framed message.
         */
        @Override
        public void handlerHotMsg( String hotMsg, SocketClient client_self ) {
            if(hotMsg == Global.INT_CLIENT_SUCCESS) {
                SetConnectStatus_toMain(mPrivateConnectToken, 1);
                Log.i(TAG, "contentToReceiver init success");
            } else if( hotMsg == Global.CLIENT_CONN_STOP )  {
                SetConnectStatus_toMain( mPrivateConnectToken, 0 );
                Log.i(TAG, "contentToReceiver stopped");

                Log.i(TAG, "ludl_recon contentToReceiver stopped");
            } else if( hotMsg.indexOf("IPAddress:") == 0 ) {
                Log.i(TAG, "contentToReceiver " + hotMsg);
            } else
                AcceptMsg_toMain(mPrivateConnectToken, hotMsg);
        }

        /**
         * An error counts as a drop. It also removes the server's IP from the NSD list, which ends
         * that IP's repeated NSD reports.
         */
        @Override
        public void handlerErorMsg( String errorMsg ) {
            Log.e(TAG, "contentToReceiver failed errMsg=" + errorMsg);
            SetConnectStatus_toMain(mPrivateConnectToken, 0);

            if( mNsdDevicesList.containsKey(mServerIp) ) {
                mNsdDevicesList.remove(mServerIp);
            }
        }

        /**
         * -100 matches no token this class hands out, since tokens start at 1 and count up.
         */
        public void recycle() {
            mPrivateConnectToken = -100;
        }
    }

    /**
     * Runs every 10 s while receiver casts are enabled: if the listener is running but this
     * sender's own cast has not been heard for over 15 s, both multicast sites are restarted. It
     * posts itself again every time, and only removeCallbacks stops it.
     */
    private Runnable mMultiCastWatchDog = new Runnable() {
        public void run() {
            if( mMultiCastReceiverEnabled && mMultiCastClientSite.isRunning() && (
                System.currentTimeMillis() - mLastSelfMultiCastTimeStamp > 15000 )
            ) {
                Log.w(TAG, "mMultiCastWatchDog: restart multi caster");
                mMultiCastServerSite.restart();
                mMultiCastClientSite.restart();
            }
            mHandler.postDelayed(mMultiCastWatchDog, 10000);
        }
    };

    /**
     * Maps an IP to its NSD service name; while the entry exists, that IP's report loop keeps
     * running.
     */
    private Map<String, String> mNsdDevicesList = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Polls every second until the port list is ready and a delegate is set, then starts the
     * network scan; the leading removeCallbacks keeps only one copy pending.
     */
    private Runnable mStartIpScanForSearchTV = new Runnable() {
        public void run() {
            mHandler.removeCallbacks(mStartIpScanForSearchTV);
            if( mReceiverPortListReady && mSenderDelegate != null ) {
                mIpScanEnabled = true;
                mNetworkDiscovery.startDiscovering();
            } else
                mHandler.postDelayed(mStartIpScanForSearchTV, 1000);
        }
    };

    private void loopReportNsdDevice( final String from_ip, final String service_name_string ) {

        // The name sits between the receiver keyword plus one separator and the end code; for
        // example, "ReceiverSite_Den[END]" gives "Den".
        final String tv_device_name = service_name_string.substring(CastLinkerSocketReceiver.MULTI_CAST_KEYWORD.length()+1, service_name_string.indexOf("[END]"));

        // NSD reports carry only the name and the address; port, uuid and revisions are absent.
        final Bundle tv_device_info = new Bundle();
        tv_device_info.putString("TvDeviceName", tv_device_name);
        tv_device_info.putString("FromIp", from_ip);

        new Thread(new Runnable() {
            public void run() {
                // Each pass reports once and sleeps 5 s; the loop ends when the IP is removed or
                // maps to a different name. The map is synchronized, so a removal made on another
                // thread is seen here.
                while( mNsdDevicesList.containsKey(from_ip) && mNsdDevicesList.get(from_ip).equals(service_name_string) ) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (mSenderDelegate != null)
                                mSenderDelegate.onFoundDevice(tv_device_info);
                        }
                    });
                    //repeat the report while the service is still listed
                    SystemClock.sleep(5000);
                }
            }
        }).start();
    }

    /**
     * Pairs the receiver's revision with this app's version as JSON under the keys tv_revision and
     * phone_revision, falling back to "{}".
     */
    private String getRevisionInfo( String tv_revision ) {
        String revision_string;
        String phone_revision = CurrentAppVersion.getVerName(mContext);

        try {
            JSONObject revsion_json = new JSONObject();
            revsion_json.put("tv_revision", tv_revision);
            revsion_json.put("phone_revision", phone_revision);

            revision_string = revsion_json.toString();
        } catch( JSONException e ) {
            Log.e(TAG, "getRevisionInfo(): JSON error");
            revision_string = "{}";
        }

        return revision_string;
    }

    /**
     * Prefixes and keywords of messages the receiver side sends, matched here against incoming
     * text.
     */
    private static class CastLinkerSocketReceiver {
        public static final String INTERNAL_MSG_CONN_REJECTED = "connect_rejected";
        public static final String INTERNAL_MSG_CONN_ACCEPTED = "connect_accepted";
        public static final String INTERNAL_MSG_SERVICE_CLIENT_ONLINE = "service_client_online";
        public static final String INTERNAL_MSG_SERVICE_FORCE_DISCONN = "for_disconnect";
        public static final String INTERNAL_MSG_ON_TV_DROPPED_ONLINE_EVENT = "dropped_online_event";
        public static final String INTERNAL_MSG_REPORT_DEVINFO = "QRcv_reportDeviceInfo";

        public final static String MULTI_CAST_KEYWORD = "ReceiverSite";
        public static final String NSD_NAME_END_CODE = "[END]";

        public static final String CONNECT_TEST_MSG_REPORT_RECEIVER_INFO = "QRcv_ReportInfo";
    }

	/**
	 * Callbacks into the app; onFoundDevice may be called repeatedly for the same device, for
	 * example every 5 s for NSD finds.
	 */
	public interface SenderDelegate {
		void onFoundDevice(Bundle tv_info);
        void onConnectSuccess();
		void onConnectClosed();
		void onConnectRejected(String reason);
	}
}
