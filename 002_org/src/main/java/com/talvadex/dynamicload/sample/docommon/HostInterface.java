/*
 * Host-side callbacks that plugins invoke, on top of query, command and message handling:
 * splash-screen control, a launch timestamp, and update-done and purge-exit notifications, plus
 * status codes 0, -1 and -2.
 */
package com.talvadex.dynamicload.sample.docommon;

import android.content.Context;

public interface HostInterface extends CommonInterfaceManager.CommonInterface {

    static int NOTIFY_Done  = 0;
    static int NOTIFY_Error = -1;
    static int NOTIFY_Fatal = -2;

    void closeSplashScreen();
    void openSplashScreen();
    void resetSplashScreenStatus(double starttime);
    void clearSplashScreenFlag();
    void changeSplashScreenStatus(String []assets, double inc_time, int []res);
    String getLaunchTimeStamp();
    void updateDoneNotify(Context context, int code, String message);
    void purgeExitNotify();
}
