/*
 * Runs the app's start screen. onCreate sets up shared helpers and screen size, and only once
 * media permission is granted does initApp configure image loading, folders, resources, buttons,
 * facial model files and any incoming image intent. onResume does nothing until initApp has run,
 * which it detects by blinkAnimation being set. On the first resume after creation it handles
 * launch counting, update and rate prompts and promo popups, and on every resume it shows ads.
 * Leaving by a double back press schedules a reminder alarm, and the next initApp cancels it.
 */
package com.sytetra.android.BeMakeup;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppShare;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.LibNet;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.NewsFeed;
import com.sytetra.android.BeMakeup.libapi.NewsMgr;
import com.sytetra.android.BeMakeup.libapi.PrefSave;
import com.sytetra.android.BeMakeup.libapi.ResMgr;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

import java.io.File;
import java.util.List;
import java.util.Random;

public class AppMain  extends AppCompatActivity {
	/**
	 * Loads the native library when the class loads, before onCreate runs; if the library is
	 * missing, the class fails to load with UnsatisfiedLinkError.
	 */
	static
    { 
        System.loadLibrary ("BeMakeup"); 
    }
	
	/**
	 * Callers here branch on this flag for the reminder delay, the outdated dialog and the beta
	 * message.
	 */
	public static boolean isGold () {
		return goldEdition;
	}
	
	/**
	 * Starts as true; onCreate passes its negation to Log.init, and showNextPopup checks installed
	 * apps only while it is set.
	 */
	public static boolean 	goldEdition 	= true;
	
	static public DisplayImageOptions displayOptions;
	
	/**
	 * Set in onCreate and then used across this class as the Context for toasts, dialogs, intents
	 * and the alarm.
	 */
	static public AppMain 	appInstance 	= null;
	static public int 		screenWidth 	= 0;
	static public int 		screenHeight 	= 0;
	
	/**
	 * Read in onCreate from the preference BeautyImage_HighRes, defaulting to 0.
	 */
	static public int		highResMode		= 0;
	/**
	 * Filled in by initApp as the DCIM gallery-bucket folder with a trailing slash; it stays empty
	 * until media permission is granted.
	 */
	static public String	savePath		= "";
	
