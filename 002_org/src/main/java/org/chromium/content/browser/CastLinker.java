/*
 * Pairs a phone and a display box over Wi-Fi. Native code and page JavaScript call in, and Wi-Fi
 * and network callbacks come back. In mode 1 (phone), it scans for access points, joins the box's
 * hotspot and opens a socket client there. It sends the phone's saved network name, password and
 * key type, then rejoins that network once the socket stops. In mode 0 (box), it starts a hotspot
 * named after the native device name with a socket server. When credentials arrive, it closes the
 * hotspot and joins that network. mTargetSSID ties each connect request to the result callback
 * that must accept it.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.util.Log;

import cn.seldanix.process_utils.wifi_hotpot.Global;
import cn.seldanix.process_utils.wifi_hotpot.SocketClient;
import cn.seldanix.process_utils.wifi_hotpot.SocketServer;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;
import org.chromium.content.browser.wifi_hotpot.WifiHotManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with WifiHotManager and NetworkStateBroadCast as their callback target, so Wi-Fi
 * scan, connect and network-state events arrive through the overridden methods below.
 */
@JNINamespace("content")
public class CastLinker implements WifiHotManager.WifiBroadCastOperations,NetworkStateBroadCast.NetworkStateBroadCastOperations{

    private static final String TAG ="CastLinker";
    private Context  mContext = null;
    /**
     * Set only by the two JavaScript notify methods, so isTVConnected reports the page's last
     * report and is false until the first one.
     */
    private boolean  m_IstvConnected = false;
    /**
     * Stamped with the wall-clock time on every setMode call; 0 before the first one.
     */
    private long     mStartUpTime = 0;

    private WifiHotManager mWifiHotManager = null;
    private ConnectivityManager  mConnManager = null;
    private NetworkStateBroadCast mNetworkStateBroadCast = null;
    /**
     * Latest scan list kept while scan updates are wanted; sendLocalWifiPassToAp hands it to
     * connectToHotpot to locate the chosen hotspot.
     */
    private List<ScanResult> mApList = null;

    /**
     * Phone-side network credentials recorded by sendLocalWifiPassToAp; sent to the box over the
     * socket and used afterwards to rejoin that network.
     */
    private String mLocalSSID = null;
    private String mLocalPasswd = null;
    private String mLocalKeyMgmt = null;
    /**
     * Hotspot name taken from the native device name in enableApMode and reused to restart the
     * hotspot when a connect attempt fails in mode 0.
     */
    private String mLocalApSSID = null;
    /**
     * The only SSID whose successful connect result is acted on; it is reassigned before each
     * connect or reconnect request so results for any other network are ignored.
     */
    private String mTargetSSID = null;
    private String mTargetApSSID = null;

    /**
     * True between startScanAp and stopScanAp; scan results arriving while it is false are dropped
     * without notifying native.
     */
    private boolean mNotifyApListUpdate = false;
    private boolean mEnableApMode = false;
    /**
     * Stays -1 until native calls setMode, and while it does, onWifiConResultUpdate takes neither
     * mode branch.
     */
    private int  mMode = -1;

    private SocketServer mSocketServer = null;
    private SocketClient mSocketClient = null;

    /**
     * Parameters stored through setOperationParams and used when WifiHotManager later asks for a
     * CONNECT operation.
     */
    private String mOpSSID = null;
    private String mOpPasswd = null;
    private String mOpKeyMgmt = null;
    private String mOldSSID = null;

    /**
     * Default identifier returned to native through getDeviceId.
     */
    private String mDeviceId = "00000";
    private String mDeviceName = "UNKNOWN";

    /**
     * Replaced as a whole by transmitConfiguration and read by getJsConnPort; both hold the lock
     * below so a read never sees the field mid-replacement.
     */
    private JSONObject mCLevelConfiguration = null;
    private ReentrantLock mCLevelConfigurationLock = new ReentrantLock();

    private boolean mIsNativeReady = false;

    public CastLinker(Context ctx){

        Log.i(TAG, "in CastLinker");

        mContext = ctx;
        mWifiHotManager = WifiHotManager.getInstance(mContext,this);
        mConnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNotifyApListUpdate = false;
        mEnableApMode = false;
        mMode = -1; // mode not set yet
        // Hands this instance to native code, which afterwards drives it through the
        // @CalledByNative methods; every field it may need is assigned above.
        nativeInit(this);
        Log.i(TAG, "out CastLinker");
    }

