/*
 * Downloads one URL into one file on a background thread that the constructor starts, and reports
 * progress, completion or a reason code through an optional callback. The thread deletes the
 * target path, sends a GET, requires status 200 and a positive content length, then copies the
 * body in 8 KB chunks until the stream ends or stopDownload sets the stop flag. Errors go through
 * reportFatalError, which stores the reason that waitForDone later returns. waitForDone blocks on
 * mLock until the thread sets mDownloadExcuted, so it may be called before or after the download
 * ends.
 */
package cn.seldanix.base_utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownloadEx {
	private static String TAG = "HttpDownloadEx";

	/**
	 * Every method here runs on the download thread, not the caller's thread, and priv is the
	 * object given to the constructor, handed back unchanged.
	 */
	public interface StatusCallback {
		public void onProgress(Object priv, long xferd, long total);

		public void onError(Object priv, int code);

		public void onDone(Object priv);
	}

	public final static int REASON_no_error = 0;

	/**
	 * Reason codes passed to onError and returned by waitForDone.
	 */
	public final static int REASON_user_cancel = 10;
	public final static int REASON_unknown = 11;
	public final static int REASON_net_issue = 12;
	public final static int REASON_response_status_error = 13;
	public final static int REASON_file_length_zero = 14;
	public final static int REASON_io_failed = 16;

	/**
	 * Stays REASON_no_error unless reportFatalError runs, so a finished download returns 0 from
	 * waitForDone.
	 */
	private int mErrorStatus = REASON_no_error;

	private StatusCallback mStatusCallback = null;
	private Object mStatusCallbackPriv = null;
	private String mDownloadFullpath = null;
	/**
	 * Written by stopDownload on another thread and read once per pass of the copy loop.
	 */
	private boolean mStopDownloading = false;
	/**
	 * Set under mLock when the thread ends, so a later waitForDone returns at once instead of
	 * waiting for a notify that already happened.
	 */
	private boolean mDownloadExcuted = false;
	private Object mLock = null;

	public HttpDownloadEx(String url, String file_name,
			StatusCallback callback, Object priv) {
		super();
		// The lock must exist before init starts the thread that synchronizes on it.
		mLock = new Object();
		init(url, file_name, callback, priv);
	}

	private void init(final String url, final String file_name,
			StatusCallback callback, Object priv) {
		mDownloadFullpath = file_name;
		mStatusCallback = callback;
		mStatusCallbackPriv = priv;
		Log.i(TAG, "HttpDownload(): url=" + url + " save_full_path="
				+ file_name);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Set just before each deliberate RuntimeException so the RuntimeException catch
				// reports that cause; any other RuntimeException reports REASON_unknown.
				int failed_reason = REASON_unknown;
				InputStream is = null;
				FileOutputStream fos = null;
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				request.setHeader("If-Modified-Since", "0");

				Log.i(TAG, "HttpDownload(): downloading url=" + url
						+ " save_full_path=" + file_name);
				try {
					long xferd = 0;
					long download_length = 0;// 资源文件的大小

					// Removing the old file first means a failure before writing leaves nothing at
					// the path.
					DiskIOUtils.deleteFileOrDir(mDownloadFullpath);

					HttpResponse response = httpclient.execute(request);
					HttpEntity entity = response.getEntity();
					// getContentLength gives -1 when the length is unknown, so such responses fail
					// below with REASON_file_length_zero.
					download_length = entity.getContentLength();
					Log.i(TAG, "downloadThread: download length="
							+ download_length);
					// Any other status, including a 304 reply, is treated as an error.
					if (response.getStatusLine().getStatusCode() != 200) {
						Log.e(TAG,
								"downloadThread: response failed ResponseCode="
										+ response.getStatusLine()
												.getStatusCode());
						failed_reason = REASON_response_status_error;
						throw new RuntimeException("server no response!");
					}

					if (download_length <= 0) {
						failed_reason = REASON_file_length_zero;
						throw new RuntimeException("file is incorrect!");
					}

					is = entity.getContent();

					if (is == null) {
						failed_reason = REASON_io_failed;
						throw new RuntimeException("isStream is null");
					}

					File file = new File(mDownloadFullpath);

					fos = new FileOutputStream(file);
					byte[] buf = new byte[8192];

					int ch = -1;
					double last_level = 0;
					double current_level = 0;
					reportDownloadProgress(0, download_length);
					// The loop ends when the stop flag is set or read returns -1 at end of stream.
					while (mStopDownloading == false) {
						ch = is.read(buf);
						if (ch <= 0) {
							break;
						}
						xferd += ch;
						fos.write(buf, 0, ch);
						current_level = (double) xferd
								/ (double) download_length;
						// Progress is reported each time the fraction grows by 0.2%, e.g. every
						// 2,000 bytes or more of a 1,000,000-byte file, or every 200,000 bytes of
						// a 100,000,000-byte file; the else branch still reports the final 100%
						// when the last chunk is below that step.
						if (current_level - last_level >= 0.002) {
							reportDownloadProgress(xferd, download_length);
							last_level = current_level;
						} else if (xferd == download_length) {
							reportDownloadProgress(xferd, download_length);
						}
					}

					Log.i(TAG, "out of loop");
					// onDone is reported whenever the stream ends without a stop request.
					if (mStopDownloading) {
						reportFatalError(REASON_user_cancel);
					} else {
						reportFinished();
					}

					try {
						synchronized (mLock) {
							mLock.notify();
							mDownloadExcuted = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "mLock.notify Exception");
					}
					httpclient.getConnectionManager().closeExpiredConnections();
					httpclient.getConnectionManager().shutdown();
					// An exception thrown after the streams open leaves them to the finally block.
					is.close();
					Log.i(TAG, " input stream closed");
					fos.close();
					Log.i(TAG, " fileOutputStream closed");

				} catch (ClientProtocolException e) {
					Log.e(TAG, "downloadThread: ClientProtocolException");
					reportFatalError(REASON_net_issue);
				} catch (IOException e) {
					Log.e(TAG, "downloadThread: IOException");
					reportFatalError(REASON_io_failed);
				} catch (RuntimeException e) {
					Log.e(TAG, "downloadThread: RuntimeException");
					reportFatalError(failed_reason);
				} catch (Exception e) {
					Log.e(TAG, "downloadThread: common Exception");
					reportFatalError(REASON_unknown);
				} finally {
					// Closes the streams when an exception skipped the closes in the try block.
					try {
						if (is != null) {
							is.close();
						}
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						Log.e(TAG, "downloadThread: close IOException");
					}
					// wake up waitForDone() on error paths as well
					synchronized (mLock) {
						mDownloadExcuted = true;
						mLock.notifyAll();
					}
					Log.i(TAG, "downloadThread: close connection");
				}
			}
		}).start();
	}

	/**
	 * Returns the stored reason, or REASON_unknown if the wait is interrupted.
	 */
	public int waitForDone() {
		try {
			synchronized (mLock) {
				if (mDownloadExcuted == false) {
					mLock.wait();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "waitForDone: common Exception");
			return REASON_unknown;
		}
		return mErrorStatus;
	}

	/**
	 * Takes effect only at the next loop check; a blocked connect or read is not interrupted.
	 */
	public void stopDownload() {
		mStopDownloading = true;
	}

	private void reportDownloadProgress(long xferd, long total) {
		if (mStatusCallback != null) {
			mStatusCallback.onProgress(mStatusCallbackPriv, xferd, total);
		}
	}

	private void reportFinished() {
		if (mStatusCallback != null) {
			mStatusCallback.onDone(mStatusCallbackPriv);
		}
	}

	private void reportFatalError(int reason) {
		// The reason is stored before the callback runs, so waitForDone sees it even if the
		// callback throws.
		mErrorStatus = reason;
		if (mStatusCallback != null) {
			mStatusCallback.onError(mStatusCallbackPriv, reason);
		}
	}
}
