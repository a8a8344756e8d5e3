// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the camera preview helper keeps the surface view, filter and camera it is given and draws nothing.
package com.texfilter;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

public class TexImage {
    private final Context context;
    private GLSurfaceView glSurfaceView;
    private TexFilter filter;
    private Camera camera;

    public TexImage(Context context) {
        this.context = context;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        this.glSurfaceView = view;
    }

    public void setFilter(TexFilter filter) {
        this.filter = filter;
    }

    public void setUpCamera(Camera camera, int degrees, boolean flipHorizontal, boolean flipVertical) {
        this.camera = camera;
    }

    public void detachCamera(Camera camera) {
        if (this.camera == camera) this.camera = null;
    }
}
