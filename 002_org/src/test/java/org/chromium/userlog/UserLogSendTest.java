/*
 * Checks how user logs are buffered and sent to a local server on port 80. In the first mode
 * records are kept in a file buffer and sent as a batch; a failed batch is kept and sent again
 * together with new records. In the backend mode each record goes out in a request of its own.
 * Every test gets a fresh server, stopped afterwards.
 */
package org.chromium.userlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.seldanix.process_utils.HelperTestServer;
import cn.seldanix.process_utils.JSONUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import org.chromium.userlog.app.LogInfo;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserLogSendTest {
    private static final String STATS_PATH = "/app/index.php/collect/collect/add_user_log";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HelperTestServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new HelperTestServer(80);  // stats.example and log.example map to 127.0.0.1
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void waitRequests(int count) throws InterruptedException {
        // Waits up to 200 × 50 ms (10 s) for the count, then asserts it exactly, so an extra
        // request fails as well.
        for (int i = 0; i < 200 && mServer.requests.size() < count; i++) Thread.sleep(50);
        assertEquals(count, mServer.requests.size());
    }

    private static JSONArray data(String request) throws Exception {
        // Takes everything after "data=" to the end and URL-decodes it as a JSON array of records.
        String data = request.substring(request.indexOf("data=") + 5);
        return new JSONArray(URLDecoder.decode(data, "UTF-8"));
    }

    @Test
    public void packedStoredSentAndResentAfterFailure() throws Exception {
        File buffer = new File(mContext.getFilesDir(), "log.json");
        // Removing the buffer first keeps records from earlier runs out of the counts.
        buffer.delete();
        // The instance is not kept; the static calls that follow depend on its having been
        // constructed.
        new UserLog(mContext, "dev", 0, "uuid-1", "1.0", false);
        UserLog.packUserLogMessage(UserLog.USER_ACTION_BROWSE_WEB, 1f, "http://a/", "a", "", false);
        // The first record is only stored: the buffer holds one entry, and the later
        // waitRequests(1) shows it was not sent on its own.
        List<LogInfo> stored = JSONUtil.parseArray(CommonFunc.getInstance().readFile(buffer.getPath()), LogInfo.class);
        assertEquals(1, stored.size());
        assertEquals("uuid-1", stored.get(0).uuid);

        // With the server answering 500, the second record triggers a send of both records; the
        // failure keeps them in the buffer.
        mServer.route(STATS_PATH, 500, "");
        UserLog.packUserLogMessage(UserLog.USER_ACTION_USER_INPUT, 0f, "", "b", "q", false);
        waitRequests(1);
        assertEquals(2, data(mServer.requests.get(0)).length());

        mServer.route(STATS_PATH, 200, "ok");
        // With the server answering 200, the third record sends all three, oldest first.
        UserLog.packUserLogMessage(UserLog.USER_ACTION_INVOKE_MENU, 0f, "", "c", "", false);
        waitRequests(2);
        JSONArray resent = data(mServer.requests.get(1));
        assertEquals(3, resent.length());
        assertEquals(UserLog.USER_ACTION_BROWSE_WEB, resent.getJSONObject(0).getInt("action"));
        // the server took the batch: the buffer is emptied
        for (int i = 0; i < 100 && !JSONUtil.parseArray(CommonFunc.getInstance().readFile(buffer.getPath()), LogInfo.class).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(JSONUtil.parseArray(CommonFunc.getInstance().readFile(buffer.getPath()), LogInfo.class).isEmpty());
    }

    @Test
    public void backendSendsOneRecordPerCall() throws Exception {
        new UserLog(mContext, "dev", 1, "uuid-2", "2.0", UserLog.LOGGER_TYPE_APP);
        // Only one request arrives in total, and it is for the new tab, so this call sends nothing
        // itself.
        UserLog.packUserLogMessage(UserLog.USER_ACTION_MORETV, 0f, "", "x", "", true);
        UserLog.packUserLogMessage(UserLog.USER_ACTION_START_NEW_TAB, 0f, "http://p/", "page", "", false);
        waitRequests(1);
        String request = mServer.requests.get(0);
        // In this mode the action code is in the path, "/action/<code>.jpg", with the record as
        // the data parameter.
        assertTrue(request.startsWith("/action/" + UserLog.USER_ACTION_START_NEW_TAB + ".jpg?data="));
        assertEquals("uuid-2", data(request).getJSONObject(0).getString("uuid"));
    }
}
