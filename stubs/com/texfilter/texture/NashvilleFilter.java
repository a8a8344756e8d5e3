// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Nashville texture filter.
package com.texfilter.texture;

import java.util.List;

public class NashvilleFilter extends TextureFilter {
    public NashvilleFilter(List textures) {
        super(textures, 1);
    }
}
