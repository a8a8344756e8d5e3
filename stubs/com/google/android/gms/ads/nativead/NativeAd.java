// Plain stand-in for the Google Mobile Ads SDK (renamed members as AdsMgr calls them): no ad service here;
// a loaded native ad (never made, as every load finds no fill).
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public abstract class NativeAd {
    // destroy()
    public abstract void a();

    // getAdvertiser()
    public abstract String b();

    // getBody()
    public abstract String c();

    // getCallToAction()
    public abstract String d();

    // getHeadline()
    public abstract String e();

    // getIcon()
    public abstract Image f();

    // getMediaContent()
    public abstract MediaContent g();

    // getPrice()
    public abstract String h();

    // getStarRating()
    public abstract Double j();

    // getStore()
    public abstract String k();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static abstract class Image {
        // getDrawable()
        public abstract Drawable a();
    }
}
