// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Sunrise texture filter.
package com.texfilter.texture;

import java.util.List;

public class SunriseFilter extends TextureFilter {
    public SunriseFilter(List textures) {
        super(textures, 1);
    }
}
