// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Toaster texture filter.
package com.texfilter.texture;

import java.util.List;

public class ToasterFilter extends TextureFilter {
    public ToasterFilter(List textures) {
        super(textures, 1);
    }
}
