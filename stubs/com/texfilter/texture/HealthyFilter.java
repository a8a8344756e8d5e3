// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Healthy texture filter.
package com.texfilter.texture;

import java.util.List;

public class HealthyFilter extends TextureFilter {
    public HealthyFilter(List textures) {
        super(textures, 1);
    }
}
