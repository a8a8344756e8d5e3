// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the EarlyBird texture filter.
package com.texfilter.texture;

import java.util.List;

public class EarlyBirdFilter extends TextureFilter {
    public EarlyBirdFilter(List textures) {
        super(textures, 1);
    }
}
