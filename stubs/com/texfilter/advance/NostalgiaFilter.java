// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Nostalgia colour filter.
package com.texfilter.advance;

import com.texfilter.TexFilter;

public class NostalgiaFilter extends TexFilter {
    public NostalgiaFilter() {
    }
}
