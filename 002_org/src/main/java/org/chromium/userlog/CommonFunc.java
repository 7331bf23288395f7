/*
 * Process-wide singleton of helpers for user logging: fire-and-forget HTTP GETs with a result
 * callback, reading a whole file as UTF-8, a formatted local timestamp and device addresses. The
 * public address is fetched in the background and cached in a volatile field. getIpAddress
 * therefore returns "" until that fetch has succeeded, and the latest result after. Network work
 * runs on a new thread per call, and callbacks arrive on that thread, not the caller's.
 */
package org.chromium.userlog;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the user log: sending a log URL, the device's addresses, the time and the buffer file.
 */
public class CommonFunc {
    private static final String TAG = "CommonFunc";
    // placeholder host of the public-address service, like the project's other servers
    private static final String IP_SERVICE_URL = "http://ipservice.example/cityjson?ie=utf-8";
    private static CommonFunc mInstance = null;

    /**
     * result is "0" when the server took the log, else the HTTP status or "-1".
     */
    public interface OnCommonFuncListener {
        void OnSendLogResult(String result);
    }

    /**
     * Written by the fetch thread and read by any caller; volatile makes the new string visible
     * without locking.
     */
    private volatile String mIpAddress = null;

    /**
     * synchronized so two first callers cannot each create an instance.
     */
    public static synchronized CommonFunc getInstance() {
        if (mInstance == null) {
            mInstance = new CommonFunc();
        }
        return mInstance;
    }

    public void sendLog(String url) {
        sendLog(url, null);
    }

    /**
     * Sends a GET to url on a thread of its own; the result goes to listener, when given.
     */
    public void sendLog(final String url, final OnCommonFuncListener listener) {
        if (url == null) {
            Log.e(TAG, "sendLog(): url is null");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    // Only the status code is read from the response.
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    int status_code = conn.getResponseCode();
                    conn.disconnect();
                    // For example, 200 gives "0" and 404 gives "404"; any IOException, including a
                    // 5-second connect or read timeout, gives "-1".
                    result = (status_code == HttpURLConnection.HTTP_OK) ? "0" : String.valueOf(status_code);
                } catch (IOException e) {
                    Log.e(TAG, "sendLog(): " + e);
                    result = "-1";
                }
                Log.i(TAG, "sendLog(): result=" + result);
                if (listener != null) {
                    // Called on the worker thread, not the thread that called sendLog.
                    listener.OnSendLogResult(result);
                }
            }
        }, TAG).start();
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public String readFile(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int num;
                // Copies up to 4096 bytes per pass until read reports the end of the file.
                while ((num = in.read(buffer)) > 0) {
                    out.write(buffer, 0, num);
                }
                // The whole content is decoded in one step, so multi-byte UTF-8 characters split
                // across buffer reads stay intact.
                return out.toString("UTF-8");
            } finally {
                // Closes the stream whether or not reading failed; an IOException from close also
                // makes the method return null.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public String getSystemTime() {
        // Local time zone on a 24-hour clock; Locale.US keeps the digits ASCII whatever the device
        // locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * The public address as the IP service's JSON ({"cip":..,"cid":..,"cname":..}); "" until
     * getIpAddressBySohuService() has got it.
     */
    public String getIpAddress() {
        return (mIpAddress != null) ? mIpAddress : "";
    }

    /**
     * Asks the IP service for the public address on a thread of its own.
     */
    public void getIpAddressBySohuService() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(IP_SERVICE_URL).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder reply = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        reply.append(line);
                    }
                    reader.close();
                    conn.disconnect();
                    // var returnCitySN = {"cip": "...", "cid": "...", "cname": "..."};
                    int begin = reply.indexOf("{");
                    int end = reply.lastIndexOf("}");
                    if (begin >= 0 && end > begin) {
                        mIpAddress = reply.substring(begin, end + 1);
                    }
                } catch (Exception e) {
                    // Any failure, such as a timeout or a non-success response, is only logged,
                    // and the earlier cached value stays.
                    Log.e(TAG, "getIpAddressBySohuService(): " + e);
                }
            }
        }, TAG).start();
    }

    /**
     * The Wi-Fi MAC address, or null when the Wi-Fi service gives none.
     */
    public String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            return (info != null) ? info.getMacAddress() : null;
        } catch (Exception e) {
            // Any exception on the way, for example a missing Wi-Fi service, is logged and gives
            // null.
            Log.e(TAG, "getMacAddress(): " + e);
            return null;
        }
    }

    /**
     * The MAC address of the first network interface that has one (ethernet before Wi-Fi).
     */
    public String getMacAddress() {
        try {
            // Named interfaces come first: eth0 wins over wlan0 whenever it has a hardware
            // address, whatever its length.
            for (String name : new String[] {"eth0", "wlan0"}) {
                NetworkInterface intf = NetworkInterface.getByName(name);
                if (intf != null && intf.getHardwareAddress() != null) {
                    return formatMac(intf.getHardwareAddress());
                }
            }
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = intf.getHardwareAddress();
                // The fallback scan accepts only 6-byte addresses, skipping interfaces that have
                // none.
                if (mac != null && mac.length == 6) {
                    return formatMac(mac);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMacAddress(): " + e);
        }
        // A fixed fallback, returned when no interface matched or an exception was thrown.
        return "00:00:00:00:00:00";
    }

    private static String formatMac(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            // Masking with 0xff makes a negative byte print as two hex digits, so -1 gives "ff";
            // bytes join with ':', so {0x0a, -1} gives "0a:ff".
            sb.append(String.format("%02x", mac[i] & 0xff));
            if (i < mac.length - 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }
}
