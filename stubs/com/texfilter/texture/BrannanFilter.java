// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Brannan texture filter.
package com.texfilter.texture;

import java.util.List;

public class BrannanFilter extends TextureFilter {
    public BrannanFilter(List textures, float strength) {
        super(textures, strength);
    }
}
