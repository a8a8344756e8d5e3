// Plain stand-in for the Google Mobile Ads SDK: no ad service here;
// every interstitial load answers the callback's onAdFailedToLoad (no fill), so none is ever shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // The callback runs before load returns, unlike the SDK, which answers later on the main
        // thread.
        callback.onAdFailedToLoad(LoadAdError.noFill());
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
