/*
 * Shows a photo taken from the starting Intent, lets the user flip it, rotate it and pick a crop
 * mode on a PhotoEditView, then writes the chosen region as a PNG and returns its path to the
 * caller. onCreate sets the static instance and the output path, builds the views in initViews and
 * only then starts loadNewPhoto, because the loaded bitmap is handed straight to cropView. Loading
 * and saving each run on an AsyncTask that shows the loading indicator in onPreExecute and hides
 * it in onPostExecute on the main thread. currentBitmap is shared by the load task, the flip and
 * rotate buttons and the crop button, and it stays null until loading succeeds. After a save,
 * success or failure, the activity finishes.
 */
package com.sytetra.android.BeMakeup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.SysHelper;
import com.sytetra.android.BeMakeup.libapi.UriToUrl;

//====================================================
//	class ImageCrop
//====================================================
public class ImageCrop extends AppCompatActivity
{
	/**
	 * Set in onCreate to the newest instance; used as the Context for cropView, the Toasts, the
	 * loading indicator and UriToUrl.
	 */
	public static ImageCrop instance = null;
	/**
	 * The working photo: set by the load task, replaced by the rotate buttons (the old one is
	 * recycled), flipped by the flip buttons and passed to saveCroppedBitmap by the crop button.
	 */
	private Bitmap currentBitmap = null;
	private PhotoEditView cropView = null;
	/**
	 * One fixed file under SysHelper.folderPath, so each save overwrites the last one; its path
	 * goes back to the caller under "CropPath".
	 */
	private String outputPath = null;
	private ProgressDialog progressDialog = null;
	
