// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Hefe texture filter.
package com.texfilter.texture;

import java.util.List;

public class HefeFilter extends TextureFilter {
    public HefeFilter(List textures, float strength) {
        super(textures, strength);
    }
}
