/*
 * Runs the photo editor's beauty tools: filters, skin smoothing, a face-based reshape, slimming by
 * drag, blemish healing and lengthening a band of the image. enterMode picks the tool, then touch
 * events, slider changes and filter picks from the editor lead to the matching native call. Most
 * edits go through the native routines and numbered Helpers slots (1, 2, 3) and are then read back
 * into photoView.photo. Slow steps run in AsyncTasks, which show a loading indicator and redraw
 * the view when done. finish recycles the heal mask, commits a leg stretch if asked to, and sets
 * mode to -1.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.Log;

import java.nio.ByteBuffer;

public class BeautyProc
{
	//current edit mode: 20 auto beauty, 21 skin soften, 22 vivid skin, 23 warm tone,
	//24 face slim, 25 heal blemish, 26 leg reshape, 27 image filter; -1 when idle
	private int mode = 0;
	/**
	 * Index of the filter item or level given at enterMode; onFilterChanged passes it to
	 * autoBeauty, where it selects both the beauty filter and filterNames[level - 1].
	 */
	private int level = -1;
	
	private PhotoEditorView photoView;
	private Paint textPaint;
	private Paint circlePaint;
	private Paint filterPaint;
	
	private CropOverlay shapeTool = new CropOverlay();
	private int extendPercent = 0;	//Leg reshape

	/**
	 * Blurred ALPHA_8 brush built by buildHealMask; healPixels caches its bytes for the native
	 * heal call.
	 */
	private Bitmap healMask = null;
	private RectF tempRect = new RectF();
	/**
	 * Brush side length in image pixels; drawOverlay maps it to screen size with mapRadius.
	 */
	private int brushSize = 35;
	/**
	 * Cleared whenever the brush size may change, so the next applyHeal rebuilds the mask at the
	 * new size.
	 */
	public byte[] healPixels = null;

	/**
	 * Scratch rectangles shared by extendImage and drawExtendPreview; each call resets them before
	 * use.
	 */
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();

	private Rect clipRect = new Rect();
	
	private RectF topRect = new RectF();
	private RectF bottomRect = new RectF();
	
	/**
	 * Copy of the view matrix from the last update; updateMatrix uses it as the "from" transform
	 * when moving the crop overlay.
	 */
	private Matrix lastMatrix = null;
	
	private int touchState = 0;      //0: idle; 1: single touch down; 2: second pointer down
	private PointF downPoint = new PointF();
	private PointF movePoint = new PointF();

	public BeautyProc(PhotoEditorView view)
	{
		photoView = view;
		initPaints();
	}

	//Slims both cheeks inside the face box {left, top, right, bottom}; value is the strength in percent
    public static void nativeFaceReshape(float[] faceBox, int value)
    {
	    try 
	    {
			float left = faceBox[0], top = faceBox[1], right = faceBox[2], bottom = faceBox[3];
	        // Offset is a sixteenth of the face width plus up to three sixteenths scaled by value.
	        // Width 400, value 50: 400/16 = 25, plus 0.5 * 100 * 3/4 = 37.5, giving 62.5,
	        // truncated to 62.
	        int ofsv = (int)((right - left)/4/4 + value/100.0f * ((right - left)/4)*3/4);
	        //左脸
	        int x1 = (int)(left + (right - left) / 8);
	        // Anchors each cheek an eighth of the width in from its side and a sixth of the height
	        // up from the bottom. The drag moves inward by ofsv and upward by ofsv/2 (62 and 31 in
	        // the example).
	        int y1 = (int)(bottom - (bottom - top) / 6);
	        NativeFunc.procImageSlim(x1, y1, x1+ofsv, y1-ofsv/2, 1);
	        //右脸
	        int x2 = (int)(right - (right - left) / 8);
	        int y2 = (int)(bottom - (bottom - top) / 6);
	        NativeFunc.procImageSlim(x2, y2, x2-ofsv, y2-ofsv/2, 2);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
    }
    
	//Always returns the origin
	public Point pointAt(int idx)
	{
		return new Point(0, 0);
	}

	//Leg Reshape
	public void extendImage()
	{
		try {
			// Zero means no stretch was requested, so the photo is left unchanged.
			if (extendPercent == 0)
				return;
			
			RectF rectBox = shapeTool.getCropBounds();

			Matrix invMat = new Matrix();
			photoView.getPhotoMatrix().invert(invMat);
			// The crop box is in screen coordinates; the inverted view matrix maps it into bitmap
			// pixels.
			invMat.mapRect(rectBox);

			// The product is cast to int before dividing by 100. A box height of 205.7 at 10%
			// gives 2057 / 100 = 20 extra rows.
			int extHeight = (int) (rectBox.height() * extendPercent) / 100;
			int imgWidth  = photoView.photo.getWidth();
			int imgHeight = photoView.photo.getHeight();
			int newHeight = imgHeight + extHeight;
			Bitmap newPhoto = Bitmap.createBitmap(imgWidth, newHeight, photoView.photo.getConfig());
			Canvas canvas = new Canvas(newPhoto);
	        // Copies the whole original first so the columns outside the box stay in place; only
	        // the box's columns are redrawn below.
	        canvas.drawBitmap(photoView.photo, 0, 0, null);

			srcRect.set((int)rectBox.left, (int)rectBox.top, (int)rectBox.right, (int)rectBox.bottom);
			// Stretches the box rows downward by extHeight.
			dstRect.set((int)rectBox.left, (int)rectBox.top, (int)rectBox.right, (int)rectBox.bottom + extHeight);
			canvas.drawBitmap(photoView.photo, srcRect, dstRect, filterPaint);

			srcRect.set((int)rectBox.left, (int)rectBox.bottom, (int)rectBox.right, (int)imgHeight);
			// Shifts everything below the box down by extHeight, so that strip ends exactly at the
			// new bitmap height.
			dstRect.set((int)rectBox.left, (int)rectBox.bottom + extHeight, (int)rectBox.right, (int)newHeight);
			canvas.drawBitmap(photoView.photo, srcRect, dstRect, filterPaint);

			// The new, taller bitmap is handed to the native side before it replaces the view's
			// image.
			Helpers.nativeInitPhoto(newPhoto);
			photoView.setImage(newPhoto, true);
		}
	    catch (Exception e) {
	    	e.printStackTrace();
		}
	}

	//Heal Blemish - Build the patch
	public void buildHealMask()
	{
		Log.d("BeautyProc", "## calcHealMask...");
		try {
			Paint pen = new Paint();
	        pen.setAntiAlias(true);
	        pen.setColor(Color.WHITE);
	        pen.setAlpha(180);
	        // For brushSize 35, the blur radius is about 5.83 and the corner radius about 11.67.
	        // The rounded rect is inset by the blur radius (about 5.83 to 29.17) so the soft edge
	        // stays inside the bitmap.
	        float maskRad = brushSize / 6.0f;
	        BlurMaskFilter blur = new BlurMaskFilter(maskRad, BlurMaskFilter.Blur.NORMAL);
	        pen.setMaskFilter(blur);
	        
	        // Recycles the previous mask before replacing it, because the brush size may have
	        // changed.
	        if (healMask != null)
	        	healMask.recycle();
	        healMask = Bitmap.createBitmap(brushSize, brushSize, Bitmap.Config.ALPHA_8);
	        Canvas maskCanvas = new Canvas(healMask);
	        healMask.eraseColor(0);
	        
	        float radius = brushSize / 3.0f;        
	        RectF rect = new RectF(maskRad, maskRad, brushSize - maskRad, brushSize - maskRad);
	        maskCanvas.drawRoundRect(rect, radius, radius, pen);
		}
	    catch (Exception e) {
	    	e.printStackTrace();
		}
	}
	
//	drawOverlay
	public void drawOverlay(Canvas canvas)
	{
		try {
			//draw the heal mask icon
			if (!AppMain.isGold()) {
				if (healMask != null)
					canvas.drawBitmap(healMask, 100, 100, null);
			}

			//draw the brush circle while healing
			if (touchState == 1 && mode == 25) {
				// brushSize is in image pixels, so it is scaled by the current zoom. size is a
				// diameter, so half of it is drawn as the radius.
				int size = (int)photoView.getPhotoMatrix().mapRadius(brushSize);
				canvas.drawCircle(movePoint.x, movePoint.y, size/2, circlePaint);
			}

			if (mode == 26)
			{
				drawExtendPreview(canvas);
			}
		}
	    catch (Exception e) {
	    	e.printStackTrace();
		}
	}

	public void drawExtendPreview(Canvas canvas)
	{
		try {
		    // With no stretch yet, only the draggable crop overlay is shown.
		    if (extendPercent == 0)
		    {
		    	shapeTool.draw(canvas);
		    	return;
			}
				
			RectF extRect = photoView.getPhotoRect();
			RectF rectBox = shapeTool.getCropBounds();
			float exth = rectBox.height() * extendPercent / 100;
			
			topRect.set(rectBox.left,  rectBox.top,      rectBox.right,  rectBox.bottom + exth);
			// The lower strip starts one pixel above the stretched box's bottom, so the two draws
			// overlap by a pixel. Both rectangles are in screen coordinates and must be computed
			// before rectBox is mapped in place below.
			bottomRect.set(rectBox.left,  rectBox.bottom + exth-1, rectBox.right,  extRect.bottom + exth);
	
			Matrix invMat = new Matrix();
			photoView.getPhotoMatrix().invert(invMat);
			invMat.mapRect(rectBox);
	
			srcRect.set((int)rectBox.left, (int)rectBox.top,    (int)rectBox.right, (int)rectBox.bottom);
			// Here dstRect serves as the source area: from the box bottom to the bitmap bottom, in
			// image pixels.
			dstRect.set((int)rectBox.left, (int)rectBox.bottom, (int)rectBox.right, photoView.photo.getHeight());
			
			// Draws the box region stretched into topRect and the region below it shifted down,
			// previewing what extendImage will produce.
			canvas.drawBitmap(photoView.photo, srcRect, topRect, filterPaint);
			canvas.drawBitmap(photoView.photo, dstRect, bottomRect, filterPaint);
		}
	    catch (Exception e) {
	    	e.printStackTrace();
		}
	}

//	TouchEvent
	public void handleTouch(MotionEvent event)
	{
		try
		{
	        // Masking removes the pointer-index bits, so ACTION_POINTER_DOWN matches for any extra
	        // finger.
	        switch (event.getAction() & MotionEvent.ACTION_MASK)
	        {
	        case MotionEvent.ACTION_DOWN:
	        	downPoint.set(event.getX(), event.getY());
	        	photoView.hideHint();
				if (mode == 26)		
				{
					shapeTool.beginDrag(downPoint.x, downPoint.y);
					// A new touch in leg mode discards the previous stretch and resets the slider,
					// so the box can be moved or resized from zero.
					extendPercent = 0;
					photoView.getEditor().updateSeekBar(0);
				}
	        	
	        	touchState = 1;
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	// movePoint tracks the finger so drawOverlay can follow it with the brush circle.
	        	movePoint.set(event.getX(), event.getY());
				if (touchState == 1 && mode == 26)
					shapeTool.onDrag(event.getX(), event.getY());
				photoView.invalidate();
	            break;
	        case MotionEvent.ACTION_UP:
				// touchState is 1 only if no second finger went down. This way a multi-finger
				// gesture never applies a slim or heal, and the edit runs from the down point to
				// the lift point.
				if (touchState == 1 && mode == 24)
				{
					imageSlim(downPoint.x, downPoint.y, event.getX(), event.getY());
				}
				else if (touchState == 1 && mode == 25)
				{
					healBlemish(downPoint.x, downPoint.y, event.getX(), event.getY());
				}
				else if (mode == 26)
				{
					shapeTool.commitOffsets();
				}

				// Resets on every lift, so a gesture that once had two pointers stays blocked
				// until the next ACTION_DOWN.
				touchState = 0;
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	touchState = 2;
	            break;
	        }
		}
	    catch (Exception e) {
	    	e.printStackTrace();
		}        
	}

//	------------------ internal functions -----------------------------
//	Init paints
	public void initPaints()
	{
		touchState = 0;
		
		// Called from the constructor as well, so the crop overlay and paints are ready before any
		// draw or touch.
		shapeTool.setCropShape(5, false, true);
		shapeTool.setDisplayFlags(false, true);		
		
		filterPaint = new Paint();
		filterPaint.setAntiAlias(true);
		filterPaint.setDither(true);
		filterPaint.setFilterBitmap(true);
		
		circlePaint = new Paint();
		circlePaint.setStrokeWidth(2);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.WHITE);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);		
		textPaint.setTextSize(26);
	}

