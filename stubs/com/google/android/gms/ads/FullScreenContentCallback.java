// Plain stand-in for the Google Mobile Ads SDK (renamed members as AdsMgr calls them): no ad service here;
// the callbacks of a shown full-screen ad (never called, as no ad loads).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    // onAdDismissedFullScreenContent()
    public void b() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    // onAdShowedFullScreenContent()
    public void e() {
    }
}
