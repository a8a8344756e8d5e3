// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Sierra texture filter.
package com.texfilter.texture;

import java.util.List;

public class SierraFilter extends TextureFilter {
    public SierraFilter(List textures, float strength) {
        super(textures, strength);
    }
}
