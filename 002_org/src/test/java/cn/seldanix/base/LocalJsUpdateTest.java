/*
 * Runs a local H5 page through its whole life. Version 1 is unpacked from the assets, then two
 * updates served by a test server each land in the slot not in use. A second manager reads version
 * 3 back from the preferences, and an update with a wrong MD5 must leave version 3 in place.
 * update() handles every round and waits until the manager's callback script reaches the WebView.
 */
package cn.seldanix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.HelperTestServer;
import cn.seldanix.process_utils.MathProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.chromium.content.browser.ContentViewProxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A local H5 page: loaded from the assets, then updated from a server through the page's
 * softwareUpdate() call (config, zip, MD5, slot swap), with the result called back in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalJsUpdateTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private WebView mWebView;

    /**
     * Builds in memory a zip whose only entry is offline_html/index.html holding the given text,
     * so page() on that version returns exactly this text.
     */
    private static byte[] zip(String page) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(out);
        zos.putNextEntry(new ZipEntry("offline_html/index.html"));
        zos.write(page.getBytes());
        zos.closeEntry();
        zos.close();
        return out.toByteArray();
    }

    /**
     * Goes through a temp file because the MD5 helper takes a path; a correct value here is what
     * lets the manager accept the downloaded zip.
     */
    private static String md5(byte[] data) throws Exception {
        File f = File.createTempFile("page", ".zip");
        Files.write(f.toPath(), data);
        return MathProxy.getFileMd5(f.getPath());
    }

    /**
     * Serves a config naming version ver, its MD5 and index.html, plus the matching zip. It then
     * starts softwareUpdate with the callback name cb and returns the script the manager
     * evaluated.
     */
    private String update(LocalJsManager mgr, HelperTestServer server, int ver, byte[] zip, String md5) throws Exception {
        server.route("/h5/SeldaNixHome.cfg", 200, "{\"ver\":" + ver + ",\"md5\":\"" + md5 + "\",\"pagePath\":\"index.html\"}");
        server.route("/h5/SeldaNixHome_" + ver + ".zip", 200, zip);
        // Evaluating an empty script resets the shadow's last evaluated script, so the loop below
        // waits for this round's callback and not the previous round's.
        mWebView.evaluateJavascript("", null);
        mgr.softwareUpdate("SeldaNixHome", server.url("/h5"), "cb");
        // Up to 400 rounds of idling the main looper and sleeping 25 ms each, about 10 seconds in
        // all, while the download runs on other threads.
        for (int i = 0; i < 400 && shadowOf(mWebView).getLastEvaluatedJavascript().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return shadowOf(mWebView).getLastEvaluatedJavascript();
    }

    private static String page(String html_path) throws Exception {
        return new String(Files.readAllBytes(new File(html_path.substring("file://".length())).toPath()));
    }

    @Test
    public void localPageLoadsFromAssetsAndUpdatesFromServer() throws Exception {
        // Cleared before and after the test, so slots and versions left by an earlier run cannot
        // affect the asset load.
        String base = "/data/data/" + mContext.getPackageName() + "/LocalPage";
        DiskIOUtils.deleteFileOrDir(base);
        HelperTestServer server = new HelperTestServer(0);
        try {
            LocalJsManager mgr = new LocalJsManager(mContext);
            mWebView = new WebView(mContext);
            mgr.setContentViewProxy(new ContentViewProxy(mWebView));

            assertTrue(mgr.loadFromAsset("SeldaNixHome", "SeldaNixHome.cfg", "SeldaNixHome_%VERSION%.zip", false));
            assertTrue(mgr.isValid("SeldaNixHome"));
            assertEquals(1, mgr.getVersion("SeldaNixHome"));
            assertTrue(page(mgr.getHtmlPath("SeldaNixHome")).contains("<h1>SeldaNix</h1>"));

            byte[] v2 = zip("v2");
            assertEquals("cb('success')", update(mgr, server, 2, v2, md5(v2)));
            assertEquals(2, mgr.getVersion("SeldaNixHome"));
            String slot2 = mgr.getHtmlPath("SeldaNixHome");
            assertEquals("v2", page(slot2));

            byte[] v3 = zip("v3");
            assertEquals("cb('success')", update(mgr, server, 3, v3, md5(v3)));
            // Each update goes to the slot not currently in use, so version 3's page path differs
            // from version 2's.
            assertFalse("the other slot", slot2.equals(mgr.getHtmlPath("SeldaNixHome")));
            assertEquals("v3", page(mgr.getHtmlPath("SeldaNixHome")));
            assertEquals("read back from the prefs", 3, new LocalJsManager(mContext).getVersion("SeldaNixHome"));

            // MD5 "00" cannot match the zip, so the callback starts with error code 111 and the
            // stored version stays 3.
            String result = update(mgr, server, 4, zip("v4"), "00");
            assertTrue(result, result.startsWith("cb('error', 111"));
            assertEquals(3, mgr.getVersion("SeldaNixHome"));
            assertFalse("assets older than the page", mgr.loadFromAsset("SeldaNixHome", "SeldaNixHome.cfg", "SeldaNixHome_%VERSION%.zip", false));
        } finally {
            server.stop();
            DiskIOUtils.deleteFileOrDir(base);
        }
    }
}
