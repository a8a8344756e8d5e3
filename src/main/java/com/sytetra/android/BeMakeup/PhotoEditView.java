/*
 * Image view that adds a crop box and colour adjustments on top of MatrixImageView's pan and zoom.
 * The shown photo matrix comes from getPhotoMatrix, and pinch zoom edits supportMatrix.
 * handleTouch drags the crop box with one finger and zooms with two. Every matrix change ends in
 * updateMatrix, which moves the crop box from previousMatrix to the current matrix and then makes
 * the current one the new baseline, so the box stays on the same part of the photo. Brightness,
 * contrast, saturation and hue are combined into one ColorMatrix filter each time a setter runs.
 * Crop modes fix the box's aspect ratio, and getCropRect maps the box back into bitmap pixels.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.sytetra.android.BeMakeup.libapi.AppUtil;

public class PhotoEditView extends MatrixImageView {
    public static PhotoEditView instance;
    public float brightness = 0.0f;
    public float contrast = 0.0f;
    private CropBox cropOverlay = new CropBox();
    /**
     * 0 keeps the photo's aspect, 1 is free, 2 square, 3 is 3:4 and 4 is labelled 4:6;
     * invalidateOverlay reapplies it.
     */
    private int cropMode = 1;
    public int editMode = 0;
    public float hue = 0.0f;
    public Context context = null;
    private Paint bitmapPaint;
    private PointF midPoint = new PointF();
    private float[] pointBuffer = new float[4];
    private Matrix previousMatrix = null;
    private RectF photoRect = new RectF();
    public float saturation = 1.0f;
    private Paint strokePaint;
    private Paint textPaint;
    private int touchState = 0;
    private Matrix startMatrix = new Matrix();
    private PointF startPoint = new PointF();
    /**
     * Pointer spacing at ACTION_POINTER_DOWN, used as the divisor of the pinch scale.
     */
    private float startSpacing = 1.0f;
    private float startRotation = 0.0f;

    private float clamp(float x, float k) {
        // Limits x to [-k, k] for non-negative k: clamp(200, 180) gives 180.
        return Math.min(k, Math.max(-k, x));
    }

    private void calcMidPoint(PointF point, MotionEvent event) {
        // Midpoint of the first two pointers, used as the pinch-zoom pivot; needs at least two
        // pointers.
        point.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
    }

    @Override
    public void invalidateOverlay() {
        super.invalidateOverlay();
        try {
            // Resets the baseline so the next updateMatrix transforms the crop box from the
            // current matrix.
            this.previousMatrix = new Matrix(getPhotoMatrix());
            RectF bounds = getPhotoRect();
            this.cropOverlay.reset();
            this.cropOverlay.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
            this.cropOverlay.setMovable(true);
            this.cropOverlay.setShowGrid(true);
            // Initial crop box is inset by a sixth of the photo rect on each side: a 600x900 rect
            // gives insets of 100 and 150 and a 400x600 box.
            this.cropOverlay.setCropRect(bounds.left + (bounds.width() / 6.0f), bounds.top + (bounds.height() / 6.0f), bounds.right - (bounds.width() / 6.0f), bounds.bottom - (bounds.height() / 6.0f));
            this.cropOverlay.setAspectMode(true, false);
            setCropMode(this.cropMode);
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rotates hue by the given angle in degrees, clamped to [-180, 180]
    public ColorMatrix hueRotationMatrix(float value) {
        // Degrees to radians after clamping: 90 gives pi/2. Exactly zero returns the identity
        // early.
        float angle = clamp(value, 180.0f) / 180.0f * (float) Math.PI;
        if (angle == 0.0f) {
            return new ColorMatrix();
        }
        float cosVal = (float) Math.cos(angle);
        float sinVal = (float) Math.sin(angle);
        ColorMatrix matrix = new ColorMatrix();
        // A 4x5 matrix with rows for R, G, B and A and zero offsets; the alpha row passes alpha
        // through. At angle 0 (cos 1, sin 0) the diagonal gives 0.787+0.213 = 1 and off-diagonals
        // such as -0.715+0.715 give 0, so it matches the early identity return.
        matrix.postConcat(new ColorMatrix(new float[]{(0.787f * cosVal) + 0.213f + ((-0.213f) * sinVal), ((-0.715f) * cosVal) + 0.715f + (-0.715f * sinVal), (-0.072f * cosVal) + 0.072f + (0.928f * sinVal), 0.0f, 0.0f, ((-0.213f) * cosVal) + 0.213f + (0.143f * sinVal), (0.28500003f * cosVal) + 0.715f + (0.14f * sinVal), ((-0.072f) * cosVal) + 0.072f + ((-0.283f) * sinVal), 0.0f, 0.0f, ((-0.213f) * cosVal) + 0.213f + ((-0.787f) * sinVal), ((-0.715f) * cosVal) + 0.715f + (0.715f * sinVal), (0.928f * cosVal) + 0.072f + (0.072f * sinVal), 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f}));
        return matrix;
    }

    public void updateColorFilter() {
        // The new filter is rebuilt from all four current values, not only the one just set.
        clearColorFilter();
        setColorFilter(new ColorMatrixColorFilter(getToneColor()));
    }

    public void handleTouch(MotionEvent event) {
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Pinch moves rebuild from this snapshot each time, so scale and translation
                    // do not pile up across move events.
                    this.startMatrix.set(this.supportMatrix);
                    this.startPoint.set(event.getX(), event.getY());
                    this.cropOverlay.onTouchDown(event.getX(), event.getY());
                    this.touchState = 1;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // After a lift, if getScale() is at or below 1, the image is recentred and the
                    // crop box resynced through updateMatrix.
                    if (getScale() <= 1.0f) {
                        centerImage(true, true);
                        updateMatrix();
                    }
                    this.cropOverlay.commitMove();
                    this.touchState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.touchState != 1) {
                        if (this.touchState == 2) {
                            float spacing = AppUtil.spacing(event);
                            // k is current spacing over the spacing at pointer-down: 300 over 200
                            // zooms 1.5x about midPoint, applied after the first pointer's shift
                            // from startMatrix. Moves with spacing of 10 or less are skipped.
                            if (spacing > 10.0f) {
                                float k = spacing / this.startSpacing;
                                this.supportMatrix.set(this.startMatrix);
                                this.supportMatrix.postTranslate(event.getX(0) - this.startPoint.x, event.getY(0) - this.startPoint.y);
                                this.supportMatrix.postScale(k, k, this.midPoint.x, this.midPoint.y);
                                setImageMatrix(getPhotoMatrix());
                                updateMatrix();
                                break;
                            }
                        }
                    } else {
                        this.cropOverlay.moveBy(event.getX(), event.getY());
                        break;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    this.startSpacing = AppUtil.spacing(event);
                    // Pinch state is only entered when the pointers are more than 10 apart, so
                    // startSpacing is never that small when used as a divisor.
                    if (this.startSpacing > 10.0f) {
                        this.startMatrix.set(this.supportMatrix);
                        this.startPoint.set(event.getX(0), event.getY(0));
                        calcMidPoint(this.midPoint, event);
                        this.touchState = 2;
                    }
                    this.startRotation = AppUtil.rotation(event);
                    break;
            }
            invalidate();
            // The parent is cast to ViewGroup, so this expects the view to sit inside one.
            if (getParent() != null) {
                ((ViewGroup) getParent()).invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPhoto(Bitmap bitmap) {
        setImage(bitmap, true);
    }

    public void updateMatrix() {
        Matrix m = getPhotoMatrix();
        // Moves the crop box from the previous matrix to the current one, then stores a copy as
        // the baseline for the next change. The listener's onDelete is also called on every matrix
        // update.
        this.cropOverlay.transform(this.previousMatrix, m);
        this.previousMatrix = new Matrix(m);
        if (this.overlay != null) {
            this.overlay.onDelete();
        }
        invalidate();
    }

    public PhotoEditView(Context context) {
        super(context);
        this.editMode = 0;
        this.context = context;
        // The static instance always refers to the most recently constructed view.
        instance = this;
        try {
            this.cropOverlay.setShape(0, false, true);
            this.cropOverlay.setHighlight(true, true);
            this.cropOverlay.setHandleBitmaps(BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.sideHandle), BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.topHandle));
            this.bitmapPaint = new Paint();
            this.bitmapPaint.setAntiAlias(true);
            this.bitmapPaint.setDither(true);
            this.bitmapPaint.setFilterBitmap(true);
            this.strokePaint = new Paint();
            this.strokePaint.setStrokeWidth(5.0f);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setAntiAlias(true);
            this.strokePaint.setColor(Color.WHITE);
            this.textPaint = new Paint();
            this.textPaint.setColor(Color.WHITE);
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            this.textPaint.setAntiAlias(true);
            this.textPaint.setTextSize(26.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Rect getBoundsRect() {
        Matrix m = getPhotoMatrix();
        // The photo's full bounds in view coordinates, truncated to ints.
        RectF bounds = new RectF(new Rect(0, 0, this.photo.getWidth(), this.photo.getHeight()));
        m.mapRect(bounds);
        return new Rect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
    }

    public Rect getCropRect() {
        RectF cropRect = this.cropOverlay.getCropRect();
        Matrix m = new Matrix();
        // The inverse photo matrix maps the crop box from view space into bitmap pixels; the cast
        // to int truncates toward zero.
        getPhotoMatrix().invert(m);
        m.mapRect(cropRect);
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    public int getEtMode() {
        return this.editMode;
    }

    public RectF getPhotoRect() {
        int width = this.photo.getWidth();
        int height = this.photo.getHeight();
        Matrix m = getPhotoMatrix();
        this.photoRect.set(0.0f, 0.0f, width, height);
        // Fills and returns the shared photoRect field, so the next call overwrites a rect a
        // caller still holds.
        m.mapRect(this.photoRect);
        return this.photoRect;
    }

    public ColorMatrix getToneColor() {
        // Contrast as a percent: 50 gives scale 1.5 and offset -0.25, so each channel becomes 1.5c
        // - 63.75, which keeps 127.5 fixed.
        float scale = (this.contrast / 100.0f) + 1.0f;
        float offset = (-0.5f * scale) + 0.5f;
        ColorMatrix cm = new ColorMatrix();
        cm.set(new float[]{scale, 0.0f, 0.0f, 0.0f, 255.0f * offset, 0.0f, scale, 0.0f, 0.0f, 255.0f * offset, 0.0f, 0.0f, scale, 0.0f, 255.0f * offset, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        ColorMatrix brightnessMatrix = new ColorMatrix();
        float c = this.brightness;
        // Brightness is added straight to each RGB channel in 0..255 units.
        brightnessMatrix.set(new float[]{1.0f, 0.0f, 0.0f, 0.0f, c, 0.0f, 1.0f, 0.0f, 0.0f, c, 0.0f, 0.0f, 1.0f, 0.0f, c, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        // postConcat applies each matrix after the previous one, giving the order contrast,
        // brightness, saturation, hue.
        cm.postConcat(brightnessMatrix);
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(this.saturation);
        cm.postConcat(saturationMatrix);
        cm.postConcat(hueRotationMatrix(this.hue));
        return cm;
    }

    public int getZoomVal() {
        // Zoom percent is the product of both matrices' x scales times 100: 0.5 and 2 give 100.
        return Math.round(getMatrixScaleX(this.baseMatrix) * getMatrixScaleX(this.supportMatrix) * 100.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.cropOverlay.draw(canvas);
    }

    public void setBrightness(float value) {
        this.brightness = value;
        updateColorFilter();
    }

    public void setContrast(float value) {
        this.contrast = value;
        updateColorFilter();
    }

    public void setCropMode(int mode) {
        try {
            this.cropMode = mode;
            if (mode == 0) {
                RectF bounds = getPhotoRect();
                // The vertical inset is the same fraction of the height as delta is of the width,
                // so the box keeps the photo's aspect: 600x900 gives insets of 100 and 150.
                float delta = bounds.width() / 6.0f;
                float deltaY = (bounds.height() * delta) / bounds.width();
                this.cropOverlay.setCropRect(bounds.left + delta, bounds.top + deltaY, bounds.right - delta, bounds.bottom - deltaY);
                this.cropOverlay.setAspectMode(true, true);
                this.cropOverlay.setLabel("Original");
            } else if (mode == 2) {
                RectF cropRect = this.cropOverlay.getCropRect();
                // Squares the box from its top-left corner using the shorter side: 400x600 becomes
                // 400x400.
                float minDim = Math.min(cropRect.width(), cropRect.height());
                this.cropOverlay.setCropRect(cropRect.left, cropRect.top, cropRect.left + minDim, cropRect.top + minDim);
                this.cropOverlay.setAspectMode(true, true);
                this.cropOverlay.setLabel("1:1");
            } else if (mode == 3) {
                getPhotoRect();
                RectF cropRect = this.cropOverlay.getCropRect();
                float cropHeight = cropRect.height();
                // Width comes from the height at 3:4; if that is too wide, the width is kept and
                // the height derived instead. For a 400x600 box the width would be 450, so it
                // becomes 400x533.3.
                float cropWidth = (3.0f * cropHeight) / 4.0f;
                if (cropWidth > cropRect.width()) {
                    cropWidth = cropRect.width();
                    cropHeight = (4.0f * cropWidth) / 3.0f;
                }
                this.cropOverlay.setCropRect(cropRect.left, cropRect.top, cropRect.left + cropWidth, cropRect.top + cropHeight);
                this.cropOverlay.setAspectMode(true, true);
                this.cropOverlay.setLabel("3:4");
            } else if (mode == 4) {
                getPhotoRect();
                RectF cropRect = this.cropOverlay.getCropRect();
                float cropHeight = cropRect.height();
                // Same fitting at 2:3: a 400x600 box already has width 400 and stays unchanged.
                float cropWidth = (2.0f * cropHeight) / 3.0f;
                if (cropWidth > cropRect.width()) {
                    cropWidth = cropRect.width();
                    cropHeight = (3.0f * cropWidth) / 2.0f;
                }
                this.cropOverlay.setCropRect(cropRect.left, cropRect.top, cropRect.left + cropWidth, cropRect.top + cropHeight);
                this.cropOverlay.setAspectMode(true, true);
                this.cropOverlay.setLabel("4:6");
            } else if (mode == 1) {
                // Free mode only turns off the aspect lock and keeps the current box.
                this.cropOverlay.setAspectMode(true, false);
                this.cropOverlay.setLabel("Free");
            }
            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEtMode(int mode) {
        this.editMode = mode;
    }

    public void setHueColor(float value) {
        this.hue = value;
        updateColorFilter();
    }

    public void setListener(MatrixImageView.Listener listener) {
        this.overlay = listener;
    }

    public void setSaturation(float value) {
        this.saturation = value;
        updateColorFilter();
    }

    public void setZoomVal(int value) {
        try {
            // Target percent over current percent: at a current 200% (scale product 2), a value of
            // 100 gives 0.5, applied about the view centre after recentring.
            float scale = value / ((getMatrixScaleX(this.baseMatrix) * getMatrixScaleX(this.supportMatrix)) * 100.0f);
            centerImage(true, true);
            float x = getWidth() / 2.0f;
            float y = getHeight() / 2.0f;
            this.supportMatrix.postScale(scale, scale, x, y);
            setImageMatrix(getPhotoMatrix());
            updateMatrix();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
