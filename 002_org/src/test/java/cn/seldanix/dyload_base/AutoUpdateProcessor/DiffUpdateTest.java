/*
 * Sets up booter packages 100, 101 and 102 in a temp dyload folder and on a RangeTestServer, with
 * a shell patch app and one patch per release. It then checks the related-info and detail parser
 * and the patcher step by step. The stub booter answers with the package folder, the optimized
 * folder, the branch, the cache root and, by name, the booter package path. Each test parses the
 * related info first, then the details, then downloads and applies patches, checking the code each
 * step returns.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import cn.seldanix.dyload_base.RangeTestServer;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Diff update rules: the patch chain, the patch app and result checks, failed patches and downloads (the whole update runs from the core in ContentShellJavascriptBridgeTest). */
@RunWith(RobolectricTestRunner.class)
public class DiffUpdateTest {
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private RangeTestServer mServer;
    private Context mContext;
    private File mDyload;
    private String mCache;
    private final byte[][] mVersions = new byte[3][];   // dyload-booter.apk of 100, 101, 102

    // the test's patch format: first line = bytes of the source kept, then the bytes that follow them
    public static final String PATCH_APP = "#!/bin/sh\n"
            + "n=$(head -n 1 \"$3\")\nhead -c \"$n\" \"$1\" > \"$2\" && tail -n +2 \"$3\" >> \"$2\" && echo Success\n";
    private static final String BASE = "/du/release/";

