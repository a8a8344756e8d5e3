/*
 * Shows a face photo and routes editing to one of seven feature editors (lips, blusher, eyebrow,
 * eyes, beauty, jewel, accessory), chosen by the integer edit mode in etMode. startEditMode sets
 * the mode, and the applyItem, applyAction, intensity, touch and endEdit calls then dispatch to
 * the editor whose mode range holds it. Pan and zoom change supportMatrix; the resulting photo
 * matrix is pushed to the editors through updateMatrices so their overlays follow the image.
 * onDraw paints the photo and then each editor's overlay. loadLook reads a preset look from a JSON
 * asset on a background thread, applying filters to the photo and presets to the editors, and
 * drawLayers bakes the overlays into the bitmap.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

import org.json.JSONObject;

public class MakeupView extends PhotoEditorView {
	/**
	 * Set to the most recently constructed view; the constructor assigns it before building the
	 * editors, so each editor receives this view.
	 */
	public static MakeupView 		instance = null;
	public ImageView 				hintView = null;
	/**
	 * Loaded once in the constructor and restarted on every showHint.
	 */
	Animation 						hintAnim = null;
	public TwinkleAnim 				twinkleAnim = null;
	/**
	 * Handed to each new TwinkleAnim in startTwinkle; while null, the animation gets no bitmaps
	 * from here.
	 */
	public Bitmap[] 				animBitmaps = null;
	/**
	 * Reused by getPhotoRect, so every caller gets this same object, overwritten on the next call.
	 */
	public RectF 					photoRect = new RectF();
	
	// tonal filter parameters: from -128 to 128
	public float 					contrast = 0, brightness = 0;
	// from 0 to 2
	public float 					saturation = 1.0f;
	// -180 to 180
	public float 					hue = 0;
	
	private float[] 				pointBuffer = new float[4];
	
	/**
	 * When true, onDraw still draws the base photo through super but skips the twinkle and all
	 * editor overlays.
	 */
	public boolean 					skipDraw = false;
	
	/**
	 * Holds the values of the last preset read by loadLook; cleared by resetLook.
	 */
	public MakeupSettings 			look = new MakeupSettings();

	// edit states
	public int 						etMode = 0;
	
	// face features
	public FaceMakeupTool 			mouthMakeup;
	public MakeupController 		blusher;
	public MEyebrow 				eyebrow;
	public MEyeslib					eyes;
	public BeautyProc 				beauty;
	public DecoJewel 				jewel;
	public MakeupLayer				accessory;
	
	// for touch events
	private Matrix 					savedMatrix = new Matrix();
	// Touch Mode
	private static final int 		NONE = 0;
	private static final int 		DRAG = 1;
	private static final int 		ZOOM = 2;
	/**
	 * Gesture state for onTouch: DRAG after the first finger goes down, ZOOM once a second finger
	 * is far enough away, NONE after any finger lifts.
	 */
	private int 					touchMode = NONE;
	/**
	 * First-finger position at ACTION_DOWN; drag offsets are measured from it, not from the
	 * previous move.
	 */
	private PointF 					downPoint = new PointF();
	private PointF 					midPoint = new PointF();
	/**
	 * Finger spacing when the second finger went down; pinch scale is new spacing divided by this.
	 */
	private float 					oldDist = 1;
	private float 					oldRotation = 0;
	
	
	//////////////////////////////////////////////////////////////////
	public MakeupView(Context context) {
		super(context);
		
		etMode = 0;
		
		this.context = context;
		instance = this;
		
		this.hintAnim = AnimationUtils.loadAnimation(context, ThemeIds.blinkAnim);
	
		// Two handle bitmaps decoded here are passed only to the beauty editor below.
		Bitmap bmpTexSmallQ = BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.sideHandle);
		Bitmap bmpTexSmallR = BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.topHandle);

		// mouth makeup
		mouthMakeup = new FaceMakeupTool(instance);
		
		// blusher
		blusher = new MakeupController(instance);

		// eyebrow
		eyebrow = new MEyebrow(instance);

		// eyes
		eyes = new MEyeslib(instance);
		
		// beauty proc
		beauty = new BeautyProc(instance);
		beauty.updateBitmaps(bmpTexSmallQ, bmpTexSmallR);
		
		// jewel
		jewel = new DecoJewel(instance);
		
		// accessory
		accessory  = new MakeupLayer(instance);		
	}
	
	/**
	 * Limits v to the range from -r to r, assuming r is not negative; for example clamp(200, 180)
	 * gives 180 and clamp(-200, 180) gives -180.
	 */
	private float
	clamp(float v, float r)
	{
		return Math.min(r, Math.max(-r, v));
	}

	public MakeupStudio
	getEditor()
	{
		// The cast assumes the view was created with a MakeupStudio context; any other context
		// throws ClassCastException.
		return (MakeupStudio)context;
	}
	
	public int
	getEtMode()
	{
		return etMode;
	}
	
	/**
	 * Mode numbers: 0 is no edit, 1 lips, 2 blusher, 3 eyebrow, 4 to 9 eyes, 20 to 27 beauty, 30
	 * to 35 jewel, 40 to 44 accessory. The groups do not overlap, so at most one is...Mode test is
	 * true and each dispatch chain below picks at most one editor.
	 */
	public boolean
	isBlusherMode()
	{
		return (etMode == 2);
	}
	
	public boolean
	isEyeMode()
	{
		int md = etMode;
		return (md == 4 ||
				md == 5 ||
				md == 6 ||
				md == 7 ||
				md == 8 ||
				md == 9);
	}
	
	public boolean
	isLipsMode()
	{
		return (etMode == 1);
	}
	
	public boolean
	isEyebrowMode()
	{
		return (etMode == 3);
	}
	
	public boolean
	isBeautyMode()
	{
		int md = etMode;
		return ((md == 20 ||
				md == 21 ||
				md == 22 ||
				md == 27) ||
				(md == 24 ||
				md == 23 ||
				md == 25 ||
				md == 26));
	}
	
	public boolean
	isJewelMode()
	{
		int md = etMode;
		return ((md == 30 ||
				md == 31 ||
				md == 32) ||
				(md == 34 ||
				md == 33 ||
				md == 35));
	}
	
	public boolean
	isAccessoryMode()
	{
		int md = etMode;
		return ((md == 42 ||
				md == 43) ||
				(md == 44 ||
				md == 40 ||
				md == 41));
	}
	
	/////////////////////////////////////////////////////////////////////
	// rotates the hue by the given angle in degrees
	public ColorMatrix
	hueMatrix(float hue)
	{
		ColorMatrix m = new ColorMatrix();
		// Degrees are clamped to plus or minus 180 and turned into radians, so 90 gives pi/2; zero
		// returns the identity matrix unchanged.
		float h = clamp(hue, 180.0f) / 180.0f * (float) Math.PI;
		if(h == 0) return m;
		
		float cosVal = (float) Math.cos(h);
		float sinVal = (float) Math.sin(h);
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		
		// Rows are the red, green and blue outputs, rotating colour around the luminance axis with
		// weights 0.213, 0.715 and 0.072; alpha passes through and offsets are zero. At 180
		// degrees cos is -1 and sin is 0, so the red-from-red entry is 0.213 - 0.787 = -0.574.
		float[] mat = new float[]
		{
			lumR + cosVal * (1 - lumR) + sinVal * (-lumR),
			lumG + cosVal * (-lumG) + sinVal * (-lumG),
			lumB + cosVal * (-lumB) + sinVal * (1 - lumB),
			0,
			0,
			lumR + cosVal * (-lumR) + sinVal * 0.143f,
			lumG + cosVal * (1 - lumG) + sinVal * 0.140f,
			lumB + cosVal * (-lumB) + sinVal * (-0.283f),
			0,
			0,
			lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
			lumG + cosVal * (-lumG) + sinVal * lumG,
			lumB + cosVal * (1 - lumB) + sinVal * lumB,
			0,
			0,
			0,
			0,
			0,
			1,
			0,
			0,
			0,
			0,
			0,
			1,

		};
		
		// Concatenated onto a fresh identity, so the result is just the rotation matrix.
		m.postConcat(new ColorMatrix(mat));
		
		return m;
	}
	
	public int
	getBrightness()
	{
		// Inverse of setBrightness, from -128..128 back to a 0..100 slider value with truncation;
		// brightness 0 gives 128/255*100 = 50.19, returned as 50.
		return (int)((brightness + 128.0f) / 255.0f * 100.0f);
	}
	
	public int
	getContrast()
	{
		return (int)((contrast + 128.0f) / 255.0f * 100.0f);
	}
	
	public int
	getSaturation()
	{
		// Saturation 1.0, which means unchanged colour, reads back as 50.
		return (int)(saturation / 2.0f * 100.0f);
	}
	
	public int
	getHueColor()
	{
		// Hue 90 gives 50; a negative hue would give a negative value.
		return (int)(hue / 180.0f * 100.0f);
	}	
	
	public ColorMatrix
	getToneColor()
	{
		ColorMatrix cmCont = new ColorMatrix();
		
		// contrast filter
		float c = 1.0f + contrast / 128.0f;
		// The offset keeps mid-grey fixed, since c*127.5 + t = 127.5. For contrast 64, c = 1.5 and
		// t = -63.75; for contrast -128, c = 0 and every channel becomes 127.5.
		float t = (0.5f - 0.5f * c) * 255.0f;
		
		cmCont.set(new float[] {
				c,	0, 	0, 	0, t,
				0, 	c, 	0, 	0, t,
				0, 	0, 	c, 	0, t,
				0, 	0,	0,	1, 0});
		
		// add brightness
		ColorMatrix cmBr = new ColorMatrix(
			new float[]{
				1, 	0, 	0, 	0, brightness,
				0, 	1, 	0, 	0, brightness,
				0, 	0, 	1, 	0, brightness,
				0, 	0, 	0, 	1, 0});
		
		// postConcat applies each later matrix after the earlier one, so the order is contrast,
		// then brightness, then saturation, then hue.
		cmCont.postConcat(cmBr);
		
		// add saturation
		ColorMatrix cmSat = new ColorMatrix();
		// 0 gives greyscale and 1 leaves colours unchanged.
		cmSat.setSaturation(saturation);
		cmCont.postConcat(cmSat);
		
		// hue
		cmCont.postConcat(hueMatrix(hue));
		
		return cmCont;
	}
	
	public void
	applyToneFilter()
	{
		// The filter is rebuilt from all four fields each time, so any one setter keeps the other
		// three adjustments.
		clearColorFilter();
		ColorMatrix cmCont = getToneColor();
		
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cmCont);
		
		setColorFilter(f);
	}

	@Override
	protected void
	onDraw(Canvas canvas)
	{
		// The photo is drawn first so that every overlay below lands on top of it.
		super.onDraw(canvas);

		try {
			if(skipDraw)
				return;
			
			// draw twinkle animation
			if(twinkleAnim != null && 
					!twinkleAnim.isFinished()) {
				twinkleAnim.draw(canvas);
				// Requesting another frame while the animation is unfinished keeps it redrawing
				// until isFinished turns true.
				invalidate();
			}
			
			// draw overlay layer
			mouthMakeup.onDraw(canvas);
			
			// draw blusher
			blusher.draw(canvas);
			
			// eyebrow
			eyebrow.drawEyebrows(canvas);
			
			// for eyeslibs
			eyes.drawLayers(canvas);
						
			// draw jewels
			jewel.drawLayers(canvas);
			
			// draw accessory
			accessory.drawPhoto(canvas);
			
			// draw beauty filter mask
			if(isBeautyMode()) {
				// The beauty overlay is drawn only in a beauty mode, and last, so it sits above
				// all other layers.
				beauty.drawOverlay(canvas);
			}
		} catch(Exception e) {
				// An exception from one editor skips the remaining overlays for this frame only.
				e.printStackTrace();
		}
	}// onDraw
	
	public void
	setAnimBitmaps(Bitmap[] bitmaps)
	{
		animBitmaps = bitmaps;
	}
	
	public RectF
	getPhotoRect()
	{
		// Maps the bitmap bounds through the current photo matrix into view coordinates; photo
		// must be set first.
		int bw = photo.getWidth();
		int bh = photo.getHeight();
		Matrix m = getPhotoMatrix();
		photoRect.set(0, 0, bw, bh);
		m.mapRect(photoRect);
		
		return photoRect;
	}

	public Rect
	getBoundsRect()
	{
		Matrix m = getPhotoMatrix();
		Rect r0 = new Rect(0, 0, photo.getWidth(), photo.getHeight());
		RectF r1 = new RectF(r0);
		m.mapRect(r1);
		// Casting truncates toward zero, so an edge at 10.7 becomes 10.
		r0 = new Rect((int) r1.left, (int) r1.top, (int) r1.right, (int) r1.bottom);
		return r0;
	}	
	
	// from 0 to 100 to -128 to 128
	public void setBrightness(int progress)
	{
		// Slider 0..100 maps to -128..127; 50 gives 127.5 - 128 = -0.5, so a round trip through
		// getBrightness may drift by one step.
		brightness = (float) progress / 100.0f * 255.0f - 128.0f;
		applyToneFilter();
	}
	
	public void setContrast(int progress)
	{
		contrast = (float) progress / 100.0f * 255.0f - 128.0f;
		applyToneFilter();
	}

	public void setSaturation(int progress)
	{
		// Slider 50 gives saturation 1.0, meaning no change.
		saturation = (float) progress / 100.0f * 2.0f;
		applyToneFilter();
	}

	public void setHueColor(int progress)
	{
		// Slider 0..100 maps to 0..180 degrees, so this setter produces only non-negative hues.
		hue = (float) progress / 100.0f * 180.0f;
		applyToneFilter();
	}
	
	@Override
	public void
	invalidateOverlay()
	{
		super.invalidateOverlay();
		
		try {
			invalidate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	///////////////////////////////////////////////////////////////////
	// operation functions
	public void
	setFaceLandmarks(float[] faces)
	{
		// The same landmark array goes to five editors, jewel through updateJewelPoints; beauty
		// and accessory get none here.
		landmarks = faces;
		mouthMakeup.loadLandmarks(faces);

		blusher.setLandmarks(faces);
		
		eyebrow.setLandmarks(faces);
		
		eyes.setFacePoints(faces);
		
		// jewels
		jewel.updateJewelPoints(faces);
	}
	
	/**
	 * In mode 0, or any number outside the groups, the item is only logged.
	 */
	public void applyItem(MakeupStudio.MakeupItem it) {
		Log.showMsg("Item: " + it.index + ". File: " + it.assetPath);		
		if(isLipsMode()) {
			mouthMakeup.applySelection(it);
		} else if(isBlusherMode()) {
			blusher.applyOption(it);
		} else if(isEyebrowMode()) {
			eyebrow.onItemSelected(it);
		} else if(isEyeMode()) {
			eyes.onEditEvent(it);
		} else if(isBeautyMode()) {
			beauty.onFilterChanged(it);
		} else if(isJewelMode()) {
			jewel.applyJewel(it);
		} else if(isAccessoryMode()) {
			accessory.setLayer(it);
		}
	}
	
	/**
	 * Lips, blusher and eyebrow modes ignore actions.
	 */
	public void applyAction(int action) {
		if(isEyeMode()) {
			eyes.onStrengthChanged(action);
		} else if(isBeautyMode()) {
			beauty.commitEdit(action);
		} else if(isJewelMode()) {
			jewel.showErrorToast(action);
		} else if(isAccessoryMode()) {
			accessory.showHint(action);
		}
	}
	
	/**
	 * If the editor's finish call throws, the mode stays set and the hint stays up, because the
	 * reset steps are skipped.
	 */
	public void endEdit(boolean keep) {
		try {
			if(isLipsMode()) {
				mouthMakeup.finish(keep);
			} else if(isBlusherMode()) {
				blusher.finishEdit(keep);
			} else if(isEyebrowMode()) {
				eyebrow.restoreState(keep);
			} else if(isEyeMode()) {
				eyes.finishEdit(keep);
			} else if(isBeautyMode()) {
				beauty.finish(keep);
			} else if(isJewelMode()) {
				jewel.finishEdit(keep);
			} else if(isAccessoryMode()) {
				accessory.finishEdit(keep);
			}
			setEtMode(0);
			hideHint();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
		
	public void
	setItemVisible(boolean visible)
	{
		// Only these four editors toggle their controls; the view is redrawn in every mode.
		if(isLipsMode()) {
			mouthMakeup.setShowPoints(visible);
		} else if(isBlusherMode()) {
			blusher.setEditing(visible);
		} else if(isEyebrowMode()) {
			eyebrow.setHandlesVisible(visible);
		} else if(isEyeMode()) {
			eyes.setControlsVisible(visible);
		}

		invalidate();
	}	
	
	/**
	 * Serves beauty, jewel and accessory; setPartIntensity serves the other editors, and beauty
	 * appears in both through different calls.
	 */
	public void	setIntensity(int part, int progress)
	{
		// AppUtil.clamp is given bounds 1 and 99 before dispatch.
		progress = AppUtil.clamp(progress, 1, 99);
		
		if(isBeautyMode()) {
			beauty.setExtendPercent(part, progress);
		} else if(isJewelMode()) {
			jewel.setAlpha(part, progress); 
		} else if(isAccessoryMode()) {
			accessory.setAlphaProgress(part, progress);
		}		
	}
	
	public void
	setPartIntensity(int part, int progress)
	{
		progress = AppUtil.clamp(progress, 1, 99);
		
		if(isLipsMode()) {
			mouthMakeup.applyProgress(part, progress);
		} else if(isBlusherMode()) {
			blusher.setOpacity(part, progress);
		} else if(isEyebrowMode()) {
			eyebrow.setOpacity(part, progress);
		} else if(isEyeMode()) {
			eyes.setOpacity(part, progress);
		} else if(isBeautyMode()) {
			beauty.applyProgress(part, progress);
		}
	}
	
	public void
	startEditMode(int mode)
	{
		// The mode is stored first so the checks below see it; eyes and beauty also receive the
		// exact mode number.
		setEtMode(mode);
		
		if(isLipsMode()) {
			mouthMakeup.startEditing();
		} else if(isBlusherMode()) {
			blusher.beginEdit();
		} else if(isEyebrowMode()) {
			eyebrow.beginEdit();
		} else if(isEyeMode()) {
			eyes.beginEdit(mode);
		} else if(isBeautyMode()) {
			beauty.enterMode(mode, -1);
		} else if(isJewelMode()) {
			jewel.deactivate();
		} else if(isAccessoryMode()) {
			accessory.reset();
		}

		invalidate();
	}	
	
	// update affine transform matrix for all edit objects
	public void
	updateMatrices()
	{
		Matrix m = getPhotoMatrix();

		// fit mouth points
		mouthMakeup.transformPoints(m);

		// blusher
		blusher.applyMatrix(m);
		
		// eyebrow
		eyebrow.applyMatrix(m);
		
		// for eye-lib
		eyes.applyMatrix(m);
		
		// jewels
		jewel.applyMatrix(m);

		// apply matrix for beauty edit
		if(isBeautyMode()) {
			// Beauty receives the matrix only in a beauty mode, and accessory is not updated here.
			beauty.updateMatrix(m);
		}

		if(overlay != null) {
			// The listener is notified through onDelete after every matrix update.
			overlay.onDelete();
		}
		
		invalidate();
	}

	public void
	resetZoom()
	{
		try {
			float px = getWidth() / 2.0f;
			float py = getHeight() / 2.0f;
			supportMatrix = new Matrix();
			// A fresh support matrix scaled to 0.9 about the view centre replaces any pan or zoom;
			// before layout the size is 0 and the pivot is the top-left corner.
			supportMatrix.postScale(0.9f, 0.9f, px, py);
			
			// initial photo
			setImageMatrix(getPhotoMatrix());			
			// update local matrices
			updateMatrices();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void
	clearAll()
	{
		try {
			// Resets only the lips, blusher, eyebrow and eyes editors; beauty, jewel and accessory
			// keep their state.
			mouthMakeup.resetParams();
			blusher.reset();
			eyebrow.reset();
			eyes.resetLayers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// reset look, edit objects and photo to original state
	public void
	resetLook()
	{
		try {
			look.reset();
			
			// reset edit objects
			clearAll();
			
			// refresh photo: reset all changes to the original one
			Helpers.nativeGetPhoto(photo, 0);
			Helpers.nativeSetPhoto(photo, 1);
			
			invalidate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void
	showHint(float x, float y, int resid)
	{
		try {
			// Needs setHintView first; with no hint view the NullPointerException is caught and
			// printed.
			hintView.setImageResource(resid);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT); 
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// The margins place the hint at x, y from the parent's top-left, as the top rule pins
			// it to the top edge.
			lp.setMargins((int)x, (int)y, 0, 0);
			hintView.setLayoutParams(lp);
			
			hintView.setVisibility(VISIBLE);
			hintView.startAnimation(hintAnim);		
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void
	startTwinkle(int itemCount)
	{
		try {
			// Each call replaces any running twinkle; onDraw then drives it frame by frame.
			twinkleAnim = new TwinkleAnim(context);
			if(animBitmaps != null) {
				twinkleAnim.setBitmaps(animBitmaps);
			}

			RectF rc = getPhotoRect();
			// Given the shared photoRect, so it receives the photo's current bounds in view
			// coordinates.
			twinkleAnim.setup(itemCount, rc);
			
			invalidate();
		} catch(Exception e){
			e.printStackTrace();
		}
	}		
	
	public void
	loadLook(final int pos, final String label)
	{
		Log.showMsg("Looks: " + label);
		
		// onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker thread;
		// the look is reset first so the preset starts from a clean photo and editors.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void 
			onPreExecute()
			{
				super.onPreExecute();
				resetLook();
				NativeFunc.onStartEditor(15);
				AppUtil.showLoading(context);
			}
			
			@Override
			protected Boolean 
			doInBackground(Void... args)
			{
				try {
					// A label of party gives the key makeup_looks/party.ym.
					String key = String.format("makeup_looks/%s.ym", label);
					byte[] data = ResMgr.getDataPath(key);
					
					// Decoded with the platform default charset; a null result from getDataPath
					// throws and the task returns false.
					String jsdata = new String(data);
					JSONObject json = new JSONObject(jsdata);
					
					look.presetIndex = pos;
					// optString yields an empty string and optInt yields 0 for a missing key, so
					// an absent beauty_level still passes the >= 0 test and applies level 0.
					look.presetName = json.optString("name");
					look.type = json.optString("type");
					look.beautyLevel = json.optInt("beauty_level");
					
					// step.1 beauty filter
					if(look.beautyLevel >= 0)
					{
						TexHelper.applyFilterOnImage(TexHelper.getBeautyFilter(look.beautyLevel), photo);
					}
					
					// step.2 skin filter
					look.filterName = json.optString("filter_name");
					look.filterValue = json.optInt("filter_value");
					if(!look.filterName.equals("none"))
					{
						// A filter_value of 75 gives alpha 0.75; a missing filter_name is an empty
						// string, not none, so this branch still runs.
						float alpha = look.filterValue / 100.0f;
						TexHelper.applyFilterOnImage(TexHelper.getTexFilter(look.filterName, alpha), photo);
					}
					// Pushes the filtered photo to native code once both filter steps are done,
					// before the editor presets.
					Helpers.nativeSetPhoto(photo, 3);
					
					// step.3 mouth items
					look.lipsColor = json.optInt("lips_color");
					look.lipsValue = json.optInt("lips_value");
					// A colour of 0, including a missing key, skips the lips step; teeth whitening
					// follows the same rule.
					if(look.lipsColor > 0)
					{
						mouthMakeup.setColorAndOpacity(look.lipsColor, look.lipsValue);
					}
					look.teethWhiten = json.optInt("teeth_whiten");
					if(look.teethWhiten > 0) {
						mouthMakeup.applyWhitening(look.teethWhiten);
					}
					look.blusherTexel = json.optString("blusher_texel");
					look.blusherTexid = json.optInt("blusher_texid");
					look.blusherColor = json.optInt("blusher_color");
					look.blusherValue = json.optInt("blusher_value");
					
					// step.4 blusher
					if(!look.blusherTexel.equals("none"))
					{
						// A texel of b01.png gives the path makeup_blusher/b01.png.
						String itempath = "makeup_blusher/" + look.blusherTexel;
						int texid = look.blusherTexid;
						int color = look.blusherColor;
						int value = look.blusherValue;
						blusher.applyPreset(itempath, texid, color, value);
					}
					
					// step.5 eyebrow
					look.ebrowTexel = json.optString("ebrow_texel");
					look.ebrowTexid = json.optInt("ebrow_texid");
					look.ebrowColor = json.optInt("ebrow_color");
					look.ebrowValue = json.optInt("ebrow_value");
					look.ebrowClean = json.optInt("ebrow_clean");
					if(!look.ebrowTexel.equals("none"))
					{
						String itmpath = "makeup_eyebrow/" + look.ebrowTexel;
						int texid = look.ebrowTexid;
						int color = look.ebrowColor;
						int value = look.ebrowValue;
						int clean = look.ebrowClean;
						eyebrow.applyStyle(itmpath, texid, color, value, clean);
					}
					
					// step.6 eyelash
					look.elashTexel = json.optString("elash_texel");
					look.elashTexid = json.optInt("elash_texid");
					look.elashColor = json.optInt("elash_color");
					look.elashValue = json.optInt("elash_value");
					if(!look.elashTexel.equals("none"))
					{
						String itmpath = "makeup_eyelash/" + look.elashTexel;
						int texid = look.elashTexid;
						int color = look.elashColor;
						int value = look.elashValue;
						// The layer numbers passed to setAutoLook, 4 to 9, match the eye edit
						// modes: eyelash 4, eyeliner 5, eyelid 6, eyeshadow 7, glitter 8, eyeball
						// 9. Eyelid and glitter pass -1 in place of a colour.
						eyes.setAutoLook(4, itmpath, texid, color, value);
					}
					
					// step.7 eyeliner
					look.elinerTexel = json.optString("eliner_texel");
					look.elinerTexid = json.optInt("eliner_texid");
					look.elinerColor = json.optInt("eliner_color");
					look.elinerValue = json.optInt("eliner_value");
					if(!look.elinerTexel.equals("none"))
					{
						String itmpath = "makeup_eyeliner/" + look.elinerTexel;
						int texid = look.elinerTexid;
						int color = look.elinerColor;
						int value = look.elinerValue;
						eyes.setAutoLook(5, itmpath, texid, color, value);
					}
					
					// step.8 eyedlid
					look.elidTexel = json.optString("elid_texel");
					look.elidTexid = json.optInt("elid_texid");
					look.elidValue = json.optInt("elid_value");
					if(!look.elidTexel.equals("none"))
					{
						String itmpath = "makeup_eyedlid/" + look.elidTexel;
						int texid = look.elidTexid;
						int value = look.elidValue;
						eyes.setAutoLook(6, itmpath, texid, -1, value);
					}
					
					// step.9 eyeshadow
					look.eshadowTexel = json.optString("eshadow_texel");
					look.eshadowTexid = json.optInt("eshadow_texid");
					look.eshadowColor = json.optInt("eshadow_color");
					look.eshadowValue = json.optInt("eshadow_value");
					if(!look.eshadowTexel.equals("none"))
					{
						String itmpath = "makeup_eyeshad/" + look.eshadowTexel;
						int texid = look.eshadowTexid;
						int color = look.eshadowColor;
						int value = look.eshadowValue;
						eyes.setAutoLook(7, itmpath, texid, color, value);
					}
					
					// step.10 eyeglitter
					look.eglitterTexel = json.optString("eglitter_texel");
					look.eglitterTexid = json.optInt("eglitter_texid");
					look.eglitterValue = json.optInt("eglitter_value");
					if(!look.eglitterTexel.equals("none"))
					{
						String itmpath = "makeup_eglitter/" + look.eglitterTexel;
						int texid = look.eglitterTexid;
						int value = look.eglitterValue;
						eyes.setAutoLook(8, itmpath, texid, -1, value);
					}
					
					// step.11 eyeball
					look.eballTexel = json.optString("eball_texel");
					look.eballTexid = json.optInt("eball_texid");
					look.eballColor = json.optInt("eball_color");
					look.eballValue = json.optInt("eball_value");
					if(!look.eballTexel.equals("none"))
					{
						String itmpath = "makeup_eyeball/" + look.eballTexel;
						int texid = look.eballTexid;
						int color = look.eballColor;
						int value = look.eballValue;
						eyes.setAutoLook(9, itmpath, texid, color, value);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// A failure stops the remaining steps, but steps already applied stay on the
					// photo and editors.
					return false;
				}
				
				return true;
			}
			
			@Override
			protected void
			onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				
				// Runs after both success and failure; only a successful load passes the label to
				// the listener.
				AppUtil.hideLoading();
				NativeFunc.onEndEditor(1);
				
				// commit to photo
				Helpers.nativeGetPhoto(photo, 1);
				if(overlay != null && result) {
					overlay.onLabelChanged(label);
				}
			}
		}.execute();		
	}// loadLook
	
	
	public void
	drawLayers()
	{
		try
		{
			// Wraps the photo bitmap itself, so the overlays are baked in; Canvas rejects an
			// immutable bitmap with IllegalStateException, which is caught here. Later calls draw
			// on top, and beauty is not baked.
			Canvas cs = new Canvas(photo);
			
			// face tools
			mouthMakeup.drawOverlay(cs);
			blusher.drawTransformed(cs);
			eyebrow.drawBrowOverlay(cs);
			eyes.drawLayersInverted(cs);
			jewel.drawLayersInPhotoSpace(cs);
			accessory.drawScaled(cs);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void 
	onTouch(MotionEvent ev)
	{
		// The active editor sees the event first; if it reports an interaction in progress,
		// panning and zooming are skipped for this event.
		if(isLipsMode()) {
			mouthMakeup.onTouch(ev);
			if(mouthMakeup.isDragging()) return;
		} else if(isBlusherMode()) {
			blusher.onTouchEvent(ev);
			if(blusher.hasEdits()) return;
		} else if(isEyebrowMode()) {
			eyebrow.onTouch(ev);
			if(eyebrow.hasActivePoint()) return;
		} else if(isEyeMode()) {
			eyes.onTouch(ev);
			if(eyes.hasActiveSelection()) return;
		} else if(isBeautyMode()) {
			beauty.handleTouch(ev);
			if(beauty.isInteracting()) return;
		} else if(isJewelMode()) {
			jewel.onTouchEvent(ev);
			if(jewel.isBusy()) return;
		} else if(isAccessoryMode()) {
			accessory.onTouch(ev);
			if(accessory.canScroll()) return;
		}

		float curX, curY;
		
		try
		{			
			// Masking strips the pointer index bits so that second-finger down and up events match
			// their cases.
			switch(ev.getAction() & MotionEvent.ACTION_MASK)
			{
				// MotionEvent.ACTION_DOWN
				case MotionEvent.ACTION_DOWN: {
					curX = ev.getX();
					curY = ev.getY();
					// Snapshot of the support matrix; moves are applied to it fresh each time
					// rather than accumulated.
					savedMatrix.set(supportMatrix);
					downPoint.set(ev.getX(), ev.getY());
					hideHint();
					touchMode = DRAG;
					break;
				}
	
				// MotionEvent.ACTION_POINTER_DOWN
				case MotionEvent.ACTION_POINTER_DOWN: {
					oldDist = AppUtil.spacing(ev);
					// Spacing under 10 pixels is not treated as a pinch, since dividing by a
					// near-zero start distance would give huge scale jumps.
					if(oldDist > 10.0f) {
						savedMatrix.set(supportMatrix);
						AppUtil.midPoint(midPoint, ev);
						touchMode = ZOOM;
					}
					oldRotation = AppUtil.rotation(ev);
					break;
			    }
	
				// MotionEvent.ACTION_UP
				// MotionEvent.ACTION_POINTER_UP
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				{
					// Releasing at scale 1 or below recentres the image and re-syncs the editors.
					if(getScale() <= 1.0f) {
						centerImage(true, true);
						updateMatrices();
					}
					touchMode = NONE;
					break;
				}
				
				// MotionEvent.ACTION_MOVE
				case MotionEvent.ACTION_MOVE: {
					if(touchMode == DRAG) {
						curX = ev.getX() - downPoint.x;
						curY = ev.getY() - downPoint.y;

						supportMatrix.set(savedMatrix);
						supportMatrix.postTranslate(curX, curY);
						setImageMatrix(getPhotoMatrix());
						updateMatrices();
					} else if(touchMode == ZOOM) {
						float newDist = AppUtil.spacing(ev);
						// With oldDist 100 and newDist 150 the ratio 1.5 scales the snapshot about
						// the starting midpoint.
						float lastDist = newDist / oldDist;

						if(newDist > 10f) {
							supportMatrix.set(savedMatrix);
							supportMatrix.postScale(lastDist, lastDist, midPoint.x, midPoint.y);

							setImageMatrix(getPhotoMatrix());
							updateMatrices();
						}
					} 
					break;
				}
			}// switch
			invalidate();
			// for parent refresh
			if(this.getParent() != null)
			{
				ViewGroup pv = (ViewGroup)this.getParent();
				// The parent is redrawn as well so that views outside this one stay in step.
				pv.invalidate();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		 
	}// onTouch
	
	  
	public void hideHint() {
		try {
			// The animation is cleared before hiding so the blink does not keep running.
			hintView.setAnimation(null);
			hintView.setVisibility(ImageView.GONE);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
	public void setPhoto(Bitmap bitmap)
	{
		setImage(bitmap, true);
	}
	
	public void setListener(Listener l)
	{
		// The listener receives onDelete after matrix updates and onLabelChanged after a
		// successful loadLook.
		overlay = l;
	}
	
	public void setHintView(ImageView view)
	{
		hintView = view;
	}
	
	public void setSkipDraw(boolean value)
	{
		skipDraw = value;
		invalidate();
	}
		
	public void setEtMode(int state)
	{
		etMode = state;	
	}
		
	public Point
	getItemPoint(int index)
	{
		// Stays null in mode 0 or any mode outside the groups.
		Point pt = null;
		if(isLipsMode()) {
			pt = mouthMakeup.getProgressPoint(index);
		} else if(isBlusherMode()) {
			pt = blusher.getSliderValues(index);
		} else if(isEyebrowMode()) {
			pt = eyebrow.getProgressPoint(index);
		} else if(isEyeMode()) {				
			pt = eyes.getLayerState(index);
		} else if(isBeautyMode()) {
			pt = beauty.pointAt(index);
		} else if(isJewelMode()) {
			pt = jewel.selectJewel(index);
		} else if(isAccessoryMode()) {
			pt = accessory.selectType(index);
		}
		
		invalidate();
		
		return pt;
	}
	
	public int
	getZoomVal()
	{
		float scaleVal = getMatrixScaleX(baseMatrix);
		float ss = getMatrixScaleX(supportMatrix);
		// Zoom percent is the base x-scale times the support x-scale times 100; base 0.5 with
		// support 0.9 gives 45.
		return Math.round(scaleVal * ss * 100.f);
	}
	
	public void
	setZoomVal(int val)
	{
		try {
			float scaleVal = getMatrixScaleX(baseMatrix);
			float ss = getMatrixScaleX(supportMatrix);
			// The factor needed to reach val from the current zoom; going from 45 to 90 gives s =
			// 2. It is computed before centring and applied about the view centre.
			float s = (float) val / (scaleVal * ss * 100.f);
			
			centerImage(true, true);
			float px = getWidth() / 2.0f;
			float py = getHeight() / 2.0f;
			
			supportMatrix.postScale(s, s, px, py);
			
			// initial photo
			setImageMatrix(getPhotoMatrix());			
			// update local matrices
			updateMatrices();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
