/*
 * Describes an on-canvas box that can be moved, resized by its edges or symmetrically, and
 * rotated, and that draws a bitmap or a stack of bitmaps with their own alphas inside it.
 * onTouchDown chooses mode bit flags from where the touch lands. onTouchMove stores pending
 * deltas, or a rotation angle, limited by minimum sizes and limitRect. getRect previews bounds
 * with those deltas, and draw renders from that preview. applyTransform commits the deltas into
 * bounds and rotation and returns to idle. The constructor calls init so the paints exist before
 * drawing.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sytetra.android.BeMakeup.libapi.AppUtil;

public class TransformBox {
	public String label = "";
	private Paint borderPaint, handleFillPaint, labelPaint, handleStrokePaint;	
	public Paint bitmapPaint;
	/**
	 * Static, so all boxes share these; every init call overwrites handleSize.
	 */
	public static float touchSlop = 15, handleSize = 12;
	/**
	 * bounds holds the committed rectangle; limitRect confines moves and edge drags.
	 */
	private RectF bounds = new RectF(), limitRect = new RectF();
	private Rect srcRect = new Rect();
	public Bitmap bitmap = null;
	/**
	 * Reused buffers returned by getRect and getDisplayRect, so a caller holding one sees it
	 * change on the next call.
	 */
	private RectF cropRect = new RectF();
	private RectF displayRect = new RectF();
	// 1 idle, 2 move, 4 rotate, 8/16/32/64 left/right/top/bottom edge, -1 disabled
	private int mode;
	/**
	 * Degrees; rotationDelta is the live drag angle, added to baseRotation only by applyTransform.
	 */
	public float baseRotation = 0, rotationDelta = 0;
	/**
	 * Angle in degrees of the vector from p2 to p1, from atan2, so it lies in -180..180.
	 */
	private float angleBetween(PointF p1, PointF p2){
        float x = p1.x - p2.x; 
        float y = p1.y - p2.y;
        double angle = Math.atan2(y,x);
        return (float)Math.toDegrees(angle);
    }
	
	/**
	 * When fullFrame is off, fits the bitmap's aspect inside the rect around its centre; for
	 * example, a 200x300 rect and a 100x50 bitmap give a width of 200 and a height of 100.
	 */
	private RectF getDisplayRect(){
		try{
			RectF r = getRect();
			if (fullFrame)
				displayRect.set(r.left, r.top, r.right, r.bottom);
			else{
				float cx = r.left + r.width() / 2;
				float cy = r.top + r.height() / 2;
				int bmw = bitmap.getWidth();
				int bmh = bitmap.getHeight();
				float newWidth = 0, newHeight = 0;
				if (r.width() < r.height()){
					newWidth = r.width();
					newHeight = newWidth * bmh / bmw;
				}else{
					newHeight = r.height();
					newWidth = newHeight * bmw / bmh;
				}
				displayRect.set(cx - newWidth / 2, cy - newHeight / 2, cx + newWidth / 2, cy + newHeight / 2);
			}
		}catch(Exception e){ e.printStackTrace(); }
		return displayRect;
	}
	
	public int alpha = 125;
	
	/**
	 * Parallel to bitmaps: alphas needs an entry for every index of bitmaps.
	 */
	public Bitmap [] bitmaps = null;
	public int [] alphas = null;
	
	private PointF downPoint = new PointF(), currentPoint = new PointF();
	public boolean showCorners = false, deletable = false, rotatable = false ,cornerHandles = true;
	private boolean fullFrame = true;
	private boolean active = false;
	private boolean resizable = false, symmetric = false;
	
	public void setModes(boolean resize, boolean symmetric, boolean cornerHandles){
		this.resizable = resize;
		this.symmetric = symmetric;
		this.cornerHandles = cornerHandles;
	}
	
	private float deltaX = 0, deltaY = 0;
	
	/**
	 * Hit tests the touch: with corner handles, against the four edge midpoints (the bottom-right
	 * rotate handle replaces all flags with 4); without them, against each edge line within
	 * touchSlop, where right plus bottom together means rotate. For example, a touch near the left
	 * midpoint gives 1|8 = 9.
	 */
	public void onTouchDown(float x, float y){
		mode = 1;
		deltaX = deltaY = 0;
		downPoint.set(x, y);
		if(resizable){
			if (cornerHandles){
				if (AppUtil.spacing(x, y, bounds.left, (bounds.top + bounds.bottom) / 2) < handleSize + touchSlop)
					mode |= 8;
				if (AppUtil.spacing(x, y, (bounds.left + bounds.right) / 2, bounds.top) < handleSize + touchSlop)
					mode |= 32;
				if (AppUtil.spacing(x, y, bounds.right, (bounds.top + bounds.bottom) / 2) < handleSize + touchSlop)
					mode |= 16;
				if (AppUtil.spacing(x, y, (bounds.left + bounds.right) / 2, bounds.bottom) < handleSize + touchSlop)
					mode |= 64;
				if (rotatable && AppUtil.spacing(x, y, bounds.right, bounds.bottom) < handleSize + touchSlop)
					mode = 4;
			}else{
				boolean inY = y >= bounds.top - touchSlop && y < bounds.bottom + touchSlop;
				boolean inX = x >= bounds.left - touchSlop && x < bounds.right + touchSlop;
				if (Math.abs(bounds.left - x) < touchSlop && inY)
					mode |= 8;
				if (Math.abs(bounds.right - x) < touchSlop && inY)
					mode |= 16;
				if (Math.abs(bounds.top - y) < touchSlop && inX)
					mode |= 32;
				if (Math.abs(bounds.bottom - y) < touchSlop && inX)
					mode |= 64;
				if (rotatable)
					if ((mode & 16) != 0 && (mode & 64) != 0)
						mode = 4;
			}
		}
		// The delete hit reuses left plus top (8|32), which isTopLeftCorner detects.
		if (deletable && AppUtil.spacing(x, y, bounds.left, bounds.top) < handleSize + touchSlop)
			mode |= 8 | 32; // the delete button drawn at the top-left corner
		
		// mode still 1 means no handle matched, so a touch inside the box becomes a move.
		if (mode == 1 && bounds.contains(x, y))
			mode = 2;
		active = mode == 1 ? false : true;
	}
	
	public float getBoundsTop(){
		return bounds.top;
	}
	
	public float getBoundsBottom(){
		return bounds.bottom;
	}
	
	/**
	 * True after a delete-corner hit; onTouchMove and draw stop early while it holds.
	 */
	public boolean isTopLeftCorner(){
		if (!deletable)
			return false;
		if ((mode & 8) != 0 && (mode & 32) != 0)
			return true;
		return false;
	}
	
	public float getBoundsLeft(){
		return bounds.left;
	}
	
	public float getBoundsRight(){
		return bounds.right;
	}
	
	/**
	 * Drops the bitmap reference without recycling it; release recycles first.
	 */
	public void reset(){
		try{
			mode = 1;
			deltaX = deltaY = 0;
			bitmap = null;
			bitmapPaint.setColorFilter(null);
			active = false;
		}catch(Exception ex){ ex.printStackTrace(); }
	}
	
	public void release(){
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
		reset();
	}
	
	/**
	 * Keeps the current rect's centre and width and takes the height from the bitmap's aspect. For
	 * example, a 200-wide rect centred at (150,150) with a 400x200 bitmap gets bounds
	 * 50,100,250,200.
	 */
	public void setBitmap(Bitmap bitmap, boolean setBounds){
		try{
			if (this.bitmap != null)
				this.bitmap.recycle();
			this.bitmap = bitmap;
			if (setBounds && bitmap != null){
				float bmw = bitmap.getWidth();
				float bmh = bitmap.getHeight();
				RectF r = getRect();
				float cx = r.left + r.width() / 2;
				float cy = r.top + r.height() / 2;
				float newWidth = r.width();
				float newHeight = newWidth * bmh / bmw;
				bounds.set(cx - newWidth / 2, cy - newHeight / 2, cx + newWidth / 2, cy + newHeight / 2);
			}
			mode = 1;
		}catch(Exception ex){ ex.printStackTrace(); }
	}
	
	public void setControls(boolean delete, boolean corners, boolean rotate) {
		deletable = delete;
		showCorners = corners;
		rotatable = rotate;
	}
	
	public void setBounds(float left, float top, float right, float bottom){
		bounds.set(left, top, right, bottom);
		mode = 1;
		deltaX = deltaY = 0;
	}
	
	public void setBaseRotation(float rotation){
		baseRotation = rotation;
	}
	
	
	public void setActive(boolean a){
		active = a;
	}
	
	/**
	 * Uses the same formulas as getRect, so committing does not make the box jump. In symmetric
	 * mode, dragging one edge moves the opposite edge the other way and widens the other pair by
	 * the delta times the aspect ratio. For example, bounds 0,0,200,100 with the left edge dragged
	 * by -20 give rw = -10 and become -20,-10,220,110, keeping 2:1.
	 */
	public void applyTransform(){
		if (isDisabled())
			return;
		
		if ((mode & 2) != 0){//移动
			bounds.left += deltaX;
			bounds.right += deltaX;
			bounds.top += deltaY;
			bounds.bottom += deltaY;
		}else if(resizable){
			float rh = deltaY * bounds.width() / bounds.height();
			float rw = deltaX * bounds.height() / bounds.width();
			if ((mode & 8) != 0)
				bounds.left += deltaX;
			if ((mode & 16) != 0)
				bounds.right += deltaX;
			if ((mode  & 32) != 0)
				bounds.top += deltaY;
			if ((mode & 64) != 0)
				bounds.bottom += deltaY;;
			if (symmetric){
				//左
				if ((mode & 8) != 0){
					bounds.top += rw;
					bounds.bottom -= rw;
					bounds.right -= deltaX;
				}
				if ((mode & 16) != 0){
					bounds.top -= rw;
					bounds.bottom += rw;
					bounds.left -= deltaX;
				}
				if ((mode & 32) != 0){
					bounds.left += rh;
					bounds.right -= rh;
					bounds.bottom -= deltaY;
				}
				if ((mode & 64) != 0){
					bounds.left -= rh;
					bounds.right += rh;
					bounds.top -= deltaY;
				}
			}
		}
		// Rotation is committed whatever the mode, then all pending state clears.
		baseRotation += rotationDelta;
		mode = 1;
		deltaX = deltaY = 0;
		rotationDelta = 0;
	}
	
	/**
	 * LightingColorFilter multiplies by its first argument and adds its second, so the else branch
	 * zeroes the source colour and adds value.
	 */
	public void setLighting(int value, boolean lighten){
		if (lighten)
			bitmapPaint.setColorFilter(new LightingColorFilter(value, 0));
		else
			bitmapPaint.setColorFilter(new LightingColorFilter(0, value));
	}
	
	public void setAlpha(int alpha){
		this.alpha = alpha;
		bitmapPaint.setAlpha(alpha);
	}
	
	public boolean isRotating(){
		if (!rotatable)
			return false;
		return mode == 4;
	}
	
	public float getCropHeight(){
		RectF rect = getRect();
		return rect.height();
	}
	
	public float getCropWidth(){
		RectF rect = getRect();
		return rect.width();
	}
	
	/**
	 * Resizes vertically about the centre; for example, height 100 with target 60 moves top down
	 * and bottom up by 20.
	 */
	public void fitHeight(float height){
		float dh = bounds.height() - height;
		float d = dh / 2;
		bounds.top += d;
		bounds.bottom -= d;
	}
	
	public boolean isDisabled(){
		return mode == -1;
	}
	
	public boolean isInteracting(){
		return mode != 1 && mode != -1;
	}
	
	/**
	 * Delta between the angles of the down point and the current point around the live rect
	 * centre. For example, with down at (-10,0) and current at (0,-10) relative to the centre, the
	 * angles are 0 and 90, so the delta is 90, a clockwise quarter turn on screen.
	 */
	public void updateRotation(){
		try{
			RectF r = getRect();
			float w = r.width();
			float h = r.height();
			float cx = r.left + w / 2;
			float cy = r.top + h / 2;
			PointF center = new PointF(cx, cy);
			
			float a1 = angleBetween(center, this.downPoint);
			float a2 = angleBetween(center, this.currentPoint);
			
			rotationDelta = a2 - a1;
		}catch(Exception ex){ ex.printStackTrace(); }
	}
	
	/**
	 * dx and dy are measured from the down point, not step by step. A failed check keeps the
	 * previous delta, so the box stops at its last legal position. The minimum width is 50 and the
	 * minimum height is 30.
	 */
	public void onTouchMove(float x, float y){
		if(isDisabled())
			return;
		
		if (isTopLeftCorner())
			return;
		
		currentPoint.set(x, y);
		if (isRotating()){
			updateRotation();
			return;
		}
		
		float dx = x - downPoint.x;
		float dy = y - downPoint.y;
	
		if (mode == 2){
			if (bounds.left + dx >= limitRect.left && bounds.right + dx < limitRect.right)
				deltaX = dx;
			
			if (bounds.top + dy >= limitRect.top && bounds.bottom + dy < limitRect.bottom)
				deltaY = dy;
		}
		
		if ((mode & 8) != 0){//左边框
			if ((bounds.right - bounds.left - dx > 50) && (bounds.left + dx >= limitRect.left))
				deltaX = dx;
		}
		
		if ((mode & 16) != 0){
			if ((bounds.right - bounds.left + dx > 50) && (bounds.right + dx <= limitRect.right))
				deltaX = dx;
		}
		
		if ((mode & 32) != 0){
			if ((bounds.bottom - bounds.top - dy > 30) && (bounds.top + dy >= limitRect.top))
				deltaY = dy;
		}
		
		if ((mode & 64) != 0){
			if ((bounds.bottom - bounds.top + dy > 30) && (bounds.bottom + dy <= limitRect.bottom))
				deltaY = dy;
		}
	}
	
	/**
	 * Draws the border and handles only while active and not rotating, then the rotated bitmap or
	 * bitmaps, then the rotation guide lines.
	 */
	public void draw(Canvas canvas){
		if(isDisabled() || isTopLeftCorner())
			return;
			
		try{
			
			if (cornerHandles)
				borderPaint.setColor(Color.GRAY);
			else{
				if (!isInteracting() && !isRotating())
					borderPaint.setColor(Color.WHITE);
				else
					borderPaint.setColor(Color.parseColor("#1FA9EE"));
			}
			RectF rect = getRect();
			float w = rect.width();
			float h = rect.height();
			float cx = rect.left + w / 2;
			// The pivot comes from the preview rect, so rotation follows a drag in progress.
			float cy = rect.top + h / 2;
			
			if (!isRotating() && active){
				Path smallRectPath = new Path();
				smallRectPath.addRect(rect, Path.Direction.CW);
				canvas.drawPath(smallRectPath, borderPaint);
				
				if (cornerHandles && resizable){
					canvas.drawCircle(rect.left, rect.top + h / 2, 3, handleFillPaint);
					canvas.drawCircle(rect.right, rect.top + h / 2, 3, handleFillPaint);
					canvas.drawCircle(rect.left + w / 2, rect.top, 3, handleFillPaint);
					canvas.drawCircle(rect.left + w / 2, rect.bottom, 3, handleFillPaint);
					canvas.drawCircle(rect.left, rect.top + h / 2, handleSize, this.handleStrokePaint);
					canvas.drawCircle(rect.right, rect.top + h / 2, handleSize, this.handleStrokePaint);
					canvas.drawCircle(rect.left + w / 2, rect.top, handleSize, this.handleStrokePaint);
					canvas.drawCircle(rect.left + w / 2, rect.bottom, handleSize, this.handleStrokePaint);
				}else if(this.showCorners){
					canvas.drawCircle(rect.left, rect.top + h / 2,7, handleFillPaint);
					canvas.drawCircle(rect.right, rect.top + h / 2,7, handleFillPaint);
					canvas.drawCircle(rect.left + w / 2, rect.top,7, handleFillPaint);
					canvas.drawCircle(rect.left + w / 2, rect.bottom,7, handleFillPaint);
				}
				if (deletable){
					canvas.drawCircle(rect.left, rect.top, 16, handleFillPaint);
					labelPaint.setColor(Color.RED);
					labelPaint.setTextSize(20);
					canvas.drawText("X", rect.left - 7, rect.top + 7, labelPaint);
				}
			}
			if (rotatable && active){
				canvas.drawCircle(rect.right, rect.bottom, 16, handleFillPaint);
				labelPaint.setColor(Color.BLUE);
				labelPaint.setTextSize(20);
				canvas.drawText("R", rect.right - 7, rect.bottom + 7, labelPaint);
			}
			if (bitmap != null){
				RectF srcRectF = getDisplayRect();
				canvas.save();
				canvas.rotate(baseRotation + rotationDelta, cx, cy);
				srcRect.set(0,0,bitmap.getWidth(), bitmap.getHeight());
				this.bitmapPaint.setAlpha(this.alpha);
			    canvas.drawBitmap(bitmap, this.srcRect, srcRectF, bitmapPaint);
			    canvas.restore();
			}
			if (this.bitmaps != null){
				RectF srcRectF = getDisplayRect();
				canvas.save();
				canvas.rotate(baseRotation + rotationDelta, cx, cy);
				for(int i = 0; i < bitmaps.length; i++){
					Bitmap bit = bitmaps[i];
					if (bit != null){
						srcRect.set(0,0,bitmaps[i].getWidth(), bitmaps[i].getHeight());
						this.bitmapPaint.setAlpha(this.alphas[i]);
					    canvas.drawBitmap(bitmaps[i], this.srcRect, srcRectF, bitmapPaint);
					}
				}
				canvas.restore();
			}
			if (rotatable && isRotating()){
				canvas.drawLine(cx, cy, rect.right, rect.bottom, borderPaint);
				canvas.drawLine(cx, cy, currentPoint.x, currentPoint.y, borderPaint);
				canvas.drawCircle(currentPoint.x, currentPoint.y, 25, borderPaint);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Renders only the images into another space by mapping the display rect through invertMatrix.
	 * mapRect rewrites the shared displayRect in place, which is harmless because getDisplayRect
	 * recomputes it on each call.
	 */
	public void drawWithMatrix(Canvas canvas, Matrix invertMatrix) {
		if (bitmap == null && bitmaps == null)
			return;
		try {
			RectF rect = getDisplayRect();
			invertMatrix.mapRect(rect);
			float cx = rect.left + rect.width() / 2;
			float cy = rect.top + rect.height() / 2;
			if (bitmap != null) {
				Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				bitmapPaint.setAlpha(alpha);
				canvas.save();
				canvas.rotate(baseRotation + rotationDelta, cx, cy);
				canvas.drawBitmap(bitmap, bitmapRect, rect, bitmapPaint);
				canvas.restore();
			}
			if (bitmaps != null) {
				canvas.save();
				canvas.rotate(baseRotation + rotationDelta, cx, cy);
				
				for (int i = 0; i < bitmaps.length; i++) {
					Bitmap bit = bitmaps[i];
					if (bit != null) {
						Rect bitmapRect = new Rect(0, 0, bitmaps[i].getWidth(), bitmaps[i].getHeight());
						bitmapPaint.setAlpha(alphas[i]);
						canvas.drawBitmap(bitmaps[i], bitmapRect, rect, bitmapPaint);
					}
				}
				canvas.restore();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getBitmap(){
		return this.bitmap;
	}
	
	/**
	 * Non-committing preview of bounds plus pending deltas; it must stay in step with
	 * applyTransform.
	 */
	public RectF getRect(){
		float left = 0, right = 0, top = 0, bottom = 0;
		left = bounds.left;
		top = bounds.top;
		right = bounds.right;
		bottom = bounds.bottom;
		if ((mode & 2) != 0){
			left += deltaX;
			right += deltaX;
			top += deltaY;
			bottom += deltaY;
		}else if(resizable){
			float rh = deltaY * bounds.width() / bounds.height();
			float rw = deltaX * bounds.height() / bounds.width();
			if ((mode & 8) != 0)
				left += deltaX;
			if ((mode & 16) != 0)
				right += deltaX;
			if ((mode  & 32) != 0)
				top += deltaY;
			if ((mode & 64) != 0)
				bottom += deltaY;;
			if (symmetric){
				//左
				if ((mode & 8) != 0){
					top += rw;
					bottom -= rw;
					right -= deltaX;
				}
				if ((mode & 16) != 0){
					top -= rw;
					bottom += rw;
					left -= deltaX;
				}
				if ((mode & 32) != 0){
					left += rh;
					right -= rh;
					bottom -= deltaY;
				}
				if ((mode & 64) != 0){
					left -= rh;
					right += rh;
					top -= deltaY;
				}
			}
		}
		cropRect.set(left, top, right, bottom);
		return cropRect;
	}
	
	/**
	 * Makes a mutable copy of the single bitmap, but shares the bitmaps and alphas arrays by
	 * reference; setBounds returns the box to idle.
	 */
	public void copyFrom(TransformBox originBox) {
		this.bitmap = originBox.bitmap != null ? originBox.bitmap.copy(originBox.bitmap.getConfig(), true) : null;
		this.label = originBox.label;
		
		this.baseRotation = originBox.baseRotation;
		this.alpha = originBox.alpha;
		bitmapPaint.setAlpha(this.alpha);
		bitmapPaint.setColorFilter(originBox.bitmapPaint.getColorFilter());
		this.bitmaps = originBox.bitmaps;
		this.alphas = originBox.alphas;
		
		setBounds(originBox.getBoundsLeft(), originBox.getBoundsTop(), originBox.getBoundsRight(), originBox.getBoundsBottom());
	}
	
	/**
	 * Takes the source's own bitmap instance, so both boxes hold the same bitmap and recycling one
	 * affects the other.
	 */
	public void assignFrom(TransformBox originBox) {
		if (this.bitmap != null)
			this.bitmap.recycle();
		this.bitmap = originBox.bitmap;
		this.label = originBox.label;
		
		this.baseRotation = originBox.baseRotation;
		this.alpha = originBox.alpha;
		bitmapPaint.setAlpha(this.alpha);
		bitmapPaint.setColorFilter(originBox.bitmapPaint.getColorFilter());
		this.bitmaps = originBox.bitmaps;
		this.alphas = originBox.alphas;
		
		setBounds(originBox.getBoundsLeft(), originBox.getBoundsTop(), originBox.getBoundsRight(), originBox.getBoundsBottom());
	}
	
	// Moves the bounds from the space of oldMatrix into the space of newMatrix
	public void remapBounds(Matrix oldMatrix, Matrix newMatrix){
		try{
			// If oldMatrix cannot be inverted, invert leaves this identity, so only newMatrix
			// applies; under rotation, mapRect yields the bounding box.
			Matrix inverse = new Matrix();
			oldMatrix.invert(inverse);
			inverse.mapRect(bounds);
			newMatrix.mapRect(bounds);
		}catch(Exception ex){ ex.printStackTrace(); }
	}
	
	public void init(){
		handleSize = AppUtil.dp2Px(6f);
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);

		borderPaint = new Paint();
		borderPaint.setStrokeWidth(2);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setPathEffect(new DashPathEffect(new float[]{10,5}, 0));
		
		handleFillPaint = new Paint();
		handleFillPaint.setStyle(Paint.Style.FILL);
		handleFillPaint.setAntiAlias(true);
		handleFillPaint.setColor(Color.WHITE);
		
		handleStrokePaint = new Paint();
		handleStrokePaint.setStrokeWidth(2);
		handleStrokePaint.setStyle(Paint.Style.STROKE);
		handleStrokePaint.setAntiAlias(true);
		handleStrokePaint.setColor(Color.WHITE);
		
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		bitmapPaint.setAlpha(alpha);
		
		// A wide default area, so moves and edge drags are effectively unlimited until something
		// changes limitRect.
		limitRect = new RectF(-5000,-5000,5000,5000);
	}
	
	public TransformBox(){
		init();
		mode = 1;
	}
	
	/**
	 * Looks only at the single bitmap, so a box showing only the bitmaps stack still counts as
	 * empty.
	 */
	public boolean isEmpty(){
		return bitmap == null;
	}
}
