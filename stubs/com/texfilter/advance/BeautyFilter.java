// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the skin-smoothing filter keeps its level.
package com.texfilter.advance;

import com.texfilter.TexFilter;

public class BeautyFilter extends TexFilter {
    private final int level;

    public BeautyFilter(int level) {
        this.level = level;
    }
}
