/*
 * Holds one animation resource id in a static field, set when the class loads.
 */
package com.sytetra.android.BeMakeup;

public abstract class ThemeIds {
    public static int blinkAnim;

    static {
        blinkAnim = 2130771997;
    }
}
