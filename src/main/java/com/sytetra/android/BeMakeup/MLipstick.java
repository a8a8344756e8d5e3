/*
 * Keeps a lip outline taken from face landmarks, lets the user drag its points, and paints a
 * coloured and optionally patterned lip layer, plus a teeth-whitening pass on the edited photo.
 * setLandmarks must run first. It copies selected landmark coordinates into upperLipPoints and
 * lowerLipPoints, then updateMatrix maps them into view coordinates, where they stay between
 * calls. renderLipBitmap and whitenTeeth map them back through the inverted photo matrix, draw in
 * photo coordinates, and map them forward again, so those mappings must stay paired. Touches flow
 * from onTouchEvent to pickHandle, dragHandle and dropHandle, and draw shows the lip bitmap, the
 * handles and optional landmark outlines.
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

public class MLipstick {
	/**
	 * Static, so every instance shares it; init overwrites it with 3dp. It is the unscaled handle
	 * radius that mapRadius scales in beginEdit and applyMatrix.
	 */
	public static float baseRadius = 10f;
	private int mode = -1; // 1 for lip, 2 for pattern, 3 for teeth whiten
	private Paint lipPaint;
	private Paint outlinePaint;
	private Paint pointPaint;
	private Paint maskPaint;
	private Paint textPaint;
	private Paint clearPaint;
	private Paint overlayPaint;
	private Paint bitmapPaint;	
	private float minRadius;
	private float maxRadius;
	private float dragOffsetX;
	private float dragOffsetY;
	/**
	 * These are positions inside the point arrays, not landmark numbers. setLandmarks sets them so
	 * that upper 0, 6, 11 and 7 hold the same landmarks as lower 0, 5, 9 and 6, and dropHandle and
	 * drawHandles rely on those pairs.
	 */
	private int upperStartIndex;
	private int upperEndIndex;
	private int lowerStartIndex;
	private int lowerEndIndex;
	private int upperCornerIndex;
	private int upperSideIndex;
	private int lowerCornerIndex;
	private int lowerSideIndex;
	/**
	 * Interleaved x,y pairs: 12 points for the upper lip and 10 for the lower. They are held in
	 * view coordinates except inside renderLipBitmap and whitenTeeth.
	 */
	private float[] upperLipPoints = null;
	private float[] lowerLipPoints = null;
	private int opacity = 50;
	private int color = 0;
	private int whitenLevel = 0;
	private int textureIndex = -1;
	private int colorIndex = -1;
	private Bitmap lipBitmap = null;
	private Bitmap patternBitmap = null;
	/**
	 * Rectangle in photo coordinates, set on the first render while lipBitmap is null. draw maps
	 * it onto the screen, and drawPreview uses it as is.
	 */
	private Rect bounds = null;
	private int textureAlpha = 255;
	private Bitmap maskBitmap = null;
	private Rect srcRect = new Rect();
	private RectF dstRect = new RectF();
	/**
	 * Only grows, through Math.max in setLandmarks, so later landmarks keep the larger value from
	 * earlier ones.
	 */
	private float lipWidth = 0;
	private int mouthWidth = 0;
	private int lipHeight = 0;
	private float tiltAngle = 0;
	private int topHeight;
	private int bottomHeight;
	private MEditorView editorView;
	private boolean handlesVisible = false;
	private boolean canEdit = true;
	private Path path = new Path();
	private float blurRadius = 4.5f;
	private float touchRadius = 5f;
	/**
	 * The matrix last applied to the point arrays; applyMatrix inverts it to get back to photo
	 * coordinates before applying a new one.
	 */
	private Matrix baseMatrix = null;

	/**
	 * 0 selects the upper array, 1 the lower, -1 nothing; activeIndex is the point position within
	 * that array.
	 */
	private int activeGroup = -1;
	private int activeIndex = -1;
	private PointF touchDown = new PointF();
	/**
	 * 0 idle, 1 one finger down so moves update the drag, 2 a second finger joined so moves no
	 * longer change the offset.
	 */
	private int touchState = 0;	
	
	public MLipstick(MEditorView editorView) {
		this.editorView = editorView;
		init();
	}
	
	public void init() {
		touchState = 0;
		opacity = 50;
		minRadius = AppUtil.dp2Px(3f);
		maxRadius = AppUtil.dp2Px(9f);
		baseRadius = AppUtil.dp2Px(3f);
		
		lipPaint = new Paint();
		lipPaint.setDither(true);
		lipPaint.setAntiAlias(true);
		lipPaint.setAlpha(opacity);

		overlayPaint = new Paint();
		overlayPaint.setDither(true);
		overlayPaint.setFilterBitmap(true);
    	// SRC_ATOP keeps pattern pixels only where the lip colour painted just before already has
    	// pixels, so the texture stays inside the lip shape.
    	overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		overlayPaint.setAlpha(textureAlpha);

		outlinePaint = new Paint();
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setStrokeWidth(2);
		outlinePaint.setStyle(Paint.Style.STROKE);

		pointPaint = new Paint();
		pointPaint.setAntiAlias(true);
		pointPaint.setColor(Color.WHITE);
		pointPaint.setStyle(Paint.Style.FILL);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);

		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		maskPaint.setDither(true);
		maskPaint.setFilterBitmap(true);

		clearPaint = new Paint();
		clearPaint.setAntiAlias(true);
		clearPaint.setDither(true);
		clearPaint.setStyle(Paint.Style.FILL);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(26f);
	}

	/**
	 * Restores colour, pattern and whitening choices to defaults and frees both bitmaps, so draw
	 * shows no lip layer until renderLipBitmap runs again with a colour index above zero.
	 */
	public void reset() {
		opacity = 50;
		color = 0;
		whitenLevel = 0;
		textureIndex = -1;
		colorIndex = -1;
		if (lipBitmap != null) {
			lipBitmap.recycle();
		}
		lipBitmap = null;
		if (patternBitmap != null) {
			patternBitmap.recycle();
		}
		patternBitmap = null;
		textureAlpha = 255;
	}
	
	public void draw(Canvas canvas) {
		try {
			// lipBitmap was painted in photo coordinates at the size of bounds, so mapping bounds
			// through the photo matrix stretches it onto the matching screen area at the current
			// zoom.
			if (lipBitmap != null) {
				srcRect.set(0, 0, lipBitmap.getWidth(), lipBitmap.getHeight());
				dstRect.set(bounds);
				editorView.getPhotoMatrix().mapRect(dstRect);
				canvas.drawBitmap(lipBitmap, srcRect, dstRect, bitmapPaint);
				if (MakeupEditor.showLandmarks)
					canvas.drawRect(dstRect, outlinePaint);
			}
			if (handlesVisible)
				drawHandles(canvas);
			// Offsets are zero because the points are already in view coordinates here, unlike the
			// mask drawing in whitenTeeth.
			if (MakeupEditor.showLandmarks && mode == 3)
				drawLipOutline(canvas, 0, 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setLipColor(int color) {
		this.color = color;
		// Paint.setColor also replaces the alpha with the colour's own, so setAlpha must follow it
		// to keep the chosen opacity.
		lipPaint.setColor(this.color);
		lipPaint.setAlpha(opacity);
		editorView.invalidate();
	}

	public void setOpacity(int value) {
		// Negative input floors at 0; no upper limit is applied here, and callers in this class
		// pass at most 85 for strengths up to 100.
		opacity = Math.max(value, 0);
		lipPaint.setColor(this.color);
		lipPaint.setAlpha(opacity);
		editorView.invalidate();
	}

	/**
	 * Converts stored values back to slider percentages and sets mode as a side effect. Example:
	 * opacity 50 gives 50/85*100 = 58.8, truncated to 58; textureAlpha 255 gives 102; a
	 * whitenLevel of 0 reports 5 because of Math.max.
	 */
	public Point getSliderPoint(int mode) {
		Point point = new Point();
		this.mode = mode;
		if (this.mode == 1) {
			point.x = (int) (opacity / 85f * 100.0);
			point.y = colorIndex;
		} else if (this.mode == 2) {
			point.x = (int) (100 * (textureAlpha / 250.0));
			point.y = textureIndex;
		} else if (this.mode == 3) {
			point.x = Math.max(whitenLevel, 5);
		}
		return point;
	}
	
	/**
	 * Assumes the point arrays hold photo coordinates, as setLandmarks leaves them, and maps them
	 * once into view coordinates. It also installs a blur of blurRadius on lipPaint, which softens
	 * the painted lip edge.
	 */
	public void updateMatrix() {
		try {
			baseMatrix = new Matrix(editorView.getPhotoMatrix());	
			lipPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
			baseMatrix.mapPoints(upperLipPoints);
			baseMatrix.mapPoints(lowerLipPoints);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void beginEdit() {
		try {
			canEdit = false;
			handlesVisible = false;
			// Needs baseMatrix from updateMatrix; if it is null the exception is caught and mode
			// and the fields below keep their old values. The scaled radius is bounded by
			// minRadius and maxRadius, 3dp and 9dp from init.
			touchRadius = AppUtil.clamp(baseMatrix.mapRadius(baseRadius), minRadius, maxRadius);	
			mode = 1;
			whitenLevel = 0;
			touchState = 0;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setApplied(boolean applied) {
		try {
			if (applied) {
				// Only the applied path hands the photo to native code; the other path clears
				// colour, pattern and both bitmaps instead.
				Helpers.nativeSetPhoto(editorView.photo, 2);
			} else {
				opacity = 50;
				lipPaint.setAlpha(opacity);
				colorIndex = -1;
				textureIndex = -1;
				
				if (patternBitmap != null)
					patternBitmap.recycle();
				patternBitmap = null;
				
				if (lipBitmap != null)
					lipBitmap.recycle();
				lipBitmap = null;
			}
			// Both branches end with mode -1, so setStrength and applyOption change nothing until
			// a mode is set again.
			canEdit = true;
			handlesVisible = false;
			mode = -1;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// get lip bounds
	public Rect getBounds(int padding) {
		// Takes the min and max over all 22 points, seeding the extremes from the first point so
		// no starting value biases them. Coordinates are truncated to int before padding, and the
		// method returns null if a point array is missing, because the exception is caught.
		// Example: x from 100.7 to 180.2 with padding 60 gives left 40 and right 240.
		Rect rect = null;
		try {
			float x0 = 0;
			float y0 = 0;
			float x1 = 0;
			float y1 = 0;

			int nUp = upperLipPoints.length / 2;
			int n = nUp + lowerLipPoints.length / 2;
			for (int i = 0; i < n; i++) {
				float px = 0;
				float py = 0;
				if (i < nUp) {
					px = upperLipPoints[2 * i];
					py = upperLipPoints[2 * i + 1];
				} else {
					px = lowerLipPoints[2 * (i - nUp)];
					py = lowerLipPoints[2 * (i - nUp) + 1];
				}
				if (i == 0) {
					x0 = px;
					x1 = px;
					y0 = py;
					y1 = py;
				} else {
					x0 = Math.min(x0, px);
					x1 = Math.max(x1, px);
					y0 = Math.min(y0, py);
					y1 = Math.max(y1, py);
				}
			}
			rect = new Rect((int) x0 - padding, (int) y0 - padding, (int) x1
					+ padding, (int) y1 + padding);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rect;
	}

	// draw blurred white mouth opening shape, used as teeth mask
	public void drawLipOutline(Canvas canvas, int dx, int dy) {
		try {
			Paint pt = new Paint();
			pt.setAntiAlias(true);
			pt.setColor(Color.WHITE);
			pt.setMaskFilter(new BlurMaskFilter(3.5f, BlurMaskFilter.Blur.NORMAL));
			PointF p00 = new PointF(upperLipPoints[2*(upperCornerIndex+0)+0]-dx, upperLipPoints[2*(upperCornerIndex+0)+1]-dy);
			PointF p01 = new PointF(upperLipPoints[2*(upperSideIndex+3)+0]-dx, upperLipPoints[2*(upperSideIndex+3)+1]-dy);
			PointF p02 = new PointF(upperLipPoints[2*(upperSideIndex+2)+0]-dx, upperLipPoints[2*(upperSideIndex+2)+1]-dy);
			PointF p03 = new PointF(upperLipPoints[2*(upperSideIndex+1)+0]-dx, upperLipPoints[2*(upperSideIndex+1)+1]-dy);
			PointF p04 = new PointF(upperLipPoints[2*(upperSideIndex+0)+0]-dx, upperLipPoints[2*(upperSideIndex+0)+1]-dy);
			PointF p05 = new PointF(lowerLipPoints[2*(lowerSideIndex+1)+0]-dx, lowerLipPoints[2*(lowerSideIndex+1)+1]-dy);
			PointF p06 = new PointF(lowerLipPoints[2*(lowerSideIndex+2)+0]-dx, lowerLipPoints[2*(lowerSideIndex+2)+1]-dy);
			path.reset();
			path.moveTo(p00.x, p00.y);
			// Cubics on the top edge put their middle control at the smaller y, bowing toward the
			// top of a y-down canvas, while the bottom-edge cubics use the larger y; the quadTo
			// steps end on midpoints to smooth through the middle points.
			path.cubicTo(p00.x, p00.y, (p00.x+p01.x)/2.0f, Math.min(p00.y, p01.y), p01.x, p01.y);
			path.quadTo(p01.x, p01.y, (p01.x+p02.x)/2.0f, (p01.y+p02.y)/2.0f);
			path.quadTo(p02.x, p02.y, (p02.x+p03.x)/2.0f, (p02.y+p03.y)/2.0f);
			path.cubicTo(p03.x, p03.y, (p03.x+p04.x)/2.0f, Math.min(p03.y, p04.y), p04.x, p04.y);
			path.lineTo(p04.x, p04.y);
			path.cubicTo(p04.x, p04.y, (p04.x+p05.x)/2.0f, Math.max(p04.y, p05.y), p05.x, p05.y);
			path.quadTo(p05.x, p05.y, (p05.x+p06.x)/2.0f, (p05.y+p06.y)/2.0f);
			path.cubicTo(p06.x, p06.y, (p00.x+p06.x)/2.0f, Math.max(p00.y, p06.y), p00.x, p00.y);
			path.lineTo(p00.x, p00.y);
			canvas.drawPath(path, pt);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// set lip color and opacity directly
	public void setColorAndOpacity(int colorIdx, int percent) {
		try {
			colorIndex = colorIdx;
			color = Color.parseColor(Helpers.lipColors[colorIndex]);
			// Percent maps onto an alpha range of 0 to 85: 60 gives 85*0.6 = 51, and 100 gives 85.
			opacity = (int) (85 * (percent / 100.0));
			lipPaint.setColor(color);
			lipPaint.setAlpha(opacity);
			renderLipBitmap();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// apply selected lip color or pattern option
	public void applyOption(MakeupEditor.Item option) {
		try {
			if (mode == 1) {
				// Index 0 is the no-colour option and clears everything through reset, including
				// any pattern.
				if (option.index == 0) {
					reset();
				} else {
					colorIndex = option.index;
					setLipColor(Color.parseColor(Helpers.lipColors[colorIndex]));
					renderLipBitmap();
				}
			} else if (mode == 2) {
				if (patternBitmap != null)
					patternBitmap.recycle();
				patternBitmap = null;
				textureIndex = option.index;
				// A zero index clears the pattern. renderLipBitmap returns early while no colour
				// is chosen, so a pattern without a colour is not drawn.
				if (textureIndex > 0) {
					patternBitmap = ResMgr.getBitmapPath(option.assetPath, 1);
				}
				renderLipBitmap();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		editorView.invalidate();
	}

	// show/hide draggable lip points
	public void setHandlesVisible(boolean visible) {
		handlesVisible = visible;
		editorView.invalidate();
	}

	// set makeup strength
	public void setStrength(int index, int strength) {
		if (mode == 1) {
			setOpacity((int) (85 * (strength / 100.0)));
			renderLipBitmap();
		} else if (mode == 2) {
			// Strength maps onto 0 to 250, so 40 gives 100; getSliderPoint divides by 250 to
			// recover the percent.
			textureAlpha = (int) (250 * (strength / 100.0));
			overlayPaint.setAlpha(textureAlpha);
			renderLipBitmap();
		} else if (mode == 3) {
			whitenLevel = Math.max(strength, 0);
			whitenTeeth(whitenLevel);
		}
		editorView.invalidate();
	}
	
	/**
	 * Undoes baseMatrix with its inverse to return the points to photo coordinates, then applies
	 * the new matrix and stores it. Each call therefore replaces the transform rather than
	 * stacking a new one on top.
	 */
	public void applyMatrix(Matrix matrix) {
		try {
			touchRadius = AppUtil.clamp(matrix.mapRadius(baseRadius), minRadius, maxRadius);
			// update lip mask shape
			Matrix invertedMatrix = new Matrix();
			baseMatrix.invert(invertedMatrix);
			invertedMatrix.mapPoints(upperLipPoints);
			invertedMatrix.mapPoints(lowerLipPoints);
			matrix.mapPoints(upperLipPoints);
			matrix.mapPoints(lowerLipPoints);
			baseMatrix = new Matrix(matrix);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// draw lip bitmap in photo coordinates
	public void drawPreview(Canvas canvas) {
		// Draws straight into bounds with no matrix, so the target canvas must already be in photo
		// coordinates.
		try {
			Matrix drawMatrix = new Matrix();
			editorView.getPhotoMatrix().invert(drawMatrix);
			if (lipBitmap != null) {
				srcRect.set(0, 0, lipBitmap.getWidth(), lipBitmap.getHeight());
				canvas.drawBitmap(lipBitmap, srcRect, bounds, bitmapPaint);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// set lip shape from detect result
	public void setLandmarks(float[] points) {
		try {
			// Landmark i sits at points[2i] and points[2i+1], so points must hold at least 136
			// floats; a shorter array throws and is caught partway through.
			int[] upperIndices = {48, 49, 50, 51, 52, 53, 54, 64, 63, 62, 61, 60};
			upperLipPoints = new float[upperIndices.length * 2];
			for (int i = 0; i < upperIndices.length; ++i) {
				upperLipPoints[2*i + 0] = points[2*upperIndices[i] + 0];
				upperLipPoints[2*i + 1] = points[2*upperIndices[i] + 1];
			}
			// These pin the shared corners: upper 0 and lower 0 are both landmark 48, upper 6 and
			// lower 5 are 54, upper 11 and lower 9 are 60, and upper 7 and lower 6 are 64.
			upperStartIndex = 0;
			upperEndIndex = 6;
			upperCornerIndex = 11;
			upperSideIndex = 7;
			lipWidth = Math.max(lipWidth, Math.abs(points[2 * 50 + 1] - points[2 * 61 + 1]));

			int[] lowerIndices = {48, 59, 58, 56, 55, 54, 64, 65, 67, 60};
			lowerLipPoints = new float[lowerIndices.length * 2];
			for (int i = 0; i < lowerIndices.length; ++i) {
				lowerLipPoints[2 * i + 0] = points[2 * lowerIndices[i] + 0];
				lowerLipPoints[2 * i + 1] = points[2 * lowerIndices[i] + 1];
			}
			lowerStartIndex = 0;
			lowerEndIndex = 5;
			lowerCornerIndex = 9;
			lowerSideIndex = 6;
			lipWidth = Math.max(lipWidth, Math.abs(points[2 * 57 + 1] - points[2 * 66 + 1]));
			// Example: lipWidth 45 gives a blur of 5; 90 would give 10 and is held to the 7.5
			// bound.
			blurRadius = AppUtil.clamp(lipWidth / 9f, 3.5f, 7.5f);
			
			// Flat indices address landmark coordinates: 96 and 97 are landmark 48 and 108 and 109
			// are landmark 54, so tilt and mouthWidth come from those two points; 133 and 125 are
			// the y values of 66 and 62.
			tiltAngle = AppUtil.rotation(points[96], points[97], points[108], points[109]);
			mouthWidth = (int) Math.abs(points[108] - points[96]);
			lipHeight = (int) Math.abs(points[133] - points[125]);
			float cx = (points[120] + points[128]) / 2;
			float cy = (points[121] + points[129]) / 2;
			float spanY = Math.max(Math.abs(points[101] - points[103]), Math.abs(points[101] - points[105]));
			// cx,cy is the midpoint of landmarks 60 and 64. topHeight is its distance to landmark
			// 51 plus 1.5 times spanY, and bottomHeight is its distance to landmark 57; drawLip
			// uses both to size the pattern strips.
			topHeight = (int) AppUtil.spacing(cx, cy, points[102], points[103]) + (int) (spanY * 1.5f);
			bottomHeight = (int) AppUtil.spacing(cx, cy, points[114], points[115]);
			// Must come last, after every value is read in photo coordinates, because it moves the
			// point arrays into view coordinates.
			updateMatrix();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// draw draggale mask dots
	public void drawHandles(Canvas canvas) {
		try {
			// draw upper lip curve points
			int upperCount = upperLipPoints.length / 2;
			for (int i = 0; i < upperCount; ++i) {
				float px = upperLipPoints[2 * i];
				float py = upperLipPoints[2 * i + 1];
				// While dragging, the selected point is drawn at its stored position plus the
				// offset; the array itself only changes in dropHandle.
				if (activeGroup == 0 && activeIndex == i) {
					px = upperLipPoints[2 * i] + dragOffsetX;
					py = upperLipPoints[2 * i + 1] + dragOffsetY;

					// draw dragging point magnifer
					Helpers.drawViewer(editorView, canvas, px, py);
				}
				canvas.drawCircle(px, py, 3, pointPaint);
				canvas.drawCircle(px, py, touchRadius, outlinePaint);
			}

			// draw lower lip curve points
			int lowerCount = lowerLipPoints.length / 2;
			for (int i = 0; i < lowerCount; ++i) {
				float px = 0;
				float py = 0;

				if (activeGroup == 1 && activeIndex == i) {
					// draw dragging point
					px = lowerLipPoints[2 * i] + dragOffsetX;
					py = lowerLipPoints[2 * i + 1] + dragOffsetY;
					canvas.drawCircle(px, py, 3, pointPaint);
					canvas.drawCircle(px, py, touchRadius, outlinePaint);
					// draw dragging point magnifer
					Helpers.drawViewer(editorView, canvas, px, py);
				} else if (i == lowerStartIndex || i == lowerEndIndex
						|| i == lowerCornerIndex || i == lowerSideIndex) {
					// don't draw common points with upper lip
					continue;
				} else {
					px = lowerLipPoints[2 * i];
					py = lowerLipPoints[2 * i + 1];
					canvas.drawCircle(px, py, 3, pointPaint);
					canvas.drawCircle(px, py, touchRadius, outlinePaint);
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// whiten teeth with pixel process
	public void whitenTeeth(int level) {
		try {
			Matrix matrix = new Matrix();
			editorView.getPhotoMatrix().invert(matrix);
			matrix.mapPoints(upperLipPoints);
			matrix.mapPoints(lowerLipPoints);
			Rect bounds = getBounds(0);
			
			maskBitmap = Helpers.getBitmapMask(bounds.width(), bounds.height());
			Canvas maskCanvas = new Canvas(maskBitmap);
			maskBitmap.eraseColor(0);
			drawLipOutline(maskCanvas, bounds.left, bounds.top);
			editorView.getPhotoMatrix().mapPoints(upperLipPoints);
			editorView.getPhotoMatrix().mapPoints(lowerLipPoints);

			// ByteBuffer.allocate is heap-backed, so array() returns the copied mask bytes, one
			// buffer the size of the mask's byte count.
			ByteBuffer buffer = ByteBuffer.allocate(maskBitmap.getByteCount());
			buffer.rewind();
			maskBitmap.copyPixelsToBuffer(buffer);
			byte[] rgba = buffer.array();
			// Left, top, right and bottom in photo pixels tell the native side where the mask sits
			// on the photo.
			int[] rect = {bounds.left, bounds.top, bounds.right, bounds.bottom};
			NativeFunc.procTeethWhiten(rect, rgba, level);
			buffer.clear();
			System.gc();
			Helpers.nativeGetPhoto(editorView.photo, 2);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// render lip bitmap
	public void renderLipBitmap() {
		// Index -1 or the 0 option means there is no colour to render, and any existing bitmap is
		// left as it is.
		if (colorIndex <= 0) return;
		try {
			Matrix drawMatrix = new Matrix();
			editorView.getPhotoMatrix().invert(drawMatrix);
			drawMatrix.mapPoints(upperLipPoints);
			drawMatrix.mapPoints(lowerLipPoints);
			// bounds and the bitmap size are fixed at the first render, padded by half the mouth
			// width (mouthWidth 120 pads 60 px a side). Later renders erase and reuse the same
			// bitmap.
			if (lipBitmap == null) {
				bounds = getBounds(mouthWidth / 2);
				lipBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
			}
			Canvas bitmapCanvas = new Canvas(lipBitmap);
			lipBitmap.eraseColor(0);
			// bounds.left and bounds.top shift photo coordinates into bitmap-local pixels.
			drawLip(bitmapCanvas, upperLipPoints, true, bounds.left, bounds.top);
			drawLip(bitmapCanvas, lowerLipPoints, false, bounds.left, bounds.top);
			// Maps forward with the current photo matrix, returning the points to the view
			// coordinates they had on entry.
			editorView.getPhotoMatrix().mapPoints(upperLipPoints);
			editorView.getPhotoMatrix().mapPoints(lowerLipPoints);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// draw lip shape on canvas with lip paint and texture
	public void drawLip(Canvas canvas, float[] lipPoints, boolean isUpper, int dx, int dy) {
		try {
			PointF point1 = new PointF();
			PointF point2 = new PointF();
			path.reset();
			PointF first = new PointF(lipPoints[0] - dx, lipPoints[1] - dy);
			path.moveTo(first.x, first.y);
			
			int count = lipPoints.length / 2;
			// i runs up to count so the last pass links the final point back to first.
			for (int i = 1; i <= count; i++) {
				int idx1 = i-1;
				point1 = new PointF(lipPoints[2 * idx1] - dx, lipPoints[2 * idx1 + 1] - dy);
				if (i == count) {
					point2 = first;
				} else {
					int idx2 = i;
					point2 = new PointF(lipPoints[2 * idx2] - dx, lipPoints[2 * idx2 + 1] - dy);
				}
				if (isUpper) {
					// Rightward segments end at midpoints with the point itself as control. On
					// reaching upperEndIndex, lineTo snaps to that point so the path passes
					// exactly through the corner.
					if (point2.x > point1.x) {
						path.quadTo(point1.x, point1.y, (point2.x + point1.x) / 2.0f, (point2.y + point1.y) / 2.0f);
						if (i == upperEndIndex)
							path.lineTo(point2.x, point2.y);
					} else if (idx1 == upperSideIndex || i == upperCornerIndex) {
						float y = Math.min(point2.y, point1.y);
						path.cubicTo(point1.x, point1.y, (point2.x + point1.x) / 2.0f, y, point2.x, point2.y);
					} else {
						path.quadTo(point1.x, point1.y, (point2.x + point1.x) / 2.0f, (point2.y + point1.y) / 2.0f);
					}
				} else {
					if (point2.x > point1.x) {
						path.quadTo(point1.x, point1.y, (point2.x + point1.x) / 2.0f, (point2.y + point1.y) / 2.0f);
						if (i == lowerEndIndex)
							path.lineTo(point2.x, point2.y);
					} else if (idx1 == lowerSideIndex || i == lowerCornerIndex) {
						float y = Math.max(point2.y, point1.y);
						path.cubicTo(point1.x, point1.y, (point2.x + point1.x) / 2.0f, y, point2.x, point2.y);
					} else {
						path.quadTo(point1.x, point1.y, (point2.x + point1.x) / 2.0f, (point2.y + point1.y) / 2.0f);
					}
				}
			}
			path.lineTo(first.x, first.y);
			canvas.drawPath(path, lipPaint);

			if (patternBitmap != null) {
				int bh = patternBitmap.getHeight();
				Rect patternRect = null;
				Rect drawRect = null;
								
				if (isUpper) {
					PointF point3 = new PointF(lipPoints[2 * upperEndIndex] - dx, lipPoints[2 * upperEndIndex + 1] - dy);
					// The upper lip uses the top third of the pattern image and the lower lip the
					// bottom half: for a 300 px tall image, rows 0 to 100 and 150 to 300.
					patternRect = new Rect(0, 0, patternBitmap.getWidth(), bh / 3);
					int y = (int) (point3.y + first.y) / 2;
					// The strip spans horizontally from the first point to the end corner and sits
					// topHeight tall above the mean y of those two points; for the lower lip it
					// hangs bottomHeight below it.
					drawRect = new Rect((int) first.x, y - topHeight, (int) point3.x, y);
				} else {
					PointF point3 = new PointF(lipPoints[2 * lowerEndIndex] - dx, lipPoints[2 * lowerEndIndex + 1] - dy);
					patternRect = new Rect(0, bh / 2, patternBitmap.getWidth(), bh);
					int y = (int) (point3.y + first.y) / 2;
					drawRect = new Rect((int) first.x, y, (int) point3.x, y + bottomHeight);
				}
				float px = drawRect.left + drawRect.width() / 2;
				float py = 0;
				if (isUpper)
					py = drawRect.bottom;
				else
					py = drawRect.top;
				canvas.save();
				// Rotates by half the tilt around the centre of the strip edge on the lip midline,
				// and restore undoes it for later drawing.
				canvas.rotate(tiltAngle / 2f, px, py);
				canvas.drawBitmap(patternBitmap, patternRect, drawRect, overlayPaint);
				if (MakeupEditor.showLandmarks)
					canvas.drawRect(drawRect, outlinePaint);
				canvas.restore();
			}
			if (MakeupEditor.showLandmarks)
				canvas.drawPath(path, outlinePaint);
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

	// get lip curve point selection from touch down position
	public void pickHandle(float px, float py) {
		try {
			activeIndex = -1;
			activeGroup = -1;
			dragOffsetX = 0;
			dragOffsetY = 0;
			// Hidden handles cannot be picked; the resets above have already cleared any earlier
			// selection.
			if (!handlesVisible)
				return;
			
			// check upper lip points
			int nUp = upperLipPoints.length / 2;
			for (int i = 0; i < nUp; ++i) {
				// The hit area is touchRadius plus 10 px, so with touchRadius 9 a touch within 19
				// px counts. The first match wins and the upper list is searched first, so a
				// shared corner is picked as an upper point.
				if (AppUtil.spacing(px, py, upperLipPoints[2 * i], upperLipPoints[2 * i + 1]) < touchRadius + 10) {
					activeGroup = 0;
					activeIndex = i;
					return;
				}
			}
			// check lower lip points
			int nLower = lowerLipPoints.length / 2;
			for (int i = 0; i < nLower; ++i) {
				if (AppUtil.spacing(px, py, lowerLipPoints[2 * i], lowerLipPoints[2 * i + 1]) < touchRadius + 10) {
					activeGroup = 1;
					activeIndex = i;
					return;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// drag lip curve point
	public void dragHandle(float px, float py) {
		try {
			// The offset is measured from touchDown, which onTouchEvent sets before pickHandle,
			// not from the previous move.
			float dx = px - touchDown.x;
			float dy = py - touchDown.y;
			if (activeGroup >= 0) {
				dragOffsetX = dx;
				dragOffsetY = dy;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// update lip curve points after drag
	public void dropHandle() {
		try {
			int nUp = upperLipPoints.length / 2;
			int nLower = lowerLipPoints.length / 2;
			if (activeGroup == 0) {
				// update upper lip points
				for (int i = 0; i < nUp; ++i) {
					if (activeIndex == i) {
						upperLipPoints[2 * i + 0] += dragOffsetX;
						upperLipPoints[2 * i + 1] += dragOffsetY;

						// offset common points between upper and lower lip
						if (i == upperStartIndex) {
							lowerLipPoints[2 * lowerStartIndex + 0] += dragOffsetX;
							lowerLipPoints[2 * lowerStartIndex + 1] += dragOffsetY;
						} else if (i == upperEndIndex) {
							lowerLipPoints[2 * lowerEndIndex + 0] += dragOffsetX;
							lowerLipPoints[2 * lowerEndIndex + 1] += dragOffsetY;
						} else if (i == upperCornerIndex) {
							lowerLipPoints[2 * lowerCornerIndex + 0] += dragOffsetX;
							lowerLipPoints[2 * lowerCornerIndex + 1] += dragOffsetY;
						} else if (i == upperSideIndex) {
							lowerLipPoints[2 * lowerSideIndex + 0] += dragOffsetX;
							lowerLipPoints[2 * lowerSideIndex + 1] += dragOffsetY;
						}
						break;
					}
				}
			} else if (activeGroup == 1) {
				// update lower lip points
				for (int i = 0; i < nLower; ++i) {
					if (activeIndex == i) {
						lowerLipPoints[2 * i + 0] += dragOffsetX;
						lowerLipPoints[2 * i + 1] += dragOffsetY;
						break;
					}
				}
			}
			// Re-renders only after a real selection, then clears the selection and offsets so a
			// later miss leaves nothing pending.
			if (activeGroup >= 0 && activeIndex >= 0)
				renderLipBitmap();
			activeIndex = -1;
			activeGroup = -1;
			dragOffsetX = 0;
			dragOffsetY = 0;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isHandleSelected() {
		return (activeGroup >= 0 && activeIndex >= 0);
	}
	
	public void onTouchEvent(MotionEvent event) {
		try {
			// Masking strips the pointer index bits, so ACTION_POINTER_DOWN matches for any
			// finger.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchDown.set(event.getX(), event.getY());
				pickHandle(event.getX(), event.getY());
				touchState = 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// After a second finger lands, moves no longer update the drag; the earlier offset
				// stays and is applied on ACTION_UP.
				touchState = 2;
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchState == 1)
					dragHandle(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				// Release always calls dropHandle, which leaves the points unchanged when no
				// handle was picked.
				dropHandle();
				touchState = 0;
				break;
			}
			editorView.invalidate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
