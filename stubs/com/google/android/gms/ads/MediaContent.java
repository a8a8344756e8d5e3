// Plain stand-in for the Google Mobile Ads SDK: no ad service here;
// the media of a native ad (never made, as no ad loads).
package com.google.android.gms.ads;

public interface MediaContent {
    VideoController getVideoController();
}
