// Plain stand-in for the Google Mobile Ads SDK: no ad service here;
// the listener an AdLoader answers through.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
