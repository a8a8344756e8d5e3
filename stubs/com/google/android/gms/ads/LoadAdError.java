// Plain stand-in for the Google Mobile Ads SDK: no ad service here;
// the error every load answers with.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }
}
