// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Warm texture filter.
package com.texfilter.texture;

import java.util.List;

public class WarmFilter extends TextureFilter {
    public WarmFilter(List textures) {
        super(textures, 1);
    }
}
