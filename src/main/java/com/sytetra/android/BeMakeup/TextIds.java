/*
 * Copies the string resource ids of the tool tips and the slim hint into static fields once, when
 * the class is first loaded, so other code reads plain ints.
 */
package com.sytetra.android.BeMakeup;

public abstract class TextIds {
    public static int filterTips;
    public static int skinSoftenTips;
    public static int vividSkinTips;
    public static int toneWarmTips;
    public static int slimHint;

    static {
        filterTips = R.string.filter_tips;
        skinSoftenTips = R.string.skin_soften_tips;
        vividSkinTips = R.string.vivid_skin_tips;
        toneWarmTips = R.string.tone_warm_tips;
        slimHint = R.string.slim_hint;
    }
}