    @JavascriptInterface
    public String testCallFromJs(){
        String test_return = "Return from testCallFromJs() of Java";
        Log.i(TAG, "enter testCallfromjs");
        return test_return;
    }

    @JavascriptInterface
    public String notifyTVConnected(){
        // Called from page JavaScript; the returned "done" is only an acknowledgement for the
        // script.
        Log.i(TAG,"enter notifyConnected");
        m_IstvConnected = true;
        return "done";
    }

    @JavascriptInterface
    public String notifyTVDisconnected(){
        Log.i(TAG, "enter notifyDisconnected");
        m_IstvConnected = false;
        return "done";
    }

    @JavascriptInterface
    public String getLocalWifiInfo_JS(){
        // Gives the page the same JSON that native code receives from getLocalWifiInfo.
        return CollectLocalWifiInfo();
    }

    public void setDeviceName(String device_name){
        mDeviceName = device_name;
    }

    public boolean isTVConnected(){
        Log.i(TAG, "enter isTVConnected");
        return m_IstvConnected;
    }

    @Override
    public void onNetworkConnectChanged(boolean is_connected, int conn_type) {
        // A reconnect is reported to native first, then every state change, connected or not, is
        // reported as a Wi-Fi change.
        if (is_connected) {
            Log.i(TAG, "wifi/eth network reconnected");
            nativeNotifyNetworkReconnected();
        }
        nativeNotifyWifiChanged();
    }

    @Override
    public void onWifiScanResultUpdate(List<ScanResult> wifiList) {
        Log.i(TAG, "into onWifiScanResultUpdate");

        // Only results requested through startScanAp are forwarded.
        if(mNotifyApListUpdate){
            mApList = wifiList;

            // results received, stop listening for scan broadcasts
            mWifiHotManager.unRegisterWifiScanBroadCast();

            StringBuilder ap_list_json = new StringBuilder();
            ap_list_json.append("[");

            // send only SSIDs beginning with "FCR" to javascript
            int ap_list_num = 0;
            // The scan broadcast is unregistered after the first delivery, so each startScanAp
            // produces one AP list for native.
            for(int i=0; i<wifiList.size(); i++){
                // indexOf(...)==0 keeps only SSIDs that start with the prefix.
                if(wifiList.get(i).SSID.indexOf("FCR")==0){
                    // The separator goes before every entry except the first, so the array stays
                    // valid with zero, one or many matches.
                    if(ap_list_num!=0){
                        ap_list_json.append(",");
                    }
                    // For scan entries "FCR_A" at level -40, "Home" at -60 and "FCR_B" at -70, the
                    // result is [{"SSID":"FCR_A","level":"-40"},{"SSID":"FCR_B","level":"-70"}].
                    // The level is sent as a string, and quote escapes the SSID.
                    ap_list_json.append("{\"SSID\":" + JSONObject.quote(wifiList.get(i).SSID) + ",\"level\":\"" + wifiList.get(i).level + "\"}");
                    ap_list_num++;
                }
            }
            ap_list_json.append("]");
            nativeNotifyApList(ap_list_json.toString());
        }
    }

