/*
 * Tests NewsMgr's popup, feed and news lists. The first test serves a promo with its image, sets
 * up PrefSave, AppUtil's activity, LibNet and NewsMgr, fetches and waits for a popup. It then
 * reinitialises NewsMgr from the same folder to check that the saved "newspromo" file restores
 * every field. The second test reloads a fixed config 20000 times on another thread while the test
 * thread requires getNextPopups to return a popup every time.
 */
package com.sytetra.android.BeMakeup.libapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sytetra.android.BeMakeup.libapi.server.LibNetServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsMgrTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void promoFromServerIsSavedAndReloadedOnNextStart() throws Exception {
        File appDir = tmp.newFolder("server", "bemakeup");
        Files.write(new File(appDir, "pop1.png").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(appDir, "promo.json").toPath(), ("[{\"type\":\"POPUP1\",\"chance\":30,\"title\":\"Facy\",\"rate\":\"4.5\","
                + "\"packageName\":\"com.a.b\",\"version\":\"1.6.0\",\"image\":\"pop1.png\"},{\"type\":\"FEED1\",\"title\":\"Cam\",\"badge\":\"NEW\"}]")
                .getBytes(StandardCharsets.UTF_8));
        LibNetServer server = new LibNetServer(appDir.getParentFile(), 0);
        // A plain Activity built through Robolectric gives PrefSave and AppUtil a context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSave.init(activity);
        AppUtil.setActivity(activity);
        LibNet.serverUrl = server.getUrl();
        LibNet.init("bemakeup");
        File dir = tmp.newFolder("files");
        try {
            NewsMgr.init(dir.getPath());
            // The fetch runs in the background, so the loop that follows polls up to 250 × 20 ms =
            // 5 s for a popup.
            NewsMgr.doGetNewsConfig(0);
            // the popup is there once the answer is saved and loaded
            for (int i = 0; i < 250 && NewsMgr.getNextPopups(true) == null; i++)
                Thread.sleep(20);
        } finally {
            server.stop();
        }
        // The answer must have been written to disk under the files folder.
        assertTrue(new File(dir, "newspromo").isFile());

        // The server is already stopped at this point, so every value read below must come from
        // the saved file.
        NewsMgr.init(dir.getPath());  // next start: from the file
        NewsFeed pop = NewsMgr.getNextPopups(true);
        assertEquals("POPUP1", pop.type);
        assertEquals(30, pop.chance);
        assertEquals("Facy", pop.title);
        assertEquals("4.5", pop.rate);
        assertEquals("com.a.b", pop.packageName);
        assertEquals("1.6.0", pop.version);
        assertEquals("market://details?id=com.a.b", pop.marketUrl);
        assertEquals("", pop.badge);
        // The copied image keeps its 3 bytes.
        assertEquals(3, new File(pop.imagePath).length());
        NewsFeed feed = NewsMgr.getNextFeeds();
        assertEquals("Cam", feed.title);
        assertEquals("NEW", feed.badge);
        assertEquals(-1, feed.iconResId);
        // The served config has no news item, so getNextNews gives null.
        assertNull(NewsMgr.getNextNews());
    }

    @Test
    public void popupsStayWhileABackgroundRefreshReloadsThem() throws Exception {
        NewsMgr.init(tmp.newFolder("files").getPath());
        List<NewsFeed> items = new ArrayList<>();
        for (String type : new String[] {"POPUP1", "POPUP2"}) {
            NewsFeed feed = new NewsFeed();
            feed.type = type;
            items.add(feed);
        }
        // Loads once before the thread starts, so popups exist from the first check.
        NewsMgr.loadNewsConfig(items);
        Thread refresh = new Thread(() -> {
            for (int i = 0; i < 20000; i++)
                NewsMgr.loadNewsConfig(items);
        });
        refresh.start();
        try {
            // Any moment during a reload when the list is empty would show up here as a null
            // popup.
            while (refresh.isAlive())
                assertNotNull(NewsMgr.getNextPopups(true));
        } finally {
            refresh.join();
        }
    }
}
