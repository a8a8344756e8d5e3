/*
 * Robolectric tests, with native graphics, of MakeupStudio's editing tools on a face photo drawn
 * from ovals. startApp runs AppMain once, saves the drawn face as a PNG and opens MakeupStudio in
 * INTERNAL mode on it. It then waits until face landmarks are found and keeps a copy of the loaded
 * bitmap as the baseline. Each test taps tool buttons, drives the strength slider or sends
 * touches, then measures change against that baseline with MakeupStudioTest.diff over regions
 * placed from the landmarks. settle pumps the main looper between steps because the tools finish
 * later. Cancel and the eraser are checked to bring the photo back to the baseline, and Done to
 * keep the change.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

// MakeupStudio's beauty and decoration tools (issue 9), run as a user runs them on a photo with a face drawn here.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyToolsTest {
    /**
     * The drawn photo's size; FACE is the skin oval drawn in startApp, and ALL is the whole photo.
     */
    private static final int W = 480, H = 640;
    private static final RectF ALL = new RectF(0, 0, W, H), FACE = new RectF(110, 130, 370, 500);
    private Application app;
    private MakeupStudio studio;
    private Bitmap orig; // the photo as loaded

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AppMain's startup is run first for its side effects; settle with an always-false test is
        // a plain 1.5 s looper pump.
        Robolectric.buildActivity(AppMain.class).setup(); // pack, face models, share settings, as the app starts
        settle(() -> false, 1500);
        // Cleared before the studio is built, since the baseline copied below is meant to be the
        // photo as loaded.
        MakeupStudio.autoLookPending = false;
        // Background, then a skin oval matching FACE, two dark brow ovals, two darker eye ovals
        // and a reddish mouth oval.
        Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.rgb(70, 90, 120));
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
        File f = new File(app.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent in = new Intent(app, MakeupStudio.class).putExtra("Mode", "INTERNAL").putExtra("PhotoFile", f.getAbsolutePath());
        studio = Robolectric.buildActivity(MakeupStudio.class, in).setup().get();
        // Waits up to 10 s for a bitmap and a non-zero landmarks[138], the x of point 69, as the
        // sign that the landmarks are filled in.
        settle(() -> view().getBitmap() != null && studio.landmarks[138] > 0, 10000);
        // An immutable copy, so later edits to the view's bitmap leave the baseline unchanged.
        orig = view().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Pumps the main looper every 10 ms until done is true or ms pass; with an always-false test
     * it is a fixed wait. It returns quietly on timeout or interrupt, leaving the failure to the
     * asserts after it.
     */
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
    private ViewGroup bar() { return studio.findViewById(ViewIds.itemBarId); }
    private double d(RectF r) { return MakeupStudioTest.diff(orig, view().getBitmap(), r); } // change of the photo over r

    private void click(int id) {
        studio.findViewById(id).performClick();
        settle(() -> false, 300);
    }

    /**
     * Opens a tool whose choices fill the item bar, waits up to 5 s for child item to exist, taps
     * it and allows 500 ms for it to apply.
     */
    private void pick(int button, int item) {
        click(button);
        settle(() -> bar().getChildCount() > item, 5000);
        bar().getChildAt(item).performClick();
        settle(() -> false, 500);
    }

    private VSeekBar slider() { return studio.findViewById(ViewIds.strengthSeekBarId); }
    /**
     * The slider's listener is called directly: onRelease acts as a finger lifting at that
     * progress, and onDrag as a move without a release.
     */
    private void release(int progress) { slider().listener.onRelease(progress); settle(() -> false, 500); }
    private void drag(int progress) { slider().listener.onDrag(progress); settle(() -> false, 100); }

    private Bitmap screen() {
        // Draws the whole view, overlays included, into a bitmap of the view's size, so placements
        // are found in view pixels.
        Bitmap b = Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(b));
        return b;
    }

    // a touch on the photo, in photo pixels, as the screen forwards it to the canvas
    private void touch(int action, float x, float y) {
        float[] p = {x, y};
        // The photo matrix maps photo coordinates to view coordinates before the event is given to
        // the activity.
        view().getPhotoMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        studio.onTouchEvent(MotionEvent.obtain(t, t, action, p[0], p[1], 0));
        settle(() -> false, 300);
    }

    /**
     * Landmark k sits at landmarks[2k] and [2k+1]; the box starts inverted so the first union sets
     * it, and it covers points from to to inclusive, grown by grow on every side, e.g. box(36, 47,
     * 15) is both eyes plus 15 px.
     */
    private RectF box(int from, int to, float grow) {
        RectF r = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int k = from; k <= to; k++)
            r.union(studio.landmarks[2 * k], studio.landmarks[2 * k + 1]);
        r.inset(-grow, -grow);
        return r;
    }

    private RectF toView(RectF r) {
        RectF v = new RectF(r);
        // Maps a photo-pixel rectangle to view pixels, for comparing with areas found by changed
        // on screen() bitmaps.
        view().getPhotoMatrix().mapRect(v);
        return v;
    }


    // bounds of the pixels that differ
    private static RectF changed(Bitmap a, Bitmap b) {
        // Each differing pixel is added as a 1x1 square; equal bitmaps give an empty RectF. Both
        // bitmaps are read at a's size.
        RectF r = new RectF();
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getPixel(x, y) != b.getPixel(x, y))
                    r.union(x, y, x + 1, y + 1);
        return r;
    }

    // Save; the picture the gallery got
    private Bitmap saved() throws Exception {
        // Registers the test MediaStore provider, so the image Save writes can be found by the
        // query below.
        Robolectric.setupContentProvider(SysHelperTest.MediaProvider.class, MediaStore.AUTHORITY);
        click(ViewIds.saveButtonId);
        // Save counts as finished once the share panel shows; the wait is up to 10 s.
        settle(() -> studio.findViewById(ViewIds.sharePanelId).getVisibility() == View.VISIBLE, 10000);
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DISPLAY_NAME + "=?",
                new String[]{studio.fileName}, null)) {
            // moveToLast takes the newest row with the studio's file name.
            assertTrue("saved photo in the gallery", c != null && c.moveToLast());
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + c.getLong(0));
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @Test
    public void autoRetouchPresetCancelNoneAndDone() {
        pick(ViewIds.beautyRetouchId, 4); // the last preset
        // Waits for the diff over FACE to pass 0.5 before asserting it.
        settle(() -> d(FACE) > 0.5, 5000);
        assertTrue("retouched face", d(FACE) > 0.5);
        release(80);
        assertTrue(d(FACE) > 0.5);
        // Cancel must restore the whole photo, to within 0.01.
        click(ViewIds.cancelButtonId);
        assertEquals(0, d(ALL), 0.01);

        pick(ViewIds.beautyRetouchId, 1);
        settle(() -> d(FACE) > 0.5, 5000);
        bar().getChildAt(0).performClick(); // "none" after a preset: Done keeps the original
        settle(() -> false, 300);
        click(ViewIds.doneButtonId);
        View hold = studio.findViewById(ViewIds.holdButtonId); // compare ends on the committed photo
        long t = SystemClock.uptimeMillis();
        // The up event goes straight to the hold button's touch listener, with no down before it.
        shadowOf(hold).getOnTouchListener().onTouch(hold, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        settle(() -> false, 300);
        assertEquals(0, d(ALL), 0.01);

        pick(ViewIds.beautyRetouchId, 1);
        settle(() -> d(FACE) > 0.5, 5000);
        // The same preset followed by Done stays applied.
        click(ViewIds.doneButtonId);
        assertTrue("committed", d(FACE) > 0.5);
    }

    @Test
    public void smoothAndSharpenFollowTheSlider() {
        RectF eyes = box(36, 47, 15);
        click(ViewIds.beautySmoothId);
        release(90);
        settle(() -> d(eyes) > 1, 5000);
        // The change at 90 is kept; 10 must then give less, so each release works from the
        // original instead of stacking.
        double strong = d(eyes);
        release(10);
        settle(() -> d(eyes) < strong, 5000);
        assertTrue("weaker at 10", d(eyes) < strong);
        click(ViewIds.cancelButtonId);
        assertEquals(0, d(ALL), 0.01);

        click(ViewIds.beautySharpenId);
        release(90);
        settle(() -> d(eyes) > 1, 5000);
        click(ViewIds.doneButtonId);
        assertTrue("sharpened", d(eyes) > 1);
        // The top-left 60x60 background corner must stay unchanged.
        assertEquals(0, d(new RectF(0, 0, 60, 60)), 0.01);
    }

    @Test
    public void beautyFilterRunsByName() {
        pick(ViewIds.beautyFilterId, 1);
        settle(() -> false, 1000);
        // The hint text shows the chosen filter's name.
        assertEquals("Summery", ((TextView) studio.findViewById(ViewIds.hintTextId)).getText().toString());
        click(ViewIds.cancelButtonId);
        assertEquals(0, d(ALL), 0.01);
    }

    @Test
    public void faceReshapeSlimsTheCheeks() {
        // jaw covers landmarks 0 to 16 grown 10 px; top is the full-width band above the brows
        // (points 17 to 26), which reshaping must leave alone.
        RectF jaw = box(0, 16, 10), top = new RectF(0, 0, W, box(17, 26, 0).top);
        click(ViewIds.faceReshapeId);
        release(80);
        settle(() -> d(jaw) > 1, 5000);
        double strong = d(jaw);
        assertTrue("cheeks moved", strong > 1);
        assertEquals(0, d(top), 0.01);
        release(20);
        settle(() -> d(jaw) < strong, 5000);
        assertTrue("not cumulative", d(jaw) < strong);
        click(ViewIds.cancelButtonId);
        assertEquals(0, d(ALL), 0.01);
    }

    @Test
    public void slimmingDragAndEraserUndo() {
        click(ViewIds.beautySlimmingId);
        // A drag from x 115 to 165 at y 380 starts just inside the skin oval's left edge at 110
        // and moves inward; the region checked surrounds the start.
        touch(MotionEvent.ACTION_DOWN, 115, 380);
        touch(MotionEvent.ACTION_UP, 165, 380);
        settle(() -> d(new RectF(60, 330, 170, 430)) > 5, 5000);
        assertTrue("pushed in", d(new RectF(60, 330, 170, 430)) > 5);
        // The photo from x 250 rightwards must not change.
        assertEquals(0, d(new RectF(250, 0, W, H)), 0.01);
        // The eraser undoes the whole stroke.
        click(ViewIds.eraserButtonId);
        assertEquals("undone", 0, d(ALL), 0.01);
        // A second stroke is then kept with Done.
        touch(MotionEvent.ACTION_DOWN, 115, 380);
        touch(MotionEvent.ACTION_UP, 165, 380);
        settle(() -> d(ALL) > 0, 5000);
        click(ViewIds.doneButtonId);
        assertTrue(d(new RectF(60, 330, 170, 430)) > 5);
    }

    @Test
    public void blemishTapHealsAndUndoes() {
        RectF spot = new RectF(170, 265, 215, 295); // the left eye as the blemish
        click(ViewIds.blemishId);
        release(60); // brush size 35
        // A tap at the eye's centre: down and up at the same point.
        touch(MotionEvent.ACTION_DOWN, 192, 280);
        touch(MotionEvent.ACTION_UP, 192, 280);
        settle(() -> d(spot) > 5, 5000);
        assertTrue("healed", d(spot) > 5);
        assertEquals(0, d(new RectF(250, 0, W, H)), 0.01);
        click(ViewIds.eraserButtonId);
        assertEquals(0, d(ALL), 0.01);
        click(ViewIds.cancelButtonId);
    }

    @Test
    public void legTallerIsLockedUntilSharedThenStretches() {
        click(ViewIds.legTallerId);
        // The tool starts locked, so the tap shows the share dialog and the view does not enter
        // edit mode 26.
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue("locked: the share dialog", share != null && share.isShowing());
        assertNotEquals(26, view().getEtMode());
        share.findViewById(ViewIds.rateButton).performClick(); // rate/share unlocks
        settle(() -> false, 300);

        click(ViewIds.legTallerId);
        assertEquals(26, view().getEtMode());
        // Dragging to 40 and then Cancel keeps the original height of 640.
        drag(40);
        click(ViewIds.cancelButtonId);
        assertEquals(H, view().getBitmap().getHeight());
        click(ViewIds.legTallerId);
        drag(40);
        // Done commits a taller bitmap, and the width of 480 is unchanged.
        click(ViewIds.doneButtonId);
        assertTrue("taller", view().getBitmap().getHeight() > H);
        assertEquals(W, view().getBitmap().getWidth());
    }

    @Test
    public void jewelsArePlacedAtTheirLandmarks() {
        // The view as drawn before any decoration, so each item is found by the pixels it changes.
        Bitmap plain = screen();
        // Expected areas in photo pixels, in button order: earrings around the jaw grown 60 px,
        // hairband, hat and bou above the brows, necklace from 20 px above the chin (point 8)
        // down, glasses around the eyes grown 40 px.
        float browTop = box(17, 26, 0).top, chin = box(8, 8, 0).bottom;
        int[] buttons = {ViewIds.earringId, ViewIds.hairbandId, ViewIds.neckletId, ViewIds.hatId, ViewIds.bouId, ViewIds.glassesId};
        RectF[] where = {box(0, 16, 60), new RectF(0, 0, W, browTop), new RectF(0, chin - 20, W, H),
                new RectF(0, 0, W, browTop), new RectF(0, 0, W, browTop), box(36, 47, 40)};
        for (int i = 0; i < buttons.length; i++) {
            pick(buttons[i], 1);
            RectF at = changed(plain, screen());
            // The changed area must be non-empty and lie inside the expected area mapped to view
            // pixels.
            assertTrue("jewel " + i + " at " + at, !at.isEmpty() && toView(where[i]).contains(at));
            click(ViewIds.cancelButtonId);
            // Cancel must remove the item from the screen completely.
            assertTrue("cancel " + i, changed(plain, screen()).isEmpty());
        }
    }

    // a drag on the view from (x, y) by (dx, dy), then Done; returns where the jewel is drawn
    private RectF dragThenDone(Bitmap plain, float x, float y, float dx, float dy) {
        // All three events share one timestamp, and the coordinates are view pixels, unlike
        // touch().
        long t = SystemClock.uptimeMillis();
        studio.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        studio.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        studio.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        click(ViewIds.doneButtonId);
        return changed(plain, screen());
    }

    @Test
    public void hatMovesResizesFadesAndIsSaved() throws Exception {
        Bitmap plain = screen();
        pick(ViewIds.hatId, 1);
        RectF at = changed(plain, screen());
        // Dragging from the hat's centre by (30, 20) moves its drawn centre by the same amount,
        // within 2 px.
        RectF moved = dragThenDone(plain, at.centerX(), at.centerY(), 30, 20);
        assertEquals(at.centerX() + 30, moved.centerX(), 2);
        assertEquals(at.centerY() + 20, moved.centerY(), 2);
        // Tapping the hat button again opens the placed hat for editing.
        click(ViewIds.hatId);
        settle(() -> bar().getChildCount() > 0, 5000);
        RectF frame = changed(plain, screen()); // the editor shows the bounds, a handle on each side
        // Starts 7 px inside the frame's left edge and 5 px above its centre, then drags 20 px
        // left; the hat must widen by more than 20 px with its centre kept, so both sides move.
        RectF sized = dragThenDone(plain, frame.left + 7, frame.centerY() - 5, -20, 0); // the left handle
        assertTrue("wider " + sized, sized.width() > moved.width() + 20);
        assertEquals(moved.centerX(), sized.centerX(), 2);

        click(ViewIds.hatId);
        settle(() -> bar().getChildCount() > 0, 5000);
        // A 10x10 square at the hat's centre is sampled; drag(20) must lessen the change there.
        RectF mid = new RectF(sized.centerX() - 5, sized.centerY() - 5, sized.centerX() + 5, sized.centerY() + 5);
        double full = MakeupStudioTest.diff(plain, screen(), mid);
        drag(20);
        assertTrue("fainter", MakeupStudioTest.diff(plain, screen(), mid) < full);
        click(ViewIds.doneButtonId);
        // The saved gallery image differs from the baseline above the brows, so the hat is drawn
        // into the saved file.
        assertTrue("burnt in", MakeupStudioTest.diff(orig, saved(), new RectF(0, 0, W, box(17, 26, 0).top)) > 1);
    }

    @Test
    public void deleteButtonAtTheTopLeftCornerIsHit() {
        // TransformBox on its own: with bounds 100 to 300, a touch at (102, 101) must count as the
        // top-left corner, and a touch at the centre must start an interaction that is not that
        // corner.
        TransformBox box = new TransformBox();
        box.setControls(true, true, false);
        box.setModes(true, false, true);
        box.setBounds(100, 100, 300, 300);
        box.onTouchDown(102, 101);
        assertTrue("delete", box.isTopLeftCorner());
        box.onTouchDown(200, 200);
        assertTrue("move", !box.isTopLeftCorner() && box.isInteracting());
    }

    @Test
    public void twinkleWithoutBitmapsAndClearedPhoto() {
        // With animBitmaps null, the twinkle must still start and the view must still draw.
        view().animBitmaps = null;
        view().startTwinkle(20); // sparkles fall back to circles
        assertTrue(!view().twinkleAnim.isFinished());
        screen();
        // setPhoto(null) clears the view's bitmap.
        view().setPhoto(null);
        assertEquals(null, view().getBitmap());
    }

    @Test
    public void magazineFrameAndFlareWithAlpha() throws Exception {
        Bitmap plain = screen();
        pick(ViewIds.magazineId, 1);
        // The frame must change the drawn view somewhere inside the photo's area.
        assertTrue("frame", MakeupStudioTest.diff(plain, screen(), toView(ALL)) > 0);
        click(ViewIds.cancelButtonId);
        assertEquals(0, MakeupStudioTest.diff(plain, screen(), toView(ALL)), 0.01);

        pick(ViewIds.flareId, 1);
        drag(90);
        // The flare at 90 and then at 10: the lower value must change the view less.
        double strong = MakeupStudioTest.diff(plain, screen(), toView(ALL));
        drag(10);
        assertTrue("flare alpha", MakeupStudioTest.diff(plain, screen(), toView(ALL)) < strong);
        click(ViewIds.doneButtonId);
        // The saved image differs from the baseline, so the flare is drawn into the saved file.
        assertTrue("burnt in", MakeupStudioTest.diff(orig, saved(), ALL) > 0.5);
    }
}
