/*
 * Shows a live camera preview through a GLSurfaceView driven by TexImage, with buttons to switch
 * cameras, open GalleryPhotos, toggle a menu panel and capture a photo. onCreate sets the static
 * instance, initialises TexHelper and the photo path, then initViews builds the GL view, TexImage
 * and CameraHelper; the camera itself is opened in onResume and released in onPause. A capture,
 * from the capture button or either volume key, goes from takePicture's JPEG callback to a
 * background task that rotates, optionally mirrors and saves the image as PNG. The activity then
 * opens MakeupStudio on that file and finishes itself.
 */
package com.sytetra.android.BeMakeup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.texfilter.TexFilter;
import com.texfilter.TexImage;
import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

import java.util.ArrayList;
import java.util.List;

public class CameraMain extends AppCompatActivity {

    public final String logTag = "CameraMain";
    /**
     * Assigned in onCreate and used as the Context for the views, intents and toasts created here;
     * null before the first onCreate.
     */
    public static CameraMain instance = null;
    /**
     * Built in onCreate from SysHelper.folderPath; the captured PNG is written to this path, and
     * the path is passed to MakeupStudio.
     */
    private String photoDirectory = null;

    private ViewGroup previewContainer;
    private ViewGroup menuPanel;

    private TextView labelView;

    private GLSurfaceView glSurfaceView;
    private CameraHelper cameraHelper;

    private TexImage texImage;
    private int currentFilterIndex = -1;
    private List bitmaps = new ArrayList();
    /**
     * Each name is used both as label text and as the file name that loadFilter resolves, so
     * applyFilter needs an index within this list.
     */
    private List filterNames = new ArrayList();

    public final int requestCode = 3001;

    private ProgressDialog progressDialog = null;
    private Dialog pendingDialog  = null;

