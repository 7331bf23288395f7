/*
 * Checks the APK update info parser and the discovery lookup against a RangeTestServer, with a
 * stub booter answering the parser's queries. Each parse stores the served XML in the temp folder
 * given as answer 1505. It picks the package whose marketcode and type match answers 1508 and
 * 1507. Error codes are checked for truncated XML, missing fields and a 404, and failures are read
 * back from the dyload.autoupdate log tag.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.seldanix.dyload_base.RangeTestServer;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** APK version info and the discovery lookup. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateInfoTest {
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private RangeTestServer mServer;
    private AUVersionInfoParser mParser;

    /**
     * One package entry for market 1212 and type normal. Tests derive other markets by replacing
     * 1212, and the expected URLs join the basepath, the dir and then the name or desc.
     */
    private static final String PACKAGE = "<package marketcode='1212' type='normal'><dir>apk</dir><name>tv.apk</name>"
            + "<md5>0123abc</md5><desc>tv.txt</desc><vername>2.1.1212.3456</vername><vercode>3456</vercode></package>";

    @Before
    public void setUp() throws Exception {
        mServer = new RangeTestServer();
        RangeTestServer.Booter booter = new RangeTestServer.Booter();
        booter.answers.put(1505, mTmp.getRoot() + "/");
        booter.answers.put(1507, "normal");
        booter.answers.put(1508, 1212);
        // Installed as the static processor, so tearDown must clear it to keep it out of other
        // tests.
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(booter);
        mParser = new AUVersionInfoParser(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(null);
    }

    /**
     * Serves xml at a fixed path and parses it with null as the second argument, returning the
     * parser's code.
     */
    private int parse(String xml) throws Exception {
        mServer.put("/au/apkupdate-versioninfo.xml", xml);
        return mParser.parseVersionInfo(mServer.url("/au/apkupdate-versioninfo.xml"), null);
    }

    /**
     * Joins every message logged under dyload.autoupdate; failures appear there as module and code
     * text.
     */
    private static String failedReasons() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dyload.autoupdate")) text.append(item.msg).append('\n');
        return text.toString();
    }

    @Test
    public void parsesTheVersionInfoOfThisMarketAndType() throws Exception {
        String other = PACKAGE.replace("1212", "77").replace("tv.apk", "other.apk");
        // The market 77 package comes first, so taking the first entry would give other.apk
        // instead of tv.apk.
        assertEquals(0, parse("<root><basepath>/pkgs</basepath><packages>" + other + PACKAGE + "</packages></root>"));

        assertEquals(mServer.url("/pkgs/apk/tv.apk"), mParser.getPackageUrl());
        assertEquals("0123abc", mParser.getPackageMD5());
        assertEquals("2.1.1212.3456", mParser.getPackageVerName());
        assertEquals("3456", mParser.getPackageVerCode());
        assertEquals(mServer.url("/pkgs/apk/tv.txt"), mParser.getPackageDescUrl());
        assertTrue(new File(mTmp.getRoot(), "apkupdate-versioninfo.xml").isFile());
    }

    @Test
    public void errorCodesOfBadVersionInfo() throws Exception {
        // Expects -6 for XML cut off mid-document, and -7 both when basepath is missing and when
        // the package lacks md5.
        assertEquals(-6, parse("<root><basepath>/pkgs"));
        assertEquals(-7, parse("<root><packages>" + PACKAGE + "</packages></root>"));
        assertEquals(-7, parse("<root><basepath>/p</basepath><packages>" + PACKAGE.replace("<md5>0123abc</md5>", "") + "</packages></root>"));
        assertTrue(failedReasons().contains("module:ApkUpdater code:-7"));
        // no package for this market: success with version code 0
        mParser = new AUVersionInfoParser(RuntimeEnvironment.getApplication());
        // The result shows as version code "0" with a null package URL, while an info URL the
        // server answers with 404 gives -2.
        assertEquals(0, parse("<root><basepath>/p</basepath><packages>" + PACKAGE.replace("1212", "77") + "</packages></root>"));
        assertEquals("0", mParser.getPackageVerCode());
        assertNull(mParser.getPackageUrl());
        assertEquals(-2, mParser.parseVersionInfo(mServer.url("/au/none.xml"), null));
    }

    @Test
    public void relativeBasePathsKeepTheSchemeAndHostOfTheInfoUrl() throws Exception {
        // the cached file of the same url is used without a download
        String info_url = "https://update.example/au/apkupdate-versioninfo.xml";
        Files.write(new File(mTmp.getRoot(), "apkupdate-versioninfo.xml").toPath(),
                ("<root><basepath>/pkgs</basepath><packages>" + PACKAGE + "</packages></root>").getBytes());
        // Nothing is served at update.example, so success here shows that the file already in the
        // temp folder was read, and its /pkgs basepath takes that URL's scheme and host.
        assertEquals(0, mParser.parseVersionInfo(info_url, info_url));
        assertEquals("https://update.example/pkgs/apk/tv.apk", mParser.getPackageUrl());

        // With 77 as the third argument, the 1212 package is not chosen and the version code reads
        // "0".
        assertEquals(0, mParser.parseVersionInfo(info_url, info_url, 77));
        assertEquals("0", mParser.getPackageVerCode());
    }

    /**
     * Posts the category and subtype parameters to the entrance path; with a null response nothing
     * is served there, so the lookup gets a 404.
     */
    private String discover(String response) {
        if (response != null) mServer.put("/entrance_v1.php", response);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("category", "apk-upgrade"));
        params.add(new BasicNameValuePair("subtype", "release"));
        return AutoUpdateDiscoveryUtils.getUrlFromDiscovery(mServer.url("/entrance_v1.php"), params);
    }

    @Test
    public void discoveryGivesTheUpdateUrlOrRecordsTheFailure() throws Exception {
        assertNull(discover(null));
        assertTrue(failedReasons().contains("module:AutoUpdater code:-17"));
        // Cleared so the second check cannot pass on the first failure's log line.
        ShadowLog.clear();
        assertNull(discover("{\"ajaxResult\":\"failed\",\"url\":\"\"}"));
        assertTrue(failedReasons().contains("module:AutoUpdater code:-17"));
        assertEquals("http://update.example/au/apkupdate-versioninfo.xml",
                discover("{\"ajaxResult\":\"success\",\"url\":\"http://update.example/au/apkupdate-versioninfo.xml\"}"));
    }
}
