/*
 * Settings screen whose rows each start an action: closing the screen, switching high-resolution
 * mode, opening web, market or social pages, showing the about, legal and privacy screens, sending
 * feedback mail and resetting shared state. onCreate inflates the layout and sets the static
 * instance before initLayout wires every listener. Several listeners use that static instance as
 * their Context, so it has to be assigned before any click can arrive. The high-res toggle changes
 * the shared AppMain.highResMode flag and saves it through PrefSave. onResume asks AdsMgr for
 * banner, native and interstitial ads on every return to the screen.
 */
package com.sytetra.android.BeMakeup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppShare;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.PrefSave;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

public class AppOptions  extends AppCompatActivity {

    /**
     * Static handle used as the Context by openAbout and several listeners; it is valid only while
     * this activity is alive.
     */
    public static AppOptions instance;

    /**
     * Opens AppAbout with a "Mode" extra of "Start".
     */
    public void openAbout() {
        Intent in = new Intent(instance,  AppAbout.class);
        in.putExtra("Mode", "Start");
        startActivity(in);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AppOptions", "# onActivityResult");
    }

    public void initLayout(){
        Log.d("AppOptions", "## initLayout ... ");
        ViewGroup container = (ViewGroup) findViewById(ViewIds.backLayout);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)    {
                AppOptions.this.finish();
            }
        });

        Button btnBack = (Button) findViewById(ViewIds.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)    {
                AppOptions.this.finish();
            }
        });
        // Toggles AppMain.highResMode: only the value 1 counts as on, so any other value switches
        // it to 1 on the next tap.
        final ImageButton btnHighRes = (ImageButton) findViewById(ViewIds.highResButton);
        btnHighRes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(AppMain.highResMode == 1){
                    AppMain.highResMode = 0;
                    btnHighRes.setBackgroundResource(ResourceIds.highResOff);
                } else {
                    AppMain.highResMode = 1;
                    btnHighRes.setBackgroundResource(ResourceIds.highResOn);

                    String mess = getString(StringIds.highResMessage);
                    // The explanation dialog appears only when the mode is switched on, not when
                    // it is switched off.
                    AppUtil.showAlertDialog(AppOptions.instance, "Image high resolution", mess);
                }
                // Saved after either branch, so the stored preference always matches the in-memory
                // flag.
                PrefSave.setInt("BeautyImage_HighRes", AppMain.highResMode);
            }
        });
        // Sets the button image from the current flag before any tap, for example on when an
        // earlier session saved 1.
        btnHighRes.setBackgroundResource(AppMain.highResMode == 1 ? ResourceIds.highResOn : ResourceIds.highResOff);

        ViewGroup vFacebookLiked = (ViewGroup) findViewById(ViewIds.facebookLikeLayout);
        vFacebookLiked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SysHelper.showFacebookLike();
            }
        });
        // these sections are hidden
        final ViewGroup vRemoveAds = (ViewGroup) findViewById(ViewIds.removeAdsLayout);
        final TextView txtRemoveAds = (TextView) findViewById(ViewIds.removeAdsText);
        final Button btnRemove = (Button) findViewById(ViewIds.removeAdsButton);
        final Button btnRestore = (Button) findViewById(ViewIds.restoreButton);
        // GONE drops the section from the layout completely, so it leaves no blank space.
        vRemoveAds.setVisibility(View.GONE);
        final ViewGroup vConsume = (ViewGroup) findViewById(ViewIds.consumeLayout);
        final TextView txtConsume = (TextView) findViewById(ViewIds.consumeText);
        final Button btnConsume = (Button) findViewById(ViewIds.consumeButton);
        vConsume.setVisibility(View.GONE);

        ViewGroup vAboutApp = (ViewGroup) findViewById(ViewIds.aboutLayout);
        vAboutApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAbout();
            }
        });

        ViewGroup vWebsite = (ViewGroup) findViewById(ViewIds.websiteLayout);
        vWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the web page through SysHelper rather than an in-app view.
                SysHelper.openBrowser("https://www.appmaker.example/category/beautymakeup/");
            }
        });

        ViewGroup vReview = (ViewGroup) findViewById(ViewIds.reviewLayout);
        vReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SysHelper.openMarketStore("market://details?id=com.sytetra.android.BeMakeup");
            }
        });

        ViewGroup vShareApp = (ViewGroup) findViewById(ViewIds.shareLayout);
        vShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        ViewGroup vFeedback = (ViewGroup) findViewById(ViewIds.feedbackLayout);
        vFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try    {
                    // Builds a send intent with recipient, subject and body, and wraps it in a
                    // chooser so the user picks the app; anything thrown is printed and the screen
                    // stays open.
                    Intent in = new Intent(android.content.Intent.ACTION_SEND);
                    in.setType("plain/text");
                    String[] sendto = {"support@appmaker.example"};
                    in.putExtra(android.content.Intent.EXTRA_EMAIL, sendto);
                    in.putExtra(android.content.Intent.EXTRA_SUBJECT, "Beauty Makeup support");
                    in.putExtra(android.content.Intent.EXTRA_TEXT, "...");

                    AppOptions.instance.startActivity(Intent.createChooser(in, "Send Message"));
                } catch (Exception ex) { ex.printStackTrace(); }
            }
        });

        ViewGroup vLegalNotices = (ViewGroup) findViewById(ViewIds.legalNoticesLayout);
        vLegalNotices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(instance,  InAppBrowser.class);
                // The extra is a key name, not an address; the privacy row below passes a
                // different key to the same browser activity.
                in.putExtra("WebUrl", "LegalNotices");
                startActivity(in);
            }
        });

        ViewGroup vPrivacypolicy = (ViewGroup) findViewById(ViewIds.privacyPolicyLayout);
        vPrivacypolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(instance,  InAppBrowser.class);
                in.putExtra("WebUrl","PrivacyPolicy");
                startActivity(in);
            }
        });

        ViewGroup vResetShared = (ViewGroup) findViewById(ViewIds.resetSharedLayout);
        vResetShared.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset runs only when goldEdition is false, but the Done toast and finish
                // happen in both cases.
                if(!AppMain.goldEdition) {
                    Log.showMsg("This is beta version! Reset Shared feature!");
                    AppShare.resetShared();
                }
                Toast.makeText(instance,"Done", Toast.LENGTH_LONG).show();
                AppOptions.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);
        Log.d("AppOptions","## onCreate ...");
        // The layout and the static instance must both be in place before initLayout, whose
        // lookups and listeners depend on them.
        setContentView(LayoutIds.appOptions);
        instance = this;
        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AppOptions","### onResume().....");
        // All three ad requests repeat on every resume, not only on the first show.
        AdsMgr.showAdsBanner(this, (ViewGroup) findViewById(ViewIds.bannerAdContainer));
        AdsMgr.showAdmobNativeAd(this, (ViewGroup) findViewById(ViewIds.nativeAdContainer));
        AdsMgr.showAdsInsters();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared handle only when it still refers to this instance, so a newer screen
        // keeps its reference.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
