/*
 * Runs the native image library on 40x40 ARGB bitmaps and checks its output. Each test seeds the
 * layers with nativeInitPhoto and opens an editor with onStartEditor. It then runs one native
 * operation and reads layers back as int arrays through nativeGetPhoto. As the assertions show,
 * layers 0 and 1 both start as the photo and the editor writes its result to layer 2, with layer 3
 * serving as an extra input or a kept copy. onEndEditor(1) copies layer 2 into layer 1, while
 * onEndEditor(0) leaves layer 1 as it was.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The native library BeMakeup (loaded by AppMain) through the Java that copies photos in and out of its layers.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeFuncTest {
    static final int W = 40, H = 40;

    @Before
    public void loadLibrary() {
        // Calling a static method of AppMain runs that class's static initialisation before any
        // native call; the returned value is ignored.
        AppMain.isGold();
    }

    /**
     * The array must hold W*H pixels in row order, since it is read with stride W starting at
     * offset 0.
     */
    static Bitmap bitmap(int[] pixels) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, W, 0, 0, W, H);
        return bmp;
    }

    static Bitmap fill(int color) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /**
     * Reads into a zero-filled bitmap, so any pixel the native side leaves unwritten comes back as
     * 0.
     */
    static int[] layer(int id) {
        Bitmap bmp = fill(0);
        Helpers.nativeGetPhoto(bmp, id);
        int[] px = new int[W * H];
        bmp.getPixels(px, 0, W, 0, 0, W, H);
        return px;
    }

    /**
     * Random(7) gives the same image on every run, and each pixel is opaque with R=190+v, G=140+v,
     * B=110+v for v in 0..29. For example, v=10 gives 0xFFC89678.
     */
    static int[] noisySkin() {
        int[] px = new int[W * H];
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < px.length; i++) {
            int v = random.nextInt(30);
            px[i] = 0xFF000000 | (190 + v) << 16 | (140 + v) << 8 | (110 + v);
        }
        return px;
    }

    @Test
    public void layersSeedCommitAndDiscard() {
        int[] photo = noisySkin();
        Helpers.nativeInitPhoto(bitmap(photo));
        assertArrayEquals(photo, layer(0));
        assertArrayEquals(photo, layer(1));

        // Opening the editor must copy layer 1 into the working layer 2.
        NativeFunc.onStartEditor(1);
        assertArrayEquals(photo, layer(2));
        Helpers.nativeSetPhoto(fill(0xFF112233), 2);
        // Commits layer 2 into layer 1. Index 5 stands for any pixel because the fill is uniform.
        NativeFunc.onEndEditor(1);
        assertEquals(0xFF112233, layer(1)[5]);

        NativeFunc.onStartEditor(1);
        Helpers.nativeSetPhoto(fill(0xFF445566), 2);
        // Ending with 0 discards the second edit, so layer 1 keeps the first commit and layer 0
        // keeps the original.
        NativeFunc.onEndEditor(0);
        assertEquals(0xFF112233, layer(1)[5]);
        assertArrayEquals(photo, layer(0));
    }

    /**
     * Sums the absolute red differences between neighbours in array order, including across row
     * ends, so a smoother image scores lower.
     */
    static long localContrast(int[] px) {
        long sum = 0;
        for (int i = 1; i < px.length; i++)
            sum += Math.abs((px[i] >> 16 & 0xFF) - (px[i - 1] >> 16 & 0xFF));
        return sum;
    }

    @Test
    public void smoothLowersLocalContrastAndIsNotCumulative() {
        int[] photo = noisySkin();
        Helpers.nativeInitPhoto(bitmap(photo));
        NativeFunc.onStartEditor(21);
        NativeFunc.procBeautySkin(1, 0, 90);
        int[] strong = layer(2);
        // A strength of 90 must cut the neighbour contrast to under a third of the photo's.
        assertTrue(localContrast(strong) * 3 < localContrast(photo));
        // The second pass at 10 in the same editor must come out less smooth than the first. This
        // holds only if each call starts again from the source rather than from layer 2's earlier
        // output.
        NativeFunc.procBeautySkin(1, 0, 10);
        assertTrue(localContrast(layer(2)) > localContrast(strong));
    }

    @Test
    public void mergeFilterAtAlpha0And255() {
        int[] photo = noisySkin();
        Helpers.nativeInitPhoto(bitmap(photo));
        NativeFunc.onStartEditor(27);
        // Layer 3 holds the filter image that procMergeFilter blends over the photo into layer 2,
        // weighted by the alpha given.
        Helpers.nativeSetPhoto(fill(0xFF0000FF), 3);
        NativeFunc.procMergeFilter(1, 0);
        assertArrayEquals(photo, layer(2));
        NativeFunc.procMergeFilter(1, 255);
        assertEquals(0xFF0000FF, layer(2)[100]);
    }

    @Test
    public void teethWhitenChangesOnlyMaskedPixels() {
        int[] photo = noisySkin();
        Helpers.nativeInitPhoto(bitmap(photo));
        NativeFunc.onStartEditor(1);
        // The mask covers the 10x10 rectangle {10,10,20,20}, and its first 50 bytes set the top
        // five rows, y 10 to 14.
        byte[] mask = new byte[10 * 10];
        for (int i = 0; i < 50; i++)
            mask[i] = (byte) 255;
        NativeFunc.procTeethWhiten(new int[] {10, 10, 20, 20}, mask, 80);
        int[] out = layer(2);
        // (12,12) lies in a masked row, (12,17) lies inside the rectangle but in an unmasked row,
        // and index 5 lies outside the rectangle.
        int inside = 12 * W + 12, outside = 17 * W + 12;
        // The blue channel must rise by more than 40.
        assertTrue((out[inside] & 0xFF) > (photo[inside] & 0xFF) + 40);
        assertEquals(photo[outside], out[outside]);
        assertEquals(photo[5], out[5]);
    }

    @Test
    public void slimDragMovesPixelsAndUndoRestores() {
        int[] photo = new int[W * H];
        // Columns 0 to 14 are blue and 15 to 39 white, so the edge lies between x=14 and x=15.
        for (int i = 0; i < photo.length; i++)
            photo[i] = (i % W) < 15 ? 0xFF0000FF : 0xFFFFFFFF;
        Helpers.nativeInitPhoto(bitmap(photo));
        NativeFunc.onStartEditor(24);
        // Dragging from (14,20) to (24,20) must push the blue edge right past x=17, while layer 3
        // must keep the unchanged photo.
        NativeFunc.procImageSlim(14, 20, 24, 20, 0);
        assertEquals(0xFFFFFFFF, photo[20 * W + 17]);
        assertEquals(0xFF0000FF, layer(2)[20 * W + 17]);
        assertArrayEquals(photo, layer(3));
    }

    @Test
    public void facialDetectBoxesTheSkinRegionOrFindsNone() {
        int[] photo = new int[W * H];
        for (int i = 0; i < photo.length; i++) {
            int x = i % W, y = i / W;
            // Draws a skin-coloured rectangle over x 10 to 29 and y 5 to 34 on a white ground.
            photo[i] = x >= 10 && x < 30 && y >= 5 && y < 35 ? 0xFFE0AC96 : 0xFFFFFFFF;
        }
        Helpers.nativeInitPhoto(bitmap(photo));
        // Holds 68 points as x,y pairs in floats 0 to 135, followed by a box at 136 to 139.
        float[] landmarks = new float[140];
        assertEquals(1, NativeFunc.facialDetect(landmarks, landmarks.length));
        // The box is left, top, right, bottom with exclusive right and bottom edges, and must be
        // matched within 0.5.
        assertArrayEquals(new float[] {10, 5, 30, 35}, java.util.Arrays.copyOfRange(landmarks, 136, 140), 0.5f);
        // Point 8's y must be larger, meaning lower in the image, than point 30's.
        assertTrue(landmarks[2 * 8 + 1] > landmarks[2 * 30 + 1]);

        Helpers.nativeInitPhoto(fill(0xFFFFFFFF));
        // An all-white image must report zero faces.
        assertEquals(0, NativeFunc.facialDetect(landmarks, landmarks.length));
    }
}
