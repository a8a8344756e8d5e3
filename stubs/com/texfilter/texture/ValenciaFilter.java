// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Valencia texture filter.
package com.texfilter.texture;

import java.util.List;

public class ValenciaFilter extends TextureFilter {
    public ValenciaFilter(List textures) {
        super(textures, 1);
    }
}
