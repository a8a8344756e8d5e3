// Plain stand-in for the Google Mobile Ads SDK: no ad service here;
// the status handed to the initialisation listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
