// Plain stand-in for the Google Mobile Ads SDK: no ad service here;
// the callbacks of a shown full-screen ad (never called, as no ad loads).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
