/*
 * Checks the stored list of played videos. Entries are keyed by sid: saving the same sid again
 * replaces the old entry and puts it first, and input with no sid or that is not JSON is dropped.
 * A second instance on the same application sees what the first saved. Removing an unknown sid
 * changes nothing, and emptying the list leaves "[]".
 */
package org.chromium.content.browser;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoHistoryTest {
    private static String sids(String list) throws Exception {
        // Joins the sids in list order with spaces, so "a b" means a comes first.
        JSONArray a = new JSONArray(list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            sb.append(a.getJSONObject(i).getString("sid")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void historyKeepsOneEntryPerSidLatestFirst() throws Exception {
        VideoHistory history = new VideoHistory(RuntimeEnvironment.getApplication());
        history.savePlayedVideo("{\"sid\":\"a\",\"title\":\"A\",\"pos\":1}");
        history.savePlayedVideo("{\"sid\":\"b\",\"title\":\"B\"}");
        history.savePlayedVideo("{\"sid\":\"a\",\"title\":\"A\",\"pos\":90}");
        history.savePlayedVideo("{\"title\":\"no sid\"}");
        history.savePlayedVideo("not json");
        assertEquals("a b", sids(history.getAllVideoList()));
        // The first entry holds pos 90, so the second save of "a" replaced its data and did not
        // just move it.
        assertEquals(90, new JSONArray(history.getAllVideoList()).getJSONObject(0).getInt("pos"));

        // kept across instances (the next start)
        VideoHistory again = new VideoHistory(RuntimeEnvironment.getApplication());
        again.removeItem("a");
        again.removeItem("none");
        assertEquals("b", sids(again.getAllVideoList()));
        again.emptyVideoHistoryList();
        assertEquals("[]", again.getAllVideoList());
    }
}
