/*
 * Exposes a single non-final static integer field that other code reads, or may reassign, by name.
 */
package com.sytetra.android.BeMakeup;

public abstract class StyleIds {

    public static int styleResourceId = 2131755365;
}
