// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Kevin texture filter.
package com.texfilter.texture;

import java.util.List;

public class KevinFilter extends TextureFilter {
    public KevinFilter(List textures) {
        super(textures, 1);
    }
}