    @Override
    public boolean onWifiConResultUpdate(boolean result, WifiInfo wifi_info) {

        // Result of a connect request made through WifiHotManager; every path returns false, and
        // the work happens through the side effects below.
        Log.i(TAG,"onWifiConResultUpdate SSID="+wifi_info.getSSID());
        Log.i(TAG," onWifiConResultUpdate() mMode="+mMode);

        if(!result){
            Log.e(TAG," onWifiConResultUpdate connecting failed!");
            // In mode 0 a failed join of the phone's network brings the hotspot back under the
            // same name. In mode 1 a failure is only logged.
            if(mMode==0){

                // just unregister
                mWifiHotManager.unRegisterWifiStateBroadCast();
                mWifiHotManager.unRegisterWifiConnectBroadCast();
                Log.e(TAG,"restart AP "+mLocalApSSID);
                mWifiHotManager.startAWifiHot(mLocalApSSID);
            }
            return false;
        }

        // remove outside quotes
        String SSID = wifi_info.getSSID().replaceAll("\"","");

        // Connections to any network other than the one last requested are ignored.
        if(!mTargetSSID.equals(SSID)){
            Log.i(TAG," onWifiConResultUpdate Not target SSID target="+mTargetSSID);
            return false;
        }

        if(mMode==1){

            // case that the receiver side selects the SSID that has connected before
            if(SSID.equalsIgnoreCase(mLocalSSID)){
                Log.i(TAG,"==>LudlDebug: 0");
                mWifiHotManager.deleteMoreCon(mTargetApSSID);
                // notify end of connection establishment
                NotifyLocalWifiInfoSent();

            }
            else{
                Log.i(TAG,"==>LudlDebug: 1");
                // set connect status for unregister operations
                mWifiHotManager.setConnectStatu(false);

                mWifiHotManager.unRegisterWifiStateBroadCast();
                mWifiHotManager.unRegisterWifiConnectBroadCast();
                ConnectToApSocketServer();
            }
        }

        else if(mMode==0){

           // Mode 0 has joined the network sent by the phone, so the credential server is shut
           // down and native is told the Wi-Fi changed.
           mSocketServer.clearServer();

            mWifiHotManager.unRegisterWifiStateBroadCast();
            mWifiHotManager.unRegisterWifiConnectBroadCast();

            nativeNotifyWifiChanged();

        }

        return  false;
    }

    @Override
    public void operationByType(WifiHotManager.OpretionsType type, String SSID) {

        Log.i(TAG, "into operationByType type = " + type);
        // Callback from WifiHotManager to carry out a deferred step: CONNECT uses the parameters
        // saved by setOperationParams, SCAN restarts a scan; the SSID argument is not used.
        if(type == WifiHotManager.OpretionsType.CONNECT){
          mWifiHotManager.enableNetwork(mOpSSID, mOpPasswd, mOpKeyMgmt);
        } else if(type == WifiHotManager.OpretionsType.SCAN){
            mWifiHotManager.scanWifiHot();
        }
        Log.i(TAG,"out operationByType");
    }

    @Override
    public void setOperationParams(String SSID, String password, String keyMgmt){
        mOpSSID = SSID;
        mOpPasswd = password;
        mOpKeyMgmt = keyMgmt;
    }

    public  String getDevName(){
        return nativeGetLocalDeviceName();
    }

    /**
     * Returns 0 when the stored configuration has no integer "js_conn_port".
     */
    public int getJsConnPort(){
        int port_number = 0;
        mCLevelConfigurationLock.lock();
        try{
            port_number = mCLevelConfiguration.getInt("js_conn_port");
        }
        catch(JSONException e)
        {
            Log.e(TAG,"getJsConnPort JSON error");
        }
        mCLevelConfigurationLock.unlock();
        return port_number;
    }

    public long getStartUpTime(){
        return mStartUpTime;
    }

    private void NotifyLocalWifiInfoSent(){
        nativeNotifyLocalWifiInfoSent();
    }

    private void ConnectReceiverToLocalWifi(String message){
        Log.i(TAG," ConnectReceiverToLocalWifi message received");
        // Expects "SSID::<name>||passwd::<pw>||keymgmt::<type>", the format built by
        // SendLocalWifiInfo. For example "SSID::Home||passwd::abc||keymgmt::WPA-PSK" joins Home
        // with password abc using WPA-PSK.
        String[] wifi_info = message.split("\\|\\|");

        Log.i(TAG," ConnectReceiverToLocalWifi wifi_info size="+wifi_info.length);
        // Messages with fewer than three "||" sections are ignored and the hotspot stays up.
        if(wifi_info.length<3){
            Log.e(TAG," ConnectReceiverToLocalWifi malformed message");
            return;
        }

        String ssid_info[] = wifi_info[0].split("::");
        Log.i(TAG," ConnectReceiverToLocalWifi ssid_info size="+ssid_info.length);

        String passwd_info[] = wifi_info[1].split("::");
        Log.i(TAG," ConnectReceiverToLocalWifi passwd_info size="+passwd_info.length);
        String key_mgmt_info[] = wifi_info[2].split("::");
        Log.i(TAG," ConnectReceiverToLocalWifi key_mgmt_info size="+key_mgmt_info.length);
        // Each section needs a value after "::". An empty value such as "passwd::" splits into one
        // element, because split drops trailing empty strings, so the whole message is ignored.
        if(ssid_info.length<2 || passwd_info.length<2 || key_mgmt_info.length<2){
            Log.e(TAG," ConnectReceiverToLocalWifi malformed wifi info");
            return;
        }

        // switch back to local wifi
        mWifiHotManager.closeAWifiHot();
        mTargetSSID = ssid_info[1];
        mWifiHotManager.enableNetwork(ssid_info[1],passwd_info[1],key_mgmt_info[1]);
    }

