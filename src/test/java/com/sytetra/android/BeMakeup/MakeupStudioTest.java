/*
 * Runs the makeup studio screen the way a user would, on a photo drawn in memory, and checks the
 * results pixel by pixel. Robolectric renders with native graphics. Setup grants gallery read
 * access, registers a media provider, runs AsyncTasks inline and starts AppMain once. Each test
 * opens a photo through an Intent, then presses views by id through helpers that drain the main
 * looper after every action. It then compares the view, its photo bitmap or the saved gallery
 * picture with the bare face, using mean colour distance over rects built from the studio's
 * detected landmarks.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.libapi.SysHelperTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

// MakeupStudio jobs (issue 8), run as a user runs them, on a photo drawn here with a skin-coloured face
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp") // a phone's screen: the photo shows above the tool panels
public class MakeupStudioTest {
    /**
     * Size of the drawn photo; screen() renders into a bitmap of this size, so it expects the
     * studio to hold an uncropped photo.
     */
    private static final int W = 480, H = 640;
    /**
     * CORNER lies on the background outside the face oval (110..370 by 130..500), and FOREHEAD
     * lies inside the oval above the brows, which start at y 245. changedOnlyAt needs both to stay
     * bare after any tool.
     */
    private static final RectF CORNER = new RectF(0, 0, 60, 60), FOREHEAD = new RectF(190, 150, 290, 200);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reference picture; photo() is deterministic and the file goes through lossless PNG, so what
     * the studio loads matches it pixel for pixel.
     */
    private final Bitmap face = photo(true);
    private MakeupStudio studio;

    @Before
    public void startApp() {
        // Without this grant the gallery query in saved() and the studio's own gallery use would
        // be refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Registers SysHelperTest.MediaProvider under the MediaStore authority, so saving from the
        // studio and querying in saved() reach the same rows.
        Robolectric.setupContentProvider(SysHelperTest.MediaProvider.class, MediaStore.AUTHORITY);
        // AsyncTask bodies run synchronously on the caller; idle() then delivers what they post to
        // the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(AppMain.class).setup(); // pack, face models, gallery as the app sets them up
        idle();
        // The flag is static, so it outlives AppMain and is still read by every MakeupStudio
        // started later in the test.
        MakeupStudio.autoLookPending = false; // the first look is the looks test's job
    }

    // skin ellipse with dark brows and eyes and reddish lips, on a blue-grey background
    private static Bitmap photo(boolean withFace) {
        // ARGB_8888 keeps exact colours, which the tight tolerances in the tests rely on.
        Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.rgb(70, 90, 120));
        // Without the face only the background is drawn, which the no-face test uses to get the
        // dialog.
        if (withFace) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.rgb(224, 172, 140));
            c.drawOval(new RectF(110, 130, 370, 500), p);
            p.setColor(Color.rgb(60, 40, 30));
            // Brows span y 245..265 and eyes y 285..305, both pairs mirrored about x 240; the lips
            // fill 200..276 by 410..448.
            c.drawOval(new RectF(140, 245, 225, 265), p);
            c.drawOval(new RectF(255, 245, 340, 265), p);
            c.drawOval(new RectF(165, 285, 210, 305), p);
            c.drawOval(new RectF(270, 285, 315, 305), p);
            p.setColor(Color.rgb(190, 100, 100));
            c.drawOval(new RectF(200, 410, 276, 448), p);
        }
        return bm;
    }

    private String photoFile(boolean withFace) throws Exception {
        // The file name is "true.png" or "false.png" in the cache dir, so opening again overwrites
        // the same file.
        return file(photo(withFace), withFace + ".png");
    }

    private String file(Bitmap bm, String name) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG ignores the quality argument and is lossless, so the decoded photo equals the
            // bitmap exactly.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private void start(Intent in) {
        // setup() takes the activity through create, start, resume and visible; the studio field
        // always points at the latest activity, which every helper uses.
        studio = Robolectric.buildActivity(MakeupStudio.class, in).setup().get();
        idle();
    }

    // CameraMain's way in: Mode INTERNAL + PhotoFile
    private void open(boolean withFace) throws Exception {
        start(new Intent(app, MakeupStudio.class).putExtra("Mode", "INTERNAL").putExtra("PhotoFile", photoFile(withFace)));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due now, without moving the clock;
        // delayed tasks need finger()'s idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        studio.findViewById(id).performClick();
        idle();
    }

    private void item(int index) {
        ((ViewGroup) studio.findViewById(ViewIds.itemBarId)).getChildAt(index).performClick();
        idle();
    }

    private void slider(int progress) {
        ((VSeekBar) studio.findViewById(ViewIds.strengthSeekBarId)).listener.onRelease(progress);
        idle();
    }

    private void touch(int id, int action) {
        View v = studio.findViewById(id);
        // Invokes the registered touch listener directly rather than dispatching, so only the
        // action counts; the (5, 5) position is ignored.
        shadowOf(v).getOnTouchListener().onTouch(v, MotionEvent.obtain(0, 0, action, 5, 5, 0));
        idle();
    }

    // the user drags landmark k's handle on the screen by dy view pixels
    private void drag(int k, float dy) {
        // landmarks is a flat x,y array in photo pixels; mapping through the photo matrix gives
        // view pixels, and adding the view's window position gives window pixels.
        float[] p = {studio.landmarks[2 * k], studio.landmarks[2 * k + 1]};
        MakeupView.instance.getPhotoMatrix().mapPoints(p);
        int[] at = new int[2];
        MakeupView.instance.getLocationInWindow(at);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            studio.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], p[0] + at[0], p[1] + at[1] + (i > 0 ? dy : 0), 0));
        idle();
    }

    // bounds of landmarks [from..to] in photo pixels, widened by 4
    private RectF box(int from, int to) {
        // Starts as a zero-size rect on the first point so that union() grows from it. For
        // example, points (200,410) and (276,448) give (196,406)-(280,452) after the inset.
        RectF r = new RectF(studio.landmarks[2 * from], studio.landmarks[2 * from + 1], studio.landmarks[2 * from], studio.landmarks[2 * from + 1]);
        for (int k = from; k <= to; k++)
            r.union(studio.landmarks[2 * k], studio.landmarks[2 * k + 1]);
        r.inset(-4, -4);
        return r;
    }

    // mean colour distance of two images over a rect
    static double diff(Bitmap a, Bitmap b, RectF r) {
        // Sums |dR|+|dG|+|dB| per pixel, 0 to 765, and averages over the rect clipped to a's
        // bounds; alpha is ignored and b must be at least as large. For example, one channel off
        // by 6 on half the pixels gives 3.
        long sum = 0, n = 0;
        // The int casts truncate fractional edges, so a left of 196.5 starts at column 196.
        for (int y = Math.max(0, (int) r.top); y < Math.min(a.getHeight(), (int) r.bottom); y++)
            for (int x = Math.max(0, (int) r.left); x < Math.min(a.getWidth(), (int) r.right); x++, n++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
            }
        // An empty or fully clipped rect counts as no difference.
        return n == 0 ? 0 : (double) sum / n;
    }

    // the picture as the view shows it, in photo pixels
    private Bitmap screen() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Drawing the view through the inverse matrix maps its content back onto photo
        // coordinates, so the result lines up pixel for pixel with face, overlays included.
        MakeupView.instance.getPhotoMatrix().invert(m);
        c.concat(m);
        MakeupView.instance.draw(c);
        return b;
    }

    // Save button, then the picture the gallery bucket got
    private Bitmap save() throws Exception {
        click(ViewIds.saveButtonId);
        return saved();
    }

    private Bitmap saved() throws Exception {
        // Matches the bucket and the studio's current file name; moveToLast takes the newest row
        // if the name was saved more than once.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "bucket_display_name = 'BeautyMakeup' AND _display_name = ?", new String[]{studio.fileName}, null)) {
            assertTrue("saved in the gallery bucket", c.moveToLast());
            try (InputStream in = app.getContentResolver().openInputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0)))) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    // changed at each rect, unchanged on the background and the forehead
    private void changedOnlyAt(Bitmap out, RectF... where) {
        for (RectF r : where)
            assertTrue("changed at " + r, diff(face, out, r) > 3);
        assertEquals(0, diff(face, out, CORNER), 1);
        assertEquals(0, diff(face, out, FOREHEAD), 1);
    }

    @Test
    public void loadsPickedCroppedOrExternalPhotoAndFindsTheFace() throws Exception {
        // Without PhotoFile the studio has nothing to show and must ask for a document.
        start(new Intent(app, MakeupStudio.class).putExtra("Mode", "INTERNAL")); // AppMain's Edit button
        Intent pick = shadowOf(studio).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(studio).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photoFile(true)))));
        Intent crop = shadowOf(studio).getNextStartedActivityForResult().intent;
        assertEquals(ImageCrop.class.getName(), crop.getComponent().getClassName());
        // Cropping columns 40..440 leaves width 400 and shifts the face left by 40, so the oval
        // spans x 70..330 and the lips check uses that shifted face.
        String cropped = file(Bitmap.createBitmap(face, 40, 0, 400, H), "crop.png");
        shadowOf(studio).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("CropPath", cropped));
        idle();
        assertEquals(400, MakeupView.instance.getBitmap().getWidth());
        assertTrue("lips inside the face", new RectF(70, 380, 330, 500).contains(box(48, 59)));
        assertTrue("looks listed", ((ViewGroup) studio.findViewById(ViewIds.gridContainerId)).getChildCount() > 0);

        start(new Intent(app, MakeupStudio.class).putExtra("Mode", "EXTERNAL").setData(Uri.fromFile(new File(photoFile(true)))));
        // EXTERNAL mode with a data URI loads the photo unaltered, and the landmarks keep their
        // sides: points 36..41 lie left of points 42..47.
        assertEquals(0, diff(face, MakeupView.instance.getBitmap(), new RectF(0, 0, W, H)), 0.01);
        assertTrue(box(36, 41).centerX() < box(42, 47).centerX());
    }

    @Test
    public void photoWithoutFaceOffersReselectAndHome() throws Exception {
        open(false);
        Dialog d = ShadowDialog.getLatestDialog();
        Button reselect = d.findViewById(ViewIds.dialogPositive), home = d.findViewById(ViewIds.dialogNegative);
        assertEquals("Re-Select", reselect.getText().toString());
        assertEquals("Home", home.getText().toString());
        // Re-Select must start the document picker again; a second open gives a fresh dialog for
        // the Home path, which finishes the activity.
        reselect.performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(studio).getNextStartedActivityForResult().intent.getAction());
        open(false);
        ((Button) ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogNegative)).performClick();
        assertTrue(studio.isFinishing());
    }

    @Test
    public void autoLookMakesUpTheFaceAndItemZeroResets() throws Exception {
        open(true);
        ViewGroup grid = studio.findViewById(ViewIds.gridContainerId); // groups: Photo [00], Lifetime [01-09]...
        ((ViewGroup) ((ViewGroup) grid.getChildAt(2)).getChildAt(0)).getChildAt(0).performClick(); // look 1
        idle();
        // A look saved from the grid must change the lips and leave the background and forehead
        // bare.
        changedOnlyAt(save(), box(48, 59));
        ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick(); // the face: no look
        idle();
        // Picking the first entry returns the saved picture to the bare face within 0.5
        // everywhere.
        assertEquals(0, diff(face, save(), new RectF(0, 0, W, H)), 0.5);
        ViewGroup look10 = (ViewGroup) ((ViewGroup) ((ViewGroup) grid.getChildAt(4)).getChildAt(0)).getChildAt(0);
        assertEquals(2, look10.getChildCount()); // the look and its lock overlay
        look10.getChildAt(0).performClick();
        idle();
        // A locked look shows the dialog with an icon and applies nothing, so the save still
        // matches the bare face.
        assertTrue("a locked look asks for a share", ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogIcon) != null);
        assertEquals(0, diff(face, save(), new RectF(0, 0, W, H)), 0.5);
    }

    @Test
    public void lipGlossAloneAndTeethWhiteningAndCancel() throws Exception {
        open(true);
        click(ViewIds.lipsTypeOneId);
        item(1);
        slider(90);
        // Before Done the colour exists only in what the view draws; Cancel must remove it from
        // the screen again.
        assertTrue("lip colour shown", diff(face, screen(), box(48, 59)) > 3);
        click(ViewIds.cancelButtonId);
        assertEquals("cancelled", 0, diff(face, screen(), box(48, 59)), 1);

        click(ViewIds.lipsTypeOneId);
        // Gloss with no colour chosen must still change the lips once Done is pressed.
        click(ViewIds.lipsItemTwoId); // gloss, no colour chosen
        item(1);
        slider(99);
        click(ViewIds.doneButtonId);
        changedOnlyAt(save(), box(48, 59));

        click(ViewIds.lipsTypeTwoId); // teeth whitening: slider only, into the photo
        slider(90);
        click(ViewIds.doneButtonId);
        // Whitening writes into the photo bitmap itself, so the check reads getBitmap(), not the
        // screen or a save: the inner mouth changes and the eyes stay exact.
        Bitmap photo = MakeupView.instance.getBitmap();
        assertTrue("inner mouth whiter", diff(face, photo, box(60, 67)) > 3);
        assertEquals(0, diff(face, photo, box(36, 47)), 0.01);
    }

    @Test
    public void blusherAndEyebrowStyleColourAndErase() throws Exception {
        open(true);
        click(ViewIds.blusherButtonId);
        item(1);
        slider(99);
        click(ViewIds.doneButtonId);
        click(ViewIds.eyebrowButtonId);
        item(1);
        click(ViewIds.eyebrowItemTwoId); // colour
        item(10);
        click(ViewIds.doneButtonId);
        // A cheek region: from the left of points 2..4 to the right of point 31, and from the top
        // of point 40 to the bottom of point 4.
        RectF left = new RectF(box(2, 4).left, box(40, 40).top, box(31, 31).right, box(4, 4).bottom);
        changedOnlyAt(save(), left, box(17, 21), box(22, 26));

        click(ViewIds.eyebrowButtonId);
        click(ViewIds.eyebrowItemThreeId); // erase the original brows
        // Captured after entering erase but before the slider, so the diff measures the erase
        // alone: the brows change and the lips stay exact.
        Bitmap before = screen();
        slider(99);
        assertTrue("brows erased", diff(before, screen(), box(17, 21)) > 3);
        assertEquals(0, diff(before, screen(), box(48, 59)), 0.01);
    }

    @Test
    public void eyeMakeupEachToolAtTheEyes() throws Exception {
        open(true);
        // Widened by 10 more on top of box()'s 4, so lashes, shadow and glitter that reach past
        // the landmarks still count.
        RectF eyes = box(36, 47);
        eyes.inset(-10, -10);
        int[] tools = {ViewIds.eyelashButtonId, ViewIds.eyelinerButtonId, ViewIds.doubleEyelidButtonId,
                ViewIds.eyeShadowButtonId, ViewIds.eyeGlitterButtonId, ViewIds.eyeballButtonId};
        for (int tool : tools) {
            Bitmap before = screen();
            click(tool);
            item(1);
            slider(99);
            // Any change at all passes here; the colour step below needs more than 0.5.
            assertTrue("tool " + tool, diff(before, screen(), eyes) > 0);
            click(ViewIds.doneButtonId);
        }
        click(ViewIds.eyeballButtonId);
        click(ViewIds.eyeItemTwoId); // eyeball colour
        Bitmap before = screen();
        item(3);
        assertTrue("eyeball colour", diff(before, screen(), eyes) > 0.5);
        click(ViewIds.doneButtonId);
        Bitmap out = save();
        changedOnlyAt(out, eyes);
        // The saved eye work must leave the lips within 1 of the bare face.
        assertEquals(0, diff(face, out, box(48, 59)), 1);
    }

    @Test
    public void compareWithHoldAndTouchButtons() throws Exception {
        open(true);
        click(ViewIds.lipsTypeTwoId);
        slider(99);
        RectF mouth = box(60, 67);
        // While either compare button is held, the view's bitmap must be the bare photo; on
        // release the whitening returns, both during a tool and after Done.
        touch(ViewIds.touchButtonId, MotionEvent.ACTION_DOWN);
        assertEquals(0, diff(face, MakeupView.instance.getBitmap(), mouth), 0.01);
        touch(ViewIds.touchButtonId, MotionEvent.ACTION_UP);
        assertTrue(diff(face, MakeupView.instance.getBitmap(), mouth) > 3);
        click(ViewIds.doneButtonId);

        touch(ViewIds.holdButtonId, MotionEvent.ACTION_DOWN);
        assertEquals(0, diff(face, MakeupView.instance.getBitmap(), mouth), 0.01);
        touch(ViewIds.holdButtonId, MotionEvent.ACTION_UP);
        assertTrue(diff(face, MakeupView.instance.getBitmap(), mouth) > 3);
    }

    @Test
    public void saveBurnsTheLipsIntoTheGalleryPhoto() throws Exception {
        open(true);
        click(ViewIds.lipsTypeOneId);
        item(1);
        slider(90);
        // Shows the landmark handles, which drag() needs.
        click(ViewIds.toggleButtonId); // handles
        drag(58, 30);
        click(ViewIds.doneButtonId);
        RectF below = box(56, 58);
        // Moves the rect down by its own height, onto the area the dragged lip edge now covers, so
        // the colour must reach there too.
        below.offsetTo(below.left, below.bottom);
        changedOnlyAt(save(), box(48, 59), below);
        assertTrue(studio.findViewById(ViewIds.sharePanelId).getVisibility() == View.VISIBLE);
        assertTrue("saved dialog", ShadowDialog.getLatestDialog().findViewById(ViewIds.previewImage) != null);
        // Only the saved copy carries the makeup; the view's photo stays bare.
        assertEquals(0, diff(face, MakeupView.instance.getBitmap(), new RectF(0, 0, W, H)), 0.01); // photo kept bare
    }

    @Test
    public void shareOpensTheChooserAndInstagram() throws Exception {
        open(true);
        click(ViewIds.shareButtonId);
        Intent chooser = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The chooser wraps an intent whose stream is a media URI, and saved() finds a gallery
        // row, so sharing saves first.
        assertTrue("shares the saved photo", saved() != null && photo.toString().startsWith("content://media/"));
        click(ViewIds.instagramButtonId);
        // The second button targets the package it names and must reuse the same photo URI.
        Intent ig = shadowOf(studio).getNextStartedActivity();
        assertEquals("com.instagram.android", ig.getPackage());
        assertEquals(photo, ig.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void quitWithChangesAsksToSave() throws Exception {
        open(true);
        click(ViewIds.lipsTypeOneId);
        item(2);
        click(ViewIds.doneButtonId);
        click(ViewIds.backButtonId);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Yes", ((Button) ask.findViewById(ViewIds.dialogPositive)).getText().toString());
        // The neutral button only closes the dialog and keeps the studio open; Yes saves the lips
        // into the gallery and then finishes.
        ask.findViewById(ViewIds.dialogNeutral).performClick();
        assertTrue(!ask.isShowing() && !studio.isFinishing());
        click(ViewIds.backButtonId);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.dialogPositive).performClick(); // Yes: save and quit
        idle();
        assertTrue(studio.isFinishing());
        assertTrue(diff(face, saved(), box(48, 59)) > 3);
    }

    // a finger on the window: DOWN at the view's centre, MOVEs by (dx, dy) in steps, UP; then the user's pace (animations end)
    static void finger(Activity activity, View v, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates of the view's centre; sending through the decor view applies hit
        // testing, scrolling and touch slop as on a device.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View win = activity.getWindow().getDecorView();
        win.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        boolean drag = dx != 0 || dy != 0;
        // For a drag, MOVEs 1..9 go dx/9 each at 50 ms steps; MOVE 10 repeats the end point at
        // t+800, and UP comes at t+850. A tap is DOWN then UP 100 ms later.
        for (int i = 1; i <= 10 && drag; i++) // nine steps, then the finger holds still before it lifts: no fling
            win.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i + (i == 10 ? 300 : 0), MotionEvent.ACTION_MOVE,
                    x + dx * Math.min(i, 9) / 9, y + dy * Math.min(i, 9) / 9, 0));
        win.dispatchTouchEvent(MotionEvent.obtain(t, t + (drag ? 850 : 100), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Moves the clock forward 1.5 s so scrolls, animations and delayed tasks finish before the
        // next finger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    @Config(qualifiers = "w411dp-h860dp-hdpi") // a phone, used by finger only
    public void fingersColourTheLipsPastTheSeventhAndRetouchFromTheStylesTab() throws Exception {
        open(true);
        finger(studio, studio.findViewById(ViewIds.filtersTabButtonId), 0, 0);
        finger(studio, studio.findViewById(ViewIds.lipsTypeOneId), 0, 0);
        ViewGroup bar = studio.findViewById(ViewIds.itemBarId);
        finger(studio, (View) bar.getParent(), -600, 0); // the colours scroll
        finger(studio, bar.getChildAt(9), 0, 0); // the 9th colour, past the screen's edge before the scroll
        Bitmap coloured = screen();
        // Dragging the slider 20 pixels up must change the shown lips by more than 1.
        finger(studio, studio.findViewById(ViewIds.strengthSeekBarId), 0, -20);
        assertTrue("slider moved", diff(coloured, screen(), box(48, 59)) > 1);
        View done = studio.findViewById(ViewIds.doneButtonId);
        finger(studio, done, 0, 0);
        assertTrue("lips coloured", diff(face, screen(), box(48, 59)) > 3);
        Toast toast = ShadowToast.getLatestToast();
        // Copied, so later changes to the view's bitmap cannot alter this reference.
        Bitmap photo = MakeupView.instance.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        finger(studio, done, 0, 0); // where Done was, its panel hidden
        // The same toast object and a currentMode of -1 show that the second tap found no tool
        // active and did nothing.
        assertTrue("nothing done", toast == ShadowToast.getLatestToast() && studio.currentMode == -1);

        finger(studio, studio.findViewById(ViewIds.stylesTabButtonId), 0, 0);
        finger(studio, studio.findViewById(ViewIds.beautyRetouchId), 0, 0);
        finger(studio, bar.getChildAt(4), 0, 0); // a preset
        // Compared with the photo before the styles tab, over the face oval.
        assertTrue("face retouched", diff(photo, MakeupView.instance.getBitmap(), new RectF(110, 130, 370, 500)) > 0.5);
    }
}
