/*
 * Robolectric tests that drive AppMain end to end against a local LibNetServer. Each test points
 * LibNet.serverUrl at a fresh server over a temporary folder and seeds SharedPreferences counters
 * or files the server hands out. It then launches the activity and checks started intents,
 * dialogs, toasts, alarms and notifications. Helpers pop started intents, answer permission
 * requests and pump the main looper, because clicks and worker results post their work there.
 * AsyncTasks run inline, while the launch report, version check and promo fetch finish on other
 * threads and are awaited by polling with short sleeps.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppMainTest {
    /**
     * TemporaryFolder gives each test fresh directories and deletes them afterwards, so served
     * files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private LibNetServer server;
    private File appDir;

    @Before
    public void setUp() throws Exception {
        appDir = tmp.newFolder("server", "bemakeup");
        // The server is rooted at the parent "server" folder. serve writes into its "bemakeup"
        // child, and the test also expects launch.log to appear there.
        server = new LibNetServer(appDir.getParentFile(), 0);
        // serverUrl is static, so every LibNet request in the test, from any thread, reaches this
        // server.
        LibNet.serverUrl = server.getUrl();
        // AsyncTasks now run synchronously on the thread that starts them, so their results are in
        // place when setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Stops the server so it does not outlive the test.
        server.stop();
    }

    /**
     * Places a UTF-8 file in the app's server folder. Writing the same name again replaces it, as
     * the second half of the version test does.
     */
    private void serve(String name, String text) throws Exception {
        Files.write(new File(appDir, name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Seeds the preference file that holds the launch and offline counters. commit writes
     * synchronously, so the next launch sees the value.
     */
    private void setPref(String key, int value) {
        app.getSharedPreferences("AppPrefSave", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    private ActivityController<AppMain> launch(Intent intent) {
        // Granting the media permission up front lets setup run the full start instead of stopping
        // at the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        return Robolectric.buildActivity(AppMain.class, intent).setup();
    }

    private AppMain launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /**
     * Replays the system's answer to the last permission request. The grant is recorded in the
     * shadow first, so permission checks made in the callback agree with the code passed, and then
     * the looper is idled to run the posted UI work.
     */
    private void answer(AppMain main, int code) {
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        if (code == PackageManager.PERMISSION_GRANTED)
            shadowOf(app).grantPermissions(ask.requestedPermissions);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{code});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next unread activity start that Robolectric recorded, or null when none is left;
     * permission requests show up here too.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Clicks a view inside a dialog, then runs whatever the click posted to the main looper.
     */
    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits for a worker thread of the app to show the new-version dialog
    private Dialog waitVersionDialog() throws Exception {
        // Polls up to 200 times at 25 ms, about 5 s, idling the main looper each pass so UI work
        // posted by the worker runs. On timeout, it returns whatever dialog is latest and the
        // caller's assertions fail.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog().isShowing()
                && "New version".equals(text(ShadowDialog.getLatestDialog(), ViewIds.txtDlgTitle))); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null when the dialog lacks the view, so a missing button shows up as a failed
     * equality instead of a crash.
     */
    private String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * Starts without the media permission. The app asks with request code 2001 and holds back the
     * face model until the grant. The resume after the dialog then reports a first launch to the
     * server.
     */
    @Test
    public void firstStartAsksMediaPermissionThenShowsMainScreenAndWritesFaceModel() throws Exception {
        ActivityController<AppMain> ctl = Robolectric.buildActivity(AppMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        AppMain main = ctl.get();
        File model = new File(main.getCacheDir().getCanonicalPath(), "frontalface.xml");
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(2001, ask.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, ask.requestedPermissions[0]);
        assertFalse(model.exists());

        answer(main, PackageManager.PERMISSION_GRANTED);
        ctl.pause().resume();   // back from the permission dialog: the launch is told to the server
        File log = new File(appDir, "launch.log");
        // The launch report is sent on its own thread, so the test waits up to about 5 s for the
        // server to log it.
        for (int i = 0; i < 200 && log.length() == 0; i++)
            Thread.sleep(25);
        // offline=0 and first=1 come from a fresh preference file, and 1.0 is the test app's
        // versionName.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("version=1.0&offline=0&first=1"));
        assertTrue(main.findViewById(ViewIds.btnEdit).hasOnClickListeners());
        assertTrue(model.length() > 0);
        assertFalse(new File(model.getParentFile(), "Venus").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A denial finishes the activity with a toast before any main button gets a listener.
     */
    @Test
    public void deniedMediaPermissionToastsAndFinishes() {
        AppMain main = Robolectric.buildActivity(AppMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        answer(main, PackageManager.PERMISSION_DENIED);
        assertTrue(main.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You dont have any access to media"));
        assertFalse(main.findViewById(ViewIds.btnEdit).hasOnClickListeners());
    }

    @Test
    public void mainButtonsOpenTheirScreens() {
        AppMain main = launch();
        // Discards the start recorded during launch, so each later next() belongs to one click.
        next();
        main.findViewById(ViewIds.btnOptions).performClick();
        Intent in = next();
        assertEquals(AppOptions.class.getName(), in.getComponent().getClassName());
        assertEquals("Start", in.getStringExtra("Mode"));

        main.findViewById(ViewIds.btnCamera).performClick();
        // The camera button first requests CAMERA, and Robolectric records that request as an
        // activity start with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The camera screen opens only after the grant.
        answer(main, PackageManager.PERMISSION_GRANTED);
        assertEquals(CameraMain.class.getName(), next().getComponent().getClassName());

        main.findViewById(ViewIds.btnEdit).performClick();
        in = next();
        assertEquals(MakeupStudio.class.getName(), in.getComponent().getClassName());
        // Edit from the main screen uses INTERNAL mode, while a shared image uses EXTERNAL.
        assertEquals("INTERNAL", in.getStringExtra("Mode"));

        main.findViewById(ViewIds.btnGallery).performClick();
        assertEquals(GalleryPhotos.class.getName(), next().getComponent().getClassName());
        main.findViewById(ViewIds.btnMoreApps).performClick();
        assertEquals(AppMore.class.getName(), next().getComponent().getClassName());
    }

    /**
     * An ACTION_EDIT with an image type forwards its content uri to the studio in EXTERNAL mode.
     */
    @Test
    public void sharedImageOpensStudioInExternalMode() {
        Uri photo = Uri.parse("content://media/external/images/media/7");
        launch(new Intent(Intent.ACTION_EDIT).setDataAndType(photo, "image/jpeg"));
        Intent in = next();
        assertEquals(MakeupStudio.class.getName(), in.getComponent().getClassName());
        assertEquals("EXTERNAL", in.getStringExtra("Mode"));
        assertEquals(photo, in.getData());
    }

    /**
     * A video type is refused with a toast and a finish, and no activity is started at all.
     */
    @Test
    public void otherSharedTypeIsNotSupported() {
        AppMain main = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.mp4"), "video/mp4")).get();
        assertEquals("Action is not supported!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertNull(next());
    }

    /**
     * A stored total of 14 makes this launch the 15th, and the default shadow network counts as
     * online, so the rate dialog appears.
     */
    @Test
    public void fifteenthLaunchOnlineShowsRateDialogWhoseRightButtonOpensMarket() {
        setPref("App_Launch_Total", 14);
        launch();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // The rate image is animated while the dialog shows.
        assertTrue(rate.findViewById(ViewIds.imgRate).getAnimation() != null);
        click(rate, ViewIds.btnDlgRight);
        assertFalse(rate.isShowing());
        Intent in = next();
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        // The right button opens the market page for the app's own package.
        assertEquals("market://details?id=com.sytetra.android.BeMakeup", in.getDataString());
    }

    /**
     * A total of 6 makes this the 7th launch, which checks version.json. The served "9.0" differs
     * from the app's "1.0", so the dialog gets the message and url.
     */
    @Test
    public void seventhLaunchAsksServerAndShowsNewVersionDialog() throws Exception {
        serve("version.json", "{\"version\":\"9.0\",\"message\":\"Better looks\",\"url\":\"https://www.appmaker.example/get\",\"force\":\"0\"}");
        setPref("App_Launch_Total", 6);
        AppMain main = launch();
        Dialog dialog = waitVersionDialog();
        assertEquals("Better looks", text(dialog, ViewIds.txtDlgContent));
        assertEquals("Later", text(dialog, ViewIds.btnDlgLeft));
        click(dialog, ViewIds.btnDlgRight);
        assertEquals("https://www.appmaker.example/get", next().getDataString());

        // a forced update offers Quit, not Later
        serve("version.json", "{\"version\":\"9.0\",\"message\":\"Must\",\"url\":\"market://details?id=x\",\"force\":\"1\"}");
        // Calls the check directly, with the forced answer already served.
        main.checkNewVersion();
        dialog = waitVersionDialog();
        // Forced mode hides the close button, so the dialog can only be left through Quit, which
        // finishes the activity.
        assertEquals(View.GONE, dialog.findViewById(ViewIds.btnDlgClose).getVisibility());
        assertEquals("Quit", text(dialog, ViewIds.btnDlgLeft));
        click(dialog, ViewIds.btnDlgLeft);
        assertTrue(main.isFinishing());
    }

    @Test
    public void serverPromoShowsAsPopupUnlessItsAppIsInstalled() throws Exception {
        // A 60 by 100 PNG is served as the promo image that doGetNewsPromo saves into the app's
        // files.
        Bitmap bmp = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(appDir, "pop.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        serve("promo.json", "[{\"type\":\"POPUP1\",\"chance\":100,\"packageName\":\"com.a.installed\",\"image\":\"pop.png\"},"
                + "{\"type\":\"POPUP2\",\"chance\":100,\"packageName\":\"com.b.fresh\",\"image\":\"pop.png\"}]");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.a.installed";
        // Installing the first package in the shadow PackageManager makes isAppInstalled true for
        // it.
        shadowOf(app.getPackageManager()).installPackage(installed);
        ActivityController<AppMain> ctl = launch(new Intent(Intent.ACTION_MAIN));
        next();
        // The fetched promo list is persisted in this file. The loop waits until it has content,
        // and the extra 200 ms lets the remaining work settle.
        File news = new File(ctl.get().getCacheDir().getCanonicalPath(), "files/newspromo");
        for (int i = 0; i < 200 && news.length() == 0; i++)
            Thread.sleep(25);
        Thread.sleep(200);

        Dialog before = ShadowDialog.getLatestDialog();
        // Each resume offers the next popup. POPUP1's app is installed, so no new dialog appears.
        ctl.pause().resume();   // first popup: its app is installed
        assertSame(before, ShadowDialog.getLatestDialog());
        // The second resume shows POPUP2, whose image click opens its default market link.
        ctl.pause().resume();
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        click(promo, ViewIds.imgPromo);
        assertEquals("market://details?id=com.b.fresh", next().getDataString());
    }

    @Test
    public void offlineLockNagsAfter20OfflineLaunchesThenOffersOnlyQuit() {
        ConnectivityManager conn = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes SysHelper.hasInternet false, so this launch counts as
        // offline.
        shadowOf(conn).setActiveNetworkInfo(null);
        // 19 stored offline launches make this the 20th, which shows the update nag that cannot be
        // cancelled.
        setPref("App_Offline_Count", 19);
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(" Checking for Update", text(dialog, ViewIds.txtDlgTitle));
        assertEquals("Update", text(dialog, ViewIds.btnDlgRight));
        assertFalse(shadowOf(dialog).isCancelable());

        // With the nag already shown 4 times, the next offline launch drops the Update button and
        // leaves only Quit.
        setPref("App_ShowForce_Count", 4);
        AppMain main = launch();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(ViewIds.btnDlgRight).getVisibility());
        assertEquals("Quit", text(dialog, ViewIds.btnDlgLeft));
        click(dialog, ViewIds.btnDlgLeft);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backTwiceEndsAppAndSetsReminder() {
        AppMain main = launch();
        // The same key event is sent twice: the first only warns, and the second finishes the
        // activity and kills the process.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Exiting schedules a wake-up alarm that will fire PushReceiver with a reminder text.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertTrue(shadowOf(alarm.operation).isImmutable());   // else refused from Android 12
        Intent push = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PushReceiver.class.getName(), push.getComponent().getClassName());
        assertTrue(push.getStringExtra("alarm_message").length() > 0);
    }

    @Test
    public void reminderPostsNotificationThatOpensAppMain() {
        // Calls the receiver directly with the alarm's extra, as the alarm itself would.
        Intent push = new Intent(app, PushReceiver.class).putExtra("alarm_message", "Try a new look!");
        new PushReceiver().onReceive(app, push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with id 0 on a channel, which Android 8 and later require
        // before showing it.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("Try a new look!", shadowOf(notification).getContentText());
        assertTrue(nm.getNotificationChannel(notification.getChannelId()) != null);
        // Tapping the notification reopens the main screen through an immutable PendingIntent.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppMain.class.getName(), open.getComponent().getClassName());
    }
}
