// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Lomo texture filter.
package com.texfilter.texture;

import java.util.List;

public class LomoFilter extends TextureFilter {
    public LomoFilter(List textures, float strength) {
        super(textures, strength);
    }
}
