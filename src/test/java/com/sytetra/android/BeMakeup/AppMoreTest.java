/*
 * Robolectric tests of the More apps screen reached from the main screen. Each test starts a
 * LibNetServer over a temporary folder, points LibNet at it, runs AppMain, taps More apps and
 * inspects the first row of the list AppMore builds. With no promo.json on the server, the row
 * shows a built-in entry whose button opens a store page. With a promo.json, the rows come from
 * the server's feeds, and the button reads Update, Open or Opened according to the package's
 * state. AsyncTasks run inline, so the fetch from the server ends on the calling thread.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetra.android.BeMakeup.libapi.LibNet;
import com.sytetra.android.BeMakeup.libapi.server.LibNetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppMoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private LibNetServer server;
    private File appDir;

    @Before
    public void setUp() throws Exception {
        // The server is given this folder's parent, so the bemakeup subfolder is where the test
        // drops the promo.json the app fetches.
        appDir = tmp.newFolder("server", "bemakeup");
        // The server's URL is copied into the static LibNet.serverUrl, so the app under test sends
        // its requests to this server.
        server = new LibNetServer(appDir.getParentFile(), 0);
        LibNet.serverUrl = server.getUrl();
        // Runs every AsyncTask on the calling thread, so background loads finish before the call
        // that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The image permission is granted before AppMain starts, so its startup runs as it would
        // for a user who allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void tearDown() {
        // Each setUp makes a new server over a new folder, so each test's server is stopped here.
        server.stop();
    }

    private AppMain startApp() {
        // setup() drives the activity through create, start and resume; the intent it starts is
        // then popped so later getNextStartedActivity calls see only intents from the test's own
        // taps.
        AppMain main = Robolectric.buildActivity(AppMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(app).getNextStartedActivity();
        return main;
    }

    // the user taps More apps: the featured app's row
    private LinearLayout moreApps(AppMain main) {
        main.findViewById(ViewIds.btnMoreApps).performClick();
        // The click only records an intent; AppMore is built from that very intent, so it receives
        // the extras the tap set.
        AppMore more = Robolectric.buildActivity(AppMore.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Row 0 is the first listed app; its title is child 1.
        return (LinearLayout) ((LinearLayout) more.findViewById(ViewIds.moreAppsList)).getChildAt(0);
    }

    private Button button(LinearLayout row) {
        // Taking the last child finds the button whether or not the row has a badge view.
        return (Button) row.getChildAt(row.getChildCount() - 1);
    }

    @Test
    public void builtInFeaturedAppWhenServerHasNoFeeds() {
        LinearLayout row = moreApps(startApp());
        assertEquals("Facy Beauty Camera - Selfie Makeover", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals(4, row.getChildCount());   // icon, title, NEW badge, button
        assertEquals("Install", button(row).getText().toString());
        button(row).performClick();
        assertEquals("market://details?id=com.sytetra.android.FacyCam", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void serverFeedsAreListedWithUpdateOpenOrOpened() throws Exception {
        // Three feeds: the app's own package at version 2.0, another package that is made
        // installed below, and the own package at 1.0; the first row shown is the 2.0 entry.
        Files.write(new File(appDir, "promo.json").toPath(), ("["
                + "{\"type\":\"FEED1\",\"title\":\"Beauty Makeup 2\",\"packageName\":\"com.sytetra.android.BeMakeup\",\"version\":\"2.0\",\"badge\":\"\"},"
                + "{\"type\":\"FEED2\",\"title\":\"Other\",\"packageName\":\"com.other.app\",\"version\":\"1.0\"},"
                + "{\"type\":\"FEED3\",\"title\":\"Beauty Makeup\",\"packageName\":\"com.sytetra.android.BeMakeup\",\"version\":\"1.0\"}]").getBytes("UTF-8"));
        // The other package is registered as installed so its row offers Open instead of Install.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(app.getPackageManager()).installPackage(other);
        AppMain main = startApp();
        // AppMain fetches the feed in the background into files/newspromo under the cache folder;
        // the loop waits up to about 5 s (200 × 25 ms) for that file to be non-empty, then 200 ms
        // more.
        File news = new File(main.getCacheDir().getCanonicalPath(), "files/newspromo");
        for (int i = 0; i < 200 && news.length() == 0; i++)
            Thread.sleep(25);
        Thread.sleep(200);

        // Each moreApps call builds a fresh AppMore, so later calls show the list as rebuilt after
        // the previous tap.
        LinearLayout row = moreApps(main);
        assertEquals("Beauty Makeup 2", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("Update", button(row).getText().toString());
        button(row).performClick();
        assertEquals("market://details?id=com.sytetra.android.BeMakeup", shadowOf(app).getNextStartedActivity().getDataString());
        // After Update is tapped, the next list's first row offers Open; tapping it starts the
        // other package's store page, since that package has no launcher activity.
        Button open = button(moreApps(main));
        assertEquals("Open", open.getText().toString());
        open.performClick();   // com.other.app has no launcher activity: its store page
        assertEquals("market://details?id=com.other.app", shadowOf(app).getNextStartedActivity().getDataString());
        // Once opened, the row's button reads Opened and is disabled, so it cannot be tapped
        // again.
        Button opened = button(moreApps(main));
        assertEquals("Opened", opened.getText().toString());
        assertFalse(opened.isEnabled());
    }
}
