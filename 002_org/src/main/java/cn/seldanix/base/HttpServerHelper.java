/*
 * Wraps one NanoHTTPD SimpleWebServer: the constructor starts it at once and stopHttpServer()
 * stops it. If starting fails, the field stays null and stopping does nothing.
 */
package cn.seldanix.base;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import fi.iki.elonen.SimpleWebServer;

/**
 * The local HTTP server that pages reach at http://127.0.0.1:9820/: it serves the device's files
 * from the root folder. It starts when created and runs until stopHttpServer().
 */
public class HttpServerHelper {
    private static final String TAG = "HttpServerHelper";
    public static final int HTTP_SERVER_PORT = 9820;
    private static final String WWW_ROOT = "/";

    private SimpleWebServer mHttpServer = null;

    public HttpServerHelper() {
        startHttpServer();
    }

    private void startHttpServer() {
        try {
            // The last argument turns on quiet mode, so requests are not logged.
            mHttpServer = new SimpleWebServer(null, HTTP_SERVER_PORT, new File(WWW_ROOT), true);
            mHttpServer.start();
            Log.i(TAG, "httpserver started on port " + HTTP_SERVER_PORT);
        } catch (IOException e) {
            Log.d(TAG, "httpserver:" + e.getMessage());
            mHttpServer = null;
        }
    }

    public void stopHttpServer() {
        if (mHttpServer != null) {
            mHttpServer.stop();
            // Clearing the field makes a second stop call a no-op.
            mHttpServer = null;
        }
    }
}
