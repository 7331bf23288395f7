/*
 * Checks SystemInfo's device, memory and vendor reports, and MathProxy's file MD5. It also checks
 * CurrentAppVersion's names and codes, both for the app itself and while a plugin PackageInfo is
 * set through SeldaNixPackageInfo. The plugin override is static, so that test puts back a
 * provider of the app's own PackageInfo when done.
 */
package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoVersionTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void systemAndMemoryInfo() throws Exception {
        // The local config is loaded first, since the vendor checked below is the value
        // getManufacture gives after setupLocalConfig.
        ReleaseTvConfig.setupLocalConfig(mContext);
        assertTrue(SystemInfo.getSystemDeviceName().contains(Build.MODEL));
        JSONObject memory = new JSONObject(SystemInfo.getMemoryInfo(mContext));
        // Memory figures come as text with a " MB" unit rather than raw numbers.
        assertTrue(memory.getString("totalMemory").endsWith(" MB"));
        assertTrue(new JSONObject(SystemInfo.getMemoryUsage(mContext)).has("maxMemory"));
        JSONObject vendor = new JSONObject(SystemInfo.getVendorAndUUID(mContext));
        assertEquals("seldanix", vendor.getString("vendor"));
        // the device keeps one UUID
        assertEquals(SystemInfo.getUUID(mContext), vendor.getString("uuid"));
    }

    @Test
    public void appVersionAndMarketCode() {
        assertEquals("2.1.0", CurrentAppVersion.getVerName(mContext));
        assertEquals(21, CurrentAppVersion.getLauncherVerCode(mContext));
        assertEquals(100, CurrentAppVersion.getMarketCode(mContext));
        // run as a plugin: the module's own version comes from the plugin's PackageInfo
        final PackageInfo plugin = new PackageInfo();
        plugin.versionName = "3.0.7";
        plugin.versionCode = 37;
        // Every version lookup from here on reads this PackageInfo, until the finally block puts
        // the app's own back.
        SeldaNixPackageInfo.setSelfPackageInfo(new SeldaNixPackageInfo.SelfPackageInfo() {
            @Override
            public PackageInfo getPackageInfo(Context context) {
                return plugin;
            }
        });
        try {
            assertEquals("3.0.7", CurrentAppVersion.getVerName(mContext));
            assertEquals(37, CurrentAppVersion.getVerCode(mContext));
            // getRealVerName ignores the plugin and still reads the installed app.
            assertEquals("2.1.0", CurrentAppVersion.getRealVerName(mContext));
        } finally {
            SeldaNixPackageInfo.setSelfPackageInfo(new SeldaNixPackageInfo.SelfPackageInfo() {
                @Override
                public PackageInfo getPackageInfo(Context context) throws android.content.pm.PackageManager.NameNotFoundException {
                    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                }
            });
        }
    }

    @Test
    public void md5CheckOfFile() throws Exception {
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("5d41402abc4b2a76b9719d911017c592", MathProxy.getFileMd5(file.getPath()));
        // An upper-case digest still matches, so the comparison ignores case.
        assertTrue(MathProxy.checkMd5sum(file.getPath(), "5D41402ABC4B2A76B9719D911017C592"));
        // One hex digit off is enough to fail.
        assertFalse(MathProxy.checkMd5sum(file.getPath(), "5d41402abc4b2a76b9719d911017c593"));
        // A missing file gives false rather than an exception.
        assertFalse(MathProxy.checkMd5sum(file.getPath() + ".missing", "5d41402abc4b2a76b9719d911017c592"));
    }
}
