/*
 * Lets a user edit lip makeup on a photo shown in a MakeupView: it copies two lip outlines out of
 * a flat landmark array, lets the user drag their points, and paints a colour fill, a texture band
 * or a whitening mask inside them. The outline points are normally held in view coordinates. Each
 * render step maps them back to photo pixels with the inverse photo matrix, draws, and then maps
 * them forward again. loadLandmarks must run before startEditing, because it sets lastMatrix. The
 * mode, set by startEditing or getProgressPoint, decides what applyProgress and applySelection
 * change. A touch runs onTouch, findNearestPoint, updateDrag, applyDrag and then renderOverlay,
 * while onDraw scales the photo-space overlay onto the screen.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

import java.nio.ByteBuffer;

public class FaceMakeupTool {
	
	private MakeupView view;
	
	public FaceMakeupTool(MakeupView v) {
		view = v;
		initPaints();
	}
	
	/**
	 * Editing mode: 1 drives the colour fill and pathPaint alpha, 2 drives the texture and its
	 * alpha, 3 drives whitening, and -1 is idle after finish.
	 */
	private int mode = -1;
	/**
	 * Flat x,y pairs of the upper outline (12 points) and the lower outline (10 points). Outside
	 * the render methods they hold view coordinates.
	 */
	private float[] upperPoints = null;
	private float[] lowerPoints = null;
	/**
	 * Positions of the four points that both outlines share. Upper positions 0, 6, 11 and 7 hold
	 * the same landmarks (48, 54, 60, 64) as lower positions 0, 5, 9 and 6, so index fields with
	 * the same digit pair up.
	 */
	private int upperIndex0;
	private int upperIndex1;
	private int lowerIndex0;
	private int lowerIndex1;
	private int upperIndex2;
	private int upperIndex3;
	private int lowerIndex2;
	private int lowerIndex3;
	
	/**
	 * Fill opacity, kept in 0..85 by the progress mapping in applyProgress and setColorAndOpacity.
	 */
	private int alpha = 50;
	private int color = 0;
	private int whitenLevel = 0;
	private int textureIndex = -1;
	private int colorIndex = -1;
	/**
	 * Overlay in photo pixels, placed at overlayRect. It is created lazily and freed by
	 * resetParams or by a cancelled finish.
	 */
	private Bitmap overlayBitmap = null;
	private Bitmap textureBitmap = null;
	private Rect overlayRect = null;
	private int textureAlpha = 255;
	private Bitmap maskBitmap = null;
	
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	
	private Paint photoPaint;
	private Paint filterPaint;
	private Paint clearPaint;
	private Paint textPaint;
	private Paint pathPaint;
	private Paint maskPaint;
	private Paint strokePaint;
	private Paint pointPaint;

	/**
	 * Lower and upper clamp, 3dp and 9dp, for the on-screen handle radius.
	 */
	private float minRadius;
	private float blurRadius;
	/**
	 * Only grows: loadLandmarks keeps the larger of its old value and the new lip spans, so later
	 * faces cannot shrink it.
	 */
	private float maxSpan = 0.0f;
	
	private int mouthWidth = 0;
	private int mouthHeight = 0;
	private float tiltAngle = 0.0f;
	
	private boolean showPoints = false;
	private boolean needsReset = true;
	
	private Path outlinePath = new Path();
	private float pointRadius = 4.5f;
	
	/**
	 * Static, so it is shared by every instance, and each initPaints call overwrites it with 3dp
	 * in pixels.
	 */
	public static float defaultRadius = 10.0f;
	/**
	 * Handle radius in screen pixels: defaultRadius scaled by the current matrix and clamped.
	 */
	private float defaultRadiusValue = 5.0f;
	
	/**
	 * The photo matrix that upperPoints and lowerPoints are currently mapped with. transformPoints
	 * needs it to undo the old mapping.
	 */
	private Matrix lastMatrix = null;

	/**
	 * Grabbed handle: group 0 is upper, 1 is lower and -1 is none. dragDx and dragDy are the
	 * pending offset from the touch origin, shown by drawHandles and only added to the points on
	 * release.
	 */
	private int dragGroup = -1;
	private int dragIndex = -1;
	private float dragDx;
	private float dragDy;
	private PointF touchOrigin = new PointF();
	/**
	 * 0 means idle, 1 means one finger is down and may drag, and 2 means a second finger went
	 * down, so moves are ignored until the next ACTION_DOWN.
	 */
	private int touchState = 0;
	
	/**
	 * Texture band heights in photo pixels, measured from the mouth centre in loadLandmarks.
	 */
	private int upperBandHeight;
	private int lowerBandHeight;
	
	public void initPaints()
	{
		// Runs from the constructor as well. pathPaint gets its blur only later, in updateMatrix,
		// once pointRadius is known.
		touchState = 0;
		alpha = 50;
		minRadius = AppUtil.dp2Px(3.0f);
		blurRadius = AppUtil.dp2Px(9.0f);
		defaultRadius = AppUtil.dp2Px(3.0f);
		
		pathPaint = new Paint();
		pathPaint.setDither(true);
		pathPaint.setAntiAlias(true);
		pathPaint.setAlpha(alpha);
		
		maskPaint = new Paint();
		maskPaint.setDither(true);
		maskPaint.setFilterBitmap(true);
		// Starts as SRC_ATOP, so the texture lands only on pixels already painted. renderOverlay
		// switches this per render.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		maskPaint.setAlpha(textureAlpha);
		
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		pointPaint = new Paint();
		pointPaint.setAntiAlias(true);
		pointPaint.setColor(Color.WHITE);
		pointPaint.setStyle(Paint.Style.FILL);
		
		photoPaint = new Paint();
		photoPaint.setAntiAlias(true);
		photoPaint.setFilterBitmap(true);
		filterPaint = new Paint();
		filterPaint.setAntiAlias(true);
		filterPaint.setDither(true);
		filterPaint.setFilterBitmap(true);
		clearPaint = new Paint();
		clearPaint.setAntiAlias(true);
		clearPaint.setDither(true);
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(26);
	}
	
	public void setShowPoints(boolean s) {
		showPoints = s;
		view.invalidate();
	}
	
	public void updateMatrix() {
		try {
			// Precondition: the points must still be in photo coordinates, as loadLandmarks leaves
			// them. This maps them once into view space and remembers the matrix for
			// transformPoints.
			lastMatrix = new Matrix(view.getPhotoMatrix());
			// The fill blur scales with pointRadius, which loadLandmarks derives from lip
			// thickness.
			pathPaint.setMaskFilter(new BlurMaskFilter(pointRadius, BlurMaskFilter.Blur.NORMAL));
			lastMatrix.mapPoints(upperPoints);
			lastMatrix.mapPoints(lowerPoints);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void applyProgress(int part, int progress) {
		if (mode == 1) {
			// Slider 0..100 maps to fill alpha 0..85; for example, progress 60 gives 0.6 * 85 =
			// 51.
			double alphaVal = ((double)progress / 100) * 85;
			setAlphaLevel((int)alphaVal);
			renderOverlay();
		}
		else if (mode == 2) {
			// Slider 0..100 maps to texture alpha 0..250; for example, progress 60 gives 150.
			double alphaVal = ((double)progress / 100) * 250;
			textureAlpha = (int)alphaVal;
			maskPaint.setAlpha((int)alphaVal);
			renderOverlay();
		}
		else if (mode == 3) {
			// Whitening level is floored at 0 before it reaches the native call.
			int val = Math.max(progress, 0);
			whitenLevel = val;
			applyWhitening(val);
		}
		view.invalidate();
	}
	
	/**
	 * Clears colour and texture choices and frees both bitmaps, so the next renderOverlay
	 * recomputes the overlay bounds. pathPaint keeps its current colour.
	 */
	public void resetParams() {
		alpha = 50;
		color = 0;
		whitenLevel = 0;
		textureIndex = -1;
		colorIndex = -1;
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
		}
		overlayBitmap = null;
		if (textureBitmap != null) {
			textureBitmap.recycle();
		}
		textureBitmap = null;
		textureAlpha = 255;
	}
	
	public void startEditing() {
		try {
			needsReset = false;
			showPoints = false;
			// Needs lastMatrix from updateMatrix; before loadLandmarks the exception is caught and
			// nothing past this line runs. For example, if the mapped radius is 40px and 9dp is
			// 27px, the handle radius becomes 27px.
			defaultRadiusValue = AppUtil.clamp(lastMatrix.mapRadius(FaceMakeupTool.defaultRadius), minRadius, blurRadius);
			mode = 1;
			whitenLevel = 0;
			touchState = 0;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void transformPoints(Matrix m) {
		try {
			// Called when the photo matrix changes. The points are first taken back to photo space
			// with the inverse of lastMatrix and then pushed through m. Skipping the inverse would
			// compound both transforms.
			defaultRadiusValue = AppUtil.clamp(m.mapRadius(FaceMakeupTool.defaultRadius), minRadius, blurRadius);
			Matrix inverseMatrix = new Matrix();
			lastMatrix.invert(inverseMatrix);
			inverseMatrix.mapPoints(upperPoints);
			inverseMatrix.mapPoints(lowerPoints);
			m.mapPoints(upperPoints);
			m.mapPoints(lowerPoints);
			lastMatrix = new Matrix(m);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void finish(boolean isApply) {
		try {
			if (isApply) {
				// Applying passes the view's photo to Helpers.nativeSetPhoto. Cancelling instead
				// drops colour and texture state and frees the bitmaps.
				Helpers.nativeSetPhoto(view.photo, 2);
			}
			else {
				alpha = 50;
				pathPaint.setAlpha(alpha);
				colorIndex = -1;
				textureIndex = -1;
				if (null != textureBitmap) {
					textureBitmap.recycle();
				}
				textureBitmap = null;
				if (null != overlayBitmap) {
					overlayBitmap.recycle();
				}
				overlayBitmap = null;
			}
			// Both paths hide the handles and return to idle mode.
			needsReset = true;
			showPoints = false;
			mode = -1;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isDragging() {
		return dragGroup >= 0 && dragIndex >= 0;
	}
	
	/**
	 * Each landmark k is read from landmarks[2k] and landmarks[2k+1]. The array must reach at
	 * least index 67, or the exception is caught part way through with some fields already set.
	 */
	public void loadLandmarks(float[] landmarks) {
		
		try {
			// Upper lip outline landmark indices
			int[] indices = new int[] { 48, 49, 50, 51, 52, 53, 54, 64, 63, 62, 61, 60 };
			int count = indices.length;
			upperPoints = new float[count * 2];
			for (int i = 0; i < count; ++i) {
				upperPoints[2 * i + 0] = landmarks[2 * indices[i] + 0];
				upperPoints[2 * i + 1] = landmarks[2 * indices[i] + 1];
			}
			
			upperIndex0 = 0;
			upperIndex1 = 6;
			upperIndex2 = 11;
			upperIndex3 = 7;
			
			// The vertical gap between landmarks 50 and 61 (and later 57 and 66) measures lip
			// thickness. Divided by 9 and clamped to 3.5..7.5 it becomes the fill blur: a 45px
			// span gives 5.
			maxSpan = Math.max(maxSpan, Math.abs(landmarks[2 * 50 + 1] - landmarks[2 * 61 + 1]));
			
			// Lower lip outline landmark indices
			indices = new int[] { 48, 59, 58, 56, 55, 54, 64, 65, 67, 60 };
			count = indices.length;
			lowerPoints = new float[count * 2];
			for (int i = 0; i < count; ++i) {
				lowerPoints[2 * i + 0] = landmarks[2 * indices[i] + 0];
				lowerPoints[2 * i + 1] = landmarks[2 * indices[i] + 1];
			}
			
			lowerIndex0 = 0;
			lowerIndex1 = 5;
			lowerIndex2 = 9;
			lowerIndex3 = 6;
			
			maxSpan = Math.max(maxSpan, Math.abs(landmarks[2 * 57 + 1] - landmarks[2 * 66 + 1]));
			
			pointRadius = AppUtil.clamp(maxSpan / 9, 3.5f, 7.5f);

			// The tilt of the line from corner 48 to corner 54. drawContour rotates the texture
			// bands by half of it.
			tiltAngle = AppUtil.rotation(landmarks[2 * 48 + 0], landmarks[2 * 48 + 1], landmarks[2 * 54 + 0], landmarks[2 * 54 + 1]);
			
			mouthWidth = (int)Math.abs(landmarks[2 * 54 + 0] - landmarks[2 * 48 + 0]);
			mouthHeight = (int)Math.abs(landmarks[2 * 66 + 1] - landmarks[2 * 62 + 1]);
			
			// Mouth centre, halfway between inner corners 60 and 64.
			float midX = (landmarks[2 * 60 + 0] + landmarks[2 * 64 + 0]) / 2;
			float midY = (landmarks[2 * 60 + 1] + landmarks[2 * 64 + 1]) / 2;
			
			// The upper band reaches from the centre to landmark 51 plus 1.5 times the larger
			// vertical offset of 50 from 51 or 52. For example, a distance of 20 and an offset of
			// 4 give 20 + 6 = 26.
			float spanY = Math.max(Math.abs(landmarks[2 * 50 + 1] - landmarks[2 * 51 + 1]), Math.abs(landmarks[2 * 50 + 1] - landmarks[2 * 52 + 1]));
			upperBandHeight = (int)AppUtil.spacing(midX, midY, landmarks[2 * 51 + 0], landmarks[2 * 51 + 1]) + (int)(spanY * 1.5f);
			lowerBandHeight = (int)AppUtil.spacing(midX, midY, landmarks[2 * 57 + 0], landmarks[2 * 57 + 1]);
			
			// Moves the freshly copied photo-space points into view space.
			updateMatrix();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void onTouch(MotionEvent event) {
		
		try {
			
			int action = event.getAction();
			// Masking strips the pointer index bits, so ACTION_POINTER_DOWN is recognised for any
			// finger.
			action = action & MotionEvent.ACTION_MASK;
			
			if (action == MotionEvent.ACTION_DOWN) {
				touchOrigin.set(event.getX(), event.getY());
				findNearestPoint(event.getX(), event.getY());
				touchState = 1;
			}
			else if (action == MotionEvent.ACTION_MOVE) {
				if (touchState == 1) {
					updateDrag(event.getX(), event.getY());
				}
			}
			else if (action == MotionEvent.ACTION_UP) {
				// Release commits whatever offset was recorded, even after a second finger stopped
				// further updates.
				applyDrag();
				touchState = 0;
			}
			else if (action == MotionEvent.ACTION_POINTER_DOWN) {
				touchState = 2;
			}
			view.invalidate();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void updateDrag(float x, float y) {
		try {
			// The offset is measured from the ACTION_DOWN position, not from the previous move.
			// Points stay unchanged until applyDrag, and drawHandles previews the offset.
			float dx = x - touchOrigin.x;
			float dy = y - touchOrigin.y;
			if (dragGroup >= 0) {
				dragDx = dx;
				dragDy = dy;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void applyDrag() {
		
		try {
			
			int upperCount = upperPoints.length / 2;
			int lowerCount = lowerPoints.length / 2;
			
			if (dragGroup == 0) {
				for (int i = 0; i < upperCount; ++i) {
					if (dragIndex == i) {
						upperPoints[i * 2] += dragDx;
						upperPoints[i * 2 + 1] += dragDy;
						// Corner points are shared with the lower outline
						if (i == upperIndex0) {
							lowerPoints[lowerIndex0 * 2] += dragDx;
							lowerPoints[lowerIndex0 * 2 + 1] += dragDy;
						}
						else if (i == upperIndex1) {
							lowerPoints[lowerIndex1 * 2] += dragDx;
							lowerPoints[lowerIndex1 * 2 + 1] += dragDy;
						}
						else if (i == upperIndex2) {
							lowerPoints[lowerIndex2 * 2] += dragDx;
							lowerPoints[lowerIndex2 * 2 + 1] += dragDy;
						}
						else if (i == upperIndex3) {
							lowerPoints[lowerIndex3 * 2] += dragDx;
							lowerPoints[lowerIndex3 * 2 + 1] += dragDy;
						}
						break;
					}
				}
			}
			else if (dragGroup == 1) {
				for (int i = 0; i < lowerCount; ++i) {
					if (dragIndex == i) {
						lowerPoints[i * 2] += dragDx;
						lowerPoints[i * 2 + 1] += dragDy;
						break;
					}
				}
			}
			// Re-renders only when a handle was actually grabbed, then clears the drag so a stray
			// ACTION_UP adds nothing.
			if (dragGroup >= 0 && dragIndex >= 0) {
				renderOverlay();
			}
			dragIndex = -1;
			dragGroup = -1;
			dragDx = 0;
			dragDy = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void findNearestPoint(float x, float y) {
		
		try {
			
			dragIndex = -1;
			dragGroup = -1;
			dragDx = 0;
			dragDy = 0;
			
			// Handles can be grabbed only while they are visible.
			if (!showPoints) {
				return;
			}
			
			int upperCount = upperPoints.length / 2;
			int lowerCount = lowerPoints.length / 2;
			
			// The first point within the radius plus 10px wins, and upper points are tested first.
			// Lower shared corners always sit on their upper twins, since both start on the same
			// landmarks and every move shifts both, so a corner touch always selects the upper
			// point.
			for (int i = 0; i < upperCount; ++i) {
				float spacing = AppUtil.spacing(x, y, upperPoints[i * 2], upperPoints[i * 2 + 1]);
				if (spacing < defaultRadiusValue + 10) {
					dragGroup = 0;
					dragIndex = i;
					return;
				}
			}
			
			for (int j = 0; j < lowerCount; ++j) {
				float spacing = AppUtil.spacing(x, y, lowerPoints[j * 2], lowerPoints[j * 2 + 1]);
				if (spacing < defaultRadiusValue + 10) {
					dragGroup = 1;
					dragIndex = j;
					return;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setAlphaLevel(int progress) {
		alpha = Math.max(progress, 0);
		// Paint.setColor replaces the alpha with the colour's own alpha channel, so the chosen
		// opacity is set again afterwards. The same holds in setColorValue.
		pathPaint.setColor(color);
		pathPaint.setAlpha(alpha);
		view.invalidate();
	}
	
	public void setColorValue(int value) {
		color = value;
		pathPaint.setColor(color);
		pathPaint.setAlpha(alpha);
		view.invalidate();
	}
	
	public Point getProgressPoint(int objType) {
		Point point = new Point();
		// Switches the editing mode as a side effect, then returns slider position in x and
		// selected item in y.
		mode = objType;
		if (objType == 1) {
			int p = alpha;
			// Inverse of applyProgress: alpha 51 gives 51 / 85 * 100 = 60.
			p = (int)((double)(p / 85.0f) * 100.0);
			point.x = p;
			point.y = colorIndex;
		}
		else if (objType == 2) {
			// The default textureAlpha of 255 reports as 102, above the 0..100 slider range.
			double alphaVal = ((double)textureAlpha / 250) * 100;
			point.x = (int)alphaVal;
			point.y = textureIndex;
		}
		else if (objType == 3) {
			int p = whitenLevel;
			// Whitening reports at least 5, although applyProgress stores smaller values.
			p = Math.max(p, 5);
			point.x = p;
		}
		return point;
	}
	
	public void applyWhitening(int level) {
		try {
			Matrix inverseMatrix = new Matrix();
			view.getPhotoMatrix().invert(inverseMatrix);
			// The mask is drawn in photo pixels, so the points are inverted first and restored
			// right after drawing.
			inverseMatrix.mapPoints(upperPoints);
			inverseMatrix.mapPoints(lowerPoints);
			// The tight lip bounds with no padding; its left, top, right and bottom go to the
			// native routine so the mask can be placed on the photo.
			Rect copyRect = computeBounds(0);
			maskBitmap = Helpers.getBitmapMask(copyRect.width(), copyRect.height());
			Canvas canvas = new Canvas(maskBitmap);
			maskBitmap.eraseColor(Color.TRANSPARENT);
			drawHighlight(canvas, copyRect.left, copyRect.top);
			view.getPhotoMatrix().mapPoints(upperPoints);
			view.getPhotoMatrix().mapPoints(lowerPoints);
			// A heap buffer sized to the bitmap, so array() returns the raw pixel bytes in the
			// bitmap's own format.
			ByteBuffer dstBuffer = ByteBuffer.allocate(maskBitmap.getByteCount());
			dstBuffer.rewind();
			maskBitmap.copyPixelsToBuffer(dstBuffer);
			byte[] bytes = dstBuffer.array();
			int[] imageInfo = new int[] { copyRect.left, copyRect.top, copyRect.right, copyRect.bottom };
			NativeFunc.procTeethWhiten(imageInfo, bytes, level);
			dstBuffer.clear();
			System.gc();
			Helpers.nativeGetPhoto(view.photo, 2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void applySelection(MakeupStudio.MakeupItem item) {
		try {
			if (mode == 1) {
				int index = item.index;
				// In colour mode, item 0 clears colour and texture together.
				if (index == 0) {
					resetParams();
				}
				else {
					colorIndex = index;
					setColorValue(Color.parseColor(Helpers.lipColors[index]));
					renderOverlay();
				}
			}
			else if (mode == 2) {
				if (null != textureBitmap) {
					textureBitmap.recycle();
				}
				textureBitmap = null;
				int index = item.index;
				textureIndex = index;
				// An index of 0 or less leaves no texture, so renderOverlay either returns early
				// or redraws the colour alone.
				if (index > 0) {
					textureBitmap = ResMgr.getBitmapPath(item.assetPath, 1);
				}
				renderOverlay();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		view.invalidate();
	}
	
	public void setColorAndOpacity(int index, int progress) {
		int val = 0;
		try {
			colorIndex = index;
			// An index outside lipColors or an unparsable colour returns before opacity changes.
			color = Color.parseColor(Helpers.lipColors[index]);
			val = color;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		// Same 0..100 to 0..85 mapping as applyProgress: progress 100 gives 85.
		double alphaVal = (((double)progress / 100) * 85);
		try {
			alpha = (int)alphaVal;
			pathPaint.setColor(val);
			pathPaint.setAlpha(alpha);
			renderOverlay();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void renderOverlay() {
		// Nothing is chosen and nothing exists to clear, so no overlay bitmap is made.
		if (colorIndex <= 0 && textureBitmap == null && overlayBitmap == null)
			return; // gloss alone (no colour) shows too
		try {
			Matrix inverseMatrix = new Matrix();
			view.getPhotoMatrix().invert(inverseMatrix);
			inverseMatrix.mapPoints(upperPoints);
			inverseMatrix.mapPoints(lowerPoints);
			if (null == overlayBitmap) {
				// Bounds are padded by half the mouth width on every side and fixed when the
				// bitmap is made. Later drags reuse them until resetParams or finish frees the
				// bitmap.
				overlayRect = computeBounds(mouthWidth / 2);
				overlayBitmap = Bitmap.createBitmap(overlayRect.width(), overlayRect.height(), Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(overlayBitmap);
			overlayBitmap.eraseColor(Color.TRANSPARENT);
			// With a colour, the texture uses SRC_ATOP over the painted fill. Without one, it
			// draws normally, and drawContour clips to the outline instead.
			maskPaint.setXfermode(colorIndex > 0 ? new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP) : null);
			// The save and restore drop the upper outline's clip before the lower outline is
			// drawn. Otherwise the lower lip would be clipped to the upper shape.
			canvas.save();
			drawContour(canvas, upperPoints, true, overlayRect.left, overlayRect.top);
			canvas.restore();
			drawContour(canvas, lowerPoints, false, overlayRect.left, overlayRect.top);
			view.getPhotoMatrix().mapPoints(upperPoints);
			view.getPhotoMatrix().mapPoints(lowerPoints);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void onDraw(Canvas canvas) {
		try {
			if (null != overlayBitmap) {
				srcRect.set(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
				dstRect.set(overlayRect);
				// The overlay is in photo pixels, so its rectangle is mapped to the screen and the
				// bitmap is scaled into it.
				view.getPhotoMatrix().mapRect(dstRect);
				canvas.drawBitmap(overlayBitmap, srcRect, dstRect, photoPaint);
				if (MakeupStudio.showLandmarks) {
					canvas.drawRect(dstRect, strokePaint);
				}
			}
			if (showPoints) {
				drawHandles(canvas);
			}
			// Debug view of the whitening mask outline, drawn from the screen-space points with no
			// offset.
			if (MakeupStudio.showLandmarks && mode == 3) {
				drawHighlight(canvas, 0, 0);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void drawOverlay(Canvas canvas) {
		try {
			Matrix inverseMatrix = new Matrix();
			view.getPhotoMatrix().invert(inverseMatrix);
			if (null != overlayBitmap) {
				srcRect.set(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
				// Draws with no matrix, so the target canvas must be in photo pixel coordinates.
				canvas.drawBitmap(overlayBitmap, srcRect, overlayRect, photoPaint);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void drawHighlight(Canvas canvas, int offsetX, int offsetY) {
		try {
			int upperIndex = upperIndex3;
			Paint whitePaint = new Paint();
			whitePaint.setAntiAlias(true);
			whitePaint.setColor(Color.WHITE);
			whitePaint.setMaskFilter(new BlurMaskFilter(3.5f, BlurMaskFilter.Blur.NORMAL));
			// Takes the inner lip points: upper positions 11, 10, 9, 8 and 7 (landmarks 60 to 64)
			// and lower positions 7 and 8 (landmarks 65 and 67). The offset moves them into the
			// caller's bitmap.
			PointF point0 = new PointF(upperPoints[2 * (upperIndex2 + 0) + 0] - offsetX, upperPoints[2 * (upperIndex2 + 0) + 1] - offsetY);
			PointF point6 = new PointF(upperPoints[2 * (upperIndex + 3) + 0] - offsetX, upperPoints[2 * (upperIndex + 3) + 1] - offsetY);
			PointF point5 = new PointF(upperPoints[2 * (upperIndex + 2) + 0] - offsetX, upperPoints[2 * (upperIndex + 2) + 1] - offsetY);
			PointF point4 = new PointF(upperPoints[2 * (upperIndex + 1) + 0] - offsetX, upperPoints[2 * (upperIndex + 1) + 1] - offsetY);
			PointF point3 = new PointF(upperPoints[2 * (upperIndex + 0) + 0] - offsetX, upperPoints[2 * (upperIndex + 0) + 1] - offsetY);
			PointF point2 = new PointF(lowerPoints[2 * (lowerIndex3 + 1) + 0] - offsetX, lowerPoints[2 * (lowerIndex3 + 1) + 1] - offsetY);
			PointF point1 = new PointF(lowerPoints[2 * (lowerIndex3 + 2) + 0] - offsetX, lowerPoints[2 * (lowerIndex3 + 2) + 1] - offsetY);
			outlinePath.reset();
			outlinePath.moveTo(point0.x, point0.y);
			// Each cubic pulls its middle control to the higher endpoint on the upper side (min y)
			// or the lower one (max y), so the shape bulges outward between the quadratic midpoint
			// runs.
			outlinePath.cubicTo(point0.x, point0.y, (point0.x + point6.x) / 2, Math.min(point0.y, point6.y), point6.x, point6.y);
			outlinePath.quadTo(point6.x, point6.y, (point6.x + point5.x) / 2, (point6.y + point5.y) / 2);
			outlinePath.quadTo(point5.x, point5.y, (point5.x + point4.x) / 2, (point5.y + point4.y) / 2);
			outlinePath.cubicTo(point4.x, point4.y, (point4.x + point3.x) / 2, Math.min(point4.y, point3.y), point3.x, point3.y);
			outlinePath.lineTo(point3.x, point3.y);
			outlinePath.cubicTo(point3.x, point3.y, (point3.x + point2.x) / 2, Math.max(point3.y, point2.y), point2.x, point2.y);
			outlinePath.quadTo(point2.x, point2.y, (point2.x + point1.x) / 2, (point2.y + point1.y) / 2);
			outlinePath.cubicTo(point1.x, point1.y, (point1.x + point0.x) / 2, Math.max(point0.y, point1.y), point0.x, point0.y);
			outlinePath.lineTo(point0.x, point0.y);
			// Filled white with a 3.5px blur, so the mask edge fades.
			canvas.drawPath(outlinePath, whitePaint);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void drawContour(Canvas canvas, float[] points, boolean isUpper, int offsetX, int offsetY) {
		try {
			PointF previousPoint = null;
			PointF currentPoint = null;
			previousPoint = new PointF();
			outlinePath.reset();
			PointF firstPoint = new PointF(points[0] - offsetX, points[1] - offsetY);
			outlinePath.moveTo(firstPoint.x, firstPoint.y);
			int count = points.length / 2;
			// Each step i draws the segment from point i-1 to point i, and i == count wraps back
			// to the first point to close the shape. quadTo with the previous point as control,
			// ending at the midpoint, smooths the line through the points.
			for (int i = 1; i <= count; ++i) {
				previousPoint = new PointF(points[(i - 1) * 2] - offsetX, points[(i - 1) * 2 + 1] - offsetY);
				currentPoint = (i == count) ? firstPoint : new PointF(points[i * 2] - offsetX, points[i * 2 + 1] - offsetY);
				if (isUpper) {
					if (currentPoint.x > previousPoint.x) {
						outlinePath.quadTo(previousPoint.x, previousPoint.y, (currentPoint.x + previousPoint.x) / 2, (currentPoint.y + previousPoint.y) / 2);
						// On the rightward run the curve stops at a midpoint, so a straight line
						// reaches the right corner exactly. For the upper outline that corner is
						// position 6.
						if (i == upperIndex1) {
							outlinePath.lineTo(currentPoint.x, currentPoint.y);
						}
					}
					else {
						// On the inner run, the segments 64 to 63 and 61 to 60 use a cubic that
						// bulges upward to the smaller y of their endpoints.
						if (i == upperIndex2 || i - 1 == upperIndex3) {
							outlinePath.cubicTo(previousPoint.x, previousPoint.y, (currentPoint.x + previousPoint.x) / 2, Math.min(currentPoint.y, previousPoint.y), currentPoint.x, currentPoint.y);
						}
						else {
							outlinePath.quadTo(previousPoint.x, previousPoint.y, (currentPoint.x + previousPoint.x) / 2, (currentPoint.y + previousPoint.y) / 2);
						}
					}
				}
				else if (currentPoint.x > previousPoint.x) {
					outlinePath.quadTo(previousPoint.x, previousPoint.y, (currentPoint.x + previousPoint.x) / 2, (currentPoint.y + previousPoint.y) / 2);
					if (i == lowerIndex1) {
						outlinePath.lineTo(currentPoint.x, currentPoint.y);
					}
				}
				else {
					// The lower inner segments 64 to 65 and 67 to 60 bulge downward to the larger
					// y instead.
					if (i == lowerIndex2 || i - 1 == lowerIndex3) {
						float maxY = Math.max(currentPoint.y, previousPoint.y);
						outlinePath.cubicTo(previousPoint.x, previousPoint.y, (currentPoint.x + previousPoint.x) / 2, maxY, currentPoint.x, currentPoint.y);
					}
					else {
						outlinePath.quadTo(previousPoint.x, previousPoint.y, (currentPoint.x + previousPoint.x) / 2, (currentPoint.y + previousPoint.y) / 2);
					}
				}
			}
			outlinePath.lineTo(firstPoint.x, firstPoint.y);
			if (colorIndex > 0) canvas.drawPath(outlinePath, pathPaint);
			else canvas.clipPath(outlinePath); // gloss alone: the texture within the lip outline
			if (null != textureBitmap) {
				// Upper lip uses the top third of the texture, lower lip the bottom half
				int bandHeight = textureBitmap.getHeight();
				Rect srcBand;
				Rect bandBounds;
				if (isUpper) {
					int upperIndex = upperIndex1;
					PointF rightPoint = new PointF(points[upperIndex * 2] - offsetX, points[upperIndex * 2 + 1] - offsetY);
					srcBand = new Rect(0, 0, textureBitmap.getWidth(), bandHeight / 3);
					// The cast binds before the division: 100.6 + 101.2 gives 201, then 100. The
					// upper band sits above this corner line, and the lower band sits below it.
					int midY = (int)(firstPoint.y + rightPoint.y) / 2;
					bandBounds = new Rect((int)firstPoint.x, midY - upperBandHeight, (int)rightPoint.x, midY);
				}
				else {
					int lowerIndex = lowerIndex1;
					PointF rightPoint = new PointF(points[lowerIndex * 2] - offsetX, points[lowerIndex * 2 + 1] - offsetY);
					srcBand = new Rect(0, bandHeight / 2, textureBitmap.getWidth(), bandHeight);
					int midY = (int)(firstPoint.y + rightPoint.y) / 2;
					bandBounds = new Rect((int)firstPoint.x, midY, (int)rightPoint.x, midY + lowerBandHeight);
				}
				float centerX = bandBounds.left + bandBounds.width() / 2;
				// The rotation pivots on the band edge that touches the corner line, so the band
				// turns about the mouth line.
				float centerY = isUpper ? bandBounds.bottom : bandBounds.top;
				canvas.save();
				canvas.rotate(tiltAngle / 2, centerX, centerY);
				canvas.drawBitmap(textureBitmap, srcBand, bandBounds, maskPaint);
				if (MakeupStudio.showLandmarks) {
					canvas.drawRect(bandBounds, strokePaint);
				}
				canvas.restore();
			}
			if (MakeupStudio.showLandmarks) {
				canvas.drawPath(outlinePath, strokePaint);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public Rect computeBounds(int offset) {
		// Returns null if either point array is missing.
		Rect rect = null;
		try {
			PointF point = null;
			int upperCount = upperPoints.length / 2;
			int lowerCount = lowerPoints.length / 2;
			int totalCount = upperCount + lowerCount;
			float minX = 0;
			float minY = 0;
			float maxX = 0;
			float maxY = 0;
			for (int i = 0; i < totalCount; ++i) {
				point = i >= upperCount ? new PointF(lowerPoints[(i - upperCount) * 2], lowerPoints[(i - upperCount) * 2 + 1]) : new PointF(upperPoints[i * 2], upperPoints[i * 2 + 1]);
				if (i == 0) {
					maxY = minY = point.y;
					maxX = minX = point.x;
				}
				else {
					minX = Math.min(minX, point.x);
					maxX = Math.max(maxX, point.x);
					minY = Math.min(minY, point.y);
					maxY = Math.max(maxY, point.y);
				}
			}
			// Truncated bounding box of both outlines, grown by offset on each side. For example,
			// x from 100.7 to 200.2 with offset 50 gives left 50 and right 250. It uses whatever
			// space the points are in, so callers invert them first.
			rect = new Rect((int)minX - offset, (int)minY - offset, (int)maxX + offset, (int)maxY + offset);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return rect;
	}
	
	public void drawHandles(Canvas canvas) {
		try {
			PointF point = null;
			int upperCount = upperPoints.length / 2;
			int lowerCount = lowerPoints.length / 2;
			for (int i = 0; i < upperCount; ++i) {
				// The grabbed handle is drawn at its pending offset along with Helpers.drawViewer.
				if (dragGroup == 0 && dragIndex == i) {
					point = new PointF(upperPoints[i * 2] + dragDx, upperPoints[i * 2 + 1] + dragDy);
					Helpers.drawViewer(view, canvas, point.x, point.y);
				}
				else {
					point = new PointF(upperPoints[i * 2], upperPoints[i * 2 + 1]);
				}
				canvas.drawCircle(point.x, point.y, 3, pointPaint);
				canvas.drawCircle(point.x, point.y, defaultRadiusValue, strokePaint);
			}
			for (int i = 0; i < lowerCount; ++i) {
				if (dragGroup == 1 && dragIndex == i) {
					point = new PointF(lowerPoints[i * 2] + dragDx, lowerPoints[i * 2 + 1] + dragDy);
					canvas.drawCircle(point.x, point.y, 3, pointPaint);
					canvas.drawCircle(point.x, point.y, defaultRadiusValue, strokePaint);
					Helpers.drawViewer(view, canvas, point.x, point.y);
				}
				else if (i != lowerIndex0 && i != lowerIndex1 && i != lowerIndex2 && i != lowerIndex3){
					point = new PointF(lowerPoints[i * 2], lowerPoints[i * 2 + 1]);
					canvas.drawCircle(point.x, point.y, 3, pointPaint);
					canvas.drawCircle(point.x, point.y, defaultRadiusValue, strokePaint);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
