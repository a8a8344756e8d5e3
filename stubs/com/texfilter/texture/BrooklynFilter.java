// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Brooklyn texture filter.
package com.texfilter.texture;

import java.util.List;

public class BrooklynFilter extends TextureFilter {
    public BrooklynFilter(List textures, float strength) {
        super(textures, strength);
    }
}