//	InitShapeEffect
	public void initShapeTool()
	{
		try {
			RectF photoRect = photoView.getPhotoRect();
			shapeTool.clearDrag();			
			shapeTool.setBoundsRect(photoRect.left, photoRect.top, photoRect.right, photoRect.bottom);
			shapeTool.setMovable(true);
			shapeTool.setShowGrid(false);
			
			// The box spans the full width, from the vertical middle to three quarters down. For a
			// rect with top 0 and height 800, it runs from 400 to 600.
			float cx = photoRect.top + photoRect.height()/2;
			float bottom = photoRect.bottom - photoRect.height()/4;
			shapeTool.setCropRect(photoRect.left, cx, photoRect.right, bottom);
			shapeTool.setResizeOptions(true, false);
		}
	    catch (Exception e) {
	    	e.printStackTrace();
		}
	}

	public boolean isInteracting()
	{
		// Slim and heal count as active only during a single-finger drag. Leg mode asks the
		// overlay whether it is resizing.
		if (mode == 24 && touchState == 1)
			return true;
		if (mode == 25  && touchState == 1)
			return true;
		if (mode == 26)
			return shapeTool.isResizing();
		
		return false;
	}
	
//	Apply blemish healing
	public boolean applyHeal(float left, float top, float right, float bottom)
	{
		try {
			// The mask is built lazily, and its ALPHA_8 bytes (one per pixel, plus any row
			// padding) are cached until healPixels is cleared.
			if (healPixels == null)
			{
				buildHealMask();
				ByteBuffer buffer = ByteBuffer.allocate(healMask.getByteCount());
				healMask.copyPixelsToBuffer(buffer);
				healPixels = buffer.array();
			}

			Matrix invMat = new Matrix();
			photoView.getPhotoMatrix().invert(invMat);

			float[] points = {left, top, right, bottom};
			invMat.mapPoints(points);

			// Only the lift point is used. The brush square is centred on it in image pixels: an
			// end at (200, 300) with brush 35 gives px 182 and py 282.
			int px = (int)(points[2] - brushSize / 2.0f);
			int py = (int)(points[3] - brushSize / 2.0f);
			NativeFunc.procImageHeal(0, 0, px, py, brushSize, 0, healPixels);
			// Reads the native result back into the displayed bitmap.
			Helpers.nativeGetPhoto(photoView.photo, 2);
			return true;
		}
	    catch (Exception e) {
	    	e.printStackTrace();
		}
		return false;
	}
	
