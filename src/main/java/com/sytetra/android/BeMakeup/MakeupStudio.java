/*
 * Runs a photo makeup editor inside one activity. A photo arrives through intent extras, an
 * external URI, or the picker and cropper; a background task decodes it, fixes its orientation and
 * hands it to native code, and facial landmarks are then detected and used to build the auto-looks
 * grid. Menu buttons call openEditor with a mode number, which switches the native core and the
 * MakeupView canvas into that mode and fills the item bar through one of the init*Bar tasks; those
 * tasks share itemList, rebuilding it in the background and rendering it with populateItemBar on
 * the UI thread. exitEditor commits or discards the edit and returns to the main menu, while
 * saveAndShare writes the composed photo to the gallery and then shows it, shares it or finishes.
 * initMainLayout creates the views, canvasView and listeners, and onCreate runs it before any
 * photo is loaded; the static instance serves as the Context for tasks and dialogs.
 */
package com.sytetra.android.BeMakeup;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppShare;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.ResMgr;
import com.sytetra.android.BeMakeup.libapi.SysHelper;
import com.sytetra.android.BeMakeup.libapi.UriToUrl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity that hosts the editor and implements PhotoEditorView.Editor; onCreate assigns the
 * static instance field, so code that reads it before the first onCreate sees null.
 */
public class MakeupStudio extends AppCompatActivity implements PhotoEditorView.Editor
{
	/**
	 * Assigned in onCreate; background tasks, toasts and the static showTipsDialog use it as their
	 * Context because anonymous classes and static code have no direct activity reference.
	 */
	public static MakeupStudio instance = null;

	/**
	 * One cell of the item bar or the looks grid: a file-based item keeps an icon bitmap and an
	 * asset path, while a color swatch keeps a null bitmap, the label "Color" and a parsed color
	 * value.
	 */
	static class MakeupItem
	{
		public Bitmap bitmap;
		public String label;
		public String assetPath;
		public int color;
		/**
		 * For bar items this is the position in the list; for looks the loader overwrites it with
		 * the number parsed from the first two characters of the file name, and populateItemGrid
		 * groups cells by it.
		 */
		public int index;
		/**
		 * Set only for looks past the tenth file while the share threshold is unmet; a locked cell
		 * gets a lock overlay, and its click opens the share dialog instead of loading the look.
		 */
		public boolean locked;
	}
	
	public ViewGroup canvasContainer;
	private ViewGroup tabContainer, tabLooks, tabFilters, tabStyles, extraPanel, headerPanel, itemBarContainer;
	private ViewGroup itemBar, autoLooksButton, categoryBar;
	private ViewGroup lipsPanel, blushPanel, eyebrowPanel, eyePanel, retouchPanel, effectPanel;
	private Button toggleButton,cancelButton;
	
	/**
	 * Vertical strength bar on channel 1: dragging calls setIntensity live and releasing commits
	 * the value through setPartIntensity.
	 */
	private VSeekBar strengthSeekBar;
	/**
	 * Horizontal fine bar on channel 2, wired the same way as the strength bar but ignoring
	 * progress changes that did not come from the user.
	 */
	private SeekBar fineSeekBar;
	private TextView titleText, subtitleText, valueText, hintText;
	private ImageButton brushButton,numberButton,eraserButton,blendButton;
	
	/**
	 * Created in initMainLayout; it holds the working photo bitmap that native calls read and
	 * write, so it must exist before any photo load or editor call.
	 */
	private MakeupView canvasView = null;
	/**
	 * Shared by the init*Bar tasks, populateItemBar and exitEditor. Each task recycles the old
	 * bitmaps and clears the list in doInBackground before refilling it, so only one bar's items
	 * are alive at a time.
	 */
	private List<MakeupItem> itemList = new ArrayList<MakeupItem>();
	
	/**
	 * While true, the first looks grid preselects cell 1 and applies look 1 "Natural"; it is
	 * cleared after that load, for non-gold users, and when a photo arrives with the "EXTERNAL"
	 * path marker.
	 */
	public static boolean autoLookPending = true;
	/**
	 * Stays null until initAutoLooksBar finishes; the auto-looks button treats null as "grid not
	 * built yet" and builds it instead of toggling visibility.
	 */
	private ViewGroup autoLooksPanel = null;
	/**
	 * Collects the lock overlay views created by populateItemGrid so that markShared can strip
	 * their backgrounds in one pass.
	 */
	private List<ImageView> overlayViews = new ArrayList<ImageView>();
	/**
	 * Created lazily at 200 dp square and reused by every save; savePhoto refills it and
	 * showSavedDialog displays it.
	 */
	private Bitmap previewBitmap = null;
	
	private boolean ready = true;
	/**
	 * Tab, icon and button tints: accent marks the active element, gray and white the idle ones,
	 * and the disabled color a tool button turned off by setButtonState.
	 */
	private final int accentColor = Color.rgb(241, 41, 115);
	private final int grayColor = Color.rgb(113, 113, 113);
	private final int whiteColor = Color.rgb(251, 251, 251);
	private final int disabledColor = Color.rgb(145, 145, 145);
	
	// preview landmarks related
	public static boolean showLandmarks = false;	
	/**
	 * 140 floats, read as 70 (x, y) pairs in a row. The native detector fills them; drawing code
	 * reads points 0 to 67 as face contour points and uses pairs 68 and 69 as the top-left and
	 * bottom-right corners of the face box.
	 */
	public float landmarks[] = new float[140];

	public ViewGroup sharePanel, mainMenu, editPanel;
	/**
	 * -1 means no editor is open. openEditor sets the mode, exitEditor resets it, and mode 26 is
	 * the one case where exitEditor skips NativeFunc.onEndEditor.
	 */
	public int currentMode = -1;
	/**
	 * Set when an editor is confirmed with Done or a sticker label changes, cleared after a
	 * successful save; the back button and the back key consult it to decide whether to ask about
	 * saving.
	 */
	private boolean dirty = false;
	/**
	 * These request codes are matched only by the onActivityResult override below; the two
	 * launchers deliver their results through their own callbacks.
	 */
	public final int REQUEST_PICK = 5001;
	public final int REQUEST_CROP = 5002;
	/**
	 * Counts saves in this session; because fileName is reused, every save after the first deletes
	 * the previous gallery entry of the same name before writing again.
	 */
	private int savedCount = 0;

