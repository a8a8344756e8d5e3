/*
 * Places and edits makeup overlay layers around the eyes of a detected face on a PhotoEditorView.
 * setFacePoints packs face landmarks into eight control points in view coordinates. Each of six
 * slots, picked from the editing mode by getElibId, holds a main TransformBox and a second box
 * that gets the flipped bitmap, and both are sized and rotated from those points. An edit runs
 * beginEdit, then pattern, colour and opacity calls plus touch events, then finishEdit, which
 * restores the snapshot on cancel. applyMatrix keeps layers and points in step when the photo
 * matrix changes, and setFacePoints must run first because it sets points and baseMatrix.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

public class MEyeslib {

    private PhotoEditorView editorView;
    /**
     * Boxes holding the flipped copy of each slot's bitmap; index i pairs with mainLayers[i] and
     * is drawn right after it.
     */
    private TransformBox[] shadowLayers;
    /**
     * Six slots indexed by getElibId: slot 0 belongs to mode 9, and slots 1 to 5 belong to modes
     * 7, 8, 5, 6 and 4.
     */
    private TransformBox[] mainLayers;
    /**
     * Main and shadow boxes of the slot being edited, set by beginEdit or setAutoLook; they are
     * entries of the two arrays themselves, not separate boxes.
     */
    private TransformBox currentLayer;
    private TransformBox currentShadowLayer;
    /**
     * Snapshots taken by beginEdit and written back by finishEdit(false); applyMatrix remaps them
     * too, so a cancel after zooming lands in the current view.
     */
    private TransformBox backupShadowLayer = new TransformBox();
    private TransformBox backupMainLayer = new TransformBox();

    /**
     * Eight control points as x,y pairs in view coordinates; null until setFacePoints, so touch,
     * draw or edit calls before then throw, and the exception is only printed.
     */
    public float[] points = null;
    public float[] savedPoints = null;
    /**
     * Marker and hit radius in view pixels, kept within [minRadius, maxRadius] by beginEdit and
     * applyMatrix.
     */
    private float touchRadius = 5.0f;

    /**
     * Editing mode, -1 when idle; mode 9 edits the layer boxes directly, while the other modes
     * edit control points.
     */
    private int mode = -1;
    /**
     * What the next picked MakeupItem means: 1 chooses a pattern and 2 a colour, as set by
     * beginEdit and getLayerState.
     */
    private int pendingAction = -1;
    /**
     * Index of the control point being dragged, or -1; dragX and dragY hold its offset from the
     * touch-down position until onTouchUp adds them to points.
     */
    private int selectedPoint = -1;
    /**
     * Per-slot pattern index, colour index (-1 for none) and alpha in the range 0 to 255.
     */
    private int[] layerValues;
    private int[] colorIndexes;
    private int[] opacities;

    private boolean showControls;
    private boolean isIdle = true;

    /**
     * Photo matrix that points and layer bounds were last mapped with; applyMatrix uses its
     * inverse to take them back to photo space before applying a new matrix.
     */
    private Matrix baseMatrix = null;
    private PointF touchDown = new PointF();
    private float dragX;
    private float dragY;

    /**
     * 0 when no finger is down, 1 while a single finger drags, and 2 once a second pointer lands,
     * which stops moves until the next ACTION_UP.
     */
    private int touchState = 0;
    private Paint paint;

    /**
     * The slot's layer value, colour index and opacity, saved by beginEdit in that order for
     * finishEdit(false).
     */
    private int[] savedState = new int[3];
    /**
     * Static, so initialize overwrites it with 5dp for every instance.
     */
    public static float defaultRadius = 10.0F;
    private float minRadius;
    private float maxRadius;

    /**
     * Fits a template bitmap to the eye control points. It works in photo pixel space: points are
     * mapped back through the inverted photo matrix, and each side's box is scaled by the ratio of
     * the detected corner distance to that of reference coordinates in the bitmap. The box corners
     * and the points are then mapped forward again. Either layer may be null to skip that side;
     * points 0 to 2 drive leftLayer and points 4 to 6 drive rightLayer.
     */
    private void placeEyeLayers(Bitmap bm, float[] points, TransformBox leftLayer, TransformBox rightLayer)
    {
        try
        {
            final int w = bm.getWidth();
            final int h = bm.getHeight();

            final Matrix photoMatrix = editorView.getPhotoMatrix();
            Matrix backup = new Matrix();
            photoMatrix.invert(backup);
            float sx = 1, sy = 1, sc = 1;

            // Mutates the caller's array in place; the matching forward mapping at the end of the
            // try returns it to view coordinates.
            backup.mapPoints(points);

            if (leftLayer != null)
            {
                float[] markers;
                // The reference set depends on the template's width; templates at least 400 pixels
                // wide use the first set.
                if(bm.getWidth()>=400)
                    markers = new float[] { 111, 132, 207, 100, 305, 146, 203, 161 };
                else
                    markers = new float[] { 81, 112, 178, 80, 275, 125, 172, 141 };

                // Reference centre and corner distance are in template pixels; sc is the uniform
                // scale that makes the template's corner distance equal the detected one, so a
                // reference distance of 200 and a detected one of 100 give sc 0.5.
                float oxcen = (markers[0] + markers[4]) / 2;
                float oycen = (markers[1] + markers[5]) / 2;
                float ocw = AppUtil.spacing(markers[0], markers[1], markers[4], markers[5]);
                float cw = AppUtil.spacing(points[0], points[1], points[4], points[5]);
                sc = cw / ocw;

                // sx compares the detected distance from the centre to point 1 with the reference
                // distance after uniform scaling; oh 50, sc 0.5 and h2 30 give 30 / 50 / 0.5 =
                // 1.2, so the box is 20% taller than uniform scaling alone.
                float oh = AppUtil.spacing(markers[2], markers[3], oxcen, oycen);
                float h2 = AppUtil.spacing(points[2], points[3], (points[0] + points[4]) / 2, (points[1] + points[5]) / 2);
                sx = h2 / oh / sc;
                sy = sx;

                // The base rotation is the detected corner-line angle minus the reference line's
                // angle, so a template already drawn at the reference tilt is not turned twice.
                float oa = AppUtil.rotation(markers[0], markers[1], markers[4], markers[5]);
                float a = AppUtil.rotation(points[0], points[1], points[4], points[5]) - oa;

                // only the vertical extent is stretched by the eye height ratio
                float cx = (points[0] + points[4]) / 2;
                float cy = (points[1] + points[5]) / 2;
                // The box edges keep the reference centre on the detected centre: with oxcen 208,
                // sc 0.5, w 400 and cx 300, x1 = 196 and x2 = 396, a width of 200 = 400 * 0.5.
                float x1 = cx - oxcen * sc;
                float x2 = cx + (w - oxcen) * sc;
                float y1 = cy - oycen * sc * sy;
                float y2 = cy + (h - oycen) * sc * sy;

                // Only two opposite corners are mapped back to view coordinates and handed to the
                // box as its bounds.
                float[] r = { x1, y1, x2, y2 };
                photoMatrix.mapPoints(r);
                leftLayer.setBounds(r[0], r[1], r[2], r[3]);
                leftLayer.setBaseRotation(a);
            }

            if (rightLayer != null)
            {
                // Right-side reference coordinates; the rest of this block mirrors the left one
                // but reads points 4 to 6.
                float[] markers;
                if(bm.getWidth()>=400)
                    markers = new float[] { 117, 148, 220, 103, 313, 135, 224, 164 };
                else
                    markers = new float[] { 86, 128, 191, 83, 283, 114, 194, 144 };

                float oxcen = (markers[0] + markers[4]) / 2;
                float oycen = (markers[1] + markers[5]) / 2;
                float ocw = AppUtil.spacing(markers[0], markers[1], markers[4], markers[5]);
                float cw = AppUtil.spacing(points[8], points[9], points[12], points[13]);
                sc = cw / ocw;

                float oh = AppUtil.spacing(markers[2], markers[3], oxcen, oycen);
                float h2 = AppUtil.spacing(points[10], points[11], (points[8] + points[12]) / 2, (points[9] + points[13]) / 2);
                sx = h2 / oh / sc;
                sy = sx;

                float oa = AppUtil.rotation(markers[0], markers[1], markers[4], markers[5]);
                float a = AppUtil.rotation(points[8], points[9], points[12], points[13]) - oa;

                float cx = (points[8] + points[12]) / 2;
                float cy = (points[9] + points[13]) / 2;
                float x1 = cx - oxcen * sc;
                float x2 = cx + (w - oxcen) * sc;
                float y1 = cy - oycen * sc * sy;
                float y2 = cy + (h - oycen) * sc * sy;

                float[] r = { x1, y1, x2, y2 };
                photoMatrix.mapPoints(r);
                rightLayer.setBounds(r[0], r[1], r[2], r[3]);
                rightLayer.setBaseRotation(a);
            }

            // Returns the caller's points to view coordinates, undoing the inverse mapping at the
            // top.
            photoMatrix.mapPoints(points);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Fits a layer to each group of control points with uniform scaling only. The scale is the
     * distance between points 1 and 3 (5 and 7 on the right) over a fixed reference distance, and
     * the box is centred on their midpoint. The rotation is the angle from point 0 to point 2 (4
     * to 6) with no reference offset. Like placeEyeLayers, it computes in photo space and changes
     * points only until the end of the try.
     */
    private void placeBrowLayers(Bitmap bm, float[] points, TransformBox leftLayer, TransformBox rightLayer)
    {
        try {
            final int w = bm.getWidth();
            final int h = bm.getHeight();

            final Matrix photoMatrix = editorView.getPhotoMatrix();
            Matrix backup = new Matrix();
            photoMatrix.invert(backup);
            backup.mapPoints(points);

            if (leftLayer != null) {
                float[] markers = new float[] {162, 49, 149, 161};
                float ocw = AppUtil.spacing(markers[0], markers[1], markers[2], markers[3]);

                float cw = AppUtil.spacing(points[2], points[3], points[6], points[7]);
                float sc = cw / ocw;

                // The whole bitmap is scaled by sc and centred, so a 300 by 100 template with sc
                // 0.5 gives a 150 by 50 box around (cx, cy).
                float w2 = w * sc;
                float h2 = h * sc;
                float cx = (points[2] + points[6]) / 2;
                float cy = (points[3] + points[7]) / 2;
                float x1 = cx - w2 / 2;
                float x2 = cx + w2 / 2;
                float y1 = cy - h2 / 2;
                float y2 = cy + h2 / 2;

                float a = AppUtil.rotation(points[0], points[1], points[4], points[5]);

                float[] r = { x1, y1, x2, y2 };
                photoMatrix.mapPoints(r);

                leftLayer.setBounds(r[0], r[1], r[2], r[3]);
                leftLayer.setBaseRotation(a);
            }

            if (rightLayer != null) {
                float[] markers = new float[] {162, 49, 149, 161};
                float ocw = AppUtil.spacing(markers[0], markers[1], markers[2], markers[3]);

                float cw = AppUtil.spacing(points[10], points[11], points[14], points[15]);
                float sc = cw / ocw;

                float w2 = w * sc;
                float h2 = h * sc;

                float cx = (points[10] + points[14]) / 2;
                float cy = (points[11] + points[15]) / 2;

                float x1 = cx - w2 / 2;
                float x2 = cx + w2 / 2;
                float y1 = cy - h2 / 2;
                float y2 = cy + h2 / 2;

                float a = AppUtil.rotation(points[8], points[9], points[12], points[13]);

                float[] r = {x1, y1, x2, y2};
                photoMatrix.mapPoints(r);

                rightLayer.setBounds(r[0], r[1], r[2], r[3]);
                rightLayer.setBaseRotation(a);
            }

            photoMatrix.mapPoints(points);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Handles a finger move. In mode 9 both boxes get the move; otherwise only the offset from the
     * touch-down position is stored, and points stay unchanged until onTouchUp.
     */
    public void moveDrag(float x, float y)
    {
        try {
            // move layer
            if (this.mode == 9) {
                this.currentLayer.onTouchMove(x, y);
                this.currentShadowLayer.onTouchMove(x, y);
            }
            else {
                // The offset is measured from touchDown, which onTouch sets before onTouchDown, so
                // it is the total movement and not a step since the last event.
                float dx = x - this.touchDown.x;
                float dy = y - this.touchDown.y;

                // move 1 point of shape
                if (this.selectedPoint >= 0) {
                    this.dragX = dx;
                    this.dragY = dy;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Draws non-empty slots in index order 0 to 5, so later slots paint over earlier ones; a
     * slot's shadow box is drawn only when its main box is not empty.
     */
    public void drawLayers(Canvas canvas)
    {
        try {

            // draw facial effects
            for (int i = 0; i < 6; i++) {
                if (!this.mainLayers[i].isEmpty()) {
                    this.mainLayers[i].draw(canvas);
                    this.shadowLayers[i].draw(canvas);
                }
            }


            // draw control points
            if (this.showControls && this.mode != 9)
                drawControlPoints(canvas);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws each valid control point as a small dot plus a touchRadius ring; the point being
     * dragged is drawn at its pending offset, and Helpers.drawViewer is also called at that
     * position.
     */
    public void drawControlPoints(Canvas canvas)
    {
        try {

            int num = this.points.length / 2;

            for (int i = 0; i < num; i++) {
                if (!isValidPoint(i)) {
                    continue;
                }

                float dx;
                float dy;

                // draw point marker
                if (this.selectedPoint == i) {
                    dx = this.points[i * 2] + this.dragX;
                    dy = this.points[i * 2 + 1] + this.dragY;
                    Helpers.drawViewer(this.editorView, canvas, dx, dy);
                } else {
                    dx = this.points[i * 2];
                    dy = this.points[i * 2 + 1];
                }

                canvas.drawCircle(dx, dy, 2.0F, paint);
                canvas.drawCircle(dx, dy, touchRadius, paint);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws every non-empty slot through the inverse of the current photo matrix; layer bounds are
     * kept in view coordinates, so this maps them back into the photo's own pixel space.
     */
    public void drawLayersInverted(Canvas canvas)
    {
        try {
            final Matrix m1 = new Matrix();
            this.editorView.getPhotoMatrix().invert(m1);

            // draw facial effects
            for (int elibIndex = 0; elibIndex < 6; elibIndex++)
            {
                if (!this.mainLayers[elibIndex].isEmpty()) {
                    this.mainLayers[elibIndex].drawWithMatrix(canvas, m1);
                    this.shadowLayers[elibIndex].drawWithMatrix(canvas, m1);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches events by masked action; every event, including ones ignored here, ends with
     * invalidate so pending offsets are redrawn.
     */
    public void onTouch(MotionEvent event)
    {
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // touchDown is set first because moveDrag measures offsets from it.
                    touchDown.set(event.getX(), event.getY());
                    onTouchDown(event.getX(), event.getY());
                    touchState = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves are ignored after a second finger lands (state 2) until ACTION_UP ends
                    // the gesture.
                    if (this.touchState == 1)
                        moveDrag(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp();
                    this.touchState = 0;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    this.touchState = 2;
                    break;
            }

            this.editorView.invalidate();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Resets all six slots to empty boxes with no pattern or colour and alpha 125 of 255 (about
     * 49%), and sets the pixel limits for touchRadius; it needs the arrays the constructor
     * allocates.
     */
    public void initialize()
    {
        touchState = 0;
        minRadius = AppUtil.dp2Px(3.0F);
        maxRadius = AppUtil.dp2Px(9.0F);
        defaultRadius = AppUtil.dp2Px(5.0F);

        for (int i = 0; i < 6; i++)
        {
            layerValues[i] = -1;
            colorIndexes[i] = -1;
            opacities[i] = 125;

            // create main layer
            mainLayers[i] = new TransformBox();
            mainLayers[i].setControls(false, true, false);
            mainLayers[i].setModes(true, true, true);
            mainLayers[i].setAlpha(opacities[i]);

            // create shadow layer
            shadowLayers[i] = new TransformBox();
            shadowLayers[i].setControls(false, true, false);
            shadowLayers[i].setModes(true, true, true);
            shadowLayers[i].setAlpha(opacities[i]);
        }

        // initialize internal pen
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2.0F);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Points 3 and 7 are never drawn or hit-tested, so they can't be dragged; setFacePoints still
     * computes them and placeBrowLayers uses them.
     */
    public boolean isValidPoint(int ptIndex)
    {
        if (ptIndex == 3)
            return false;
        if (ptIndex == 7)
            return false;

        return true;
    }

    /**
     * True while a gesture holds something: in mode 9 when either box reports interacting,
     * otherwise when a control point is selected.
     */
    public boolean hasActiveSelection()
    {
        boolean r = false;
        if (this.mode == 9) {
            if (currentLayer.isInteracting() || currentShadowLayer.isInteracting())
                r = true;
        } else if (this.selectedPoint >= 0) {
            r = true;
        }

        return r;
    }

    /**
     * The arrays must exist before initialize fills them; points and baseMatrix stay null until
     * setFacePoints.
     */
    public MEyeslib(PhotoEditorView v) {
        this.editorView = v;

        mainLayers = new TransformBox[6];
        shadowLayers = new TransformBox[6];
        layerValues = new int[6];
        colorIndexes = new int[6];
        opacities = new int[6];

        mode = -1;
        pendingAction = -1;

        initialize();
    }

    /**
     * Maps a mode to its slot index; any mode outside 4 to 9, including the idle -1, returns -1,
     * which makes callers that index the arrays throw.
     */
    public static int getElibId(int mode)
    {
        int r = -1;

        if (mode == 9)
            r = 0;
        else if(mode == 7)
            r = 1;
        else if(mode == 8)
            r = 2;
        else if(mode == 5)
            r = 3;
        else if(mode == 6)
            r = 4;
        else if(mode == 4)
            r = 5;

        return r;
    }

    /**
     * Applies a picked item according to pendingAction. For patterns, index 0 clears the slot and
     * hides the seek bar, and any other index loads the asset and shows the slot's opacity as a
     * percentage, so alpha 125 shows 49. For colours it passes the index to setColor, and any
     * other pendingAction only redraws.
     */
    public void onEditEvent(MakeupStudio.MakeupItem item)
    {
        if (pendingAction == 1)
        {
            int elibIndex = getElibId(this.mode);

            // The index is stored even when it is 0, so getLayerState later reports 0 for a
            // cleared slot.
            this.layerValues[elibIndex] = item.index;

            if (item.index == 0) {
                this.currentLayer.release();
                this.currentShadowLayer.release();
                this.editorView.getEditor().setSeekBarVisible(false);
            } else {
                // Passing -1 leaves the stored opacity untouched.
                loadLayerBitmap(item.assetPath, -1);
                editorView.getEditor().updateSeekBar((int) ((double) this.opacities[elibIndex] / 255.0D * 100.0D));
            }
        }
        else if (pendingAction == 2)
        {
            setColor(item.index);
        }

        editorView.invalidate();
    }

    public void onStrengthChanged(int progress) {

    }

    /**
     * Ends an edit. Cancelling restores the current slot's boxes and values and all points from
     * the beginEdit snapshot, then re-places slots 1 to 5, since point drags during the edit may
     * have moved them; accepting only frees the backups. Both paths hide controls and set mode and
     * pendingAction to -1.
     */
    public void finishEdit(boolean accepted)
    {
        try {
            if (!accepted) {

                int elibIndex = getElibId(this.mode);

                this.currentLayer.assignFrom(backupMainLayer);
                this.currentShadowLayer.assignFrom(this.backupShadowLayer);

                this.layerValues[elibIndex] = this.savedState[0];
                this.colorIndexes[elibIndex] = this.savedState[1];
                this.opacities[elibIndex] = this.savedState[2];

                for (int i = 0; i < this.points.length; i++) {
                    this.points[i] = this.savedPoints[i];
                }

                // update inner layers
                for (int i = 0; i < 6; i++) {
                    if (!this.mainLayers[i].isEmpty()) {
                        // Slot 0 is skipped because placeBrowLayers places it and point drags
                        // don't move it.
                        if (i != 0) {
                            Bitmap bm = this.mainLayers[i].getBitmap();
                            this.placeEyeLayers(bm, this.points, this.mainLayers[i], this.shadowLayers[i]);
                        }
                    }
                }
            } else {
                backupMainLayer.release();
                backupShadowLayer.release();
            }

            isIdle = true;

            showControls = false;
            mode = -1;
            pendingAction = -1;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Boxes are activated or deactivated together with the controls in mode 9 and whenever
     * MakeupStudio.showLandmarks is set; otherwise only the control-point flag changes.
     */
    public void setControlsVisible(boolean visible)
    {
        showControls = visible;

        if (this.mode == 9)
        {
            this.currentLayer.setActive(visible);
            this.currentShadowLayer.setActive(visible);
        }

        if (MakeupStudio.showLandmarks)
        {
            this.currentLayer.setActive(visible);
            this.currentShadowLayer.setActive(visible);
        }

        this.editorView.invalidate();
    }

    /**
     * Starts a new face: records the photo matrix, empties every slot, and maps points and
     * savedPoints through the matrix, taking landmark coordinates from photo pixels into view
     * coordinates.
     */
    public void snapshotMatrix()
    {
        try {
            baseMatrix = new Matrix(this.editorView.getPhotoMatrix());

            for (int i = 0; i < 6; i++) {
                this.mainLayers[i].release();
                this.shadowLayers[i].release();
            }

            baseMatrix.mapPoints(this.points);
            baseMatrix.mapPoints(this.savedPoints);
        }
        catch ( Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Converts a percentage from 0 to 100 into alpha from 0 to 255 with truncation, so 50 gives
     * 127, and applies it to both boxes of the current slot; an empty slot only shows a toast.
     */
    public void setOpacity(int part, int opacity)
    {
        if (!this.currentLayer.isEmpty()) {
            int id = getElibId(this.mode);
            this.opacities[id] = (int) ((double) opacity / 100.0D * 255.0D);
            this.currentLayer.setAlpha(this.opacities[id]);
            this.currentShadowLayer.setAlpha(this.opacities[id]);
        }
        else {
            Toast.makeText(editorView.context, "Please choose a pattern!", Toast.LENGTH_LONG).show();
        }

        this.editorView.invalidate();
    }

    /**
     * Starts editing the slot for mode. touchRadius is defaultRadius scaled by baseMatrix and
     * clamped, so 5dp at double zoom becomes 10dp and is cut to 9dp. The slot becomes current, and
     * points, both boxes and the slot's values are snapshotted for a later cancel; pattern choice
     * is the default pending action.
     */
    public void beginEdit(int mode)
    {
        try {
            isIdle = false;
            showControls = false;

            float radius = this.baseMatrix.mapRadius(defaultRadius);
            this.touchRadius = AppUtil.clamp(radius, this.minRadius, this.maxRadius);

            this.mode = mode;
            this.pendingAction = 1;
            this.touchState = 0;

            int layer_id = getElibId(mode);
            this.currentLayer = this.mainLayers[layer_id];
            this.currentShadowLayer = this.shadowLayers[layer_id];

            for (int i = 0; i < this.points.length; i++) {
                this.savedPoints[i] = this.points[i];
            }

            backupMainLayer.copyFrom(this.currentLayer);
            backupShadowLayer.copyFrom(this.currentShadowLayer);

            this.savedState[0] = this.layerValues[layer_id];
            this.savedState[1] = this.colorIndexes[layer_id];
            this.savedState[2] = this.opacities[layer_id];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Moves everything to a new photo matrix. Boxes and backups are remapped from baseMatrix to
     * m1, and points go back to photo space through the inverse of baseMatrix and forward through
     * m1. A copy of m1 then becomes the new base for the next call.
     */
    public void applyMatrix(Matrix m1)
    {
        try {
            float radius = m1.mapRadius(defaultRadius);
            this.touchRadius = AppUtil.clamp(radius, this.minRadius, this.maxRadius);

            int arrLen = mainLayers.length;

            for (int i = 0; i < arrLen; i++) {
                this.mainLayers[i].remapBounds(this.baseMatrix, m1);
                this.shadowLayers[i].remapBounds(this.baseMatrix, m1);
            }

            this.backupMainLayer.remapBounds(this.baseMatrix, m1);
            this.backupShadowLayer.remapBounds(this.baseMatrix, m1);
            Matrix invertedBase = new Matrix();
            this.baseMatrix.invert(invertedBase);

            invertedBase.mapPoints(this.points);
            invertedBase.mapPoints(this.savedPoints);

            m1.mapPoints(this.points);
            m1.mapPoints(this.savedPoints);

            // A copy, so later changes the caller makes to m1 don't alter the stored base.
            this.baseMatrix = new Matrix(m1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Clears every slot without touching points, mode or the edit snapshot.
     */
    public void resetLayers()
    {
        for (int i = 0; i < 6; i++)
        {
            this.layerValues[i] = this.colorIndexes[i] = -1;
            this.opacities[i] = 125;
            this.mainLayers[i].release();
            this.shadowLayers[i].release();
        }
    }

    /**
     * Applies a preset without beginEdit. It makes the slot for id current, stores layerValue, and
     * loads the asset with the opacity converted from percent to 0 to 255, so 80 gives 204. The
     * colour is set when colorIndex is 0 or more.
     */
    public void setAutoLook(int id, String assetPath, int layerValue, int colorIndex, int opacity)
    {
        Log.d("MEyeslib", "# setAutoLookElib... " + assetPath);

        try {
            this.mode = id;

            int layer_id = getElibId(id);
            this.currentLayer = this.mainLayers[layer_id];
            this.currentShadowLayer = this.shadowLayers[layer_id];

            this.layerValues[layer_id] = layerValue;

            double op = (double) opacity;
            int opacityValue = (int) (op / 100.0D * 255.0D);

            loadLayerBitmap(assetPath, opacityValue);

            if (colorIndex >= 0) {
                // Runs after the load because setColor only acts on a non-empty box.
                setColor(colorIndex);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a template into the current slot. Placement runs only when the box is empty, so
     * swapping patterns keeps a placement the user has already adjusted; mode 9 uses
     * placeBrowLayers and every other mode uses placeEyeLayers. An opacity below 0 skips setting
     * alpha and the stored opacity.
     */
    public void loadLayerBitmap(String assetPath, int opacity)
    {
        try {

            Bitmap bitmap = ResMgr.getBitmapPath(assetPath, 1);

            // Placement only needs the bitmap's size, so it can run before the bitmap is set on
            // the box.
            if (this.currentLayer.isEmpty()) {
                if (this.mode == 9) {
                    this.placeBrowLayers(bitmap, this.points, this.currentLayer, this.currentShadowLayer);
                } else {
                    this.placeEyeLayers(bitmap, this.points, this.currentLayer, this.currentShadowLayer);
                }
            }

            // left side
            this.currentLayer.setBitmap(bitmap, false);

            // right side
            Bitmap flipBM = BitmapHelper.getFlipBitmap(bitmap, 1);

            this.currentShadowLayer.setBitmap(flipBM, false);

            if (opacity >= 0) {
                int elibIndex = getElibId(this.mode);
                this.opacities[elibIndex] = opacity;

                currentLayer.setAlpha(opacity);
                currentShadowLayer.setAlpha(opacity);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Picks a palette by mode: modes 4, 5, 7 and 9 parse a colour string from the matching Helpers
     * table, while modes 6 and 8 keep black. The index is stored before the lookup, so a bad index
     * or string still records it before the exception, which is only printed.
     */
    public void setColor(int index)
    {
        try {
            int elibIndex = getElibId(this.mode);
            int col = Color.BLACK;

            if (!this.currentLayer.isEmpty())
            {
                this.colorIndexes[elibIndex] = index;

                if (this.mode == 4)
                    col = Color.parseColor(Helpers.eyeColors[index]);
                else if (this.mode == 5)
                    col = Color.parseColor(Helpers.browColors[index]);
                else if (this.mode == 7)
                    col = Color.parseColor(Helpers.eyeshadowColors[index]);
                else if (this.mode == 9)
                    col = Color.parseColor(Helpers.eyelinerColors[index]);

                // Only mode 9 passes true as setLighting's second argument.
                if (this.mode == 9)
                {
                    currentLayer.setLighting(col, true);
                    currentShadowLayer.setLighting(col, true);
                }
                else
                {
                    currentLayer.setLighting(col, false);
                    currentShadowLayer.setLighting(col, false);
                }
            } else {
                Toast.makeText(editorView.context, "Please choose a pattern!", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the eight control points from a landmark float array that needs at least 96 entries,
     * copies them into savedPoints, and calls snapshotMatrix, which converts them to view
     * coordinates and clears all layers.
     */
    public void setFacePoints(float[] src)
    {
        try {
            // landmarks 72..95 are packed into 8 control points;
            // odd points are the midpoints of two landmarks
            this.points = new float[16];

            int start;

            // The first group, points 0 to 3, feeds the main boxes; the second, starting at float
            // 84, feeds the shadow boxes.
            start = 72;
            this.points[0] = src[start];
            this.points[1] = src[start+1];

            // For example, x values 10 at src[74] and 14 at src[76] give points[2] = 12.
            this.points[2] = (src[start+2] + src[start+2+2]) / 2;
            this.points[3] = (src[start+3] + src[start+3+2]) / 2;

            this.points[4] = src[start+6];
            this.points[5] = src[start+6+1];

            this.points[6] = (src[start+8] + src[start+8+2]) / 2;
            this.points[7] = (src[start+9] + src[start+9+2]) / 2;

            start = 84;
            this.points[8] = src[start];
            this.points[9] = src[start+1];

            this.points[10] = (src[start+2] + src[start+2+2]) / 2;
            this.points[11] = (src[start+3] + src[start+3+2]) / 2;

            this.points[12] = src[start+6];
            this.points[13] = src[start+6+1];

            this.points[14] = (src[start+8] + src[start+8+2]) / 2;
            this.points[15] = (src[start+9] + src[start+9+2]) / 2;

            this.savedPoints = new float[this.points.length];

            for (int i = 0 ; i < this.points.length; i++) {
                this.savedPoints[i] = this.points[i];
            }

            snapshotMatrix();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Ignored while controls are hidden. In mode 9 the main box sees the touch first, and the
     * shadow box gets it only when the main box neither interacts nor rotates, so the main box
     * wins where both overlap. In other modes the first valid point in index order within
     * touchRadius + 10 pixels is selected, and any old offset is cleared.
     */
    public void onTouchDown(float x, float y)
    {
        try {

            if (!this.showControls){
                return;
            }

            if (this.mode == 9)
            {
                this.currentLayer.onTouchDown(x, y);
                if (!this.currentLayer.isInteracting() && !this.currentLayer.isRotating()) {
                    this.currentShadowLayer.onTouchDown(x, y);
                }
            }
            else
            {
                this.selectedPoint = -1;
                this.dragY = 0.0F;
                this.dragX = this.dragY;

                int np = this.points.length / 2;

                for (int i = 0; i < np; i++)
                {
                    if (isValidPoint(i))
                    {
                        float dist = AppUtil.spacing(x, y, this.points[(i * 2)], this.points[(i * 2 + 1)]);
                        // The extra 10 pixels widen the hit area beyond the drawn ring; with
                        // touchRadius 12, a touch 21 pixels away still selects the point.
                        if (dist < this.touchRadius + 10.0F) {
                            this.selectedPoint = i;
                            return;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Deactivates both boxes, records actionId as the pending action, and returns a Point. x is
     * the slot's opacity as a percent (-1 when the box is empty), so alpha 204 gives 80; y is the
     * stored pattern index for action 1 or the colour index otherwise.
     */
    public Point getLayerState(int actionId)
    {
        Point point = new Point();

        this.currentLayer.setActive(false);
        this.currentShadowLayer.setActive(false);

        this.pendingAction = actionId;

        int elibIndex = getElibId(this.mode);
        int layerValue = this.pendingAction == 1 ? this.layerValues[elibIndex] : this.colorIndexes[elibIndex];

        int opacity = -1;

        if (!this.currentLayer.isEmpty()) {
            opacity = (int) ((double) this.opacities[elibIndex] / 255.0D * 100.0D);
        }

        point.x = opacity;
        point.y = layerValue;

        return point;
    }

    /**
     * Ends a gesture; in mode 9 both boxes commit their transforms. Otherwise a dragged point gets
     * its offset added, and each non-empty slot from 1 to 5 re-places only the side the point
     * belongs to: points below 4 move the main boxes and the rest move the shadow boxes. The
     * offset is cleared either way.
     */
    public void onTouchUp()
    {
        try {
            if (this.mode == 9) {
                this.currentLayer.applyTransform();
                this.currentShadowLayer.applyTransform();
                return;
            }

            int j = this.points.length / 2;

            for (int i = 0; i < j; i++)
            {
                if (this.selectedPoint == i)
                {
                    this.points[(i * 2)] += this.dragX;
                    this.points[(i * 2 + 1)] += this.dragY;

                    break;
                }
            }

            if (this.selectedPoint >= 0) {
                for (int elibIndex = 1; elibIndex < 6; elibIndex++) {
                    if (!this.mainLayers[elibIndex].isEmpty()) {
                        Bitmap bm = this.mainLayers[elibIndex].getBitmap();

                        if (this.selectedPoint < 4) {
                            this.placeEyeLayers(bm, this.points, this.mainLayers[elibIndex], null);
                        } else {
                            this.placeEyeLayers(bm, this.points, null, this.shadowLayers[elibIndex]);
                        }
                    }
                }
            }

            this.selectedPoint = -1;
            this.dragY = 0.0F;
            this.dragX = 0.0F;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
