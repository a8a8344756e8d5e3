/*
 * Opens ImageCrop on a 240x160 PNG whose pixel (x, y) holds rgb(x, y, 0), so any pixel read back
 * tells where in the source it came from. The test walks the aspect-ratio buttons, the flips and
 * rotations, drags the box by touch and crops, then decodes the written file and checks its size
 * and corner pixels against the crop rectangle; a second instance checks that back gives
 * RESULT_CANCELED. Geometry is read from the PhotoEditView inside the crop container, with
 * rectangles in photo pixels.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropTest {

    /**
     * The sleep gives background work time to run before idle delivers what it posted.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tolerance of 1 absorbs rounding where the rectangle is worked out in floats.
     */
    private static void assertRect(Rect r, int left, int top, int width, int height) {
        assertEquals(r.toString(), left, r.left, 1);
        assertEquals(r.toString(), top, r.top, 1);
        assertEquals(r.toString(), width, r.width(), 1);
        assertEquals(r.toString(), height, r.height(), 1);
    }

    // pixel (x, y) of the picked photo is rgb(x, y, 0)
    private static void assertPixel(Bitmap bmp, int x, int y, int red, int green) {
        assertEquals(red, Color.red(bmp.getPixel(x, y)));
        assertEquals(green, Color.green(bmp.getPixel(x, y)));
    }

    // a finger drag on the screen from photo point (x, y) by (dx, dy) photo pixels
    private static void drag(Activity activity, PhotoEditView view, float x, float y, float dx, float dy) {
        // The start and end points in photo pixels, mapped together by the image matrix into view
        // pixels.
        float[] p = {x, y, x + dx, y + dy};
        view.getImageMatrix().mapPoints(p);
        int[] at = new int[2];
        // The events go to the decor view, which takes window coordinates, so the view's offset in
        // the window is added.
        view.getLocationInWindow(at);
        View window = activity.getWindow().getDecorView();
        // Event times of 0 are enough here; one MOVE jumps straight to the end point before UP.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + p[0], at[1] + p[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[0] + p[2], at[1] + p[3], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + p[2], at[1] + p[3], 0));
    }

    @Test
    public void modesFlipRotateDragAndCropReturnTheChosenRectangle() throws Exception {
        // The cropped image is written under folderPath, and the expected result path is built
        // from it.
        SysHelper.folderPath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        BitmapHelper.init(RuntimeEnvironment.getApplication());
        File file = new File(SysHelper.folderPath, "picked.png");
        Bitmap src = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        // x stays below 240 and y below 160, both within 0..255, so the red and green channels
        // hold the coordinates exactly.
        for (int y = 0; y < 160; y++)
            for (int x = 0; x < 240; x++)
                src.setPixel(x, y, Color.rgb(x, y, 0));
        try (FileOutputStream out = new FileOutputStream(file)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // as MakeupStudio.launchCropper starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageCrop.class);
        intent.putExtra("EditTool", "1");
        intent.setData(Uri.fromFile(file));
        ImageCrop crop = Robolectric.buildActivity(ImageCrop.class, intent).setup().get();
        PhotoEditView view = (PhotoEditView) ((ViewGroup) crop.findViewById(ViewIds.cropViewContainer)).getChildAt(0);
        // The photo is decoded in the background; this polls up to 300 times until the view has
        // its bitmap.
        for (int i = 0; i < 300 && view.getBitmap() == null; i++) idle();

        // the box starts a sixth inside the photo; modes 1:1, 3:4, 2:3 keep its height, Free keeps the box
        assertRect(view.getCropRect(), 40, 27, 160, 107);
        int[] modes = {ViewIds.cropMode2Button, ViewIds.cropMode3Button, ViewIds.cropMode4Button, ViewIds.cropMode1Button};
        // With the height kept at 107: 1:1 gives 107, 3:4 gives 107 * 3 / 4 ≈ 80, 2:3 gives 107 *
        // 2 / 3 ≈ 71, and Free keeps the 71 it finds.
        int[] widths = {107, 80, 71, 71};
        for (int i = 0; i < 4; i++) {
            crop.findViewById(modes[i]).performClick();
            assertRect(view.getCropRect(), 40, 27, widths[i], 107);
            String[] ratio = ((Button) crop.findViewById(modes[i])).getText().toString().split(":");
            // The fourth button, Free, has no ratio in its text, so it is left out of this check.
            if (i < 3) // the button names the box's width:height
                assertEquals(Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1]), widths[i] / 107f, 0.01);
        }

        crop.findViewById(ViewIds.flipHButton).performClick();
        // After a horizontal flip the top-left pixel comes from source (239, 0).
        assertPixel(view.getBitmap(), 0, 0, 239, 0);
        crop.findViewById(ViewIds.flipVButton).performClick();
        // With both flips it comes from the opposite corner, (239, 159).
        assertPixel(view.getBitmap(), 0, 0, 239, 159);
        // Flipping each way a second time undoes both, so the rotation below starts from the
        // source as loaded.
        crop.findViewById(ViewIds.flipHButton).performClick();
        crop.findViewById(ViewIds.flipVButton).performClick();
        crop.findViewById(ViewIds.rotateCwButton).performClick();
        assertEquals(160, view.getBitmap().getWidth());
        // Turning clockwise brings the source's bottom-left pixel (0, 159) to the top-left and
        // makes the width the former height, 160.
        assertPixel(view.getBitmap(), 0, 0, 0, 159);
        crop.findViewById(ViewIds.rotateCcwButton).performClick();
        assertEquals(240, view.getBitmap().getWidth());
        assertPixel(view.getBitmap(), 0, 0, 0, 0);

        // Free: drag the box's bottom edge 20 photo pixels up; 1:1, then drag the box 20 to the right
        drag(crop, view, 120, 133, 0, -20);
        assertRect(view.getCropRect(), 40, 27, 160, 87);
        crop.findViewById(ViewIds.cropMode2Button).performClick();
        // In 1:1 the box becomes 87 x 87, keeping its height; (80, 70) lies inside it, so the drag
        // moves the whole box and its left goes from 40 to 60.
        drag(crop, view, 80, 70, 20, 0);
        Rect rect = view.getCropRect();
        assertRect(rect, 60, 27, 87, 87);

        crop.findViewById(ViewIds.cropButton).performClick();
        for (int i = 0; i < 300 && !crop.isFinishing(); i++) idle();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String path = shadowOf(crop).getResultIntent().getStringExtra("CropPath");
        // The crop is written under the fixed name imgcrp in folderPath.
        assertEquals(SysHelper.folderPath + "/imgcrp", path);
        Bitmap cropped = BitmapFactory.decodeFile(path);
        assertEquals(rect.width(), cropped.getWidth());
        assertEquals(rect.height(), cropped.getHeight());
        // Since each pixel encodes its source position, the corners prove the file holds exactly
        // the rectangle: top-left from (left, top), bottom-right from (right - 1, bottom - 1).
        assertPixel(cropped, 0, 0, rect.left, rect.top);
        assertPixel(cropped, rect.width() - 1, rect.height() - 1, rect.right - 1, rect.bottom - 1);

        // back: MakeupStudio gets RESULT_CANCELED and keeps the uncropped photo
        ImageCrop back = Robolectric.buildActivity(ImageCrop.class, intent).setup().get();
        back.findViewById(ViewIds.backButtonGroup).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }
}
