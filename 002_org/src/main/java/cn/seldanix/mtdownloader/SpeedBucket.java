/*
 * Limits download speed with a process-wide token bucket counted in 8 KB units. A refill thread,
 * started with the lazily created instance, adds buckets every 500 ms; takeBucket removes one and
 * blocks while none are left, or returns at once when no limit is set. One lock guards the count,
 * with mNotEmpty waking takers and mNotFull waking the refill thread.
 */
package cn.seldanix.mtdownloader;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SpeedBucket {
	
	private static final String TAG = "SpeedBucket";
	
	public final static int BUCKET_SIZE = 8*1024;
	
	private static SpeedBucket mInstance = null;
	
	/* === 信号 === */
	
    private final int MAX_BUCKET_CNT = 50;
    final Lock mLocker   = new ReentrantLock();
    final Condition mNotFull  = mLocker.newCondition();
    final Condition mNotEmpty = mLocker.newCondition();

    /**
     * Starts full, so once a limit is set the first 50 takes (400 KB) pass without waiting.
     */
    int     mCurrentBucketsCount = MAX_BUCKET_CNT; // 初始: 满 ~ (50/50)
    private int     mSpeedLimit = -1;        // -1:无限速

	/* === 实现 === */
    
    private SpeedBucket() {
    	// 每500ms向桶中补充块
    	new Thread( new Runnable() {
			@Override
			public void run() {
				while( true ) {
					// mSpeedLimit is buckets per second, so half is added per 500 ms tick; e.g.
					// setLimit(100) stores 12, adds 6 per tick, about 96 KB/s.
					int buckets = ( mSpeedLimit < 0 ? 5 : mSpeedLimit / 2 );
					putBucket(buckets);
					SystemClock.sleep(500);
				}
			}
    	} ).start();
    }
    
    private static synchronized void createInstance() {
    	if( mInstance == null ) mInstance = new SpeedBucket();
    }
    
    public static void takeBucket() {
    	createInstance();
    	if( mInstance.mSpeedLimit < 0 ) return;
    	mInstance.takeBucketInternal();
    }
    
    public static void setLimit(int limit_kb_s) {
    	createInstance();
    	if( limit_kb_s < 0 ) {
    		mInstance.mSpeedLimit = -1;
    	} else {
    		// Below 16 kb/s the per-tick refill mSpeedLimit / 2 would round to 0 and takers would
    		// wait forever; 16 gives 2 buckets per second, 1 per tick.
    		if( limit_kb_s < 16 ) limit_kb_s = 16;
    		mInstance.mSpeedLimit = ( limit_kb_s / 8 );
    	}
    }
    
    public static void setNoLimit() {
    	setLimit(-1);
    }
    
    private void takeBucketInternal() {
		mLocker.lock();
		try {
			while ( mCurrentBucketsCount == 0)
				try {
					mNotEmpty.await();
				} catch (InterruptedException e) {
					Log.e(TAG, "takeBucketInternal(): InterruptedException ERROR");
					return;
				}
			mCurrentBucketsCount--;
			// Wakes the refill thread only once the count is below the cap it waits on.
			if (mCurrentBucketsCount < MAX_BUCKET_CNT)
				mNotFull.signal();
		} finally {
			mLocker.unlock();
		}
    }
    
    private void putBucket(int buckets) {
		mLocker.lock();
		try {
			while (mCurrentBucketsCount >= MAX_BUCKET_CNT)
				try {
					mNotFull.await();
				} catch (InterruptedException e) {
					Log.e(TAG, "putBucket(): InterruptedException ERROR");
				}
			mCurrentBucketsCount += buckets;
			mNotEmpty.signalAll();
		} finally {
			mLocker.unlock();
		}
    }
}
