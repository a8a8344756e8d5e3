/*
 * Keeps a crop window over a canvas, turns touch gestures into moves or resizes within an allowed
 * bounds rectangle, and draws the window in one of several shapes with handles, mask, grid, label
 * and a delete marker. A gesture starts with onTouchDown, which picks a drag mode from where the
 * finger lands. Repeated moveBy calls then turn finger travel into clamped offsets, and draw reads
 * those offsets through getDisplayRect. Finally commitMove folds the offsets into cropRect.
 * cropRect stays fixed during a gesture while only offsetX and offsetY change, and getDisplayRect
 * commits early, ending the drag, once the moved rect would leave the bounds.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.sytetra.android.BeMakeup.libapi.AppUtil;

public class CropBox {
    // Crop shapes
    private static final int CROP_SHAPE_RECTANGLE = 0;
    private static final int CROP_SHAPE_ROUNDRECT = 1;
    private static final int CROP_SHAPE_CIRCLE = 2;
    private static final int CROP_SHAPE_ELLIPSE = 3;
    private static final int CROP_SHAPE_ROUNDSQUARE = 4;
    private static final int CROP_SHAPE_FREE = 5;

    // Drag modes; the edge modes are bit flags combined with DRAG_TOUCHED
    private static final int DRAG_NONE = -1;
    /**
     * Edge flags are ORed onto DRAG_TOUCHED, so a touch near the left edge gives 1|4 = 5 and one
     * near the top-left corner gives 1|4|0x10 = 21. DRAG_WHOLE replaces the value instead and
     * never combines with edge flags. DRAG_NONE is -1 and has every bit set, so each mask test
     * also matches it; moveBy, draw and commitMove therefore test isIdle before masking.
     */
    private static final int DRAG_TOUCHED = 1;
    private static final int DRAG_WHOLE = 2;
    private static final int DRAG_LEFT = 4;
    private static final int DRAG_RIGHT = 8;
    private static final int DRAG_TOP = 0x10;
    private static final int DRAG_BOTTOM = 0x20;

    // Handle types
    private static final int HANDLE_CENTER = 0;
    private static final int HANDLE_EDGE = 1;
    private static final int HANDLE_CORNER = 2;

    /**
     * Stays unchanged during a gesture; commitMove applies the offsets to it, setCropRect replaces
     * it and transform remaps it in place.
     */
    private RectF cropRect=new RectF();    // The initial and the final crop coordinates
    private RectF boundsRect=new RectF();  // The crop bounds - allowed crop area
    /**
     * getDisplayRect returns this same object, not a copy, and overwrites it only when the
     * candidate rect lies inside boundsRect, so it keeps the last valid position.
     */
    private RectF displayRect=new RectF(); // The updated (temporary) display crop area

    private int shape = CROP_SHAPE_RECTANGLE;
    private int dragMode = DRAG_NONE;

    /**
     * Source rect covering the whole handle bitmap, set in setHandleBitmaps; handleRect is the
     * destination square reused for each handle drawn.
     */
    private Rect bitmapRect=new Rect();
    private Rect handleRect=new Rect();

    private boolean highlighted=false;     // Highlight the crop window
    private boolean clipOutside=false;     // Mask any area outside crop window
    private boolean showGrid=false;        // Show grid lines inside the crop window
    private boolean showHandles=true;      // Show handles

    private boolean showDeleteButton=true; // Show the delete button
    private String  label = ""; // The label for the crop window

    private Bitmap bitmap;
    private Bitmap handleBitmap;     // The default handle bitmap
    private Bitmap handleBitmapPressed;     // The pressed handle bitmap

    private   Paint bitmapPaint, borderPaint, handlePaint, maskPaint, highlightPaint, textPaint;
    /**
     * moveBy measures finger travel from this point, so offsets are totals since touch down, not
     * per-event steps.
     */
    private PointF touchDownPoint = new PointF();  // First pointing point

    private boolean movable = true;        // Allow whole crop window move
    private boolean keepAspect = true;     // Keep crop window aspect ratio
    private boolean centerScale = false;   // Center scaling crop window
    private float offsetX  =0;             // The crop offset with respect to its first coordinates
    private float offsetY  =0;
    /**
     * Offsets that last produced a rect inside the bounds; getDisplayRect falls back to them, and
     * commitMove zeroes them.
     */
    private float lastOffsetX  =0;         // The last valid X offset
    private float lastOffsetY  =0;

    /**
     * initPaints also sets shape, bounds and highlight, so a new box is a rectangle with delete
     * marker and handles, idle and undrawn until setCropRect or onTouchDown.
     */
    public CropBox(){
        initPaints();
        dragMode = DRAG_NONE;
    }

    // Draw grid lines at the quarters of the frame
    private void drawGrid(Canvas canvas, RectF frame, Paint paint) {
        // Three vertical lines at 1/4, 1/2 and 3/4 of the width spanning the full height, then
        // three horizontal lines likewise; a 200-wide frame at left 0 gets x = 50, 100, 150.
        float x0 = frame.left;
        float y0 = frame.top;
        float x1 = x0 + frame.width()/4;
        float y1 = y0 + frame.height();

        canvas.drawLine(x1, y0, x1, y1, paint);
        x1 = x0 + frame.width()/2;
        canvas.drawLine(x1, y0, x1, y1, paint);
        x1 = x0 + frame.width()*3/4;
        canvas.drawLine(x1, y0, x1, y1, paint);

        x0 = frame.left;
        y0 = frame.top;
        x1 = x0 + frame.width();
        y1 = y0 + frame.height()/4;

        canvas.drawLine(x0, y1, x1, y1, paint);
        y1 = y0 + frame.height()/2;
        canvas.drawLine(x0, y1, x1, y1, paint);
        y1 = y0 + frame.height()*3/4;
        canvas.drawLine(x0, y1, x1, y1, paint);
    }

    // Draw a handle marker at (x, y) position according to handle type
    private void drawHandle(Canvas canvas, float x, float y, int type){
        try {
            // Only center and edge handles use bitmaps, scaled into a square 20 dp across centred
            // on the point, with center handles taking the pressed bitmap. Corner handles, and all
            // handles when no bitmap is set, fall back to a filled 16-pixel square in handlePaint.
            if (handleBitmap != null
                    && ((type == HANDLE_CENTER || type == HANDLE_EDGE))) {
                int dp10 = AppUtil.dp2Px(10f);
                handleRect.set((int) x - dp10, (int) y - dp10, (int) x + dp10, (int) y + dp10);
                canvas.drawBitmap(type == HANDLE_CENTER ? handleBitmapPressed : handleBitmap, bitmapRect, handleRect, bitmapPaint);
            }
            else {  // Default rectangle handle
                int size = 8;
                canvas.drawRect(x - size, y - size, x + size, y + size, handlePaint);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();;
        }
    }

    // Move the crop with respect to its last touched down coords
    public void moveBy(float x, float y) {
        // Nothing moves while idle or while the top-right corner carrying the delete marker is
        // held, so pressing that marker never resizes the box.
        if(isIdle() || isCornerDrag()) return;

        // Each branch either takes the total travel as the offset or clamps it so the edge lands
        // one pixel inside the bounds, which keeps the contains test in getDisplayRect passing.
        float dx=x-touchDownPoint.x, dy=y-touchDownPoint.y;
        if((dragMode & DRAG_WHOLE) != 0){
            // The free shape moves only vertically; its offsetX stays at the zero set by
            // onTouchDown.
            if(shape != CROP_SHAPE_FREE) {
                if(cropRect.left+dx>=boundsRect.left && cropRect.right+dx<=boundsRect.right){
                    offsetX = dx;
                }
                else if(cropRect.left+dx<boundsRect.left){
                    // Example: cropRect.left 100, bounds.left 0 and dx -150 give offsetX -99,
                    // placing the left edge at 1.
                    offsetX = (boundsRect.left - cropRect.left) + 1;
                }
                else if(cropRect.right+dx>boundsRect.right){
                    offsetX = (boundsRect.right - cropRect.right) - 1;
                }
            }
            if(cropRect.top+dy>=boundsRect.top && cropRect.bottom+dy<=boundsRect.bottom){
               offsetY = dy;
            }
            else if(cropRect.top+dy<boundsRect.top){
                offsetY = (boundsRect.top - cropRect.top) + 1;
            }
            else if(cropRect.bottom+dy>boundsRect.bottom){
                offsetY = (boundsRect.bottom - cropRect.bottom) - 1;
            }
        }

        // Edge drags keep the width or height above 50 pixels. When a move would go below that
        // while staying inside the bounds, neither branch runs and the previous offset is kept.
        // Example: a width of 200 dragged by dx 160 would leave 40, so offsetX keeps its last
        // value.
        if((dragMode & DRAG_LEFT) != 0){
            if(cropRect.right-cropRect.left-dx>50 && cropRect.left+dx>=boundsRect.left){
                offsetX = dx;
            }
            else if(cropRect.left+dx<boundsRect.left){
                offsetX = (boundsRect.left - cropRect.left) + 1;
            }
        }

        if((dragMode & DRAG_RIGHT) != 0){
            if(cropRect.right-cropRect.left+dx>50 && cropRect.right+dx<=boundsRect.right){
                offsetX = dx;
            }
            else if(cropRect.right+dx>boundsRect.right){
                offsetX = (boundsRect.right - cropRect.right) - 1;
            }
        }

        if((dragMode & DRAG_TOP) != 0){
            if(cropRect.bottom-cropRect.top-dy>50 && cropRect.top+dy>=boundsRect.top){
                offsetY = dy;
            }
            else if(cropRect.top+dy<boundsRect.top){
                offsetY = (boundsRect.top - cropRect.top) + 1;
            }
        }

        if((dragMode & DRAG_BOTTOM) != 0){
            if(cropRect.bottom-cropRect.top+dy>50 && cropRect.bottom+dy<=boundsRect.bottom){
                offsetY = dy;
            }
            else if(cropRect.bottom+dy>boundsRect.bottom){
                offsetY = (boundsRect.bottom - cropRect.bottom) - 1;
            }
        }
    }

    // Draw the cropbox
    public void draw(Canvas canvas){
        // An idle box is not drawn at all, and neither is one whose top-right corner is being
        // dragged.
        if(isIdle() || isCornerDrag()) return;

        try {

            // getDisplayRect may commit and end the drag here when the offsets leave the bounds,
            // so drawing can change cropRect and dragMode.
            RectF  rect = getDisplayRect();
            float  cx = rect.left + rect.width()/2;
            float  cy = rect.top + rect.height()/2;

            Path path = new Path();
            boolean showCenter=false;
            // The round rect radius is a quarter of the shorter side. The circle radius is half
            // the shorter side, so a 200 by 100 rect gets a radius-50 circle centred in it. The
            // round square uses a quarter of each side as its x and y radius. A shape value
            // outside these cases leaves the path empty.
            if(shape == CROP_SHAPE_RECTANGLE || shape == CROP_SHAPE_FREE)
                path.addRect(rect, Path.Direction.CW);
            else if(shape == CROP_SHAPE_ROUNDRECT) {
                float round = Math.min(rect.width(), rect.height())/4;
                path.addRoundRect(rect, round, round, Path.Direction.CW);
                showCenter=true;
            }
            else if(shape == CROP_SHAPE_CIRCLE) {
                float radius=Math.min(rect.width()/2, rect.height()/2);
                path.addCircle(cx, cy, radius, Path.Direction.CW);
                showCenter=true;
            }
            else if(shape == CROP_SHAPE_ELLIPSE) {
                path.addOval(rect, Path.Direction.CW);
                showCenter=true;
            }
            else if(shape == CROP_SHAPE_ROUNDSQUARE) {
                path.addRoundRect(rect, rect.width()/4, rect.height()/4, Path.Direction.CW);
                showCenter=true;
            }

            // Clip the portion outside the box
            if(clipOutside) {
                canvas.save();
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawRect(boundsRect, maskPaint);
                canvas.restore();
            }

            // Pick the border colors according to the drag state
            if(isEdgeDrag()){
                highlightPaint.setColor(Color.parseColor("#f9cc52"));
                borderPaint.setColor(Color.parseColor("#1FA9EE"));
            }
            else if(isResizing()){
                highlightPaint.setColor(Color.parseColor("#1FA9EE"));
                borderPaint.setColor(Color.parseColor("#1FA9EE"));
            }
            else {
                highlightPaint.setColor(Color.WHITE);
                borderPaint.setColor(Color.WHITE);
            }
            // The free shape draws only its top and bottom edges
            if(shape == CROP_SHAPE_FREE){
                canvas.drawLine(rect.left, rect.top, rect.right, rect.top, highlightPaint);
                canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, highlightPaint);
            }
            else
                canvas.drawPath(path, highlighted? highlightPaint : borderPaint);

            // Show grid lines inside
            if(showGrid){
                drawGrid(canvas, rect, borderPaint);
            }

            // Draw the handles
            if(showHandles) {
                if (shape == CROP_SHAPE_FREE) {
                    // The free shape gets only two edge handles, placed an eighth of the width in
                    // from the left on its top and bottom lines.
                    float hw = rect.width()/8;
                    drawHandle(canvas, rect.left + hw, rect.top, HANDLE_EDGE);
                    drawHandle(canvas, rect.left + hw, rect.bottom, HANDLE_EDGE);
                } else {
                    // Left Middle
                    drawHandle(canvas, rect.left, rect.top + rect.height()/2, HANDLE_CENTER);

                    // Right Middle
                    drawHandle(canvas, rect.right, rect.top + rect.height()/2, HANDLE_CENTER);

                    // Top Middle
                    drawHandle(canvas, rect.left + rect.width()/2, rect.top, HANDLE_EDGE);

                    // Bottom Middle
                    drawHandle(canvas, rect.left + rect.width()/2, rect.bottom, HANDLE_EDGE);

                    // Corner squares appear only while highlighted.
                    if(highlighted){
                        // 4 Corners
                        drawHandle(canvas, rect.left, rect.top, HANDLE_CORNER);
                        drawHandle(canvas, rect.left, rect.bottom, HANDLE_CORNER);
                        drawHandle(canvas, rect.right, rect.top, HANDLE_CORNER);
                        drawHandle(canvas, rect.right, rect.bottom, HANDLE_CORNER);
                    }
                }
            }

            // The '+' marks the centre of each rounded shape; rectangle and free shapes leave
            // showCenter false.
            if(showCenter){
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(26);
                canvas.drawText("+", cx-8, cy+8, textPaint);
            }

            // The delete marker sits on the top-right corner, the same corner that isCornerDrag
            // treats as a press on the marker rather than a resize.
            if(showDeleteButton){
                canvas.drawCircle(rect.right, rect.top, 15, handlePaint);
                textPaint.setColor(Color.RED);
                textPaint.setTextSize(20);
                canvas.drawText("X", rect.right-6, rect.top+6, textPaint);
            }

            // Draw the label at the center
            if(label != null && !label.equals("")) {
                textPaint.setColor(Color.YELLOW);
                textPaint.setTextSize(30);
                canvas.drawText(label, cx, cy, textPaint);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();;
        }
    }

    // Return the updated display cropping rect; it is only updated while inside the crop bounds
    public RectF getDisplayRect(){
        // The candidate is rebuilt on each call from the unchanged cropRect plus the current
        // offsets.
        float l=cropRect.left, t=cropRect.top;
        float r=cropRect.right, b=cropRect.bottom;

        if((dragMode & DRAG_WHOLE) != 0){
            l+=offsetX;
            r+=offsetX;
            t+=offsetY;
            b+=offsetY;
        }
        else if(keepAspect) {
            // Keep display aspect ratio
            float dh=cropRect.width()*offsetY/cropRect.height();
            float dw=cropRect.height()*offsetX/cropRect.width();

            if((dragMode & DRAG_LEFT) != 0){
                l+=offsetX;
            }
            if((dragMode & DRAG_RIGHT) != 0){
                r+=offsetX;
            }
            if((dragMode & DRAG_TOP) != 0){
                t+=offsetY;
            }
            if((dragMode & DRAG_BOTTOM) != 0){
                b+=offsetY;
            }

            // Example: a 200 by 100 rect dragged left with offsetX -20 gives dw = 100*-20/200 =
            // -10, so top and bottom each move out by 5 and the result is 220 by 110. Without
            // centerScale only the dragged edge moves.
            if(centerScale){
                if((dragMode & DRAG_LEFT) != 0){
                    t+=dw/2;
                    b-=dw/2;
                }
                if((dragMode & DRAG_RIGHT) != 0){
                    t-=dw/2;
                    b+=dw/2;
                }
                if((dragMode & DRAG_TOP) != 0){
                    l+=dh/2;
                    r-=dh/2;
                }
                if((dragMode & DRAG_BOTTOM) != 0){
                    l-=dh/2;
                    r+=dh/2;
                }
            }
        }

        // Outside the bounds, the offsets fall back to the last valid ones and are committed at
        // once. commitMove leaves DRAG_TOUCHED, so later moveBy calls change nothing until the
        // next onTouchDown. displayRect still holds the last valid rect, which equals the
        // committed cropRect.
        if(boundsRect.contains(l, t, r, b)) {
            displayRect.set(l, t, r, b);
            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
        }
        else {
            offsetX=lastOffsetX;
            offsetY=lastOffsetY;
            commitMove();  // Commit the cropbox with the last valid offsets
        }
        return displayRect;
    }

    // Return a copy of the crop rect
    public RectF getCropRect() {
        // The new RectF lets callers change the result without affecting the box.
        return new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
    }

    // Initialize the paint settings
    public void initPaints(){
        // Clears both handle bitmaps, so after any later call to initPaints, setHandleBitmaps must
        // run again for bitmap handles to show.
        bitmap  =null;
        handleBitmapPressed =null;
        handleBitmap =null;

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        borderPaint = new Paint();
        borderPaint.setStrokeWidth(1.5f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);
        // Dashes are 10 pixels drawn, then 5 skipped.
        borderPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));

        handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(Color.WHITE);

        highlightPaint = new Paint();
        highlightPaint.setStrokeWidth(3f);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(Color.WHITE);

        maskPaint = new Paint();
        maskPaint.setARGB(150,5,5,5);

        // Wide default bounds apply until setBounds is called.
        boundsRect = new RectF(-5000, -5000, +5000, +5000);
        setShape(CROP_SHAPE_RECTANGLE, true, true);
        setHighlight(false, false);
    }

    // Return true if the top-right corner is being dragged while the delete button is shown
    public boolean isCornerDrag(){
        // Without the delete marker, a top-right drag is an ordinary corner resize.
        if(!showDeleteButton) return false;

        return (dragMode & DRAG_RIGHT) != 0 && (dragMode & DRAG_TOP) != 0;
    }

    // Return true if there is no resizing or moving
    public boolean isIdle(){
        return dragMode == DRAG_NONE;
    }

    // Return true if there is resizing or moving
    public boolean isResizing(){
        // True for whole moves and edge drags; false only for a plain touch or an idle box.
        return dragMode != DRAG_TOUCHED && dragMode != DRAG_NONE;
    }

    // Return true if there is edge dragging
    public boolean isEdgeDrag(){
        // Also true for DRAG_NONE because all bits are set; draw calls it only on a non-idle box.
        return (dragMode & DRAG_LEFT) != 0 || (dragMode & DRAG_RIGHT) != 0
            || (dragMode & DRAG_TOP) != 0 || (dragMode & DRAG_BOTTOM) != 0;
    }

    // Transform all rects to take account of the canvas position and scale
    public void transform(Matrix dstMatrix, Matrix srcMatrix){
        try {
            // The matrix starts as identity, and if dstMatrix has no inverse, invert returns false
            // and leaves it that way. mapRect replaces each rect in place with the bounding box of
            // its mapped corners: dstMatrix is undone first, then srcMatrix is applied.
            Matrix  matrix = new Matrix();
            dstMatrix.invert(matrix);
            matrix.mapRect(cropRect);
            matrix.mapRect(boundsRect);

            srcMatrix.mapRect(cropRect);
            srcMatrix.mapRect(boundsRect);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // Reset the cropping rect
    public void reset(){
        // Makes the box idle and undrawn while keeping cropRect; lastOffsetX and lastOffsetY are
        // left as they are.
        dragMode = DRAG_NONE;
        offsetX =0;
        offsetY =0;
    }

    // Set the aspect ratio mode
    public void setAspectMode(boolean keep, boolean center){
        keepAspect = keep;
        centerScale = center;
    }
    // Handle touched down
    public void onTouchDown(float x, float y){
        // Any uncommitted offsets are dropped here, so commitMove must run before a new touch for
        // them to take effect.
        dragMode = DRAG_TOUCHED;
        offsetY =0;
        offsetX =0;
        touchDownPoint.x = x;
        touchDownPoint.y = y;

        boolean inRangeV=false, inRangeH=false;  // Horizontal and vertical drag position
        // A touch counts as on an edge within 15 pixels of it and within 15 pixels beyond the
        // perpendicular edges. Example: crop (100,100,300,200) touched at (295,105) sets RIGHT and
        // TOP, a corner drag; touched at (200,150), it matches no edge, and the whole box moves if
        // movable.
        if(keepAspect) {  // For cropbox non-keep aspect instance, no dragging!
            inRangeV = y>=cropRect.top-15 && y<cropRect.bottom+15;
            inRangeH = x>=cropRect.left-15 && x<cropRect.right+15;

            // The free shape never gets left or right flags; only its top and bottom lines resize.
            if(shape != CROP_SHAPE_FREE) {
                if (Math.abs(cropRect.left - x) < 15 && inRangeV) {
                    dragMode |= DRAG_LEFT;
                }

                if (Math.abs(cropRect.right - x) < 15 && inRangeV) {
                    dragMode |= DRAG_RIGHT;
                }
            }

            if (Math.abs(cropRect.top - y) < 15 && inRangeH) {
                dragMode |= DRAG_TOP;
            }

            if (Math.abs(cropRect.bottom - y) < 15 && inRangeH) {
                dragMode |= DRAG_BOTTOM;
            }
        }

        // A whole move needs no edge flag, a point inside cropRect and movable set. A touch
        // elsewhere stays DRAG_TOUCHED, which is drawn but does not move.
        if(dragMode == DRAG_TOUCHED && cropRect.contains(x, y) && movable){
            dragMode = DRAG_WHOLE;
        }
    }

    // Set the crop bounds
    public void setBounds(float left, float top, float right, float bottom){
        boundsRect = new RectF(left, top, right, bottom);
    }

    // Set the highlight style of the crop window
    public void setHighlight(boolean hi, boolean clip) {
        highlighted = hi;
        clipOutside = clip;
    }

    // Set the whole crop move mode
    public void setMovable(boolean m) {
        movable = m;
    }

    // Set the crop rect
    public void setCropRect(float left, float top, float right, float bottom){
        // DRAG_TOUCHED makes the box visible to draw, and pending offsets are cleared.
        cropRect = new RectF(left, top, right, bottom);
        dragMode = DRAG_TOUCHED;
        offsetX =0;
        offsetY =0;
    }

    // Set the crop shape
    public void setShape(int sh, boolean deleteButton, boolean handles) {
        shape = sh;
        showDeleteButton=deleteButton;
        showHandles = handles;
    }

    // Set the handle bitmaps for both normal and pressed mode
    public void setHandleBitmaps(Bitmap bitmap, Bitmap pressedBitmap) {
        try {
            handleBitmap = bitmap;
            handleBitmapPressed = pressedBitmap;
            // The pressed bitmap is drawn with this same source rect, taken from the normal
            // bitmap's size.
            bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setShowGrid(boolean g){
        this.showGrid = g;
    }

    // Commit the moving or resizing of the cropbox
    public void commitMove(){
        if(isIdle()) return; // No dragging, no need to commit

        if((dragMode & DRAG_WHOLE) != 0){
            cropRect.left += offsetX;
            cropRect.right += offsetX;
            cropRect.top += offsetY;
            cropRect.bottom += offsetY;
        }
        else if(keepAspect) {
            // Keep display aspect ratio
            float dh=cropRect.width()*offsetY/cropRect.height();
            float dw=cropRect.height()*offsetX/cropRect.width();

            if((dragMode & DRAG_LEFT) != 0){
                cropRect.left += offsetX;
            }
            if((dragMode & DRAG_RIGHT) != 0){
                cropRect.right += offsetX;
            }
            if((dragMode & DRAG_TOP) != 0){
                cropRect.top += offsetY;
            }
            if((dragMode & DRAG_BOTTOM) != 0){
                cropRect.bottom += offsetY;
            }

            if(centerScale){
                if((dragMode & DRAG_LEFT) != 0){
                    cropRect.top += dw/2;
                    cropRect.bottom -= dw/2;
                }
                if((dragMode & DRAG_RIGHT) != 0){
                    cropRect.top -= dw/2;
                    cropRect.bottom += dw/2;
                }
                if((dragMode & DRAG_TOP) != 0){
                    cropRect.left += dh/2;
                    cropRect.right -= dh/2;
                }
                if((dragMode & DRAG_BOTTOM) != 0){
                    cropRect.left -= dh/2;
                    cropRect.right += dh/2;
                }
            }
        }

        // Returning to DRAG_TOUCHED rather than idle keeps the box drawn, but further moveBy calls
        // have no effect until the next onTouchDown.
        dragMode = DRAG_TOUCHED;
        offsetY =0;
        offsetX =0;
        lastOffsetX = 0;
        lastOffsetY = 0;
    }
}
