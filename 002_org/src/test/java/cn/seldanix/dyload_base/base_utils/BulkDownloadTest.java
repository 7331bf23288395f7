/*
 * Tests a bulk downloader against a local range-serving test server. Each test serves payloads
 * under paths and builds a JSON array of items holding a "url" and optionally a "name". It then
 * calls syncDownload into a temporary folder and checks three things: the fields the downloader
 * writes back into each item ("download_result", "local_path"), the files on disk, and the ordered
 * log the listener keeps. JUnit builds a new instance for each test, so the server and the event
 * log start fresh every time, and tearDown stops the server.
 */
package cn.seldanix.dyload_base.base_utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.seldanix.dyload_base.RangeTestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BulkDownloadTest {
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * Created with the test instance and stopped in tearDown, so every test serves only the paths
     * it puts.
     */
    private final RangeTestServer mServer = new RangeTestServer();
    /**
     * Ordered log of listener calls; the first test compares the whole list, so any extra or
     * missing callback fails it.
     */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Declares Exception because the field initializers run inside the constructor, and the
     * server's constructor may throw a checked exception.
     */
    public BulkDownloadTest() throws Exception {
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private final BulkDownload.Listener mListener = new BulkDownload.Listener() {
        // Progress fires repeatedly while a file downloads; only the completing call (count equal
        // to size) is logged, so a 100000-byte file adds just "file 100000".
        @Override public void onProgressChanged(long count, long size) {
            if (count == size) mEvents.add("file " + size);
        }
        // Logged on every call, giving the running item count against the total item count.
        @Override public void onPortionDone(long count, long size) {
            mEvents.add("portion " + count + "/" + size);
        }
        @Override public void onDone(boolean result) {
            mEvents.add("done " + result);
        }
    };

    /**
     * Items carry only "url"; tests that need a fixed local name add "name" themselves.
     */
    private static JSONArray items(String... urls) throws Exception {
        JSONArray items = new JSONArray();
        for (String url : urls) items.put(new JSONObject().put("url", url));
        return items;
    }

    @Test
    public void downloadsSeveralFilesAndReportsTheFailedOne() throws Exception {
        byte[] big = RangeTestServer.bytes(100000, 1);
        mServer.put("/base/a/big.bin", big);
        mServer.put("/base/small.txt", "small");
        JSONArray items = items("a/big.bin", "missing.bin", "small.txt");
        String dir = mTmp.getRoot() + "/dl";

        // The base URL "/base/" is combined with each relative item url, so "a/big.bin" is fetched
        // from /base/a/big.bin.
        int ret = new BulkDownload().syncDownload(mServer.url("/base/"), dir, items, mListener);

        // A single failed item makes the whole call return -1, even though the other two were
        // saved.
        assertEquals(-1, ret);
        assertTrue(items.getJSONObject(0).getBoolean("download_result"));
        // The slash of a relative url becomes an underscore in the local name: "a/big.bin" is
        // stored as "a_big.bin" directly under dir.
        assertEquals(dir + "/a_big.bin", items.getJSONObject(0).getString("local_path"));
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "a_big.bin").toPath()));
        assertFalse(items.getJSONObject(1).getBoolean("download_result"));
        // A failed item gets download_result false and no local_path at all.
        assertFalse(items.getJSONObject(1).has("local_path"));
        assertEquals("small", new String(Files.readAllBytes(new File(dir, "small.txt").toPath())));
        // Trace: big.bin completes ("file 100000", "portion 1/3"), and missing.bin logs nothing
        // but still uses up item 2. small.txt then completes ("file 5", "portion 3/3"), and done
        // reports false because of the failure.
        assertEquals(List.of("file 100000", "portion 1/3", "file 5", "portion 3/3", "done false"), mEvents);
    }

    @Test
    public void retriesACutOffReplyAndNamesItemsByTheirUrl() throws Exception {
        mServer.put("/x/v.xml", "<root/>");
        // The first reply for this path is cut off, which forces the downloader to retry.
        mServer.cutOff("/x/v.xml", 1);
        JSONArray items = items(mServer.url("/x/v.xml"));
        items.put(new JSONObject().put("url", mServer.url("/x/v.xml")).put("name", "given.xml"));

        // With a null base URL the item urls are used as they are; this overload takes no
        // listener, and 0 means every item succeeded.
        assertEquals(0, new BulkDownload().syncDownload(null, mTmp.getRoot().getPath(), items));

        // Three hits: the cut-off first attempt, its retry, and the second item's own request for
        // the same url.
        assertEquals(3, mServer.hits("/x/v.xml"));
        String local = items.getJSONObject(0).getString("local_path");
        // An item without "name" is stored under convertPathToLocalName of its full url.
        assertEquals(BulkDownload.convertPathToLocalName(mServer.url("/x/v.xml")), new File(local).getName());
        assertEquals("<root/>", new String(Files.readAllBytes(new File(local).toPath())));
        // An item with "name" is stored under that name in the target folder.
        assertTrue(new File(mTmp.getRoot(), "given.xml").isFile());
        // Appending ".md5" before or after conversion gives the same name, so a checksum file's
        // local name is the data file's local name plus ".md5".
        assertEquals(BulkDownload.convertPathToLocalName("p/app") + ".md5", BulkDownload.convertPathToLocalName("p/app.md5"));
    }
}
