/*
 * Tests the Dup copies of the crash reporter and of the diff-update settings under Robolectric.
 * Enabling the reporter records its dump folder in the market prefs. Invoking the private dump
 * step then writes exactly one ".dmp" file, holding a JSON array of system, launcher, logic-module
 * and details sections. The second test checks how the diff-update URL is built and when the
 * update interval counts as expired.
 */
package cn.seldanix.logic_module.multiplets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BreakpadDiffUpdateTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void crashDumpWritten() throws Exception {
        // enableCrashReporter replaces the default handler, so the previous one is put back to
        // keep it from affecting later tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            assertTrue(BreakpadDup.enableCrashReporter(mContext));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        String dir = LauncherConstantsDup.getBreakpadCrashDumpsDir(mContext);
        // the default dump folder is kept where it is read from
        assertEquals(dir, LauncherConstantsDup.getMarketResPrefs(mContext)
                .getString(LauncherConstantsDup.MARKET_RES_BREAKPAD_CRASH_DUMP_PATH, null));
        assertEquals("2.1.0", LauncherConstantsDup.loadBreakpadLogicModuleVerName(mContext));

        // the handler's dump step (the handler itself ends the process)
        Method process = BreakpadDup.class.getDeclaredMethod("processException", Thread.class, Throwable.class);
        process.setAccessible(true);
        process.invoke(null, Thread.currentThread(), new IllegalStateException("boom"));
        File[] dumps = new File(dir).listFiles();
        assertEquals(1, dumps.length);
        // The name holds the logic module's version name, the process tag, a middle part, then
        // "-crashdump-" with hex digits and ".dmp".
        assertTrue(dumps[0].getName().matches("2\\.1\\.0-seldanix-receiver-.*-crashdump-[0-9a-f]+\\.dmp"));
        JSONArray dump = new JSONArray(new String(Files.readAllBytes(dumps[0].toPath()), StandardCharsets.UTF_8));
        // Sections by index: 0 system info, 1 launcher market code, 2 logic-module version code, 3
        // call stack holding the exception message.
        assertTrue(dump.getJSONObject(0).getJSONObject("SystemInfo").getString("MemoryInfo").contains("totalMemory"));
        assertEquals(100, dump.getJSONObject(1).getJSONObject("Launcher").getInt("MarketCode"));
        assertEquals(21, dump.getJSONObject(2).getJSONObject("LogicModule").getInt("VersionCode"));
        assertTrue(dump.getJSONObject(3).getJSONObject("Details").getString("CallStack").contains("boom"));
    }

    @Test
    public void diffUpdateSettingsAndIntervalExpiry() {
        DiffUpdateConstantsDup.setDiffUpdateSelfDebugUrl(mContext, "http://127.0.0.1:1/diff_update");
        DiffUpdateConstantsDup.setDiffUpdateSelfDebug(mContext, "self_debug");
        // The URL is the self-debug URL, then the self-debug name, then "diff-update", joined with
        // slashes.
        assertEquals("http://127.0.0.1:1/diff_update/self_debug/diff-update",
                LauncherConstantsDup.getDiffUpdateApkBaseUrl(mContext));

        // never checked: expired
        assertTrue(LauncherConstantsDup.checkUpdateExpired(mContext));
        DiffUpdateConstantsDup.setUpdateInterval(mContext, 600);
        DiffUpdateConstantsDup.refreshUpdateDate(mContext);
        assertFalse(LauncherConstantsDup.checkUpdateExpired(mContext));
        // Update dates are in seconds, so the current time is divided by 1000.
        long now = System.currentTimeMillis() / 1000;
        // With a 600-second interval, a check 599 s ago is still fresh and one 601 s ago has
        // expired.
        DiffUpdateConstantsDup.refreshUpdateDate(mContext, now - 599);
        assertFalse(LauncherConstantsDup.checkUpdateExpired(mContext));
        DiffUpdateConstantsDup.refreshUpdateDate(mContext, now - 601);
        assertTrue(LauncherConstantsDup.checkUpdateExpired(mContext));
    }
}
