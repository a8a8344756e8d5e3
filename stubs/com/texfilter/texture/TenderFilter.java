// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Tender texture filter.
package com.texfilter.texture;

import java.util.List;

public class TenderFilter extends TextureFilter {
    public TenderFilter(List textures) {
        super(textures, 1);
    }
}
