/*
 * Shows one promoted app as a row at the top of a list, with a button that installs, opens or
 * updates it depending on what is on the device. onCreate inflates the layout, stores the activity
 * in the static instance and calls initLayout. initLayout makes two controls close the screen and
 * then calls addFeaturedApp. addFeaturedApp takes the next feed from NewsMgr, or builds a fixed
 * fallback feed, and passes it to createAppRow. onResume asks AdsMgr for an interstitial and a
 * native ad each time the screen comes back to the front, and onDestroy clears the static
 * reference.
 */
package com.sytetra.android.BeMakeup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.NewsFeed;
import com.sytetra.android.BeMakeup.libapi.NewsMgr;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

public class AppMore extends AppCompatActivity {
    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy only while it
     * still points to this instance.
     */
    public static AppMore instance;

    /**
     * Adds exactly one row at index 0, ahead of any children the layout already holds; any
     * exception is printed and the list is left without the row.
     */
    private void addFeaturedApp() {
        try {
            // Returns null when no feed is pending, which selects the hard-coded fallback below.
            NewsFeed feed = NewsMgr.getNextFeeds();
            LinearLayout appList = (LinearLayout) findViewById(ViewIds.moreAppsList);
            if (feed != null) {
                LinearLayout row = createAppRow(0, feed);
                appList.addView(row, 0);
            } else {
                // no feed available, show the default featured app
                feed = new NewsFeed();
                feed.title = "Facy Beauty Camera - Selfie Makeover";
                feed.badge = "NEW";
                feed.packageName = "com.sytetra.android.FacyCam";
                feed.version = "1.6.0";
                feed.marketUrl = "market://details?id=com.sytetra.android.FacyCam";
                // With no bitmap, createAppRow shows the feed's iconResId instead, or the default
                // icon when that id is -1.
                feed.icon = null;
                LinearLayout row = createAppRow(0, feed );
                appList.addView(row,0);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Builds a horizontal row of a 40dp icon, a title that takes the remaining width, an optional
     * badge and a fixed-size action button; returns null if any step throws.
     */
    private LinearLayout createAppRow(int index, final NewsFeed feed){
        try {
            LinearLayout lm = new LinearLayout(this);
            lm.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.MarginLayoutParams mp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // These margins are raw pixels, while the padding and sizes below go through dp2Px.
            mp1.setMargins(5, 3, 5, 3);
            lm.setGravity(Gravity.CENTER);
            lm.setLayoutParams(mp1);
            lm.setBackgroundResource(ResourceIds.appRowBackground);
            int paddingDp = AppUtil.dp2Px(5);
            // Right padding is zero, so the button's right margin sets the gap at the row's end.
            lm.setPadding(paddingDp, paddingDp, 0, paddingDp);

            int iconSz = AppUtil.dp2Px(40);
            Bitmap icon = feed.icon;
            ImageView im = new ImageView(this);
            LinearLayout.MarginLayoutParams lp = new LinearLayout.LayoutParams(iconSz, iconSz);
            lp.setMargins(3, 3, 3, 3);
            im.setLayoutParams(lp);
            // FIT_XY stretches the icon to the full square whatever its aspect ratio.
            im.setScaleType(ImageView.ScaleType.FIT_XY);
            if(icon!=null) {
                im.setImageBitmap(icon);
            } else {
                int iconResId = feed.iconResId;
                if(iconResId == -1) iconResId = ResourceIds.defaultAppIcon;
                im.setImageResource(iconResId);
            }
            lm.addView(im);

            // Weight 1.0 gives the title whatever width the icon, badge and button leave over.
            LinearLayout.MarginLayoutParams lpTxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            lpTxt.setMargins(3, 3, 3, 3);
            TextView txtTitle = new TextView(this);
            txtTitle.setLayoutParams(lpTxt);
            txtTitle.setTextColor(Color.BLUE);
            txtTitle.setText(feed.title);
            lm.addView(txtTitle);

            // Prefix match, so a badge such as "NEW!" also shows the badge image, which is a fixed
            // 50x50 pixels.
            if (feed.badge.startsWith("NEW")) {
                ImageView imgBadge = new ImageView(this);
                LinearLayout.MarginLayoutParams lpBadge = new LinearLayout.LayoutParams(50, 50);
                lpBadge.setMargins(3, 3, 3, 3);
                imgBadge.setLayoutParams(lpBadge);
                imgBadge.setScaleType(ImageView.ScaleType.FIT_XY);
                imgBadge.setImageResource(ResourceIds.newBadge);
                lm.addView(imgBadge);
            }

            LinearLayout.MarginLayoutParams lpBtn = new LinearLayout.LayoutParams(AppUtil.dp2Px(80), AppUtil.dp2Px(35));
            lpBtn.setMargins(3, 3, AppUtil.dp2Px(5), 3);
            Button bt = new Button(this);
            bt.setLayoutParams(lpBtn);
            bt.setTextColor(Color.WHITE);
            bt.setBackgroundResource(ResourceIds.buttonBackground);

            // Three outcomes: not installed shows Install, installed with this app's own package
            // compares versions, and any other installed package shows Open.
            boolean isInstalled = SysHelper.isAppInstalled(feed.packageName);
            if(!isInstalled) {
                bt.setText("Install");
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SysHelper.openMarketStore(feed.marketUrl);
                    }
                });
            } else {
                if(feed.packageName.equals("com.sytetra.android.BeMakeup") ) { // kiem tra version
                    // Plain string equality: "1.6.0" against "1.6" counts as different and shows
                    // Update, even when the installed version is newer.
                    if(feed.version.equals(SysHelper.versionName)) { // this app, same version
                        bt.setText("Opened");
                        bt.setEnabled(false);
                    } else { // otherwise, update
                        bt.setText("Update");
                        bt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SysHelper.openMarketStore(feed.marketUrl);
                            }
                        });
                    }
                } else { // other app
                    bt.setText("Open");
                    bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Null when the package has no launcher activity or was removed after
                            // the row was built.
                            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(feed.packageName);
                            if (LaunchIntent != null) startActivity(LaunchIntent);
                            else SysHelper.openMarketStore(feed.marketUrl); // no launcher activity, or uninstalled since
                        }
                    });
                }
            }

            lm.addView(bt);
            return lm;
        } catch (Exception ex) { ex.printStackTrace(); }
        return null;
    }

    /**
     * The background container and the back button both finish the activity; the featured row is
     * added last, once these views are wired.
     */
    public void initLayout(){
        Log.d("AppMore", "## initLayout ... ");
        ViewGroup container = (ViewGroup) findViewById(ViewIds.backLayout);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)    {
                AppMore.this.finish();
            }
        });

        Button btnBack = (Button) findViewById(ViewIds.backButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)    {
                AppMore.this.finish();
            }
        });

        addFeaturedApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);
        Log.d("AppMore","## onCreate ...");
        // Must run before initLayout, since every findViewById there needs the inflated layout.
        setContentView(LayoutIds.appMore);
        instance = this;
        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AppMore","### onResume().....");
        // Runs on every resume, including the return from the market or from a launched app.
        AdsMgr.showAdsInsters();
        AdsMgr.showAdmobNativeAd(this, (ViewGroup) findViewById(ViewIds.nativeAdContainer));
    }

    @Override
    protected void onDestroy() {
        // The guard stops an older instance being destroyed late from clearing a newer one's
        // reference.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
