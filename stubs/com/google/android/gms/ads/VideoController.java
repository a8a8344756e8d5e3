// Plain stand-in for the Google Mobile Ads SDK: no ad service here;
// the video controller of a native ad's media (never made, as no ad loads).
package com.google.android.gms.ads;

public abstract class VideoController {
    public abstract boolean hasVideoContent();

    public abstract void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks);

    public static abstract class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}
