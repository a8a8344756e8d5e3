// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the XproII texture filter.
package com.texfilter.texture;

import java.util.List;

public class XproIIFilter extends TextureFilter {
    public XproIIFilter(List textures, float strength) {
        super(textures, strength);
    }
}
