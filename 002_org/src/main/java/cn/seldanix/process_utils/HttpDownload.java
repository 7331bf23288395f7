/*
 * Fetches one URL with HttpURLConnection into one file. The transfer starts in the constructor, so
 * there is no separate start call and each instance runs once. A volatile flag shared with the
 * worker thread lets stopDownload end the read loop. Results go out as onProgress calls followed
 * by onDone or an onError code, and all of them pass through post, so the optional handler decides
 * which thread they run on.
 */
package cn.seldanix.process_utils;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to one file on a thread started by the constructor. The callbacks run on
 * callback_handler's thread when one is given, else on the download thread.
 */
public class HttpDownload {
    private static final String TAG = "HttpDownload";

    public interface StatusCallback {
        void onProgress(double percent); // 0 to 100
        void onDone();
        void onError(int error_code);
    }

    public final static int REASON_user_cancel = 10;
    public final static int REASON_unknown = 11;
    public final static int REASON_net_issue = 12;
    public final static int REASON_response_status_error = 13;
    public final static int REASON_file_length_zero = 14;
    public final static int REASON_io_failed = 16;

    private final String mUrl;
    private final String mFilePath;
    private final StatusCallback mCallback;
    private final Handler mCallbackHandler;
    /**
     * stopDownload may write this from any thread; volatile makes the write visible to the worker
     * at its next loop test without locking.
     */
    private volatile boolean mStopDownloading = false;

    public HttpDownload(String url, String file_path, StatusCallback callback) {
        this(url, file_path, false, callback, null);
    }

    public HttpDownload(String url, String file_path, StatusCallback callback, Handler callback_handler) {
        this(url, file_path, false, callback, callback_handler);
    }

    /**
     * resume: no caller asks for one; the file is always downloaded whole.
     */
    public HttpDownload(String url, String file_path, boolean resume, StatusCallback callback,
            Handler callback_handler) {
        mUrl = url;
        mFilePath = file_path;
        mCallback = callback;
        mCallbackHandler = callback_handler;
        Log.i(TAG, "HttpDownload(): url=" + url + " save_full_path=" + file_path);
        // The thread starts inside the constructor, so callbacks can fire before the caller has
        // even stored the new instance.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, TAG).start();
    }

    /**
     * The download stops after the read in progress and reports REASON_user_cancel.
     */
    public void stopDownload() {
        mStopDownloading = true;
    }

    private void download() {
        File file = new File(mFilePath);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            // 5 s to connect and 10 s between reads; a timeout raises an IOException and ends as
            // REASON_net_issue.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            int status_code = conn.getResponseCode();
            // Only 200 is accepted; any other status, 206 included, ends as
            // REASON_response_status_error.
            if (status_code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download(): response failed ResponseCode=" + status_code);
                reportError(REASON_response_status_error);
                return;
            }
            // getContentLengthLong returns -1 when the server sends no length. The download then
            // runs to the end of the stream with no progress reports and no truncation check,
            // while an explicit length of 0 is refused.
            long total = conn.getContentLengthLong();
            if (total == 0) {
                reportError(REASON_file_length_zero);
                return;
            }

            OutputStream os;
            try {
                // Opening the stream truncates any file already at the path.
                os = new FileOutputStream(file);
            } catch (IOException e) {
                Log.e(TAG, "download(): can't write " + mFilePath);
                reportError(REASON_io_failed);
                return;
            }
            InputStream is = conn.getInputStream();
            long xferd = 0;
            try {
                byte[] buf = new byte[8192];
                // Starting at -1 makes the first block always pass the 0.2 step test.
                double last_percent = -1;
                int len;
                while (!mStopDownloading && (len = is.read(buf)) > 0) {
                    os.write(buf, 0, len);
                    xferd += len;
                    if (total > 0) {
                        // Example: with a total of 1,000,000 bytes, each 8192-byte block adds
                        // about 0.82 percent, so every block is reported; with a total of
                        // 100,000,000 bytes, a report comes about every 200,000 bytes.
                        double percent = xferd * 100.0 / total;
                        // about every 0.2%, and always the last block
                        if (percent - last_percent >= 0.2 || xferd == total) {
                            reportProgress(percent);
                            last_percent = percent;
                        }
                    }
                }
            } finally {
                is.close();
                os.close();
            }
            // The stop flag is checked first, so a stop that arrives after the last byte still
            // reports REASON_user_cancel rather than onDone.
            if (mStopDownloading) {
                reportError(REASON_user_cancel);
            } else if (total > 0 && xferd < total) {
                Log.e(TAG, "download(): connection lost at " + xferd + "/" + total);
                reportError(REASON_net_issue);
            } else {
                reportDone();
            }
        } catch (IOException e) {
            Log.e(TAG, "download(): IOException " + e);
            reportError(REASON_net_issue);
        } catch (Exception e) {
            Log.e(TAG, "download(): Exception " + e);
            reportError(REASON_unknown);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void post(Runnable r) {
        // With a handler, the callback is queued and runs later on that handler's looper. Without
        // one it runs synchronously on the download thread, so a slow callback slows the transfer.
        if (mCallbackHandler != null) {
            mCallbackHandler.post(r);
        } else {
            r.run();
        }
    }

    private void reportProgress(final double percent) {
        post(new Runnable() {
            @Override
            public void run() {
                mCallback.onProgress(percent);
            }
        });
    }

    private void reportDone() {
        post(new Runnable() {
            @Override
            public void run() {
                mCallback.onDone();
            }
        });
    }

    private void reportError(final int error_code) {
        post(new Runnable() {
            @Override
            public void run() {
                mCallback.onError(error_code);
            }
        });
    }
}
