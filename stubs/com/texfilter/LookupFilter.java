// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// a colour lookup-table filter that keeps its table and intensity.
package com.texfilter;

import android.graphics.Bitmap;

public class LookupFilter extends TexFilter {
    private final Bitmap lookupBitmap;
    private final float intensity;

    public LookupFilter(Bitmap lookupBitmap, float intensity) {
        this.lookupBitmap = lookupBitmap;
        this.intensity = intensity;
    }
}
