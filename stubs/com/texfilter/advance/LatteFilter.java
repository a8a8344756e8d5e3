// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Latte colour filter.
package com.texfilter.advance;

import com.texfilter.TexFilter;

public class LatteFilter extends TexFilter {
    public LatteFilter() {
    }
}
