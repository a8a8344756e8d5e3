// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// the identity filter and base of all filters.
package com.texfilter;

public class TexFilter {
    public TexFilter() {
    }
}
