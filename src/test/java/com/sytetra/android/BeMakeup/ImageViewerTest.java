/*
 * Opens ImageViewer the way the gallery does, on a 160x120 PNG, and checks its captions, its
 * fit-to-width placement, a one-finger drag, a two-finger zoom and the close button; a second test
 * points it at a file that is not there. setUp copies the display size into the static fields of
 * AppMain, which the viewer's layout reads, and initialises BitmapHelper before any viewer opens.
 * Touches go through the window's decor view, so they follow the normal dispatch path to the zoom
 * view.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.TextView;

import com.sytetra.android.BeMakeup.libapi.BitmapHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
    private File file;

    @Before
    public void setUp() throws Exception {
        // as AppMain sets them
        AppMain.screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        AppMain.screenHeight = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        BitmapHelper.init(RuntimeEnvironment.getApplication());
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // as GalleryPhotos.openViewer starts it
    private ImageViewer open(Uri uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class);
        intent.putExtra("Mode", "Gallery");
        intent.putExtra("Position", "0");
        intent.putExtra("PhotoUri", uri.toString());
        return Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
    }

    // a finger on the screen
    private static void touch(ImageViewer viewer, int action, float... xy) {
        // xy holds one x, y pair per finger; the fingers get pointer ids 0 to n - 1 in that order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The fields after the pointers are zero meta state and buttons, precision 1 in x and y,
        // and zero device, edge flags, source and flags.
        viewer.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] matrix(ImageViewer viewer) {
        float[] v = new float[9];
        // getValues fills the 3x3 matrix row by row, read back through the Matrix index constants.
        viewer.zoomView.getImageMatrix().getValues(v);
        return v;
    }

    @Test
    public void photoShownFitWidthDraggedZoomedAndClosed() {
        ImageViewer viewer = open(Uri.fromFile(file));
        assertEquals("Image size: 160 x 120", ((TextView) viewer.findViewById(ViewIds.imageSizeText)).getText().toString());
        // The comment is picked from a fixed set, so any one of them passes.
        assertTrue(Arrays.asList("Excellent photo!", "The photo is nice!", "Great one!", "Oh yeah, you have it!",
                "Wow can be stopped!", "I love this photo!", "Nice shot!")
                .contains(((TextView) viewer.findViewById(ViewIds.commentText)).getText().toString()));
        // A height above zero shows the comment was laid out with its text.
        assertTrue(viewer.findViewById(ViewIds.commentText).getHeight() > 0);
        // fit to the screen's width, in the screen's middle
        assertEquals(AppMain.screenWidth / 160f, matrix(viewer)[Matrix.MSCALE_X], 0.001f);
        float top = matrix(viewer)[Matrix.MTRANS_Y];
        int[] at = new int[2];
        viewer.zoomView.getLocationInWindow(at);
        // The photo's top in the window, plus half its scaled height (60 is half of 120, times the
        // scale), must land on the screen's middle within 1 pixel.
        assertEquals(AppMain.screenHeight / 2f, at[1] + top + 60 * AppMain.screenWidth / 160f, 1f);

        touch(viewer, MotionEvent.ACTION_DOWN, 100, 200);
        touch(viewer, MotionEvent.ACTION_MOVE, 100, 230);
        touch(viewer, MotionEvent.ACTION_UP, 100, 230);
        // The finger moved from y 200 to 230, so the photo's top moves down 30; x did not change.
        assertEquals(top + 30, matrix(viewer)[Matrix.MTRANS_Y], 0.5f);

        touch(viewer, MotionEvent.ACTION_DOWN, 110, 240);
        // The second finger's index 1 is packed into the action above ACTION_POINTER_INDEX_SHIFT;
        // the two fingers start 100 pixels apart.
        touch(viewer, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 240, 210, 240);
        // Spreading to 60 and 260 makes them 200 apart, twice the start, so the scale doubles.
        touch(viewer, MotionEvent.ACTION_MOVE, 60, 240, 260, 240);
        float[] zoomed = matrix(viewer);
        assertEquals(2 * AppMain.screenWidth / 160f, zoomed[Matrix.MSCALE_X], 0.001f);
        // At double scale the photo is twice the screen width wide; a left edge at or before 0 and
        // a right edge at or past the screen width mean no gap shows at either side.
        assertTrue(zoomed[Matrix.MTRANS_X] <= 0 && zoomed[Matrix.MTRANS_X] + 2 * AppMain.screenWidth >= AppMain.screenWidth);  // edges on screen

        assertFalse(viewer.isFinishing());
        viewer.findViewById(ViewIds.closeButton).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void photoThatFailsToLoadClosesWithMessage() {
        ImageViewer viewer = open(Uri.fromFile(new File(file.getParent(), "deleted.png")));
        assertEquals("Can not load photo!", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
        // The test only needs this touch to pass without an exception after the viewer has begun
        // finishing.
        touch(viewer, MotionEvent.ACTION_DOWN, 100, 200);   // a touch before it is gone
    }
}
