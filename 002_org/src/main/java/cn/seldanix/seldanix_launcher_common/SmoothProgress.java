/*
 * Produces a progress value that rises linearly with elapsed time from a base point, is capped at
 * a maximum, and is reported through a callback posted to a caller-supplied Handler. start()
 * resets the state and spawns a worker thread that recomputes the value every 300 ms. A running
 * token is bumped by start and stop, and each worker loops only while the token still equals the
 * one it captured, so a new start or a stop ends the old worker. setMaxProgress and the speed
 * methods rebase the base time and base progress to now, so the line continues from the current
 * value with a new slope.
 */
package cn.seldanix.seldanix_launcher_common;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 封装进度条平滑处理方法
 */
public class SmoothProgress {
	public interface StepCallback {
		void advance(double cur_progress);
	}

	private Handler mStepExecThreadHandler = null;
	private int mRunningToken = 0;
	private ReentrantLock mLocker = new ReentrantLock();
	private StepCallback mStepCallback;
	private long mBaseTimeMs;
	private double mBaseProgress;
	private double mCurrentProgress;
	private double mMaxProgress;
	private double mPercentPerMillionSecond;
	private Runnable mLastStepTask = null;
	private static String TAG = "SmoothProgress";

	/**
	 * 开始平滑进度处理
	 * 
	 * @param step_callback
	 *            进度条步进后对外反馈的回调接口
	 * @param exec_thread_msg_handler
	 *            回调接口被调用时，所属线程的消息处理器
	 * @param max_progress_start_with
	 *            最大进度：不能超过1.0(100%)
	 * @param expect_total_time
	 *            从0.0(0%)运行到1.0(100%)的预估用时(秒)
	 */
	public void start(StepCallback step_callback,
			Handler exec_thread_msg_handler,
			double max_progress_start_with,
			double expect_total_time) {

		if (exec_thread_msg_handler == null || step_callback == null) {
			Log.e(TAG,
					"SmoothProgress(): StepCallback is null, execute thread handler is null");
			return;
		}

		final int running_token;
		synchronized (mLocker) {

			mStepExecThreadHandler = exec_thread_msg_handler;
			mStepCallback = step_callback;

			// Bumping the token ends any worker left over from an earlier start.
			++mRunningToken;
			running_token = mRunningToken;
			mBaseTimeMs = SystemClock.elapsedRealtime();
			// Rate per millisecond: with a total time of 10 s the rate is 0.0001, so after 2000 ms
			// the progress is 0.2.
			mPercentPerMillionSecond = 1.0 / (1000.0 * expect_total_time);
			mMaxProgress = max_progress_start_with;
			mCurrentProgress = 0.0;
			mBaseProgress = 0.0;

		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				while (mRunningToken == running_token) {
					// Synchronizes on the lock's monitor, as start() and the setters do.
					synchronized (mLocker) {
						// Rechecked under the lock, because stop() may have run between the loop
						// test and taking the lock.
						if (mRunningToken == running_token) {
							long elapsed_time = SystemClock.elapsedRealtime()
									- mBaseTimeMs;
							mCurrentProgress = mBaseProgress
									+ mPercentPerMillionSecond * elapsed_time;
							if (mCurrentProgress > mMaxProgress) {
								mCurrentProgress = mMaxProgress;
							}

							// Copied into a final local so the posted task reports this tick's
							// value even if the fields change before it runs.
							final double new_progress = mCurrentProgress;

							// Drops the previous tick's task if it has not run yet, so a slow
							// handler thread gets only the newest value instead of a backlog.
							if (mLastStepTask != null) {
								mStepExecThreadHandler
										.removeCallbacks(mLastStepTask);
							}
							mLastStepTask = new Runnable() {

								@Override
								public void run() {
									mStepCallback.advance(new_progress);
								}
							};
							mStepExecThreadHandler.post(mLastStepTask);
						}
					}
					// Sleeps outside the lock so the setters and stop() are not blocked between
					// ticks.
					SystemClock.sleep(300);
				}
			}
		}).start();
	}

	/**
	 * 停止平滑进度处理逻辑
	 * 
	 * （注意：该方法的调用不会结束已经调用但还未执行完的StepCallback）
	 */
	public void stop() {
		synchronized (mLocker) {
			if (mLastStepTask != null) {
				mStepExecThreadHandler.removeCallbacks(mLastStepTask);
			}
			// The worker notices the new token at its next check and exits; it posts nothing more.
			++mRunningToken;
		}
	}

	/**
	 * 修改最大百分比 接口，进度条不能后退
	 * 
	 * @param new_max_progress
	 *            <br>
	 *            不大于当前最大进度：忽略不做处理<br>
	 *            大于当前最大进度：调整进度步进，预计在800毫秒后达到该百分比
	 */
	public void setMaxProgress(double new_max_progress) {
		synchronized (mLocker) {
			if (new_max_progress > mMaxProgress) {
				// Rebases only if progress has already reached the old cap, or after an earlier
				// rebase. Otherwise only the cap rises and the original slope continues. Example:
				// current 0.5 equals max 0.5 and the new max is 0.8, so the rate is 0.3/800 =
				// 0.000375 per ms and 0.8 is reached after 800 ms.
				if (mCurrentProgress == mMaxProgress || mBaseProgress > 0) {
					mPercentPerMillionSecond = (new_max_progress - mCurrentProgress) / 800;
					mBaseProgress = mCurrentProgress;
					mBaseTimeMs = SystemClock.elapsedRealtime();
				}
				mMaxProgress = new_max_progress;
			}
		}
	}

	/**
	 * 把步进速度调整为预期的总用时
	 * 
	 * @param expect_total_time
	 *            从当前进度(currentProgress)运行到最大进度(mMaxProgress)的预估用时
	 */
	public void speedUpToMax(double expect_total_time) {
		// Identical to slowDownToMax: both set the rate from the current gap and time, so whether
		// it speeds up or slows down depends only on those values.
		changeToMaxSpeed(expect_total_time);
	}

	/**
	 * 把步进速度调整为预期的总用时
	 * 
	 * @param expect_total_time
	 *            从当前进度(currentProgress)运行到最大进度(mMaxProgress)的预估用时
	 */
	public void slowDownToMax(double expect_total_time) {
		changeToMaxSpeed(expect_total_time);
	}

	private void changeToMaxSpeed(double expect_total_time) {
		// Rate to cover the remaining gap in the given seconds; for example a gap of 0.3 over 2 s
		// gives 0.00015 per ms.
		synchronized (mLocker) {
			mPercentPerMillionSecond = (mMaxProgress - mCurrentProgress)
					/ (1000.0 * expect_total_time);
			// Rebasing at the current value keeps the shown progress from jumping when the slope
			// changes.
			mBaseProgress = mCurrentProgress;
			mBaseTimeMs = SystemClock.elapsedRealtime();
		}
	}

}
