/*
 * Serves byte arrays registered by path on a loopback port picked by the system, counting hits per
 * path and the bytes asked for. Requests with a Range header get a 206 slice with Content-Range.
 * cutOff makes the next replies stop halfway and drop the connection, and chunkDelayMs slows the
 * body so a test can interrupt a download. md5 and bytes build test data, and Booter answers the
 * booter queries from maps.
 */
package cn.seldanix.dyload_base;

import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/** Local HTTP server of the update and download tests: files by path, Range requests, cut-off replies. */
public class RangeTestServer {
    private final HttpServer mServer;
    /**
     * Handlers run on a cached pool so several downloads can be served at once; stop shuts the
     * pool down.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> mHits = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> mCutOff = new ConcurrentHashMap<>();
    /**
     * Sum of the lengths announced in replies, counted before any cut-off, so a halved reply still
     * adds its full length.
     */
    public final AtomicLong bytesAsked = new AtomicLong();
    public volatile int chunkDelayMs = 0;

    public RangeTestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void put(String path, byte[] data) {
        mFiles.put(path, data);
    }

    public void put(String path, String text) {
        put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public void remove(String path) {
        mFiles.remove(path);
    }

    /** The next times replies for path stop halfway. */
    public void cutOff(String path, int times) {
        // Replaces any earlier count for the same path.
        mCutOff.put(path, new AtomicInteger(times));
    }

    public int hits(String path) {
        AtomicInteger hits = mHits.get(path);
        return hits == null ? 0 : hits.get();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counted before the lookup, so requests for missing paths count too.
        mHits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        byte[] data = mFiles.get(path);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int start = 0;
        int end = data.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // Handles only bytes=start-end and bytes=start-. Splitting with limit -1 keeps the
            // empty end: bytes=100- on 500 bytes gives 100 to 499, and bytes=100-999 is clamped to
            // 499.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Integer.parseInt(bounds[1]));
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        int length = end + 1 - start;
        // A length of 0 is sent as -1, which HttpExchange takes as no body, whereas 0 would mean a
        // chunked reply.
        exchange.sendResponseHeaders(range != null ? 206 : 200, length == 0 ? -1 : length);
        bytesAsked.addAndGet(length);
        AtomicInteger cut = mCutOff.get(path);
        // getAndDecrement lets a count of 2 cut the next two replies, and later replies go out
        // whole.
        boolean cut_off = cut != null && cut.getAndDecrement() > 0;
        int sent = cut_off ? length / 2 : length;
        OutputStream out = exchange.getResponseBody();
        try {
            // Written in 8192-byte chunks and flushed each time, so the delay falls between chunks
            // the client actually receives.
            for (int pos = 0; pos < sent; pos += 8192) {
                out.write(data, start + pos, Math.min(8192, sent - pos));
                out.flush();
                if (chunkDelayMs > 0) {
                    Thread.sleep(chunkDelayMs);
                }
            }
        } catch (IOException | InterruptedException e) {
            exchange.close();   // the client went away
            return;
        }
        if (cut_off) {
            // Content-Length announced the full length, so the client gets fewer bytes than
            // promised.
            throw new IOException("cut off");   // the server drops the connection halfway
        }
        exchange.close();
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Builds data that is the same for the same seed, and seed v adds v to every byte. The i / 251
     * term shifts the pattern so it does not repeat every 256 bytes. For example, seed 0 gives 0
     * at i = 0 and 31 at i = 1.
     */
    public static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + seed + i / 251);
        }
        return data;
    }

    /** Plays the booter's part: answers queries 1502-1508. */
    public static class Booter extends ControlManagerProcessor {
        public final Map<Integer, Object> answers = new HashMap<>();
        public final Map<String, String> packages = new HashMap<>();

        @Override
        public int onQuery(int querycode, JSONObject result) throws org.json.JSONException {
            // Query 1506 is answered from packages, keyed by the "name" in the request JSON; every
            // other code is answered from answers.
            Object answer = querycode == 1506 ? packages.get(result.getString("name")) : answers.get(querycode);
            // A code with no answer goes to unprocessed rather than being answered with null.
            if (answer == null) {
                return unprocessed("Booter.onQuery", querycode, result);
            }
            result.put("retval", answer);
            return 0;
        }

        @Override
        public int onCommand(int cmdcode, JSONObject command) {
            return unprocessed("Booter.onCommand", cmdcode, command);
        }

        @Override
        public void onMessage(int msgcode, JSONObject message) {
        }
    }
}
