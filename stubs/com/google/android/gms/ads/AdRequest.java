// Plain stand-in for the Google Mobile Ads SDK (renamed members as AdsMgr calls them): no ad service here;
// an empty ad request.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        // build()
        public AdRequest c() {
            return new AdRequest();
        }
    }
}
