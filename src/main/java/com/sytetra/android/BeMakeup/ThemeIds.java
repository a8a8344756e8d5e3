package com.sytetra.android.BeMakeup;

public abstract class ThemeIds {
    public static int styleableId;

    static {
        styleableId = 2130771997;
    }
}
