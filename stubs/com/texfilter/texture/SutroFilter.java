// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Sutro texture filter.
package com.texfilter.texture;

import java.util.List;

public class SutroFilter extends TextureFilter {
    public SutroFilter(List textures, float strength) {
        super(textures, strength);
    }
}
