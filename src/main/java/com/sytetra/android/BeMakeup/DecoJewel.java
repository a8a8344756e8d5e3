/*
 * Places and edits jewel overlay bitmaps on a face photo: each of the codes 30..35 owns one
 * TransformBox layer, and code 30 also drives a mirrored partner layer. updateJewelPoints turns a
 * flat landmark array into 24 anchor coordinates, then beginTransform moves them into view space
 * and clears every layer. selectJewel points activeLayer (and secondaryLayer for 30) at a layer,
 * snapshots it for undo and enables editing. applyJewel then loads and sizes the bitmap through
 * loadJewelBitmap, touches drag it, and finishEdit either keeps the result or restores the
 * snapshot. applyMatrix keeps layers and anchors aligned whenever the photo matrix changes after
 * beginTransform.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

public class DecoJewel {

    /**
     * Host view, which supplies the photo matrix, the Context for toasts and invalidate().
     */
    private PhotoEditorView view;

    /**
     * Stays null until selectJewel assigns it, so the editing, alpha and touch methods expect a
     * jewel to be selected first.
     */
    private TransformBox activeLayer;    // layer of the selected jewel
    /**
     * Only assigned for code 30; every use is guarded by selectedJewel == 30, so a stale value
     * from an earlier selection is never touched.
     */
    private TransformBox secondaryLayer; // mirrored layer, used with jewel code 30

    private Paint paint;
    /**
     * finishEdit sets this back to -1, and getJewelId(-1) yields an index that no array accepts.
     */
    private int selectedJewel = -1;     // selected jewel code, -1 if none
    /**
     * Scale passed to ResMgr.getBitmapPath when loading jewel bitmaps.
     */
    private int resScale = 1;
    /**
     * 24 coordinates (12 x,y pairs) built by updateJewelPoints; outside loadJewelBitmap they stay
     * in view space, mapped by the photo matrix.
     */
    private float jewelPoints[] = null;
    /**
     * Set from the segment between anchors 16..19 and applied as base rotation to new layers for
     * codes 31, 33, 34 and 35.
     */
    private float rotation = 0.0f;      // base rotation for newly placed layers

    private TransformBox layer30 = new TransformBox();
    private TransformBox layer30Mirror = new TransformBox();    // mirrored partner of layer30
    private TransformBox layer31 = new TransformBox();
    private TransformBox layer32 = new TransformBox();
    private TransformBox layer33 = new TransformBox();
    private TransformBox layer34 = new TransformBox();
    private TransformBox layer35 = new TransformBox();

    /**
     * Indexed by getJewelId; -1 means nothing chosen yet and 0 means the "none" item was applied.
     */
    private int jewelItems[] = new int[7];     // selected item index for each jewel
    /**
     * Stored on the 0..255 scale that TransformBox.setAlpha receives; setAlpha converts from
     * percent.
     */
    private int jewelAlphas[] = new int[7];     // jewel alpha values
    private String[] jewelPaths = new String[7];// jewel asset path for each jewel

    /**
     * Copies filled by selectJewel and copied back by finishEdit(false); applyMatrix remaps them
     * as well, so a restore lands in the current view position.
     */
    private TransformBox undoLayer = new TransformBox();         // for undoable ops
    private TransformBox undoMirrorLayer = new TransformBox();   // for undoable ops
    /**
     * Index 0 holds the item and index 1 the alpha of the selected jewel at selection time.
     */
    private int[] savedState = new int[3];                     // state before editing
    private String savedPath = null;                           // saved path before editing

    private boolean editing = false;                           // View is in jewel edit mode
    private boolean active = true;                             // If false, not in use!

    /**
     * Copy of the photo matrix in effect when the layers were last positioned; applyMatrix undoes
     * it before applying the new one.
     */
    private Matrix baseMatrix = null;                          // photo matrix of the last transform
    private PointF touchPoint = new PointF();
    /**
     * 0 idle, 1 one-finger drag, 2 multi-touch; moves are forwarded only in state 1.
     */
    private int touchState = 0;


    // maps a jewel code (30..35) to its array index, -1 if unknown
    public static int getJewelId(int jewelCode) {
        // Codes 30..35 map to indices 0..5; any other code, including the -1 left by finishEdit,
        // returns -1.
        if (jewelCode == 30) return 0;
        if (jewelCode == 31) return 1;
        if (jewelCode == 32) return 2;
        if (jewelCode == 33) return 3;
        if (jewelCode == 34) return 4;
        if (jewelCode == 35) return 5;
        return -1;
    }


    // forwards a touch move to the active layer(s)
    //
    public void moveLayers(float x, float y) {
        try {
            activeLayer.onTouchMove(x, y);
            // The mirrored partner gets the same move, so the pair of code 30 travels together.
            if (selectedJewel == 30) {
                secondaryLayer.onTouchMove(x, y);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // draw jewel layers in canvas
    //
    public void drawLayers(Canvas canvas) {
        try {
            // The mirror is drawn only together with layer30 because both are loaded and released
            // as a pair; drawing order puts higher codes on top.
            if (!layer30.isEmpty()) {
                layer30.draw(canvas);
                layer30Mirror.draw(canvas);
            }
            if (!layer31.isEmpty()) layer31.draw(canvas);
            if (!layer32.isEmpty()) layer32.draw(canvas);
            if (!layer33.isEmpty()) layer33.draw(canvas);
            if (!layer34.isEmpty()) layer34.draw(canvas);
            if (!layer35.isEmpty()) layer35.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // draw jewel layers in canvas in "photo" space
    //
    public void drawLayersInPhotoSpace(Canvas canvas) {
        try {
            // Layers hold view coordinates, so the inverted photo matrix maps them back into photo
            // pixel space for drawing on a photo-sized canvas.
            Matrix inv = new Matrix();
            view.getPhotoMatrix().invert(inv);
            if (!layer30.isEmpty()) {
                layer30.drawWithMatrix(canvas, inv);
                layer30Mirror.drawWithMatrix(canvas, inv);
            }
            if (!layer31.isEmpty()) layer31.drawWithMatrix(canvas, inv);
            if (!layer32.isEmpty()) layer32.drawWithMatrix(canvas, inv);
            if (!layer33.isEmpty()) layer33.drawWithMatrix(canvas, inv);
            if (!layer34.isEmpty()) layer34.drawWithMatrix(canvas, inv);
            if (!layer35.isEmpty()) layer35.drawWithMatrix(canvas, inv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // onTouchEvent
    //
    public void onTouchEvent(MotionEvent event) {
        try {
            // Masking drops the pointer index bits so a second finger arrives as
            // ACTION_POINTER_DOWN whatever its index.
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint.set(event.getX(), event.getY());
                    // dragTo does nothing unless editing is on.
                    dragTo(event.getX(), event.getY());
                    touchState = 1; // drag state
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger stops forwarding moves; with no ACTION_POINTER_UP case the
                    // state stays 2 until the last finger lifts.
                    touchState = 2; // multi-touch state
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1) // drag
                        moveLayers(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                    // Lifting the finger commits the layer transform.
                    finishDrag();
                    touchState = 0;
                    break;
            }
            // Redraws after every event, including actions the switch ignores.
            view.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // initLayers
    //
    public void initLayers() {
        touchState = 0;

        layer30.setControls(false, true, true);
        layer30.setModes(true, true, true);
        // Same alpha as the default in jewelAlphas, so stored state and layers agree before any
        // edit.
        layer30.setAlpha( 200 );

        layer30Mirror.setControls(false, true, true);
        layer30Mirror.setModes(true, true, true);
        layer30Mirror.setAlpha( 200 );

        layer31.setControls(false, true, true);
        layer31.setModes(true, true, true);
        layer31.setAlpha( 200 );

        layer32.setControls(false, true, true);
        layer32.setModes(true, true, true);
        layer32.setAlpha( 200 );

        layer33.setControls(false, true, true);
        layer33.setModes(true, true, true);
        layer33.setAlpha( 200 );

        layer34.setControls(false, true, true);
        layer34.setModes(true, true, true);
        layer34.setAlpha( 200 );

        layer35.setControls(false, true, true);
        layer35.setModes(true, true, true);
        layer35.setAlpha( 200 );

        // Resets per-jewel state: no item chosen, alpha 200, no asset path.
        for (int i = 0; i < 7; i++) {
            jewelItems[i] = -1;
            jewelAlphas[i] = 200;
            jewelPaths[i] = null;
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }


    // isBusy
    //   - indicates if control boxes are in interactive mode
    //
    public boolean isBusy() {
        try {
            // Any interaction of either layer of the pair counts; if no jewel is selected the
            // exception is caught and false is returned.
            if (activeLayer.isInteracting()) return true;
            if (selectedJewel == 30) {
                if (secondaryLayer.isInteracting()) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    // applyJewel
    //
    public void applyJewel(MakeupStudio.MakeupItem makeupItem) {
        // Needs selectJewel first, since jewelId comes from selectedJewel.
        int jewelId = getJewelId(selectedJewel);
        // Item 0 is recorded as 0 rather than -1, so a later selectJewel reports the "none" item,
        // and the layer (and mirror) are emptied.
        if (makeupItem.index == 0) { // no jewel selected
            jewelItems[jewelId] = 0;
            jewelPaths[jewelId] = null;
            activeLayer.release();
            if (selectedJewel == 30)
                secondaryLayer.release();
        }
        else {
            jewelItems[jewelId] = makeupItem.index;
            jewelPaths[jewelId] = makeupItem.assetPath;
            // Loading also sizes and places the layer from the anchors or from its current bounds.
            loadJewelBitmap( makeupItem.assetPath );
        }
        view.invalidate();
    }


    // showErrorToast
    //
    public void showErrorToast(int errCode) {
        // Only error code 0 shows a message; other codes are ignored.
        if (errCode == 0) {
            String msg = AppUtil.getStringRS(StringIds.errorMessage);
            Toast.makeText(view.context, msg, Toast.LENGTH_LONG).show();
        }
    }


    // finishEdit
    //   - true drops the saved copies, false restores the state saved by selectJewel
    //
    public void finishEdit(boolean keep) {
        try {
            if (keep) {
                // Keeping the edit only discards the undo snapshots; the layers keep their current
                // content.
                undoLayer.release();
                undoMirrorLayer.release();
            }
            else  { // undo edit
                // jewelId must be taken before selectedJewel is reset further down; item, alpha,
                // path and layer content return to what selectJewel saved.
                int jewelId = getJewelId(selectedJewel);
                jewelItems[jewelId] = savedState[0];
                jewelAlphas[jewelId] = savedState[1];
                jewelPaths[jewelId] = savedPath;
                activeLayer.assignFrom(undoLayer);
                if (selectedJewel == 30)
                    secondaryLayer.assignFrom(undoMirrorLayer);
            }
            // Both branches leave the layers inactive and clear the selection, so the next edit
            // starts with selectJewel.
            activeLayer.setActive(false);
            if (selectedJewel == 30)
                secondaryLayer.setActive(false);
            active = true;
            editing = false;
            selectedJewel = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // setEditing
    //
    public void setEditing(boolean flag) {
        editing = flag;
        // activeLayer must already be set by selectJewel.
        activeLayer.setActive( editing );
        if (selectedJewel == 30)
            secondaryLayer.setActive( editing );
        view.invalidate();
    }


    // beginTransform
    //   - call once before a series of transforms
    //
    public void beginTransform() {
        try {
            editing = false;
            touchState = 0;
            // A copy, so later changes to the view's matrix do not move this baseline.
            baseMatrix = new Matrix(view.getPhotoMatrix());
            // Clears every jewel layer and its stored item, alpha and path.
            resetLayers();
            // Moves the photo-space anchors from updateJewelPoints into view space.
            baseMatrix.mapPoints(jewelPoints);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // setAlpha
    //
    public void setAlpha(int jewelCode, int alpha) {
        // Nothing is stored while the layer has no bitmap; the value applies to the selected
        // jewel.
        if (!activeLayer.isEmpty()) {
            int jewelId = getJewelId(selectedJewel);
            // Percent to 0..255: 50 gives 50 / 100.0 * 255 = 127.5, truncated to 127; 100 gives
            // 255.
            jewelAlphas[jewelId] = (int) (alpha / 100.0 * 255);
            activeLayer.setAlpha( jewelAlphas[jewelId] );
            if (selectedJewel == 30)
                secondaryLayer.setAlpha( jewelAlphas[jewelId] );
        }
        view.invalidate();
    }


    // deactivate
    //
    public void deactivate() {
        try {
            // With editing off, dragTo ignores touches until selectJewel turns it on again.
            active = false;
            editing = false;
            touchState = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // applyMatrix
    //
    public void applyMatrix(Matrix matrix) {
        try {
            // Every layer, the undo copies included, is moved from the old photo mapping to the
            // new one.
            layer30.remapBounds(baseMatrix, matrix);
            layer30Mirror.remapBounds(baseMatrix, matrix);
            layer31.remapBounds(baseMatrix, matrix);
            layer32.remapBounds(baseMatrix, matrix);
            layer33.remapBounds(baseMatrix, matrix);
            layer34.remapBounds(baseMatrix, matrix);
            layer35.remapBounds(baseMatrix, matrix);
            undoLayer.remapBounds(baseMatrix, matrix);
            undoMirrorLayer.remapBounds(baseMatrix, matrix);

            Matrix inverse = new Matrix();
            // Anchors go back to photo space through the old matrix's inverse and then forward
            // through the new matrix.
            baseMatrix.invert(inverse);
            inverse.mapPoints(jewelPoints);
            matrix.mapPoints(jewelPoints);
            // Stored as a copy so the next call can undo exactly this mapping.
            baseMatrix = new Matrix(matrix);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    // resetLayers
    //
    public void resetLayers() {
        try {
            for (int i = 0; i < 7; i++) {
                jewelItems[i] = -1;
                jewelAlphas[i] = 200;
                jewelPaths[i] = null;
            }
            // The undo copies are not released here.
            layer30.release();
            layer30Mirror.release();
            layer31.release();
            layer32.release();
            layer33.release();
            layer34.release();
            layer35.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // updateJewelPoints
    //   - computes jewelPoints[] (24 values) from the given landmark points
    //   - points 0..7 for jewel 30, 8..11 for jewel 31,
    //            12..15 for jewel 32, 16..19 for jewel 35 and the base rotation
    public void updateJewelPoints(float[] points) {
        try {
            // points is a flat x,y landmark array read up to index 133, so it needs at least 134
            // values.
            jewelPoints = new float[24];
            // eye area points
            float len = AppUtil.spacing(points[4], points[5], points[6], points[7]);
            jewelPoints[0] = points[4] - 1.2f * len;
            jewelPoints[1] = points[5] - len / 4;
            jewelPoints[2] = points[4] + 0.5f * len;
            jewelPoints[3] = points[5];

            // Second box mirrors the first around landmark (28,29): 0.5 len left and 1.2 len
            // right.
            jewelPoints[4] = points[28] - 0.5f * len;
            jewelPoints[5] = points[29] - len / 4;
            jewelPoints[6] = points[28] + 1.2f * len;
            jewelPoints[7] = points[29];

            // nose area points
            float y1 = (points[124] + points[132]) / 2.0f;
            float y2 = (points[125] + points[133]) / 2.0f;
            // len is now the distance from (54,55) to (0,1); yNose sits tipLen above (54,55), and
            // xNose comes from AppUtil.getXPos on the line through (54,55) and (60,61).
            len = AppUtil.spacing(points[54], points[55], points[0], points[1]);
            float tipLen = AppUtil.spacing(points[54], points[55], y1, y2);
            float yNose = points[55] - tipLen;
            float xNose = AppUtil.getXPos(yNose, points[54], points[55], points[60], points[61]);

            // Horizontal segment of length 1.2 len ending at the nose point; codes 31, 33 and 34
            // use anchors 8..11.
            jewelPoints[8] = xNose - len * 1.2f;
            jewelPoints[9] = yNose;
            jewelPoints[10] = xNose;
            jewelPoints[11] = yNose;

            // Anchors 12..15 run from the x of landmark (8,9) to landmark (16,17), both at the y
            // of (16,17); code 32 uses them.
            jewelPoints[12] = points[8];
            jewelPoints[13] = points[17];
            jewelPoints[14] = points[16];
            jewelPoints[15] = points[17];

            // Midpoints of landmark pairs (36,39) and (42,45); code 35 and the base rotation use
            // them, and 20..23 repeat the same values.
            jewelPoints[16] = (points[72] + points[78]) / 2.0f;
            jewelPoints[17] = (points[73] + points[79]) / 2.0f;
            jewelPoints[18] = (points[84] + points[90]) / 2.0f;
            jewelPoints[19] = (points[85] + points[91]) / 2.0f;

            jewelPoints[20] = (points[72] + points[78]) / 2.0f;
            jewelPoints[21] = (points[73] + points[79]) / 2.0f;
            jewelPoints[22] = (points[84] + points[90]) / 2.0f;
            jewelPoints[23] = (points[85] + points[91]) / 2.0f;

            // reset rotation
            rotation = AppUtil.rotation(jewelPoints[16], jewelPoints[17],
                    jewelPoints[18], jewelPoints[19]);
            // Moves the new anchors into view space and clears all placed jewels.
            beginTransform();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    // dragTo
    //
    public void dragTo(float x, float y) {
        try {
            if (!editing) return;
            activeLayer.onTouchDown(x, y);
            // The mirror receives the touch-down only when the primary layer neither started an
            // interaction with it nor is disabled.
            if (selectedJewel == 30 &&
                    !activeLayer.isInteracting() &&
                    !activeLayer.isDisabled())
                secondaryLayer.onTouchDown(x, y);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // loadJewelBitmap
    //   - _Actually sets bounds_  on the selected layer
    //
    public void loadJewelBitmap(String assetPath) {
        try {
            // Width and height of this bitmap set the aspect ratio of every box below.
            Bitmap bitmap = ResMgr.getBitmapPath(assetPath, resScale);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // map jewelPoints with the inverse photo matrix
            Matrix matrix = new Matrix();
            // Converts the anchors to photo space in place; boxes are built there and mapped
            // forward, and the anchors are mapped back after the branches.
            view.getPhotoMatrix().invert(matrix);
            matrix.mapPoints(jewelPoints);

            float left, top, right, bottom;
            float pts[];    // for mapping
            // A layer that already has a bitmap keeps left, top and right, and bottom follows the
            // new aspect: width 80 and a 200x100 bitmap give bottom = top + 40.
            if (selectedJewel == 30) {
                // pair of layers, bounds keep the bitmap aspect
                if (!activeLayer.isEmpty()) {
                    left = activeLayer.getBoundsLeft();
                    top = activeLayer.getBoundsTop();
                    right = activeLayer.getBoundsRight();
                    bottom = top + (right - left) / w * h;
                    activeLayer.setBounds(left, top, right, bottom);

                    left = secondaryLayer.getBoundsLeft();
                    top = secondaryLayer.getBoundsTop();
                    right = secondaryLayer.getBoundsRight();
                    bottom = top + (right - left) / w * h;
                    secondaryLayer.setBounds(left, top, right, bottom);

                } else {
                    // A new pair uses the two eye boxes from anchors 0..2 and 4..6.
                    left = jewelPoints[0];
                    top = jewelPoints[1];
                    right = jewelPoints[2];
                    bottom = top + (right - left) / w * h;
                    pts = new float[]{left, top, right, bottom};
                    view.getPhotoMatrix().mapPoints(pts);
                    activeLayer.setBounds(pts[0], pts[1], pts[2], pts[3]);

                    left = jewelPoints[4];
                    top = jewelPoints[5];
                    right = jewelPoints[6];
                    bottom = top + (right - left) / w * h;
                    pts = new float[]{left, top, right, bottom};
                    view.getPhotoMatrix().mapPoints(pts);
                    secondaryLayer.setBounds(pts[0], pts[1], pts[2], pts[3]);
                }
            }

            else if (selectedJewel == 31) {
                // Example: anchor 8 at x 100 and anchor 10 at x 160 give fullWidth 120, box x
                // 100..220; a 60x30 bitmap gives halfHeight 30 around y anchor 11.
                if (activeLayer.isEmpty()) {
                    // centered on jewelPoints[10..11], twice as wide as the span from jewelPoints[8]
                    left = jewelPoints[8];
                    right = jewelPoints[10];
                    float centerY = jewelPoints[11];
                    float fullWidth = (right - left) * 2.0f;
                    float halfWidth = fullWidth / 2.0f;
                    float halfHeight = h * (fullWidth / w) / 2.0f;
                    pts = new float[]{right - halfWidth, centerY - halfHeight,
                            right + halfWidth, centerY + halfHeight};
                    view.getPhotoMatrix().mapPoints(pts);
                    activeLayer.setBounds(pts[0], pts[1], pts[2], pts[3]);
                    activeLayer.setBaseRotation(rotation);
                }
                // align bottom when switching
                else {
                    // Keeps left, right and bottom and recomputes top, so a new bitmap grows
                    // upward.
                    left = activeLayer.getBoundsLeft();
                    right = activeLayer.getBoundsRight();
                    bottom = activeLayer.getBoundsBottom();
                    top = bottom - h * ((right - left) / w);
                    activeLayer.setBounds(left, top, right, bottom);

                }
            }
            else if (selectedJewel == 32) {
                // keep top y
                if (!activeLayer.isEmpty()) {
                    // Keeps left, top and right and recomputes bottom from the new aspect.
                    left = activeLayer.getBoundsLeft();
                    top = activeLayer.getBoundsTop();
                    right = activeLayer.getBoundsRight();
                    bottom = top + h * ((right - left) / w);
                    activeLayer.setBounds(left, top, right, bottom);
                }
                else {
                    // centered on jewelPoints[14], twice as wide as the span from jewelPoints[12]
                    left = jewelPoints[12];
                    right = jewelPoints[14];
                    top = jewelPoints[15];
                    float fullWidth = (right - left) * 2.0f;
                    float halfWidth = fullWidth / 2.0f;
                    pts = new float[]{right - halfWidth, top, right + halfWidth,
                            top + h * (fullWidth / w)};
                    view.getPhotoMatrix().mapPoints(pts);
                    activeLayer.setBounds(pts[0], pts[1], pts[2], pts[3]);
                }
            }

            else if (selectedJewel == 33) {
                // align bottom when switching
                if (!activeLayer.isEmpty()) {
                    left = activeLayer.getBoundsLeft();
                    right = activeLayer.getBoundsRight();
                    bottom = activeLayer.getBoundsBottom();
                    activeLayer.setBounds(left, bottom - h * ((right - left) / w), right, bottom);
                }
                else {
                    // sits on jewelPoints[11], centered on jewelPoints[10], as wide as the hair band
                    float fullWidth = (jewelPoints[10] - jewelPoints[8]) * 2.0f;
                    pts = new float[]{jewelPoints[10] - fullWidth / 2.0f, jewelPoints[11] - h * (fullWidth / w),
                            jewelPoints[10] + fullWidth / 2.0f, jewelPoints[11]};
                    view.getPhotoMatrix().mapPoints(pts);
                    activeLayer.setBounds(pts[0], pts[1], pts[2], pts[3]);
                    activeLayer.setBaseRotation(rotation);
                }
            }
            else if (selectedJewel == 34) {
                // keep top y
                if (!activeLayer.isEmpty()) {
                    left = activeLayer.getBoundsLeft();
                    top = activeLayer.getBoundsTop();
                    right = activeLayer.getBoundsRight();
                    activeLayer.setBounds(left, top, right, top + h * ((right - left) / w));
                }
                else {
                    // centered between jewelPoints[8] and jewelPoints[10], half as wide as their span
                    float halfWidth = (jewelPoints[10] - jewelPoints[8]) / 4.0f;
                    float centerX = (jewelPoints[8] + jewelPoints[10]) / 2.0f;
                    float halfHeight = h * (halfWidth / w);
                    pts = new float[]{centerX - halfWidth, jewelPoints[11] - halfHeight,
                            centerX + halfWidth, jewelPoints[11] + halfHeight};
                    view.getPhotoMatrix().mapPoints(pts);
                    activeLayer.setBounds(pts[0], pts[1], pts[2], pts[3]);
                    activeLayer.setBaseRotation(rotation);
                }
            }
            else if (selectedJewel == 35) {
                // keep top y
                if (!activeLayer.isEmpty()) {
                    left = activeLayer.getBoundsLeft();
                    top = activeLayer.getBoundsTop();
                    right = activeLayer.getBoundsRight();
                    activeLayer.setBounds(left, top, right, top + h * ((right - left) / w));
                }
                else {
                    // reference points in the jewel bitmap
                    float refLeft = 92.0f;
                    float refTop = 92.0f;
                    float refRight = 245.0f;
                    float refBottom = 95.0f;

                    pts = new float[]{refLeft, refTop, refRight, refBottom};
                    float farLen = AppUtil.spacing(pts[0], pts[1], pts[2], pts[3]);
                    left = jewelPoints[16];
                    top = jewelPoints[17];
                    right = jewelPoints[18];
                    bottom = jewelPoints[19];
                    float closeLen = AppUtil.spacing(left, top, right, bottom);
                    // Scale that makes the bitmap's reference span as long as the anchor span;
                    // farLen is about 153.03, so closeLen 76.5 gives sc of about 0.5.
                    float sc = closeLen / farLen;
                    float refMiddle = (refLeft + refRight) / 2.0f;
                    float mid = (left + right) / 2.0f;

                    // The reference span's midpoint, x 168.5, lands on the anchor midpoint; the
                    // edges extend by the scaled bitmap margins around the reference points.
                    pts = new float[] {
                            mid - refMiddle * sc, top - refTop * sc,
                            mid + (w - refMiddle) * sc,
                            bottom + (h - refBottom) * sc
                    };
                    view.getPhotoMatrix().mapPoints(pts);
                    activeLayer.setBounds(pts[0], pts[1], pts[2], pts[3]);
                    activeLayer.setBaseRotation(rotation);
                }
            }

            // map points forward again and set the bitmap
            view.getPhotoMatrix().mapPoints(jewelPoints);
            // Bounds are set before the bitmap, and the layer is left inactive.
            activeLayer.setBitmap(bitmap, false);
            activeLayer.setActive(false);
            if (selectedJewel == 30) {
                // The mirror layer gets a flipped copy from BitmapHelper.getFlipBitmap.
                Bitmap mirrorBmp = BitmapHelper.getFlipBitmap(bitmap, 1);
                secondaryLayer.setBitmap(mirrorBmp, false);
                secondaryLayer.setActive(false);
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset or no anchors yet, ends in a toast.
            Toast.makeText(view.context, "Error occurred!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    // selectJewel
    //
    public Point selectJewel(int jewelCode) {
        // x is the alpha as a percent, so 200 gives 200 / 255.0 * 100 = 78.4, which becomes 78; y
        // is the item index, -1 if never chosen.
        Point result = new Point(0, 0);
        selectedJewel = jewelCode;
        // Only codes 30..35 work; any other throws at the array lookup, after selectedJewel is
        // already set.
        int jewelId = getJewelId(selectedJewel);
        result.x = (int) (jewelAlphas[jewelId] / 255.0 * 100); // alpha percentage
        result.y = jewelItems[jewelId];
        // Snapshot that finishEdit(false) restores.
        savedState[0] = jewelItems[jewelId];
        savedState[1] = jewelAlphas[jewelId];
        savedPath = jewelPaths[jewelId];

        // copy layer(s) to undoLayer for changes until finishEdit()
        if (selectedJewel == 30) {
            undoLayer.copyFrom( layer30 );
            undoMirrorLayer.copyFrom( layer30Mirror );
            activeLayer = layer30;
            secondaryLayer = layer30Mirror;
        }
        else if (selectedJewel == 31) {
            undoLayer.copyFrom( layer31 );
            activeLayer = layer31;
        }
        else if (selectedJewel == 32) {
            undoLayer.copyFrom( layer32 );
            activeLayer = layer32;
        }
        else if (selectedJewel == 33) {
            undoLayer.copyFrom( layer33 );
            activeLayer = layer33;
        }
        else if (selectedJewel == 34) {
            undoLayer.copyFrom( layer34 );
            activeLayer = layer34;
        }
        else if (selectedJewel == 35) {
            undoLayer.copyFrom( layer35 );
            activeLayer = layer35;
        }
        setEditing(true);   // enables editing of TransformBoxes
        return result;
    }


    // finishDrag
    //
    public void finishDrag() {
        try {
            // Commits the drag into the layer, and into the mirror for code 30.
            activeLayer.applyTransform();
            if (selectedJewel == 30) {
                secondaryLayer.applyTransform();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // ctor
    public DecoJewel(PhotoEditorView mkv) {
        // The view must be stored before initLayers runs.
        view = mkv;
        initLayers();
    }
}
