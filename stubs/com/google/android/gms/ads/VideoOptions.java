// Plain stand-in for the Google Mobile Ads SDK (renamed members as AdsMgr calls them): no ad service here;
// video options of native ads.
package com.google.android.gms.ads;

public final class VideoOptions {
    private final boolean startMuted;

    private VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public static final class Builder {
        private boolean startMuted = true;

        // setStartMuted(muted)
        public Builder b(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        // build()
        public VideoOptions a() {
            return new VideoOptions(startMuted);
        }
    }
}
