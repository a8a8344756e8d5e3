/*
 * Shows a bitmap in an ImageView through a matrix made of two parts: a base matrix that fits and
 * centres the bitmap in the view, and a support matrix for pans and zooms, applied after it.
 * getPhotoMatrix joins the two, and each change pushes the result back with setImageMatrix.
 * setImage waits until the view has a width, storing itself as a runnable that onLayout runs after
 * recording the laid-out size. Changes are reported to the optional listener through
 * invalidateOverlay.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

abstract class MatrixImageView extends ImageView {
	public interface Listener {
		void onChanged();
		void onLabelChanged(String label);
		void onDelete();
	}
	
	private float maxScale;
	
	protected Bitmap photo = null;
	protected Matrix baseMatrix = new Matrix();
	protected Matrix supportMatrix = new Matrix();
	/**
	 * Scratch buffer refilled by every getMatrixValue call, so a read overwrites the previous one.
	 */
	private final float matrixValues[] = new float[9];
	public Listener overlay = null;
	/**
	 * Stay -1 until onLayout records the laid-out size; getMaxScale divides by them.
	 */
	public int viewWidth = -1, viewHeight = -1;
	protected Handler handler = new Handler();
	
	protected float getMatrixScaleX(Matrix m) {
		return getMatrixValue(m, Matrix.MSCALE_X);
	}
	
	protected float getMatrixValue(Matrix m, int whichValue) {
		m.getValues(matrixValues);
		return matrixValues[whichValue];
	}
	
	private void setup(){
		setScaleType(ScaleType.MATRIX);
	}
	
	/**
	 * Four times the larger photo-to-view ratio; for example, a 2000x1000 photo in a 1000x1000
	 * view gives max(2, 1) * 4 = 8. Needs a photo and a completed layout.
	 */
	protected float getMaxScale() {
		return Math.max((float)photo.getWidth() / (float)viewWidth, (float)photo.getHeight() / (float)viewHeight
				) * 4;
	}
	
	public MatrixImageView(Context context) {
		super(context);
		setup();
	}
	
	public void invalidateOverlay(){
		if (this.overlay != null)
			this.overlay.onChanged();
		invalidate();
	}
	
	/**
	 * Enables dithering, then recycles the previously held photo unless it is the same object, so
	 * callers must not draw the old bitmap afterwards.
	 */
	private void applyBitmap(final Bitmap bitmap){
		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();
		if (d != null)
			d.setDither(true);
		Bitmap old = photo;
		photo = bitmap;
		if (old != null && old != bitmap)
			old.recycle();
	}
	
	public Bitmap getBitmap(){
		return photo;
	}
	
	protected void translateBy(float x, float y) {
		supportMatrix.postTranslate(x, y);
		setImageMatrix(getPhotoMatrix());
	}
	
	public float getScale() {
		return getMatrixScaleX(supportMatrix);
	}
	
	/**
	 * Fit-centre scale, with upscaling capped at 2x. For example, a 1000x800 view and a 2000x1000
	 * image give scales 0.5 and 0.8, so 0.5 is used; the image becomes 1000x500 and is offset by
	 * tw = 0, th = 150.
	 */
	protected void initBaseMatrix(Bitmap bitmap, Matrix matrix) {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		
		matrix.reset();
		
		float widthScale = Math.min(viewWidth / (float)imageWidth, 2.0f);
		float heightScale = Math.min(viewHeight / (float)imageHeight, 2.0f);
		float scale = Math.min(widthScale, heightScale);
		
		matrix.postScale(scale, scale);
		
		float tw = (viewWidth - imageWidth * scale) / 2.0f;
		float th = (viewHeight - imageHeight * scale) / 2.0f;
		
		matrix.postTranslate(tw, th);
	}
	
	/**
	 * Only the latest deferred call is kept, because a new one replaces pendingAction. With reset
	 * false, the existing pan and zoom stay on top of the new base fit.
	 */
	public void setImage(final Bitmap bitmap, final boolean reset) {
		if (getWidth() <= 0) {
			pendingAction = new Runnable() {
				@Override
				public void run() {
					setImage(bitmap, reset);
				}
			};
			return;
		}
		if (bitmap != null) {
			initBaseMatrix(bitmap, baseMatrix);
			applyBitmap(bitmap);
		} else {
			baseMatrix.reset();
			setImageBitmap(null);
		}
		
		if (reset)
			supportMatrix.reset();
		setImageMatrix(getPhotoMatrix());
		if (bitmap != null)
			maxScale = getMaxScale();
		invalidateOverlay();
	}
	
	/**
	 * Base first, then support, so the support matrix's translations are in view pixels.
	 */
	protected Matrix getPhotoMatrix() {
		Matrix matrix = new Matrix();
		matrix.set(baseMatrix);
		matrix.postConcat(supportMatrix);
		return matrix;
	}
	
	/**
	 * Maps the photo to screen space and, per axis, centres it if it is smaller than the view;
	 * otherwise it moves an edge that leaves a gap back to the view edge. For example, with a view
	 * height of 1000 and a rect from 100 to 1300, the rect is not smaller and its top is > 0, so
	 * deltaY = -100.
	 */
	protected void centerImage(boolean inLeftRight, boolean inTopBottom) {
		if (photo == null) {
			return;
		}
		
		Matrix matrix = getPhotoMatrix();
		
		float deltaX = 0, deltaY = 0;
		
		RectF rect = new RectF(0, 0, photo.getWidth(), photo.getHeight());
		
		matrix.mapRect(rect);
		
		float height = rect.height();
		float width = rect.width();
		
		if(inTopBottom) {
			float viewHeight = getHeight();
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = getHeight() - rect.bottom;
			}
		}
		
		if(inLeftRight) {
			float viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		
		translateBy(deltaX, deltaY);
		
		setImageMatrix(getPhotoMatrix());
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.viewWidth = right - left;
        this.viewHeight = bottom - top;
        // Cleared before running because setImage may store a new pending action if the width is
        // still 0.
        if (pendingAction != null) {
        	Runnable r = pendingAction;
        	pendingAction = null;
        	r.run();
        }
    }
	
	@Override
	public void setImageBitmap(Bitmap bitmap){
		applyBitmap(bitmap);
	}
	
	private Runnable pendingAction = null;
}