    private void InitSocketServer(){

        // Listens on a fixed port. The listener compares each message against the success marker;
        // every other message is parsed as credentials, and client online and offline events are
        // ignored.
        mSocketServer = SocketServer.newInstance(11332, new SocketServer.ServerMsgListener() {
            @Override
            public void handlerHotMsg(int client_id, String hotMsg) {
                if (hotMsg == Global.INT_SERVER_SUCCESS) {
                    Log.i(TAG,"socket server init success");
                } else{
                    ConnectReceiverToLocalWifi(hotMsg);
                }
            }
            @Override
            public void handlerErorMsg(String errorMsg) {
                Log.e(TAG,"socket server init success errMsg=" + errorMsg);
            }
            @Override
            public void handlerClientOnline(int client_id, String ip_addr) {
            }
            @Override
            public void handlerClientOffline(int  client_id) {
            }
        });

        mSocketServer.beginListen();
    }

    private void SendLocalWifiInfo(){

        Log.i(TAG,"SendLocalWifiInfo in");

        StringBuilder wifi_info = new StringBuilder();
        // Builds the "key::value" pairs joined by "||" that ConnectReceiverToLocalWifi on the box
        // splits apart again.
        wifi_info.append("SSID::");
        wifi_info.append(mLocalSSID);
        wifi_info.append("||");
        wifi_info.append("passwd::");
        wifi_info.append(mLocalPasswd);
        wifi_info.append("||");
        wifi_info.append("keymgmt::");
        wifi_info.append(mLocalKeyMgmt);

        Log.i(TAG, "SendLocalWifiInfo SSID=" + mLocalSSID + " keymgmt=" + mLocalKeyMgmt);

        mSocketClient.sendMsg(wifi_info.toString());
    }

    private void ReconnectLocalWifi(){
        // Runs once the socket client reports it has stopped. It joins the saved entry for
        // mLocalSSID and points mTargetSSID at it, so the next connect result takes the local-SSID
        // branch. Without a saved entry, nothing is reconnected.
        Log.i(TAG,"ReconnectLocalWifi in");

        mSocketClient.stopAcceptMessage();

        WifiConfiguration saved_conf = null;
        saved_conf = mWifiHotManager.getSavedWifiConfiguration(mLocalSSID);

        if(saved_conf!=null){
            Log.i(TAG,"ReconnectLocalWifi do reconnect");
            mTargetSSID = saved_conf.SSID.replaceAll("\"","");
            mWifiHotManager.reconnectNetwork(saved_conf.networkId,mTargetSSID);
        }

        Log.i(TAG,"ReconnectLocalWifi out");
    }

    private void ConnectToApSocketServer(){

        Log.i(TAG," ConnectToApSocketServer in");
        // The client connects to the box's hotspot. On success it sends the credentials, and when
        // the connection stops it rejoins the phone's network and discards itself.
        mSocketClient = SocketClient.newInstance("192.168.43.1", 12345, new SocketClient.ClientMsgListener() {

            @Override
            public void handlerHotMsg(String hotMsg, SocketClient client) {
                if(hotMsg == Global.INT_CLIENT_SUCCESS){
                    Log.i(TAG,"ConnectToApSocketServer socket client init success");
                    SendLocalWifiInfo();
                }
                else if(hotMsg == Global.RECEIVER_GOT_WIFI_INFO){
                    Log.i(TAG,"ConnectToApSocketServer receiver got wifi info!");
                }
                else if(hotMsg==Global.CLIENT_CONN_STOP){
                    Log.i(TAG,"ConnectToApSocketServer socket client stopped");
                    ReconnectLocalWifi();

                    // clear the socket client so it no longer receives messages
                    mSocketClient.clearClient();
                    // The field is cleared after clearClient so a later ConnectToApSocketServer
                    // starts with a fresh client.
                    mSocketClient = null;
                }
                else if(hotMsg.indexOf("IPAddress:")==0) {
                    Log.i(TAG, "ConnectToApSocketServer " + hotMsg);
                }
            }
            @Override
            public void handlerErorMsg(String errorMsg) {
                Log.e(TAG,"socket client init success errMsg=" + errorMsg);
            }
        });
        mSocketClient.connectServer();
    }

