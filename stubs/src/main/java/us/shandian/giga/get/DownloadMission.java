/*
 * Stand-in for the GigaGet downloader's us.shandian.giga.get.DownloadMission (outside library, not
 * served by any registry), with the fields and listener MTDownloader uses. A mission downloads one
 * url in blocks of BLOCK_SIZE bytes with Range requests on threadCount threads, each taking
 * SpeedBucket.takeBucket() before each read of SpeedBucket.BUCKET_SIZE bytes so that
 * MTDownloader.setLimit holds. A server without ranges (or without a length) is downloaded on one
 * thread from the start (fallback / chunked). Pausing keeps the bytes done per block in the record
 * file, and resuming goes on from there. Neither a resume nor a delete waits for the mission's
 * threads to stop: a resume while they stop goes on once they have, and a deleted mission's files
 * go with its threads, before a new mission of the same url runs. The listeners hear of the
 * mission on the main thread, and not once it is deleted.
 */
package us.shandian.giga.get;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.seldanix.mtdownloader.SpeedBucket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import us.shandian.giga.util.Utility;

public class DownloadMission {
    private static final String TAG = "DownloadMission";

    public interface MissionListener {
        void onProgressUpdate(String token, long done, long total);
        void onFinish(String token);
        void onError(String token, int errCode);
    }

    public static final String RECORD_SUFFIX = ".giga";
    public static final int BLOCK_SIZE = 64 * 1024;
    public static final int ERROR_SERVER_UNSUPPORTED = -10;
    public static final int ERROR_UNKNOWN = -12;
    private static final int RETRY_MAX = 3;
    private static final int RETRY_INTERVAL_MS = 500;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;

    public String token;
    public String url;
    public String name;
    public String origin_name;
    public String location;
    public String md5 = null;
    public long length = -1;
    public long done = 0;
    public int threadCount = 1;
    public int errCode = 0;
    public volatile boolean running = false;
    public boolean finished = false;
    public boolean fallback = false;
    public boolean chunked = false;
    public float speed = 0.0f;

    private long[] mBlockDone = null;
    private int mNextBlock = 0;
    private volatile boolean mDeleted = false;
    private boolean mRestart = false;
    private volatile boolean mFailed = false;
    private volatile boolean mStop = false;
    private File mRecord;
    private Thread mThread = null;
    private long mSpeedTime = 0;
    private long mSpeedDone = 0;
    private final List<MissionListener> mListeners = new ArrayList<MissionListener>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    DownloadMission(String token, String url, File file, File record, int threads) {
        this.token = token;
        this.url = url;
        this.name = file.getName();
        this.location = file.getParent();
        this.origin_name = url.substring(url.lastIndexOf('/') + 1);
        this.threadCount = threads;
        mRecord = record;
    }

