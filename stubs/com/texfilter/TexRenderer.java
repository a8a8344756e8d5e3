// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the renderer keeps the image and filter it is given.
package com.texfilter;

import android.graphics.Bitmap;

public class TexRenderer {
    Bitmap bitmap;
    private TexFilter filter;

    public TexRenderer() {
    }

    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        this.bitmap = bitmap;
    }

    public void setFilter(TexFilter filter) {
        this.filter = filter;
    }

    public void release() {
        bitmap = null;
        filter = null;
    }
}
