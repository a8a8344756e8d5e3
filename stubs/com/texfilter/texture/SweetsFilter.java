// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Sweets texture filter.
package com.texfilter.texture;

import java.util.List;

public class SweetsFilter extends TextureFilter {
    public SweetsFilter(List textures, float strength) {
        super(textures, strength);
    }
}