    private void OnNativeReady(){
        // init NetworkStateBroadCast
        if(!mIsNativeReady){
            Log.i(TAG,"OnNativeReady");
            mIsNativeReady = true;
            mNetworkStateBroadCast = new NetworkStateBroadCast(mContext,this);
        }
    }

    private String CollectLocalWifiInfo(){
        // Always returns a JSON object string, for example
        // {"dev_name":"Box","AP_mode":"0","hasNet":"1","isWifi":"1","SSID":"Home","IP":"...","KeyMgmt":"WPA-PSK"}.
        // With the hotspot on it holds only dev_name and AP_mode "1".
        try{
            JSONObject wifi_json_obj = new JSONObject();

            wifi_json_obj.put("dev_name",mDeviceName);

            if(mWifiHotManager.isWifiApEnabled()){
                wifi_json_obj.put("AP_mode","1");
            }
            else{
                wifi_json_obj.put("AP_mode","0");

                NetworkInfo wifi_conn = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo eth_conn = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                // getNetworkInfo may return null for a type the device lacks, so each value is
                // null-checked; a connected Ethernet link wins over Wi-Fi and yields isWifi "0"
                // with no SSID details.
                if((eth_conn!=null && eth_conn.getState()==NetworkInfo.State.CONNECTED)
                        ||(wifi_conn!=null && wifi_conn.getState()==NetworkInfo.State.CONNECTED)){
                    wifi_json_obj.put("hasNet","1");
                    if(eth_conn!=null && eth_conn.getState()==NetworkInfo.State.CONNECTED){
                        wifi_json_obj.put("isWifi","0");
                    }
                    else{
                        wifi_json_obj.put("isWifi","1");
                        WifiInfo wifiInfo = mWifiHotManager.getConnectionInfo();

                        String ssid_str = wifiInfo.getSSID().replaceAll("\"","");
                        int ip_address = wifiInfo.getIpAddress();
                        WifiConfiguration saved_conf = mWifiHotManager.getSavedWifiConfiguration(ssid_str);

                        // Without a saved entry for the current network the object is returned
                        // without SSID, IP or KeyMgmt.
                        if(saved_conf==null){
                            Log.e(TAG,"getLocalWifiInfo() saved_conf is null");
                            return wifi_json_obj.toString();
                        }
                        wifi_json_obj.put("SSID",ssid_str);
                        wifi_json_obj.put("IP",WifiHotManager.intToIP(ip_address));
                        // Key type is WEP when the transmit WEP key slot is filled, else WPA-PSK
                        // when a pre-shared key is stored, else NONE; sendLocalWifiPassToAp uses
                        // the same rule.
                        if(saved_conf.wepKeys[saved_conf.wepTxKeyIndex]!=null){
                            wifi_json_obj.put("KeyMgmt","WEP");
                        }
                        else if(saved_conf.preSharedKey!=null){
                            wifi_json_obj.put("KeyMgmt","WPA-PSK");
                        }
                        else{
                            wifi_json_obj.put("KeyMgmt","NONE");
                        }
                    }
                }
                else{
                    wifi_json_obj.put("hasNet","0");
                }
            }

            Log.i(TAG, "getLocalWifiInfo wifiInfo=" + wifi_json_obj.toString());

            return wifi_json_obj.toString();
        }
        catch(JSONException e)
        {
            Log.e(TAG,"getLocalWifiInfo JSON error");
            // A JSON failure yields an empty object rather than a partial one.
            return "{}";
        }
    }

    //---------methods called by native--------------------------

