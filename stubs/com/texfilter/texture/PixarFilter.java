// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Pixar texture filter.
package com.texfilter.texture;

import java.util.List;

public class PixarFilter extends TextureFilter {
    public PixarFilter(List textures, float strength) {
        super(textures, strength);
    }
}
