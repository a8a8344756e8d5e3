/*
 * Static helper hub for an Android app that keeps one Activity reference, which most methods use
 * for context, assets, resources, system services and posting to the UI thread. init must run
 * first: it stores the activity, reapplies any config string cached in PrefSave through
 * setAppConfig, loads decrypted key/value pairs from an asset into appKeys, and records the screen
 * metrics. setAppConfig fills the synchronized validApp, redSign and serverTime state that the
 * getters read. The other members are independent helpers for touch geometry, lenient parsing,
 * hashing, reversible integer scrambling, file and media-store housekeeping, and toasts and
 * dialogs. Most methods catch exceptions, print the stack trace and return a default value instead
 * of throwing.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.ViewIds;
import com.sytetra.android.BeMakeup.LayoutIds;
import com.sytetra.android.BeMakeup.StringIds;
import com.sytetra.android.BeMakeup.StyleIds;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class AppUtil
{
	/**
	 * Preference key under which setAppConfig stores the raw config string and from which init
	 * reads it back.
	 */
	private static String configKey = "AppCfg_Config";
	
	/**
	 * These defaults stay in effect until a config string with at least four tokens has been
	 * parsed.
	 */
	private static boolean validApp = true;
	private static String redSign = "none";
	
	/**
	 * getServerTime scales this by 1000, so a stored 1700 is returned as 1700000; it stays 0 until
	 * a config supplies its fourth token.
	 */
	private static long serverTime = 0;

	public static long getLocalTime()
	{
		Date date = new Date();
		return date.getTime();
	}
	/**
	 * Static synchronized methods share the class monitor with setAppConfig, so a reader never
	 * sees a half-applied config.
	 */
	public static synchronized long getServerTime()
	{
		return serverTime * 1000;
	}
	public static synchronized String getRedSign(){return redSign;}
	
	public static synchronized boolean isValidApp(){return validApp;}
	
	/**
	 * Set by init or setActivity; it must be non-null before most helpers here are called.
	 */
	public static Activity activity;
	
	public static AppUtil instance;
	
	public static DisplayMetrics displayMetrics;
	public static int screenWidth = 0;
	public static int screenHeight = 0;	
	
	public static void setActivity(Activity a)
	{
		activity = a;
	}
	
	/**
	 * Created lazily on the first call.
	 */
	public static AppUtil getInstance()
	{
		if(instance == null)
			instance = new AppUtil();
		
		return instance;
	}
	/**
	 * Returns null when activity is not set yet, because the resulting exception is caught.
	 */
	public static Context getContext()
	{
		Context context = null;
		
		try
		{
			context = activity.getApplicationContext();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return context;
	}
	////////////////////////////////////////////////////////////////////////////
	public static void updateMediaDelete(String filePath) {
		
		try {
			// The scan runs asynchronously. When the scanner reports a content URI for the path,
			// the callback deletes that row so the media store drops the entry.
			MediaScannerConnection.scanFile(activity, 
					new String[] {filePath}, 
					null, 
					new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String path, Uri uri) {
				if(uri != null)
					activity.getContentResolver().delete(uri, null, null);
			}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public static void showMsg(Activity _activity, String msg)
	{
		// Uses the passed activity rather than the static one, and posts to the UI thread so it
		// can be called from background threads.
		final Activity activity = _activity;
		final String message = msg;
		
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();					
			}
			});
	}
	public static byte[] getAssetFile(String fname)
	{
		try{
			AssetManager assetManager = activity.getAssets();

			InputStream inputStream = assetManager.open(fname);
			// The buffer is sized from available() and filled with a single read; any failure,
			// such as a missing asset or unset activity, returns null.
			byte[] data = new byte[inputStream.available()];
			inputStream.read(data);
			inputStream.close();
			
			return data;
		}catch(Exception ex){
			ex.printStackTrace();
		}		
		return null;
	}
	/////////////////////////////////////////////////////////////////////////////
	public static String getStringRS(int rid)
	{
		// "App" is returned when activity is unset or the resource id cannot be resolved.
		String sResult = "App";
		try{
			sResult = activity.getString(rid);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return sResult;
	}
	public static String streamToString(InputStream stream)
	{
		String result = "";
				
		try{
			StringBuilder sb = new StringBuilder();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	        
	        String line = null;
	        // readLine strips line terminators, so each line gets "\n" back and non-empty output
	        // ends with one. result is assigned only after a full read, so an error yields "" and
	        // not partial text. Bytes are decoded with the platform default charset.
	        while ((line = reader.readLine()) != null) {
	            sb.append(line).append("\n");
	        }   
	        reader.close();
			result = sb.toString();		
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return result;
	}
	public static float px2Dp(float px) {
		float scale = 1.0f;
		try {
			final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
	        // scale is densityDpi divided by 160; at 480 dpi the scale is 3, so 300 px gives 100
	        // dp. If activity fails, the displayMetrics cached by init is used, and if that also
	        // fails, 1.0f itself is returned rather than px.
	        scale = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		} catch (Exception e) {
			e.printStackTrace();
			try{
				scale = (float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
			}catch(Exception ex){
				return 1.0f;
			}
		}
        return px / scale;
	}
	public static int dp2Px(float dp) {
		float pxFloat = dp;
		try {
			final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
	        // At 480 dpi, 10 dp becomes 30 px. The cast truncates toward zero, so 10.5 gives 10.
	        // If both lookups fail, dp itself is truncated and returned.
	        pxFloat = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			try{
				pxFloat = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, AppUtil.displayMetrics);	
			}catch(Exception ex){				
			}			
		}
        
        return (int) pxFloat;
	}
	public static void sleep(int ms)
	{
		try{Thread.sleep(ms);}catch(Exception ex){}
	}
	/////////////////////////////////////////////////////////////////////////
	public static synchronized void setAppConfig(String appConfig, boolean store)
	{
		Log.d("AppUtil","# setAppConfig cfg = " + appConfig);
		try{
			String cfg = appConfig;
	   		// Expects a dash-separated string. For "1-0-abc-1700", validApp becomes true, token 1
	   		// is parsed and discarded, redSign becomes "abc" and serverTime becomes 1700.
	   		String[] tokens = cfg.split("-");
	   			 		
	   		// With fewer than four tokens, the method returns and leaves all state unchanged.
	   		if(tokens == null || tokens.length < 4) return;

	   		{
		   		String text = "App cfg: ";
		   		for(int i = 0; i < tokens.length; i++)
		   			text += String.format("m%d = %s, ", i, tokens[i]);	   		
		   		Log.d("AppUtil",text);
	   		}
	   		
	   		// parseInt returns 0 on a malformed token, so anything other than exactly 1 marks the
	   		// app invalid.
	   		validApp = parseInt(tokens[0]) == 1;
	   		parseInt(tokens[1]);
	   		redSign = tokens[2];
	   		serverTime = parseLong(tokens[3]);
	   		
	   		// The config is persisted only after every field was assigned without an exception.
	   		// init passes false so the cached copy is not rewritten.
	   		if(store)
	   			PrefSave.setStr(configKey, cfg);
		}catch(Exception ex){
			ex.printStackTrace();	
		}		   		
	}
	////////////////////////////////////////////////////////////////////////
	private static Toast toast;
	public static void showToast(String message, final int length)
	{
		final String msg = message;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try{
					if(toast == null)
						toast = Toast.makeText(activity, msg, length);
					
					toast.setText(msg);
					toast.setDuration(length);
					
					// Skip if this toast is already shown
		    		View toast_layout = toast.getView();
		    		// While the toast is still visible, its text and duration are changed in place
		    		// and show is not called again.
		    		if(toast_layout != null && toast_layout.isShown() == true)
		    			return;

					toast.show();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}			
		});
	}
	/////////////////////////////////////////////////////////////////////////////////////
	public static float getXPos(float y, float x1, float y1, float x2, float y2)
	{
		// Solves the line through (x1,y1) and (x2,y2) for x at the given y. For (0,0)-(10,20) and
		// y=5, the result is 2.5. A horizontal line (y1==y2) divides by zero and yields Infinity
		// or NaN.
		return (y - y1) * (x2 - x1) / (y2 - y1) + x1;		
	}
	public static float getYPos(float x, float x1, float y1, float x2, float y2)
	{
		// The same interpolation solved for y. A vertical line (x1==x2) yields Infinity or NaN.
		return (x - x1) * (y2 - y1) / (x2 - x1) + y1;
	}
	public static void init(Activity a)
	{
		// Assigned first because setAppConfig logging, loadAppKeys and the metrics lookup all
		// depend on activity.
		activity = a;
		
		try
		{			
			// Preload already saved config
			{
				String cachedCfg = PrefSave.getStr(configKey);
				// Nothing is applied when PrefSave returns null.
				if(cachedCfg != null)
				{
					Log.d("AppUtil", "# Load last app config: " + cachedCfg);
					setAppConfig(cachedCfg, false);
				}
			}
			////////////////////////////////////////////////////////////////////////////
			
			loadAppKeys();		
			
			// These metrics are the fallback for px2Dp and dp2Px when activity resources cannot be
			// reached.
			displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
			
		}catch(Exception ex){ex.printStackTrace();}
		
	}
	public static void changeAppBrightness(Activity activity, float brightness ) { 
	} 
	public static boolean isWifiEnable()
	{
		boolean enabled = false;
		try{			
			final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final int state = wifiManager.getWifiState();
			// Only the fully enabled state counts, so a radio that is still turning on reports
			// false.
			if(state == WifiManager.WIFI_STATE_ENABLED)
				enabled = true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return enabled;
	}
	public static void enableWifi()
	{		
		try{
			// WIFI
			final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// The boolean result of setWifiEnabled is ignored, so a refused request goes
			// unnoticed.
			wifiManager.setWifiEnabled(true);  //false to disable
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void disableWifi()
	{		
		try{
			// WIFI
			final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);  //false to disable
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean hasInternet()
	{
		try{
			// Returns false when the service is missing, when there is no active network, or when
			// any exception occurs.
			ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(conn == null) return false;
			
			NetworkInfo networkInfo = conn.getActiveNetworkInfo();		
			if(networkInfo == null)
				return false;
			return networkInfo.isConnected();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return false;
	}
    public static String SHA256 (String text){
    	StringBuffer hexHash = new StringBuffer();
    	try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.reset();
			
			md.update(text.getBytes("UTF-8"));
			byte[] digest = md.digest();
			
	        for (int i = 0; i < digest.length; i++)	            
	        	hexHash.append(Integer.toString((digest[i] & 0xFF) + 0x100, 16).substring(1));
	        		        
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	catch(Exception ex){
    		ex.printStackTrace();
    	} 	
    	return hexHash.toString();
    }
	public static int parseInt(String v)
	{
		// The parse helpers return 0 on null or malformed input, so a parsed 0 cannot be told
		// apart from a failure.
		int r = 0;
		try{
			r = Integer.parseInt(v);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return r;
	}
	public static long parseLong(String v)
	{
		long r = 0;
		try{
			r = Long.parseLong(v);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return r;
	}
	public static float parseFloat(String v)
	{
		float r = 0;
		try{
			r = Float.parseFloat(v);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return r;
	}
	public static float clamp(float value, float minValue, float maxValue)
	{
		// The bounds are not checked against each other; if minValue exceeds maxValue, the first
		// test wins.
		if(value < minValue) return minValue;
		if(value > maxValue) return maxValue;
		
		return value;
	}
	public static int clamp(int value, int minValue, int maxValue)
	{
		if(value < minValue) return minValue;
		if(value > maxValue) return maxValue;
		
		return value;
	}
	public static float signOf(float x)
	{
		// Zero maps to 1, not 0.
		return x < 0? -1 : 1;
	}
	public static float spacing(float x0, float y0, float x1, float y1)
	{
	    double x = x1 - x0;
	    double y = y1 - y0;
	    return (float) Math.sqrt(x * x + y * y);
	}
	public static float spacing(MotionEvent event) 
	{
	    // Needs at least two active pointers; with only one, getX(1) throws.
	    double x = event.getX(0) - event.getX(1);
	    double y = event.getY(0) - event.getY(1);
	    return (float) Math.sqrt(x * x + y * y);
	}
	public static float distancing(float ax, float ay, float bx, float by, float cx, float cy)
	{
		float dx = cx - bx;
		float dy = cy - by;
		
		// Distance of point A from the line through B and C
		return (float) (Math.abs((by - ay) * dx - (bx - ax) * dy) / Math.sqrt(dx * dx + dy * dy));
	}
	public static float rotation(float x0, float y0, float x1, float y1)
	{
		// Returns degrees in (-180, 180] measured from the +x axis. Screen y grows downward, so
		// positive angles turn clockwise on screen.
		return (float)Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
	}
	public static float rotation(MotionEvent event) 
	{
	    // The angle points from pointer 1 toward pointer 0.
	    double delta_x = (event.getX(0) - event.getX(1));
	    double delta_y = (event.getY(0) - event.getY(1));
	    double radians = Math.atan2(delta_y, delta_x);
	    return (float)Math.toDegrees(radians);
	}
	
	public static void midPoint(PointF point, MotionEvent event) 
	{
		float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    // Averages the first two pointers and writes the result into the caller's PointF instead
	    // of returning a new one.
	    point.set(x / 2, y / 2);
	}
	
	public static int encodeInt(int value){
		// Rotates left by rotateBits and then XORs with xorKey. decodeInt undoes the XOR first and
		// then rotates right, so decodeInt(encodeInt(v)) == v.
		return (value << rotateBits | value >>> (32 - rotateBits)) ^ xorKey;
	}
	public static long encodeLong(long value){
		// The int xorKey is sign-extended to long, so the long pair round-trips the same way over
		// 64 bits.
		return (value << rotateBits | value >>> (64 - rotateBits)) ^ xorKey;
	}
	
	public static int decodeInt(int value){
		return (value ^ xorKey) << (32 - rotateBits) | (value ^ xorKey) >>> rotateBits;
	}
	public static long decodeLong(long value){
		return (value ^ xorKey) << (64 - rotateBits) | (value ^ xorKey) >>> rotateBits;
	}
	
	public static String encodeString(String v)
	{
		String result = "";
		try{
			// Uses form URL encoding, so spaces become "+". Failures return "".
			result = URLEncoder.encode(v, "UTF-8");
		}catch(Exception ex){
		}
		
		return result;
	}
	/**
	 * Shared by all four encode/decode methods; changing either value makes previously encoded
	 * numbers decode wrongly.
	 */
	public static int rotateBits = 9;
	public static int xorKey = -1128603680;
	
	public static void showLoading(Context context)
	{
		try{
			// A visible previous dialog is closed first, so only one loading dialog is tracked in
			// loadingDialog.
			if(loadingDialog != null && loadingDialog.isShowing() == true)
				loadingDialog.dismiss();
			
			LoadingView loadingView = new LoadingView(context);
			loadingView.startLoading();
			loadingDialog = new Dialog(context, StyleIds.styleResourceId);
    		loadingDialog.addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    		// The dialog cannot be cancelled by the user, so callers must pair this with
    		// hideLoading.
    		loadingDialog.setCancelable(false);
    		loadingDialog.show();
		}catch(Exception ex){ex.printStackTrace();}
		
	}
	public static void hideLoading()
	{
		try{
			if(loadingDialog != null)
				loadingDialog.dismiss();
			
			// Clearing the field lets hideLoading be called repeatedly, even when nothing is
			// showing.
			loadingDialog = null;
		}catch(Exception ex){ex.printStackTrace();}		
	}
	public static Dialog loadingDialog = null;
	///////////////////////////////////////////////////////////////////////
	public static String getMD5String(String input)
	{
        try {
			// Create MD5 Hash
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        // getBytes() uses the platform default charset, unlike SHA256, which uses UTF-8.
	        digest.update(input.getBytes());
	        byte messageDigest[] = digest.digest();
	         
	        // Create Hex String
	        BigInteger number = new BigInteger(1,messageDigest);
	        // Pads to 32 hex digits (16 bytes << 1) because BigInteger drops leading zeros. The
	        // catch block returns "DT-" plus the current millis instead of a hash.
	        return String.format("%0" + (messageDigest.length << 1) + "x", number);
		} catch (Exception e) {
			String msg = "DT-" + System.currentTimeMillis();
			return msg;
		}		
	}
	public static String tokenGenerator()
	{
		String token = "";
		String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		SecureRandom r = new SecureRandom();
		// Draws five characters from 36 symbols using SecureRandom.
		for(int i = 0; i < 5; i++)
			token += chars.charAt(r.nextInt(chars.length()));
		
		return token;
	}
	public static String keyGenerator(String blank, int keyIndex)
	{
		
		String key = AppUtil.getStringRS(StringIds.keyAlphabet);
		String variable = "";
		
		if(keyIndex == 1) variable = AppUtil.getStringRS(StringIds.keyVariant1);
		if(keyIndex == 2) variable = AppUtil.getStringRS(StringIds.keyVariant2);
		if(keyIndex == 3) variable = AppUtil.getStringRS(StringIds.keyVariant3);

		// For each character c of blank, the character of variable at indexOf(c) mod its length is
		// replaced everywhere by c. With alphabet "ABC", variant "xyz" and blank "B": 1 % 3 = 1,
		// so 'y' becomes 'B', giving "xBz"; keyIndex 2 then yields "BxBz". A c missing from the
		// alphabet gives index -1 and charAt throws. A keyIndex outside 1..3 leaves variable
		// empty, so % 0 throws.
		for(int i = 0; i < blank.length();i++)
    	{    		
    		char c = blank.charAt(i);
    		int index = key.indexOf(c) % variable.length();
    		
    		variable = variable.replace(variable.charAt(index), c);
    	}
    	// keyIndex 1 appends blank; 2 and 3 prepend it.
    	if(keyIndex == 1)
    		variable += blank;
    	if(keyIndex == 2) variable = blank + variable;
    	if(keyIndex == 3) variable = blank + variable;
    	
    	return variable;
	}
	public static String getUniqueCode(int userID, int fileID)
	{
		int randVal = new SecureRandom().nextInt(9999);
		// nextInt(9999) yields 0..9998. Values below 1000 get 1000 added, so 37 becomes 1037, and
		// the result always has four digits (1000..9998).
		while(randVal < 1000){
			if(randVal < 1000)
				randVal += 1000;
		}
		return String.valueOf(randVal);
	}
	public static void createFolder(String folderPath)
	{
		// Create a new folder
		File dir = new File(folderPath);
		 
		// if the directory does not exist, create it
		if(!dir.exists()){
		    // mkdirs also creates missing parents; its result is ignored.
		    dir.mkdirs();
		}
	}
	public static void createNoMedia(String folderPath)
	{
		try{
			// Create the folder if it does not exist
    		File mediadir = new File(folderPath);
    		if(!mediadir.exists())
    			mediadir.mkdirs();
    		
    		// An empty .nomedia marker makes the Android media scanner skip this folder.
    		File Nomediafile = new File(folderPath + "/.nomedia");
    		if(!Nomediafile.exists())
    			Nomediafile.createNewFile();
		}catch(Exception ex){ex.printStackTrace();}		
	}
	public static boolean deleteFolder(String folder) 
	{
		try{
			File file = new File(folder);
			if(file.isDirectory())
			{
				// Deletes depth-first so each directory is empty before its own delete. Failures
				// on children are ignored; only the top-level delete decides the result, and a
				// nonexistent path returns false.
				String [] list = file.list();
			  	for (int i=0; i<list.length;i++){  
				  	File tempFile = new File(file, list[i]);
				  	deleteFolder(tempFile.getPath());
			  	}   
			}
			if (!file.delete()) return false;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	public static void refreshGallery(final String path) 
	{
		activity.runOnUiThread(new Runnable(){
			public void run() {
				try{
					Context context = activity.getApplicationContext();
					File file = new File(path);
					// An existing file is broadcast for scanning. A missing file has its image
					// rows, matched by the DATA column, removed so the gallery no longer lists it.
					if (file.exists()) {
				            Intent sendIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				            sendIntent.setData(Uri.fromFile(file));
				            context.sendBroadcast(sendIntent);
				    }
					else{
						context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getPath()}); 
					}
				}catch(Exception ex){
					ex.printStackTrace();	
				}
			}
		});
	  }
	public static void showAlertDialog(Context context, String title, String description) {
		// The layout must provide all six view ids; a missing one makes findViewById return null
		// and throws, since nothing here catches it. Both visible buttons only dismiss, and the
		// other two are hidden.
		final Dialog dialog = new Dialog(context, StyleIds.styleResourceId);
    	dialog.setContentView(LayoutIds.alertDialogLayout);
    	
    	TextView viewNotification = (TextView)dialog.findViewById(ViewIds.titleText);
    	viewNotification.setText(title);
    	
    	TextView viewDescription = (TextView)dialog.findViewById(ViewIds.messageText);
    	viewDescription.setText(description);
    	    	
    	Button okButton = (Button)dialog.findViewById(ViewIds.dismissButton);
    	okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	
    	Button btnClose = (Button)dialog.findViewById(ViewIds.closeButton);
    	btnClose.setText("Close");
    	btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	
    	Button btnOK = (Button)dialog.findViewById(ViewIds.secondaryButton);
    	btnOK.setVisibility(View.GONE);
    	Button btnNO = (Button)dialog.findViewById(ViewIds.tertiaryButton);
    	btnNO.setVisibility(View.GONE);
    	
        dialog.show();
	}
	/** -----------------------------------------------------------
	 *  App keys
	 *------------------------------------------------------------*/
	public static JSONObject appKeys;
	public static void loadAppKeys()
	{
		try{
			// Reset first, so a failure partway leaves appKeys empty or partly filled rather than
			// null.
			appKeys = new JSONObject();
			
			String srcPath = "data/" + getStringRS(StringIds.appKeysFile);
			
			InputStream inputStream = (InputStream) activity.getResources().getAssets().open(srcPath);
    		byte[] buffer = new byte[inputStream.available()];
    		inputStream.read(buffer);
    		inputStream.close();
			
    		// The asset bytes are decoded with the platform default charset before the whole file
    		// is decrypted with the keyIndex 2 key.
    		String src = new String(buffer);
			
    		String akey = keyGenerator(getStringRS(StringIds.appKeysSeed), 2);
			String text = XXTEA.decryptString(src, akey);

			JSONObject jData = new JSONObject(text);			
			Iterator<?> keys = jData.keys();			
			while(keys.hasNext())
			{
				String key = keys.next().toString();
				String value = jData.getString(key);
				
				String dkey = keyGenerator(getStringRS(StringIds.appKeysSeed), 1);
				// Each value is decrypted a second time with the keyIndex 1 key before it is
				// stored under its original name.
				value = XXTEA.decryptString(value, dkey);
				
				appKeys.put(key, value);				
			}
			
		}catch(Exception ex){ex.printStackTrace();}
	}
	public static String getKeyValue(String key)
	{
		String text = null;
		try{
			
			// Before loadAppKeys runs, appKeys is null; the exception is caught and null is
			// returned, just as for an absent key.
			if(appKeys.has(key))
				text = appKeys.getString(key);
			
		}catch(Exception ex){ex.printStackTrace();}
		
		return text;
	}
	public static String getKeyValue(int keyID)
	{
		// The string resource text is used as the key name.
		return getKeyValue(getStringRS(keyID));
	}
}