//	Apply slim effect
	public boolean applySlim(float left, float top, float right, float bottom)
	{
		try {
			Matrix invMat = new Matrix();
			photoView.getPhotoMatrix().invert(invMat);

			float[] points = {left, top, right, bottom};
			// Maps the drag's start and end from screen to bitmap pixels before the native slim
			// call, which receives them truncated to ints.
			invMat.mapPoints(points);

			int x1 = (int)points[0];
			int y1 = (int)points[1];
			int x2 = (int)points[2];
			int y2 = (int)points[3];
			NativeFunc.procImageSlim(x1, y1, x2, y2, 0);
			Helpers.nativeGetPhoto(photoView.photo, 2);
			return true;
		}
	    catch (Exception e) {
	    	e.printStackTrace();
		}
		return false;
	}	
	
//  Handle filter changed
	public void onFilterChanged(MakeupStudio.MakeupItem item)
	{
		level = item.index;
    	// Cleared before work starts, so applyProgress skips merging until a new filter has been
    	// applied.
    	currentFilterName = null;
    	
		if (mode == 20)
		{
	        PhotoEditorView.Editor editor = photoView.getEditor();
	        
	        // Index 0 is the "none" item. It hides the slider and runs the slot 1 to slot 2 pair
	        // that the other resets also use. Other items start the auto beauty pass at the same
	        // 50 the slider is set to.
	        if (level != 0) {
	        	editor.updateSeekBar(50);
	        	autoBeauty(this.level, 50);	        	
	        }
	        else {
	        	editor.setSeekBarVisible(false);
	        	Helpers.nativeGetPhoto(photoView.photo, 1);
	        	Helpers.nativeSetPhoto(photoView.photo, 2);
	        }
		}
		else if (mode == 27)
    	{
			int progress = photoView.getEditor().getSeekBarProgress();			
			if (item.index != 0)
			{
				photoView.getEditor().setSeekBarVisible(true);
				progress = photoView.getEditor().getSeekBarProgress();
				// The assignment inside the call sets currentFilterName right away on this thread.
				// That lets applyProgress merge the filter while the background task is still
				// running.
				imageFilter(currentFilterName = item.label, progress);
			}
			else {
				photoView.getEditor().showHintText(item.label);
				photoView.getEditor().setSeekBarVisible(false);
				Helpers.nativeGetPhoto(photoView.photo, 1);
				Helpers.nativeSetPhoto(photoView.photo, 2);
			}
    	}
		
		photoView.invalidate();
	}

	public void commitEdit(int action)
	{
		// Action 0 only shows tips. Other actions commit slim or heal edits through slot 3 into
		// slot 2 and disable editor button 1 until the next edit enables it again.
		if (action == 0)
        {
        	showTips();
        }
        else if (mode == 24 || mode == 25)
        {
    		Helpers.nativeGetPhoto(photoView.photo, 3);
    		Helpers.nativeSetPhoto(photoView.photo, 2);
    		PhotoEditorView.Editor editor = photoView.getEditor();
			editor.setButtonState(1, false);
			photoView.invalidate();
        }
	}
	
    public void finish(boolean doProcess)
    {   
    	if (healMask != null) {
    		healMask.recycle();
    	}
    	healMask = null;
    	
    	// Cancelling leaves any leg stretch uncommitted and skips the redraw.
    	if (!doProcess) {
    		mode = -1;
    		return;
    	}

		if (mode == 26)
		{
			extendImage();
		}

    	mode = -1;
		photoView.invalidate();
    	return;
    }

	/**
	 * The first argument is ignored. The percent is stored only while leg mode is active.
	 */
	public void setExtendPercent(int unused, int percent)
	{
		if (mode == 26)
		{
			extendPercent = percent;
			photoView.invalidate();
		}
	}

	//Apply beauty process
	public void applyProgress(int unused, int progress)
	{
		// Maps 0..100 to 0..255: progress 50 gives 127.5, truncated to 127. Mode 20 blends at two
		// thirds of that (84), the same scaling autoBeauty uses.
		int depth = (int) (progress / 100.0f * 255f);

		if (mode == 20) {
			if (currentFilterName != null)
			{
				NativeFunc.procMergeFilter(0, depth*2/3);				
				Helpers.nativeGetPhoto(photoView.photo, 2);
			}
		}
		else if (mode == 27) {
			if (currentFilterName != null)
			{
				NativeFunc.procMergeFilter(1, depth);
				Helpers.nativeGetPhoto(photoView.photo, 2);
			}
		}
		else if (mode == 21) {
			beautySkin(0, progress);
		}
		else if (mode == 22) {
			beautySkin(1, progress);
		}
		else if (mode == 23) {
			applyTone(progress);
		}
		else if (mode == 25) {
			healPixels = null;			
			// Derives the brush from the slider: progress 0 gives 15, 60 gives 35 and 100 gives
			// 48. Clearing healPixels makes the next heal rebuild the mask.
			brushSize = photoView.getEditor().getSeekBarProgress()/3+15;
		}
		
		photoView.invalidate();
	}

	public void enterMode(int procMode, int procLevel)
	{
		mode = procMode;
		level = procLevel;
		touchState = 0;
		currentFilterName = null;
		// Copies the view matrix so updateMatrix has a baseline for later pan and zoom changes.
		lastMatrix = new Matrix(photoView.getPhotoMatrix());

		if (mode == 24)	{
			showHint(false);
		}
		else if (mode == 25)	{
			healPixels = null;
		}
		else if (mode == 26)	{			
			// Zoom is reset before initShapeTool so the crop box is laid out on the unzoomed photo
			// rect.
			photoView.resetZoom();			
			photoView.getEditor().updateSeekBar(0);
			extendPercent = 0;
			initShapeTool();
		}
	}
	
	public void updateMatrix(Matrix matrix)
	{
		if (mode == 26)
			shapeTool.transform(lastMatrix, matrix);		
		lastMatrix = new Matrix(matrix);
		photoView.invalidate();
	}
	
