// Plain stand-in for the Google Mobile Ads SDK (renamed members as AdsMgr calls them): no ad service here;
// the video controller of a native ad's media (never made, as no ad loads).
package com.google.android.gms.ads;

public abstract class VideoController {
    // hasVideoContent()
    public abstract boolean a();

    public abstract void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks);

    public static abstract class VideoLifecycleCallbacks {
        // onVideoEnd()
        public void a() {
        }
    }
}
