// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Freud texture filter.
package com.texfilter.texture;

import java.util.List;

public class FreudFilter extends TextureFilter {
    public FreudFilter(List textures, float strength) {
        super(textures, strength);
    }
}
