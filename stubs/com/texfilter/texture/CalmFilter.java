// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Calm texture filter.
package com.texfilter.texture;

import java.util.List;

public class CalmFilter extends TextureFilter {
    public CalmFilter(List textures) {
        super(textures, 1);
    }
}
