// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Amaro texture filter.
package com.texfilter.texture;

import java.util.List;

public class AmaroFilter extends TextureFilter {
    public AmaroFilter(List textures, float strength) {
        super(textures, strength);
    }
}
