/*
 * Runs a NanoHTTPD server bound to the loopback address that works as a forward proxy. serve()
 * rebuilds the target URL from the request line and copies the method, the end-to-end request
 * headers and any body onto an HttpURLConnection. It then wraps the upstream status, body and
 * headers into the NanoHTTPD response. Redirects go back to the client instead of being followed.
 * Any failure on the way becomes a 502 response carrying the exception message. startProxy() must
 * be called before requests are served.
 */
package cn.seldanix.base;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * A forward HTTP proxy for the pages, on 127.0.0.1:9830. A request names its target in full
 * ("GET http://host/path HTTP/1.1"); the proxy fetches it and hands back status, headers and body.
 */
public class HttpProxy extends NanoHTTPD {
    private static final String TAG = "HttpProxy";
    public static final int PROXY_PORT = 9830;

    public HttpProxy() {
        super("127.0.0.1", PROXY_PORT);
    }

    public void startProxy() throws IOException {
        // The second argument makes NanoHTTPD's listening thread a daemon, so it does not keep the
        // process alive.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        Log.i(TAG, "startProxy(): listening on port " + PROXY_PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String target = session.getUri();
        if (session.getQueryParameterString() != null) {
            target += "?" + session.getQueryParameterString();
        }
        // An origin-form request such as GET /path names no host to forward to, so it is refused
        // with 400.
        if (!target.startsWith("http://") && !target.startsWith("https://")) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "absolute URL expected");
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);
            // A 3xx answer goes back to the client with its Location header, and the client
            // decides whether to follow it.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(session.getMethod().name());
            for (Map.Entry<String, String> header : session.getHeaders().entrySet()) {
                String name = header.getKey();
                // NanoHTTPD's own entries and the hop-by-hop headers stay here
                if (name.equals("host") || name.equals("remote-addr") || name.equals("http-client-ip")
                        || name.equals("connection") || name.startsWith("proxy-")) {
                    continue;
                }
                conn.setRequestProperty(name, header.getValue());
            }
            // NanoHTTPD lowercases header names, hence the lowercase lookup. A missing length or a
            // length of zero means no body is forwarded.
            String length_header = session.getHeaders().get("content-length");
            // A non-numeric length throws NumberFormatException, which the outer catch turns into
            // a 502.
            if (length_header != null && Long.parseLong(length_header) > 0) {
                long length = Long.parseLong(length_header);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                InputStream is = session.getInputStream();
                byte[] buffer = new byte[8192];
                while (length > 0) {
                    // Reads at most the bytes still owed, so nothing past the declared body is
                    // consumed. A read of 0 or -1 ends the copy early: with a declared 10000 bytes
                    // and a client that sends 6000, 6000 are forwarded.
                    int num = is.read(buffer, 0, (int) Math.min(buffer.length, length));
                    if (num <= 0) {
                        break;
                    }
                    os.write(buffer, 0, num);
                    length -= num;
                }
                // Closing the stream completes the upstream request body before getResponseCode
                // waits for the answer.
                os.close();
            }

            int status_code = conn.getResponseCode();
            // HttpURLConnection throws from getInputStream on 4xx and 5xx, so error bodies come
            // from getErrorStream. That stream may be null when the server sent no body.
            InputStream body = (status_code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            Response.IStatus status = statusOf(status_code, conn.getResponseMessage());
            long content_length = conn.getContentLengthLong();
            Response response;
            // The upstream length decides the framing: a known length is passed as a fixed-length
            // response, and -1 (unknown) as a chunked one.
            if (body == null) {
                response = newFixedLengthResponse(status, conn.getContentType(), "");
            } else if (content_length >= 0) {
                response = newFixedLengthResponse(status, conn.getContentType(), body, content_length);
            } else {
                response = newChunkedResponse(status, conn.getContentType(), body);
            }
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                String name = header.getKey();
                // Framing headers are skipped because NanoHTTPD sets its own for the response
                // built above. The null key is the HTTP status line.
                if (name == null || name.equalsIgnoreCase("content-length") || name.equalsIgnoreCase("content-type")
                        || name.equalsIgnoreCase("transfer-encoding") || name.equalsIgnoreCase("connection")) {
                    continue;
                }
                for (String value : header.getValue()) {
                    response.addHeader(name, value);
                }
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "serve(): " + target + " failed, " + e);
            return newFixedLengthResponse(statusOf(502, "Bad Gateway"), MIME_PLAINTEXT, "proxy error: " + e.getMessage());
        }
    }

    /**
     * Builds a status from the upstream code and reason phrase. Codes without an entry in
     * NanoHTTPD's Status enum, e.g. 418, therefore pass through unchanged.
     */
    private static Response.IStatus statusOf(final int code, final String message) {
        return new Response.IStatus() {
            @Override
            public String getDescription() {
                return code + " " + message;
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        };
    }
}
