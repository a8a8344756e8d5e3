// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the offscreen buffer leaves the renderer's source pixels in the target bitmap (no filter is drawn).
package com.texfilter;

import android.graphics.Bitmap;

public class PixelBuffer {
    private final int width;
    private final int height;
    private TexRenderer renderer;

    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(TexRenderer renderer) {
        this.renderer = renderer;
    }

    public void renderToBitmap(Bitmap target) {
        Bitmap source = renderer.bitmap;
        if (source == null || source == target) return;
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        target.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void destroy() {
        renderer = null;
    }
}
