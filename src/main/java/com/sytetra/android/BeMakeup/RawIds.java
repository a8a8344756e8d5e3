/*
 * Exposes a single non-final static integer field for other code to read by name.
 */
package com.sytetra.android.BeMakeup;

public abstract class RawIds {

    public static int rawResourceId = 2131623936;
}
