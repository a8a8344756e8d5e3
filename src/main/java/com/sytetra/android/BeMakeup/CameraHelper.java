/*
 * Opens one Android camera, picks its preview and picture sizes, orients it to the display and
 * hands it to a TexImage for rendering. setUpCamera drives the sequence: open the camera at
 * cameraId, compute and apply the display orientation, run configureCameraSize, pass the camera
 * with its orientation and front-facing flag to TexImage, then start the preview.
 * configureCameraSize fills the supported-size lists that both determine methods read, so those
 * methods depend on it having run first. releaseCamera undoes the setup, and switchCamera chains
 * release and setup while advancing cameraId. Most methods catch and print their own exceptions
 * instead of throwing.
 */
package com.sytetra.android.BeMakeup;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.Toast;

import com.texfilter.TexImage;
import com.sytetra.android.BeMakeup.libapi.Log;

import java.util.List;

public class CameraHelper {

    private TexImage texImage;
    private Activity activity;
    /**
     * Raw lists of Camera.Size, filled only by configureCameraSize and read by
     * determinePreviewSize and determinePictureSize.
     */
    private List supportedPreviewSizes;
    private List supportedPictureSizes;
    /**
     * Chosen by the last configureCameraSize call and written into the camera parameters there.
     */
    public Camera.Size previewSize;
    public Camera.Size pictureSize;
    /**
     * Null before setUpCamera succeeds and after a releaseCamera call that completes.
     */
    public Camera camera;
    public int cameraId;

