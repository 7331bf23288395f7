package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs shell commands; used to drive the device's adb daemon for silent installs.
 */
public class ShellUtils {
    private static final String TAG = "ShellUtils";
    private static final String ADB_LOCAL_ADDRESS = "127.0.0.1:5555";

    public static class CommandResult {
        public int result = -1;
        public String output = "";
    }

    /**
     * Runs cmd through "sh -c" and waits for it; result -1 when it can't be started.
     */
    public static CommandResult execCommand(String cmd) {
        CommandResult cmd_result = new CommandResult();
        try {
            Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            reader.close();
            cmd_result.result = process.waitFor();
            cmd_result.output = output.toString();
        } catch (Exception e) {
            Log.e(TAG, "execCommand(): " + cmd + " failed, " + e);
        }
        Log.i(TAG, "execCommand(): " + cmd + " result=" + cmd_result.result);
        return cmd_result;
    }

    public static boolean isAdbEnabled() {
        return execCommand("getprop init.svc.adbd").output.trim().equals("running");
    }

    /**
     * Starts adbd listening on TCP port 5555; true when it runs afterwards.
     */
    public static boolean startAdbService() {
        execCommand("setprop service.adb.tcp.port 5555");
        execCommand("setprop ctl.start adbd");
        return isAdbEnabled();
    }

    /**
     * True when the local adb server reaches the device's own adbd.
     */
    public static boolean isAdbOnline() {
        execCommand("adb connect " + ADB_LOCAL_ADDRESS);
        return execCommand("adb devices").output.contains(ADB_LOCAL_ADDRESS + "\tdevice");
    }

    public static void releaseAdb() {
        execCommand("adb disconnect " + ADB_LOCAL_ADDRESS);
        execCommand("setprop ctl.stop adbd");
    }
}
