/*
 * Drives the video parser with a page address, a direct media address, an empty address and an
 * address marked not to be parsed. Answers must reach the callback on the main looper, in request
 * order, each carrying the requested address and a JSON result or error. A last call checks the
 * header-fetching address when the header map is empty.
 */
package com.seldanix.moretvadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MoreTV parses: results and errors of the SDK reach the callback on the main thread in request
 * order, each with the address it was asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class MoretvVideoParserTest {
    /**
     * Each entry holds the success flag, the requested address and the result string, in that
     * order, and is added only by the callback on the main thread.
     */
    private final List<Object[]> mResults = new ArrayList<>();

    private void waitResults(int n) throws InterruptedException {
        // Runs up to 200 rounds, about 10 ms apart, letting the main looper run its queued tasks
        // so that posted answers are delivered; the count must then match exactly, so an extra
        // answer also fails.
        for (int i = 0; i < 200 && mResults.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(n, mResults.size());
    }

    @Test
    public void parseAnswersEachRequestWithItsAddress() throws Exception {
        MoretvVideoParser parser = new MoretvVideoParser(RuntimeEnvironment.getApplication(),
                new MoretvVideoParser.ParseResultCallback() {
                    @Override
                    public void notifyParseResult(boolean success, String htmlUrl, String result) {
                        // Fails the test if an answer is delivered off the main looper.
                        assertEquals(Looper.getMainLooper(), Looper.myLooper());
                        mResults.add(new Object[] {success, htmlUrl, result});
                    }
                });
        parser.setTargetDefinition("HD");
        parser.parseVideo("http://video.example/play/7.html", true);
        parser.parseVideo("http://media.example/v/7.mp4", true);
        waitResults(2);
        // The empty address gets no answer, so only three results are expected after four
        // requests.
        parser.parseVideo("", true);
        parser.parseVideo("http://media.example/live/8.m3u8", false);
        waitResults(3);

        // The page address is answered first even though the direct link needs no work, which
        // shows that request order is kept; its error JSON repeats the address and carries code 2.
        assertFalse((Boolean) mResults.get(0)[0]);
        assertEquals("http://video.example/play/7.html", mResults.get(0)[1]);
        JSONObject err = new JSONObject((String) mResults.get(0)[2]);
        assertEquals("http://video.example/play/7.html", err.getString("htmlUrl"));
        assertEquals("2", err.getString("errCode"));

        assertTrue((Boolean) mResults.get(1)[0]);
        assertEquals("http://media.example/v/7.mp4", mResults.get(1)[1]);
        JSONObject ok = new JSONObject((String) mResults.get(1)[2]);
        // no HD stream: the first one is preferred
        assertEquals("http://media.example/v/7.mp4", ok.getString("preferredUrl"));
        // The only stream fills the SD slot and the HD slot stays empty, so the preferred address
        // falls back to SD despite the HD target.
        assertEquals("http://media.example/v/7.mp4", ok.getJSONObject("sd").getString("url"));
        assertEquals("", ok.getJSONObject("hd").getString("url"));
        assertEquals("mp4", ok.getString("mediatype"));
        assertEquals("0", ok.getString("headtime"));

        // not to be parsed: the address itself
        assertTrue((Boolean) mResults.get(2)[0]);
        assertEquals("http://media.example/live/8.m3u8",
                new JSONObject((String) mResults.get(2)[2]).getString("preferredUrl"));

        // a header-fetching address without the agent is the original one
        assertEquals("http://media.example/v/7.mp4",
                parser.getHttpAgentUrlWithHeader("http://media.example/v/7.mp4", new java.util.HashMap<String, String>()));
    }
}
