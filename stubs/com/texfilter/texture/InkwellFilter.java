// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Inkwell texture filter.
package com.texfilter.texture;

import java.util.List;

public class InkwellFilter extends TextureFilter {
    public InkwellFilter(List textures) {
        super(textures, 1);
    }
}
