/*
 * Shows AdMob banner, interstitial and native ads, holding interstitials and natives back until
 * enough whole hours have passed since the stored install time, and spacing interstitials out with
 * two call counters. init must run first: it stores the activity that interstitial loading and
 * showing use, starts MobileAds, preloads one interstitial and reapplies the last saved config
 * string. The single interstitialAd slot is filled by a load callback and cleared after the ad is
 * dismissed or fails to show. showAdmobInters then starts a new load when the slot is empty. All
 * state is static and shared by every caller.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.sytetra.android.BeMakeup.LayoutIds;
import com.sytetra.android.BeMakeup.ViewIds;

import java.util.Random;

public class AdsMgr {
    /**
     * Stays null until init runs; loadIntersAd and showAdmobInters both pass it to the SDK.
     */
    public static Activity activity;
    
    /**
     * A counter must exceed its interval before an interstitial may appear; setConfig overwrites
     * these from its third and fourth fields.
     */
    public static int resInterval = 5;
    public static int clickInterval = 9;

    
    /**
     * Each counter resets to 0 whenever its path tries to show an interstitial; showAdmobInters
     * also increments both when no ad was ready.
     */
    public static int resCount = 0;
    public static int clickCount = 0;
    
    /**
     * Minimum whole hours since install before each ad type shows; 0 means no delay. Set from the
     * first and second config fields.
     */
    public static int interstitialHours = 0;
    public static int nativeHours = 0;

    private static InterstitialAd interstitialAd;
    private static AdView bannerView;
    private static NativeAd nativeAd;

	/**
	 * Hours are truncated by integer division, so 5 h 59 min counts as 5 and still blocks a
	 * threshold of 6. With no stored install time the default is now, giving 0 hours, which blocks
	 * any positive threshold. An exception lets the ad through.
	 */
	private static boolean hasInterstitial() {
		try {
			long now = System.currentTimeMillis();
			long appInstallTime = PrefSave.getLong("App_Install_Time", now);
			long diff = now - appInstallTime;
			diff /= 1000; // seconds
			diff /= 3600; // hours
			if (diff < interstitialHours)
				return false;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Same hour rule as hasInterstitial, checked against nativeHours.
	 */
	private static boolean hasNative() {
		try {
			long now = System.currentTimeMillis();
			long appInstallTime = PrefSave.getLong("App_Install_Time", now);
			long diff = now - appInstallTime;
			diff /= 1000;
			diff /= 3600;
			if (diff < nativeHours)
				return false;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}


    public static void init(Activity act){
        try {
            activity = act;
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus status) {

                }
            });
            // Preloading lets the first show request find an ad already waiting.
            loadIntersAd();

            String cfg = PrefSave.getStr("Ads_Config");
            Log.d("AdsMgr", "Load last ads config");
            // No saved config means the field defaults above stay in force; setConfig saves the
            // string again.
            if (cfg != null)
                setConfig(cfg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }  
    
    /**
     * Loading is asynchronous, so interstitialAd keeps its old value until one of these callbacks
     * runs.
     */
    private static void loadIntersAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(activity, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Clearing the slot makes the next showAdmobInters call start a fresh load.
                    interstitialAd = null;
                    try {

                        String error = String.format("Interstitial failed! domain: %s, code: %d, message: %s", loadAdError.getDomain(), loadAdError.getCode(),
                                loadAdError.getMessage());
                        Log.showMsg(error);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                    // Nulling the slot after dismissal or a failed show stops one ad being shown
                    // twice; nothing reloads until showAdmobInters next finds the slot empty.
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                        }
                    });
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


	/**
	 * Registers each asset view from the inflated layout by its ViewIds id, then fills it from the
	 * ad. Missing text assets are set INVISIBLE so they keep their space, while a missing icon is
	 * GONE and collapses. A layout lacking a view, or holding one of the wrong type, throws. The
	 * exception is printed and the view is left partly filled.
	 */
	private static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
		try {
			adView.setMediaView((MediaView) adView.findViewById(ViewIds.adMedia));
			adView.setHeadlineView(adView.findViewById(ViewIds.adHeadline));
			adView.setBodyView(adView.findViewById(ViewIds.adBody));
			adView.setCallToActionView(adView.findViewById(ViewIds.adCallToAction));
			adView.setIconView(adView.findViewById(ViewIds.adIcon));
			adView.setPriceView(adView.findViewById(ViewIds.adPrice));
			adView.setStarRatingView(adView.findViewById(ViewIds.adStars));
			adView.setStoreView(adView.findViewById(ViewIds.adStore));
			adView.setAdvertiserView(adView.findViewById(ViewIds.adAdvertiser));

			((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
			adView.getMediaView().setMediaContent(nativeAd.getMediaContent());

			if (nativeAd.getBody() == null) {
				adView.getBodyView().setVisibility(View.INVISIBLE);
			} else {
				adView.getBodyView().setVisibility(View.VISIBLE);
				((TextView) adView.getBodyView()).setText(nativeAd.getBody());
			}

			if (nativeAd.getCallToAction() == null) {
				adView.getCallToActionView().setVisibility(View.INVISIBLE);
			} else {
				adView.getCallToActionView().setVisibility(View.VISIBLE);
				((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
			}

			if (nativeAd.getIcon() == null) {
				adView.getIconView().setVisibility(View.GONE);
			} else {
				((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
				adView.getIconView().setVisibility(View.VISIBLE);
			}

			if (nativeAd.getPrice() == null) {
				adView.getPriceView().setVisibility(View.INVISIBLE);
			} else {
				adView.getPriceView().setVisibility(View.VISIBLE);
				((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
			}

			if (nativeAd.getStore() == null) {
				adView.getStoreView().setVisibility(View.INVISIBLE);
			} else {
				adView.getStoreView().setVisibility(View.VISIBLE);
				((TextView) adView.getStoreView()).setText(nativeAd.getStore());
			}

			if (nativeAd.getStarRating() == null) {
			    adView.getStarRatingView().setVisibility(View.INVISIBLE);
			} else {
			    ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
			    adView.getStarRatingView().setVisibility(View.VISIBLE);
			}

			if (nativeAd.getAdvertiser() == null) {
			    adView.getAdvertiserView().setVisibility(View.INVISIBLE);
			} else {
			    ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
			    adView.getAdvertiserView().setVisibility(View.VISIBLE);
			}

			// Must follow the set*View calls so the SDK links the ad to the views registered
			// above.
			adView.setNativeAd(nativeAd);

			// The video callback only calls super, so video events need no handling here.
			VideoController vc = nativeAd.getMediaContent().getVideoController();

			if (vc.hasVideoContent()) {
				vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
				    @Override
				    public void onVideoEnd() {
				        super.onVideoEnd();
				    }
				});

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}



    /**
     * The config has the form inters-native-res-click. For example "24-12-5-9" means interstitials
     * after 24 h, natives after 12 h, a res interval of 5 and a click interval of 9. Strings with
     * fewer than four fields are ignored, and extra fields are unused. If a step throws, fields
     * assigned before it keep their new values and the string is not saved.
     */
    public static synchronized void setConfig(String cfg) {
        try {
            // Splitting on every hyphen means a negative value cannot be written in the string.
            String[] ads = cfg.split("\\-");
            if (ads == null || ads.length < 4)
                return;
            Log.d("AdsMgr", String.format("## ADS inters=%s, native=%s, r=%s, c=%s... ", ads[0], ads[1], ads[2], ads[3]));

            interstitialHours = AppUtil.parseInt(ads[0]);
            nativeHours = AppUtil.parseInt(ads[1]);
            resInterval = AppUtil.parseInt(ads[2]);
            clickInterval = AppUtil.parseInt(ads[3]);
            PrefSave.setStr("Ads_Config", cfg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showAdsBanner(Context cxt, ViewGroup viewGroup) {
        showAdmobBanner(cxt, viewGroup);
    }
    
    /**
     * Each call builds a new AdView and replaces everything in viewGroup; bannerView keeps only
     * the latest one.
     */
    private static void showAdmobBanner(Context cxt, ViewGroup viewGroup) {
    	Log.d("AdsMgr", "## showAdmobBanner().....");
        try {
            bannerView = new AdView(cxt);
            bannerView.setAdSize(AdSize.BANNER);
            bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

            viewGroup.removeAllViews();
            viewGroup.addView(bannerView);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void showAdmobInters() {
    	Log.d("AdsMgr", "### showAdmobInters()...");
        
        if (!hasInterstitial()) {
        	Log.d("AdsMgr", "Skipping ads...");
        	return;
        }
        
        try {
            if (interstitialAd != null) {
                interstitialAd.show(activity);
                Log.d("AdsMgr", "Showing inters...OK!");
            } else {
            	// With no ad ready, a load starts and both counters advance by one, so this missed
            	// attempt counts toward the next trigger.
            	loadIntersAd();
            	
            	resCount++;
            	clickCount++;
            	
                Log.d("AdsMgr", "Showing inters...NO!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call requests a fresh native ad with muted video. The load callback discards the ad if
     * the activity is gone or being recreated. Otherwise it destroys the previously held ad, keeps
     * the new one, then inflates, fills and inserts the view. Load failures are ignored.
     */
    public static void showAdmobNativeAd(Activity act, ViewGroup viewGroup) {
    	Log.d("AdsMgr", "### showAdmobNativeAd()...");
    	
        if (!hasNative()) {
        	Log.d("AdsMgr", "Skipping ads...");
        	return;
        }
        
        try {
            AdLoader.Builder builder = new AdLoader.Builder(act, "YOUR_NATIVE_AD_UNIT_ID");
            builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd ad) {
                    try {
                        // The activity can be finished before the asynchronous load returns, so
                        // the ad is destroyed rather than attached to a dead window.
                        if (act.isDestroyed() || act.isFinishing() || act.isChangingConfigurations()) {
                            ad.destroy();
                            return;
                        }
                        // Only one native ad is held at a time; the old one is destroyed before
                        // the field is replaced.
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                        nativeAd = ad;
                        NativeAdView adView = (NativeAdView) act.getLayoutInflater().inflate(LayoutIds.nativeAdView, null);
                        populateNativeAdView(nativeAd, adView);
                        viewGroup.removeAllViews();
                        viewGroup.addView(adView);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                }
            }).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes to the res-counter path.
     */
    public static void showAdsInsters() {
    	showResAdsInsters();
    }
    
    /**
     * With clickInterval 9, calls 1 to 9 do nothing. From the 10th call, each call shows with a
     * 50% chance, since nextInt(10) is even for 5 of its 10 values. At count 14, which exceeds 9 +
     * 9/2 = 13, the show is forced. The second check cannot also fire after the first, because the
     * first resets the count to 0.
     */
    public static void showClickAdsInsters() {
    	clickCount ++;
		Random random = new Random();

		if (clickCount > clickInterval && random.nextInt(10)%2 == 0) {
        	clickCount = 0;
        	showAdmobInters();
        }
        
        if (clickCount > clickInterval + clickInterval/2) {
        	clickCount = 0;
        	showAdmobInters();
        }
        
        
    }
    
    /**
     * With resInterval 5, the 6th call onward has a 50% chance, and the 8th call (> 5 + 5/2 = 7)
     * forces a show.
     */
    private static void showResAdsInsters() {
    	resCount ++;
    	Random random = new Random();

    	if (resCount > resInterval && random.nextInt(10)%2 == 0) {
        	resCount = 0;
        	showAdmobInters();
        }
        
        if (resCount > resInterval + resInterval/2) {
        	resCount = 0;
        	showAdmobInters();
        }
    }

}
