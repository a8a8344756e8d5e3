// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the N1977 texture filter.
package com.texfilter.texture;

import java.util.List;

public class N1977Filter extends TextureFilter {
    public N1977Filter(List textures) {
        super(textures, 1);
    }
}
