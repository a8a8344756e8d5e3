// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the Antique colour filter.
package com.texfilter.advance;

import com.texfilter.TexFilter;

public class AntiqueFilter extends TexFilter {
    public AntiqueFilter() {
    }
}
