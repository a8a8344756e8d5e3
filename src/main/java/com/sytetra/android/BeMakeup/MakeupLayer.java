/*
 * Keeps two optional image layers drawn over a photo: a blend layer composited in SCREEN mode at
 * an adjustable alpha, then an overlay layer drawn normally on top. An edit session starts with
 * selectType, which snapshots the chosen layer's id and path (and alpha for the blend layer).
 * setLayer and setAlphaProgress then change that layer live. finishEdit either keeps the changes
 * or restores the snapshot by reloading the saved path. drawPhoto stretches both bitmaps into the
 * host's on-screen photo rectangle, while drawScaled stretches them over the photo's own pixel
 * size.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

public class MakeupLayer {

    private PhotoEditorView host;
    private int activeType = -1;  ///42=覆盖层,43=混合层,-1=未选择
    /**
     * Shared by every draw call; each use first resets it to the full bounds of the bitmap being
     * drawn.
     */
    private Rect srcRect  = new Rect();

    private Bitmap overlayBitmap = null;
    private int overlayId = -1;
    private String overlayPath = null;
    private Paint overlayPaint;

    private Bitmap blendBitmap = null;
    private int blendId = -1;
    /**
     * Ranges 0 to 255; the default of 128 is reported to the slider as 50 percent by selectType.
     */
    private int blendAlpha = 128;
    private String blendPath = null;
    private Paint blendPaint;

    /**
     * One snapshot shared by both layers, filled by selectType for the layer being edited and read
     * back by finishEdit(false).
     */
    private int savedId = 0;
    private int savedAlpha = 0;
    private String savedPath = null;

    private boolean pending = false;
    private boolean active = true;  ///是否启动
    private Matrix transform = null;
    private PointF touchStart = new PointF();
    private int touchState = 0;  ///0=空闲,1=拖动,2=多点触控

    public MakeupLayer(PhotoEditorView h) {
        host = h;
        initPaints();
    }

    public void initPaints(){
        touchState = 0;
        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setDither(true);
        overlayPaint.setFilterBitmap(true);
        blendPaint = new Paint();
        blendPaint.setAntiAlias(true);
        blendPaint.setDither(true);
        blendPaint.setFilterBitmap(true);
        // SCREEN only lightens what lies beneath, so the blend layer can brighten the photo but
        // never darken it.
        blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
    }

    public boolean canScroll(){
        return false;
    }

    public void onDrag(float x, float y){

    }

    public void drawPhoto(Canvas canvas){    ///画实际照片
        try {
            // Blend is drawn first so the overlay lands on top, unaffected by the SCREEN mode.
            if (blendBitmap != null) {
                RectF destRect = host.getPhotoRect();
                srcRect.set(0, 0, blendBitmap.getWidth(), blendBitmap.getHeight());
                // Alpha is applied on every draw because setAlphaProgress may have changed
                // blendAlpha since the last frame.
                blendPaint.setAlpha(blendAlpha);
                canvas.drawBitmap(blendBitmap, srcRect, destRect, blendPaint);
            }
            if (overlayBitmap != null) {
                RectF destRect = host.getPhotoRect();
                srcRect.set(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
                canvas.drawBitmap(overlayBitmap, srcRect, destRect, overlayPaint);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void drawScaled(Canvas canvas){  ///  画预览模式
        try {
            // Destination is the photo's pixel size, not the on-screen rect, so each layer is
            // stretched to match the photo whatever its own size.
            int w = host.photo.getWidth();
            int h = host.photo.getHeight();
            RectF destRect = new RectF(0,0, w, h);
            if(blendBitmap != null) {
                blendPaint.setAlpha(blendAlpha);
                srcRect.set(0, 0, blendBitmap.getWidth(), blendBitmap.getHeight());
                canvas.drawBitmap(blendBitmap, srcRect, destRect, blendPaint);
            }
            if(overlayBitmap != null) {
                srcRect.set(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight());
                canvas.drawBitmap(overlayBitmap, srcRect, destRect, overlayPaint);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onTouch(MotionEvent evt){
        try {
            // Masking drops the pointer index bits, so a second finger going down matches
            // ACTION_POINTER_DOWN whichever pointer it is.
            switch (evt.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    touchStart.set(evt.getX(), evt.getY());
                    onTouchDown(evt.getX(), evt.getY());
                    touchState = 1;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    onTouchUp();
                    touchState = 0;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    touchState = 2;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // State 2 is left only on ACTION_UP, so after a second finger touches down,
                    // moves are ignored until every finger is lifted.
                    switch (touchState) {
                        case 1: {  ///拖动模式
                            onDrag(evt.getX(), evt.getY());
                            break;
                        }
                        case 2: {   ///拖动缩放
                            break;
                        }
                    }
                    break;
                }
            }
            host.invalidate();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onTouchDown(float x, float y){

    }
    public void onTouchUp(){

    }
    public void finishEdit(boolean apply){
        try {
            if (apply == false) {
                // setLayer has already recycled the layer's original bitmap, so cancelling must
                // reload it from the saved path; if that path is null the layer stays empty.
                if (activeType == 42) {
                    overlayId = savedId;
                    overlayPath = savedPath;
                    if (overlayBitmap != null) {
                        overlayBitmap.recycle();
                    }
                    overlayBitmap = null;
                    if (overlayPath != null) {
                        overlayBitmap = ResMgr.getBitmapPath(overlayPath, 1);
                    }
                } else if (activeType == 43) {
                    blendId = savedId;
                    blendPath = savedPath;
                    blendAlpha = savedAlpha;
                    if(blendBitmap != null) {
                        blendBitmap.recycle();
                    }
                    blendBitmap = null;
                    if (blendPath != null) {
                        blendBitmap = ResMgr.getBitmapPath(blendPath, 1);
                    }
                }
            }
            // Both apply and cancel clear the selection, so setLayer and setAlphaProgress have no
            // effect until selectType is called again.
            active = true;
            pending = false;
            activeType = -1;
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns x as the blend alpha in percent (0 for the overlay) and y as the saved item id; any
     * other type returns (0,0). Example: alpha 128 gives 128/255*100 = 50.2, truncated to 50.
     */
    public Point selectType(int type){
        Point pt = new Point(0,0);
        activeType = type;
        if(type == 42) {
            savedId = overlayId;
            savedPath = overlayPath;
            pt.x = 0;
            pt.y = savedId;
        }else if(type == 43){
            savedId = blendId;
            savedPath = blendPath;
            savedAlpha = blendAlpha;
            pt.x = (int)(blendAlpha * 1.0/255 * 100);
            pt.y = savedId;
        }
        return pt;
    }
    public void setAlphaProgress(int id, int percent){
        if(activeType == 43) {
            // Truncates, e.g. 50 percent gives 127.5, stored as 127; 100 gives 255. A round trip
            // from 128 to 50 and back yields 127.
            blendAlpha = (int) (percent / 100f * 255);
        }
        // Redraws even when no blend layer is selected.
        host.invalidate();
    }
    public void showHint(int type){
        // Only type 0 shows the hint; other values are ignored.
        if(type == 0) {
            String tip = AppUtil.getStringRS(StringIds.layerHint);
            Toast.makeText(host.context, tip, Toast.LENGTH_LONG).show();
        }
    }
    public void setLayer(MakeupStudio.MakeupItem item){
        try {
            if (activeType == 42) {
                if (overlayBitmap != null) {
                    overlayBitmap.recycle();
                }
                overlayBitmap = null;
                // Index 0 means no layer: the id becomes 0 and the path null, leaving the bitmap
                // null so nothing is drawn.
                if(item.index == 0) {
                    overlayId = 0;
                    overlayPath = null;
                }else {
                    // The previous bitmap was recycled just above, before this load, so a failed
                    // load leaves the layer empty.
                    overlayBitmap = ResMgr.getBitmapPath(item.assetPath, 1);
                    overlayId = item.index;
                    overlayPath = item.assetPath;
                }
            } else if (activeType == 43) {
                if (blendBitmap != null) {
                    blendBitmap.recycle();
                }
                blendBitmap = null;
                // Same as the overlay branch; the blend alpha is left as it is when the image is
                // swapped.
                if(item.index == 0) {
                    blendId = 0;
                    blendPath = null;
                }else {
                    blendBitmap = ResMgr.getBitmapPath(item.assetPath, 1);
                    blendId = item.index;
                    blendPath = item.assetPath;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        host.invalidate();
    }

    public void reset(){
        try {
            // Layer bitmaps, ids and paths are kept, so drawPhoto and drawScaled still draw the
            // layers after a reset.
            active = false;
            pending = false;
            touchState = 0;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
