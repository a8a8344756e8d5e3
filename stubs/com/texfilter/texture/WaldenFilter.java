// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Walden texture filter.
package com.texfilter.texture;

import java.util.List;

public class WaldenFilter extends TextureFilter {
    public WaldenFilter(List textures, float strength) {
        super(textures, strength);
    }
}
