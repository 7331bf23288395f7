/*
 * Loads ReleaseTvConfig from the bundled asset, then from a saved file named in the "config"
 * preferences, and refreshes it from a local HelperTestServer. setupLocalConfig has to run before
 * getConfig reads the result. Each test starts with the preferences cleared and deletes the config
 * folder afterwards, so no saved file carries over. Updates run asynchronously; update() turns the
 * callback into a boolean the test can assert.
 */
package cn.seldanix.process_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTvConfigTest {
    /**
     * The path the update asks on the server for the config that fits the app's version.
     */
    private static final String CONFIG_PATH = "/app/index.php/homejson/tvconfig/get_config_by_version";
    private Context mContext;
    private String mConfigDir;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mConfigDir = "/data/data/" + mContext.getPackageName() + "/config/";
        // commit() writes the clear at once, before the test reads the preferences.
        mContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void tearDown() {
        DiskIOUtils.deleteFileOrDir(mConfigDir);
    }

    @Test
    public void loadsAssetThenSavedFile() throws Exception {
        ReleaseTvConfig.setupLocalConfig(mContext);
        ReleaseTvConfig config = ReleaseTvConfig.getConfig(mContext);
        assertEquals("browser", config.getLandingAsType());
        assertEquals("seldanix", config.getManufacture());
        assertFalse(config.mHasTitleBar);
        // keys the asset leaves out keep their defaults
        assertFalse(config.mDownloadEnable);
        assertTrue(config.mShowMenuBtn);
        assertFalse(config.mIsSeed);
        assertEquals("http://download.tvcast.example/Release/game/", config.mGameDownloadUrl);

        // a saved file longer than one read block, with a multi-byte title across the block edge
        StringBuilder title = new StringBuilder();
        // 400 copies of a character that takes 3 bytes in UTF-8 make a 1200-byte title; a
        // character split at a block edge and decoded by halves would garble the title check
        // below.
        for (int i = 0; i < 400; i++) title.append('视');
        String json = "{\"title\": \"" + title + "\", \"landingAs\": \"launcher\", \"homePage\": \"http://h.example/\","
                + " \"manufacturer\": \"hengda\", \"autoUpdateUrl\": \"\", \"needTitleBar\": \"yes\","
                + " \"needAddressBar\": \"no\", \"isSeed\": \"yes\", \"downloadIsEnable\": \"yes\"}";
        new File(mConfigDir).mkdirs();
        String path = mConfigDir + "saved.json";
        FileOutputStream os = new FileOutputStream(path);
        os.write(json.getBytes(StandardCharsets.UTF_8));
        os.close();
        // The "filename" key points setupLocalConfig at the saved file instead of the asset.
        mContext.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("filename", path).commit();
        ReleaseTvConfig.setupLocalConfig(mContext);
        config = ReleaseTvConfig.getConfig(mContext);
        assertEquals(title.toString(), config.mTitle);
        assertEquals("hengda", config.getManufacture());
        // The "yes" strings in the file become true flags.
        assertTrue(config.mIsSeed && config.mDownloadEnable && config.mHasTitleBar);
        // The real device name begins with the manufacturer and a dash.
        assertTrue(config.getRealDeviceName().startsWith("hengda-"));
    }

    @Test
    public void refreshesFromServer() throws Exception {
        // Binds the fixed port 80 rather than a free one as the other tests do.
        HelperTestServer server = new HelperTestServer(80);
        try {
            String new_config = "{\"landingAs\": \"browser\", \"homePage\": \"http://new.example/home\", \"manufacturer\": \"m\","
                    + " \"autoUpdateUrl\": \"\", \"needTitleBar\": \"no\", \"needAddressBar\": \"no\"}";
            server.route("/files/new_config.json", 200, new_config);
            File tmp = File.createTempFile("cfg", ".json");
            java.nio.file.Files.write(tmp.toPath(), new_config.getBytes(StandardCharsets.UTF_8));
            // MD5 of the same bytes the server serves, so the second answer below matches the
            // download.
            String md5 = MathProxy.getFileMd5(tmp.getPath());

            // an MD5 that does not match keeps the asset's config
            server.route(CONFIG_PATH, 200, "{\"url\": \"" + server.url("/files/new_config.json") + "\", \"md5\": \"0000\"}");
            // The checksum does not match, so the update reports failure and the manufacturer
            // stays the asset's.
            assertFalse(update());
            assertEquals("seldanix", ReleaseTvConfig.getConfig(mContext).getManufacture());

            server.route(CONFIG_PATH, 200, "{\"url\": \"" + server.url("/files/new_config.json") + "\", \"md5\": \"" + md5 + "\"}");
            assertTrue(update());
            assertEquals("http://new.example/home", ReleaseTvConfig.getConfig(mContext).mHomePageUrl);
            // The first request recorded is the config query from the first update, carrying the
            // app's version as a parameter.
            assertTrue(server.requests.get(0).endsWith("?version=2.1.0"));

            // the server failing leaves the saved config in use
            server.route(CONFIG_PATH, 500, "");
            // A 500 answer fails the update without touching the config saved by the one before.
            assertFalse(update());
            assertEquals("http://new.example/home", ReleaseTvConfig.getConfig(mContext).mHomePageUrl);
        } finally {
            server.stop();
        }
    }

    private boolean update() throws InterruptedException {
        // Array holder, because the anonymous callback can only write through an effectively final
        // local.
        final boolean[] result = new boolean[1];
        final CountDownLatch latch = new CountDownLatch(1);
        ReleaseTvConfig.updateFromWeb(mContext, new ReleaseTvConfig.UpdateCallback() {
            @Override
            public void onDone(boolean is_success) {
                result[0] = is_success;
                latch.countDown();
            }
        });
        assertTrue(latch.await(20, TimeUnit.SECONDS));
        return result[0];
    }
}