//	Process functions - Actually do image processing here ...
//	Auto Beautification..
	public void autoBeauty(final int level, final int intensity)
	{
		Log.d("BeautyProc", "# procAutoBeauty  level = " + level);

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            AppUtil.showLoading(photoView.context);
	        }
	        @Override
	        protected Boolean doInBackground(Void... params) {
	        	try {
	        		// The sequence is: native retouch on, read slot 2, apply the level's beauty
	        		// filter, store in slot 3, retouch off. The named lookup is then applied on
	        		// top, stored in slot 3, and merged at two thirds intensity.
	        		NativeFunc.procAutoRetouch(1);
		    		Helpers.nativeGetPhoto(photoView.photo, 2);
		    		
		    		TexHelper.applyFilterOnImage(TexHelper.getBeautyFilter(level), photoView.photo);
		    		Helpers.nativeSetPhoto(photoView.photo, 3);
		    		NativeFunc.procAutoRetouch(-1);
		    		
		    		// The level must be 1..5 for filterNames. Any other value throws here, the
		    		// exception is caught, and the task ends with false and an error toast.
		    		currentFilterName = filterNames[level - 1];
		    		TexHelper.applyFilterOnImage(TexHelper.getLookupFilter(String.format("%s/%s.png", "texfilter_beauty", currentFilterName), 1.0f), photoView.photo);
		    		
		    		Helpers.nativeSetPhoto(photoView.photo, 3);
		    		NativeFunc.procMergeFilter(0, (int)(intensity/100.0f*255f)*2/3);
		    		Helpers.nativeGetPhoto(photoView.photo, 2);
		    		return true;
	        	}
	    	    catch (Exception ex) {
	    	    	ex.printStackTrace();
	    	    }
	        	return false;
	        }
	        protected void onPostExecute(final Boolean success) {
	            super.onPostExecute(success);
	            AppUtil.hideLoading();
	            if (success) {	            	
					// onPostExecute runs on the main thread, so view calls and toasts are made
					// here rather than in doInBackground.
					photoView.startTwinkle(20);
					photoView.invalidate();
				}
				else {
					Toast.makeText(photoView.context, "Error occurred!", Toast.LENGTH_LONG).show();
				}
	        }
	    };
	    task.execute();
	}

	//Beauty Skin
	public void beautySkin(final int beauty, final int progress)
	{
		Log.d("BeautyProc", "# procBeautySkin  progress = " + progress);

		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            AppUtil.showLoading(photoView.context);
	        }
	        @Override
	        protected Integer doInBackground(Void... params) {
	    		// beauty 0 is used for mode 21 and 1 for mode 22. progress is passed straight
	    		// through at 0..100.
	    		NativeFunc.procBeautySkin(1, beauty, progress);

	    		Helpers.nativeGetPhoto(photoView.photo, 2);
	    		return 1;
	        }
	        protected void onPostExecute(final Integer result) {
	            super.onPostExecute(result);
	            AppUtil.hideLoading();
	            if (result == 1) {
					photoView.invalidate();
				}
				else {
					Toast.makeText(photoView.context, "Error occurred!", Toast.LENGTH_LONG).show();
				}
	        }
	    };
	    task.execute();
	}

	//Warm tone
	public void applyTone(final int progress)
	{
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            AppUtil.showLoading(photoView.context);
	        }
	        @Override
	        protected Boolean doInBackground(Void... params) {
	    		// Landmark entries 136..139 are passed as the face box {left, top, right, bottom},
	    		// so the array must hold at least 140 values. The slot 1 to slot 2 pair runs
	    		// first, so each slider value is applied to that state rather than stacking on the
	    		// last result.
	    		float[] lm = photoView.landmarks;
	    		Helpers.nativeGetPhoto(photoView.photo, 1);
	    		Helpers.nativeSetPhoto(photoView.photo, 2);
	    		nativeFaceReshape(new float[]{lm[136], lm[137], lm[138], lm[139]}, progress);
	    		Helpers.nativeGetPhoto(photoView.photo, 2);
	    		return true;
	        }
	        protected void onPostExecute(final Boolean result) {
	            super.onPostExecute(result);
	            AppUtil.hideLoading();
                photoView.invalidate();
	        }
	    };
	    task.execute();
	}

	//Heal Blemish
	public void healBlemish(final float left, final float top, final float right, final float bottom)
	{
		Log.d("BeautyProc", "# procHealBlemish...");

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }
	        @Override
	        protected Boolean doInBackground(Void... params) {
	    		// No loading indicator is shown, so a heal stroke gives quick feedback. A
	    		// successful edit enables editor button 1 for commitEdit.
	    		applyHeal(left, top, right, bottom);
	            return true;
	        }
	        protected void onPostExecute(final Boolean result) {
	            super.onPostExecute(result);
	            if (result) {
					photoView.invalidate();
					PhotoEditorView.Editor editor = photoView.getEditor();
					editor.setButtonState(1, true);
				}
				else {
					Toast.makeText(photoView.context, "Error occurred!", Toast.LENGTH_LONG).show();
				}
	        }
	    };
	    task.execute();
	}
	
	//Image filter
	public void imageFilter(final String filterName, final int alpha)
	{
		Log.d("BeautyProc", "# procImageFilter Name = " + filterName);
				
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            AppUtil.showLoading(photoView.context);
	        }
	        @Override
	        protected Boolean doInBackground(Void... params) {
	        	try {
		    		// Reads slot 1 first, so each filter choice starts from that state rather than
		    		// stacking on the last filter.
		    		Helpers.nativeGetPhoto(photoView.photo, 1);
		    		
		    		TexHelper.applyFilterOnImage(TexHelper.getLookupFilter(String.format("%s/%s.png", "texfilter_beauty", filterName), 1.0f), photoView.photo);
		    		
		    		Helpers.nativeSetPhoto(photoView.photo, 3);
		    		// The image filter merges at the full 0..255 strength, unlike auto beauty's
		    		// two thirds.
		    		NativeFunc.procMergeFilter(1, (int)(alpha/100.0f*255f));
		    		Helpers.nativeGetPhoto(photoView.photo, 2);
	        	    return true;
	        	}
	    	    catch (Exception e) {
	    	    	e.printStackTrace();
	    	    }
	    	    return false;
	        }
	        protected void onPostExecute(final Boolean result) {
	            super.onPostExecute(result);
	            AppUtil.hideLoading();
	            if (result) {
					photoView.getEditor().showHintText(filterName);
					photoView.invalidate();
				}
				else {
					Toast.makeText(photoView.context, "Error occurred!", Toast.LENGTH_LONG).show();
				}
	        }
	    };
	    task.execute();
	}
	
	//Image slim
	public void imageSlim(final float left, final float top, final float right, final float bottom)
	{
		Log.d("BeautyProc", "# procImageSlim...");

		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	        }
	        @Override
	        protected Boolean doInBackground(Void... params) {
	    		// The result of applySlim decides between enabling button 1 and showing the error
	    		// toast.
	    		return applySlim(left, top, right, bottom);
	        }
	        protected void onPostExecute(final Boolean result) {
	            super.onPostExecute(result);
	            if (result) {
					photoView.invalidate();
					PhotoEditorView.Editor editor = photoView.getEditor();
					editor.setButtonState(1, true);
				}
				else {
					Toast.makeText(photoView.context, "Error occurred!", Toast.LENGTH_LONG).show();
				}
	        }
	    };
	    task.execute();
	}

	public void updateBitmaps(Bitmap hBmp, Bitmap vBmp)
	{
		shapeTool.setHandleBitmaps(hBmp, vBmp);
	}

	public void showTips()
	{
		int rid;
		String title = null;

		// Modes 24 to 26 show an image dialog with a title. Other known modes show a text toast.
		// An unknown mode shows nothing.
		if (mode == 20 || mode == 27) {
			rid = TextIds.filterTips;
		}
		else if (mode == 21) {
			rid = TextIds.skinSoftenTips;
		}
		else if (mode == 22)  {
			rid = TextIds.vividSkinTips;
		}
		else if (mode == 23)  {
			rid = TextIds.toneWarmTips;
		}
		else if (mode == 24) {
			title = "Beauty Slim - Tips";
			rid = ImageIds.slimTips;
		}
		else if (mode == 25)  {
			title = "Blemish removal - Tips";
			rid = ImageIds.blemishTips;
		}
		else if (mode == 26)  {
			title = "Shape Leg Taller - Tips";
			rid = ImageIds.legTips;
		}
		else {
			return;
		}

		if (rid == ImageIds.slimTips || rid == ImageIds.blemishTips || rid == ImageIds.legTips) {
			MakeupStudio.showTipsDialog(title, rid);
		}
		else {
			String txt = AppUtil.getStringRS(rid);
			Toast.makeText(photoView.context, txt, Toast.LENGTH_LONG).show();
		}
	}

	public void showHint(boolean isToast)
	{
		RectF rect = photoView.getPhotoRect();
		// Places the slim hint icon a quarter of the way across and down the photo. A rect at (0,
		// 0) sized 800 by 600 puts it at (200, 150).
		float px = rect.left + rect.width()/4;
		float py = rect.top + rect.height()/4;
		photoView.showHint(px, py, ImageIds.slimHintIcon);
		
		if (isToast)
		{
			String txt = AppUtil.getStringRS(TextIds.slimHint);
            Toast.makeText(photoView.context, txt, Toast.LENGTH_LONG).show();
		}
	}
	

	/**
	 * Static, so it is shared by every instance. applyProgress merges a filter only while it is
	 * non-null.
	 */
	private static String currentFilterName;
    /**
     * Indexed by level - 1 in autoBeauty; each name picks a texfilter_beauty/<name>.png lookup
     * asset.
     */
    private static final String[] filterNames = {"Summery", "Furtive", "Elegant", "Leisure", "Dean"};
}
