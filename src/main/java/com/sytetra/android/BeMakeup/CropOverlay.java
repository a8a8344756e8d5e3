/*
 * Keeps an on-screen crop shape over a canvas, lets touch gestures move it or drag its edges
 * inside a bounds rectangle, and draws it with optional shade, grid, handles, close mark and
 * label. A gesture runs beginDrag to pick which edges or the body are grabbed, then onDrag to turn
 * the finger's travel into clamped pending offsets. computeRect, called from draw, applies those
 * offsets to the committed cropRect, and commitOffsets folds them in. dragFlags, the pending
 * offsets and cropRect are shared by all these steps, and a dragFlags of -1 hides the overlay.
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

public class CropOverlay {
    // Drag state bits; -1 means no touch in progress
    private static final int FLAG_TOUCHED = 1;
    /**
     * Used alone, never combined with edge bits: beginDrag replaces FLAG_TOUCHED with it, and
     * onDrag tests for equality.
     */
    private static final int FLAG_MOVE = 2;
    /**
     * Edge bits are ORed onto FLAG_TOUCHED, so a left-edge grab is 5 and a top-right corner grab
     * is 1|8|0x10 = 25.
     */
    private static final int FLAG_LEFT = 4;
    private static final int FLAG_RIGHT = 8;
    private static final int FLAG_TOP = 0x10;
    private static final int FLAG_BOTTOM = 0x20;

    /**
     * Shape codes set by setCropShape and switched on in draw; SHAPE_HLINE draws only the top and
     * bottom lines and blocks side grabs and horizontal moves.
     */
    private static final int SHAPE_RECTANGLE = 0;
    private static final int SHAPE_ROUNDRECT = 1;
    private static final int SHAPE_CIRCLE = 2;
    private static final int SHAPE_ELLIPSE = 3;
    private static final int SHAPE_ROUNDRECT_NP = 4;
    private static final int SHAPE_HLINE = 5;

    /**
     * Committed rectangle; computeRect adds pending offsets on top of it and commitOffsets folds
     * them into it.
     */
    private RectF cropRect = new RectF();
    /**
     * Area the crop must stay inside; initPaints sets it to ±5000.
     */
    private RectF boundsRect = new RectF();
    /**
     * Last rect that fitted in boundsRect, returned by computeRect and reused across calls.
     */
    private RectF resultRect = new RectF();

    private int cropShape = 0;
    /**
     * -1 is idle and hides the overlay. Since -1 has every bit set, bit tests alone read it as a
     * move on every edge, so isIdle is checked first.
     */
    private int dragFlags = -1;

    private Rect bitmapBounds = new Rect();
    private Rect handleRect = new Rect();
    private Paint textPaint;
    private Paint bitmapPaint;
    private Paint dashPaint;
    private Paint handlePaint;
    private Paint linePaint;
    private Paint shadePaint;
    private Bitmap handleBitmap;
    private Bitmap altHandleBitmap;
    private Bitmap previewBitmap;
    private boolean cornerHandles = false;
    private boolean showShade = false;
    private boolean showGrid = false;
    private boolean showHandles = true;
    private boolean showClose = true;
    private String label = "";

    /**
     * Set by beginDrag; onDrag measures total travel from it, not the step since the last event.
     */
    private PointF touchPoint = new PointF();
    private boolean movable = true;
    private boolean keepRatio = true;
    private boolean resizeFromCenter = false;
    /**
     * Pending offsets from onDrag; the lastOffset pair holds the latest offsets that computeRect
     * found to fit in boundsRect.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    private float lastOffsetX = 0;
    private float lastOffsetY = 0;

    /**
     * Splits rect into quarters with three vertical and three horizontal lines; for a 200-wide
     * rect at left 0 the verticals fall at 50, 100 and 150.
     */
    private void drawGrid(Canvas canvas, RectF rect, Paint paint) {
        float left = rect.left;
        float top = rect.top;
        float width = rect.width();
        float height = rect.height();
        canvas.drawLine(left + (width / 4), top, left + (width / 4), top + height, paint);
        canvas.drawLine(left + (width / 2), top, left + (width / 2), top + height, paint);
        canvas.drawLine(left + (width * 3 / 4), top, left + (width * 3 / 4), top + height, paint);

        canvas.drawLine(left, top + (height / 4), left + width, top + (height / 4), paint);
        canvas.drawLine(left, top + (height / 2), left + width, top + (height / 2), paint);
        canvas.drawLine(left, top + (height * 3 / 4), left + width, top + (height * 3 / 4), paint);
    }

    /**
     * Type 0 draws altHandleBitmap and type 1 handleBitmap, scaled from bitmapBounds into a square
     * reaching 10 dp each side of (x, y). Type 2, or any type when handleBitmap is null, draws a
     * filled square reaching 8 px each side. Drawing errors are printed and swallowed.
     */
    private void drawHandle(Canvas canvas, float x, float y, int type) {
        try {
            if (handleBitmap != null && (type == 0 || type == 1)) {
                int sz = AppUtil.dp2Px(10.0f);
                handleRect.set((int) x - sz, (int) y - sz, (int) x + sz, (int) y + sz);
                canvas.drawBitmap(type == 0 ? altHandleBitmap : handleBitmap, bitmapBounds, handleRect, bitmapPaint);
            } else {
                int sz = 8;
                canvas.drawRect(x - sz, y - sz, x + sz, y + sz, handlePaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the finger's travel since beginDrag into offsetX/offsetY without touching cropRect. A
     * move keeps the whole rect inside boundsRect, and an edge drag also keeps width or height
     * above 50. Does nothing while idle or when the grab is on the close corner.
     */
    public void onDrag(float x, float y) {
        if (isIdle() || isInCorner()) return;
        float dx = x - touchPoint.x;
        float dy = y - touchPoint.y;
        if (dragFlags == FLAG_MOVE) {
            // Horizontal lines only move vertically; offsetX keeps the 0 set by beginDrag.
            if (cropShape != SHAPE_HLINE) {
                // A shift that would cross a side is clamped to leave the rect 1 px inside: left
                // 10, bounds left 0 and dx -30 give offsetX -9, so left becomes 1.
                if (cropRect.left + dx >= boundsRect.left && cropRect.right + dx <= boundsRect.right) {
                    offsetX = dx;
                } else {
                    if (cropRect.left + dx < boundsRect.left) {
                        offsetX = boundsRect.left - cropRect.left + 1;
                    } else if (cropRect.right + dx > boundsRect.right) {
                        offsetX = boundsRect.right - cropRect.right - 1;
                    }
                }
            }
            if (cropRect.top + dy >= boundsRect.top && cropRect.bottom + dy <= boundsRect.bottom) {
                offsetY = dy;
            } else {
                if (cropRect.top + dy < boundsRect.top) {
                    offsetY = boundsRect.top - cropRect.top + 1;
                } else if (cropRect.bottom + dy > boundsRect.bottom) {
                    offsetY = boundsRect.bottom - cropRect.bottom - 1;
                }
            }
        }
        if ((dragFlags & FLAG_LEFT) != 0) {
            // A drag leaving width 50 or less keeps the previous offsetX: width 100 with dx 60
            // gives 40, so the edge stays where it was last accepted. Only crossing the bound
            // clamps to 1 px inside.
            if (cropRect.right - cropRect.left - dx > 50 && cropRect.left + dx >= boundsRect.left) {
                offsetX = dx;
            } else {
                if (cropRect.left + dx < boundsRect.left) {
                    offsetX = boundsRect.left - cropRect.left + 1;
                }
            }
        }
        if ((dragFlags & FLAG_RIGHT) != 0) {
            // Mirror of the left case: dx adds to the width, and the right bound clamps to 1 px
            // inside.
            if (cropRect.right - cropRect.left + dx > 50 && cropRect.right + dx <= boundsRect.right) {
                offsetX = dx;
            } else {
                if (cropRect.right + dx > boundsRect.right) {
                    offsetX = boundsRect.right - cropRect.right - 1;
                }
            }
        }
        // Top and bottom follow the same rules on the vertical axis with offsetY.
        if ((dragFlags & FLAG_TOP) != 0) {
            if (cropRect.bottom - cropRect.top - dy > 50 && cropRect.top + dy >= boundsRect.top) {
                offsetY = dy;
            } else {
                if (cropRect.top + dy < boundsRect.top) {
                    offsetY = boundsRect.top - cropRect.top + 1;
                }
            }
        }
        if ((dragFlags & FLAG_BOTTOM) != 0) {
            if (cropRect.bottom - cropRect.top + dy > 50 && cropRect.bottom + dy <= boundsRect.bottom) {
                offsetY = dy;
            } else {
                if (cropRect.bottom + dy > boundsRect.bottom) {
                    offsetY = boundsRect.bottom - cropRect.bottom - 1;
                }
            }
        }
    }

    /**
     * Builds a path for the current shape from computeRect's result and strokes it, adding extras
     * chosen by the display flags. Nothing is drawn while idle or when the grab is on the close
     * corner. Exceptions are printed and swallowed.
     */
    public void draw(Canvas canvas) {
        if (isIdle() || isInCorner()) return;
        try {
            RectF rect = computeRect();
            float rw = rect.width();
            float rh = rect.height();
            float cx = rect.left + rw / 2;
            float cy = rect.top + rh / 2;
            Path path = new Path();
            boolean showPlus = false;
            switch (cropShape) {
                case SHAPE_RECTANGLE:
                    path.addRect(rect, Path.Direction.CW);
                    break;
                case SHAPE_ROUNDRECT:
                    showPlus = true;
                    // Corners use a quarter of the shorter side, so a 200x100 rect gets radius 25.
                    // SHAPE_ROUNDRECT_NP takes a quarter of each side instead, 50 by 25.
                    float corner = Math.min(rw, rh) / 4;
                    path.addRoundRect(rect, corner, corner, Path.Direction.CW);
                    break;
                case SHAPE_CIRCLE:
                    showPlus = true;
                    path.addCircle(cx, cy, Math.min(rw / 2, rh / 2), Path.Direction.CW);
                    break;
                case SHAPE_ELLIPSE:
                    showPlus = true;
                    path.addOval(rect, Path.Direction.CW);
                    break;
                case SHAPE_ROUNDRECT_NP:
                    showPlus = true;
                    path.addRoundRect(rect, rw / 4, rh / 4, Path.Direction.CW);
                    break;
                case SHAPE_HLINE:
                    path.addRect(rect, Path.Direction.CW);
                    break;
            }
            // Darkens boundsRect outside the shape; save and restore drop the DIFFERENCE clip so
            // later strokes are not clipped.
            if (showShade) {
                canvas.save();
                canvas.clipPath(path, Region.Op.DIFFERENCE);
                canvas.drawRect(boundsRect, shadePaint);
                canvas.restore();
            }
            // Edge drags get a yellow outline. Moves get blue, since isResizing holds for every
            // state except idle and plain touch. A plain touch gets white.
            if (isEdgeDrag()) {
                linePaint.setColor(Color.parseColor("#f9cc52"));
                dashPaint.setColor(Color.parseColor("#1FA9EE"));
            } else if (isResizing()) {
                linePaint.setColor(Color.parseColor("#1FA9EE"));
                dashPaint.setColor(Color.parseColor("#1FA9EE"));
            } else {
                linePaint.setColor(Color.WHITE);
                dashPaint.setColor(Color.WHITE);
            }
            if (cropShape == SHAPE_HLINE) {
                canvas.drawLine(rect.left, rect.top, rect.right, rect.top, linePaint);
                canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, linePaint);
            } else {
                // The outline is solid with corner handles and dashed otherwise.
                canvas.drawPath(path, cornerHandles ? linePaint : dashPaint);
            }
            if (showGrid) {
                drawGrid(canvas, rect, dashPaint);
            }
            if (showHandles) {
                // Both line handles sit one eighth of the width in from the left.
                if (cropShape == SHAPE_HLINE) {
                    float dx = rect.width() / 8;
                    drawHandle(canvas, rect.left + dx, rect.top, 1);
                    drawHandle(canvas, rect.left + dx, rect.bottom, 1);
                } else {
                    // Side midpoints use type 0, top and bottom midpoints type 1, and corners type
                    // 2.
                    drawHandle(canvas, rect.left, rect.top + rh / 2, 0);
                    drawHandle(canvas, rect.right, rect.top + rh / 2, 0);
                    drawHandle(canvas, rect.left + rw / 2, rect.top, 1);
                    drawHandle(canvas, rect.left + rw / 2, rect.bottom, 1);
                    if (cornerHandles) {
                        drawHandle(canvas, rect.left, rect.top, 2);
                        drawHandle(canvas, rect.left, rect.bottom, 2);
                        drawHandle(canvas, rect.right, rect.top, 2);
                        drawHandle(canvas, rect.right, rect.bottom, 2);
                    }
                }
            }
            if (showPlus) {
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(26);
                canvas.drawText("+", cx - 8, cy + 8, textPaint);
            }
            if (showClose) {
                // Drawn on the top-right corner, the same corner isInCorner treats as a close hit.
                canvas.drawCircle(rect.right, rect.top, 15, handlePaint);
                textPaint.setColor(Color.RED);
                textPaint.setTextSize(20);
                canvas.drawText("X", rect.right - 6, rect.top + 6, textPaint);
            }
            if (label != null && !label.equals("")) {
                textPaint.setColor(Color.YELLOW);
                textPaint.setTextSize(30);
                canvas.drawText(label, cx, cy, textPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the pending offsets to the committed rect. If the result fits in boundsRect, with sides
     * allowed to touch it, the result is stored in resultRect and the offsets are kept as last
     * good. Otherwise the last good offsets are restored and committed, and the previous
     * resultRect is returned. The same resultRect object is returned every time.
     */
    public RectF computeRect() {
        float l = cropRect.left;
        float t = cropRect.top;
        float r = cropRect.right;
        float b = cropRect.bottom;
        // For a move, every side shifts by the offsets.
        if ((dragFlags & FLAG_MOVE) != 0) {
            l += offsetX;
            r += offsetX;
            t += offsetY;
            b += offsetY;
        } else if (keepRatio) {
            // rh and rw are the cross-axis changes that keep width:height fixed. For a 200x100
            // rect, offsetX 20 gives rw = 100*20/200 = 10, and offsetY 10 gives rh = 200*10/100 =
            // 20.
            float rh = cropRect.width() * offsetY / cropRect.height();
            float rw = cropRect.height() * offsetX / cropRect.width();
            if ((dragFlags & FLAG_LEFT) != 0) {
                l += offsetX;
            }
            if ((dragFlags & FLAG_RIGHT) != 0) {
                r += offsetX;
            }
            if ((dragFlags & FLAG_TOP) != 0) {
                t += offsetY;
            }
            if ((dragFlags & FLAG_BOTTOM) != 0) {
                b += offsetY;
            }
            // Splits the cross-axis change over both opposite sides. Dragging the left edge of a
            // 200x100 rect right by 20 moves top down 5 and bottom up 5, giving 180x90.
            if (resizeFromCenter) {
                if ((dragFlags & FLAG_LEFT) != 0) {
                    t += rw / 2;
                    b -= rw / 2;
                }
                if ((dragFlags & FLAG_RIGHT) != 0) {
                    t -= rw / 2;
                    b += rw / 2;
                }
                if ((dragFlags & FLAG_TOP) != 0) {
                    l += rh / 2;
                    r -= rh / 2;
                }
                if ((dragFlags & FLAG_BOTTOM) != 0) {
                    l -= rh / 2;
                    r += rh / 2;
                }
            }
        }
        if (boundsRect.contains(l, t, r, b)) {
            resultRect.set(l, t, r, b);
            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
        } else {
            // Committing drops dragFlags back to FLAG_TOUCHED, so later onDrag calls change
            // nothing until the next beginDrag.
            offsetX = lastOffsetX;
            offsetY = lastOffsetY;
            commitOffsets();
        }
        return resultRect;
    }

    /**
     * Returns a copy of the committed rect; pending drag offsets are not included.
     */
    public RectF getCropBounds() {
        return new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
    }

    /**
     * Drops the handle bitmaps, so handles fall back to squares until setHandleBitmaps, and
     * rebuilds every paint. Also resets bounds to ±5000 and the shape to rectangle with close mark
     * and handles, with no corner handles and no shade.
     */
    public void initPaints() {
        previewBitmap = null;
        altHandleBitmap = null;
        handleBitmap = null;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);
        dashPaint = new Paint();
        dashPaint.setStrokeWidth(1.5f);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.WHITE);
        // Dashes of 10 px with 5 px gaps.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        handlePaint = new Paint();
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(Color.WHITE);
        linePaint = new Paint();
        linePaint.setStrokeWidth(3f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.WHITE);
        shadePaint = new Paint();
        // Half-transparent dark grey for the area outside the shape.
        shadePaint.setARGB(125, 50, 50, 50);
        boundsRect = new RectF(-5000, -5000, 5000, 5000);
        setCropShape(SHAPE_RECTANGLE, true, true);
        setDisplayFlags(false, false);
    }

    /**
     * True when the close mark is shown and the grab holds both the right and top bits, that is,
     * the touch fell within 15 px of the top-right corner.
     */
    public boolean isInCorner() {
        if (!showClose)
            return false;
        else
            return ((dragFlags & FLAG_RIGHT) != 0 && (dragFlags & FLAG_TOP) != 0);
    }

    public boolean isIdle() {
        return dragFlags == -1;
    }

    public boolean isResizing() {
        return dragFlags != FLAG_TOUCHED && dragFlags != -1;
    }

    public boolean isEdgeDrag() {
        return ((dragFlags & FLAG_LEFT) != 0) || ((dragFlags & FLAG_RIGHT) != 0) ||
                ((dragFlags & FLAG_TOP) != 0) || ((dragFlags & FLAG_BOTTOM) != 0);
    }

    /**
     * Maps cropRect and boundsRect in place, first through the inverse of inverse and then through
     * matrix. If inverse cannot be inverted, tMatrix stays identity and only matrix applies.
     * mapRect keeps the axis-aligned bounds of each mapped rect.
     */
    public void transform(Matrix inverse, Matrix matrix) {
        try {
            Matrix tMatrix = new Matrix();
            inverse.invert(tMatrix);
            tMatrix.mapRect(cropRect);
            tMatrix.mapRect(boundsRect);
            matrix.mapRect(cropRect);
            matrix.mapRect(boundsRect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the overlay idle, which hides it in draw, and discards pending and last good offsets
     * without changing cropRect.
     */
    public void clearDrag() {
        dragFlags = -1;
        offsetX = 0;
        offsetY = 0;
        lastOffsetX = 0;
        lastOffsetY = 0;
    }

    public void setResizeOptions(boolean keepRatio, boolean resizeCenter) {
        this.keepRatio = keepRatio;
        this.resizeFromCenter = resizeCenter;
    }

    /**
     * Sets FLAG_TOUCHED, then ORs in each edge within 15 px of (x, y), counting only touches
     * inside the rect grown by 15 px. Near a corner two bits are set. If no edge was hit and the
     * point is inside cropRect, a movable overlay switches to FLAG_MOVE. For cropRect
     * (100,100,300,200), a touch at (105,150) gives 5.
     */
    public void beginDrag(float x, float y) {
        dragFlags = FLAG_TOUCHED;
        offsetX = 0;
        offsetY = 0;
        touchPoint.x = x;
        touchPoint.y = y;
        // Edges are only detected when keepRatio is set; with it off, moving is the only gesture.
        if (keepRatio) {
            boolean inSideHover = (y >= cropRect.top - 15 && y < cropRect.bottom + 15);
            boolean inTopHover = (x >= cropRect.left - 15 && x < cropRect.right + 15);
            // Horizontal lines have no side edges to grab.
            if (cropShape != SHAPE_HLINE) {
                if (Math.abs(cropRect.left - x) < 15 && inSideHover) {
                    dragFlags |= FLAG_LEFT;
                }
                if (Math.abs(cropRect.right - x) < 15 && inSideHover) {
                    dragFlags |= FLAG_RIGHT;
                }
            }
            if (Math.abs(cropRect.top - y) < 15 && inTopHover) {
                dragFlags |= FLAG_TOP;
            }
            if (Math.abs(cropRect.bottom - y) < 15 && inTopHover) {
                dragFlags |= FLAG_BOTTOM;
            }
        }
        if (dragFlags == FLAG_TOUCHED && cropRect.contains(x, y)) {
            if (movable) dragFlags = FLAG_MOVE;
        }
    }

    /**
     * Replaces the bounds object; cropRect is not clamped to it here.
     */
    public void setBoundsRect(float l, float t, float r, float b) {
        boundsRect = new RectF(l, t, r, b);
    }

    public void setDisplayFlags(boolean cornerHandle, boolean drawShade) {
        cornerHandles = cornerHandle;
        showShade = drawShade;
    }

    public void setMovable(boolean val) {
        movable = val;
    }

    /**
     * Sets a new committed rect and a plain touch state, which makes the overlay visible; last
     * good offsets are left unchanged.
     */
    public void setCropRect(float l, float t, float r, float b) {
        cropRect = new RectF(l, t, r, b);
        dragFlags = FLAG_TOUCHED;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * close toggles the close mark and side toggles the edge handles.
     */
    public void setCropShape(int shape, boolean close, boolean side) {
        this.cropShape = shape;
        showClose = close;
        showHandles = side;
    }

    /**
     * bitmapBounds takes the side handle's size and is the source area for both bitmaps. A null
     * sideHandle throws after both fields are set; the exception is printed and ignored.
     */
    public void setHandleBitmaps(Bitmap sideHandle, Bitmap topHandle) {
        try {
            handleBitmap = sideHandle;
            altHandleBitmap = topHandle;
            bitmapBounds.set(0, 0, sideHandle.getWidth(), sideHandle.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    /**
     * Starts idle, so nothing is drawn until setCropRect or beginDrag.
     */
    public CropOverlay() {
        initPaints();
        dragFlags = -1;
    }

    /**
     * Folds the pending offsets into cropRect by the same rules as computeRect but with no bounds
     * check. Then it resets to plain touch with all offsets zero. Does nothing while idle.
     */
    public void commitOffsets() {
        if (isIdle()) return;
        if ((dragFlags & FLAG_MOVE) != 0) {
            cropRect.left += offsetX;
            cropRect.right += offsetX;
            cropRect.top += offsetY;
            cropRect.bottom += offsetY;
        } else if (keepRatio) {
            float rh = cropRect.width() * offsetY / cropRect.height();
            float rw = cropRect.height() * offsetX / cropRect.width();
            if ((dragFlags & FLAG_LEFT) != 0) {
                cropRect.left += offsetX;
            }
            if ((dragFlags & FLAG_RIGHT) != 0) {
                cropRect.right += offsetX;
            }
            if ((dragFlags & FLAG_TOP) != 0) {
                cropRect.top += offsetY;
            }
            if ((dragFlags & FLAG_BOTTOM) != 0) {
                cropRect.bottom += offsetY;
            }
            if (resizeFromCenter) {
                if ((dragFlags & FLAG_LEFT) != 0) {
                    cropRect.top += rw / 2;
                    cropRect.bottom -= rw / 2;
                }
                if ((dragFlags & FLAG_RIGHT) != 0) {
                    cropRect.top -= rw / 2;
                    cropRect.bottom += rw / 2;
                }
                if ((dragFlags & FLAG_TOP) != 0) {
                    cropRect.left += rh / 2;
                    cropRect.right -= rh / 2;
                }
                if ((dragFlags & FLAG_BOTTOM) != 0) {
                    cropRect.left -= rh / 2;
                    cropRect.right += rh / 2;
                }
            }
        }
        dragFlags = FLAG_TOUCHED;
        offsetX = 0;
        offsetY = 0;
        lastOffsetX = 0;
        lastOffsetY = 0;
    }
}
