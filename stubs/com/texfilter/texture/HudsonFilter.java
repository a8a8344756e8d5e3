// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Hudson texture filter.
package com.texfilter.texture;

import java.util.List;

public class HudsonFilter extends TextureFilter {
    public HudsonFilter(List textures, float strength) {
        super(textures, strength);
    }
}
