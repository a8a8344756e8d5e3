// Plain stand-in for the Google Mobile Ads SDK: no ad service here;
// the listener MobileAds.initialize completes through.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
