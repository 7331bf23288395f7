/*
 * Round-trips two LogInfo records through JSONUtil.compileArray and parseArray and checks int,
 * string and float fields. It then checks that empty text gives an empty list and that a null
 * element in the array is skipped.
 */
package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.chromium.userlog.app.LogInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilTest {
    @Test
    public void packsAndParsesArrays() {
        List<LogInfo> list = new ArrayList<LogInfo>();
        for (int i = 1; i <= 2; i++) {
            LogInfo info = new LogInfo();
            info.action = i;
            info.title = "t" + i;
            info.stay_duration = 1.5f;
            list.add(info);
        }
        String json = JSONUtil.compileArray(list);
        List<LogInfo> back = JSONUtil.parseArray(json, LogInfo.class);
        assertEquals(2, back.size());
        assertEquals(2, back.get(1).action);
        assertEquals("t2", back.get(1).title);
        assertEquals(1.5f, back.get(0).stay_duration, 0f);
        // an empty buffer file or broken text gives no records
        assertTrue(JSONUtil.parseArray("", LogInfo.class).isEmpty());
        // The substring takes the first object of the compiled array, so the text is "[null,
        // {first}]" and only that one record comes back.
        assertEquals(1, JSONUtil.parseArray("[null, " + json.substring(1, json.indexOf("},") + 1) + "]", LogInfo.class).size());
    }
}
