package com.seldanix.service_hall;

// Stands in for the hall service app ("SeldaNixHall", action seldanix.service.Link_service), another
// program: it answers the client SDK's two binders, keeps the clients' messengers, relays what a
// test or run playing the phone hands it, and really downloads the files asked of it.

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.seldanix.service_client.ICastLinkerServiceProxy;

import org.chromium.content.browser.service_public.ICastLinkerService;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LinkService extends Service {
    private static final String TAG = "LinkService";
    public static final String DEX_PATH = "/dex/seldanix_sdk_core_server.dex";

    /** Everything the clients asked of the service, in order, e.g. "72/3 flag=true". */
    public final List<String> requests = new ArrayList<String>();
    /** Messages to the phone: "<pair id>:<msg>". */
    public final List<String> toPhone = new ArrayList<String>();
    public final List<File> installed = new ArrayList<File>();
    public boolean libLoaded = false;
    public boolean killed = false;

    private File mRoot;
    private String mDexInfo;
    private final Map<String, Messenger> mClients = new HashMap<String, Messenger>();
    private final Map<String, String> mPinOwners = new HashMap<String, String>();
    private final Map<String, Integer> mIndexes = new HashMap<String, Integer>();
    private final Map<String, RandomAccessFile> mOpenFiles = new HashMap<String, RandomAccessFile>();
    private int mFileToken = 0;
    private String mPhoneName = null;
    private String mPhoneRevision = "0";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (msg.what == 0) onClientMessage(data.getString("id"), msg.arg1, data.getBundle("cargo"));
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        mRoot = getDir("hall", MODE_PRIVATE);
        new File(mRoot, "dex").mkdirs();
        mDexInfo = readDexInfo();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mProxyBinder;
    }

    public File getRoot() {
        return mRoot;
    }

    // --- the phone's side, for a test or run that plays the phone ---

    public void phoneConnect(String phone_name, String revision) {
        mPhoneName = phone_name;
        mPhoneRevision = revision;
        for (String id : mClients.keySet()) sendToClient(id, 71, 1, null);
    }

    public void phoneDisconnect() {
        mPhoneName = null;
        for (String id : mClients.keySet()) sendToClient(id, 71, 2, null);
    }

    /** A phone message on a pin's channel, to the client that registered the pin. */
    public boolean phoneSend(String pair_id, String msg) {
        String owner = mPinOwners.get(pair_id);
        if (owner == null) return false;
        Bundle params = new Bundle();
        params.putString("pair_id", pair_id);
        params.putString("msg_str", msg);
        return sendToClient(owner, 71, 3, params);
    }

    public void phoneSensor(int type, long timestamp, float[] values) {
        Bundle params = new Bundle();
        params.putInt("type", type);
        params.putLong("timestamp", timestamp);
        params.putFloatArray("values", values);
        for (String id : mClients.keySet()) sendToClient(id, 71, 4, params);
    }

    /** Class 61: cmd 21 asks for the ready status, 22 force-closes. */
    public boolean sendActivityCommand(String client_id, int cmd) {
        return sendToClient(client_id, 61, cmd, null);
    }

    /** An internal command such as "getActState" or "ping". */
    public boolean sendInternal(String client_id, String cmd_str) {
        Bundle ipc = new Bundle();
        ipc.putBoolean("internalMsg", true);
        ipc.putString("cmd_str", cmd_str);
        return send(client_id, 0, -1, ipc);
    }

    /** A bundle of any class, as the service's sites send them. */
    public boolean sendToClass(String client_id, int class_id, int cmd) {
        return sendToClient(client_id, class_id, cmd, null);
    }

    public String pinOf(String pair_id_prefix) {
        for (String pin : mPinOwners.keySet()) if (pin.startsWith(pair_id_prefix)) return pin;
        return null;
    }

    private boolean sendToClient(String client_id, int class_id, int cmd, Bundle params) {
        Bundle ipc = new Bundle();
        ipc.putInt("class", class_id);
        ipc.putInt("cmd", cmd);
        if (params != null) ipc.putBundle("params", params);
        return send(client_id, 0, -1, ipc);
    }

    private boolean send(String client_id, int what, int track, Bundle data) {
        Messenger client = mClients.get(client_id);
        if (client == null) return false;
        Message msg = Message.obtain(null, what, track, 0);
        msg.setData(data);
        try {
            client.send(msg);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "send(): client lost " + client_id);
            mClients.remove(client_id);
            return false;
        }
    }

    // --- the clients' messages ---

    private Bundle onClientMessage(String client_id, int track, Bundle ipc) {
        if (ipc == null) return null;
        if (ipc.getBoolean("internalMsg", false)) {
            requests.add("internal " + ipc.getString("cmd_str"));
            return null;
        }
        int class_id = ipc.getInt("class");
        int cmd = ipc.getInt("cmd", -1);
        Bundle params = ipc.getBundle("params");
        requests.add(class_id + "/" + cmd + (params == null ? "" : " " + describe(params)));
        if (class_id == 72 && cmd == 1) {
            mPinOwners.put(params.getString("pair_id"), client_id);
        } else if (class_id == 72 && cmd == 2) {
            toPhone.add(params.getString("pair_id") + ":" + params.getString("msg_str"));
        } else if (class_id == 82) {
            download(client_id, track, params.getString("setting"), cmd == 2);
        }
        return null;
    }

    private static String describe(Bundle params) {
        StringBuilder sb = new StringBuilder();
        for (String key : new java.util.TreeSet<String>(params.keySet())) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(key).append('=').append(params.get(key));
        }
        return sb.toString();
    }

    /** Downloads the setting's url on a thread; progress, finished or failed go back under track. */
    private void download(final String client_id, final int track, final String setting, final boolean install) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject json = new JSONObject(setting);
                    String folder = json.optString("move_to_folder", "NO_MOVE");
                    File dir = folder.equals("NO_MOVE") ? new File(mRoot, "download") : new File(folder);
                    dir.mkdirs();
                    File target = new File(dir, json.getString("suggest_file_name"));
                    HttpURLConnection conn = (HttpURLConnection) new URL(json.getString("download_url")).openConnection();
                    if (conn.getResponseCode() != 200) {
                        reply(client_id, track, 3, 0, conn.getResponseCode());
                        return;
                    }
                    long total = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    FileOutputStream os = new FileOutputStream(target);
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = is.read(buf)) != -1) {
                        os.write(buf, 0, n);
                        done += n;
                        if (total > 0) reply(client_id, track, 1, done * 100.0 / total, 0);
                    }
                    os.close();
                    is.close();
                    if (install) {
                        synchronized (installed) {
                            installed.add(target);
                        }
                    }
                    reply(client_id, track, 2, 100, 0);
                } catch (Exception e) {
                    Log.e(TAG, "download(): " + e);
                    reply(client_id, track, 3, 0, -1);
                }
            }
        }).start();
    }

    private void reply(final String client_id, final int track, int status, double percent, int error_code) {
        final Bundle reply = new Bundle();
        reply.putInt("status", status);
        reply.putDouble("percent", percent);
        reply.putInt("error_code", error_code);
        mHandler.post(new Runnable() {
            public void run() {
                send(client_id, 1, track, reply);
            }
        });
    }

    // --- the SDK core's dex ---

    private String readDexInfo() {
        File dex = new File(mRoot, DEX_PATH);
        JSONObject info = new JSONObject();
        try {
            info.put("VersionName", "0.0.0.0");
            info.put("VersionCode", "0");
            info.put("LibFileMD5", "0");
            if (dex.exists()) {
                ZipFile zip = new ZipFile(dex);
                ZipEntry entry = zip.getEntry("lib_info.json");
                if (entry != null) {
                    InputStream is = zip.getInputStream(entry);
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
                    JSONObject file_info = new JSONObject(os.toString("UTF-8"));
                    info.put("VersionName", file_info.getString("VersionName"));
                    info.put("VersionCode", file_info.getString("VersionCode"));
                }
                zip.close();
                info.put("LibFileMD5", md5(dex));
            }
        } catch (Exception e) {
            Log.e(TAG, "readDexInfo(): " + e);
        }
        return info.toString();
    }

    static String md5(File f) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        FileInputStream is = new FileInputStream(f);
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) != -1) digest.update(buf, 0, n);
        is.close();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private final ICastLinkerServiceProxy.Stub mProxyBinder = new ICastLinkerServiceProxy.Stub() {
        @Override
        public IBinder getICastLinkerService() {
            return mLinkerBinder;
        }

        @Override
        public String getDynamicLibraryFileInfo() {
            return mDexInfo;
        }

        @Override
        public boolean isDynamicLibraryLoaded() {
            return libLoaded;
        }

        @Override
        public void loadLibrary() {
            libLoaded = true;
        }

        @Override
        public synchronized String openRemoteFile(String path) throws RemoteException {
            try {
                File f = new File(mRoot, path);
                if (path.endsWith("_new")) f.delete();
                String token = "file" + (++mFileToken);
                mOpenFiles.put(token, new RandomAccessFile(f, "rw"));
                return token;
            } catch (Exception e) {
                throw new RemoteException("openRemoteFile(): " + e);
            }
        }

        @Override
        public synchronized void transFileData(String token, byte[] buf, int off, int len) throws RemoteException {
            try {
                mOpenFiles.get(token).write(buf, off, len);
            } catch (Exception e) {
                throw new RemoteException("transFileData(): " + e);
            }
        }

        @Override
        public synchronized int readFileData(String token, byte[] buf, int off, int len) throws RemoteException {
            try {
                return mOpenFiles.get(token).read(buf, off, len);
            } catch (Exception e) {
                throw new RemoteException("readFileData(): " + e);
            }
        }

        @Override
        public synchronized void closeRemoteFile(String token) {
            try {
                RandomAccessFile f = mOpenFiles.remove(token);
                if (f != null) f.close();
            } catch (Exception e) {
                Log.e(TAG, "closeRemoteFile(): " + e);
            }
        }

        @Override
        public void swapDexFile(String md5) {
            File new_dex = new File(mRoot, DEX_PATH + "_new");
            try {
                if (md5(new_dex).equals(md5)) {
                    new_dex.renameTo(new File(mRoot, DEX_PATH));
                    mDexInfo = readDexInfo();
                } else {
                    Log.e(TAG, "swapDexFile(): MD5 mismatch, not swapped");
                    new_dex.delete();
                }
            } catch (Exception e) {
                Log.e(TAG, "swapDexFile(): " + e);
            }
        }

        @Override
        public void killService() {
            killed = true;
            libLoaded = false;
            mClients.clear();
            stopSelf();
        }
    };

    private final ICastLinkerService.Stub mLinkerBinder = new ICastLinkerService.Stub() {
        @Override
        public IBinder GetMessenger() {
            return mMessenger.getBinder();
        }

        @Override
        public void EnableServer(String content_id, String pair_id) {
            requests.add("enable " + content_id + " " + pair_id);
        }

        @Override
        public void RegisterClient(String pair_id, IBinder messenger) {
            mClients.put(pair_id, new Messenger(messenger));
            if (mPhoneName != null) sendToClient(pair_id, 71, 1, null);
        }

        @Override
        public void RestartMultiCast() {
        }

        @Override
        public String GetSenderRevision() {
            return mPhoneRevision;
        }

        @Override
        public Bundle SetMessage(String pair_id, Bundle msg) {
            return onClientMessage(pair_id, -1, msg);
        }

        @Override
        public String GetDeviceName() {
            return Build.MODEL;
        }

        @Override
        public Bundle GetSocketConnectClientId() {
            Bundle ids = new Bundle();
            if (mPhoneName != null) ids.putString("phone", mPhoneName);
            return ids;
        }

        @Override
        public void NotifyClientOnline(String pair_id) {
            requests.add("online " + pair_id);
        }

        @Override
        public String getPhoneDevName() {
            return mPhoneName != null ? mPhoneName : "UNKNOWN";
        }

        @Override
        public synchronized int GetIndex(String pair_id) {
            Integer idx = mIndexes.get(pair_id);
            if (idx == null) {
                idx = mIndexes.size() + 1;
                mIndexes.put(pair_id, idx);
            }
            return idx;
        }
    };
}
