/*
 * Robolectric tests of the Options screen, opened the way a user opens it. setUp starts a local
 * LibNetServer, runs AppMain, taps Options and builds AppOptions from the intent that tap started.
 * Each test taps rows with a finger on the window through MakeupStudioTest.finger. One test checks
 * the stored high-resolution setting and its dialog; the others check the intent each row starts
 * and that Back finishes the screen. The rows covered open web pages, the store review page, the
 * about and browser screens and a mail chooser.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.sytetra.android.BeMakeup.libapi.LibNet;
import com.sytetra.android.BeMakeup.libapi.SysHelper;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp") // a phone's screen: every row in sight
public class AppOptionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private LibNetServer server;
    private AppOptions options;

    // the user starts the app and taps Options
    @Before
    public void setUp() throws Exception {
        // Each test gets its own server over a fresh temporary folder, and LibNet's static URL
        // points the app at it.
        server = new LibNetServer(tmp.newFolder("server"), 0);
        LibNet.serverUrl = server.getUrl();
        // AsyncTasks run on the calling thread, so background work ends within the tap that
        // started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AppMain main = Robolectric.buildActivity(AppMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        main.findViewById(ViewIds.btnOptions).performClick();
        // next() pops the intent recorded by the Options tap; building AppOptions from that intent
        // gives it the extras the tap set.
        options = Robolectric.buildActivity(AppOptions.class, next()).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent next() {
        // Pops the oldest started intent not yet read, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    // a finger on the window, at the middle of the view
    private Intent tap(int id) {
        // The tap goes through the window rather than performClick, so the row's touch handling is
        // exercised; the intent it started, or null, is returned.
        MakeupStudioTest.finger(options, options.findViewById(id), 0, 0);
        return next();
    }

    @Test
    public void highResolutionToggleIsSavedWithItsDialog() {
        // highResMode is a static field on AppMain; the toggle starts at 0 here.
        assertEquals(0, AppMain.highResMode);
        tap(ViewIds.highResButton);
        assertEquals(1, AppMain.highResMode);
        // The new mode is stored under BeautyImage_HighRes in AppPrefSave; reading with default 0
        // here and 1 below means each assert fails if the key was never written.
        assertEquals(1, app.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE).getInt("BeautyImage_HighRes", 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's title text identifies which dialog is showing.
        assertEquals("Image high resolution", ((TextView) dialog.findViewById(ViewIds.titleText)).getText().toString());

        // A second tap turns the mode back to 0 and stores it.
        tap(ViewIds.highResButton);
        assertEquals(0, app.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE).getInt("BeautyImage_HighRes", 1));
    }

    @Test
    public void facebookWebsiteAndReviewOpenTheirPages() {
        // Each link row starts an intent whose data is the page's address.
        assertEquals(SysHelper.facebookUrl, tap(ViewIds.facebookLikeLayout).getDataString());
        assertEquals("https://www.appmaker.example/category/beautymakeup/", tap(ViewIds.websiteLayout).getDataString());
        // Review opens the store's details page for the app's own package with ACTION_VIEW.
        Intent review = tap(ViewIds.reviewLayout);
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.sytetra.android.BeMakeup", review.getDataString());
    }

    @Test
    public void aboutFeedbackAndNoticesOpenTheirScreens() {
        Intent about = tap(ViewIds.aboutLayout);
        assertEquals(AppAbout.class.getName(), about.getComponent().getClassName());
        // AppAbout is started in its Start mode, passed as the Mode extra.
        assertEquals("Start", about.getStringExtra("Mode"));

        // Feedback wraps a send intent in a chooser; the inner intent is read from EXTRA_INTENT
        // and its first EXTRA_EMAIL recipient is checked.
        Intent chooser = tap(ViewIds.feedbackLayout);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@appmaker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Intent legal = tap(ViewIds.legalNoticesLayout);
        // Legal notices and the privacy policy both open InAppBrowser, told which page to show by
        // a key in the WebUrl extra rather than an address.
        assertEquals(InAppBrowser.class.getName(), legal.getComponent().getClassName());
        assertEquals("LegalNotices", legal.getStringExtra("WebUrl"));
        assertEquals("PrivacyPolicy", tap(ViewIds.privacyPolicyLayout).getStringExtra("WebUrl"));

        // Back finishes AppOptions rather than starting another screen.
        tap(ViewIds.backButton);
        assertTrue(options.isFinishing());
    }
}
