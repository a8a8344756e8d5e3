/*
 * Tests LibNet against a local LibNetServer whose "bemakeup" folder stands for the app's server
 * directory. serve writes a file there, and requests to /bemakeup/<name> then return it. The tests
 * cover the version check, the promo list with its image download, raw text reads, answers for
 * missing files, and the launch log. The launch test also checks the config values handed to
 * AdsMgr, AppShare and AppUtil. Each test gets a fresh folder and server, and the server is
 * stopped after each test.
 */
package com.sytetra.android.BeMakeup.libapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sytetra.android.BeMakeup.libapi.server.LibNetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibNetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LibNetServer server;
    private File appDir;

    @Before
    public void setUp() throws Exception {
        // Creates server/bemakeup, and the server's root is the parent folder, so the URL paths
        // start with /bemakeup.
        appDir = tmp.newFolder("server", "bemakeup");
        server = new LibNetServer(appDir.getParentFile(), 0);
        LibNet.serverUrl = server.getUrl();
        // Set after serverUrl, with the same name as the served folder.
        LibNet.init("bemakeup");
        // The version check compares version.json against this value.
        SysHelper.versionName = "1.0";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(String name, String text) throws Exception {
        Files.write(new File(appDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void versionAnswerGivesMessageUrlForceOnlyForAnotherVersion() throws Exception {
        serve("version.json", "{\"version\":\"1.1\",\"message\":\"New looks\",\"url\":\"market://details?id=x\",\"force\":\"1\"}");
        // Because 1.1 differs from 1.0, the answer is the message, url and force values in that
        // order.
        assertEquals(Arrays.asList("New looks", "market://details?id=x", "1"), LibNet.doCheckNewVersion());

        serve("version.json", "{\"version\":\"1.0\",\"message\":\"Same\",\"url\":\"http://x\",\"force\":\"0\"}");
        // A matching version gives null.
        assertNull(LibNet.doCheckNewVersion());
    }

    @Test
    public void promoListIsReadWithItsImageOnDisk() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(new File(appDir, "pop1.png").toPath(), image);
        serve("promo.json", "[{\"type\":\"POPUP1\",\"chance\":40,\"title\":\"Facy\",\"rate\":\"4.5\",\"packageName\":\"com.a.b\","
                + "\"version\":\"1.6.0\",\"image\":\"pop1.png\"},{\"type\":\"FEED1\",\"title\":\"Cam\",\"badge\":\"NEW\"}]");
        File base = tmp.newFolder("files");
        List list = new ArrayList();

        // Returns the item count and fills the list in file order.
        assertEquals(2, LibNet.doGetNewsPromo(base.getPath(), list));
        NewsFeed pop = (NewsFeed) list.get(0);
        assertEquals("POPUP1", pop.type);
        assertEquals(40, pop.chance);
        assertEquals("Facy", pop.title);
        assertEquals("com.a.b", pop.packageName);
        // marketUrl is built from packageName.
        assertEquals("market://details?id=com.a.b", pop.marketUrl);
        // A missing badge reads as an empty string.
        assertEquals("", pop.badge);
        // The image is copied directly into the base folder, and the canonical paths keep relative
        // parts and links from breaking the comparison.
        assertEquals(base.getCanonicalFile(), new File(pop.imagePath).getCanonicalFile().getParentFile());
        assertArrayEquals(image, Files.readAllBytes(new File(pop.imagePath).toPath()));
        NewsFeed feed = (NewsFeed) list.get(1);
        assertEquals("NEW", feed.badge);
        // A missing chance defaults to 100 and a missing icon to -1.
        assertEquals(100, feed.chance);
        assertEquals(-1, feed.iconResId);
    }

    @Test
    public void serverTextIsReadWholeWithItsLines() throws Exception {
        serve("notes.txt", "one\ntwo\nthree\n");
        // Every newline, including the trailing one, must survive the read.
        assertEquals("one\ntwo\nthree\n", AppUtil.streamToString(new URL(server.getUrl() + "/bemakeup/notes.txt").openStream()));
    }

    @Test
    public void errorAnswersGiveNothing() throws Exception {
        File base = tmp.newFolder("files");
        List list = new ArrayList();
        // nothing served: 404
        assertTrue(LibNet.doGetNewsPromo(base.getPath(), list) < 0);
        assertNull(LibNet.doCheckNewVersion());
        // promo whose image is missing on the server
        serve("promo.json", "[{\"type\":\"POPUP1\",\"image\":\"gone.png\"}]");
        // A missing image fails the whole request, and no item is added to the list.
        assertTrue(LibNet.doGetNewsPromo(base.getPath(), list) < 0);
        assertTrue(list.isEmpty());
    }

    @Test
    public void launchIsLoggedAndServerConfigHandedOn() throws Exception {
        // Needed because the fetched config is stored under the AppCfg_Config key.
        PrefSave.init(RuntimeEnvironment.getApplication());
        // The fields are split on dashes. For ads, 2-3-6-10 maps in order to the four AdsMgr
        // values. For share, the first value gives lockDays and the fourth gives sharePercent. For
        // app, the third value is the red sign, and the fourth is multiplied by 1000 to give the
        // server time.
        serve("config.json", "{\"ads\":\"2-3-6-10\",\"share\":\"5-30-0-80-1-0-1\",\"app\":\"1-0-red-1700000000\"}");

        LibNet.logLaunchApp(4, true);
        // logLaunchApp works in the background, so the test polls up to 250 × 20 ms = 5 s for the
        // saved config.
        for (int i = 0; i < 250 && PrefSave.getStr("AppCfg_Config") == null; i++)
            Thread.sleep(20);

        assertEquals(2, AdsMgr.interstitialHours);
        assertEquals(3, AdsMgr.nativeHours);
        assertEquals(6, AdsMgr.resInterval);
        assertEquals(10, AdsMgr.clickInterval);
        assertEquals(5, AppShare.lockDays);
        assertFalse(AppShare.isShow5Star());
        assertEquals(80, AppShare.sharePercent);
        assertEquals("red", AppUtil.getRedSign());
        assertEquals(1700000000000L, AppUtil.getServerTime());
        String log = new String(Files.readAllBytes(new File(appDir, "launch.log").toPath()), StandardCharsets.UTF_8);
        // The launch is logged with the version, the offline count of 4 and first=1 for true.
        assertTrue(log, log.contains("version=1.0&offline=4&first=1"));
    }
}