	//---------------------------------------------
	// save cropped image
	//
	public void saveCroppedBitmap(final Bitmap bitmap, final Rect cropRect)
	{
		Log.d("ImageCrop", "# doSaveCropBitmap...");
		
		// Writing the PNG happens in doInBackground; the result is handled on the main thread
		// through onPostExecute, which calls finishSave.
		new AsyncTask<Void, Void, Boolean>()
		{
			String tag = "";
			
			
			@Override
			protected Boolean doInBackground(Void... voids)
			{
				boolean retVal = true;
				
				try
				{
					Bitmap saveBitmap;
					// A null rect saves the whole bitmap unchanged, without making a copy.
					if(cropRect == null)
					{
						saveBitmap = bitmap;
					}
					else
					{
						saveBitmap = cropBitmap(bitmap, cropRect);
					}
					// An exception from cropping or from writing is caught below and turns the
					// result into false.
					BitmapHelper.saveBitmapPNG(saveBitmap, outputPath);
					// Only the cropped copy made here is recycled; with a null rect saveBitmap is
					// the caller's bitmap, which is left alone.
					if(cropRect != null)
						saveBitmap.recycle();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					retVal = false;
				}
				return retVal;
			}
			
			
			// On success the caller gets RESULT_OK and the "CropPath" extra; on failure only a
			// Toast is shown and no result is set. Either way the activity then finishes.
			protected void finishSave(Boolean success)
			{
				super.onPostExecute(success);
				hideLoading();
				if(success)
				{
					Intent resultIntent = new Intent();
					resultIntent.putExtra("CropPath", outputPath);
					setResult(Activity.RESULT_OK, resultIntent);
				}
				else
				{
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
				}
				finish();
			}
			
			
			@Override
			protected void onPostExecute(Boolean success)
			{
				finishSave(success);
			}
			
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				showLoading("Loading...  ");
			}
			
			
			
		}.execute();
		
	} // end of method saveCroppedBitmap...
	//-----------------------------------------
	// crop a bitmap by rect
	//
	public Bitmap cropBitmap(Bitmap srcBitmap, Rect rect)
	{
		// Makes a new w×h bitmap in the source's config and draws the rect's part of the source
		// onto it at 1:1. Example: rect (100, 50, 400, 250) gives a 300×200 copy of that area. Any
		// exception, such as createBitmap rejecting a zero width or height, is caught and null is
		// returned.
		int		w, h;
		Bitmap	bitmapResu = null;
		
		try
		{
			w = rect.width();
			h = rect.height();
			bitmapResu = Bitmap.createBitmap(w, h, srcBitmap.getConfig());
			
			Canvas canvas = new Canvas(bitmapResu);
			canvas.drawBitmap(srcBitmap, rect, new Rect(0, 0, w, h), null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bitmapResu;
		
	} // end of method cropBitmap...
	//---------------------------------------
	//
	public void hideLoading()
	{
		AppUtil.hideLoading();
	}
	//-------------------------------------------
	//	init views, add listeners...
	//
	public void initViews()
	{
		// The crop view is built in code, not in the layout, and fills its container; it must
		// exist before the mode buttons below use it.
		cropView = new PhotoEditView(instance);
		ViewGroup viewGroup = (ViewGroup)findViewById(ViewIds.cropViewContainer);
		RelativeLayout.LayoutParams   params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		viewGroup.addView(cropView, params);
		
		ViewGroup tbButtonBack = (ViewGroup)findViewById(ViewIds.backButtonGroup);
		tbButtonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();  // back to previous activity
			}
			
		});
		//----------------------------------------------
		// buttons for crop mode
		//
		final Button  button_cropMode1 = (Button)findViewById(ViewIds.cropMode1Button);
		button_cropMode1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Button preButton = (Button)cropView.getTag();  // get previous selected button
				if(preButton != null)
				{
					preButton.setBackgroundResource(ResourceIds.buttonBgNormal);   // update icon
				}
				button_cropMode1.setBackgroundResource(ResourceIds.buttonBgSelected);     // update icon
				cropView.setTag(button_cropMode1);
				cropView.setCropMode(1);
			}
			
		});
		// Mode 1 is selected at start-up, with the tag set, so the first click on another mode
		// button removes this highlight.
		button_cropMode1.setBackgroundResource(ResourceIds.buttonBgSelected);
		cropView.setTag(button_cropMode1);
		cropView.setCropMode(1);
		
		Button  button_cropMode2 = (Button)findViewById(ViewIds.cropMode2Button);
		button_cropMode2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Button preButton = (Button)cropView.getTag();
				if(preButton != null)
				{
					preButton.setBackgroundResource(ResourceIds.buttonBgNormal);   // update icon of previous-button
				}
				button_cropMode2.setBackgroundResource(ResourceIds.buttonBgSelected);         // set active icon
				cropView.setTag(button_cropMode2);
				cropView.setCropMode(2);
			}
			
		});
		//..........................
		Button  button_cropMode3 = (Button)findViewById(ViewIds.cropMode3Button);
		button_cropMode3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Button preButton = (Button)cropView.getTag();
				if(preButton != null)
				{
					preButton.setBackgroundResource(ResourceIds.buttonBgNormal);   // update icon of previous-button
				}
				button_cropMode3.setBackgroundResource(ResourceIds.buttonBgSelected);         // set active icon
				cropView.setTag(button_cropMode3);
				cropView.setCropMode(3);
			}
			
		});
		//..........................
		Button  button_cropMode4 = (Button)findViewById(ViewIds.cropMode4Button);
		button_cropMode4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Button preButton = (Button)cropView.getTag();
				if(preButton != null)
				{
					preButton.setBackgroundResource(ResourceIds.buttonBgNormal);   // update icon of pre-button
				}
				button_cropMode4.setBackgroundResource(ResourceIds.buttonBgSelected);         // set active icon
				cropView.setTag(button_cropMode4);
				cropView.setCropMode(4);
			}
			
		});
		//...................................
		ImageButton flipHButton = (ImageButton)findViewById(ViewIds.flipHButton);
		flipHButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The flip's return value is not used; invalidate makes cropView redraw so the
				// flip shows on screen.
				BitmapHelper.flipH(currentBitmap);
				cropView.invalidate();
			}
			
		});
		//...................................
		ImageButton flipVButton = (ImageButton)findViewById(ViewIds.flipVButton);
		flipVButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				BitmapHelper.flipV(currentBitmap);
				cropView.invalidate();
			}
			
		});
		//...................................
		ImageButton rotateCWButton = (ImageButton)findViewById(ViewIds.rotateCwButton);
		rotateCWButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The old bitmap is recycled only after getRotate gives a new one, and the new one
				// is handed to cropView again; a null result leaves the photo as it was.
				Bitmap rotatedBitmap = BitmapHelper.getRotate(currentBitmap, 90f);
				if(rotatedBitmap != null)
				{
					if(currentBitmap != null)
						currentBitmap.recycle();
					currentBitmap = rotatedBitmap;
					cropView.setPhoto(currentBitmap);
				}
			}
			
		});
		//...................................
		ImageButton rotateCCWButton = (ImageButton)findViewById(ViewIds.rotateCcwButton);
		rotateCCWButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Same steps as the clockwise button, with the angle negated.
				Bitmap rotatedBitmap = BitmapHelper.getRotate(currentBitmap, -90f);
				if(rotatedBitmap != null)
				{
					if(currentBitmap != null)
						currentBitmap.recycle();
					currentBitmap = rotatedBitmap;
					cropView.setPhoto(currentBitmap);
				}
			}
			
		});
		//...................................
		final Button  cropButton = (Button)findViewById(ViewIds.cropButton);
		cropButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The rect is used by cropBitmap as the source area in bitmap pixels; a null rect
				// saves the whole image.
				Rect  cropRect = cropView.getCropRect();
				saveCroppedBitmap(currentBitmap, cropRect);
			}
			
		});
		
	}  // end of method initViews()...
	//--------------------------------------------------------
	//	load new photo, set into cropView...
	//
	public void loadNewPhoto(final Uri fileURI, final String imageFilePath)
	{
		Log.d("ImageCrop", "# loadNewPhoto  fileURI = " + fileURI);
		new AsyncTask<Void, Void, Bitmap>()
		{
			String  tag = "";
			
			
			@Override
			protected Bitmap doInBackground(Void... args)
			{
				Bitmap  retBitmap = null;
				
				try
				{
					// Default decode target of 1200×1500; when AppMain.highResMode is non-zero, 0
					// is passed for both instead.
					int reqWidth = 1200;
					int reqHeight = 1500;
					if(AppMain.highResMode != 0)
					{
						reqWidth = 0;
						reqHeight = 0;
					}
					// A URI takes precedence; the file path is used only when no URI was given.
					if(fileURI != null)
					{
						retBitmap = BitmapHelper.decodeBitmapFromURI(fileURI, reqWidth, reqHeight);
					}
					else
					{
						retBitmap = BitmapHelper.decodeBitmapFromFile(imageFilePath, reqWidth, reqHeight);
					}
					
					// adjust orientation
					String filePath = imageFilePath;
					if(filePath == null)
					{
						filePath = UriToUrl.get(instance, fileURI);
					}
					if(filePath != null)
					{
						retBitmap = BitmapHelper.modifyOrientation(retBitmap, filePath);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					retBitmap = null;
				}
				return retBitmap;
			}
			
			
			// Runs on the main thread. A null bitmap, from a failed decode or a caught exception,
			// shows an error and closes the activity.
			protected void onLoaded(Bitmap bitmap)
			{
				super.onPostExecute(bitmap);
				hideLoading();
				if(bitmap != null)
				{
					currentBitmap = bitmap;
					cropView.setPhoto(currentBitmap);
				}
				else
				{
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
					finish();
				}
			}
			
			
			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				onLoaded(bitmap);
			}
			
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				showLoading("Loading...  ");
			}
			
			
		}.execute();
		
	} // end of method loadNewPhoto()...
	//---------------------------------------------
	//	show loading indicator
	//
	public void showLoading(String msg)
	{
		// The indicator is tied to the current instance and is hidden again by hideLoading.
		AppUtil.showLoading(instance);
	}
	//-------------------------------------------
	//	override onCreate...
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// setContentView must come before initViews looks up its views, and instance must be set
		// before initViews builds PhotoEditView with it.
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityImageCrop);
		instance = this;
		outputPath = SysHelper.folderPath + "/imgcrp";
		initViews();
		//.......
		try
		{
			Intent  data = getIntent();
			final Bundle  args = data.getExtras();
			// Only the exact string "1" makes editToolGroup visible; any other value, or no value,
			// leaves it as the layout sets it.
			String editTool = (String)args.get("EditTool");
			if(editTool != null)
			{
				if(editTool.equals("1"))
				{
					ViewGroup buttonGroup = (ViewGroup)findViewById(ViewIds.editToolGroup);
					buttonGroup.setVisibility(View.VISIBLE);
				}
			}
			// The Intent's data URI wins over the "FilePath" extra. When neither is present,
			// nothing is loaded and cropView stays empty; a missing extras bundle makes args null
			// and ends up in the catch below.
			Uri imageUri = data.getData();
			if(imageUri != null)
			{
				loadNewPhoto(imageUri, null);
			}
			else
			{
				final String imageFilePath = (String)args.get("FilePath");
				if(imageFilePath != null)
				{
					loadNewPhoto(null, imageFilePath);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	} // end of method onCreate()...
	
	//------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("ImageCrop", "## onResume().....");
		// The banner and the interstitial are requested on every resume, not only the first.
		ViewGroup bannerLayout = (ViewGroup)findViewById(ViewIds.bannerLayout);
		AdsMgr.showAdsBanner(this, bannerLayout);
		AdsMgr.showAdsInsters();
		
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches the activity receives are passed to cropView first; the default handling then
		// decides the return value.
		cropView.handleTouch(event);
		return super.onTouchEvent(event);
	}
	
	
} // end of class ImageCrop...