    /**
     * Resolves the name to "texfilter_beauty/<name>.png" and asks TexHelper for a lookup filter;
     * e.g. "Rose" becomes texfilter_beauty/Rose.png.
     */
    private TexFilter loadFilter(String name){
        String filePath = String.format("%s/%s.png", "texfilter_beauty", name);
        return TexHelper.getLookupFilter(filePath);
    }
    /**
     * The label is set and faded over 2000 ms before any filter work, so it shows even when
     * loading fails. Index 0 applies a default TexFilter, and a null load leaves the previous
     * filter active.
     */
    private void applyFilter(int index){
        labelView.setText( (String)filterNames.get(index) );
        AnimLib.fadeOut( labelView, 2000 );
        if(index == 0) {
            texImage.setFilter(new TexFilter());
            return;
        }

        TexFilter filt = loadFilter( (String)filterNames.get(index) );
        if(filt==null) return;

        texImage.setFilter(filt);
    }
    public void initViews(){
        menuPanel = findViewById(ViewIds.menuPanel);
        labelView = findViewById(ViewIds.filterLabel);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // CameraHelper receives this same TexImage, which is bound to the GLSurfaceView just
        // below, so the camera opened in onResume is handed to it.
        texImage = new TexImage(instance);
        glSurfaceView = new GLSurfaceView(instance);
        texImage.setGLSurfaceView(glSurfaceView);
        previewContainer = findViewById(ViewIds.previewContainer);
        previewContainer.addView(glSurfaceView,layoutParams);

        cameraHelper = new CameraHelper(instance, texImage);

        // Menu Setting [[
        ImageButton switchCamView = (ImageButton) findViewById(ViewIds.switchCameraButton);
        switchCamView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View p1){
                cameraHelper.switchCamera();
            }
        });

        ImageButton walpView = (ImageButton) findViewById(ViewIds.wallpaperButton);
        walpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ImageButton gallView = (ImageButton) findViewById(ViewIds.galleryButton);
        gallView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(instance, GalleryPhotos.class);
                intent.putExtra("Mode", "Start");
                startActivity(intent);
            }
        });

        final ImageButton menuView = findViewById(ViewIds.menuButton);
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel's visibility is the only menu state: GONE means open it, anything else
                // means close it, and the icon is swapped to match.
                if( menuPanel.getVisibility() == View.GONE ){
                    menuPanel.setVisibility(View.VISIBLE);
                    AnimLib.flyIn( menuPanel, 500, AnimLib.Direction.BOTTOM );
                    menuView.setBackgroundResource(ResourceIds.menuOpenIcon);
                }else {
                    menuPanel.setVisibility(View.GONE);
                    AnimLib.flyOut( menuPanel, 500, AnimLib.Direction.BOTTOM );
                    menuView.setBackgroundResource(ResourceIds.menuClosedIcon);
                }
            }
        });

        ImageButton camView = (ImageButton) findViewById(ViewIds.captureButton);
        camView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                takePhoto();
            }
        });
        // Menu Setting ]]
    }

    /**
     * Any exception from takePicture, including a null camera after a failed setup, is printed and
     * the press is ignored.
     */
    public void takePhoto(){
        try {
            Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
                @Override
                public void onShutter() { }
            };
            // With a null raw callback, only the JPEG callback receives image data.
            Camera.PictureCallback rawCallback = null;
            Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // Facing is read when the picture arrives, from the current cameraId; it
                    // decides the rotation direction and whether the image is mirrored.
                    boolean isFrontCamera = cameraHelper.isFrontFacing();
                    saveCameraImage(photoDirectory, data, isFrontCamera);
                }
            };
            cameraHelper.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
                    
    /**
     * Runs processAndSaveImage off the UI thread, between a progress dialog and a result step back
     * on the UI thread. On success MakeupStudio opens with Mode INTERNAL and the saved path; on
     * failure a toast is shown. In both cases this activity finishes.
     */
    public void saveCameraImage( final String path, final byte[] data, final boolean isFrontCamera ) {
        Log.d(logTag, "# procSaveCameraImage...");

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg) {
                return processAndSaveImage(path, data, isFrontCamera);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                dismissProgress();

                if ( result ) {
                    Intent intent = new Intent(instance, MakeupStudio.class);
                    intent.putExtra("Mode", "INTERNAL");
                    intent.putExtra("PhotoFile", path);
                    startActivity(intent);
                }
                else{
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
                }

                finish();
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("Loading...  ");
            }
        }.execute();
    }
    /**
     * Decodes the JPEG through BitmapHelper, then rotates it 90 degrees for the back camera, or
     * -90 degrees followed by a horizontal mirror for the front camera, so a W by H bitmap becomes
     * H by W. The result is written as PNG to path, and true is returned only if every step ran
     * without an exception. Each source bitmap is recycled once its rotated copy exists.
     */
    public boolean processAndSaveImage( String path, byte[] data, boolean isFrontCamera ) {
        boolean ret = false;
        try {
            Bitmap oBmp = BitmapHelper.decodeBitmapFromData(data, 1200, 1500);
            Bitmap rotatedBitmap = null;
            Matrix matrix = new Matrix();
            if(isFrontCamera) {
                matrix.postRotate(-90);
                rotatedBitmap = Bitmap.createBitmap(oBmp, 0, 0, oBmp.getWidth(), oBmp.getHeight(), matrix, true);
                oBmp.recycle();
                BitmapHelper.flipH(rotatedBitmap);
            }
            else {
                matrix.postRotate(90);
                rotatedBitmap = Bitmap.createBitmap(oBmp, 0, 0, oBmp.getWidth(), oBmp.getHeight(), matrix, true);
                oBmp.recycle();
            }

            BitmapHelper.saveBitmapPNG(rotatedBitmap, path);

            rotatedBitmap.recycle();
            rotatedBitmap = null;
            System.gc();
            ret = true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * An exception while recycling skips both clears, leaving the lists as they were.
     */
    public void recycleBitmaps() {
        try {
            for( int i=0; i<bitmaps.size(); i++ ) {
                ((Bitmap)bitmaps.get(i)).recycle();
            }
            bitmaps.clear();
            filterNames.clear();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * A new indeterminate dialog is built unless the current one is still showing, in which case
     * only its message changes.
     */
    public void showProgress(String text) {
        if( progressDialog == null || progressDialog.isShowing() == false ) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
        }
        progressDialog.setMessage(text);
        progressDialog.show();
    }
    /**
     * Always drops the reference, so the next showProgress builds a new dialog.
     */
    public void dismissProgress() {
        if( progressDialog != null )
            progressDialog.dismiss();
        progressDialog = null;
    }

    public CameraMain(){

    }

    /**
     * Both volume keys take a photo on key-down and are consumed on both down and up, so they
     * never reach the default handling. All other keys go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        takePhoto();
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        takePhoto();
                    }
                    return true;
                default:
                    break;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * instance is assigned before initViews, which passes it as the Context to TexImage,
     * GLSurfaceView and CameraHelper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.cameraMain);

        instance = this;
        TexHelper.getInstance();
        TexHelper.init(this, "texfilter_insta");

        photoDirectory = SysHelper.folderPath + "/" + "imgcam";

        initViews();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        recycleBitmaps();
        TexHelper.cleanUp();
    }
    /**
     * Back closes the menu panel and resets its icon if the panel is visible, and otherwise
     * finishes the activity; either way the key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if( menuPanel.getVisibility() == View.VISIBLE ){
                menuPanel.setVisibility(View.GONE);
                AnimLib.flyOut( menuPanel, 500, AnimLib.Direction.BOTTOM );
                ImageButton menuView = (ImageButton) findViewById(ViewIds.menuButton);
                menuView.setBackgroundResource(ResourceIds.menuClosedIcon);
            }
            else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraHelper.releaseCamera();
    }
    @Override
    protected void onResume() {
        super.onResume();

        cameraHelper.setUpCamera();

        AdsMgr.showAdsInsters();
    }
}
