// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Rise texture filter.
package com.texfilter.texture;

import java.util.List;

public class RiseFilter extends TextureFilter {
    public RiseFilter(List textures, float strength) {
        super(textures, strength);
    }
}
