/*
 * Manages two mirrored makeup overlay layers drawn over a photo view. The loaded bitmap goes to
 * the secondary layer and its flipped copy to the primary, and every tint, opacity and bitmap
 * change is applied to both. Touches reach the layers through onTouchEvent, which drives
 * startStroke, continueStroke and endStroke, with touchState telling single-finger drags from
 * multi-pointer gestures. beginEdit snapshots both layers plus style, colour and opacity, and
 * finishEdit either drops or restores that snapshot. savedMatrix keeps the photo matrix the layer
 * bounds were placed with, so applyMatrix can remap the live and snapshot layers whenever the
 * photo matrix changes.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

public class MakeupController {
    /**
     * Selects what applyOption does with a picked item: 1 picks a style, 2 picks a colour, -1 is
     * outside an edit session.
     */
    private int mode = -1;
    private TransformBox primaryLayer = new TransformBox();
    private TransformBox secondaryLayer = new TransformBox();
    /**
     * Alpha on a 0..255 scale; the default 125 reads as 49 on the percent slider in
     * getSliderValues.
     */
    private int opacity = 125;
    private int styleIndex = -1;
    private int colorIndex = -1;
    private TransformBox savedPrimary = new TransformBox();
    private TransformBox savedSecondary = new TransformBox();
    /**
     * Snapshot of styleIndex, colorIndex and opacity, in that order, restored by
     * finishEdit(false).
     */
    private int[] savedState = new int[3];
    private boolean editing = false;
    private boolean active = true;
    private PhotoEditorView view;
    private Path path = new Path();
    private Matrix savedMatrix = null;
    private PointF touchPoint = new PointF();
    /**
     * 0 is idle, 1 a single-finger drag of the layers, 2 a second pointer that has touched down,
     * which stops moves until the next ACTION_DOWN.
     */
    private int touchState = 0;

    public MakeupController(PhotoEditorView view) {
        this.view = view;
        initLayers();
    }

    public void continueStroke(float x, float y) {
        try {
            if (this.touchState == 1) {
                this.primaryLayer.onTouchMove(x, y);
                this.secondaryLayer.onTouchMove(x, y);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void draw(Canvas canvas) {
        try {
            // Both layers get bitmaps together in loadBitmap, so the primary's content stands for
            // both.
            if (!this.primaryLayer.isEmpty()) {
                this.primaryLayer.draw(canvas);
                this.secondaryLayer.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawTransformed(Canvas canvas) {
        try {
            Matrix m1 = new Matrix();
            // The inverse photo matrix maps the layers' view-space geometry back into the photo
            // bitmap's own coordinates.
            this.view.getPhotoMatrix().invert(m1);
            if (!this.primaryLayer.isEmpty()) {
                this.primaryLayer.drawWithMatrix(canvas, m1);
                this.secondaryLayer.drawWithMatrix(canvas, m1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTouchEvent(MotionEvent event) {
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    this.touchPoint.set(event.getX(), event.getY());
                    startStroke(event.getX(), event.getY());
                    this.touchState = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    endStroke();
                    this.touchState = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // After ACTION_POINTER_DOWN set state 2, moves are ignored until a new
                    // ACTION_DOWN sets state 1 again.
                    if (this.touchState != 1) {
                        break;
                    }
                    continueStroke(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    this.touchState = 2;
                    break;
            }
            // Redraws after every event, including actions no case handles.
            this.view.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initLayers() {
        this.touchState = 0;
        this.primaryLayer.setControls(false, true, false);
        this.primaryLayer.setModes(true, false, true);
        this.primaryLayer.setAlpha(this.opacity);
        this.secondaryLayer.setControls(false, true, false);
        this.secondaryLayer.setModes(true, false, true);
        this.secondaryLayer.setAlpha(this.opacity);
    }

    public boolean hasEdits() {
        return this.primaryLayer.isInteracting() || this.secondaryLayer.isInteracting();
    }

    public void applyOption(MakeupStudio.MakeupItem item) {
        if (this.mode == 1) {
            this.styleIndex = item.index;
            // Style index 0 means no style: the colour choice is cleared and both layers are
            // released.
            if (item.index == 0) {
                this.colorIndex = -1;
                this.primaryLayer.release();
                this.secondaryLayer.release();
            } else {
                loadBitmap(item.assetPath, -1);
                // The first style picked while no colour is set gets colour 0 as its default tint.
                if (this.colorIndex == -1) {
                    this.colorIndex = 0;
                    int lighting = Color.parseColor(Helpers.blushColors[0]);
                    this.primaryLayer.setLighting(lighting, true);
                    this.secondaryLayer.setLighting(lighting, true);
                }
            }
        } else if (this.mode == 2) {
            // Colour picks need a style already loaded; otherwise a toast is shown and colorIndex
            // is left unchanged.
            if (this.primaryLayer.isEmpty()) {
                Toast.makeText(this.view.context, "Please choose a Blusher!", Toast.LENGTH_LONG).show();
            } else {
                this.colorIndex = item.index;
                int lighting = Color.parseColor(Helpers.blushColors[this.colorIndex]);
                this.primaryLayer.setLighting(lighting, true);
                this.secondaryLayer.setLighting(lighting, true);
            }
        }
        this.view.invalidate();
    }

    // true keeps the current layers, false restores the snapshot taken in beginEdit()
    public void finishEdit(boolean keep) {
        try {
            if (keep) {
                // Keeping the edits only discards the snapshot; the live layers stay as they are.
                this.savedPrimary.release();
                this.savedSecondary.release();
            } else {
                this.primaryLayer.assignFrom(this.savedPrimary);
                this.secondaryLayer.assignFrom(this.savedSecondary);
                this.styleIndex = this.savedState[0];
                this.colorIndex = this.savedState[1];
                this.opacity = this.savedState[2];
            }
            this.active = true;
            this.editing = false;
            this.mode = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        // The active flag is only passed on when the layers have content.
        if (!this.primaryLayer.isEmpty()) {
            this.primaryLayer.setActive(editing);
            this.secondaryLayer.setActive(editing);
        }
        this.view.invalidate();
    }

    public void saveState() {
        try {
            this.editing = false;
            this.mode = -1;
            // A copy, so later changes to the photo matrix leave this baseline untouched for
            // applyMatrix.
            this.savedMatrix = new Matrix(this.view.getPhotoMatrix());
            this.touchState = 0;
            this.primaryLayer.release();
            this.secondaryLayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOpacity(int part, int amount) {
        if (!this.primaryLayer.isEmpty()) {
            // Slider percent to alpha, truncated: 50 gives 50/100*255 = 127.5, stored as 127.
            // Opacity is only changed while a layer has content.
            this.opacity = (int) (((double) amount) / 100.0d * 255.0d);
            this.primaryLayer.setAlpha(this.opacity);
            this.secondaryLayer.setAlpha(this.opacity);
        }
        this.view.invalidate();
    }

    public void beginEdit() {
        try {
            this.active = false;
            this.editing = false;
            this.mode = 1;
            this.touchState = 0;
            // The snapshot must be taken before any mode 1 or 2 change so finishEdit(false) can
            // undo it.
            this.savedPrimary.copyFrom(this.primaryLayer);
            this.savedSecondary.copyFrom(this.secondaryLayer);
            this.savedState[0] = this.styleIndex;
            this.savedState[1] = this.colorIndex;
            this.savedState[2] = this.opacity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void applyMatrix(Matrix matrix) {
        try {
            // Each box is remapped from the old photo matrix to the new one, snapshot boxes
            // included, so a later restore still lines up; savedMatrix then becomes the new
            // baseline for the next call.
            this.primaryLayer.remapBounds(this.savedMatrix, matrix);
            this.secondaryLayer.remapBounds(this.savedMatrix, matrix);
            this.savedPrimary.remapBounds(this.savedMatrix, matrix);
            this.savedSecondary.remapBounds(this.savedMatrix, matrix);
            this.savedMatrix = new Matrix(matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        // Restores the same defaults as the field initializers.
        this.styleIndex = -1;
        this.colorIndex = -1;
        this.opacity = 125;
        this.primaryLayer.release();
        this.secondaryLayer.release();
    }

    public void applyPreset(String styleUri, int styleIndex, int colorIndex, int opacityValue) {
        // Percent to alpha before loadBitmap: 40 gives 102. loadBitmap applies it because it is
        // non-negative.
        int alpha = (int) (((double) opacityValue) / 100.0d * 255.0d);
        try {
            this.styleIndex = styleIndex;
            loadBitmap(styleUri, alpha);
            this.colorIndex = colorIndex;
            // colorIndex must index Helpers.blushColors; an out-of-range value throws into the
            // catch after styleIndex, colorIndex and the bitmaps are already set.
            int lighting = Color.parseColor(Helpers.blushColors[colorIndex]);
            this.primaryLayer.setLighting(lighting, true);
            this.secondaryLayer.setLighting(lighting, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Places both layers between pairs of face landmark coordinates
    public void setLandmarks(float[] landmarks) {
        try {
            // mapPoints reads the array as (x, y) pairs, so these four entries form two points
            // mapped from photo to view coordinates. The array needs at least 96 entries; a
            // shorter one can throw after the primary bounds are already set.
            float[] points = {landmarks[4], landmarks[81], landmarks[64], landmarks[9]};
            this.view.getPhotoMatrix().mapPoints(points);
            this.primaryLayer.setBounds(points[0], points[1], points[2], points[3]);
            float[] points2 = {landmarks[68], landmarks[95], landmarks[28], landmarks[25]};
            this.view.getPhotoMatrix().mapPoints(points2);
            this.secondaryLayer.setBounds(points2[0], points2[1], points2[2], points2[3]);
            // saveState records the photo matrix these bounds were mapped with, which applyMatrix
            // uses as its starting point.
            saveState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startStroke(float x, float y) {
        try {
            // Layers only react in editing mode, and the secondary only gets the touch when the
            // primary did not take it and is not disabled.
            if (this.editing) {
                this.primaryLayer.onTouchDown(x, y);
                if (!this.primaryLayer.isInteracting() && !this.primaryLayer.isDisabled()) {
                    this.secondaryLayer.onTouchDown(x, y);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadBitmap(String assetPath, int opacityOverride) {
        try {
            // The same bitmap feeds both layers, unflipped for the secondary and flipped for the
            // primary, so the two overlays mirror each other.
            Bitmap b = ResMgr.getBitmapPath(assetPath, 1);
            this.secondaryLayer.setBitmap(b, false);
            this.primaryLayer.setBitmap(BitmapHelper.getFlipBitmap(b, 1), false);
            // A negative override such as applyOption's -1 keeps the current opacity.
            if (opacityOverride >= 0) {
                this.opacity = opacityOverride;
                this.primaryLayer.setAlpha(this.opacity);
                this.secondaryLayer.setAlpha(this.opacity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Point getSliderValues(int mode) {
        Point point = new Point();
        // Besides reading values, this deactivates both layers and switches mode, so it also
        // starts style or colour picking.
        this.primaryLayer.setActive(false);
        this.secondaryLayer.setActive(false);
        this.mode = mode;
        // Alpha back to percent, truncated: 125 gives 49. The y value is styleIndex in mode 1,
        // otherwise colorIndex.
        point.x = (int) ((((double) this.opacity) / 255.0d) * 100.0d);
        if (mode == 1) {
            point.y = this.styleIndex;
        } else {
            point.y = this.colorIndex;
        }
        return point;
    }

    public void endStroke() {
        try {
            // Commits the layers' transforms when the finger lifts.
            this.primaryLayer.applyTransform();
            this.secondaryLayer.applyTransform();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
