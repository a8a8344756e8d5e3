/*
 * Copies the drawable ids of the tip images and the slim hint icon into static fields once, when
 * the class is first loaded.
 */
package com.sytetra.android.BeMakeup;

public abstract class ImageIds {
    public static int slimTips;
    public static int blemishTips;
    public static int legTips;
    public static int slimHintIcon;

    static {
        slimTips = R.drawable.tips_slim;
        blemishTips = R.drawable.tips_blemish;
        legTips = R.drawable.tips_leg;
        slimHintIcon = R.drawable.hint_slim;
    }
}
