// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Sunset texture filter.
package com.texfilter.texture;

import java.util.List;

public class SunsetFilter extends TextureFilter {
    public SunsetFilter(List textures) {
        super(textures, 1);
    }
}
