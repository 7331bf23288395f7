/*
 * Exercises two local servers over real sockets. The file server answers a request whose path is
 * an absolute file path with that file's text, and refuses connections once stopped. The HTTP
 * proxy forwards requests to an origin with the path and query kept, passes the origin's 404 back,
 * and stops forwarding once stopped.
 */
package cn.seldanix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.seldanix.process_utils.HelperTestServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalServersTest {
    /**
     * Reads the whole body as UTF-8; getInputStream throws IOException on error replies and
     * refused connections, and the checks after each stop rely on this.
     */
    private static String read(HttpURLConnection conn) throws IOException {
        InputStream is = conn.getInputStream();
        String text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        is.close();
        return text;
    }

    @Test
    public void httpServerServesFileAndStops() throws Exception {
        File file = File.createTempFile("served", ".txt");
        Files.write(file.toPath(), "local file".getBytes(StandardCharsets.UTF_8));
        // There is no start call, so constructing the helper must be enough for it to serve on its
        // fixed port.
        HttpServerHelper server = new HttpServerHelper();
        URL url = new URL("http://127.0.0.1:" + HttpServerHelper.HTTP_SERVER_PORT + file.getPath());
        try {
            assertEquals("local file", read((HttpURLConnection) url.openConnection()));
        } finally {
            server.stopHttpServer();
        }
        try {
            read((HttpURLConnection) url.openConnection());
            fail("server still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void proxyFetchesPageThroughItself() throws Exception {
        HelperTestServer origin = new HelperTestServer(0);
        origin.route("/page.html", 200, "<html>page</html>");
        HttpProxy proxy = new HttpProxy();
        proxy.startProxy();
        try {
            Proxy via = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", HttpProxy.PROXY_PORT));
            HttpURLConnection conn = (HttpURLConnection) new URL(origin.url("/page.html?x=1")).openConnection(via);
            assertEquals("<html>page</html>", read(conn));
            // The origin's first recorded request shows that the proxy kept the query string.
            assertEquals("/page.html?x=1", origin.requests.get(0));
            conn = (HttpURLConnection) new URL(origin.url("/none")).openConnection(via);
            assertEquals(404, conn.getResponseCode());
            proxy.stop();
            try {
                read((HttpURLConnection) new URL(origin.url("/page.html")).openConnection(via));
                fail("fetched without the proxy");
            } catch (IOException expected) {
            }
        } finally {
            // Stop runs here a second time after the stop inside the test, so it has to tolerate
            // being called again.
            proxy.stop();
            origin.stop();
        }
    }
}
