/*
 * Runs MakeupEditor on a 480x640 PNG with a face drawn from ovals and checks each way in, the auto
 * looks, the makeup, beauty, jewel and decor tools, compare, save and share by the pixels that
 * change inside regions framed by face landmarks. startApp builds AppMain before each test to do
 * the app's startup, and each test then calls open, which waits for the landmarks and the look
 * list before acting. Slow background work is awaited with settle, which idles the main looper and
 * polls a condition until a deadline. MakeupStudioTest.diff is used here as a measure of how far
 * two bitmaps differ within a rectangle: above a threshold where an edit must show, near zero
 * where it must not.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

// MakeupEditor (issue 12), started with the extras its onCreate reads, on a photo with a face drawn here.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeupEditorTest {
    /**
     * The photo's size, also used as the whole-photo rectangle in comparisons.
     */
    private static final int W = 480, H = 640;
    private Application app;
    private MakeupEditor ed;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Granting read-media and external-storage write lets the editor load and save without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(AppMain.class).setup(); // pack, face models, SysHelper, savePath, as the app starts
        MakeupEditor.freeEdition = false; // each test opens the editor as after the run's first, which puts on Natural once
        // A condition that is never true turns settle into a plain 1.5 s wait for startup work to
        // finish.
        settle(() -> false, 1500);
    }

    /**
     * With face false only the background colour is drawn, for the path where no face is found.
     */
    private File photoFile(boolean face) throws Exception {
        Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.rgb(70, 90, 120));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (face) {
            p.setColor(Color.rgb(224, 172, 140));
            // The skin oval; the ovals drawn next sit inside it as brows, eyes and a mouth.
            c.drawOval(new RectF(110, 130, 370, 500), p);
            p.setColor(Color.rgb(60, 40, 30));
            c.drawOval(new RectF(160, 235, 225, 250), p);
            c.drawOval(new RectF(255, 235, 320, 250), p);
            p.setColor(Color.rgb(40, 30, 30));
            c.drawOval(new RectF(170, 270, 215, 290), p);
            c.drawOval(new RectF(265, 270, 310, 290), p);
            p.setColor(Color.rgb(190, 100, 100));
            c.drawOval(new RectF(195, 400, 285, 435), p);
        }
        // Different names let both photos exist side by side in the cache.
        File f = new File(app.getCacheDir(), face ? "face.png" : "noface.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private MakeupEditor start(Intent in) {
        // Stored in ed, so the helpers below always act on the editor started last.
        ed = Robolectric.buildActivity(MakeupEditor.class, in).setup().get();
        return ed;
    }

    // CameraMain's way in: PhotoFile; waits for the face and the auto looks
    private void open() throws Exception {
        start(new Intent(app, MakeupEditor.class).putExtra("PhotoFile", photoFile(true).getAbsolutePath()));
        // An x coordinate above zero at index 138 of faceLandmarks is taken as the sign that a
        // face was found; the wait is up to 10 s.
        settle(() -> ed.faceLandmarks[138] > 0 && looks().getChildCount() > 0, 10000);
        assertTrue("face found", ed.faceLandmarks[138] > 0);
    }

    /**
     * The condition is checked after each idle, so the wait ends as soon as it holds, and the
     * looper is idled at least once even for a zero wait. Running out of time or being interrupted
     * just returns, leaving the failure to the caller's assert.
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

    /**
     * A static instance, so it is the view of whichever editor was created last.
     */
    private MEditorView view() { return MEditorView.instance; }
    private ViewGroup looks() { return ed.findViewById(R.id.etLookContainer); }
    private ViewGroup bar() { return ed.findViewById(R.id.etItemContainer); }

    private void click(int id) {
        ed.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // opens a tool with its button, waits for its item bar and picks an item
    private void pick(int button, int item) {
        click(button);
        // The bar needs more than item children before index item exists.
        settle(() -> bar().getChildCount() > item, 5000);
        bar().getChildAt(item).performClick();
        // A short pause lets the picked item take effect.
        settle(() -> false, 300);
    }

    private void slider(int progress) {
        ((VSeekBar) ed.findViewById(R.id.etVert_SeekBar)).listener.onRelease(progress);
        settle(() -> false, 300);
    }

    private Bitmap screen() {
        // Drawing the view into a bitmap captures what is on screen, including whatever it paints
        // over the photo.
        Bitmap b = Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(b));
        return b;
    }

    // bounds of landmarks [from..to] in photo pixels, or in view pixels when toView
    private RectF box(int from, int to, boolean toView) {
        // Starting inverted lets the first union set the box; each later point only widens it.
        RectF r = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int k = from; k <= to; k++)
            r.union(ed.faceLandmarks[2 * k], ed.faceLandmarks[2 * k + 1]);
        if (toView)
            view().getPhotoMatrix().mapRect(r);
        return r;
    }


    /**
     * A copy gives a snapshot that later edits to the view's photo bitmap do not touch.
     */
    private Bitmap photo() { return view().photo.copy(Bitmap.Config.ARGB_8888, false); }

    @Test
    public void loadsFromEachWayInAndOffersReselectWithoutFace() throws Exception {
        open();
        // A width of 480 shows the photo is kept at its full size.
        assertEquals(W, view().photo.getWidth());
        assertTrue("lips inside the face", new RectF(110, 130, 370, 500).contains(box(48, 59, false)));

        // Without extras the editor asks for a photo through a document picker, whose result is
        // then fed back by hand.
        start(new Intent(app, MakeupEditor.class)); // no extras: the picker
        Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile(true))));
        settle(() -> ed.faceLandmarks[138] > 0, 10000);
        assertEquals(H, view().photo.getHeight());

        start(new Intent(app, MakeupEditor.class).putExtra("Mode", "CAM_MAKEUP").setData(Uri.fromFile(photoFile(true))));
        settle(() -> ed.faceLandmarks[138] > 0, 10000);
        assertTrue(ed.faceLandmarks[138] > 0);

        // A photo with no face, coming in from outside, leads to the dialog that offers another
        // pick.
        start(new Intent(app, MakeupEditor.class).putExtra("Mode", "EXTERNAL").setData(Uri.fromFile(photoFile(false))));
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dlgCancelBtn) != null, 10000); // not the loading dialog
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Re-Select", ((Button) d.findViewById(R.id.dlgCancelBtn)).getText().toString());
        d.findViewById(R.id.dlgRefreshBtn).performClick(); // Home
        assertTrue(ed.isFinishing());
    }

    @Test
    public void autoLookColoursTheLipsAndTheFaceThumbResets() throws Exception {
        open();
        Bitmap before = screen();
        RectF lips = box(48, 59, true);
        ViewGroup photoGroup = (ViewGroup) ((ViewGroup) looks().getChildAt(0)).getChildAt(0); // the face thumb
        ViewGroup lifetime = (ViewGroup) ((ViewGroup) looks().getChildAt(2)).getChildAt(0); // Natural, Sweet, Glam
        // Index 1 in that group is Sweet, whose name then shows in the message text.
        lifetime.getChildAt(1).performClick();
        settle(() -> "Sweet".equals(((TextView) ed.findViewById(R.id.etMessageText)).getText().toString()), 10000);
        assertTrue("look colours the lips", MakeupStudioTest.diff(before, screen(), lips) > 8);
        assertEquals("Sweet", ((TextView) ed.findViewById(R.id.etMessageText)).getText().toString());
        // The face thumb puts back the photo without makeup, so the lips return to how they looked
        // before the look.
        photoGroup.getChildAt(0).performClick();
        settle(() -> MakeupStudioTest.diff(before, screen(), lips) < 1, 5000);
        assertEquals(0, MakeupStudioTest.diff(before, screen(), lips), 1);
    }

    @Test
    public void lipsBlushBrowAndEyeToolsFollowTheirSliders() throws Exception {
        open();
        Bitmap plain = screen();
        RectF lips = box(48, 59, true), bg = new RectF(0, 0, 30, 30);
        // Item 1 of the lips bar, at a slider strength of 90.
        pick(R.id.etLipsEntryBtn, 1);
        slider(90);
        Bitmap red = screen();
        assertTrue("lips coloured", MakeupStudioTest.diff(plain, red, lips) > 10);
        // A 30x30 background corner far from the face must stay as it was.
        assertEquals(0, MakeupStudioTest.diff(plain, red, bg), 1);
        slider(10);
        // Dropping the slider to 10 makes the lip colour weaker than at 90.
        assertTrue("weaker at 10%", MakeupStudioTest.diff(plain, screen(), lips) < MakeupStudioTest.diff(plain, red, lips));
        click(R.id.etCancelBtn);
        // Cancel drops the lips, returning them to the plain photo.
        assertEquals("cancel", 0, MakeupStudioTest.diff(plain, screen(), lips), 1);

        pick(R.id.etBlushBtn, 1);
        slider(99);
        // The cheek region spans landmarks 1 to 3 together with landmark 31.
        RectF cheek = box(1, 3, true);
        cheek.union(box(31, 31, true));
        assertTrue("blush", MakeupStudioTest.diff(plain, screen(), cheek) > 2);
        // Done keeps the blush, so the next baseline already includes it.
        click(R.id.etDoneBtn);

        Bitmap blushed = screen();
        RectF brows = box(17, 26, true);
        // A negative inset grows the box by 10 on each side, so colour drawn around the brow
        // landmarks is counted.
        brows.inset(-10, -10);
        pick(R.id.etEyebrowBtn, 1);
        slider(99);
        assertTrue("brows", MakeupStudioTest.diff(blushed, screen(), brows) > 2);
        click(R.id.etDoneBtn);

        Bitmap browed = screen();
        RectF eyes = box(36, 47, true);
        eyes.inset(-20, -20);
        pick(R.id.etEyeShadowBtn, 1);
        slider(99);
        assertTrue("shadow", MakeupStudioTest.diff(browed, screen(), eyes) > 1);
        click(R.id.etDoneBtn);
        // After every tool the background corner still matches the plain photo.
        assertEquals(0, MakeupStudioTest.diff(plain, screen(), bg), 1);
    }

    @Test
    public void beautyToolsChangeTheFace() throws Exception {
        open();
        Bitmap before = photo();
        // In photo pixels, since this test compares the photo bitmap rather than the screen.
        RectF face = box(0, 67, false);
        click(R.id.beautySmoothBtn);
        settle(() -> false, 500);
        slider(99);
        click(R.id.etDoneBtn);
        // Smoothing changes the photo bitmap itself inside the face.
        assertTrue("smooth", MakeupStudioTest.diff(before, view().photo, face) > 0);
        // Item 2 of the filter bar is the one named Furtive.
        pick(R.id.beautyFilterBtn, 2);
        settle(() -> "Furtive".equals(((TextView) ed.findViewById(R.id.etMessageText)).getText().toString()), 5000);
        assertEquals("Furtive", ((TextView) ed.findViewById(R.id.etMessageText)).getText().toString()); // GPU filter: stand-in
        click(R.id.etDoneBtn);
    }

    @Test
    public void reshapeNarrowsTheJawOfTheEditorsFace() throws Exception {
        open();
        Bitmap before = photo();
        click(R.id.beautyReshapeBtn);
        slider(99);
        // The jaw change may arrive after the slider, so this polls up to 5 s for it to show.
        settle(() -> MakeupStudioTest.diff(before, view().photo, box(3, 13, false)) > 0, 5000);
        assertTrue("jaw", MakeupStudioTest.diff(before, view().photo, box(3, 13, false)) > 0);
        // A 60x60 corner away from the face stays unchanged.
        assertEquals(0, MakeupStudioTest.diff(before, view().photo, new RectF(0, 0, 60, 60)), 0.01);
    }

    @Test
    public void lowestContrastFlattensWithoutInverting() throws Exception {
        open();
        // Indexes 60 and 61 are landmark 30's x and y; both points are mapped from photo to view
        // pixels for reading the screen.
        float[] at = {ed.faceLandmarks[60], ed.faceLandmarks[61], 60, 320}; // the nose tip, the background beside the face
        view().getPhotoMatrix().mapPoints(at);
        // Zero is the lowest contrast.
        view().setContrast(0);
        Bitmap s = screen();
        int skin = s.getPixel((int) at[0], (int) at[1]), bg = s.getPixel((int) at[2], (int) at[3]);
        assertTrue("not inverted", Color.red(skin) >= Color.red(bg)); // the lighter skin stays no darker than the background
    }

    @Test
    public void jewelAndDecorAreDrawnOnThePhoto() throws Exception {
        open();
        RectF all = new RectF(0, 0, view().getWidth(), view().getHeight());
        // Each tool takes item 1 and must change something anywhere in the view; Done commits it
        // before the next tool starts.
        int[] tools = {R.id.jewelEarringBtn, R.id.jewelBowBtn, R.id.decorMagazineBtn};
        for (int tool : tools) {
            Bitmap before = screen();
            pick(tool, 1);
            assertTrue("tool " + tool, MakeupStudioTest.diff(before, screen(), all) > 0.1);
            click(R.id.etDoneBtn);
        }
    }

    @Test
    public void compareShowsTheOriginalWhileHeld() throws Exception {
        open();
        click(R.id.beautySmoothBtn);
        settle(() -> false, 500);
        slider(99);
        click(R.id.etDoneBtn);
        Bitmap edited = photo();
        View hold = ed.findViewById(R.id.holdButton);
        long t = SystemClock.uptimeMillis();
        // The hold button's touch listener is driven directly with a down and then an up event.
        shadowOf(hold).getOnTouchListener().onTouch(hold, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // While held, the view's photo differs from the edited one inside the face, showing the
        // original.
        assertTrue(MakeupStudioTest.diff(edited, view().photo, box(0, 67, false)) > 0);
        shadowOf(hold).getOnTouchListener().onTouch(hold, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // On release the photo is again the edited one over the whole frame.
        assertEquals(0, MakeupStudioTest.diff(edited, view().photo, new RectF(0, 0, W, H)), 0.01);
    }

    @Test
    public void savesToSavePathSharesAndFacebookRefuses() throws Exception {
        open();
        pick(R.id.etLipsEntryBtn, 1);
        slider(90);
        click(R.id.etDoneBtn);
        Bitmap shown = photo();
        click(R.id.saveButton);
        // The main panel turns visible once saving is done; this waits up to 10 s.
        settle(() -> ed.findViewById(R.id.mainViewPanel).getVisibility() == View.VISIBLE, 10000);
        // The file lands in DCIM/BeautyMakeup on external storage under the editor's
        // savedFileName.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/BeautyMakeup/" + ed.savedFileName).getPath(), ed.savedFilePath);
        // The media scanner must have been asked to index the saved file.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(ed.savedFilePath));
        assertEquals("Saved in: " + AppMain.savePath, ((TextView) ed.findViewById(R.id.savedFolderText)).getText().toString());
        Bitmap out = BitmapFactory.decodeFile(ed.savedFilePath);
        // The saved file must differ from the view's photo bitmap over the lips, so the lip colour
        // is in the written pixels beyond what that bitmap holds.
        assertTrue("saved lips coloured", MakeupStudioTest.diff(shown, out, box(48, 59, false)) > 10);
        assertEquals(View.VISIBLE, ed.findViewById(R.id.mainViewPanel).getVisibility());

        click(R.id.shareButton);
        // peek leaves the intent queued, so getNextStartedActivity below still finds it.
        settle(() -> shadowOf(ed).peekNextStartedActivity() != null, 5000);
        Intent chooser = shadowOf(ed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must decode to the same pixels as the saved file.
        assertEquals(0, MakeupStudioTest.diff(out, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream)),
                new RectF(0, 0, W, H)), 0.01);

        click(R.id.actPostBtn);
        // Posting is refused here with this toast.
        assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
    }
}