    @CalledByNative
    private void startScanAp(){

        Log.i(TAG,"in startScanAp");
        // The flag is set before scanning so the scan result is forwarded. With Wi-Fi off, an
        // empty array is sent at once, and the flag stays set.
        mNotifyApListUpdate = true;
        if(mWifiHotManager.wifiIsOpen()){
            // AP list will be notified after scanning completed
            mWifiHotManager.scanWifiHot();
        }
        else{
            // simply send empty ap list (raw json string) out
            nativeNotifyApList("[]");
        }
        Log.i(TAG,"out startScanAp");
    }

    @CalledByNative
    private void stopScanAp(){

        // Later scan results are dropped; a scan already running is not cancelled.
        mNotifyApListUpdate = false;
    }

    @CalledByNative
    private String getLocalWifiInfo(){
        return CollectLocalWifiInfo();
    }

    @CalledByNative
    private void sendLocalWifiPassToAp(String AP_SSID, String local_SSID, String local_passwd){

        Log.i(TAG,"sendLocalWifiPassToAp: AP="+AP_SSID);
        // Stores the target hotspot and phone credentials first. If there is no saved entry for
        // local_SSID, it returns without connecting, and these fields keep the new values.
        mTargetApSSID = AP_SSID;
        mLocalSSID = local_SSID;

        mLocalPasswd = local_passwd;

        WifiConfiguration saved_conf = null;
        saved_conf = mWifiHotManager.getSavedWifiConfiguration(mLocalSSID);

        if(saved_conf==null){
            Log.e(TAG,"sendLocalWifiPassToAp() saved_conf is null");
            return;
        }

        // key mgmt of the local wifi, needed to reconnect to it later
        if(saved_conf.wepKeys[saved_conf.wepTxKeyIndex]!=null){
            mLocalKeyMgmt = "WEP";
        }
        else if(saved_conf.preSharedKey!=null){
            mLocalKeyMgmt = "WPA-PSK";
        }
        else{
            mLocalKeyMgmt = "NONE";
        }

        // The connect result for AP_SSID then reaches onWifiConResultUpdate, which opens the
        // socket client in mode 1.
        mTargetSSID = AP_SSID;
        mWifiHotManager.connectToHotpot(mTargetSSID,mApList,"seldanix_ap","WPA-PSK");

    }

    @CalledByNative
    private void enableApMode(){
        // The hotspot takes the native device name and the credential server starts listening
        // right after it, so the phone can connect once it joins.
        mLocalApSSID = nativeGetLocalDeviceName();
        mEnableApMode = true;
        mWifiHotManager.startAWifiHot(mLocalApSSID);

        InitSocketServer();
    }

    @CalledByNative
    private void setMode(int mode){
        // Every call restamps the startup time and replaces the mode, but only the first one
        // creates the network-state receiver.
        mStartUpTime = System.currentTimeMillis();
        // mode=0: we are BOX, external display mode
        // mode=1: we are Index, local/mobile display mode
        mMode = mode;
        Log.i(TAG," setMode() mMode="+mMode);
        if(!mIsNativeReady){
            OnNativeReady();
        }
    }

    @CalledByNative
    private void transmitConfiguration(String trans_conf) {
        Log.i(TAG,"trans_conf="+trans_conf);
        // A string that fails to parse leaves the previous configuration in place; the lock is
        // held for the swap only.
        mCLevelConfigurationLock.lock();
        try{
            mCLevelConfiguration = new JSONObject(trans_conf);
        }
        catch(JSONException e)
        {
            Log.e(TAG,"transmitConfiguration JSON error");
        }
        mCLevelConfigurationLock.unlock();
    }

    @CalledByNative
    private String getDeviceId(){
        return mDeviceId;
    }

    // ***************** native token for JNI ************//

    private static native void nativeInit( Object castLinker);
    private static native void nativeNotifyWifiChanged();
    /**
     * Receives the JSON array built in onWifiScanResultUpdate, or "[]" when Wi-Fi is off.
     */
    private static native void nativeNotifyApList(String apList);
    private static native void nativeNotifyLocalWifiInfoSent();
    private static native String nativeGetLocalDeviceName();
    private static native void nativeNotifyNetworkReconnected();

    // *****************************************************//
}