	public List 			pendingItems	= null;
	
	
	/**
	 * Routes the launch intent. With no action or no MIME type it returns at once. An image type
	 * with ACTION_VIEW or ACTION_EDIT goes to openExternalImage, and an image type with any other
	 * action is ignored. Any other type shows a toast and closes the activity. It runs at the end
	 * of initApp, so only after permission is granted.
	 */
	public void handleIncomingIntent (){
		try {
			Intent 	intent 	= getIntent();
			String 	action 	= intent.getAction();
			String 	type 	= intent.getType();
			if (action == null || type == null) {
				return;
			}
			
			if (type.startsWith("image/")) {
	    		
	    		if (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_EDIT)) {
	    			
	    			openExternalImage (intent);	    			
	    		}
	    		
	    	} else {
	    		Toast.makeText(appInstance, "Action is not supported!", Toast.LENGTH_LONG).show();
	    		finish();
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(appInstance, "Error occurred!", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**************************************************/
	/***************** PUSH NOTIFICATION **************/
	/**************************************************/
	public void cancelPushAlarm (){
		try {
        	// cancel() matches only an alarm with the same request code 12345 and an equal intent.
        	// Extras are ignored in that comparison, so this also clears the alarm set by
        	// scheduleReminder, which carries a message extra.
        	Intent pushIntent	= new Intent(appInstance, PushReceiver.class);
        	PendingIntent pushPendingIntent = PendingIntent.getBroadcast(appInstance, 12345, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        	
        	AlarmManager pushAlarm = (AlarmManager)appInstance.getSystemService(Context.ALARM_SERVICE);
        	pushAlarm.cancel(pushPendingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	//// Send message to Push Receiver after 2 days (30 seconds in beta)
	public void scheduleReminder (){
		// Gold builds wait 2*24*3600 = 172800 seconds; other builds wait 30 seconds.
		long delaySeconds = goldEdition ? (2*24*3600) : 30;		
        
		try {
			// Show reminder to user
			String[] messages = new String[]{AppUtil.getStringRS (StringIds.reminderMsg1), AppUtil.getStringRS (StringIds.reminderMsg2), AppUtil.getStringRS (StringIds.reminderMsg3), AppUtil.getStringRS (StringIds.reminderMsg4), AppUtil.getStringRS (StringIds.reminderMsg5)};
			// nextInt(5) yields an index from 0 to 4, picking one of the five reminder strings
			// uniformly.
			int index = new Random().nextInt(messages.length);
			String msg = messages [index];
			
        	Intent pushIntent	= new Intent(appInstance, PushReceiver.class);
        	pushIntent.putExtra("alarm_message", msg);
        	// Uses request code 12345 so that cancelPushAlarm finds this alarm.
        	// FLAG_UPDATE_CURRENT replaces the extra of an existing matching PendingIntent with
        	// the new message.
        	PendingIntent pushPendingIntent = PendingIntent.getBroadcast(appInstance, 12345, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        	
        	AlarmManager pushAlarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        	// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
        	// device. The delay is converted to milliseconds, so 30 s gives elapsedRealtime() +
        	// 30000. set() lets the system batch delivery, so the moment the alarm fires can
        	// drift.
        	pushAlarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySeconds*1000, pushPendingIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Time in milliseconds of the previous back press; 0 means no press yet.
	 */
	private long 			lastBackPressTime 		= 0;
	private ProgressDialog 	progressDialog 			= null;
	private Bitmap 			cachedBitmap 			= null;
	private Bitmap			tempBitmap				= null;
	private ImageView 		signView				= null;
	private Animation		blinkAnimation		 	= null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (LayoutIds.activityMain);	
		
		Log.d ("AppMain", "## onCreate... " + goldEdition);
		
		// Must be assigned before the helper setup below and before any toast or dialog that uses
		// appInstance.
		appInstance		= this;		
		Log.init (!goldEdition, this);
		
		// These resets make the next onResume count as the first one, because launchCount 0
		// selects runFirstLaunchActions there.
		forceUpdate 	= false;
		pendingItems	= null;	
		launchCount		= 0;
		
		// A failure in helper setup or screen measurement only shows a toast; the permission check
		// below still runs.
		try {
			PrefSave.getInstance();
            PrefSave.init (appInstance);
            AppUtil.getInstance();
            AppUtil.init (appInstance);
            LibNet.init ("bemakeup");
            AdsMgr.init (this);

			DisplayMetrics metrics = new DisplayMetrics ();
	    	getWindowManager().getDefaultDisplay().getMetrics (metrics);
	    	screenWidth 		= metrics.widthPixels;
	    	screenHeight 		= metrics.heightPixels;
	    	
	    	highResMode			= PrefSave.getInt ("BeautyImage_HighRes", 0);
		} catch (Exception e) {
			Toast.makeText(this, "Something wrong!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
		}
    	
		// check for runtime permission
		if (checkMediaPermission ()) {
			// Init App
			initApp ();
		}
	}


	/**
	 * Does nothing if no loading dialog has been created yet.
	 */
	public void dismissLoadingDialog (){
		if (loadingDialog != null)
			loadingDialog.dismiss ();
	}
	
	/**
	 * Closes any loading dialog that is showing and replaces it with a new cancelable one that
	 * holds only a spinner, so loadingDialog tracks a single visible dialog.
	 */
	public void showLoadingDialog (String text){
		try {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			
			loadingDialog = new Dialog (appInstance, StyleIds.styleResourceId);
			
			ProgressBar pBar = new ProgressBar (appInstance);			
			loadingDialog.addContentView (pBar, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));			
			
			loadingDialog.setCancelable (true);
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the latest loading dialog so that dismissLoadingDialog can close it from
	 * onPostExecute.
	 */
	private Dialog loadingDialog = null;
	
	/**
	 * Copies the facial detection model assets into the cache on a background thread while a
	 * spinner shows. frontalface.xml is written into cacheDir when it is missing or forceMode is
	 * true, venus_reg.clm is unzipped into cacheDir plus Venus/, and then
	 * NativeFunc.setCacheFolder receives cacheDir. Paths are joined by plain concatenation, so
	 * cacheDir must end in a slash.
	 */
	public void prepareFacialData (final String cacheDir, final boolean forceMode){
		Log.d ("AppMain", "## prepareFacialData... " + cacheDir);
		
		new AsyncTask <Void, Void, Boolean>(){			
			// With a cacheDir ending in cache/, this becomes cache/Venus/.
			final String facialFolder = cacheDir + "Venus/";
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingDialog ("Loading...");
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
			    	// Prepared facial detection models
					AppUtil.createFolder (facialFolder);	    	
					String srcPath = cacheDir + "frontalface.xml";    		
		    		
		    		// initApp passes forceMode true, so when called from there the model files are
		    		// rewritten every time.
		    		if (!new File (srcPath).exists() || forceMode) {
		    			Log.d ("AppMain", "- Preparing facial files: " + srcPath);	
	    				ResMgr.writeToFile ("facial_model/frontalface.xml", srcPath);
	    				ResMgr.unZipFiles ("facial_model/venus_reg.clm", facialFolder);
		    		}
		    		
		    		// Reached only if the copy did not throw; on an exception the task returns
		    		// false and skips this call.
		    		NativeFunc.setCacheFolder(cacheDir);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					
					return false;
				}				
			}
			
			@Override
		    protected void onPostExecute(Boolean result)  {
		        super.onPostExecute (result);		        
		        dismissLoadingDialog();
		        
		        // Clean
		        Log.d ("AppMain", "# Preparing all facial files DONE!");
				// Runs on the UI thread after doInBackground has finished, whether it succeeded or
				// failed. The result flag is not checked here.
				AppUtil.deleteFolder (facialFolder);
	   	    }	
		}.execute ();
	}	
	
	
	/**
	 * Returns true if camera permission is already held. Otherwise it requests the permission with
	 * code 2002 and returns false; onRequestPermissionsResult then opens CameraMain if the user
	 * grants it.
	 */
	private boolean checkCameraPermission (){
		if (ContextCompat.checkSelfPermission (this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions (this, new String[]{Manifest.permission.CAMERA}, 2002);
            return false;
        }
		return true;
    }

    private boolean checkMediaPermission (){    	
    	// Below Android 13 (TIRAMISU, API 33) the needed permission is WRITE_EXTERNAL_STORAGE;
    	// from 13 on it is READ_MEDIA_IMAGES.
    	String perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;
		if (ContextCompat.checkSelfPermission (this, perm) != PackageManager.PERMISSION_GRANTED) {
            // Code 2001 sends the answer to case 2001 below, which either runs initApp or closes
            // the activity.
            ActivityCompat.requestPermissions (this,new String[]{perm}, 2001);
            return false;
        }
		return true;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {    	    	
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        
        // Each request asks for one permission, so only grantResults[0] is read. If the request is
        // interrupted the array is empty, the index throws, and the catch swallows it, so nothing
        // further happens.
        switch (requestCode) {
            case 2001:
            	try {
            		// This is the second way into initApp, besides the direct call from onCreate
            		// when permission is already held.
            		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            			// Open main screen
            			initApp ();
            		} else {
            			// Without media access the activity closes.
            			Toast.makeText(appInstance, "You dont have any access to media. We can not choose the media photos!", Toast.LENGTH_LONG).show();
            			finish();
                    }
            	} catch (Exception e) {
                    e.printStackTrace();
                }            	            	
                break;
            case 2002:
            	try {
            		// A denial only shows a toast; the start screen stays open.
            		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            			// Open camera activity
        				Intent camIntt = new Intent (appInstance, CameraMain.class);            			
            			startActivity (camIntt);
            		} else {
            			Toast.makeText(appInstance, "You dont have any access to camera! We can not open the Camera!", Toast.LENGTH_LONG).show();            			
                    }
            	} catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
    
    
	/**
	 * Finishes startup once media permission is available, and the order of steps matters.
	 * SysHelper.init must run before createFolders and before galleryBucket is used to build
	 * savePath. blinkAnimation is assigned here, and onResume treats it as the sign that
	 * initialisation has finished.
	 */
	public void initApp (){
		/// For Universal Image Loader		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder (appInstance)
										.memoryCacheExtraOptions(170, 170)
										.diskCacheExtraOptions(256, 256, null)	    				
										.threadPoolSize (3)
										.denyCacheImageMultipleSizesInMemory()
										.diskCacheFileNameGenerator(new Md5FileNameGenerator ())
										.tasksProcessingOrder(QueueProcessingType.LIFO)
										.build();
		// Must come before any ImageLoader display call. The configuration above serves the newest
		// requests first (LIFO) on three threads, keeps one decoded size per image in memory, and
		// limits cached copies to 170x170 in memory and 256x256 on disk.
		ImageLoader.getInstance().init (config);

		// Shared options for display calls: images are cached in memory and on disk and decoded as
		// RGB_565, which uses two bytes per pixel instead of the four used by ARGB_8888.
		displayOptions 		= new DisplayImageOptions.Builder()
								.cacheInMemory(true)
								.cacheOnDisk(true)
								.bitmapConfig(Bitmap.Config.RGB_565)
								.build();

		String cacheDir;
		// The canonical path resolves symbolic links; if that lookup throws, the absolute path is
		// used instead.
		try {
			cacheDir = getCacheDir().getCanonicalPath();
		} catch (Exception e) {
			cacheDir = getCacheDir().getAbsolutePath();
		}
		
		// Adds a trailing slash because later paths, such as cacheDir plus files/, are built by
		// concatenation.
		if (!cacheDir.endsWith ("/"))
			cacheDir += "/";
		Log.d ("AppMain", "# cachePath = " + cacheDir);
		
		// Init data files
		SysHelper.init (appInstance, "com.sytetra.android.BeMakeup", cacheDir);
		String[] folders = {"files", "downloads", "items"};
		SysHelper.createFolders (folders);	
		// Builds the save folder as external storage/DCIM/galleryBucket/, which depends on
		// SysHelper.init having run above.
		savePath = Environment.getExternalStorageDirectory () + "/" + Environment.DIRECTORY_DCIM + "/" + SysHelper.galleryBucket + "/";
		AppUtil.createFolder (savePath);
		
		BitmapHelper.getInstance();
		BitmapHelper.init (appInstance);
		
		// Load resources
		ResMgr.loadHeader (this, RawIds.rawResourceId);
		
		// Load the layout
		setupButtons ();
		
		// Cancel alarm
		cancelPushAlarm ();

		// Load animation resources
		blinkAnimation = AnimationUtils.loadAnimation (appInstance, ThemeIds.blinkAnim);

		// Init Share mechanisms
		AppShare.getInstance(); 
		// Comes after cancelPushAlarm above, so a reminder scheduled by terminateApp is cleared
		// once the app starts again.
		AppShare.init();
				
		NewsMgr.getInstance();
		// NewsMgr reads its files from the files folder created by createFolders above.
		String fileDir =  cacheDir + "files/";
		NewsMgr.init (fileDir);			
		
		// AsyncTask.execute returns at once, so initApp carries on to handleIncomingIntent while
		// the model files are still being copied.
		prepareFacialData (cacheDir, true);
		
		// Handle input file
		handleIncomingIntent ();
		
		// Non-gold builds show a message that includes the cache path.
		if (!isGold()) {
			Log.showMsg("This is beta version! " + cacheDir);
		}
     }
    

    
    private ImageView previewView = null;
    
	/**
	 * Sets the two asset fonts on the title texts, looks up the sign and preview views, and wires
	 * the menu buttons. Camera and Edit check their permission first, so a missing permission
	 * starts a request instead of the activity. Gallery, More apps and Options open their
	 * activities directly with Mode set to Start.
	 */
	public void setupButtons (){		
		// font face
		try {
			TextView txtView = (TextView)findViewById (ViewIds.txtAppTitle);
			Typeface tf = Typeface.createFromAsset (getAssets(), "fonts/Wedding.ttf");
			txtView.setTypeface (tf);
			
			txtView = (TextView)findViewById (ViewIds.txtAppSubtitle);			
			tf = Typeface.createFromAsset (getAssets(), "fonts/AVniThufap3.ttf"); 
	        txtView.setTypeface (tf);		
		} catch (Exception e) {
			e.printStackTrace();
		}	
			
		signView = (ImageView)findViewById (ViewIds.imgRedSign);
		previewView	= (ImageView)findViewById (ViewIds.imgPreview);
		
		// options button
		ImageButton optionsBtn = (ImageButton)findViewById (ViewIds.btnOptions);
		optionsBtn.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View v) {	
				Intent studioIntt = new Intent (appInstance, AppOptions.class);
				studioIntt.putExtra ("Mode", "Start");
				startActivity (studioIntt);
			}
		});			
		
		/*********** Setup Menu ***********/		
		// - Camera
		View camButton = findViewById (ViewIds.btnCamera);
		camButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View view) {
		    	if (checkCameraPermission ()) {
					// Open camera activity
					Intent camIntt = new Intent (appInstance, CameraMain.class);            			
					startActivity (camIntt);
				}
			}
		});	
				
		//- Edit
		View editButton = findViewById (ViewIds.btnEdit);
		editButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View view) {	    		
		    	// A missing permission starts a 2001 request, and case 2001 runs initApp when it
		    	// is granted; the studio opens on a later tap.
		    	if (checkMediaPermission ()) {
			    	Intent studioIntt = new Intent (appInstance, MakeupStudio.class);
					// Mode INTERNAL is sent without data, unlike openExternalImage, which sends
					// EXTERNAL together with the image URI.
					studioIntt.putExtra ("Mode", "INTERNAL");
					startActivity (studioIntt);
				}
			}
		});	
		
		// - Gallery
		View gallButton = findViewById (ViewIds.btnGallery);
		gallButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View view) {
		    	Intent pickIntt = new Intent (appInstance, GalleryPhotos.class);
		    	pickIntt.putExtra ("Mode", "Start");		    	
		    	startActivity (pickIntt);
			}
		});	
		// - More apps...
		View moreButton = findViewById (ViewIds.btnMoreApps);
		moreButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View view) {
		    	Intent pickIntt = new Intent (appInstance, AppMore.class);
		    	pickIntt.putExtra ("Mode", "Start");		    	
		    	startActivity (pickIntt);
			}
		});	
	}
    
	/**
	 * Passes a viewed or edited image to MakeupStudio with Mode EXTERNAL and the URI as intent
	 * data. A null URI does nothing; a failure to start the activity shows a toast and closes this
	 * activity.
	 */
	public void openExternalImage (Intent intent ){
		try { 			    	
            Uri data = intent.getData();    		    
    		if (data != null) {
    			Intent studioIntt = new Intent (appInstance, MakeupStudio.class);
				studioIntt.putExtra ("Mode", "EXTERNAL");
				studioIntt.setData (data);
				startActivity (studioIntt);		    			
    		}
		} catch (Exception e) {
			Toast.makeText(appInstance, "Error occurred!", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	
	
	/**
	 * Places the red sign image at the top-right corner of the given view and stores that view as
	 * its tag. The badge is dp2Px(18) square and is positioned from the view's screen coordinates.
	 * A view that has not been laid out yet (width 0) is skipped.
	 */
	public void showRedSign (View view) {
    	try {
	    	int imgHeight = 18;
	    	int imgWidth = 18;
	    	
	    	imgHeight = AppUtil.dp2Px(18);
	    	imgWidth = AppUtil.dp2Px(18);
	    	
	    	// Setup the view position	    	
	    	if (view.getWidth() <= 0)
	    		return;
	    	
	    	int touchPos[] = new int[2];
	    	view.getLocationOnScreen(touchPos);
	    	
	    	// The left margin becomes x + width + size/3 - size. For example, with size 54, a view
	    	// at x=100 with width 200 gives 100+200+18-54 = 264, so the badge hangs 18 pixels past
	    	// the right edge.
	    	touchPos[0] += view.getWidth() + imgWidth / 3;
	    	touchPos[1] += 0;
	    	
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams (imgWidth, imgHeight);
	    	lp.addRule (RelativeLayout.ALIGN_PARENT_TOP);
	    	
	    	// The top margin is y - size/3, so with size 54 a view at y=500 gives 482.
	    	lp.setMargins (touchPos[0] - imgWidth, touchPos[1] - imgHeight / 3, 0, 0);
	    	
	    	signView.setLayoutParams (lp);	    		
	    	
	    	// Enable sign view
	    	signView.setVisibility (View.VISIBLE);
	    	signView.setTag (view);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Static, so any Context can show a notice. It fills in the title and content; the close
	 * button and the right button, labelled Close, both dismiss it; the left and privacy buttons
	 * are hidden. Nothing here catches exceptions, so a layout missing one of these views throws
	 * to the caller.
	 */
	public static void showAlertDialog (final Context appCtx, String title, String content) {
		final Dialog alrtDlg = new Dialog (appCtx, StyleIds.styleResourceId);
		alrtDlg.setContentView (LayoutIds.dialogNotice);
		
		TextView txtPopBody = (TextView)alrtDlg.findViewById (ViewIds.txtDlgTitle);		
		txtPopBody.setText (title);		
		txtPopBody = (TextView)alrtDlg.findViewById (ViewIds.txtDlgContent);
		txtPopBody.setText (content);				
		
		// Close button on the line right hand
		Button btnClose = (Button)alrtDlg.findViewById (ViewIds.btnDlgClose);;
		btnClose.setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
            	alrtDlg.dismiss ();                   
            }
        });		
		
		// The variable btLeft holds the right button here and is reused below for the left and
		// privacy buttons.
		Button btLeft = (Button)alrtDlg.findViewById (ViewIds.btnDlgRight);
		btLeft.setText ("Close");
		btLeft.setOnClickListener (new View.OnClickListener() {
            public void onClick(View v) {
            	alrtDlg.dismiss ();                   
            }
        });
		
		btLeft = (Button)alrtDlg.findViewById (ViewIds.btnDlgLeft);
		btLeft.setVisibility (View.GONE);
		btLeft = (Button)alrtDlg.findViewById (ViewIds.btnDlgPrivacy);
		btLeft.setVisibility (View.GONE);			
		alrtDlg.show();
	}
	
	/**
	 * Ends the whole process. The reminder alarm is scheduled first because the system holds it
	 * beyond process death. Then native data is released, the activity finishes, and the process
	 * is killed, so later lifecycle callbacks of this activity cannot be counted on.
	 */
	public void terminateApp (){
		try {
			// Schedule a reminder notification
			scheduleReminder ();
			
			// Release native data
			NativeFunc.exit ();	
			
			finish ();
			android.os.Process.killProcess (android.os.Process.myPid());
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Consumes every back press, and two presses less than 2000 ms apart exit through
	 * terminateApp. Presses at 10000 and 11500 ms differ by 1500, so the app exits. Presses at
	 * 10000 and 12500 differ by 2500, so only the toast shows.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long timeStamp = System.currentTimeMillis();
			
			if (lastBackPressTime > 0 && (timeStamp - lastBackPressTime) < 2000) {
				terminateApp ();
			} else {
				Toast.makeText (appInstance, "Press again to exit", Toast.LENGTH_SHORT).show ();				
			}			
			// Updated on every press, so the 2000 ms window is always measured from the latest
			// press.
			lastBackPressTime = timeStamp;
			
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
/**********************************************/
/***************** APP Update *****************/
/**********************************************/	
	public void runFirstLaunchActions(){
		// Runs on the first resume after creation. It counts total launches and consecutive
		// offline launches in preferences and records the install time once. After 20 consecutive
		// offline launches it shows the outdated dialog in gold builds. When online, every 15th
		// launch shows the rate dialog and every other 7th launch checks for a new version.
		Log.d ("AppMain", "## doActionFirstLaunch... ");
		
		// Count offline launches
		try {
			// With these limits, offline launches 1 to 19 are only counted. Offline launch 20
			// makes offlineCount 20 and showForceCount 1, and by offline launch 24 showForceCount
			// reaches 5, which sets forceUpdate. Any online launch resets both counters to 0.
			int maxOffline 	= 20;
			int maxForce 	= 5;
			
			int offlineCount 	= PrefSave.getInt ("App_Offline_Count", 0);			
			int showForceCount	= PrefSave.getInt ("App_ShowForce_Count", 0);			
			int totalLaunch 	= PrefSave.getInt ("App_Launch_Total", 0);			
			
			long curTime = System.currentTimeMillis ();			
			// The current time is the default, so if the value equals curTime below, no install
			// time had been stored yet.
			long install = PrefSave.getLong ("App_Install_Time", curTime);
			
			long offlineDays = (curTime - install) / 1000 / (24 * 3600);
			
			
			
			// When online, the offline streak is reported before it is reset; the second argument
			// is true only if no launch has been counted before.
			if (!AppUtil.hasInternet ()) {
				// Counting offline if no internet
				offlineCount++;
			} else {
				// Reset...								
								
				LibNet.logLaunchApp (offlineCount, (totalLaunch <= 0));				
				offlineCount = 0;
				showForceCount = 0;
			}
			
			// Save
			totalLaunch++;
			PrefSave.setInt ("App_Launch_Total", totalLaunch);
			PrefSave.setInt ("App_Offline_Count", offlineCount);
			
			// If offline more than maximum then count...
			if (offlineCount >= maxOffline && !AppUtil.hasInternet ()) {
				showForceCount++;							
			}
			
			PrefSave.setInt ("App_ShowForce_Count", showForceCount);
			
			// first install, save install time
			if (install == curTime) {
				PrefSave.setLong ("App_Install_Time", curTime);
			}		
			
			//// APP UPDATE
			if (offlineCount >= maxOffline) {
				
				// Offline for too long: force the user to update
				if (showForceCount >= maxForce) {
					forceUpdate = true;
				}
				
				// Show dialog to user (Gold apps only)
				if (isGold()) {
					showOutdatedDialog ();
				}				
			} else {
				// For online case, we check if there is new version available
				if (AppUtil.hasInternet ()) {
					// 15 is checked first, so a launch divisible by both numbers, such as 105,
					// shows the rate dialog and skips the version check. Launches 7, 14 and 21
					// check for updates.
					if ((totalLaunch % 15) == 0) {						
						showRateDialog ();
					} else 	if ((totalLaunch % 7) == 0) {
						// Check for upgrade after some launches																
						checkNewVersion ();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the version query on a new thread to keep the network call off the UI thread. If the
	 * list has at least three entries, they are passed on the UI thread to showNewVersionDialog as
	 * message, URL and force flag. A null or shorter list shows nothing.
	 */
	public void checkNewVersion (){
		Log.d ("AppMain", "## doCheckNewVersion... ");
		new Thread () {
			public void run (){				
				final List list = LibNet.doCheckNewVersion();
				if (list != null && list.size()>=3) {			                	
	            	appInstance.runOnUiThread (new Runnable () {
						@Override
						public void run() {
					    	appInstance.showNewVersionDialog ((String)list.get(0), (String)list.get(1), (String)list.get(2));								
						}	            		
	            	});            	
				}
			}
		}.start ();
	}
	

	/**
	 * Number of onResume calls since onCreate reset it; 0 selects the first-launch path in
	 * onResume.
	 */
	public int launchCount 			= 0;
	/**
	 * Set by runFirstLaunchActions after repeated long offline streaks. When it is set,
	 * showOutdatedDialog uses the reconnect text and hides the Update button.
	 */
	public boolean forceUpdate	= false;
	
	
	// show dialog
    public void showOutdatedDialog (){    	

        // Builds a non-cancelable notice whose text and buttons depend on forceUpdate. When
        // forced, only Quit remains; otherwise Update is shown as well. Quit finishes the activity
        // without dismissing the dialog first.
        String content = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Please activate your Internet connection and try again!";
        
        if (!forceUpdate) {
        	content = "You have not update the app for a long time. Some features were out of date and may not work properly any more. Do you want to check for update now?";
        }
        
		final Dialog notiDialog = new Dialog (appInstance, StyleIds.styleResourceId);		
		notiDialog.setContentView (LayoutIds.dialogNotice);		
		notiDialog.setCancelable (false);
		((TextView)notiDialog.findViewById (ViewIds.txtDlgTitle)).setText (" Checking for Update");
		((TextView)notiDialog.findViewById (ViewIds.txtDlgContent)).setText (content);
		
		// Remove Quit
		((Button)notiDialog.findViewById (ViewIds.btnDlgClose)).setVisibility (View.GONE);
		
		if (!forceUpdate) {
			Button btRight = ((Button)notiDialog.findViewById (ViewIds.btnDlgRight));
			btRight.setText ("Update");
			btRight.setOnClickListener(new OnClickListener ()
	        {
	            public void onClick(View view)  {
	            	notiDialog.dismiss();
	            	String msg = "";
	                // Update only closes the dialog and shows a toast based on connectivity; it
	                // starts nothing else.
	                if (!AppUtil.hasInternet()) {	                  
	                    msg = "Not Internet connection";
	                    Toast.makeText (appInstance, msg, Toast.LENGTH_SHORT).show();
	                } else {
	                	msg = "Updated Successfully!";
	                	Toast.makeText (appInstance, msg, Toast.LENGTH_LONG).show();
	                }	                
	            }
	        });		
		} else {
			Button btRight = ((Button)notiDialog.findViewById (ViewIds.btnDlgRight));
			btRight.setVisibility (View.GONE);
		}
		
		// Setup button 		
		Button btLeft = (Button)notiDialog.findViewById (ViewIds.btnDlgLeft);
		btLeft.setText ("Quit");
		btLeft.setOnClickListener(new OnClickListener ()
        {
            public void onClick(View view)  {
            	finish ();
            }
        });
		btLeft = (Button)notiDialog.findViewById (ViewIds.btnDlgPrivacy);
		btLeft.setVisibility (View.GONE);	
		
		notiDialog.show();
	}
    
    // Rate
    public void showRateDialog (){
    	// Shows the rate prompt with the image blinking. It needs blinkAnimation from initApp,
    	// which the early return in onResume ensures. The right button opens this package's store
    	// page; the left button only closes the dialog.
    	final Dialog notiDialog = new Dialog (appInstance, StyleIds.styleResourceId);		
    	notiDialog.setContentView (LayoutIds.dialogRate);
    	
    	ImageView imgView = (ImageView)notiDialog.findViewById (ViewIds.imgRate);
	    imgView.startAnimation (blinkAnimation);
	    
	    // Setup button
		Button btLeft = (Button)notiDialog.findViewById (ViewIds.btnDlgLeft);
		btLeft.setOnClickListener(new OnClickListener ()
        {
            public void onClick(View view)  {
            	notiDialog.dismiss();
            }
        });
		Button btRight = (Button)notiDialog.findViewById (ViewIds.btnDlgRight);
		btRight.setOnClickListener(new OnClickListener ()
        {
            public void onClick(View view)  {
            	notiDialog.dismiss();
            	SysHelper.openMarketStore ("market://details?id=com.sytetra.android.BeMakeup");
            }
        });		
		notiDialog.show();		
    }
    
    public void showNewVersionDialog (String notiMsg, final String url, String forceStr){    	
		final Dialog notiDialog = new Dialog (this, StyleIds.styleResourceId);		
		notiDialog.setContentView (LayoutIds.dialogNotice);
		((TextView)notiDialog.findViewById (ViewIds.txtDlgTitle)).setText ("New version");
		((TextView)notiDialog.findViewById (ViewIds.txtDlgContent)).setText (notiMsg);
		
		// Setup button 		
		Button btClose = (Button)notiDialog.findViewById (ViewIds.btnDlgClose);
		btClose.setOnClickListener(new OnClickListener ()
        {
            public void onClick(View view)  {
            	notiDialog.dismiss();
            }
        });
		Button btRight = ((Button)notiDialog.findViewById (ViewIds.btnDlgRight));
		btRight.setText ("Update");
		btRight.setOnClickListener(new OnClickListener ()
        {
            public void onClick(View view)  {
            	if (url.startsWith ("http://") || url.startsWith ("https://")) {						    									
					SysHelper.openBrowser (url);
				} else {					    								
					String marketUrl = "market://details?id=com.sytetra.android.BeMakeup";
					if (url.startsWith ("market://")) {						
						marketUrl = url;
					}
					SysHelper.openMarketStore (marketUrl);
				}														
            	notiDialog.dismiss();
            }
        });
		Button btLeft = (Button)notiDialog.findViewById (ViewIds.btnDlgLeft);
		Button btPrivacy = (Button)notiDialog.findViewById (ViewIds.btnDlgPrivacy);	
		btPrivacy.setVisibility (View.GONE);
		
		if (forceStr.equals ("1")) {	
			// Disable close button
			btClose.setVisibility (View.GONE);
			
			btLeft.setText ("Quit");
			btLeft.setOnClickListener(new OnClickListener ()
	        {
	            public void onClick(View view)  {
	            	finish ();
	            }
	        });
		} else {
			btLeft.setText ("Later");
			btLeft.setOnClickListener(new OnClickListener ()
	        {
	            public void onClick(View view)  {
	            	notiDialog.dismiss();
	            }
	        });
		}
		
		notiDialog.show();
	}
    
    //// FOR PROMOTE NEW APP
    public void showPromoApp (final Bitmap bmp, final String packageStr){
    	// Shows the promo bitmap in a dialog sized to fit the screen minus margins. Tapping the
    	// image opens the store page for packageStr. Closing the dialog or tapping the image
    	// recycles the bitmap.
    	Log.d ("AppMain", "## showXPromoApp ... ");
    	try {
    		final Dialog promoDialog = new Dialog (this, StyleIds.styleResourceId);
    		ViewGroup relaLay = (ViewGroup)((LayoutInflater)getSystemService (Context.LAYOUT_INFLATER_SERVICE)).inflate (LayoutIds.dialogPromo, null);
    		
    		// If dp2Px(40) returns 120 and dp2Px(100) returns 300, a 1080x1920 screen gives a
    		// 960x1620 box.
    		int imgWidth = screenWidth - AppUtil.dp2Px (40);
    		int imgHeight = screenHeight - AppUtil.dp2Px (100);
    		
    		// Fits the bitmap by height first, keeping its aspect ratio. A 800x1200 bitmap in a
    		// 960x1620 box gets scale 1.35 and width 1080, which is too wide, so the scale becomes
    		// 1.2 and the box 960x1440. A 600x1200 bitmap gets width 810, so the box becomes
    		// 810x1620.
    		float fScale = (float)imgHeight / (float)bmp.getHeight();
    		int adjWidth = (int)(bmp.getWidth() * fScale);
    		if (adjWidth > imgWidth) {
    			fScale = (float)imgWidth / (float)bmp.getWidth();
        		imgHeight = (int)(bmp.getHeight() * fScale);
        	} else {
        		imgWidth = adjWidth;
        	}
    		 
    		
    		promoDialog.addContentView (relaLay, new ViewGroup.LayoutParams (imgWidth, imgHeight));
    		
    		Button btClose = (Button)promoDialog.findViewById (ViewIds.btnDlgClose);
    		btClose.setOnClickListener (new android.view.View.OnClickListener () {
    			@Override
    			public void onClick (View v) {
    				promoDialog.dismiss();
    				// Once recycled, the bitmap cannot be drawn again; showNextPopup decodes a
    				// fresh one for each popup.
    				bmp.recycle();
    			}
    		});
    		
    		ImageView imgView = (ImageView)promoDialog.findViewById (ViewIds.imgPromo);
    		imgView.setImageBitmap (bmp);
    		imgView.setOnClickListener (new android.view.View.OnClickListener () {
    		    @Override
    		    public void onClick (View view){
    		    	promoDialog.dismiss();
    		    	bmp.recycle();
    		    	SysHelper.openMarketStore ("market://details?id=" + packageStr);
    		    }
    		});
    		promoDialog.show ();
    	} catch (Exception e) {
			e.printStackTrace();
		}    	
    }

	/**
	 * Returns early until initApp has set blinkAnimation. On the first resume, launchCount 0 runs
	 * runFirstLaunchActions and, when online, showNextPopup(true) and a news config fetch. Later
	 * resumes call showNextPopup(false) when online. Every resume that gets past the check
	 * requests ads and then increments launchCount.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d ("AppMain", "### onResume().....");
		
		try {
			if (blinkAnimation == null)	// initApp waits for the media permission
				return;
			if (launchCount == 0) {
				runFirstLaunchActions ();
				
				if (AppUtil.hasInternet()) {
					showNextPopup (true);
					NewsMgr.doGetNewsConfig (0);
				}
			} else {
				// Show popup to user
				if (AppUtil.hasInternet()) {
					showNextPopup (false);
				}
			}
			
			AdsMgr.showAdsBanner (this, (ViewGroup)AppMain.appInstance.findViewById (ViewIds.layoutAdBanner));				
			AdsMgr.showAdmobNativeAd (this, (ViewGroup)AppMain.appInstance.findViewById (ViewIds.layoutAdNative));
			AdsMgr.showAdsInsters ();			
			
			launchCount++;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
    
	/**
	 * Gets the next popup feed from NewsMgr; gold builds skip it if its package is already
	 * installed. The feed's image file is decoded and, if that works, handed to showPromoApp,
	 * which recycles the bitmap when the popup closes.
	 */
	private void showNextPopup (boolean checkTime){
		try {
			NewsFeed feed = NewsMgr.getNextPopups(checkTime);
			if (feed != null) {
				Log.showMsg ("Show PopUp: " + feed.title + ". Rate: " + feed.rate);
				
				if (goldEdition && SysHelper.isAppInstalled (feed.packageName)) {
					// Skip this image because user alrealdy install the app
					Log.d ("AppMain", "App installed! Skipped...");
					return;
				}
				
				Bitmap bmp = BitmapHelper.decodeBitmapFromFile (feed.imagePath, 1);
				if (bmp != null) {
					showPromoApp (bmp, feed.packageName);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