    @Before
    public void setUp() throws Exception {
        mServer = new RangeTestServer();
        mContext = RuntimeEnvironment.getApplication();
        mDyload = mTmp.newFolder("app_dyload");
        new File(mDyload, "optimized").mkdir();
        mCache = mTmp.newFolder("cache").getPath() + "/";
        // All versions share their first 180000 bytes. Version v copies v-1, grows with zero bytes
        // to 200000 + 1000v, then gets 21000 bytes of seed v at offset 180000. So 101 is 201000
        // bytes, and 102 is 202000 bytes ending in 1000 zeros.
        mVersions[0] = RangeTestServer.bytes(200000, 0);
        Files.write(new File(mDyload, "dyload-booter.apk").toPath(), mVersions[0]);
        for (int v = 1; v < 3; v++) {
            mVersions[v] = Arrays.copyOf(mVersions[v - 1], 200000 + 1000 * v);
            System.arraycopy(RangeTestServer.bytes(21000, v), 0, mVersions[v], 180000, 21000);
        }
        // The current core version starts at 100, the root of the release chain.
        DyLoadConstants.setSeldaNixCoreVersion(mContext, "100");

        RangeTestServer.Booter booter = new RangeTestServer.Booter();
        booter.answers.put(1502, mDyload + "/");
        booter.answers.put(1503, mDyload + "/optimized");
        booter.answers.put(1504, "main-tv-beta");
        booter.answers.put(1505, mTmp.getRoot() + "/");
        booter.packages.put("dyload-booter.apk", mDyload + "/dyload-booter.apk");
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(booter);

        // The .md5 file holds the digest followed by a newline, which the patch app check has to
        // accept.
        mServer.put(BASE + "patchapp/patchapp", PATCH_APP);
        mServer.put(BASE + "patchapp/patchapp.md5", RangeTestServer.md5(PATCH_APP.getBytes()) + "\n");
        for (int v = 1; v < 3; v++) {
            ByteArrayOutputStream patch = new ByteArrayOutputStream();
            // Each patch keeps 180000 source bytes and carries the rest of version v. So the patch
            // for 101 is 7 + 21000 = 21007 bytes, and the patch for 102 is 7 + 22000 = 22007
            // bytes.
            patch.write("180000\n".getBytes());
            patch.write(mVersions[v], 180000, mVersions[v].length - 180000);
            mServer.put(BASE + "r10" + v + "/dyload-booter.apk.patch", patch.toByteArray());
            // The full package is served as well, for straight updates that skip patching.
            mServer.put(BASE + "r10" + v + "/dyload-booter.apk", mVersions[v]);
            putDetail(v, RangeTestServer.md5(mVersions[v]), patch.size());
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(null);
    }

    /**
     * Release 101 is on branch main and 102 on main-tv. premd5 is the digest of the previous
     * version, and sufmd5 is the digest the patched result is checked against, which a test can
     * override.
     */
    private void putDetail(int v, String sufmd5, int patchsize) throws Exception {
        mServer.put(BASE + "r10" + v + "/detail.xml", "<release version='10" + v + "' branch='" + (v == 1 ? "main" : "main-tv")
                + "'><libraries><library><name>dyload-booter.apk</name><size>" + mVersions[v].length + "</size>"
                + "<tarball>dyload-booter.apk</tarball><patchname>dyload-booter.apk.patch</patchname>"
                + "<patchsize>" + patchsize + "</patchsize><patchmd5>-</patchmd5>"
                + "<premd5>" + RangeTestServer.md5(mVersions[v - 1]) + "</premd5><sufmd5>" + sufmd5 + "</sufmd5>"
                + "</library></libraries></release>");
    }

    /* releases: 100 -> 101 (main) -> 102 (main-tv); 150 of branch "other" also follows 101 */
    private void putRelatedInfo(String release102Options) {
        // Only the part of the ABI before the first dash is kept, so the matching patchapp entry
        // is chosen over the cpu='none' entry, whose file is never served.
        String cpu = Build.CPU_ABI.split("-")[0];
        mServer.put("/du/relatedinfo.xml", "<root><related><basepath>/du/release</basepath>"
                + "<branches><branch name='main'><branch name='main-tv'/></branch><branch name='other'/></branches>"
                + "<releases><release version='100' branch='main' id='a100' preid=''>r100/detail.xml</release>"
                + "<release version='101' branch='main' id='a101' preid='a100'>r101/detail.xml</release>"
                + "<release version='150' branch='other' id='o150' preid='a101'>o150/detail.xml</release>"
                + "<release version='102' branch='main-tv' id='a102' preid='a101' " + release102Options + ">r102/detail.xml</release>"
                + "</releases><patchapps><patchapp cpu='none'>patchapp/wrong</patchapp>"
                + "<patchapp cpu='" + cpu + "'>patchapp/patchapp</patchapp></patchapps></related></root>");
    }

    private DUReleaseInfoParser parse(String release102Options) throws Exception {
        putRelatedInfo(release102Options);
        DUReleaseInfoParser parser = new DUReleaseInfoParser(mContext, mCache);
        assertEquals(0, parser.parseRelatedInfo(mServer.url("/du/relatedinfo.xml"), null));
        return parser;
    }

    @Test
    public void patchChainFollowsTheBranchHierarchyFromTheCurrentVersion() throws Exception {
        // The chain is 101 then 102 and skips 150 of branch other, even though 150 also follows
        // 101.
        DUReleaseInfoParser parser = parse("");
        JSONArray chain = parser.getPatchInfoList();
        assertEquals(2, chain.length());
        assertEquals("101", chain.getJSONObject(0).getString("version"));
        assertEquals("102", chain.getJSONObject(1).getString("version"));
        assertEquals("102", parser.getLatestVersion());
        assertEquals("patchapp/patchapp", parser.getPatchAppName());
        assertEquals(mServer.url("/du/release"), parser.getBaseUrl());
        assertTrue(parser.isSilentUpdate());

        DyLoadConstants.setSeldaNixCoreVersion(mContext, "102");
        assertTrue(parse("").isLatestVersion());
        // Version 99 appears in no release entry, so it cannot be placed in the chain and the
        // parse gives -8.
        DyLoadConstants.setSeldaNixCoreVersion(mContext, "99");
        assertEquals(-8, new DUReleaseInfoParser(mContext, mCache).parseRelatedInfo(mServer.url("/du/relatedinfo.xml"), null));
    }

    @Test
    public void md5MismatchesFailThePatchAppAndTheResult() throws Exception {
        DUReleaseInfoParser parser = parse("straight='true'");
        // Zeros as sufmd5 for 102 make the check on any update result for it fail.
        putDetail(2, "00000000000000000000000000000000", 100);
        assertEquals(0, parser.parsePatchDetailInfos(false));
        DUPatcher patcher = new DUPatcher(mCache, parser);

        // With a wrong digest the patch app is refused with -1 and is not kept in the cache.
        mServer.put(BASE + "patchapp/patchapp.md5", "ffff");
        assertEquals(-1, patcher.downloadAndCheckPatchApp());
        assertFalse(new File(mCache, "patchapp_patchapp").exists());

        // a straight update downloads the full package, then checks it
        assertEquals(0, patcher.downloadAllPatchFiles());
        assertEquals(1, mServer.hits(BASE + "r102/dyload-booter.apk"));
        // The full 102 package does not match the zero sufmd5, so applying gives -1.
        assertEquals(-1, patcher.patchAll());
    }

    @Test
    public void failedPatchRunsAndDownloadsGiveTheirCodes() throws Exception {
        DUReleaseInfoParser parser = parse("");
        assertEquals(0, parser.parsePatchDetailInfos(true));
        // This script only writes to stderr and never prints Success; running it gives -15.
        String broken = "#!/bin/sh\necho broken >&2\n";
        mServer.put(BASE + "patchapp/patchapp", broken);
        mServer.put(BASE + "patchapp/patchapp.md5", RangeTestServer.md5(broken.getBytes()));
        DUPatcher patcher = new DUPatcher(mCache, parser);
        assertEquals(0, patcher.downloadAndCheckPatchApp());
        assertEquals(0, patcher.downloadAllPatchFiles());
        assertEquals(-15, patcher.patchAll());

        // Removing the 102 patch from the server makes the download step fail with -2.
        mServer.remove(BASE + "r102/dyload-booter.apk.patch");
        assertEquals(-2, patcher.downloadAllPatchFiles());
    }
}