    public void addListener(MissionListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    synchronized void start() {
        if (finished || mDeleted) {
            return;
        }
        if (mThread != null) {
            // still running, or stopping after a pause: then it goes on once it has stopped
            mRestart = mStop;
            return;
        }
        begin();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // a deleted mission of the same url first stops and removes its files
                    synchronized (mRecord.getPath().intern()) {
                        runMission();
                    }
                    synchronized (DownloadMission.this) {
                        if (!mRestart || finished || mDeleted) {
                            mThread = null;
                            break;
                        }
                        mRestart = false;
                        begin();
                    }
                }
            }
        }, "giga-" + token);
        mThread.start();
    }

    private void begin() {
        running = true;
        mStop = false;
        mFailed = false;
        errCode = 0;
    }

    /* the threads stop after their current read; running turns false when they have */
    synchronized void pause() {
        mStop = true;
        mRestart = false;
    }

    synchronized void delete() {
        mDeleted = true;
        mStop = true;
        if (!running) {
            removeFiles();
        }
    }

    private void removeFiles() {
        new File(location, name).delete();
        mRecord.delete();
    }

    private void runMission() {
        int err = 0;
        boolean complete = false;
        try {
            if (mBlockDone == null) {
                probe();
            }
            complete = fallback ? downloadWhole() : downloadBlocks();
        } catch (ServerException e) {
            Log.e(TAG, "mission " + token + ": " + e.getMessage());
            err = ERROR_SERVER_UNSUPPORTED;
        } catch (Exception e) {
            Log.e(TAG, "mission " + token + " failed: " + e);
            err = ERROR_UNKNOWN;
        }
        synchronized (this) {
            errCode = err;
            finished = complete && err == 0;
            if (finished && length < 0) {
                length = done;
            }
            running = false;
            speed = 0.0f;
            if (mDeleted) {
                removeFiles();
            }
        }
        save();
        if (Utility.DEBUG) {
            Log.d(TAG, "mission " + token + " ends: done=" + done + " length=" + length + " errCode=" + err);
        }
        if (err != 0 || complete) {
            notifyListeners(err, complete, done);
        }
    }

    /* asks for the whole file with a range to learn its length and whether ranges work */
    private void probe() throws IOException {
        HttpURLConnection conn = connect("bytes=0-");
        try {
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                String range = conn.getHeaderField("Content-Range");
                length = range != null && range.contains("/")
                        ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim())
                        : conn.getContentLengthLong();
                fallback = length < 0;
            } else if (code == HttpURLConnection.HTTP_OK) {
                length = conn.getContentLengthLong();
                fallback = true;
            } else {
                throw new ServerException("status code " + code);
            }
            chunked = length < 0;
        } finally {
            conn.disconnect();
        }
        if (fallback) {
            threadCount = 1;
        } else {
            mBlockDone = new long[(int) ((length + BLOCK_SIZE - 1) / BLOCK_SIZE)];
            RandomAccessFile file = new RandomAccessFile(new File(location, name), "rw");
            file.setLength(length);
            file.close();
        }
        if (Utility.DEBUG) {
            Log.d(TAG, "mission " + token + ": length=" + length + " fallback=" + fallback + " chunked=" + chunked);
        }
        save();
    }

    private boolean downloadBlocks() throws Exception {
        synchronized (this) {
            mNextBlock = 0;
        }
        final Exception[] failure = new Exception[1];
        List<Thread> threads = new ArrayList<Thread>();
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int block;
                        while ((block = nextBlock()) >= 0) {
                            downloadBlock(block);
                        }
                    } catch (Exception e) {
                        synchronized (failure) {
                            if (failure[0] == null) {
                                failure[0] = e;
                            }
                        }
                        mFailed = true;
                    }
                }
            }, "giga-" + token + "-" + i);
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        synchronized (this) {
            for (int block = 0; block < mBlockDone.length; block++) {
                if (mBlockDone[block] < blockLength(block)) {
                    return false;
                }
            }
        }
        return true;
    }

    private synchronized int nextBlock() {
        while (!mStop && !mFailed && mNextBlock < mBlockDone.length) {
            int block = mNextBlock++;
            if (mBlockDone[block] < blockLength(block)) {
                return block;
            }
        }
        return -1;
    }

    private long blockLength(int block) {
        return Math.min(BLOCK_SIZE, length - (long) block * BLOCK_SIZE);
    }

    private void downloadBlock(int block) throws Exception {
        for (int retry = 1; ; retry++) {
            try {
                fetchBlock(block);
                return;
            } catch (ServerException e) {
                throw e;
            } catch (IOException e) {
                if (retry >= RETRY_MAX || mStop || mFailed) {
                    throw e;
                }
                Log.w(TAG, "mission " + token + " block " + block + " retry " + retry + ": " + e);
                Thread.sleep(RETRY_INTERVAL_MS);
            }
        }
    }

    private void fetchBlock(int block) throws IOException {
        long start;
        synchronized (this) {
            start = (long) block * BLOCK_SIZE + mBlockDone[block];
        }
        long end = (long) block * BLOCK_SIZE + blockLength(block) - 1;
        HttpURLConnection conn = connect("bytes=" + start + "-" + end);
        RandomAccessFile file = null;
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new ServerException("status code " + code + " for block " + block);
            }
            file = new RandomAccessFile(new File(location, name), "rw");
            file.seek(start);
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[SpeedBucket.BUCKET_SIZE];
            while (!mStop && !mFailed) {
                SpeedBucket.takeBucket();
                int num = in.read(buffer, 0, (int) Math.min(buffer.length, end + 1 - file.getFilePointer()));
                if (num <= 0) {
                    break;
                }
                file.write(buffer, 0, num);
                synchronized (this) {
                    mBlockDone[block] += num;
                    done += num;
                }
                notifyProgress();
            }
            in.close();
            if (!mStop && !mFailed && file.getFilePointer() <= end) {
                throw new IOException("block " + block + " ends at " + file.getFilePointer() + " of " + end);
            }
        } finally {
            if (file != null) {
                file.close();
            }
            conn.disconnect();
        }
    }

    /* without ranges: the whole file on this thread, from the start each time */
    private boolean downloadWhole() throws Exception {
        for (int retry = 1; ; retry++) {
            HttpURLConnection conn = connect(null);
            try {
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new ServerException("status code " + code);
                }
                synchronized (this) {
                    done = 0;
                }
                InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(new File(location, name));
                try {
                    byte[] buffer = new byte[SpeedBucket.BUCKET_SIZE];
                    while (!mStop) {
                        SpeedBucket.takeBucket();
                        int num = in.read(buffer);
                        if (num < 0) {
                            break;
                        }
                        out.write(buffer, 0, num);
                        synchronized (this) {
                            done += num;
                        }
                        notifyProgress();
                    }
                } finally {
                    in.close();
                    out.close();
                }
                if (mStop) {
                    return false;
                }
                if (length >= 0 && done != length) {
                    throw new IOException("got " + done + " of " + length + " bytes");
                }
                return true;
            } catch (ServerException e) {
                throw e;
            } catch (IOException e) {
                if (retry >= RETRY_MAX || mStop) {
                    throw e;
                }
                Log.w(TAG, "mission " + token + " retry " + retry + ": " + e);
                Thread.sleep(RETRY_INTERVAL_MS);
            } finally {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection connect(String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // no keep-alive: a paused block's connection is closed, not read to its end
        conn.setRequestProperty("Connection", "close");
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        return conn;
    }

    private void notifyProgress() {
        long now = System.currentTimeMillis();
        long curr_done;
        synchronized (this) {
            curr_done = done;
            if (mSpeedTime == 0) {
                mSpeedTime = now;
                mSpeedDone = curr_done;
            } else if (now - mSpeedTime >= 500) {
                // KB per second over the last half second or more
                speed = (curr_done - mSpeedDone) / 1024.0f * 1000 / (now - mSpeedTime);
                mSpeedTime = now;
                mSpeedDone = curr_done;
            }
        }
        notifyListeners(0, false, curr_done);
    }

    /* an error, else the finish, else the progress, told on the main thread unless the mission is deleted by then */
    private void notifyListeners(final int err, final boolean complete, final long curr_done) {
        final List<MissionListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<MissionListener>(mListeners);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MissionListener listener : listeners) {
                    if (mDeleted) {
                        return;
                    }
                    if (err != 0) {
                        listener.onError(token, err);
                    } else if (complete) {
                        listener.onFinish(token);
                    } else {
                        listener.onProgressUpdate(token, curr_done, length);
                    }
                }
            }
        });
    }

    /* the record file keeps the mission across restarts */
    synchronized void save() {
        if (mDeleted) {
            return;
        }
        try {
            JSONObject record = new JSONObject();
            record.put("token", token);
            record.put("url", url);
            record.put("name", name);
            record.put("origin_name", origin_name);
            record.put("location", location);
            record.put("length", length);
            record.put("done", done);
            record.put("threadCount", threadCount);
            record.put("errCode", errCode);
            record.put("finished", finished);
            record.put("fallback", fallback);
            record.put("chunked", chunked);
            if (mBlockDone != null) {
                JSONArray blocks = new JSONArray();
                for (long block_done : mBlockDone) {
                    blocks.put(block_done);
                }
                record.put("blocks", blocks);
            }
            Files.write(mRecord.toPath(), record.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "save record " + mRecord + " failed: " + e);
        }
    }

    static DownloadMission load(File record) {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
            DownloadMission mission = new DownloadMission(json.getString("token"), json.getString("url"),
                    new File(json.getString("location"), json.getString("name")), record, json.getInt("threadCount"));
            mission.origin_name = json.getString("origin_name");
            mission.length = json.getLong("length");
            mission.done = json.getLong("done");
            mission.errCode = json.getInt("errCode");
            mission.finished = json.getBoolean("finished");
            mission.fallback = json.getBoolean("fallback");
            mission.chunked = json.getBoolean("chunked");
            JSONArray blocks = json.optJSONArray("blocks");
            if (blocks != null && !mission.fallback) {
                mission.mBlockDone = new long[blocks.length()];
                for (int i = 0; i < blocks.length(); i++) {
                    mission.mBlockDone[i] = blocks.getLong(i);
                }
            }
            return mission;
        } catch (Exception e) {
            Log.e(TAG, "load record " + record + " failed: " + e);
            return null;
        }
    }

    private static class ServerException extends IOException {
        ServerException(String message) {
            super(message);
        }
    }
}
