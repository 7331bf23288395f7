/*
 * Answers with a fixed status and body per path from a JDK HttpServer bound to the loopback
 * address, and records every request URI, query included. Tests set routes with route() and read
 * requests afterwards. Routes match on the path alone, so a query string does not change the
 * answer.
 */
package cn.seldanix.process_utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A local HTTP server on 127.0.0.1 for the tests: fixed answers per path, requests recorded. */
public class HelperTestServer implements HttpHandler {
    private final HttpServer mServer;
    /**
     * Path to {status, body}; a second route() for the same path replaces the first.
     */
    private final Map<String, Object[]> mRoutes = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public HelperTestServer(int port) throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back; a backlog of 0 uses
        // the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public HelperTestServer route(String path, int status, byte[] body) {
        mRoutes.put(path, new Object[] {status, body});
        return this;
    }

    public HelperTestServer route(String path, int status, String body) {
        return route(path, status, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestURI().toString());
        Object[] route = mRoutes.get(ex.getRequestURI().getPath());
        // A path with no route gets 404 with no body.
        int status = route == null ? 404 : (Integer) route[0];
        byte[] body = route == null ? new byte[0] : (byte[]) route[1];
        // A length of -1 tells HttpServer there is no body, so an empty route answers with headers
        // only.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
