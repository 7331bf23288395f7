/*
 * Reports the app's foreground time to UserLog. onResume, onPause and onStop create one shared
 * instance on first use and forward to it. The first resume queues a start event. Time between
 * resume and pause is measured with elapsedRealtime. While resumed, a main-thread runnable sends
 * the total every 20 minutes. A pause stops that runnable and schedules a final send 30 s later.
 * Records wait in mPendingLogs until NetConnectionHelper reports a network connection, and are
 * then sent in the order they were queued.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.CurrentAppVersion;
import cn.seldanix.process_utils.NetConnectionHelper;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.util.ArrayList;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.userlog.UserLog;

public class LifecycleLogger {
  private static final String TAG = "LifecycleLogger";

  private static LifecycleLogger sInstance = null;

  private TvMainActivity mTvMainActivity = null;

  Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

  private ArrayList<LogRecord> mPendingLogs = new ArrayList<LogRecord>();

  // If already log start
  private boolean mStartLogged = false;
  // current duration
  private long mAccumulateLiveTime = 0;
  // last time for resume
  private long mAccumulateStartTime = 0;

  private String mApkVersionName;
  private String mContentId;
  private String mMainContentId;

  /**
   * 60 * 20 * 1000 = 1,200,000 ms, which is 20 minutes.
   */
  private final static int DURATION_REPORT_PERIOD = (60 * 20 * 1000);

  private LifecycleLogger(TvMainActivity main_activity) {
    mTvMainActivity = main_activity;

    mApkVersionName = CurrentAppVersion.getVerName(main_activity.getActualActivity());
    try {
      mContentId = SeldaNixPackageInfo.getSelfApplicationMetaData(
              main_activity.getActualActivity(), "SeldaNixContentId", "");
    } catch (PackageManager.NameNotFoundException e) {
      // If the meta-data lookup fails, this marker is reported as the content id, and the main
      // content id gets the same value.
      mContentId = "ContentIdError";
    }
    mMainContentId = mContentId;
    sInstance = this;
  }

  private Runnable mPeriodicityReportDuration = new Runnable() {

    @Override
    public void run() {
      Log.i(TAG, "Do log duration");
      accumulateLiveTime();
      // A delay of 0 sends the end record now instead of scheduling it.
      sendUpdateDurationLog(0);

      mMainThreadHandler.postDelayed(mPeriodicityReportDuration, DURATION_REPORT_PERIOD);
    }
  };

  private Runnable mLogDuration = new Runnable() {

    @Override
    public void run() {
      // Only sends after a start event and when time has built up. It resets the total, so each
      // end record covers only the time since the previous one. A full period therefore reports
      // 1,200,000 ms, which is sent as 1200.0 seconds.
      if (mAccumulateLiveTime > 0 && mStartLogged) {
        sendLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, mAccumulateLiveTime);
        mAccumulateLiveTime = 0;
      }
    }
  };

  private Runnable mSendLogInternal = new Runnable() {
    @Override
    public void run() {
      for (int i = 0; i < mPendingLogs.size(); ++i) {
        final LogRecord recorder = mPendingLogs.get(i);

        // Durations are stored in milliseconds and sent as seconds.
        UserLog.packUserLogMessage(recorder.logId_, recorder.duration_ / 1000.f,
                mApkVersionName, mContentId, mMainContentId, true);
        Log.i(TAG, "Send log: id=" + recorder.logId_ + " duration=" + recorder.duration_ / 1000.f);
      }

      // Cleared after the loop so each queued record is sent once.
      mPendingLogs.clear();
    }
  };

  public static void onResume(TvMainActivity main_activity) {
    ensureInit(main_activity);
    sInstance.restartLogger();
  }

  public static void onPause(TvMainActivity main_activity) {
    ensureInit(main_activity);
    sInstance.pauseLogger();
  }

  public static void onStop(TvMainActivity main_activity) {
    ensureInit(main_activity);
    // The final duration is flushed only when a connection exists at stop time; otherwise the
    // total stays in memory.
    if (NetConnectionHelper.isConnected()) {
      sInstance.doLastLogging();
    }
  }

  private static void ensureInit(TvMainActivity main_activity) {
    if (sInstance == null) {
      sInstance = new LifecycleLogger(main_activity);
    }
  }

  private void restartLogger() {
    Log.i(TAG, "restartLogger");

    // The instance is static, so the start event is sent once per process, not once per resume.
    if (!mStartLogged) {
      sendLog(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START, 0.f);
      mStartLogged = true;
    }

    mAccumulateStartTime = SystemClock.elapsedRealtime();
    // Time already built up shortens the first tick. With 300,000 ms stored, the next report comes
    // after 900,000 ms. At zero or below, the report runs at once and reschedules itself.
    long delay = DURATION_REPORT_PERIOD - mAccumulateLiveTime;
    if (delay > 0) {
      mMainThreadHandler.postDelayed(mPeriodicityReportDuration, DURATION_REPORT_PERIOD - mAccumulateLiveTime);
    } else {
      this.mPeriodicityReportDuration.run();
    }
  }

  private void pauseLogger() {
    Log.i(TAG, "pauseLogger");

    accumulateLiveTime();
    mMainThreadHandler.removeCallbacks(mPeriodicityReportDuration);
    // 30 * 1000 ms. If no later request replaces it, the end record goes out 30 s after the pause.
    sendUpdateDurationLog(30 * 1000);
  }

  private void sendUpdateDurationLog(int delay_ms) {
    // Removing first means only the newest request for an end record stays pending.
    mMainThreadHandler.removeCallbacks(mLogDuration);

    if (delay_ms != 0) {
      mMainThreadHandler.postDelayed(mLogDuration, delay_ms);
    } else {
      mLogDuration.run();
    }
  }

  private void accumulateLiveTime() {
    mAccumulateLiveTime += SystemClock.elapsedRealtime() - mAccumulateStartTime;
    // Moving the start point forward makes the next call count only the time since this one, so no
    // interval is added twice.
    mAccumulateStartTime = SystemClock.elapsedRealtime();
  }

  private void sendLog(int log_id, float duration) {
    LogRecord recorder = new LogRecord(log_id, duration);
    mPendingLogs.add(recorder);

    NetConnectionHelper.callWhenNetworkConnected(mSendLogInternal);
  }

  private void doLastLogging() {
    if (mAccumulateLiveTime > 0 && mStartLogged) {
      // Runs the end report on the calling thread. The call then blocks for 500 ms before
      // returning.
      sInstance.mLogDuration.run();
      SystemClock.sleep(500);
    }
  }

  private class LogRecord {
    public int logId_;
    public float duration_;

    LogRecord(int log_id, float duration) {
      logId_ = log_id;
      duration_ = duration;
    }
  }
}
