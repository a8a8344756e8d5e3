package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.graphics.Matrix;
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

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

// MakeupStudio jobs (issue 8), run the way a user runs them, on a photo drawn here with a skin-coloured face.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeupStudioTest {
    private static final int W = 480, H = 640;
    private Application app;
    private MakeupStudio studio;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(AppMain.class).setup(); // loads the pack, the face models and SysHelper as the app does
        settle(() -> false, 1500);
        MakeupStudio.autoLookPending = false; // the "Natural" look is its own job below
    }

    // a face-like photo: skin ellipse, dark brows and eyes, reddish lips, on a blue-grey background
    private static Bitmap photo(boolean face) {
        Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.rgb(70, 90, 120));
        if (!face)
            return bm;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(224, 172, 140));
        c.drawOval(new RectF(110, 130, 370, 500), p);
        p.setColor(Color.rgb(60, 40, 30));
        c.drawOval(new RectF(160, 235, 225, 250), p);
        c.drawOval(new RectF(255, 235, 320, 250), p);
        p.setColor(Color.rgb(40, 30, 30));
        c.drawOval(new RectF(170, 270, 215, 290), p);
        c.drawOval(new RectF(265, 270, 310, 290), p);
        p.setColor(Color.rgb(190, 100, 100));
        c.drawOval(new RectF(195, 400, 285, 435), p);
        return bm;
    }

    private String photoFile(boolean face) throws Exception {
        File f = new File(app.getCacheDir(), face ? "face.png" : "noface.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            photo(face).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    // CameraMain's way in: Mode INTERNAL + PhotoFile
    private MakeupStudio open(boolean face) throws Exception {
        Intent in = new Intent(app, MakeupStudio.class).putExtra("Mode", "INTERNAL").putExtra("PhotoFile", photoFile(face));
        studio = Robolectric.buildActivity(MakeupStudio.class, in).setup().get();
        if (face)
            settle(() -> view().getBitmap() != null && studio.landmarks[138] > 0 && grid().getChildCount() > 0, 10000);
        return studio;
    }

    private void settle(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    private MakeupView view() { return MakeupView.instance; }
    private ViewGroup grid() { return studio.findViewById(ViewIds.gridContainerId); }
    private ViewGroup bar() { return studio.findViewById(ViewIds.itemBarId); }

    private void click(int id) {
        studio.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // opens a tool with its button, waits for its item bar and picks an item
    private void pick(int button, int item) {
        click(button);
        settle(() -> bar().getChildCount() > item, 5000);
        bar().getChildAt(item).performClick();
        settle(() -> false, 200);
    }

    private void slider(int progress) {
        ((VSeekBar) studio.findViewById(ViewIds.strengthSeekBarId)).listener.onRelease(progress);
        settle(() -> false, 200);
    }

    private Bitmap screen() {
        Bitmap b = Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(b));
        return b;
    }

    // bounds of landmarks [from..to] in photo pixels, or in view pixels when toView
    private RectF box(int from, int to, boolean toView) {
        RectF r = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int k = from; k <= to; k++)
            r.union(studio.landmarks[2 * k], studio.landmarks[2 * k + 1]);
        if (toView)
            view().getPhotoMatrix().mapRect(r);
        return r;
    }

    // mean colour distance of two images over a rect
    private static double diff(Bitmap a, Bitmap b, RectF r) {
        long sum = 0, n = 0;
        for (int y = Math.max(0, (int) r.top); y < Math.min(a.getHeight(), (int) r.bottom); y++)
            for (int x = Math.max(0, (int) r.left); x < Math.min(a.getWidth(), (int) r.right); x++, n++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
            }
        return n == 0 ? 0 : (double) sum / n;
    }

    private RectF backgroundInView() {
        RectF r = new RectF(0, 0, 60, 60);
        view().getPhotoMatrix().mapRect(r);
        return r;
    }

    // the picture the gallery got from the last save (MediaStore entry named studio.fileName)
    private Bitmap saved() throws Exception {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DISPLAY_NAME + "=?",
                new String[]{studio.fileName}, null)) {
            assertTrue("saved photo in the gallery", c != null && c.moveToLast());
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + c.getLong(0));
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private Bitmap save() {
        click(ViewIds.saveButtonId);
        settle(() -> studio.findViewById(ViewIds.sharePanelId).getVisibility() == View.VISIBLE, 10000);
        return view().getBitmap();
    }

    @Test
    public void loadsPickedAndCroppedPhotoAndFindsTheFace() throws Exception {
        Intent in = new Intent(app, MakeupStudio.class).putExtra("Mode", "INTERNAL"); // AppMain's Edit button
        studio = Robolectric.buildActivity(MakeupStudio.class, in).setup().get();
        Intent pick = shadowOf(studio).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(studio).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photoFile(true)))));
        Intent crop = shadowOf(studio).getNextStartedActivityForResult().intent;
        assertEquals(ImageCrop.class.getName(), crop.getComponent().getClassName());
        shadowOf(studio).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("CropPath", photoFile(true)));
        settle(() -> studio.landmarks[138] > 0 && grid().getChildCount() > 0, 10000);

        assertEquals(W, view().getBitmap().getWidth());
        RectF face = new RectF(110, 130, 370, 500), lips = box(48, 59, false);
        assertTrue("lips found inside the face " + lips, face.contains(lips) && lips.centerY() > 380);
        assertTrue(box(36, 41, false).centerX() < box(42, 47, false).centerX());

        // an EXTERNAL uri (another app's "open with")
        Intent ext = new Intent(app, MakeupStudio.class).putExtra("Mode", "EXTERNAL").setData(Uri.fromFile(new File(photoFile(true))));
        studio = Robolectric.buildActivity(MakeupStudio.class, ext).setup().get();
        settle(() -> studio.landmarks[138] > 0 && grid().getChildCount() > 0, 10000);
        assertEquals(H, view().getBitmap().getHeight());
    }

    @Test
    public void photoWithoutFaceOffersReselectAndHome() throws Exception {
        open(false);
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Re-Select", ((Button) d.findViewById(ViewIds.dialogPositive)).getText().toString());
        Button home = d.findViewById(ViewIds.dialogNegative);
        assertEquals("Home", home.getText().toString());
        home.performClick();
        assertTrue(studio.isFinishing());
    }

    @Test
    public void autoLookChangesTheFaceAndItemZeroResets() throws Exception {
        open(true);
        Bitmap before = view().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        ViewGroup first = (ViewGroup) ((ViewGroup) grid().getChildAt(0)).getChildAt(0); // "Photo" group: item 0, look 1
        first.getChildAt(1).performClick();
        settle(() -> diff(before, view().getBitmap(), box(48, 59, false)) > 8, 10000);
        assertTrue("look colours the lips", diff(before, view().getBitmap(), box(48, 59, false)) > 8);

        first.getChildAt(0).performClick(); // the face thumbnail = no look
        settle(() -> diff(before, view().getBitmap(), new RectF(0, 0, W, H)) < 1, 5000);
        assertEquals(0, diff(before, view().getBitmap(), new RectF(0, 0, W, H)), 1);
    }

    @Test
    public void lipColourFollowsSliderCancelAndDone() throws Exception {
        open(true);
        Bitmap plain = screen();
        pick(ViewIds.lipsTypeOneId, 1);
        slider(90);
        Bitmap red = screen();
        RectF lips = box(48, 59, true);
        assertTrue("lips coloured", diff(plain, red, lips) > 10);
        assertEquals("background untouched", 0, diff(plain, red, backgroundInView()), 1);
        slider(10);
        assertTrue("weaker at 10%", diff(plain, screen(), lips) < diff(plain, red, lips));

        click(ViewIds.toggleButtonId); // handles shown on the view
        assertTrue(diff(plain, screen(), lips) > 0);
        click(ViewIds.cancelButtonId);
        assertEquals("cancel removes the colour", 0, diff(plain, screen(), lips), 1);

        pick(ViewIds.lipsTypeOneId, 1);
        slider(90);
        click(ViewIds.doneButtonId);
        Bitmap photo = view().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        save(); // the overlay is burnt in only here
        Bitmap out = saved();
        assertTrue("saved lips coloured", diff(photo, out, box(48, 59, false)) > 10);
        assertEquals(0, diff(photo, out, new RectF(0, 0, 60, 60)), 2);
    }

    @Test
    public void teethWhiteningBrightensTheMouth() throws Exception {
        open(true);
        Bitmap before = view().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        click(ViewIds.lipsTypeTwoId);
        settle(() -> false, 500);
        slider(90);
        click(ViewIds.doneButtonId);
        assertTrue("inner mouth changed", diff(before, view().getBitmap(), box(60, 67, false)) > 0);
        assertEquals(0, diff(before, view().getBitmap(), new RectF(0, 0, W, 100)), 1);
    }

    @Test
    public void blusherTintsBothCheeksWithItsSlider() throws Exception {
        open(true);
        Bitmap plain = screen();
        pick(ViewIds.blusherButtonId, 1);
        slider(99);
        Bitmap on = screen();
        RectF left = box(1, 3, true), right = box(13, 15, true);
        left.union(box(31, 31, true));
        right.union(box(35, 35, true));
        assertTrue("left cheek", diff(plain, on, left) > 2);
        assertTrue("right cheek", diff(plain, on, right) > 2);
        assertEquals(0, diff(plain, on, backgroundInView()), 1);
        click(ViewIds.doneButtonId);
        save();
        assertTrue(diff(view().getBitmap(), saved(), box(1, 3, false)) > 1);
    }

    @Test
    public void eyebrowStyleAndColourDrawOverTheBrows() throws Exception {
        open(true);
        Bitmap plain = screen();
        pick(ViewIds.eyebrowButtonId, 1);
        click(ViewIds.eyebrowItemTwoId);
        settle(() -> bar().getChildCount() > 10, 5000);
        bar().getChildAt(10).performClick();
        slider(99);
        RectF brows = box(17, 26, true);
        brows.inset(-10, -10);
        assertTrue(diff(plain, screen(), brows) > 2);
        assertEquals(0, diff(plain, screen(), box(48, 59, true)), 1);
        click(ViewIds.cancelButtonId);
        assertEquals(0, diff(plain, screen(), brows), 1);
    }

    @Test
    public void eyeShadowAndEyeballAreDrawnAtTheEyes() throws Exception {
        open(true);
        Bitmap plain = screen();
        RectF eyes = box(36, 47, true);
        eyes.inset(-20, -20);
        pick(ViewIds.eyeShadowButtonId, 1);
        slider(99);
        assertTrue("shadow", diff(plain, screen(), eyes) > 1);
        click(ViewIds.doneButtonId);
        Bitmap shadow = screen();

        pick(ViewIds.eyeballButtonId, 1);
        click(ViewIds.eyeItemTwoId);
        settle(() -> bar().getChildCount() > 2, 5000);
        bar().getChildAt(2).performClick();
        assertTrue("eyeball", diff(shadow, screen(), eyes) > 0);
        assertEquals(0, diff(plain, screen(), box(48, 59, true)), 1);
        click(ViewIds.doneButtonId);
    }

    @Test
    public void compareShowsTheOriginalWhileHeld() throws Exception {
        open(true);
        click(ViewIds.lipsTypeTwoId);
        settle(() -> false, 500);
        slider(99);
        click(ViewIds.doneButtonId);
        Bitmap edited = view().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        View hold = studio.findViewById(ViewIds.holdButtonId);
        long t = SystemClock.uptimeMillis();
        shadowOf(hold).getOnTouchListener().onTouch(hold, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap original = view().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        shadowOf(hold).getOnTouchListener().onTouch(hold, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(diff(edited, original, box(60, 67, false)) > 0);
        assertEquals(0, diff(edited, view().getBitmap(), new RectF(0, 0, W, H)), 0.01);
    }

    @Test
    public void saveSharesAndQuitAsksAboutChanges() throws Exception {
        open(true);
        pick(ViewIds.lipsTypeOneId, 2);
        slider(80);
        click(ViewIds.doneButtonId);
        click(ViewIds.backButtonId);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Yes", ((Button) ask.findViewById(ViewIds.dialogPositive)).getText().toString());
        ask.findViewById(ViewIds.dialogNeutral).performClick();

        save();
        assertNotNull(saved());
        click(ViewIds.shareButtonId);
        settle(() -> shadowOf(studio).peekNextStartedActivity() != null, 5000);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(studio).getNextStartedActivity().getAction());
        click(ViewIds.instagramButtonId);
        assertNotNull(shadowOf(studio).getNextStartedActivity());
        click(ViewIds.backButtonId); // saved: no question
        assertTrue(studio.isFinishing());
    }
}