    protected void configureCameraSize() {
        Log.d("CameraHelper", "## configureCameraSize...");
        Camera.Size selectedSize = null;

        try{
            Camera.Parameters parameters = camera.getParameters();
            supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            supportedPictureSizes = parameters.getSupportedPictureSizes();

            if( AppMain.isGold() == false ) {
                Log.d("CameraHelper","* List of all supported preview sizes");
                for (Camera.Size size : (List<Camera.Size>) supportedPreviewSizes) {
                    Log.d("CameraHelper", "  W: " + size.width + ", H: " + size.height);
                }
                Log.d("CameraHelper","* List of all supported picture sizes");
                for (Camera.Size size : (List<Camera.Size>) supportedPictureSizes) {
                    Log.d("CameraHelper", "  W: " + size.width + ", H: " + size.height);
                }
            }

            // The preview is matched to the screen, and the picture size is then matched to the
            // chosen preview, so both share a shape where the device lists one.
            selectedSize = determinePreviewSize(AppMain.screenWidth, AppMain.screenHeight);
            if( selectedSize != null ) {
                previewSize = selectedSize;
                selectedSize = determinePictureSize(previewSize);
            }
            else {
                // Reached when determinePreviewSize returns null, which happens on an empty list
                // or an exception inside it; the first preview size and the last picture size are
                // taken. With an empty list get(0) throws, and the catch below leaves the camera
                // parameters unchanged.
                Log.d("CameraHelper","No detected Preview/Picture size!!! Set the first one!");
                previewSize = (Camera.Size)supportedPreviewSizes.get(0);
                int nSize = supportedPictureSizes.size();
                selectedSize = (Camera.Size)supportedPictureSizes.get(nSize - 1);
            }
            pictureSize = selectedSize;

            if( AppMain.isGold() == false ) {
                Log.d("CameraHelper","Selected Preview size - W: " + previewSize.width + ", H: " + previewSize.height);
                Log.d("CameraHelper","Selected Picture size - W: " + pictureSize.width + ", H: " + pictureSize.height);
                Log.showMsg("Preview size - W: " + previewSize.width + ", H: " + previewSize.height);
            }

            // Sizes are only staged in the parameters object; nothing reaches the camera until
            // setParameters, so an exception before that leaves the camera on its previous
            // settings.
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            // Set the continuous picture focus mode
            List<String> focusModes = parameters.getSupportedFocusModes();
            // The mode is requested only when the device lists it, so setParameters is never given
            // an unsupported focus mode.
            if( focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            camera.setParameters(parameters);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Returns a listed size equal to the preview if there is one (Camera.Size.equals compares
     * width and height). Otherwise it runs the same closest-ratio scan as determinePreviewSize,
     * using the preview as the target. It returns null only if the list is empty or the scan
     * throws.
     */
    protected Camera.Size determinePictureSize(Camera.Size previewSize) {
        Log.d("CameraHelper", "## determinePictureSize...");
        Camera.Size selectedSize = null;

        try {
            //  Looking for Picture size with same preview size
            for (Camera.Size size : (List<Camera.Size>) supportedPictureSizes) {
                if (size.equals(previewSize)) {
                    selectedSize = size;
                    return selectedSize;
                }
            }

            Log.d("CameraHelper"," - Same picture size not found!!!");
            // For example, a 1280x720 preview gives a target ratio of about 1.78.
            float targetRatio = (float)previewSize.width / previewSize.height;

            float curRatio, deltaRatio, minimumDeltaRatio = Float.MAX_VALUE;

            for( Camera.Size size : (List<Camera.Size>) supportedPictureSizes ) {
                curRatio = (float)size.width/size.height;
                deltaRatio = Math.abs( targetRatio - curRatio );
                if( selectedSize == null || deltaRatio < minimumDeltaRatio ) {
                    if( selectedSize == null || (size.width >= previewSize.width || size.height >= previewSize.height) ) {
                        selectedSize = size;
                        minimumDeltaRatio = deltaRatio;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return selectedSize;
    }
    /**
     * Picks the supported preview size whose width/height ratio is closest to the surface's,
     * provided the size reaches the surface in width or height. The first listed size is always
     * taken as the starting choice, and it returns null on an empty list.
     */
    protected Camera.Size determinePreviewSize(int surfaceWidth, int surfaceHeight){

        Log.d("CameraHelper", "## determinePreviewSize...");
        Camera.Size selectedSize = null;

        try {
            // Portrait swaps the surface dimensions, so a 1080x1920 screen is compared as
            // 1920x1080, with a target near 1.78 rather than 0.56.
            boolean isPortrait = isPortrait();
            if (isPortrait) {
                int tmp = surfaceWidth;
                surfaceWidth = surfaceHeight;
                surfaceHeight = tmp;
            }

            float targetRatio = (float)surfaceWidth / surfaceHeight;
            Log.d("CameraHelper"," Aspect-ratio = " + targetRatio + ". Portrait = " + isPortrait );

            float curRatio, deltaRatio, minimumDeltaRatio = Float.MAX_VALUE;

            for( Camera.Size size : (List<Camera.Size>) supportedPreviewSizes ) {
                curRatio = (float)size.width/size.height;
                deltaRatio = Math.abs( targetRatio - curRatio );
                // Trace with a target of 1.78 and sizes 640x480, 1920x1080, 1280x720. 640x480 is
                // taken as the first entry with a delta of about 0.44, even though it is smaller.
                // 1920x1080 has a delta of 0 and meets the width, so it replaces it. 1280x720 also
                // has a delta of 0, but 0 is not strictly less, so 1920x1080 stays.
                if( selectedSize == null || deltaRatio < minimumDeltaRatio ) {
                    if( selectedSize == null || (size.width >= surfaceWidth || size.height >= surfaceHeight) ) {
                        selectedSize = size;
                        minimumDeltaRatio = deltaRatio;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return selectedSize;
    }

    /**
     * Combines the display rotation with the sensor's mounting angle into the clockwise degrees
     * for setDisplayOrientation, or returns 0 if anything throws. Example: a back camera mounted
     * at 90 with the display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0, and a front camera
     * mounted at 270 with the display at ROTATION_0 gives 270.
     */
    public int computeDisplayOrientation(){
        int result = 0;

        try {
            int degrees = 0;
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = ((info.orientation + degrees) % 360);
            } else {  // back-facing
                // Adding 360 before the modulo keeps the result non-negative when degrees exceeds
                // the sensor angle, e.g. 90 - 180 + 360 = 270.
                result = ((info.orientation - degrees) + 360) % 360;
            }

            if( AppMain.isGold() == false ) {
                Log.showMsg( String.format("Surface.ROTATION=%d, Camera angle=%d", degrees, result) );
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
    public int getCameraCount(){
        return Camera.getNumberOfCameras();
    }
    /**
     * Looks up cameraId on each call instead of caching the result; returns false on any
     * exception, including an invalid id.
     */
    public boolean isFrontFacing() {
        boolean result = false;

        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
    public boolean isPortrait() {
        int orientation = activity.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    /**
     * Detaches the camera from TexImage before releasing it. The field is cleared only if both
     * calls complete, and a call with a null camera ends in the catch.
     */
    public void releaseCamera(){
        Log.d("CameraHelper", "## releaseCamera...");

        try{
            texImage.detachCamera(camera);
            camera.release();
            camera = null;
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The display orientation and sizes are set before startPreview. Any failure is printed and
     * reported to the user with a toast instead of being thrown.
     */
    public void setUpCamera(){
        Log.d("CameraHelper", "## setUpCamera... mCameraId = " + cameraId);

        try {
            camera = Camera.open(cameraId);
            int orientation = computeDisplayOrientation();
            camera.setDisplayOrientation(orientation);
            configureCameraSize();
            boolean isFlipH = isFrontFacing();
            Log.d("CameraHelper", " Orientation = " + orientation + ", flipH = " + isFlipH );
            texImage.setUpCamera(camera, orientation, isFlipH, false);
            camera.startPreview();
        }
        catch (Exception e){
            e.printStackTrace();
            Toast.makeText(activity, "Can not open camera!", Toast.LENGTH_LONG).show();
        }
    }
    public void switchCamera(){
        releaseCamera();
        // Cycles through camera ids, e.g. with 2 cameras id 1 becomes 0. Math.max keeps the modulo
        // from dividing by zero when no camera is reported, which pins the id to 0.
        cameraId = (cameraId + 1) % Math.max(1, getCameraCount());
        setUpCamera();
    }

    /**
     * Starts from camera 0 and moves to the first front-facing camera found; if none is
     * front-facing or the lookup throws, the id stays 0. No camera is opened here.
     */
    public CameraHelper(Activity activity, TexImage texImage) {
        this.activity = activity;
        this.texImage = texImage;
        cameraId = 0;

        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int nCam = Camera.getNumberOfCameras();

            for(int i=0; i<nCam; i++) {
                Camera.getCameraInfo(i, info);
                if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                    cameraId = i;
                    break;
                }
            }
        }
        catch (Exception e){
            cameraId = 0;
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first camera whose facing equals cameraType, or -1 when none
     * matches, including when there are no cameras.
     */
    private static int getCameraTypeId(int cameraType) {
        int ret = -1;
        int cameraCount = Camera.getNumberOfCameras();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraType) {
                ret = i;
                break;
            }
        }
        return ret;
    }
    public static boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);//0
    }
    public static boolean hasCamera(int cameraType) {
        return getCameraTypeId(cameraType) != -1;
    }
    public static boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);//1
    }

}
