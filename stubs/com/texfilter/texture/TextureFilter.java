// Plain stand-in for the texfilter GPU (OpenGL ES) image-filter library: no GL renderer here;
// base of the texture filters: keeps the texture bitmaps (in the order TexHelper lists them) and strength.
package com.texfilter.texture;

import com.texfilter.TexFilter;

import java.util.List;

public class TextureFilter extends TexFilter {
    private final List textures;
    private final float strength;

    public TextureFilter(List textures, float strength) {
        this.textures = textures;
        this.strength = strength;
    }
}
