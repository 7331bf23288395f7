/*
 * Repeatedly sends a short text message to a fixed multicast group and port from a background
 * thread. start spawns a thread that joins the group and ticks every 200 ms, sending PAIR_MESSAGE,
 * a colon and the delegate's current text once every mTimeInterval ticks. stop clears mIsRunning
 * and bumps mRunningToken; each thread captured the token it started with and exits once either
 * changes, so restart can launch a new thread while the old one winds down.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class MultiCastServerSite {
        public static final String TAG = "MultiCastServerSite";
        /**
         * Used both as the group to join and as the destination of every packet.
         */
        public final static String CAST_GROUP_NAME = "233.0.0.135";
        public final static int CAST_PORT = 6312;
        public static final String PAIR_MESSAGE = "SeldaNix";

        private MultiCastServerDelegate mMultiCastServerDelegate;
        /**
         * Asked for the payload before each send; returning null skips that send but keeps the
         * loop running.
         */
        public interface MultiCastServerDelegate {
                public String getCastingMessage ();
        }

        private Context mContext;
        private Thread mCurrentThread;

        private Boolean  mIsRunning = false;
        /**
         * Generation counter: each stop increments it, so a thread whose captured value differs
         * knows it is stale.
         */
        private int mRunningToken = 0;
        /**
         * Number of 200 ms ticks per send, read on every tick, so setCastingInterval affects a
         * running thread. With the default 8, cnt runs 1 to 7, then 0, then 1 again, so a packet
         * goes out on the first tick and then every 1.6 s.
         */
        private int mTimeInterval = 8;
        private String mLocalIpAddress = "0.0.0.0";


        public MultiCastServerSite (Context ctx, MultiCastServerDelegate delegate) {
                mContext = ctx;
                mMultiCastServerDelegate = delegate;
        }

        /**
         * Does nothing without a delegate or while already running.
         */
        public void start() {
                if (mMultiCastServerDelegate == null) {
                        Log.e(TAG, "start(): Delegate is null");
                        return;
                }

                if (!mIsRunning) {
                        mIsRunning = true;
                        // Token of this run, compared with the field on every loop pass.
                        final int current_running_token = mRunningToken;

                        // Snapshot of the first IPv4 address at start time, returned by
                        // getLocalIpAddr; this class's getIPAddress gives "" when none is found.
                        mLocalIpAddress = getIPAddress(true);
                        mCurrentThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                        try {
                                                InetAddress sessAddr = InetAddress.getByName(CAST_GROUP_NAME);
                                                // Bound to CAST_PORT, the same port the packets are
                                                // sent to.
                                                MulticastSocket ms = new MulticastSocket(CAST_PORT);

                                                ms.joinGroup(sessAddr);
                                                // In Java, true asks to disable loopback, so this
                                                // device should not receive its own packets.
                                                ms.setLoopbackMode(true);
                                                int cnt = 0;

                                                while (mIsRunning == true && current_running_token == mRunningToken) {
                                                        cnt = (cnt + 1) % mTimeInterval;
                                                        if(cnt == 1) {
                                                        String cast_message = mMultiCastServerDelegate.getCastingMessage();
                                                        if (cast_message != null) {
                                                                // The payload is the prefix, a colon and the
                                                                // delegate text, encoded with the platform default
                                                                // charset.
                                                                byte[] send_msg = (PAIR_MESSAGE+":" + cast_message).getBytes();
                                                        
                                                                DatagramPacket dp = new DatagramPacket(send_msg,
                                                                                send_msg.length,
                                                                                sessAddr,
                                                                                CAST_PORT);
                                                                ms.send(dp);
                                                                Log.d(TAG, "Send:" + new String(send_msg));
                                                        }
                                                        }
                                                        // The tick also bounds how long stop takes to end
                                                        // the loop, about 200 ms.
                                                        SystemClock.sleep(200);
                                                }

                                                ms.leaveGroup(sessAddr);

                                        } catch (SocketException se) {
                                                // Any socket error ends the thread after logging;
                                                // the token check below then decides whether the
                                                // site counts as stopped.
                                                Log.i(TAG, "sendData, SocketException");
                                        } catch (UnknownHostException ue) {
                                                Log.i(TAG, "sendData, UnknownHostException");
                                        } catch(IOException ie) {
                                                Log.i(TAG, "sendData, IOException");
                                        }
                                        // A thread that ends while still current leaves the site stopped.
                                        if (current_running_token == mRunningToken) {
                                                mIsRunning = false;
                                        }
                                }
                        });
                        mCurrentThread.start();
                }
        }
        /**
         * Example: a thread started with token 0; stop sets the token to 1, so its loop exits on
         * the next pass. In restart the new thread captures 1, and the old thread, seeing 0 differ
         * from 1, leaves mIsRunning alone.
         */
        public void stop() {
                mIsRunning = false;
                mRunningToken += 1;
        }

        public void restart() {
                stop();
                start();
        }
        public void setCastingInterval(int new_time_interval) {
                mTimeInterval = new_time_interval;
        }

        public boolean isRunning() {
                return mIsRunning;
        }

        public String getLocalIpAddr() {
                return mLocalIpAddress;
        }

  public static String getIPAddress(boolean useIPv4) {
        try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for( NetworkInterface intf : interfaces)
                {
                        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                        for (InetAddress addr : addrs ) {
                                if (!addr.isLoopbackAddress()) {
                                        String sAddr = addr.getHostAddress().toUpperCase();
                                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                                        if (useIPv4) {
                                                if (isIPv4) 
                                                           return sAddr;
                                        } 
                                        else 
                                        {
                                                if (!isIPv4) 
                                                {
                                                        int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                                        return delim<0 ? sAddr : sAddr.substring(0, delim);
                                                }
                                        }
                                }
                        }
                }
        }catch (Exception ex) { } // for now eat exceptions
        return "";
  }



}
