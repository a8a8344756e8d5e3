/*
 * Robolectric tests, with native graphics, of the camera screen. Two cameras are registered, back
 * and front, and a Camera shadow returns a fixed 40x30 JPEG with a red top-left square when a
 * picture is taken. The tests drive the menu, the back key, the gallery, capture, the camera
 * switch and the volume key. They check that the saved photo opens in MakeupStudio upright at
 * 30x40, with the red square in the corner that the camera's rotation and mirroring put it. A
 * picture that cannot be decoded must end with an error toast and no studio.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraMainTest.SensorCamera.class)
public class CameraMainTest {

    // the device's camera: takePicture hands the jpeg callback the sensor's picture
    @Implements(Camera.class)
    public static class SensorCamera extends ShadowCamera {
        /**
         * Static, so setUp or a test can choose the bytes before the activity captures.
         */
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls shutter and then jpeg at once with the stored bytes; the raw callback is not
            // called and the Camera argument is null.
            shutter.onShutter();
            jpeg.onPictureTaken(picture, null);
        }
    }

    @Before
    public void setUp() {
        // Back camera at 90 degrees and front at 270, so captures from each need different
        // rotations.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Photos are written under the cache folder, and assertPhoto expects them at
        // folderPath/imgcam.
        SysHelper.folderPath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        BitmapHelper.init(RuntimeEnvironment.getApplication());
        // a landscape 40x30 sensor picture, red in its top-left corner
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // A 12x12 red square in the top-left of the 40x30 picture.
        new Canvas(bmp).drawRect(0, 0, 12, 12, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the corners' colours within assertPhoto's red and blue thresholds
        // after JPEG.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        SensorCamera.picture = out.toByteArray();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void waitFinish(Activity activity) throws InterruptedException {
        // Waits up to about 4 s (400 × 10 ms), pumping the main looper; it does not fail on
        // timeout.
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // the saved photo opened in MakeupStudio, 30x40, with the red corner where it is expected
    private static void assertPhoto(CameraMain camera, int redX, int redY) throws InterruptedException {
        waitFinish(camera);
        Intent studio = shadowOf(camera).getNextStartedActivity();
        assertEquals(MakeupStudio.class.getName(), studio.getComponent().getClassName());
        assertEquals("INTERNAL", studio.getStringExtra("Mode"));
        assertEquals(SysHelper.folderPath + "/imgcam", studio.getStringExtra("PhotoFile"));
        Bitmap photo = BitmapFactory.decodeFile(studio.getStringExtra("PhotoFile"));
        assertEquals(30, photo.getWidth());
        assertEquals(40, photo.getHeight());
        // Samples the four corners in the order top-left, top-right, bottom-left, bottom-right, so
        // index i is y*2 + x; only index redY*2 + redX may be red, e.g. (1, 0) expects index 1,
        // top-right.
        int[] corners = {photo.getPixel(4, 4), photo.getPixel(25, 4), photo.getPixel(4, 35), photo.getPixel(25, 35)};
        for (int i = 0; i < 4; i++) {
            boolean isRed = Color.red(corners[i]) > 200 && Color.blue(corners[i]) < 60;
            assertEquals("corner " + i, i == redY * 2 + redX, isRed);
        }
    }

    @Test
    public void previewMenuGalleryAndCaptureOpenRotatedPhotoInStudio() throws Exception {
        CameraMain camera = Robolectric.buildActivity(CameraMain.class).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());  // the front camera first

        View menuPanel = camera.findViewById(ViewIds.menuPanel);
        // Each menu tap flips the panel's visibility; if the panel started hidden, one more tap
        // opens it so Back has a menu to close.
        int shown = menuPanel.getVisibility();
        camera.findViewById(ViewIds.menuButton).performClick();
        assertTrue(menuPanel.getVisibility() != shown);
        camera.findViewById(ViewIds.menuButton).performClick();
        assertEquals(shown, menuPanel.getVisibility());
        if (shown == View.GONE) camera.findViewById(ViewIds.menuButton).performClick();
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, menuPanel.getVisibility());  // back closes the open menu first
        // Closing the menu with Back must not finish the activity.
        assertFalse(camera.isFinishing());

        camera.findViewById(ViewIds.galleryButton).performClick();
        assertEquals(GalleryPhotos.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());

        // front camera: rotated -90 and flipped, the red corner ends bottom-right
        camera.findViewById(ViewIds.captureButton).performClick();
        assertPhoto(camera, 1, 1);

        // switch to the back camera, capture by the volume key: rotated +90, red corner top-right
        CameraMain back = Robolectric.buildActivity(CameraMain.class).setup().get();
        back.findViewById(ViewIds.switchCameraButton).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The volume-up key acts as the shutter.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertPhoto(back, 1, 0);
    }

    @Test
    public void undecodableCaptureShowsErrorAndCloses() throws Exception {
        // Bytes that are not a JPEG, so decoding the capture fails.
        SensorCamera.picture = "not a jpeg".getBytes();
        CameraMain camera = Robolectric.buildActivity(CameraMain.class).setup().get();
        camera.findViewById(ViewIds.captureButton).performClick();
        waitFinish(camera);
        assertTrue(camera.isFinishing());
        assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
        // A failed capture starts no studio.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }
}
