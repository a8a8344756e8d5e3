package com.sytetra.android.BeMakeup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sytetra.android.BeMakeup.libapi.SysHelper;

public class InAppBrowser extends AppCompatActivity
{
	/**
	 * Set in onCreate and used as the WebView's Context; onDestroy clears it only if it still
	 * points to this activity.
	 */
	private static InAppBrowser instance = null;
	private static String logTag = "InAppBrowser";
	private WebView webView;
	private ProgressBar progressBar;
	private TextView titleText;
	private TextView errorText;
	
	//------------------------------------------
	// inner class:  InAppWebViewClient
	//
	class InAppWebViewClient extends WebViewClient
	{
		//.....................................
		@Override
		public void onPageFinished(WebView view, String url)
		{
			hideProgress();
		}
		
		
		//.....................................
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			showProgress("Loading...");
			// Each new page hides the previous page's error.
			errorText.setVisibility(View.GONE);  // a new page: the last one's error goes
		}
		//.....................................
		@Override
		public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl)
		{
			// The error text is changed inside runOnUiThread, and it stays visible until the next
			// page starts.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					errorText.setVisibility(View.VISIBLE);
					errorText.setText("Error: " + description);
				}
			});
		}
		
		
		//.............................................
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// The default handling is kept, and by default it cancels the load.
			super.onReceivedSslError(view, handler, error);
		}
		
		
		//.............................................
		// handles customized urls: play & market...
		//
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.d(logTag, "## shouldOverrideUrlLoading..." + url);
			//-------------------------------
			// if is app url: "play:packagename
			//
			if(url.startsWith("play:"))
			{
				try
				{
					// The package name is the text after "play:" and before any '?'. Example:
					// "play:com.example.game?ref=x" gives "com.example.game".
					String packageStr = url.replace("play:", "").split("[?]")[0];
					// For a package that is not installed the launch intent is null, so
					// addCategory throws; the catch only logs, and the WebView stays on its
					// current page.
					Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(packageStr);
					LaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(LaunchIntent);
				}
				catch(Exception e)
				{
					Log.d(logTag, "The game was not found on the device, proceeding to download page");
				}
			}
			else if(!url.startsWith("market://"))
			{
				// Other links are loaded here by hand; returning true below stops the WebView from
				// also loading them itself.
				view.loadUrl(url);
			}
			else
			{
				SysHelper.openMarketStore(url);
			}
			return true;
		}
		
		
	}; // end of class InAppWebViewClient...
	
	
	//********************************************
	//	class InAppBrowser
	//
	//-----------------------------------------
	private void hideProgress()
	{
		// Wrapped in runOnUiThread so the client callbacks can call it directly.
		runOnUiThread(new Runnable()
		{
			public void run() {progressBar.setVisibility(View.GONE);}
		});
	}
	
	//-----------------------------------------
	private void showProgress(String msg)
	{
		runOnUiThread(new Runnable()
		{
			public void run() {progressBar.setVisibility(View.VISIBLE);}
		});
	}
	
	
	//--------------------------------------------
	//	init webview's properties
	//
	public void setupWebView()
	{
		try
		{
			ViewGroup tbButtonBack = (ViewGroup)findViewById(ViewIds.backButtonGroup);
			tbButtonBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
				
			});
			//.........................................................
			Button closeButton = (Button)findViewById(ViewIds.closeButton);
			closeButton.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View arg0)
				{
					finish();
				}
				
			});
			// These views must be found here before onCreate sets the title; if an exception stops
			// this method early, they stay null and onCreate's own catch takes the failure.
			titleText = (TextView)findViewById(ViewIds.titleText);
			progressBar = (ProgressBar)findViewById(ViewIds.progressBar);
			errorText = (TextView)findViewById(ViewIds.errorText);
			//...........................
			// setup WebView...
			webView = new WebView(instance);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.getSettings().setLightTouchEnabled(true);
			webView.getSettings().setLoadsImagesAutomatically(true);
			// Without this client, the progress, error and link routing overrides above would
			// never run.
			webView.setWebViewClient(new InAppWebViewClient());
			//......................................
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			LinearLayout webLayout = (LinearLayout)findViewById(ViewIds.webViewLayout);
			webLayout.addView(webView, params);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}  // end of method setupWebView()...
	
	
	//-----------------------------------------------
	//	initialize: will load content from 'Url'
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//.....................................
		setContentView(LayoutIds.activityInAppBrowser);
		instance = this;
		setupWebView();
		//.....................................
		try
		{
			// Without extras or without "WebUrl" nothing is loaded and the WebView stays blank.
			Bundle args = getIntent().getExtras();
			String webUrl = (String)args.get("WebUrl");
			if(webUrl != null)
			{
				// Only these exact keywords get a fixed address and title; any other value keeps
				// the layout's title.
				if(webUrl.equals("LegalNotices"))
				{
					titleText.setText("Legal Notices");
					webUrl = "https://www.app-vendor.example/docs/legal_notice.php";
					webView.loadUrl(webUrl);
				}
				else if(webUrl.equals("PrivacyPolicy"))
				{
					titleText.setText("Privacy Policy");
					webUrl = "https://www.app-vendor.example/docs/privacy_notice.php";
					webView.loadUrl(webUrl);
				}
				else
				{
					webView.loadUrl(webUrl);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	} // .end initialize();
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	
	@Override
	protected void onDestroy()
	{
		// A newer instance may already have replaced the static field, so it is cleared only when
		// it still points to this one.
		if(instance == this)
			instance = null;
		super.onDestroy();
	}
	
	
} // end of class InAppBrowser
