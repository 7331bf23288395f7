/*
 * Tests the Lua script updater together with the URL parser that runs the installed scripts. serve
 * packs a one-entry zip and publishes it, along with a version-check reply, on a local HTTP server
 * on port 80. Update sends the installed version, a timestamp and a token built from that
 * timestamp by the callback, then downloads, verifies and installs the package.
 * VideoUrlParser.init succeeds only once scripts are installed, and parse answers arrive on the
 * main thread.
 */
package com.seldanix.parseradapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.seldanix.dyload_base.RangeTestServer;
import cn.seldanix.process_utils.HelperTestServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Lua scripts' update from the update server (lua.vendor.example through the host mapping)
 * and the parses over them, answered on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SeldanixParserTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HelperTestServer mServer;
    /**
     * Timestamps that the updater passed to the token callback, in call order, so each check
     * request can be matched against them.
     */
    private final List<String> mTokenTimestamps = new ArrayList<>();
    private final List<Object[]> mResults = new ArrayList<>();

    /**
     * The token is tok+ followed by the timestamp; in the request the plus sign appears
     * percent-encoded as %2B.
     */
    private UpdateSeldanixLua mUpdater = new UpdateSeldanixLua(mContext, new UpdateSeldanixLua.ParseTokenCallback() {
        @Override
        public String parseToken(String timestamp) {
            mTokenTimestamps.add(timestamp);
            return "tok+" + timestamp;
        }
    });

    @Before
    public void setUp() throws Exception {
        // A new server binds port 80 for each test and is stopped afterwards, so the next test can
        // bind the port again.
        mServer = new HelperTestServer(80);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Publishes version ver: the zip holding main.lua at its own route, and a check reply naming
     * the version, the zip's URL and an MD5, which is the zip's own digest when md5 is null.
     */
    private void serve(int ver, String script, String md5) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(out);
        zos.putNextEntry(new ZipEntry("main.lua"));
        zos.write(script.getBytes());
        zos.closeEntry();
        zos.close();
        byte[] zip = out.toByteArray();
        mServer.route("/lua_" + ver + ".zip", 200, zip);
        mServer.route("/seldanix_lua/check.php", 200, "{\"ver\":" + ver + ",\"url\":\""
                + mServer.url("/lua_" + ver + ".zip") + "\",\"md5\":\""
                + (md5 != null ? md5 : RangeTestServer.md5(zip)) + "\"}");
    }

    @Test
    public void updateInstallsNewerScriptsOnly() throws Exception {
        // Nothing is installed before the first update, so init fails.
        assertFalse(new VideoUrlParser(mContext, null).init());

        serve(1, "-- v1", null);
        mUpdater.Update();
        assertTrue(mUpdater.getUpdateStatus());
        assertTrue(new VideoUrlParser(mContext, null).init());
        // The first request is the check; it sends ver=0 because nothing is installed yet, and the
        // token carries the encoded plus sign.
        String check = mServer.requests.get(0);
        assertTrue(check, check.startsWith("/seldanix_lua/check.php?ver=0&timestamp="
                + mTokenTimestamps.get(0) + "&token=tok%2B" + mTokenTimestamps.get(0)));

        // the same version again: nothing to do
        mUpdater.Update();
        assertFalse(mUpdater.getUpdateStatus());
        // Requests 0 and 1 were the first check and its download, so index 2 is the second check,
        // now sent with ver=1.
        assertTrue(mServer.requests.get(2).startsWith("/seldanix_lua/check.php?ver=1&"));

        // a damaged package is refused and the scripts in place stay
        serve(2, "-- v2", "00000000000000000000000000000000");
        mUpdater.Update();
        assertFalse(mUpdater.getUpdateStatus());
        // The version 1 scripts still load after the refused install.
        assertTrue(new VideoUrlParser(mContext, null).init());
        mUpdater.Update();
        // Version 2 is still offered, so this Update checks and then downloads; the check, second
        // from the end, still sends ver=1, which shows nothing new was installed.
        assertTrue(mServer.requests.get(mServer.requests.size() - 2).contains("ver=1&"));

        // no update server: no update
        mServer.stop();
        mUpdater.Update();
        // With the server stopped the check cannot connect, and the status reports no update.
        assertFalse(mUpdater.getUpdateStatus());
    }

    @Test
    public void parseAnswersResultOrErrorWithTheRequestedAddress() throws Exception {
        // Installs version 1 first, because init needs scripts in place.
        serve(1, "-- v1", null);
        mUpdater.Update();
        VideoUrlParser parser = new VideoUrlParser(mContext, new VideoUrlParser.ParseResultCallback() {
            @Override
            public void notifyParseResult(boolean parse_success, String result) {
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                mResults.add(new Object[] {parse_success, result});
            }
        });
        assertTrue(parser.init());
        parser.ParseUrl("http://media.example/a/movie.m3u8?k=1");
        parser.ParseUrl("http://video.example/play/123.html");
        // Runs the main looper's queued tasks and sleeps 10 ms, for up to 200 rounds, until both
        // answers have arrived.
        for (int i = 0; i < 200 && mResults.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, mResults.size());

        assertTrue((Boolean) mResults.get(0)[0]);
        JSONObject ok = new JSONObject((String) mResults.get(0)[1]);
        assertEquals("http://media.example/a/movie.m3u8?k=1", ok.getString("htmlUrl"));
        // A direct media address, query included, comes back as its own preferred address.
        assertEquals("http://media.example/a/movie.m3u8?k=1", ok.getString("preferredUrl"));

        assertFalse((Boolean) mResults.get(1)[0]);
        JSONObject err = new JSONObject((String) mResults.get(1)[1]);
        assertEquals("http://video.example/play/123.html", err.getString("htmlUrl"));
        // The page's site has no script, so the answer is error 0104 with its message.
        assertEquals("0104", err.getString("errno"));
        assertEquals("no script for this site", err.getString("errmsg"));
    }
}