	ActivityResultLauncher<Intent> pickLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// A picked image is stored in sourceUri so the crop callback can fall back to
					// it, then sent to the cropper; cancelling the picker closes the activity,
					// since there is no photo to edit.
					if (result.getResultCode() == RESULT_OK) {
						Intent data = result.getData();
						sourceUri = data.getData();
						launchCropper(sourceUri);
					} else {
						finish();
					}
				}
			});

	// cropping
	ActivityResultLauncher<Intent> cropLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					// A successful crop returns its output file path in the "CropPath" extra; any
					// other result loads the uncropped image from sourceUri instead.
					if (result.getResultCode() == RESULT_OK) {
						Intent data = result.getData();
						Bundle bundle = data.getExtras();
						String filePath = (String)bundle.get("CropPath");
						loadNewPhoto(filePath, null);
					} else {
						loadNewPhoto(null, sourceUri);
					}
				}
			});

	/**
	 * Null until the first save, which assigns a timestamp name; later saves and both share
	 * buttons reuse this same name.
	 */
	public String fileName = null;
	private Uri sourceUri = null;
	private boolean enabled = true;
	private String caption = "";


	// ----------------------------------------------------------------
	// dialogs section
	// ----------------------------------------------------------------
	public void showSaveChangeDialog()
	{
		// Builds the leave-with-changes prompt. Yes saves through saveAndShare(2), which finishes
		// after writing; the negative button clears canvas items and finishes without saving;
		// cancel and the neutral button only close the dialog and keep editing.
		final Dialog dialog = new Dialog(this, StyleIds.styleResourceId);
		dialog.setContentView(LayoutIds.dialogLayout);
		dialog.setCanceledOnTouchOutside(false);
		
		TextView dialogTitle = (TextView) dialog.findViewById(ViewIds.dialogTitle);
		dialogTitle.setText("Save change?");
		
		ImageView imageView = (ImageView) dialog.findViewById(ViewIds.dialogIcon);
		imageView.setImageResource(ResourceIds.saveDialogIcon);
		
		TextView dialogMessage = (TextView) dialog.findViewById(ViewIds.dialogMessage);
		dialogMessage.setText(" Do you want to save the changes? ");
		
		Button btnCancel = (Button) dialog.findViewById(ViewIds.dialogCancel);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		Button btnSave = (Button) dialog.findViewById(ViewIds.dialogPositive);
		btnSave.setText("Yes");
		btnSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				saveAndShare(2); // do save here
			}
		});
		
		Button btnDiscard = (Button) dialog.findViewById(ViewIds.dialogNegative);
		btnDiscard.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Canvas items are cleared before finish so nothing from this editing session
				// outlives the activity.
				canvasView.clearAll(); // make sure items cleaned
				dialog.dismiss();
				finish(); // do not save here
			}
		});
		
		Button btnGallery = (Button) dialog.findViewById(ViewIds.dialogNeutral);
		btnGallery.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss(); // back to edit mode
			}
		});
		dialog.show();
	}

	public void showErrorDialog(String message)
	{
		// Error dialog shown when landmark detection fails. It cannot be cancelled by touching
		// outside or by the back key, so the user must choose Re-Select (open the picker again) or
		// Home (finish); the cancel and neutral buttons are hidden.
		final Dialog dialog = new Dialog(this, StyleIds.styleResourceId);
		dialog.setContentView(LayoutIds.dialogLayout);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		String title = AppUtil.getStringRS(StringIds.errorTitle);
		TextView dialogTitle = (TextView) dialog.findViewById(ViewIds.dialogTitle);
		dialogTitle.setText(title);
		
		ImageView imageView = (ImageView) dialog.findViewById(ViewIds.dialogIcon);
		imageView.setImageResource(ResourceIds.errorDialogIcon); // error
		
		TextView dialogMessage = (TextView) dialog.findViewById(ViewIds.dialogMessage);
		dialogMessage.setText(message);
		
		Button btnCancel = (Button) dialog.findViewById(ViewIds.dialogCancel);
		btnCancel.setVisibility(View.GONE);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		Button btnReselect = (Button) dialog.findViewById(ViewIds.dialogPositive);
		btnReselect.setText("Re-Select");
		btnReselect.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				launchPicker(); // select new image
			}
		});
		
		Button btnHome = (Button) dialog.findViewById(ViewIds.dialogNegative);
		btnHome.setText("Home");
		btnHome.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				finish();
			}
		});
		
		Button btnGallery = (Button) dialog.findViewById(ViewIds.dialogNeutral);
		btnGallery.setVisibility(View.GONE);
		dialog.show();
	}

	/**
	 * Runs on the UI thread after saveAndShare(0). It fills the share panel's path and file labels
	 * and makes the panel visible, then shows a dialog with previewBitmap, which savePhoto
	 * rendered just before. Any exception is only printed.
	 */
	public void showSavedDialog()
	{
		try
		{	
			TextView txtSavedPath = (TextView) findViewById(ViewIds.savedPathText);
			TextView txtSavedFile = (TextView) findViewById(ViewIds.fileNameText);
			txtSavedPath.setText("Saved in: /DCIM/BeautyMakeup");
			txtSavedFile.setText("File: " + fileName);
			sharePanel.setVisibility(View.VISIBLE);

			final Dialog dialog = new Dialog(this, StyleIds.styleResourceId);
			dialog.setContentView(LayoutIds.resultLayout);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			
			ImageView imgPreview = (ImageView) dialog.findViewById(ViewIds.previewImage);
			imgPreview.setVisibility(View.VISIBLE);
			imgPreview.setImageBitmap(previewBitmap);
	
			TextView dialogMessage = (TextView) dialog.findViewById(ViewIds.dialogMessage);
			dialogMessage.setText(StringIds.savedMessage);
			
			final Button btnClose = (Button) dialog.findViewById(ViewIds.dialogOk);
			btnClose.setText(StringIds.savedButtonText);
			btnClose.setVisibility(View.VISIBLE);
			btnClose.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			
			// The dialog starts non-cancelable and becomes cancelable through the back key 2000 ms
			// later; the Handler posts to the thread that builds the dialog.
			Handler handler = new Handler();
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					dialog.setCancelable(true);
					btnClose.setVisibility(View.VISIBLE);
				}
			};
			handler.postDelayed(runnable, 2000);
			
			// native ad inside the dialog
			ViewGroup adGroup = (ViewGroup) dialog.findViewById(ViewIds.adContainer);
			// Places a native ad inside the dialog's ad container before the dialog is shown.
			AdsMgr.showAdmobNativeAd(instance, adGroup);
					
			dialog.show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Toggles only the vertical strength bar; the fine bar is shown and hidden elsewhere.
	 */
	public void setSeekBarVisible(boolean visible)
	{
		strengthSeekBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	
	/**
	 * Share-or-rate prompt used to unlock features. The rate button appears only when
	 * AppShare.isShow5Star is true; the icon opens the store page directly, without unlocking
	 * anything.
	 */
	protected void showShareAppDialog()
	{
		Log.d("MakeupStudio", "## showShareAppDialog ... ");
		final Dialog dialog = new Dialog(this, StyleIds.styleResourceId);
		dialog.setContentView(LayoutIds.shareAppLayout);
		
		ImageView imageView = (ImageView) dialog.findViewById(ViewIds.dialogIcon);
		imageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SysHelper.openMarketStore("market://details?id=com.example.photoapp");
			}
		});
		
		Button btnCancel = (Button) dialog.findViewById(ViewIds.dialogCancel);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});	

		Button btnRate = (Button) dialog.findViewById(ViewIds.rateButton);
		btnRate.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Rating requires a connection; with none the user gets a toast and the dialog
				// stays open.
				if (!AppUtil.hasInternet())
				{
					Toast.makeText(instance,"No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}
				// markShared runs before the store page opens, so lock overlays disappear even if
				// the user never completes a rating.
				markShared(); // unlock features
				SysHelper.openMarketStore("market://details?id=com.example.photoapp");
				dialog.dismiss();
			}
		});
		
		if (AppShare.isShow5Star())
			btnRate.setVisibility(View.VISIBLE);
		else 
			btnRate.setVisibility(View.GONE);

		Button btnShare = (Button) dialog.findViewById(ViewIds.extraButtonOne);
		btnShare.setVisibility(View.GONE);

		Button btnOK = (Button) dialog.findViewById(ViewIds.extraButtonTwo);
		btnOK.setVisibility(View.GONE);
		dialog.show();
	}

	
	// ----------------------------------------------------------------
	// operation
	// ----------------------------------------------------------------
	public void showClickAds()
	{
		// Click handlers across the activity call this before their own action.
		AdsMgr.showClickAdsInsters();
	}
	
	
	// do facial detection asynchronous
	public void detectFacialLandmarks(final Bitmap photo)
	{
		// Landmark detection in an AsyncTask. Canvas drawing is suspended during the run; the
		// native detector fills landmarks and returns the face count. A positive count builds the
		// looks grid, and zero or an exception leads to the error dialog.
		Log.d("MakeupStudio", "# doFacialDetection... ");
		new AsyncTask<Void, Void, Integer>()
		{
			String errorMessage = "Error occurred!";
			
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				// Drawing is turned off until onPostExecute, so the canvas does not redraw while
				// the native detector reads the photo.
				canvasView.setSkipDraw(true);
				AppUtil.showLoading(instance);
			}

			protected Integer doInBackground(Void... params)
			{
				try
				{
					// do face detection here, face landmark, etc.
					int numFaces = NativeFunc.facialDetect(landmarks, landmarks.length);
					// The array's length (140) is passed as its capacity; with no face, the
					// localized failure text replaces the default message for the error dialog.
					if (numFaces > 0)
						canvasView.setFaceLandmarks(landmarks);
					else
						errorMessage = AppUtil.getStringRS(StringIds.faceDetectFailed);
					return numFaces;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				// An exception yields 0, which onPostExecute handles like "no face", showing the
				// default "Error occurred!" text.
				return 0;
			}

			protected void onPostExecute(final Integer result)
			{
				super.onPostExecute(result);
				AppUtil.hideLoading();
				canvasView.setSkipDraw(false);
				if (result > 0)
				{
					// Success always builds the looks grid for category 0; the landmark overlay is
					// drawn onto the photo only when the static showLandmarks flag is set.
					initAutoLooksBar(0);
					if (showLandmarks)
					{
						drawFaceLandmarks(landmarks);
					}
				}
				else showErrorDialog(errorMessage);
			}

		}.execute();
	}

	// initialize AutoLooks by views from assets
	public void initAutoLooksBar(final int category)
	{
		// Builds the looks grid asynchronously: the UI is highlighted first, then the icons are
		// loaded and labelled in the background, and the grid is populated and the panel revealed
		// on the UI thread.
		Log.d("MakeupStudio", "# doInitAutoLooksBar... ");
		new AsyncTask<Void, Void, Boolean>()
		{
			List<MakeupItem> items = new ArrayList<MakeupItem>();

			protected void onPreExecute()
			{
				super.onPreExecute();
				
				ImageView imgIcon = (ImageView)findViewById(ViewIds.autoLooksIconId);
				TextView txtLabel = (TextView)findViewById(ViewIds.autoLooksLabelId);
				// Highlights the auto-looks button in the accent color, because this task also
				// runs when the button is pressed for the first time.
				imgIcon.setColorFilter(new LightingColorFilter(accentColor, 1));
				txtLabel.setTextColor(accentColor);
				
				AppUtil.showLoading(instance);
			}

			protected Boolean doInBackground(Void... params)
			{
				try
				{
					// Only category 0 lists a folder; any other category leaves the list empty, so
					// the grid would get no cells.
					List<String> list = new ArrayList<String>();
					// get files list from asset folder as icon
					if (category == 0)
						ResMgr.getFolderFiles("makeup_looks_ics", list);

					// create item list from files list as items
					for (int i = 0; i < list.size(); i++)
					{
						String filePath = list.get(i);
						
						MakeupItem item = new MakeupItem();
						item.index = i;
						item.assetPath = filePath;
						// Each icon is loaded with a divider of 1, and the first one is then
						// painted over with the face crop, so that cell shows the user's own face.
						item.bitmap = ResMgr.getBitmapPath(filePath, 1);
						
						// first item is captured face thumbnail
						if (category == 0 && i == 0)
						{
							drawFaceCrop(item.bitmap);
						}
		
						// compose item label
						int slashPos = filePath.lastIndexOf('/');
						// Label and number come from fixed positions after the last slash. For a
						// name such as "dir/12_Name.png", the two characters after the slash give
						// index 12, the text from the fourth character on gives "Name_" trimmed to
						// "Name.png", and removing the extension leaves "Name".
						String shortLabel = filePath.substring(slashPos + 4);
						int dotPos = shortLabel.lastIndexOf('.');
						if (dotPos > 0)
							shortLabel = shortLabel.substring(0, dotPos); // remove extension
						
						item.label = shortLabel;
						item.index = AppUtil.parseInt(filePath.substring(slashPos + 1, slashPos + 3));
						item.locked = false;
						
						// Files from the eleventh on (i of 10 or more) are marked locked while
						// AppShare.isFeaLock reports the share threshold as unmet.
						if (category == 0 && i > 9) // looks
						{
							if (AppShare.isFeaLock(AppShare.shareThreshold))
								item.locked = true;
						}
					
						items.add(item);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				// Always reports true; a failure part-way leaves only the items built so far,
				// which still reach the grid.
				return true;
			}// doInBackground

			protected void onPostExecute(final Boolean result)
			{
				super.onPostExecute(result);
				AppUtil.hideLoading();
				// For non-gold users the pending flag is dropped here, so they get cell 0
				// preselected and no automatic "Natural" look.
				if (!AppMain.isGold())
					autoLookPending = false;
				// Cell 1 is preselected when the automatic look will be applied, so the
				// highlighted cell matches the look loaded just below.
				int sel = autoLookPending ? 1 : 0;
				populateItemGrid(category, items, sel);
				if (category == 0)
				{
					autoLooksPanel = (ViewGroup)findViewById(ViewIds.autoLooksPanelId);
					if (autoLookPending == true)
					{
						canvasView.loadLook(1, "Natural");
						autoLookPending = false;
					}
					// The button's tag holding the panel marks it as open; the looks tab reads
					// this tag to decide whether to restore the panel on return.
					autoLooksButton.setTag(autoLooksPanel);
					autoLooksPanel.setVisibility(View.VISIBLE);
					AnimLib.fadeIn(autoLooksPanel, 1200);
				}
				mainMenu.invalidate();
			}

		}.execute();
	}
	

	// initialize blusher items
	public void initBlushBar(final int category, final int subCategory)
	{
		// Rebuilds the blusher item bar: sub-category 1 loads icon files and sub-category 2 builds
		// color swatches. The UI part clears the bar, restores the strength value and turns the
		// item overlay off.
		Log.d("MakeupStudio", "# doInitEtBarBlush... ");
		new AsyncTask<Void, Void, Boolean>()
		{
			protected void onPreExecute()
			{
				super.onPreExecute();
				AppUtil.showLoading(instance);
				// Old cells are removed on the UI thread before doInBackground recycles their
				// bitmaps, so no visible view keeps a recycled bitmap.
				itemBar.removeAllViews();
			}

			protected Boolean doInBackground(Void... params)
			{
				try
				{
					// clear first
					for (int i = 0; i < itemList.size(); i++)
					{
						MakeupItem item = itemList.get(i);
						if (item.bitmap != null)
							item.bitmap.recycle();
						item.bitmap = null;
					}
					itemList.clear();
					// The default divider of 4 is replaced by 1 for the icon folder branch, and
					// each file's divider is passed as the second argument to getBitmapPath.
					int divider = 4;
					List<String> list = new ArrayList<String>();
					// get files list from asset folder as icon
					if (subCategory == 2) // must handle first
					{
						// Swatches carry a null bitmap and the label "Color"; populateItemBar uses
						// that label to draw a tinted blusher icon instead of an image.
						for (int i = 0; i < Helpers.blushColors.length; i++)
						{
							MakeupItem item = new MakeupItem();
							item.index = i;
							item.label = "Color";
							item.color = Color.parseColor(Helpers.blushColors[i]);
							item.bitmap = null;
							itemList.add(item);
						}
					}
					else if (subCategory == 1)
					{
						ResMgr.getFolderFiles("makeup_blusher_ics", list);
						divider = 1;
					}
					// create item list from files list as items
					for (int i = 0; i < list.size(); i++)
					{
						String filePath = list.get(i);
						
						MakeupItem item = new MakeupItem();
						item.index = i;
						item.bitmap = ResMgr.getBitmapPath(filePath, divider);
						
						// compose item label
						String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
						int dotPos = fileName.lastIndexOf('.');
						if (dotPos > 0)
							item.label = fileName.substring(0, dotPos); // remove extension
						else item.label = fileName;
						
						// Icons come from the "_ics" folder, but the applied asset is the file of
						// the same name in "makeup_blusher/", so both folders must hold matching
						// file names.
						item.assetPath = "makeup_blusher/" + fileName;
						itemList.add(item);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return true;
			}// doInBackground

			protected void onPostExecute(final Boolean result)
			{
				super.onPostExecute(result);
				AppUtil.hideLoading();
				// The canvas returns a Point for this sub-category: x goes to the strength bar and
				// y becomes the preselected cell in the item bar.
				Point intensity = canvasView.getItemPoint(subCategory);
				// An empty list, which happens for any sub-category other than 1 or 2, hides the
				// whole bar container rather than showing an empty strip.
				if (itemList.size() > 0)
				{
					populateItemBar(category, intensity.y);
					itemBarContainer.setVisibility(View.VISIBLE);
				}
				else itemBarContainer.setVisibility(View.GONE);
				updateSeekBar(intensity.x);
				// Each rebuild turns the item overlay off and resets the toggle button to "OFF",
				// keeping the button and the canvas in agreement.
				canvasView.setItemVisible(false);
				toggleButton.setBackgroundResource(ResourceIds.buttonOff);
				toggleButton.setTag("OFF");
				toggleButton.setVisibility(View.VISIBLE);
			}

		}.execute();
	}
	

	// initialize eyebrow items
	public void initEyebrowBar(final int category, final int subCategory)
	{
		// Rebuilds the eyebrow bar: sub-category 1 loads icon files, 2 builds swatches from
		// Helpers.hairColors, and 3 loads nothing, which hides both the bar and the toggle.
		Log.d("MakeupStudio", "# doInitEtBarEbrow... ");
		new AsyncTask<Void, Void, Boolean>()
		{
			protected void onPreExecute()
			{
				super.onPreExecute();
				AppUtil.showLoading(instance);
				itemBar.removeAllViews();
			}

			protected Boolean doInBackground(Void... params)
			{
				try
				{
					// clear first
					for (int i = 0; i < itemList.size(); i++)
					{
						MakeupItem item = itemList.get(i);
						if (item.bitmap != null)
							item.bitmap.recycle();
						item.bitmap = null;
					}
					itemList.clear();
					List<String> list = new ArrayList<String>();
					// get files list from asset folder as icon
					if (subCategory == 1)
						ResMgr.getFolderFiles("makeup_eyebrow_ics", list);
					else if (subCategory == 2)
					{
						// Swatches keep a null bitmap and the label "Color"; mode 3 in
						// populateItemBar draws them as tinted eyebrow icons.
						for (int i = 0; i < Helpers.hairColors.length; i++)
						{
							MakeupItem item = new MakeupItem();
							item.index = i;
							item.label = "Color";
							item.color = Color.parseColor(Helpers.hairColors[i]);
							item.bitmap = null;
							itemList.add(item);
						}
					}
					// create item list from files list as items
					for (int i = 0; i < list.size(); i++)
					{
						String filePath = list.get(i);
						
						MakeupItem item = new MakeupItem();
						item.index = i;
						item.bitmap = ResMgr.getBitmapPath(filePath, 1);
						
						// compose item label
						String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
						int dotPos = fileName.lastIndexOf('.');
						if (dotPos > 0)
							item.label = fileName.substring(0, dotPos); // remove extension
						else item.label = fileName;

						// The applied asset lives in "makeup_eyebrow/" under the same file name as
						// its icon.
						item.assetPath = "makeup_eyebrow/" + fileName;
						itemList.add(item);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return true;
			}// doInBackground

			protected void onPostExecute(final Boolean result)
			{
				super.onPostExecute(result);
				AppUtil.hideLoading();
				Point intensity = canvasView.getItemPoint(subCategory);
				if (itemList.size() > 0)
				{
					populateItemBar(category, intensity.y);
					itemBarContainer.setVisibility(View.VISIBLE);
				}
				else itemBarContainer.setVisibility(View.GONE);
				updateSeekBar(intensity.x);
				canvasView.setItemVisible(false);
				toggleButton.setBackgroundResource(ResourceIds.buttonOff);
				toggleButton.setTag("OFF");
				toggleButton.setVisibility(View.VISIBLE);
				// Sub-category 3 hides the toggle after it was just shown, because that
				// sub-category has no items to overlay.
				if (subCategory == 3)
					toggleButton.setVisibility(View.GONE);
			
			}

		}.execute();
	}
	

	// initialize eye items
	public void initEyeBar(final int category, final int subCategory)
	{
		// Rebuilds the eye bar for modes 4 to 9. Sub-category 1 lists a folder chosen by the mode,
		// and sub-category 2 builds a color palette for modes 4, 5, 7 and 9; modes 6 and 8 have no
		// palette.
		Log.d("MakeupStudio", "# doInitEtBarElib... ");
		new AsyncTask<Void, Void, Boolean>()
		{
			protected void onPreExecute()
			{
				super.onPreExecute();
				AppUtil.showLoading(instance);
				itemBar.removeAllViews();
			}

			protected Boolean doInBackground(Void... params)
			{
				try
				{
					// clear first
					for (int i = 0; i < itemList.size(); i++)
					{
						MakeupItem item = itemList.get(i);
						if (item.bitmap != null)
							item.bitmap.recycle();
						item.bitmap = null;
					}
					itemList.clear();
					// Divider 4 applies to every eye folder except the double-eyelid icons, which
					// use 1; the first file of any folder is always loaded with 1.
					int divider = 4;			
					List<String> list = new ArrayList<String>();

					if (subCategory == 1)
					{
						if (category == 4) // eye lash
							ResMgr.getFolderFiles("makeup_eyelash", list);
						else if (category == 5) // eye liner
							ResMgr.getFolderFiles("makeup_eyeliner", list);
						else if (category == 6) // eye dlid
						{
							divider = 1;
							ResMgr.getFolderFiles("makeup_eyedlid_ics", list);
						}
						else if (category == 7) // eye shad
							ResMgr.getFolderFiles("makeup_eyeshad", list);
						else if (category == 8) // eye glit
							ResMgr.getFolderFiles("makeup_eglitter", list);
						else if (category == 9) // eye ball
							ResMgr.getFolderFiles("makeup_eyeball", list);
					}
					else if (subCategory == 2)
					{
						// Each mode takes its own palette array from Helpers, and the swatch order
						// follows that array's order.
						if (category == 4) // eye lash
						{
							for (int i = 0; i < Helpers.eyeColors.length; i++)
							{
								MakeupItem item = new MakeupItem();
								item.index = i;
								item.label = "Color";
								item.color = Color.parseColor(Helpers.eyeColors[i]);
								item.bitmap = null;
								itemList.add(item);
							}
						}
						else if (category == 5) // eye liner
						{
							for (int i = 0; i < Helpers.browColors.length; i++)
							{
								MakeupItem item = new MakeupItem();
								item.index = i;
								item.label = "Color";
								item.color = Color.parseColor(Helpers.browColors[i]);
								item.bitmap = null;
								itemList.add(item);
							}
						}
						else if (category == 7) // eye shad
						{
							for (int i = 0; i < Helpers.eyeshadowColors.length; i++)
							{
								MakeupItem item = new MakeupItem();
								item.index = i;
								item.label = "Color";
								item.color = Color.parseColor(Helpers.eyeshadowColors[i]);
								item.bitmap = null;
								itemList.add(item);
							}
						}
						else if (category == 9) // eye ball
						{
							for (int i = 0; i < Helpers.eyelinerColors.length; i++)
							{
								MakeupItem item = new MakeupItem();
								item.index = i;
								item.label = "Color";
								item.color = Color.parseColor(Helpers.eyelinerColors[i]);
								item.bitmap = null;
								itemList.add(item);
							}
						}
					}
					// create item list from files list as items
					for (int i = 0; i < list.size(); i++)
					{
						String filePath = list.get(i);
						
						MakeupItem item = new MakeupItem();
						item.index = i;
						// i == 0 forces divider 1, so the first cell of every eye folder gets a
						// full-size icon whatever the folder's divider is.
						item.bitmap = ResMgr.getBitmapPath(filePath, i == 0 ? 1 : divider);
						item.assetPath = filePath;
						
						// compose item label
						String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
						int dotPos = fileName.lastIndexOf('.');
						if (dotPos > 0)
							item.label = fileName.substring(0, dotPos); // remove extension
						else item.label = fileName;

						// For double eyelid only, the icon comes from "_ics" and the applied asset
						// from "makeup_eyedlid/"; the other modes apply the listed file directly.
						if (category == 6) // eye dlid
							item.assetPath = "makeup_eyedlid/" + fileName;
						itemList.add(item);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return true;
			}// doInBackground

			protected void onPostExecute(final Boolean result)
			{
				super.onPostExecute(result);
				AppUtil.hideLoading();
				// The Point for this sub-category seeds the strength bar (x) and the preselected
				// cell (y).
				Point intensity = canvasView.getItemPoint(subCategory);
				if (itemList.size() > 0)
				{
					populateItemBar(category, intensity.y);
					itemBarContainer.setVisibility(View.VISIBLE);
				}
				else itemBarContainer.setVisibility(View.GONE);
				updateSeekBar(intensity.x);
				canvasView.setItemVisible(false);
				toggleButton.setBackgroundResource(ResourceIds.buttonOff);
				toggleButton.setTag("OFF");
				toggleButton.setVisibility(View.VISIBLE);
			}

		}.execute();
	}
	

	// initialize lips items
	public void initLipsBar(final int category, final int subCategory)
	{
		// Rebuilds the lips bar: sub-category 1 gives color swatches, 2 loads gloss icons, and 3
		// gives an empty list, which hides the bar and the toggle.
		Log.d("MakeupStudio", "# doInitEtBarLips... ");
		new AsyncTask<Void, Void, Boolean>()
		{
			protected void onPreExecute()
			{
				super.onPreExecute();
				AppUtil.showLoading(instance);
				itemBar.removeAllViews();
			}

			protected Boolean doInBackground(Void... params)
			{
				try
				{
					// clear first
					for (int i = 0; i < itemList.size(); i++)
					{
						MakeupItem item = itemList.get(i);
						if (item.bitmap != null)
							item.bitmap.recycle();
						item.bitmap = null;
					}
					itemList.clear();
					int divider = 4;			
					List<String> list = new ArrayList<String>();
					// Swatch 0 is drawn as a reset icon by populateItemBar in mode 1, so the first
					// entry of Helpers.lipColors stands for "no lip color".
					if (subCategory == 1)
					{
						for (int i = 0; i < Helpers.lipColors.length; i++)
						{
							MakeupItem item = new MakeupItem();
							item.index = i;
							item.label = "Color";
							item.color = Color.parseColor(Helpers.lipColors[i]);
							item.bitmap = null;
							itemList.add(item);
						}
					}
					else if (subCategory == 2)
					{
						// Gloss icons load with divider 1 and map to files of the same name in
						// "makeup_gloss/".
						divider = 1;
						ResMgr.getFolderFiles("makeup_gloss_ics", list);
					}
					// create item list from files list as items
					for (int i = 0; i < list.size(); i++)
					{
						String filePath = list.get(i);
						
						MakeupItem item = new MakeupItem();
						item.index = i;
						item.assetPath = filePath;
						item.bitmap = ResMgr.getBitmapPath(filePath, divider);
						
						// compose item label
						String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
						int dotPos = fileName.lastIndexOf('.');
						if (dotPos > 0)
							item.label = fileName.substring(0, dotPos); // remove extension
						else item.label = fileName;

						if (subCategory == 2)
							item.assetPath = "makeup_gloss/" + fileName;
						itemList.add(item);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return true;
			}// doInBackground

			protected void onPostExecute(final Boolean result)
			{
				super.onPostExecute(result);
				AppUtil.hideLoading();
				Point intensity = canvasView.getItemPoint(subCategory);
				if (itemList.size() > 0)
				{
					populateItemBar(category, intensity.y);
					itemBarContainer.setVisibility(View.VISIBLE);
				}
				else itemBarContainer.setVisibility(View.GONE);
				updateSeekBar(intensity.x);
				canvasView.setItemVisible(false);
				toggleButton.setBackgroundResource(ResourceIds.buttonOff);
				toggleButton.setTag("OFF");
				toggleButton.setVisibility(View.VISIBLE);
				// Sub-category 3 (the second lips button on the main menu) hides the toggle after
				// it was shown.
				if (subCategory == 3)
					toggleButton.setVisibility(View.GONE);
			}

		}.execute();
	}
	

	// initialize sub-item bars such as jewelers, effects, etc.
	public void initSubItemBar(final int category, final int subCategory)
	{
		// Builds the bar for retouch, filter, jewelry and decoration modes, where the mode itself
		// selects the item folder. The strength bar starts hidden and is shown again only for the
		// modes handled in onPostExecute.
		Log.d("MakeupStudio", "# doInitEtSubItems... ");
		new AsyncTask<Void, Void, Boolean>()
		{
			// Set for flare and jewelry modes; only these restore the strength bar from the canvas
			// value after loading.
			boolean scrollable = false;

			protected void onPreExecute()
			{
				super.onPreExecute();
				itemBar.removeAllViews();
				// Hidden before loading; modes 20, 27 and 42 never show it again in this task.
				strengthSeekBar.setVisibility(View.GONE);
				AppUtil.showLoading(instance);
			}

			protected Boolean doInBackground(Void... params)
			{
				try
				{
					// clear first
					for (int i = 0; i < itemList.size(); i++)
					{
						MakeupItem item = itemList.get(i);
						if (item.bitmap != null)
							item.bitmap.recycle();
						item.bitmap = null;
					}
					itemList.clear();
					// Default divider 8 unless a branch changes it; jewelry uses 4, and retouch
					// and filters use 1.
					int divBitmap = 8;
					// When true, the first file, a full-size cell, is loaded with divider 1 no
					// matter the mode's divider.
					boolean hasSelect = false;
					List<String> list = new ArrayList<String>();

					// get files list from asset folder as icon
					if (category == 20)
					{
						divBitmap = 1;
						ResMgr.getFolderFiles("beauty_retouch_ics", list);
					}
					else if (category == 21)
					{
						// Modes 21 to 26 set only the divider and list no files, so their item
						// list stays empty and the bar container is hidden.
						divBitmap = 1;
					}
					else if (category == 22)
					{
						divBitmap = 1;
					}
					else if (category == 23)
					{
						divBitmap = 1;
					}
					else if (category == 24)
					{
						divBitmap = 1;
					}
					else if (category == 25)
					{
						divBitmap = 1;
					}
					else if (category == 26)
					{
						divBitmap = 1;
					}
					else if (category == 27)
					{
						divBitmap = 1;
						ResMgr.getFolderFiles("texfilter_beauty_ics", list);
					}
					else if (category == 42) // magazine
					{
						hasSelect = true;
						ResMgr.getFolderFiles("decor_frames", list);
						divBitmap = 8;
					}
					else if (category == 43) // flare
					{
						hasSelect = true;
						scrollable = true;
						ResMgr.getFolderFiles("decor_scenes", list);
						divBitmap = 8;
					}
					else if (category == 30) // earring
					{
						hasSelect = true;
						scrollable = true;
						ResMgr.getFolderFiles("jewel_earring", list);
						divBitmap = 4;
					}
					else if (category == 31) // Hair band
					{
						hasSelect = true;
						scrollable = true;
						ResMgr.getFolderFiles("jewel_hairband", list);
						divBitmap = 4;
					}
					else if (category == 32) // necket
					{
						hasSelect = true;
						scrollable = true;
						ResMgr.getFolderFiles("jewel_necklet", list);
						divBitmap = 4;
					}
					else if (category == 34) // bou
					{
						hasSelect = true;
						scrollable = true;
						ResMgr.getFolderFiles("jewel_bou", list);
						divBitmap = 4;
					}
					else if (category == 33) // hat
					{
						hasSelect = true;
						scrollable = true;
						ResMgr.getFolderFiles("jewel_hat", list);
						divBitmap = 4;
					}
					else if (category == 35) // glassess
					{
						hasSelect = true;
						scrollable = true;
						ResMgr.getFolderFiles("jewel_glasses", list);
						divBitmap = 4;
					}

					// create item list from files list as items
					for (int i = 0; i < list.size(); i++)
					{
						String filePath = list.get(i);
						
						MakeupItem item = new MakeupItem();
						item.index = i;
						item.assetPath = filePath;
						// Divider choice traced: for earrings (hasSelect, divBitmap 4) item 0 uses
						// 1 and the rest use 4; for magazine covers item 0 uses 1 and the rest 8.
						item.bitmap = ResMgr.getBitmapPath(filePath, (i == 0 && hasSelect) ? 1 : divBitmap);
						
						// compose item label
						int dotPos = filePath.lastIndexOf('/');
						// The variable first holds the slash position, then is reused for the dot
						// position.
						String shortLabel = filePath.substring(dotPos + 1);
						dotPos = shortLabel.lastIndexOf('.');
						if (dotPos > 0)
							shortLabel = shortLabel.substring(0, dotPos); // remove extension
						item.label = shortLabel;
						
						if (item.label.length() > 2)
						{
							// A label such as "07-Gold" becomes "Gold": when the third character
							// is '-', the two-character prefix and the dash are dropped.
							if (item.label.charAt(2) == '-')
								item.label = item.label.substring(3); // remove index
						}
						itemList.add(item);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return true;
			}// doInBackground

			protected void onPostExecute(final Boolean result)
			{
				super.onPostExecute(result);
				AppUtil.hideLoading();
				// Unlike the makeup bars, this Point is looked up by the mode number rather than
				// by a sub-category.
				Point intensity = canvasView.getItemPoint(category);
				if (itemList.size() > 0)
				{
					itemBarContainer.setVisibility(View.VISIBLE);
					populateItemBar(category, intensity.y);
				}
				else itemBarContainer.setVisibility(View.GONE);
				// Sets the progress to 50 while the bar is still hidden; modes that show the bar
				// overwrite it just below.
				strengthSeekBar.setNewProgress(50);
				if (category == 21 || category == 22 || category == 23 || category == 26)
				{
					// Passing 2 shows the bar at 3, because updateSeekBar raises any value from 0
					// to 2 up to 3.
					updateSeekBar(2);
				}
				else if (category == 24)
				{
					// support erase button
					eraserButton.setVisibility(View.VISIBLE);
					// Slimming and blemish modes show the eraser tool, drawn disabled until the
					// canvas enables it through setButtonState.
					eraserButton.setImageResource(ResourceIds.eraserIcon);
					setButtonState(1, false);
				}
				else if (category == 25)
				{
					// support erase button
					updateSeekBar(60);
					// Blemish removal starts at strength 60 instead of the stored value.
					eraserButton.setVisibility(View.VISIBLE);
					eraserButton.setImageResource(ResourceIds.eraserIcon);
					setButtonState(1, false);
				}
				else if (scrollable)
				{
					updateSeekBar(intensity.x);
				}
				toggleButton.setBackgroundResource(ResourceIds.buttonOff);
				toggleButton.setTag("OFF");
				// The overlay toggle is hidden in every mode built here; it only serves the makeup
				// bars.
				toggleButton.setVisibility(View.GONE);
			}

		}.execute();
	}

	
	/**
	 * Loads a photo from a file path or a URI; the URI takes precedence when both are given. The
	 * path may also be one of the markers "EXTERNAL" or "CAMERA", which come with a URI. After
	 * decoding, the photo is shown and landmark detection begins.
	 */
	public void loadNewPhoto(final String filePath, final Uri uri)
	{
		Log.d("MakeupStudio", "# doLoadNewPhoto  filePath = " + filePath);
		new AsyncTask<Void, Void, Bitmap>()
		{
			protected void onPreExecute()
			{
				super.onPreExecute();
				// A photo opened from another app does not get the automatic "Natural" look.
				if (filePath != null && filePath.equals("EXTERNAL"))
					autoLookPending = false;  // disable auto look when loading an external url
				AppUtil.showLoading(instance);
			}

			protected Bitmap doInBackground(Void... params)
			{
				Bitmap photo = null;
				try
				{
					// preload as temp original photo
					int maxW = 0;
					// With highResMode 0 the decode is bounded to 1200 x 1500; in any other mode
					// both bounds stay 0 when passed to the helper.
					int maxH = 0;
			    	if (AppMain.highResMode == 0)
			    	{
			    		maxW = 1200;
			    		maxH = 1500;
			    	}

			    	Bitmap decoded;
			    	if (uri != null)
			    		decoded = BitmapHelper.decodeBitmapFromURI(uri, maxW, maxH);
			    	else
			    		decoded = BitmapHelper.decodeBitmapFromFile(filePath, maxW, maxH);
			    			    	
			        // For URI input a real file path is resolved for reading orientation; if none
			        // can be resolved, the decoded bitmap is used without rotation.
			        String path = filePath;
			        if (uri != null)
			        {
			        	path = UriToUrl.get(instance, uri);
			        }
			        
			        if (path != null)
			        	photo = BitmapHelper.modifyOrientation(decoded, path);
			        else photo = decoded;
			        		
			        // The photo is handed to native code here, on the background thread, before
			        // the UI thread sets it on the canvas.
			        if (photo != null)
			        	Helpers.nativeInitPhoto(photo);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				return photo;
			}// doInBackground

			@Override
			protected void onPostExecute(Bitmap photo)
			{
				super.onPostExecute(photo);
				AppUtil.hideLoading();
				if (photo != null)
				{
			    	// Non-gold builds show the decoded size, which makes the effect of the decode
			    	// bounds visible.
			    	if (!AppMain.isGold())
			    		Log.showMsg(String.format("Image W=%d, H=%d", photo.getWidth(), photo.getHeight()));
			    	
			    	// Detection is chained only after the canvas has the image; a null photo gets
			    	// a toast and no detection.
			    	canvasView.setImage(photo, true);
					detectFacialLandmarks(photo);
				}
				else Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
			}

		}.execute();
	}


	/**
	 * Draws a closed curve through the points. Each segment, including the closing one from the
	 * last point back to the first, is a cubic from prev to curr with its first control at prev
	 * and its second at the x midpoint. An empty list throws at get(0), which the catch prints.
	 */
	public void drawSmoothPath(Canvas canvas, List<PointF> points, Paint paint)
	{
		try
		{
			Path path = new Path();
			PointF first = points.get(0);
			path.moveTo(first.x, first.y);
			for (int i = 1; i <= points.size(); i++)
			{
				PointF prev = points.get(i - 1);
				// i equal to the size selects the first point again, adding the closing segment.
				PointF curr = i == points.size() ? first : points.get(i);
				// The second control's y bulges toward the upper value when moving right and the
				// lower when moving left. From (0,10) to (20,4), x grows, so ctrlY = min(4,10) = 4
				// and the control point is (10,4).
				float ctrlY = curr.x > prev.x ? Math.min(curr.y, prev.y) : Math.max(curr.y, prev.y);
				path.cubicTo(prev.x, prev.y, (curr.x + prev.x) / 2, ctrlY, curr.x, curr.y);
			}
			path.lineTo(first.x, first.y);
			canvas.drawPath(path, paint);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void drawFaceLandmarks(float[] landmarks)
	{
		try
		{
			// Debug overlay painted directly into canvasView.photo, so the marks become part of
			// the working bitmap until the native core overwrites it.
			Canvas canvas = new Canvas(canvasView.photo);
			Paint paint = new Paint();
		    paint.setAntiAlias(true);
		    paint.setColor(Color.GREEN); 
		    paint.setStrokeWidth(1.5f); 
		    paint.setStyle(Style.STROKE);

		    Paint textPaint = new Paint();
		    textPaint.setAntiAlias(true);
		    textPaint.setDither(true);
		    textPaint.setColor(Color.BLUE); 
		    textPaint.setStyle(Style.STROKE);

		    // draw 68 points
			for (int i = 0; i < 68; i++)
			{
			    // Points 0 to 67 get a green circle, a white center dot and their index in blue,
			    // offset by (4, -3).
			    float x = landmarks[i * 2];
			    float y = landmarks[i * 2 + 1];
			    canvas.drawCircle(x, y, 3f, paint);
			    textPaint.setColor(Color.WHITE);
			    canvas.drawPoint(x, y, textPaint);
			    textPaint.setColor(Color.BLUE);
			    canvas.drawText("" + i, x + 4, y - 3, textPaint);
			}
			
			textPaint.setColor(Color.GRAY);
			// draw a line across each eye
			canvas.drawLine(landmarks[72], landmarks[73], landmarks[78], landmarks[79], textPaint);
			// Gray lines join points 36 and 39 (array slots 72 to 79) and points 42 and 45 (slots
			// 84 to 91).
			canvas.drawLine(landmarks[84], landmarks[85], landmarks[90], landmarks[91], textPaint);
			
			// draw the middle points of both lines
			float x18_22 = (landmarks[72] + landmarks[78]) / 2; // x
		    // Midpoint of the 36 to 39 line: the average of slots 72 and 78 for x and of 73 and 79
		    // for y.
		    float y18_22 = (landmarks[73] + landmarks[79]) / 2; // y
		    textPaint.setColor(Color.WHITE);
		    canvas.drawCircle(x18_22, y18_22, 3f, paint);
		    canvas.drawPoint(x18_22, y18_22, textPaint);
			
		    float x25_28 = (landmarks[84] + landmarks[90]) / 2; // x
		    float y25_28 = (landmarks[85] + landmarks[91]) / 2; // y
		    textPaint.setColor(Color.WHITE);
		    canvas.drawCircle(x25_28, y25_28, 3f, paint);
		    canvas.drawPoint(x25_28, y25_28, textPaint);
			
			// Four midpoints taken over the pairs 37-38, 40-41, 43-44 and 46-47, stored as x, y in
			// a row.
			float line3[] = new float[] {(landmarks[74] + landmarks[76]) / 2, (landmarks[75] + landmarks[77]) / 2,
										 (landmarks[80] + landmarks[82]) / 2, (landmarks[81] + landmarks[83]) / 2,
										 (landmarks[86] + landmarks[88]) / 2, (landmarks[87] + landmarks[89]) / 2,
										 (landmarks[92] + landmarks[94]) / 2, (landmarks[93] + landmarks[95]) / 2};
			textPaint.setColor(Color.WHITE);
			for (int i = 0; i < 4; i++)
			{
			    float x = line3[i * 2];
			    float y = line3[i * 2 + 1];
			    canvas.drawCircle(x, y, 3f, paint);
			    canvas.drawPoint(x, y, textPaint);
			}
			
			// Points 36 to 41 and then 42 to 47 are each traced as a closed smooth loop.
			List<PointF> points = new ArrayList<PointF>();
			for (int i = 36; i < 42; i++)
			{
				float x = landmarks[i * 2];
			    float y = landmarks[i * 2 + 1];
			    points.add(new PointF(x, y));
			}
			this.drawSmoothPath(canvas, points, paint);
			
			points = new ArrayList<PointF>();
			for (int i = 42; i < 48; i++)
			{
				float x = landmarks[i * 2];
			    float y = landmarks[i * 2 + 1];
			    points.add(new PointF(x, y));
			}
			this.drawSmoothPath(canvas, points, paint);
			
			// draw face rectangle
			RectF faceRect = new RectF(landmarks[68 * 2], landmarks[68 * 2 + 1], landmarks[69 * 2], landmarks[69 * 2 + 1]);
			// Pairs 68 and 69 serve as the left-top and right-bottom corners of the face box.
			canvas.drawRect(faceRect, paint);
			
			canvasView.invalidate();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	// ----------------------------------------------------------------
	// feature functions
	// ----------------------------------------------------------------
	// get seek bar progress
	public int getSeekBarProgress()
	{
		// Current value of the vertical strength bar, exposed for callers outside this class.
		return strengthSeekBar.getProgress();
	}


	// bind events to beauty buttons, editor mode
	public void bindEffectClicks()
	{
		// Binds the retouch and effect buttons to their modes: retouch 20, smooth 21, sharpen 22,
		// filters 27, reshape 23, slimming 24, blemish 25 and leg taller 26.
		View btnBeautyRetouch = findViewById(ViewIds.beautyRetouchId);
		btnBeautyRetouch.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(20, -1);
			}
		});

		View btnBeautySmooth = findViewById(ViewIds.beautySmoothId);
		btnBeautySmooth.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(21, -1);
			}
		});
		
		View btnBeautySharpen = findViewById(ViewIds.beautySharpenId);
		btnBeautySharpen.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(22, -1);
			}
		});

		// filters panel
		View btnBeautyFilter = findViewById(ViewIds.beautyFilterId);
		btnBeautyFilter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(27, -1);
			}
		});
		
		View btnReshapeFace = findViewById(ViewIds.faceReshapeId);
		btnReshapeFace.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(23, -1);
			}
		});

		View btnBeautySlimming = findViewById(ViewIds.beautySlimmingId);
		btnBeautySlimming.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(24, -1);
			}
		});
		
		View btnBlemishRemoval = findViewById(ViewIds.blemishId);
		btnBlemishRemoval.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(25, -1);
			}
		});

		View btnLegTaller = findViewById(ViewIds.legTallerId);
		btnLegTaller.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				// Leg taller is checked at click time: while locked it opens the share dialog
				// instead of the editor.
				if (AppShare.isFeaLock(AppShare.shareThreshold))
				{
					showShareAppDialog();
				}
				else openEditor(26, -1);
			}
		});
		
		boolean isLocked = AppShare.isFeaLock(AppShare.shareThreshold);
		// The locked look of this button is chosen once, when the listeners are bound; markShared
		// only clears the grid overlays.
		btnLegTaller.setBackgroundResource(isLocked ? ResourceIds.lockOverlay : ResourceIds.itemBackground);
	}

	
	/**
	 * Binds the decoration buttons to their modes: earring 30, hair band 31, necklet 32, hat 33,
	 * bou 34, glasses 35, magazine 42 and flare 43. The three spare slots only trigger the click
	 * ad.
	 */
	public void bindJewelryClicks()
	{
		// bind events to jewelry buttons
		View btnEarring = findViewById(ViewIds.earringId);
		btnEarring.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(30, -1);
			}
		});

		View btnHairband = findViewById(ViewIds.hairbandId);
		btnHairband.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(31, -1);
			}
		});

		View btnNecklet = findViewById(ViewIds.neckletId);
		btnNecklet.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(32, -1);
			}
		});

		View btnHat = findViewById(ViewIds.hatId);
		btnHat.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(33, -1);
			}
		});
		View btnGlasses = findViewById(ViewIds.glassesId);
		btnGlasses.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(35, -1);
			}
		});

		View btnBou = findViewById(ViewIds.bouId);
		btnBou.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(34, -1);
			}
		});

		// -------------------- spare button here -------------------
		// reserve for empty jewels1
		View emptyJewelOne = findViewById(ViewIds.emptyJewelOneId);
		emptyJewelOne.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
			}
		});
		
		// reserve for empty jewels2
		View emptyJewelTwo = findViewById(ViewIds.emptyJewelTwoId);
		emptyJewelTwo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
			}
		});

		// ---------------------------------------------------------
		// color decorations
		View btnMagazine = findViewById(ViewIds.magazineId);
		btnMagazine.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(42, -1);
			}
		});

		// flares
		View btnFlare = findViewById(ViewIds.flareId);
		btnFlare.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(43, -1);
			}
		});

		// reserve for empty jewels3
		View emptyJewelThree = findViewById(ViewIds.emptyJewelThreeId);
		emptyJewelThree.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
			}
		});
	}


	// create item bar here
	public void populateItemBar(int mode, int sel)
	{
		// Renders itemList into the horizontal item bar and wires each cell to
		// canvasView.applyItem. The itemBar tag remembers the selected cell, so a repeat click on
		// it does nothing.
		try
		{
			// create temp matrix image buttons
			int btnSize = AppUtil.dp2Px(55);
			// Label-style cells use a 35 dp icon; the color, makeup, decoration and jewelry modes
			// listed below use 45 dp in the same 55 dp cell.
			int iconSize = AppUtil.dp2Px(35);
			// makeup, decoration and jewelry modes show bigger icons without label
			boolean colorCell = mode == 1 || mode == 2 || mode == 3 || mode == 4 || mode == 5 ||
				mode == 6 || mode == 7 || mode == 8 || mode == 9 || mode == 42 ||
				mode == 43 || mode == 30 || mode == 31 || mode == 32 || mode == 33 ||
				mode == 34 || mode == 35;
			if (colorCell)
			{
				// more cell size, for color makeup etc.
				btnSize = AppUtil.dp2Px(55);
				iconSize = AppUtil.dp2Px(45);
			}
			// Only the modes outside colorCell (retouch, smoothing and filter modes) get a text
			// label under the icon.
			final boolean addLabel = !colorCell; // add label text view?
			
			// In modes 21 to 26 every cell keeps a plain background, and a click applies the item
			// without moving any selection highlight.
			final boolean fitFull = mode == 21 || mode == 22 || mode == 24 ||
				mode == 23 || mode == 25 || mode == 26;

			// padding before icon
			int padding = AppUtil.dp2Px(10); // items padding
			LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, btnSize);
			
			for (int i = 0; i < itemList.size(); i++)
			{
				final MakeupItem item = itemList.get(i);
				final LinearLayout itemLayout = new LinearLayout(instance);
				itemLayout.setOrientation(LinearLayout.VERTICAL);
				itemLayout.setGravity(Gravity.CENTER);
	        	itemLayout.setLayoutParams(cellParam);
				itemLayout.setPadding(padding, 0, padding, 0);
				itemLayout.setClickable(true);
				if (fitFull)
					itemLayout.setBackgroundResource(ResourceIds.itemBackground);
				itemLayout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showClickAds();
						try
						{
							// Selection handling: a click on the cell already stored in the
							// itemBar tag returns before applyItem, so the same item is not
							// applied twice.
							if (!fitFull)
							{
								ViewGroup border = (ViewGroup)itemBar.getTag();
								if (border != null)
								{
									if (border == itemLayout)
										return;
		
									border.setBackgroundDrawable(null);
								}
								itemBar.setTag(itemLayout);
								
								if (addLabel)
									itemLayout.setBackgroundResource(ResourceIds.itemSelectedLabel);
								else itemLayout.setBackgroundResource(ResourceIds.itemSelectedBorder);
							}
							canvasView.applyItem(item);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
				
				// sel comes from the canvas's stored Point; if it matches no index (for example
				// -1), no cell starts highlighted and the tag keeps its earlier value.
				if (sel == i)
				{
					if (addLabel)
						itemLayout.setBackgroundResource(ResourceIds.itemSelectedLabel);
					else itemLayout.setBackgroundResource(ResourceIds.itemSelectedBorder);
					
					itemBar.setTag(itemLayout);
				}
				
				// item image view
	            final LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(iconSize, iconSize);
	            ImageView itemView = new ImageView(instance);
	            itemView.setLayoutParams(itemParam);
	            itemView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            // Magazine covers after the first get a thumbnail frame and stretch to fill it;
	            // all other icons get 2 dp padding and keep their aspect ratio.
	            if (i > 0 && mode == 42) // magazine covers
	            {
	            	itemView.setBackgroundResource(ResourceIds.magazineThumbBackground);
	            	itemView.setScaleType(ImageView.ScaleType.FIT_XY);
	            }
	    		else itemView.setPadding(AppUtil.dp2Px(2), AppUtil.dp2Px(2), 
	    								 AppUtil.dp2Px(2), AppUtil.dp2Px(2));
	    		
	    		// Icon bitmaps win; only items without one and labelled "Color" fall through to a
	    		// tinted stock icon. Any other bitmap-less item shows no image.
	    		if (item.bitmap != null)
	    		{
	    			itemView.setImageBitmap(item.bitmap);
	    		}
	    		else if (item.label.equals("Color"))
	    		{
	    			// color makeup
	    			if (mode == 1)
	    			{
	    				// In lips mode the first swatch is shown as a reset icon and is not
	    				// tinted.
	    				if (i == 0)
	    				{
	    					// reset
	    					itemView.setImageResource(ResourceIds.lipsResetIcon);
	    				}
	    				else
	    				{
	    					itemView.setImageResource(ResourceIds.lipsColorIcon);
	    					// LightingColorFilter(color, 0) multiplies the icon by the swatch
	    					// color and adds nothing, so the white parts of the icon take the
	    					// swatch's color.
	    					itemView.setColorFilter(new LightingColorFilter(item.color, 0));
	    				}
	    			}
	    			else if (mode == 2)
	    			{
		    			itemView.setImageResource(ResourceIds.blushColorIcon);
		    			itemView.setColorFilter(new LightingColorFilter(item.color, 0));
	    			}
	    			else if (mode == 3)
	    			{
		    			itemView.setImageResource(ResourceIds.eyebrowColorIcon);
		    			itemView.setColorFilter(new LightingColorFilter(item.color, 0));
	    			}
	    			else if (mode == 4 || mode == 5)
	    			{
		    			itemView.setImageResource(ResourceIds.eyeLineColorIcon);
		    			itemView.setColorFilter(new LightingColorFilter(item.color, 0));
	    			}
	    			else if (mode == 7)
	    			{
		    			itemView.setImageResource(ResourceIds.eyeShadowColorIcon);
		    			itemView.setColorFilter(new LightingColorFilter(item.color, 0));
	    			}
	    			else if (mode == 9)
	    			{
		    			itemView.setImageResource(ResourceIds.eyeballColorIcon);
		    			itemView.setColorFilter(new LightingColorFilter(item.color, 0));
	    			}
	    			else if (mode == 10)
	    			{
		    			itemView.setImageResource(ResourceIds.altColorIcon);
		    			itemView.setColorFilter(new LightingColorFilter(item.color, 0));
	    			}
	    			else
	    			{
	    				itemView.setImageResource(ResourceIds.defaultColorIcon);
		    			itemView.setColorFilter(new LightingColorFilter(item.color, 0));
	    			}
	    		}
	    		itemLayout.addView(itemView);
	    		
    			// The label is limited to one line at 11 sp.
    			if (addLabel)
    			{
    				final LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    				TextView labelView = new TextView(instance);
    				labelView.setLayoutParams(labelParam);
    				labelView.setMaxLines(1);
    				labelView.setTextColor(Color.rgb(72, 72, 72));
    				labelView.setTextSize(11);
    				labelView.setText(item.label);
    				itemLayout.addView(labelView);
    			}
    			
    			// finally
				itemBar.addView(itemLayout);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	// remember to declare views in main layout
	public void initViews()
	{
		// Looks up the editor-panel views and wires their listeners. canvasView must already
		// exist, because the hint image is handed to it here.
		headerPanel = (ViewGroup)findViewById(ViewIds.headerPanelId);
		titleText = (TextView)findViewById(ViewIds.titleTextId);
		subtitleText = (TextView)findViewById(ViewIds.subtitleTextId);
		categoryBar = (ViewGroup)findViewById(ViewIds.categoryBarId);
		lipsPanel = (ViewGroup)findViewById(ViewIds.lipsPanelId);
		blushPanel = (ViewGroup)findViewById(ViewIds.blushPanelId);
		eyebrowPanel = (ViewGroup)findViewById(ViewIds.eyebrowPanelId);
		eyePanel = (ViewGroup)findViewById(ViewIds.eyePanelId);
		retouchPanel = (ViewGroup)findViewById(ViewIds.retouchPanelId);
		effectPanel = (ViewGroup)findViewById(ViewIds.effectPanelId);

		itemBarContainer = (ViewGroup)findViewById(ViewIds.itemBarContainerId);
		itemBar = (ViewGroup)findViewById(ViewIds.itemBarId);
		valueText = (TextView)findViewById(ViewIds.valueTextId);
		hintText = (TextView)findViewById(ViewIds.hintTextId);
		
		ImageView hintImg = (ImageView)findViewById(ViewIds.hintImageId);
		canvasView.setHintView(hintImg);
		
		// The toggle's tag is the state: null or "OFF" switches the item overlay on, and anything
		// else switches it off; the init*Bar tasks reset the tag to "OFF".
		toggleButton = (Button)findViewById(ViewIds.toggleButtonId);
		toggleButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String tag = (String)toggleButton.getTag();
				if (tag == null || tag.equals("OFF"))
				{
					toggleButton.setBackgroundResource(ResourceIds.buttonOn);
					toggleButton.setTag("ON");
					canvasView.setItemVisible(true);
				}
				else
				{
					toggleButton.setBackgroundResource(ResourceIds.buttonOff);
					toggleButton.setTag("OFF");
					canvasView.setItemVisible(false);
				}
			}
		});

		// Press-and-hold comparison inside the editor: pressing pauses canvas drawing and renders
		// with mode 0, and releasing resumes drawing and renders with mode 2.
		final Button touchButton = (Button)findViewById(ViewIds.touchButtonId);
		touchButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					touchButton.setBackgroundResource(ResourceIds.buttonOn);
					canvasView.setSkipDraw(true);
					renderPhotoMode(0);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					touchButton.setBackgroundResource(ResourceIds.buttonOff);
					canvasView.setSkipDraw(false);
					renderPhotoMode(2);
				}
				return true;
			}	
		});
		
		// Brush, eraser and blend map to canvas actions 0, 1 and 2; eraser and blend start tinted
		// gray.
		brushButton = (ImageButton)findViewById(ViewIds.brushButtonId);
		brushButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				canvasView.applyAction(0);
			}
		});

		eraserButton = (ImageButton)findViewById(ViewIds.eraserButtonId);
		eraserButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				canvasView.applyAction(1);
			}
		});
		
		blendButton = (ImageButton)findViewById(ViewIds.blendButtonId);
		blendButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				canvasView.applyAction(2);
			}
		});
		eraserButton.setColorFilter(new LightingColorFilter(grayColor, 1));
		blendButton.setColorFilter(new LightingColorFilter(grayColor, 1));

		numberButton = (ImageButton)findViewById(ViewIds.numberButtonId);
		numberButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				// Alternates between two states held in its tag: from null it sets "NUM2" and
				// sends action 3, otherwise it clears the tag and sends action 4.
				if (numberButton.getTag() == null)
				{
					numberButton.setTag("NUM2");
					numberButton.setImageResource(ResourceIds.numberTwoIcon);
					canvasView.applyAction(3);
				}
				else
				{
					numberButton.setTag(null);
					numberButton.setImageResource(ResourceIds.numberOneIcon);
					canvasView.applyAction(4);
				}
			}
		});

		strengthSeekBar = (VSeekBar) findViewById(ViewIds.strengthSeekBarId);
		strengthSeekBar.setListener(new VSeekBar.ProgressListener()
		{
			@Override
			public void onDrag(int progress)
			{
				valueText.setText("" + progress);
				valueText.setVisibility(View.VISIBLE);
				// While dragging, the value label shows the number and the canvas previews it on
				// channel 1; only onRelease commits it with setPartIntensity.
				canvasView.setIntensity(1, progress);
			}

			@Override
			public void onRelease(int progress)
			{
				valueText.setVisibility(View.GONE);
				canvasView.setPartIntensity(1, progress);
			}
		});

		fineSeekBar = (SeekBar)findViewById(ViewIds.fineSeekBarId);
		fineSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				int progress = seekBar.getProgress();
				valueText.setVisibility(View.GONE);
				canvasView.setPartIntensity(2, progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress set by code (fromUser false) is ignored, so programmatic updates do not
				// trigger a preview.
				if (!fromUser)
					return;
				valueText.setText("" + progress);
				valueText.setVisibility(View.VISIBLE);
				canvasView.setIntensity(2, progress);
			}
		});

		// Cancel leaves the editor and discards the edit; the native photo is restored from raw
		// inside exitEditor.
		ImageButton btnCancel = (ImageButton)findViewById(ViewIds.cancelButtonId);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				exitEditor(false); // discard & back
			}
		});

		ImageButton btnDone = (ImageButton)findViewById(ViewIds.doneButtonId);
		btnDone.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				exitEditor(true); // save & back
				// Marks the session dirty only after exitEditor has committed, so leaving the
				// activity now prompts to save.
				dirty = true; // unsaved changes
				Toast.makeText(instance, "Done", Toast.LENGTH_SHORT).show();
			}
		});
	}

	
	public void bindBlushGroup()
	{
		// The two blusher tabs map to sub-categories 1 (icons) and 2 (colors) of mode 2.
		final int resIds[] = new int[] {ViewIds.blushItemOneId, ViewIds.blushItemTwoId};
		final int subBlush[] = new int[] {1, 2};
		for (int i = 0; i < 2; i++)
		{
			final ViewGroup group = (ViewGroup) findViewById(resIds[i]);
			final int index = i;
			group.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showClickAds();
					// The categoryBar tag holds the selected tab. Clicking it again does nothing,
					// and otherwise the previous tab's highlight is reset before the new one is
					// marked and its bar is loaded.
					ViewGroup border = (ViewGroup)categoryBar.getTag();
					if (border == group) return;
					if (border != null)
						border.setBackgroundResource(ResourceIds.itemBackground);
					categoryBar.setTag(group);
					group.setBackgroundResource(ResourceIds.categorySelected);
					initBlushBar(2, subBlush[index]);
				}
			});
		}
	}


	/**
	 * The three eyebrow tabs map to sub-categories 1, 2 and 3 of mode 3; the same categoryBar tag
	 * logic handles selection.
	 */
	public void bindEyebrowGroup()
	{
		final int resIds[] = new int[] {ViewIds.eyebrowItemOneId, ViewIds.eyebrowItemTwoId, ViewIds.eyebrowItemThreeId};
		final int subBrow[] = new int[] {1, 2, 3};
		for (int i = 0; i < 3; i++)
		{
			final ViewGroup group = (ViewGroup) findViewById(resIds[i]);
			final int index = i;
			group.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showClickAds();
					ViewGroup border = (ViewGroup)categoryBar.getTag();
					if (border == group) return;
					if (border != null)
						border.setBackgroundResource(ResourceIds.itemBackground);
					categoryBar.setTag(group);
					group.setBackgroundResource(ResourceIds.categorySelected);
					initEyebrowBar(3, subBrow[index]);
				}
			});
		}
	}


	/**
	 * Rebinds the two eye tabs every time an eye mode opens, because the listeners capture the
	 * mode. A sel of 1 highlights and loads the first tab, any other value except -1 the second.
	 */
	public void bindEyeGroup(final int mode, final int sel)
	{
		try
		{
			final int resIds[] = new int[] {ViewIds.eyeItemOneId, ViewIds.eyeItemTwoId};
			final int subEye[] = new int[] {1, 2};
			for (int i = 0; i < 2; i++)
			{
				final ViewGroup group = (ViewGroup) findViewById(resIds[i]);
				final int index = i;
				group.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showClickAds();
						ViewGroup border = (ViewGroup)categoryBar.getTag();
						if (border == group) return;
						if (border != null)
							border.setBackgroundResource(ResourceIds.itemBackground);
						categoryBar.setTag(group);
						group.setBackgroundResource(ResourceIds.categorySelected);
						initEyeBar(mode, subEye[index]);
					}
				});
			}
			
			if (sel != -1)
			{
				ViewGroup group;
				if (sel == 1)
					group = (ViewGroup) findViewById(ViewIds.eyeItemOneId);
				else group = (ViewGroup) findViewById(ViewIds.eyeItemTwoId);
				group.setBackgroundResource(ResourceIds.categorySelected);
				categoryBar.setTag(group);
				initEyeBar(mode, sel);
			}
			
			// Double eyelid (6) and glitter (8) have no color palette in initEyeBar, so their
			// color tab is hidden.
			ViewGroup eyeTwo = (ViewGroup) findViewById(ViewIds.eyeItemTwoId);
			if (mode != 6 && mode != 8)
				eyeTwo.setVisibility(View.VISIBLE); // color too
			else eyeTwo.setVisibility(View.GONE); // no color
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void bindEmptyTabs()
	{
	}

	public void bindEmptyOptions()
	{
	}


	// remember to declare view elements in main layout
	public void bindLipsGroup()
	{
		// The three lips tabs map to sub-categories 1 (colors), 2 (gloss) and 3 (no items) of mode
		// 1.
		final int resIds[] = new int[] {ViewIds.lipsItemOneId, ViewIds.lipsItemTwoId, ViewIds.lipsItemThreeId};
		final int subLip[] = new int[] {1, 2, 3};
		for (int i = 0; i < 3; i++)
		{
			final ViewGroup group = (ViewGroup) findViewById(resIds[i]);
			final int index = i;
			group.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showClickAds();
					ViewGroup border = (ViewGroup)categoryBar.getTag();
					if (border == group) return;
					if (border != null)
						border.setBackgroundResource(ResourceIds.itemBackground);
					categoryBar.setTag(group);
					group.setBackgroundResource(ResourceIds.categorySelected);
					initLipsBar(1, subLip[index]);
				}
			});
		}
	}

	
	// called from OnCreate()
	public void initMainLayout()
	{
		// Builds the main screen in a fixed order: the containers are found, canvasView is created
		// and placed first in the canvas container, the main-menu buttons are wired, and then
		// every bind and init helper runs. onCreate calls this after setContentView and before any
		// photo is loaded.
		canvasContainer = (ViewGroup)findViewById(ViewIds.canvasContainerId);
		mainMenu = (ViewGroup)findViewById(ViewIds.mainMenuId);
		editPanel = (ViewGroup)findViewById(ViewIds.editPanelId);
		sharePanel = (ViewGroup)findViewById(ViewIds.sharePanelId);
		extraPanel = (ViewGroup)findViewById(ViewIds.extraPanelId);
		tabContainer = (ViewGroup)findViewById(ViewIds.tabContainerId);
		tabLooks = (ViewGroup)findViewById(ViewIds.tabLooksId);
		tabFilters = (ViewGroup)findViewById(ViewIds.tabFiltersId);
		tabStyles = (ViewGroup)findViewById(ViewIds.tabStylesId);
		
		canvasView = new MakeupView(instance);
		// Three animation frames are decoded from resources and handed to the canvas.
		Bitmap anims[] = new Bitmap[] {BitmapFactory.decodeResource(getResources(), ResourceIds.animFrameOne),
									   BitmapFactory.decodeResource(getResources(), ResourceIds.animFrameTwo),
									   BitmapFactory.decodeResource(getResources(), ResourceIds.animFrameThree)};
		canvasView.setAnimBitmaps(anims);
		canvasView.setEtMode(0);
		MatrixImageView.Listener listener = new MatrixImageView.Listener()
		{
			@Override
			public void onDelete()
			{
			}

			@Override
			public void onChanged()
			{
			}

			@Override
			public void onLabelChanged(String text)
			{
				// A label change from a sticker, text or frame shows the new text as a hint,
				// starts a twinkle with argument 20, and marks the photo dirty.
				showHintText(text);
				canvasView.startTwinkle(20);
				dirty = true; // sticker, text, frame changed
				canvasContainer.invalidate();
			}
		};
		canvasView.setListener(listener);

		// add canvas view first with RelativeLayout parameter
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The canvas fills the container and is pinned to its top.
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		canvasContainer.addView(canvasView, params);

		// this remains at main menu
		ViewGroup btnCameraBack = (ViewGroup)findViewById(ViewIds.backButtonId);
		btnCameraBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				// With unsaved changes, back from the main menu asks first; otherwise canvas items
				// are cleared and the activity finishes.
				if (dirty)
					showSaveChangeDialog();
				else
				{
					canvasView.clearAll(); // make sure items cleaned
					finish();
				}
			}
		});
		
		ImageButton btnCameraShare = (ImageButton)findViewById(ViewIds.shareButtonId);
		btnCameraShare.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				saveAndShare(1); // 1: share
			}
		});
		
		ImageButton btnCameraSave = (ImageButton)findViewById(ViewIds.saveButtonId);
		btnCameraSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				saveAndShare(0); // 0: save
			}
		});
		
		// this button remains at main menu (hold button)
		final Button holdButton = (Button) findViewById(ViewIds.holdButtonId);
		// Main-menu compare button: like the editor's touch button, but releasing renders with
		// mode 1 instead of 2.
		holdButton.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) // touched
				{
					holdButton.setBackgroundResource(ResourceIds.buttonOn);
					canvasView.setSkipDraw(true);
					renderPhotoMode(0);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) // touch released
				{
					holdButton.setBackgroundResource(ResourceIds.buttonOff);
					canvasView.setSkipDraw(false);
					renderPhotoMode(1);
				}
				return true;
			}
		});
		
		// this button remains at main menu
		cancelButton = (Button) findViewById(ViewIds.cancelOverlayId);
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
			}
		});
		
		// initViews runs after the tab and menu bindings; nothing before it reads the views it
		// assigns.
		bindTabSwitches();
		bindMenuButtons();
		bindEffectClicks();
		bindJewelryClicks();
		bindTopButtons();
		initViews();
		bindLipsGroup();
		bindBlushGroup();
		bindEyebrowGroup();
		bindEmptyTabs();
		bindEmptyOptions();
	}


	/**
	 * Lays out the looks grid in up to four titled groups. A group starts at each item whose index
	 * is a multiple of 10 or equals 1; items are added to the current group until a fifth group
	 * would begin.
	 */
	public void populateItemGrid(int mode, final List<MakeupItem> itemList, int sel)
	{
		try
		{
			// Group limit. Indices 0, 1 to 9, 10 to 19 and 20 to 29 fill "Photo", "Lifetime",
			// "Costume" and "Others"; index 30 would start a fifth group, so the loop stops there.
			int options = 4;
			int btnSize = AppUtil.dp2Px(60);
			int iconSize = AppUtil.dp2Px(45);
	
			// The grid container's tag tracks the selected cell, separate from the itemBar tag
			// used by populateItemBar.
			ViewGroup gridLayout = (ViewGroup)findViewById(ViewIds.gridContainerId);
			
			int padding = 0; // items padding
			ViewGroup catLayout = null; // rule groups
			final LinearLayout.LayoutParams ruleParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			int space = AppUtil.dp2Px(1);
			ruleParam.setMargins(0, 0, 0, space);
			padding = AppUtil.dp2Px(2);

			final LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(btnSize, btnSize);
			cellParam.setMargins(AppUtil.dp2Px(2), 0, AppUtil.dp2Px(2), 0);
			// Group titles in order; rules[count - 1] picks the title of the group just opened.
			final String[] rules = new String[]{"Photo", "Lifetime", "Costume", "Others"};
			
			int count = 0;
			for (int i = 0; i < itemList.size(); i++)
			{
				final MakeupItem item = itemList.get(i);
				// Cells are added to the most recent group layout, so the first item must start a
				// group. Otherwise catLayout is still null, and the exception ends the whole grid
				// inside the catch.
				if (item.index % 10 == 0 || item.index == 1)
				{
					if (++count > options)
						break;

					catLayout = new LinearLayout(instance);
					((LinearLayout)catLayout).setOrientation(LinearLayout.HORIZONTAL);
					catLayout.setLayoutParams(ruleParam);
					
					LinearLayout mainItemLayout = new LinearLayout(instance);
					mainItemLayout.setOrientation(LinearLayout.VERTICAL);
					mainItemLayout.setLayoutParams(ruleParam);
					LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					TextView labelView = new TextView(instance);
					labelView.setGravity(Gravity.CENTER);
					labelView.setLayoutParams(titleParam);
					labelView.setTextColor(Color.parseColor("#464646"));
					labelView.setTextSize(11); //  font size
					labelView.setText(rules[count - 1]);
					labelView.setBackgroundColor(Color.parseColor("#fbbcd7")); // this is dim color
					
					mainItemLayout.addView(catLayout);
					mainItemLayout.addView(labelView);
					gridLayout.addView(mainItemLayout);
					
					// append more space here
					if (count < options)
					{
						// A one-space text view separates groups; none follows the fourth.
						LinearLayout.LayoutParams spaceParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
						TextView viewSpace = new TextView(instance);
						viewSpace.setGravity(Gravity.CENTER);
						viewSpace.setLayoutParams(spaceParam);
						viewSpace.setTextColor(Color.parseColor("#464646"));
						viewSpace.setText(" ");
						gridLayout.addView(viewSpace);
					}
		        }

				// item layout
				final LinearLayout itemLayout = new LinearLayout(instance);
				itemLayout.setOrientation(LinearLayout.VERTICAL);
				itemLayout.setGravity(Gravity.CENTER);
	        	itemLayout.setLayoutParams(cellParam);
	        	itemLayout.setClickable(true);
				itemLayout.setBackgroundResource(ResourceIds.itemBackground);
				
				itemLayout.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						showClickAds();
						// do safe check here
						try
						{
							// A repeat click on the selected cell returns early; otherwise the old
							// cell's background is reset, the new one highlighted, and the look
							// applied through onItemSelected.
							ViewGroup border = (ViewGroup)gridLayout.getTag();
							if (border != null)
							{
								if (border == itemLayout)
									return;
		
								border.setBackgroundResource(ResourceIds.itemBackground);
							}
							
							// store border
							gridLayout.setTag(itemLayout);
							itemLayout.setBackgroundResource(ResourceIds.itemSelectedLabel);
							onItemSelected(mode, item);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
				
				// The preselected cell index is a list position, not item.index; initAutoLooksBar
				// passes 1 or 0.
				if (sel == i)
				{
					gridLayout.setTag(itemLayout);
					itemLayout.setBackgroundResource(ResourceIds.itemSelectedLabel); // set selected indication
				}
				
				// item image view
	            final LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(iconSize, iconSize);
	            ImageView itemView = new ImageView(instance);
	            itemView.setLayoutParams(itemParam);
				if (mode >= 0)
				{
					itemView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					itemView.setPadding(0, padding, 0, padding);
					itemView.setImageBitmap(item.bitmap);
				}
	    		itemLayout.addView(itemView);
    			
				// item text view
				final LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				TextView labelView = new TextView(instance);
				labelView.setLayoutParams(labelParam);
				labelView.setMaxLines(1);
				labelView.setTextColor(Color.parseColor("#464646"));
				labelView.setTextSize(10); //  font size
				labelView.setText(item.label);
				itemLayout.addView(labelView);
				
				// according to item lock status
				if (item.locked)
				{
					// Locked cells are wrapped with a full-size overlay image on top; the overlay
					// is recorded in overlayViews so markShared can clear it.
					RelativeLayout rootLayout = new RelativeLayout(instance);
					rootLayout.setLayoutParams(cellParam);
					
					ImageView overlayView = new ImageView(instance);
					overlayView.setBackgroundResource(ResourceIds.lockOverlay);
					overlayViews.add(overlayView);
					
					RelativeLayout.LayoutParams overParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					rootLayout.addView(itemLayout, overParam);
					rootLayout.addView(overlayView, overParam);
					catLayout.addView(rootLayout);
				}
				else catLayout.addView(itemLayout);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	// bind events to tabs
	public void bindTabSwitches()
	{
		// initial colors
		final ImageView imgLooks = (ImageView)findViewById(ViewIds.looksIconId);
		// Each tab panel is tagged with its icon, and each icon with its label, so a click handler
		// can restore the previous tab's colors from tabContainer's tag alone.
		TextView txtLooks = (TextView)findViewById(ViewIds.looksLabelId);
		tabLooks.setTag(imgLooks);
		imgLooks.setTag(txtLooks);
		
		final ImageView imgFilters = (ImageView)findViewById(ViewIds.filtersIconId);
		TextView txtFilters = (TextView)findViewById(ViewIds.filtersLabelId);
		tabFilters.setTag(imgFilters);
		imgFilters.setTag(txtFilters);
		
		final ImageView imgStyles = (ImageView)findViewById(ViewIds.stylesIconId);
		TextView txtStyles = (TextView)findViewById(ViewIds.stylesLabelId);
		tabStyles.setTag(imgStyles);
		imgStyles.setTag(txtStyles);
		
		// The looks tab starts active; the other two icons are set to white at the end of this
		// method.
		imgLooks.setBackgroundColor(accentColor);
		txtLooks.setTextColor(accentColor);
		
		// add listeners
		findViewById(ViewIds.looksTabButtonId).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				// tabContainer's tag names the visible tab panel. A click on it does nothing;
				// otherwise that panel is hidden, its colors reset, and it flies out before the
				// new panel flies in.
				ViewGroup border = (ViewGroup)tabContainer.getTag();
				if (border == tabLooks) return;
				if (border != null)
				{
					border.setVisibility(View.GONE);
					ImageView imgprev = (ImageView)border.getTag();
					imgprev.setBackgroundColor(whiteColor);
					TextView txtprev = (TextView)imgprev.getTag();				
					txtprev.setTextColor(grayColor);
					AnimLib.flyOut(border, 500, AnimLib.Direction.BOTTOM);
				}
				// recover previous
				if (autoLooksButton.getTag() != null)
				{
					// Returning to the looks tab reopens the auto-looks panel only if the button's
					// tag shows it was open.
					autoLooksPanel.setVisibility(View.VISIBLE);
					AnimLib.flyIn(autoLooksPanel, 500, AnimLib.Direction.BOTTOM);
				}
				tabLooks.setVisibility(View.VISIBLE);
				imgLooks.setBackgroundColor(accentColor);
				txtLooks.setTextColor(accentColor);
				tabContainer.setTag(tabLooks);
				AnimLib.flyIn(tabLooks, 500, AnimLib.Direction.BOTTOM);
			}
		});
		tabLooks.setVisibility(View.VISIBLE);
		tabContainer.setTag(tabLooks);
		
		findViewById(ViewIds.filtersTabButtonId).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				ViewGroup border = (ViewGroup)tabContainer.getTag();
				if (border == tabFilters) return;
				if (border != null)
				{
					border.setVisibility(View.GONE);
					ImageView imgprev = (ImageView)border.getTag();
					imgprev.setBackgroundColor(whiteColor);
					TextView txtprev = (TextView)imgprev.getTag();				
					txtprev.setTextColor(grayColor);
					AnimLib.flyOut(border, 500, AnimLib.Direction.BOTTOM);
				}
				// flush other valid panel
				if (autoLooksPanel != null)
				{
					// Filters and styles hide the auto-looks panel but leave the button's tag
					// alone, so it reappears when the looks tab returns.
					if (autoLooksPanel.getVisibility() == View.VISIBLE)
					{
						autoLooksPanel.setVisibility(View.GONE);
						AnimLib.flyOut(autoLooksPanel, 500, AnimLib.Direction.BOTTOM);
					}
				}
				tabFilters.setVisibility(View.VISIBLE);
				imgFilters.setBackgroundColor(accentColor);
				txtFilters.setTextColor(accentColor);
				tabContainer.setTag(tabFilters);
				AnimLib.flyIn(tabFilters, 500, AnimLib.Direction.BOTTOM);
			}
		});
		
		findViewById(ViewIds.stylesTabButtonId).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				ViewGroup border = (ViewGroup)tabContainer.getTag();
				if (border == tabStyles) return;
				if (border != null)
				{
					border.setVisibility(View.GONE);
					ImageView imgprev = (ImageView)border.getTag();
					imgprev.setBackgroundColor(whiteColor);
					TextView txtprev = (TextView)imgprev.getTag();				
					txtprev.setTextColor(grayColor);
					AnimLib.flyOut(border, 500, AnimLib.Direction.BOTTOM);
				}
				// flush other valid panel
				if (autoLooksPanel != null)
				{
					if (autoLooksPanel.getVisibility() == View.VISIBLE)
					{
						autoLooksPanel.setVisibility(View.GONE);
						AnimLib.flyOut(autoLooksPanel, 500, AnimLib.Direction.BOTTOM);
					}
				}
				tabStyles.setVisibility(View.VISIBLE);
				imgStyles.setBackgroundColor(accentColor);
				txtStyles.setTextColor(accentColor);
				tabContainer.setTag(tabStyles);
				AnimLib.flyIn(tabStyles, 500, AnimLib.Direction.BOTTOM);
			}
		});
		
		imgFilters.setBackgroundColor(whiteColor);
		imgStyles.setBackgroundColor(whiteColor);
	}


	public void bindMenuButtons()
	{
		// The auto-looks button starts gray; initAutoLooksBar or its toggle turns it to the accent
		// color.
		final ImageView imgAutoLooks = (ImageView)findViewById(ViewIds.autoLooksIconId);
		TextView txtAutoLooks= (TextView)findViewById(ViewIds.autoLooksLabelId);
		imgAutoLooks.setColorFilter(new LightingColorFilter(grayColor, 1));
		txtAutoLooks.setTextColor(grayColor);
		
		autoLooksButton = (ViewGroup)findViewById(ViewIds.autoLooksButtonId);
		autoLooksButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				// First press builds the grid, which also reveals the panel; later presses only
				// toggle visibility, fading and recoloring the button.
				if (autoLooksPanel == null)
				{
					initAutoLooksBar(0); // 0: looks
					return;
				}
				
				if (autoLooksPanel.getVisibility() == View.VISIBLE)
				{
					autoLooksPanel.setVisibility(View.GONE);
					AnimLib.fadeOut(autoLooksPanel, 600);
					// Clearing the tag records the panel as closed for the looks tab.
					autoLooksButton.setTag(null); // flush tag
					imgAutoLooks.setColorFilter(new LightingColorFilter(grayColor, 1));
					txtAutoLooks.setTextColor(grayColor);
				}
				else
				{
					autoLooksPanel.setVisibility(View.VISIBLE);
					AnimLib.fadeIn(autoLooksPanel, 1200);
					autoLooksButton.setTag(autoLooksPanel);
					imgAutoLooks.setColorFilter(new LightingColorFilter(accentColor, 1));
					txtAutoLooks.setTextColor(accentColor);
				}
			}
		});

		// The two lips buttons open mode 1 with sub-categories 1 and 3; openEditor highlights the
		// first or third lips tab to match.
		final int resIds[] = new int[] {ViewIds.lipsTypeOneId, ViewIds.lipsTypeTwoId};
		final int subLip[] = new int[] {1, 3};
		for (int i = 0; i < 2; i++)
		{
			final int index = i;
			ViewGroup btnLipsBust = (ViewGroup)findViewById(resIds[i]);
			btnLipsBust.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showClickAds();
					openEditor(1, subLip[index]);
				}
			});
		}

		// blusher button
		ViewGroup btnBlush = (ViewGroup)findViewById(ViewIds.blusherButtonId);
		btnBlush.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(2, 1);
			}
		});
		
		// eyebrow button
		ViewGroup btnEyebrow = (ViewGroup)findViewById(ViewIds.eyebrowButtonId);
		btnEyebrow.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				openEditor(3, 1);
			}
		});
		
		// bind more button(s) to eye menu
		final int eyeIds[] = new int[] {ViewIds.eyelashButtonId, ViewIds.eyelinerButtonId,
										ViewIds.doubleEyelidButtonId, ViewIds.eyeShadowButtonId, ViewIds.eyeGlitterButtonId,
										ViewIds.eyeballButtonId};
		// The six eye buttons open modes 4 to 9 in this order, each on sub-category 1.
		final int eyeModes[] = new int[] {4, 5, 6, 7, 8, 9};
		for (int i = 0; i < 6; i++)
		{			
			final int index = i;
			ViewGroup btnEyes = (ViewGroup)findViewById(eyeIds[i]);
			btnEyes.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showClickAds();
					openEditor(eyeModes[index], 1);
				}
			});
		}

		// -------------------- spare button here -------------------	
		// reserve for empty menu1
		ViewGroup menuOne = (ViewGroup)findViewById(ViewIds.emptyMenuOneId);
		// Spare menu slots only trigger the click ad.
		menuOne.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
			}
		});
		
		// reserve for empty menu2
		ViewGroup menuTwo = (ViewGroup)findViewById(ViewIds.emptyMenuTwoId);
		menuTwo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
			}
		});
	}


	public void bindTopButtons()
	{
		// Both close buttons only hide the share panel; home clears canvas items and finishes
		// without checking for unsaved changes.
		ImageButton btnCloseEditor = (ImageButton)findViewById(ViewIds.closeEditorId);
		btnCloseEditor.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				sharePanel.setVisibility(View.GONE);
			}
		});
		
		ImageButton btnHome = (ImageButton)findViewById(ViewIds.homeButtonId);
		btnHome.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				canvasView.clearAll(); // make sure items cleaned
				finish();
			}
		});
		
		ImageButton btnCloseSave = (ImageButton)findViewById(ViewIds.closeSaveId);
		btnCloseSave.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showClickAds();
				sharePanel.setVisibility(View.GONE);
			}
		});
		
		// first view
		final EditText txtCaption = (EditText)findViewById(ViewIds.captionEditId);
		// The caption field starts with the stored caption, empty unless set elsewhere.
		txtCaption.setText(caption);
		
		final Button hideButtonOne = (Button)findViewById(ViewIds.hideButtonOneId);
		hideButtonOne.setVisibility(View.GONE); // hide
		
		final Button hideButtonTwo = (Button)findViewById(ViewIds.hideButtonTwoId);
		hideButtonTwo.setVisibility(View.GONE);

		// Both share buttons pass fileName as it stands, which is null until a save has run.
		Button btnInstagram = (Button)findViewById(ViewIds.instagramButtonId);
		btnInstagram.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// share to ig
				SysHelper.shareToInstagram(instance, fileName);
			}
		});
		
		Button btnShare = (Button)findViewById(ViewIds.photoShareButtonId);
		btnShare.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// share to other
				SysHelper.sharePhotoChooser(instance, fileName);
			}
		});
	}


	// fast render into bitmap, rebind to canvas view for display
	public void renderPhotoMode(final int mode)
	{
		// Posts the native render to the UI thread, so it also works from touch callbacks; the
		// native core writes into canvasView.photo with the given mode and the canvas is then
		// redrawn.
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					Helpers.nativeGetPhoto(canvasView.photo, mode);
					canvasView.invalidate();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	public void onItemSelected(int mode, MakeupItem item)
	{
		try
		{
			// A locked look is rechecked against the share threshold at click time, so looks
			// unlocked by sharing work without rebuilding the grid.
			if (item.locked)
			{
				if (AppShare.isFeaLock(AppShare.shareThreshold))
				{
					showShareAppDialog();
					return;
				}
			}
			// Index 0, the face thumbnail cell, resets the look; any other index loads the look
			// numbered by the file prefix, with its label.
			if (item.index == 0)
				canvasView.resetLook();
			else
				canvasView.loadLook(item.index, item.label);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void exitEditor(boolean save)
	{
		try
		{
			// Leaves an editor in a set order: panels are swapped, the canvas ends its edit with
			// save, the native editor is closed, and on discard the photo is reloaded from the
			// native raw copy before the item bar and bitmaps are released.
			editPanel.setVisibility(View.GONE);
			mainMenu.setVisibility(View.VISIBLE);
			AnimLib.fadeIn(mainMenu, 1200);
			canvasView.endEdit(save);
			// Mode 26 (leg taller) is the only mode that skips the native end call.
			if (currentMode != 26)
				NativeFunc.onEndEditor(save ? 1 : 0);
			if (save == false) // discard
				Helpers.nativeGetPhoto(canvasView.photo, 1); // restore from raw

			// Resetting the mode and freeing the items here means the next openEditor starts from
			// an empty bar.
			currentMode = -1;
			itemBar.removeAllViews();
			for (int i = 0; i < itemList.size(); i++)
			{
				MakeupItem item = itemList.get(i);
				if (item.bitmap != null)
					item.bitmap.recycle();
				item.bitmap = null;
			}
			itemList.clear();
			canvasView.invalidate();
	
			// Requests a collection after recycling what may be many icon bitmaps.
			System.gc();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void markShared()
	{
		try
		{
			// Records the share for the threshold and removes every grid lock overlay collected so
			// far.
			AppShare.setShared(AppShare.shareThreshold);
			for (int i = 0; i < overlayViews.size(); i++)
				overlayViews.get(i).setBackgroundDrawable(null); // remove
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// open editor with specific mode
	public void openEditor(int mode, int sel)
	{
		// Opens an editor for a mode. It hides every sub-panel, hands the photo to native code and
		// starts the canvas and native edit modes, then shows the mode's panel. Modes 1 to 9
		// return after choosing a tab and loading its bar; modes 20 and up fall through to
		// initSubItemBar.
		try
		{
			currentMode = mode;
			mainMenu.setVisibility(View.GONE);
	
			editPanel.setVisibility(View.VISIBLE);
			AnimLib.fadeIn(editPanel, 1200);
	
			// All tool buttons and sub-panels start hidden; the mode branches and load tasks
			// reveal what each mode uses.
			eraserButton.setVisibility(View.GONE);
			blendButton.setVisibility(View.GONE);
			numberButton.setVisibility(View.GONE);
	
			fineSeekBar.setVisibility(View.GONE);
			categoryBar.setVisibility(View.GONE);
			lipsPanel.setVisibility(View.GONE);
			eyePanel.setVisibility(View.GONE);
			blushPanel.setVisibility(View.GONE);
			eyebrowPanel.setVisibility(View.GONE);
			retouchPanel.setVisibility(View.GONE);
			effectPanel.setVisibility(View.GONE);
	
			// flush tag
			ViewGroup border = (ViewGroup)categoryBar.getTag();
			// The previous mode's selected category tab is unhighlighted, though the categoryBar
			// tag still points to it.
			if (border != null)
				border.setBackgroundResource(ResourceIds.itemBackground);
	
			// Native state is refreshed from the current photo before any mode starts, so each
			// edit begins from what is on screen.
			Helpers.nativeSetPhoto(canvasView.photo, 1);
			canvasView.startEditMode(mode);
			
			// tell core a mode is started
			NativeFunc.onStartEditor(mode);
	
			switch (mode)
			{
			case 1:
			{
				ViewGroup btnIndicator;
				// sel 1 highlights the first lips tab and any other value the third, matching the
				// two main-menu lips buttons (sub-categories 1 and 3).
				if (sel == 1)
					btnIndicator = (ViewGroup) findViewById(ViewIds.lipsItemOneId);
				else btnIndicator = (ViewGroup) findViewById(ViewIds.lipsItemThreeId);
				
				titleText.setText("Lips Makeup");
				lipsPanel.setVisibility(View.VISIBLE);
				// With sel -1 the lips panel shows with no tab selected and no bar loaded.
				if (sel == -1)
					return;
				if (btnIndicator != null)
				{
					btnIndicator.setBackgroundResource(ResourceIds.categorySelected);
					categoryBar.setTag(btnIndicator);
				}
				initLipsBar(mode, sel);
				return;
			}
			case 2:
				titleText.setText("Blusher Makeup");
				blushPanel.setVisibility(View.VISIBLE);
				if (sel == -1) return;
				ViewGroup btnBlushIndicator;
				// For blusher and eyebrow, sel 1 picks the first tab and any other value the
				// second.
				if (sel == 1)
					btnBlushIndicator = (ViewGroup) findViewById(ViewIds.blushItemOneId);
				else btnBlushIndicator = (ViewGroup) findViewById(ViewIds.blushItemTwoId);
				btnBlushIndicator.setBackgroundResource(ResourceIds.categorySelected);
				categoryBar.setTag(btnBlushIndicator);
				initBlushBar(mode, sel);
				return;
			case 3:
				titleText.setText("Eyebrow Makeup");
				eyebrowPanel.setVisibility(View.VISIBLE);
				if (sel == -1) return;
				ViewGroup btnEyebrowIndicator;
				if (sel == 1)
					btnEyebrowIndicator = (ViewGroup) findViewById(ViewIds.eyebrowItemOneId);
				else btnEyebrowIndicator = (ViewGroup) findViewById(ViewIds.eyebrowItemTwoId);
				btnEyebrowIndicator.setBackgroundResource(ResourceIds.categorySelected);
				categoryBar.setTag(btnEyebrowIndicator);
				initEyebrowBar(mode, sel);
				return;
			case 4:
				// Eye modes share one panel and differ only in title, subtitle icon and the mode
				// passed to bindEyeGroup.
				ImageView imgSubIcon = (ImageView)findViewById(ViewIds.subtitleIconId);
				titleText.setText("Eyelash Makeup");
				eyePanel.setVisibility(View.VISIBLE);
				imgSubIcon.setBackgroundResource(ResourceIds.eyelashTitleIcon);
				bindEyeGroup(mode, sel);
				return;
			case 5:
				imgSubIcon = (ImageView)findViewById(ViewIds.subtitleIconId);
				titleText.setText("Eyeliner Makeup");
				eyePanel.setVisibility(View.VISIBLE);
				imgSubIcon.setBackgroundResource(ResourceIds.eyelinerTitleIcon);
				bindEyeGroup(mode, sel);
				return;
			case 6:
				imgSubIcon = (ImageView)findViewById(ViewIds.subtitleIconId);
				titleText.setText("Double Eyelid");
				eyePanel.setVisibility(View.VISIBLE);
				imgSubIcon.setBackgroundResource(ResourceIds.eyelidTitleIcon);
				bindEyeGroup(mode, sel);
				return;
			case 7:
				imgSubIcon = (ImageView)findViewById(ViewIds.subtitleIconId);
				titleText.setText("Eye Shadow Makeup");
				eyePanel.setVisibility(View.VISIBLE);
				imgSubIcon.setBackgroundResource(ResourceIds.eyeShadowTitleIcon);
				bindEyeGroup(mode, sel);
				return;
			case 8:
				imgSubIcon = (ImageView)findViewById(ViewIds.subtitleIconId);
				titleText.setText("Eye Glitter");
				eyePanel.setVisibility(View.VISIBLE);
				imgSubIcon.setBackgroundResource(ResourceIds.eyeGlitterTitleIcon);
				bindEyeGroup(mode, sel);
				return;
			case 9:
				imgSubIcon = (ImageView)findViewById(ViewIds.subtitleIconId);
				titleText.setText("Eyeball Makeup");
				eyePanel.setVisibility(View.VISIBLE);
				imgSubIcon.setBackgroundResource(ResourceIds.eyeballTitleIcon);
				bindEyeGroup(mode, sel);
				return;
			// Retouch, filter, jewelry and decoration modes show the category bar and subtitle,
			// then break to the shared sub-item loader after the switch.
			case 20:
				titleText.setText("Beauty Retouch");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Auto Retouch");
				break;
			case 21:
				titleText.setText("Beauty Smooth");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Smoothing");
				break;
			case 22:
				titleText.setText("Beauty Sharpen");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Sharpening");
				break;
			case 27:
				titleText.setText("Beauty Filters");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Filters");
				break;
			case 23:
				titleText.setText("Face Reshape");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Reshape");
				break;
			case 24:
				titleText.setText("Beauty Slimming");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Slimming");
				break;
			case 25:
				titleText.setText("Blemish Removal");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Blemish");
				break;
			case 26:
				titleText.setText("Shape Leg - Taller");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Stretch Taller");
				break;
			case 30:
				titleText.setText("Earring Jewelry");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Earring");
				break;
			case 31:
				titleText.setText("Hair-band Jewelry");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Hair-band");
				break;
			case 32:
				titleText.setText("Necklet Jewelry");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Necklet");
				break;
			case 33:
				titleText.setText("Hat Jewelry");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Hats");
				break;
			case 34:
				titleText.setText("Bou Jewelry");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Bou");
				break;
			case 35:
				titleText.setText("Glass Jewelry");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Glasses");
				break;
			case 42:
				titleText.setText("Magazine Cover");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Magazine");
				break;
			case 43:
				titleText.setText("Flare Shining");
				categoryBar.setVisibility(View.VISIBLE);
				subtitleText.setText("Flare shine");
				break;
			// An unknown mode returns here, leaving the edit panel shown with no bar loaded.
			default:
				return;
			}
	
			// handle sub-item bar
			initSubItemBar(mode, -1); // no selection for special type
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	public void launchCropper(Uri uri)
	{
		// Opens the crop screen with the "EditTool" extra set to "1" and the image as data; its
		// result arrives in cropLauncher.
		Intent intent = new Intent(instance, ImageCrop.class);
		intent.putExtra("EditTool", "1");
		intent.setData(uri);
		cropLauncher.launch(intent);
	}
	
	
	/**
	 * System document picker limited to openable images; its result arrives in pickLauncher.
	 */
	public void launchPicker()
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		pickLauncher.launch(intent);
	}
	
	
	// remember to define a top button to call this procedure
	public void saveAndShare(final int method)
	{
		// Saves in the background, then acts on the method: 0 shows the saved dialog, 1 opens the
		// share chooser, and 2 shows a toast, clears the canvas and finishes.
		Log.d("MakeupStudio", "# procSaveSharePhoto... ");
		new AsyncTask<Void, Void, Boolean>()
		{
			protected void onPreExecute()
			{
				super.onPreExecute();
				AppUtil.showLoading(instance);
			}

			protected Boolean doInBackground(Void... params)
			{			
				// The name is fixed on the first save and reused after that. The pattern gives a
				// 12-digit timestamp followed by the quoted ".png", prefixed with "Photo_".
				if (fileName == null)
				{
					String stamp = new SimpleDateFormat("yyMMddHHmmss'.png'").format(new Date());
					fileName = "Photo_" + stamp;
				}
				// The resolution flag 1 is passed through; savePhoto turns it into 1 for the
				// gallery write.
				return savePhoto(fileName, 1);
			}// doInBackground

			protected void onPostExecute(final Boolean result)
			{
				super.onPostExecute(result);
				AppUtil.hideLoading();
				// A failed save leaves dirty set and only shows a toast.
				if (result)
				{
					dirty = false; // flush
					canvasView.invalidate();
					if (method == 0) // save
					{
						showSavedDialog();
					}
					else if (method == 1) // share
					{
						SysHelper.sharePhotoChooser(instance, fileName);
					}
					else if (method == 2) // quit dialog
					{
						Toast.makeText(instance, "Saved Successfully", Toast.LENGTH_LONG).show();
						canvasView.clearAll(); // make sure items cleaned
						finish(); // save and exit
					}
				}
				else Toast.makeText(instance, "Error occurred", Toast.LENGTH_LONG).show();
			}

		}.execute();
	}
	
	
	// create preview image. keepPhoto: not affected by photo changed again
	public void buildPreviewBitmap(boolean keepPhoto)
	{
		// Renders a round face thumbnail into previewBitmap. An opaque filled circle is drawn
		// first as a mask, then the photo is drawn over it with SRC_IN, so only pixels inside the
		// circle survive.
		try
		{
			int size = AppUtil.dp2Px(200);
			if (previewBitmap  == null)
				previewBitmap = Bitmap.createBitmap(size, size, Config.ARGB_8888);
			
			Canvas canvas = new Canvas(previewBitmap);
			previewBitmap.eraseColor(Color.TRANSPARENT); // clear
		    Paint pt = new Paint();
		    pt.setAntiAlias(true);
		    pt.setDither(true);
		    pt.setFilterBitmap(true);
		    pt.setStyle(Style.FILL);
		    RectF rect = new RectF(0, 0, size, size);
		    canvas.drawOval(rect, pt);

		    // draw the face in center
		    int cx = (int)landmarks[27 * 2];
		    // The crop square is centered on landmark 27, and half its side is 1.1 times the
		    // vertical gap down to landmark 8. With y values 400 and 600 the half side is 220,
		    // giving a 440 px square.
		    int cy = (int)landmarks[27 * 2 + 1];
		    int half = (int)((landmarks[8 * 2 + 1] - cy) * 1.1f);
			Rect dst = new Rect(cx - half, cy - half, cx + half, cy + half);
			pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			
			// savePhoto passes true because it already called drawLayers; false asks the canvas to
			// draw its layers first.
			if (!keepPhoto)
			{
				canvasView.drawLayers();
			}
			// Source coordinates are not clamped, so a face near an edge samples from outside the
			// photo and leaves that part of the circle empty.
			canvas.drawBitmap(canvasView.photo, dst, rect, pt);
			
			// recover bitmap
			Helpers.nativeGetPhoto(canvasView.photo, 1);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	

	// release photo to reduce memory
	public void releasePhoto()
	{
		// Frees the photo bitmap after detaching the canvas from its container; onDestroy calls
		// this.
		try
		{
			canvasContainer.removeAllViews();
			if (canvasView.photo != null)
			{
				canvasView.photo.recycle();
				canvasView.photo = null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// save photo to given file
	public boolean savePhoto(String name, int resolution)
	{
		// Composes layers into the photo, writes it to the gallery under the given name, refreshes
		// the preview, and then restores the raw photo from native code so editing continues on
		// uncomposed pixels.
		try
		{			
			canvasView.drawLayers();
			// Every save after the first removes the gallery entry of the same name first, so
			// repeated saves replace one file instead of failing on the name.
			if (savedCount > 0)
				SysHelper.deleteImageGallery(name, null);
			savedCount++;
			
			SysHelper.saveImageGallery(canvasView.photo, name, resolution == 1 ? 1 : 0, 0);
			
			// generate bitmap for preview
			buildPreviewBitmap(true);
			
			// recover raw bitmap
			Helpers.nativeGetPhoto(canvasView.photo, 1);
			dirty = false;
			return true;
		}
		catch (OutOfMemoryError oom_ex)
		{
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; both
			// cases return false.
			oom_ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	

	public void setButtonState(int index, boolean enabled)
	{
		try
		{
			// Index 1 selects the eraser; any other index selects blend. Enabled gives a gray tint
			// and the on background, disabled a dimmer tint and the off background.
			ImageButton btn = index == 1 ? eraserButton : blendButton;
			if (enabled)
			{
				btn.setColorFilter(new LightingColorFilter(grayColor, 1));
				btn.setBackgroundResource(ResourceIds.toolButtonOn);
			}
			else
			{
				btn.setColorFilter(new LightingColorFilter(disabledColor, 1));
				btn.setBackgroundResource(ResourceIds.toolButtonOff);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
	public void drawFaceCrop(Bitmap dstBitmap)
	{
		try
		{
			// Draws the face region of the photo into the target bitmap with SRC_IN, which keeps
			// the target's own alpha shape. Canvas requires a mutable target, and the exception
			// from a failed draw is only printed.
			Canvas canvas = new Canvas(dstBitmap);
			Paint pt = new Paint();
			pt.setFilterBitmap(true);
			pt.setStyle(Style.FILL);
			pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	
			// the source bitmap is preloaded into canvas photo bitmap
			int photoW = canvasView.photo.getWidth();
			int photoH = canvasView.photo.getHeight();
			
		    // draw rectangle region a little larger
			// compute face extent here
			int fx = (int)(landmarks[69 * 2] - landmarks[68 * 2]);
			int fy = (int)(landmarks[69 * 2 + 1] - landmarks[68 * 2 + 1]);
			
			// The face box is widened by 1/8 of its width on each side, 1/4 of its height above
			// and 1/8 below. A box from (100,200) to (300,500) becomes (75,125) to (325,537).
			int nx1 = (int)landmarks[68 * 2] - fx / 8;
			int ny1 = (int)landmarks[68 * 2 + 1] - fy / 4;
			int nx2 = (int)landmarks[69 * 2] + fx / 8; // plus
			int ny2 = (int)landmarks[69 * 2 + 1] + fy / 8;
		    
	        // Clamping keeps the source inside the photo; the region is then scaled to the whole
	        // target.
	        Rect src = new Rect(Math.max(nx1, 0), Math.max(ny1, 0), Math.min(nx2, photoW), Math.min(ny2, photoH));
			Rect dst = new Rect(0, 0, dstBitmap.getWidth(), dstBitmap.getHeight());
			canvas.drawBitmap(canvasView.photo, src, dst, pt);		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * A negative intensity hides the strength bar; any other value is shown with a floor of 3, so
	 * 0, 1 and 2 all display as 3.
	 */
	public void updateSeekBar(int intensity)
	{
		if (intensity < 0)
		{
			strengthSeekBar.setVisibility(View.GONE);
		}
		else
		{
			if (intensity < 3)
				intensity = 3;
			strengthSeekBar.setNewProgress(intensity);
			strengthSeekBar.setVisibility(View.VISIBLE);	
		}
	}
	
	/**
	 * The text is set and then faded out over 1200 ms.
	 */
	public void showHintText(String hint)
	{
		hintText.setText(hint);
		AnimLib.fadeOut(hintText, 1200);
	}


	/**
	 * Static so it can be called without an activity reference; it relies on instance having been
	 * set by onCreate.
	 */
	public static void showTipsDialog(String title, int imageRes)
	{
		Log.d("MakeupStudio", "## showTipsDialog ... ");
		final Dialog dialog = new Dialog(instance, StyleIds.styleResourceId);
		dialog.setContentView(LayoutIds.tipsLayout);
		
		TextView dialogTitle = (TextView) dialog.findViewById(ViewIds.dialogTitle);
		ImageView tipsImage = (ImageView) dialog.findViewById(ViewIds.tipsImage);
		dialogTitle.setText(title);
		tipsImage.setImageResource(imageRes);
		
		Button btnOK = (Button) dialog.findViewById(ViewIds.tipsOkButton);
		btnOK.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		Button btnCancel = (Button) dialog.findViewById(ViewIds.dialogCancel);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	/* 
	 * ******************************************************
	 * override events, basic management
	 * ******************************************************
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles the two request codes the same way as the launcher callbacks do, then always
		// forwards the result to the superclass.
		switch (requestCode)
		{
		case REQUEST_PICK:
		{
			if (resultCode == RESULT_OK)
			{
				sourceUri = data.getData();
				launchCropper(sourceUri);
			}
			else finish(); // normal back
		}
		break;
		case REQUEST_CROP:
			if (resultCode == RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				String filePath = (String)bundle.get("CropPath");
				loadNewPhoto(filePath, null);
			}
			else loadNewPhoto(null, sourceUri);
			break;
		default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before initMainLayout, whose lookups would otherwise find
		// nothing.
		setContentView(LayoutIds.mainLayout);
		// instance is assigned before any task or dialog runs, because they all use it as their
		// Context.
		instance = this;

		try
		{
			initMainLayout();
			// The texture helper is created and initialised with the "texfilter_insta" asset
			// folder before any photo loads.
			TexHelper.getInstance();
			TexHelper.init(this, "texfilter_insta");
			
			// load photo from launched path
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			String mode = (String)bundle.get("Mode");
			String filePath = (String)bundle.get("PhotoFile");
			// Launch routing: "EXTERNAL" with a URI loads it and disables the auto look,
			// "CAM_MAKEUP" with a URI loads it with the "CAMERA" marker, and a "PhotoFile" extra
			// loads that path. Every other case falls through to the picker.
			if (mode != null && mode.equals("EXTERNAL"))
			{
				Uri uri = intent.getData();
				if (uri != null)
				{
					loadNewPhoto("EXTERNAL", uri);
					return;
				}
			}
			else if (mode != null && mode.equals("CAM_MAKEUP"))
			{
				Uri uri = intent.getData();
				if (uri != null)
				{
					loadNewPhoto("CAMERA", uri);
					return;
				}
			}
			else if (filePath != null)
			{
				loadNewPhoto(filePath, null);
				return;
			}
			launchPicker();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Runs after the superclass, detaching the canvas and recycling its photo.
		releasePhoto();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is handled in order of depth: an open editor is discarded first, then the share
			// panel is closed, and only then is leaving the activity considered, with a save
			// prompt if the photo is dirty.
			if (editPanel.getVisibility() == View.VISIBLE)
			{
				exitEditor(false); // go back to panel
			}
			else if (sharePanel.getVisibility() == View.VISIBLE)
			{
				sharePanel.setVisibility(View.GONE);
			}
			else
			{
				if (dirty)
					showSaveChangeDialog();
				else
				{
					canvasView.clearAll(); // make sure items cleaned
					finish();
				}
			}
			// Back is always consumed here, so the superclass never finishes the activity on its
			// own.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
    	Log.d("MakeupStudio", "### onResume().....");
    	// An interstitial is requested on every resume, including returns from the picker and the
    	// cropper.
    	AdsMgr.showAdsInsters(); // show interstitial ad
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{	
		// forward outside events to child view here
		if (sharePanel.getVisibility() == View.GONE)
		{
			// Touches reach the canvas only while the share panel is fully GONE; the event still
			// goes to the superclass either way.
			canvasView.onTouch(event);
		}

		return super.onTouchEvent(event);
	}
}
