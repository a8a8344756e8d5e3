/*
 * Places eyebrow texture overlays and blurred shadow masks on a face photo from ten brow
 * landmarks, and lets the user drag four of those landmarks to re-fit them. setLandmarks copies
 * the landmarks and maps them into view coordinates. loadTexture, and buildBrowMasks for the
 * shadows, call alignBrowMask to size and rotate each side's TransformBox. onTouch passes touches
 * to selectPoint, updateDrag and commitDrag, and commitDrag re-fits the moved side. beginEdit
 * snapshots the points, brow boxes and style values; restoreState rolls back to that snapshot or
 * discards it, and applyMatrix keeps everything aligned when the photo matrix changes.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.Toast;

import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.BitmapHelper;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

public class MEyebrow {
    /**
     * Supplies the photo matrix (image to view mapping), the context, the editor and redraws.
     */
    private  PhotoEditorView view;
    private  Paint handlePaint;
    /**
     * minRadius and maxRadius clamp handleSize; dragX and dragY hold the active point's offset
     * from touch-down that has not yet been committed.
     */
    private  float minRadius, maxRadius, dragX, dragY;
    /**
     * Sub-tool chosen through getProgressPoint: 1 picks a pattern, 2 picks a colour, 3 drives the
     * shadow, and -1 after restoreState.
     */
    private  int mode = -1;
    /**
     * Ten landmarks stored as x,y pairs (indices 0–4 for one brow, 5–9 for the other), held in
     * view coordinates once captureBaseMatrix has run.
     */
    public  float[] points = null;
    private  TransformBox browLeft = new TransformBox();
    private  TransformBox browRight = new TransformBox();
    private  TransformBox shadowLeft = new TransformBox();
    private  TransformBox shadowRight = new TransformBox();
    /**
     * brushAlpha spans 0–255 and shadowAlpha spans 0–200; both are converted to and from seek bar
     * percentages.
     */
    private  int brushAlpha = 125, shadowAlpha = 0;
    private  int textureIndex = -1, colorIndex = -1;
    /**
     * Snapshot taken by beginEdit; savedState holds textureIndex, colorIndex, brushAlpha and
     * shadowAlpha in that order for restoreState.
     */
    private  TransformBox savedLeft = new TransformBox(), savedRight = new TransformBox();
    private  int[] savedState = new int[4];
    private  boolean handlesVisible = false, committed = true;
    public  float[] backupPoints = null;
    private  float handleSize = 5;
    /**
     * Index of the landmark being dragged, or -1 when there is none.
     */
    private  int activePoint = -1;
    /**
     * Photo matrix in effect when points were last mapped; applyMatrix needs it to undo the old
     * mapping before applying a new one.
     */
    private  Matrix baseMatrix = null;
    private PointF touchDown = new PointF();
    private  int touchState = NONE;
    /**
     * Static, so calling initDefaults on any instance resets it for every instance.
     */
    public static float touchRadius = 10;
    /**
     * Padded bounding boxes of each brow in image coordinates, built by setLandmarks and handed to
     * healRegion.
     */
    public  Rect leftBounds, rightBounds;
    private  final static int NONE = 0, DRAG = 1, ZOOM = 2;


    /**
     * Fits the left box, the right box or both to the brows using two landmarks per side and two
     * fixed reference spots in the mask image; a null box skips that side. pts is mapped into
     * image coordinates for the math and mapped back at the end.
     */
    private  void alignBrowMask(Bitmap brwMask, float[] pts, TransformBox left, TransformBox right){
        try{
            float maskW = brwMask.getWidth(),  maskH = brwMask.getHeight();

            Matrix imgMatrix = new Matrix();
            view.getPhotoMatrix().invert(imgMatrix);
            // Working in image pixels makes the scale ratio independent of the current zoom.
            imgMatrix.mapPoints(pts);

            if(left != null){
                float markers[] = {66, 43, 222, 75};
                float markerSpan= AppUtil.spacing(markers[0],markers[1],markers[2],markers[3]);
                float pointSpan= AppUtil.spacing(pts[2],pts[3],pts[8],pts[9]);
                // Scale is the landmark distance over the reference distance: the spots (66,43)
                // and (222,75) are about 159.2 apart, so if landmarks 1 and 4 are 318.4 apart the
                // box spans twice the mask size.
                float scale= pointSpan/markerSpan;
                float markerAngle= AppUtil.rotation(markers[0],markers[1],markers[2],markers[3]);
                float pointAngle= AppUtil.rotation(pts[2],pts[3],pts[8],pts[9]);
                float angle= pointAngle-markerAngle;
                // The box reaches back from landmark 1 to the mask's scaled top-left corner and
                // forward from landmark 4 to its scaled bottom-right corner, so both reference
                // spots land on the landmarks.
                float xl= pts[2]-markers[0]*scale, yl= pts[3]-markers[1]*scale;
                float xr= pts[8]+(maskW-markers[2])*scale, yr= pts[9]+(maskH-markers[3])*scale;
                float[] pts2 = {xl, yl, xr, yr};
                // Corners go back to view coordinates, the space the boxes are positioned in.
                view.getPhotoMatrix().mapPoints(pts2);
                xl= pts2[0]; yl= pts2[1]; xr= pts2[2]; yr= pts2[3];
                left.setBounds(xl, yl, xr, yr);
                // Rotation is the landmark angle minus the reference angle, so a landmark line
                // parallel to the reference line gives zero rotation.
                left.setBaseRotation(angle);
            }
            if(right != null){
                // The right side uses landmarks 5 and 8 with its own reference spots and is
                // otherwise built the same way.
                float markers[] = {33,67, 186,44};
                float markerSpan = AppUtil.spacing(markers[0],markers[1],markers[2],markers[3]);
                float pointSpan = AppUtil.spacing(pts[10],pts[11],pts[16],pts[17]);
                float scale= pointSpan/markerSpan;
                float markerAngle= AppUtil.rotation(markers[0],markers[1],markers[2],markers[3]);
                float pointAngle= AppUtil.rotation(pts[10],pts[11],pts[16],pts[17]);
                float angle= pointAngle-markerAngle;
                float xl= pts[10]-markers[0]*scale, yl= pts[11]-markers[1]*scale;
                float xr= pts[16]+(maskW-markers[2])*scale, yr= pts[17]+(maskH-markers[3])*scale;
                float[] pts2 = {xl, yl, xr, yr};
                view.getPhotoMatrix().mapPoints(pts2);
                xl= pts2[0]; yl= pts2[1]; xr= pts2[2]; yr= pts2[3];
                right.setBounds(xl, yl, xr, yr);
                right.setBaseRotation(angle);
            }
            // When only one side was re-fitted, its height is set to the other brow box's current
            // crop height so the two sides match.
            if(left == null || right == null){
                if(left != null){
                    left.fitHeight(browRight.getCropHeight());
                } else if(right != null){
                    right.fitHeight(browLeft.getCropHeight());
                }
            }
            else {
                // With both sides, the shared height leans toward the smaller one: heights 40 and
                // 60 give a mean of 50, then (50 + 40) / 2 = 45.
                float new_h= (left.getCropHeight() + right.getCropHeight())/2;
                new_h= (new_h + Math.min(left.getCropHeight(), right.getCropHeight()))/2;
                left.fitHeight(new_h);
                right.fitHeight(new_h);
            }
            // Returns pts to view coordinates so the caller's array ends as it began.
            view.getPhotoMatrix().mapPoints(pts);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds soft white shadow masks for both sides. It aligns the shadow boxes, draws the mask at
     * each box's size in image pixels, blurs its alpha, redraws it in white, runs healRegion on it
     * and stores the result. It runs on a worker thread through buildMasksAsync, or directly from
     * applyStyle.
     */
    public void buildBrowMasks(){
        try{
            String str = "textures/eyebrow_mask.png";
            Bitmap brwMask = ResMgr.getBitmapPath(str, 1);
            alignBrowMask(brwMask, points, shadowLeft, shadowRight);
            int[] off = new int[2];

            {
                Matrix mtx = new Matrix();
                view.getPhotoMatrix().invert(mtx);
                // Crop sizes are in view pixels; mapRadius through the inverse matrix gives image
                // pixels, so 200 view pixels at 2x zoom become 100.
                int left_w = (int)mtx.mapRadius(shadowLeft.getCropWidth());
                int left_h = (int)mtx.mapRadius(shadowLeft.getCropHeight());

                Bitmap leftBmp= Bitmap.createBitmap(left_w, left_h, Bitmap.Config.ARGB_8888);
                Canvas cnv= new Canvas(leftBmp);
                cnv.drawColor(0, PorterDuff.Mode.CLEAR);
                Paint pColor= new Paint();
                pColor.setFilterBitmap(true);
                Rect src= new Rect(0,0,brwMask.getWidth(), brwMask.getHeight());
                Rect dest= new Rect(0,0, leftBmp.getWidth(), leftBmp.getHeight());
                cnv.drawBitmap(brwMask, src, dest, pColor);
                // The height is divided with integer division before conversion, so a mask 40 px
                // tall gets a blur radius of 5.
                float mask= left_h/8;
                Paint pMask= new Paint();
                pMask.setMaskFilter(new BlurMaskFilter(mask, BlurMaskFilter.Blur.NORMAL));
                // Blurring makes the extracted alpha larger than the bitmap, and off receives the
                // offset at which to draw it back so it stays aligned.
                Bitmap leftAlpha = leftBmp.extractAlpha(pMask, off);

                pColor.setColor(Color.WHITE);
                // Clearing removes the sharp drawing so only the blurred alpha, painted white,
                // remains.
                cnv.drawColor(0, PorterDuff.Mode.CLEAR);
                cnv.drawBitmap(leftAlpha, off[0], off[1], pColor);
                leftAlpha.recycle();
                // healRegion receives this brow's image-space bounds from setLandmarks.
                healRegion(leftBmp, leftBounds.left, leftBounds.top, leftBounds.width(), leftBounds.height());
                shadowLeft.setBitmap(leftBmp, false);
            }
            {
                // flipH is applied to brwMask itself before the right side is drawn from it.
                BitmapHelper.flipH(brwMask);
                Matrix mtx = new Matrix();
                view.getPhotoMatrix().invert(mtx);
                int right_w = (int)mtx.mapRadius(shadowRight.getCropWidth());
                int right_h = (int)mtx.mapRadius(shadowRight.getCropHeight());

                Bitmap rightBmp= Bitmap.createBitmap(right_w, right_h, Bitmap.Config.ARGB_8888);
                Canvas cnv= new Canvas(rightBmp);
                cnv.drawColor(0, PorterDuff.Mode.CLEAR);
                Paint pColor= new Paint();
                pColor.setFilterBitmap(true);
                Rect src= new Rect(0,0,brwMask.getWidth(), brwMask.getHeight());
                Rect dest= new Rect(0,0, rightBmp.getWidth(), rightBmp.getHeight());
                cnv.drawBitmap(brwMask, src, dest, pColor);
                float mask= right_h/8;
                Paint pMask= new Paint();
                pMask.setMaskFilter(new BlurMaskFilter(mask, BlurMaskFilter.Blur.NORMAL));
                Bitmap rightAlpha = rightBmp.extractAlpha(pMask, off);

                pColor.setColor(Color.WHITE);
                cnv.drawColor(0, PorterDuff.Mode.CLEAR);
                cnv.drawBitmap(rightAlpha, off[0], off[1], pColor);
                rightAlpha.recycle();
                healRegion(rightBmp, rightBounds.left, rightBounds.top, rightBounds.width(), rightBounds.height());
                shadowRight.setBitmap(rightBmp, false);
            }

            // Recycled only after both sides have drawn from the mask.
            brwMask.recycle();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the offset from the touch-down point. drawControlPoints only displays it and
     * commitDrag applies it, and it is ignored when no point is active.
     */
    public  void updateDrag(float eventX, float eventY){
        try{
            float dx = (eventX - touchDown.x);
            float dy = (eventY - touchDown.y);
            if(activePoint >= 0){
                dragX = dx;
                dragY = dy;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     Vẽ mày và các điểm chỉnh mày
     @param canvas Đối tượng để vẽ nội dung
     **/
    public void drawEyebrows(Canvas canvas){
        try{
            // Shadows are drawn before the brows so the brows sit on top; each pair is skipped
            // only when its left box is empty.
            if(!shadowLeft.isEmpty()){
                shadowLeft.draw(canvas);
                shadowRight.draw(canvas);
            }
            if(!browLeft.isEmpty()){
                browLeft.draw(canvas);
                browRight.draw(canvas);
            }
            if(handlesVisible){
                drawControlPoints(canvas);
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * For each of the four control points, draws a 2 px dot and a ring of radius handleSize. The
     * active point is drawn at its dragged position, where Helpers.drawViewer is also called.
     */
    public  void drawControlPoints(Canvas canvas){
        try{
            float[] pts = points;
            int pointCount = pts.length/2;
            float xn, yn;
            for(int i = 0; i < pointCount; i++){
                if(isControlPoint(i)){
                    if(activePoint == i){
                        xn = pts[i*2] + dragX;
                        yn = pts[i*2+1] + dragY;
                        Helpers.drawViewer(view, canvas, xn, yn);
                    }
                    else {
                        xn = pts[i*2];
                        yn = pts[i*2+1];
                    }
                    float radius = 2;
                    canvas.drawCircle(xn, yn, radius, handlePaint);
                    canvas.drawCircle(xn, yn, handleSize, handlePaint);
                }
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     Vẽ mày trong quá trình trưng bày
     @param canvas Đối tượng để vẽ nội dung
     **/
    public  void drawBrowOverlay(Canvas canvas){
        try{
            Matrix pbm = new Matrix();
            // The inverse photo matrix maps the boxes from view back to image coordinates, so this
            // canvas works in photo pixels; shadow boxes are not drawn here.
            view.getPhotoMatrix().invert(pbm);

            if(!browLeft.isEmpty()){
                browLeft.drawWithMatrix(canvas, pbm);
                browRight.drawWithMatrix(canvas, pbm);
            }
        }
        catch (Exception e){   e.printStackTrace();    }
    }

    /**
     Xử lí các sự kiện chạm màn hình
     @param event Đối tượng MotionEvent
     **/
    public void onTouch(MotionEvent event) {
        try{
            // Masking with ACTION_MASK strips the pointer index, so secondary-pointer actions
            // still match their cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDown.set(event.getX(), event.getY());
                    selectPoint(event.getX(), event.getY());
                    touchState = DRAG;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState == DRAG) {
                        updateDrag(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // On release, the drag offset is folded into the point and the brow is
                    // re-fitted.
                    commitDrag();
                    touchState = NONE;
                    break;
                // A second finger switches to ZOOM, which stops drag updates until ACTION_UP.
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchState = ZOOM;
                    break;
            }
            view.invalidate();
        }
        catch (Exception e){   e.printStackTrace();    }
    }

    /**
     Khởi tạo một số giá trị khi một thể hiện của lớp này được tạo.
     **/
    public  void initDefaults(){
        touchState = NONE;
        // handleSize is later clamped between 3 and 9 dp, and the touch radius is 7 dp.
        minRadius = AppUtil.dp2Px(3);
        maxRadius = AppUtil.dp2Px(9);
        touchRadius = AppUtil.dp2Px(7);
        browLeft.setControls(false, true, false);
        browLeft.setModes(true, false, true);
        browLeft.setAlpha(brushAlpha);
        browRight.setControls(false,true,false);
        browRight.setModes(true, false, true);
        browRight.setAlpha(brushAlpha);
        // Shadow boxes get all three control flags off, unlike the brow boxes above.
        shadowLeft.setControls(false, false, false);
        shadowLeft.setAlpha(shadowAlpha);
        shadowRight.setControls(false, false, false);
        shadowRight.setAlpha(shadowAlpha);
        handlePaint = new Paint();
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStrokeWidth(2);
        handlePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     Lấy giá trị xem 1 điểm có phải là điểm điều khiển không.<br>
     @param index chỉ số điểm cần xét.<br>
     @return <code>True</code> nếu đó là điểm điều khiển.<br>
     <code>False</code> nếu điểm đó không phải là điểm điều khiển.<br>
     **/
    public  boolean isControlPoint(int index){
        // Only landmarks 1 and 4 of the first brow and 5 and 8 of the second can be dragged.
        // alignBrowMask measures these same pairs, so moving one changes the fit directly.
        switch (index){
            case 1: case 4: case 5: case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     Lấy giá trị xem có điểm chọn không.<br>
     @return <code>True</code> nếu có điểm đang được chọn.<br>
     <code>False</code> nếu không có điểm nào đang được chọn.<br>
     **/
    public  boolean hasActivePoint(){
        return  activePoint >= 0;
    }

    /**
     Phục hồi vùng khoanh bằng cách dùng thuật toán cắt màu.<br>
     @param bmp ảnh cần phục hồi<br>
     @param left, top, width, height Vùng màu cần phục hồi.<br>
     **/
    public  void healRegion(Bitmap bmp, int left, int top, int width, int height){
        try{
            // Copies every pixel into an int array of width times height, lets
            // NativeFunc.procHealColor edit it in place for the given region, then writes the
            // whole array back.
            int bWF = bmp.getWidth(), bHF = bmp.getHeight();
            int[] imgData = new int[bWF*bHF];
            bmp.getPixels(imgData, 0, bWF, 0, 0, bWF, bHF);

            NativeFunc.procHealColor(imgData, bWF, bHF, left, top, width, height);
            bmp.setPixels(imgData, 0, bWF, 0, 0, bWF, bHF);
        }
        catch (Exception e){e.printStackTrace();}
    }

    public  void onItemSelected(MakeupStudio.MakeupItem itm){
        // In pattern mode, index 0 means no pattern, so both brows are released and the seek bar
        // is hidden. Other patterns load with tone -1, which keeps the current brushAlpha, and the
        // seek bar shows it as a percent (125 gives 49).
        if(mode == 1){
            textureIndex = itm.index;
            if(textureIndex == 0){
                colorIndex = -1;
                browLeft.release();
                browRight.release();
                view.getEditor().setSeekBarVisible(false);
            }
            else {
                loadTexture(itm.assetPath, -1);
                view.getEditor().updateSeekBar((int)(brushAlpha / 255.0 * 100.0));
            }
        }
        else if(mode == 2){
            // A colour needs a loaded pattern because it is applied as lighting on the brow boxes.
            if(!browLeft.isEmpty()){
                colorIndex = itm.index;
                int color = Color.parseColor(Helpers.hairColors[itm.index]);
                browLeft.setLighting(color, false);
                browRight.setLighting(color, false);
            }
            else {
                Toast.makeText(view.context, "Please choose a pattern!", Toast.LENGTH_LONG).show();
            }
        }
        view.invalidate();
    }

    /**
     Khôi phục lại tính năng này.<br>
     @param accepted Xem xét có khôi phục lại lần trước hay không?<br>
     Khôi phục lần trước sẽ khôi phục lại trạng thái bắt đầu chỉnh sửa.<br>
     **/
    public  void restoreState(boolean accepted){
        try{
            // Rejecting copies the backup points and the brow snapshots back; the shadow boxes get
            // only their alpha restored. Accepting releases the snapshots. Both paths end editing.
            if(!accepted){
                for(int i = 0; i < points.length; i ++){
                    points[i] = backupPoints[i];
                }
                browLeft.assignFrom(savedLeft);
                browRight.assignFrom(savedRight);
                textureIndex = savedState[0];
                colorIndex = savedState[1];
                brushAlpha = savedState[2];
                shadowAlpha = savedState[3];
                shadowLeft.setAlpha(shadowAlpha);
                shadowRight.setAlpha(shadowAlpha);
            }
            else {
                savedLeft.release();
                savedRight.release();
            }
            committed = true;
            handlesVisible = false;
            mode = -1;
        }
        catch (Exception e){e.printStackTrace();}
    }

    public  void setHandlesVisible(boolean value){
        handlesVisible = value;
        // Boxes are activated only when MakeupStudio.showLandmarks is set; mode 3 toggles the
        // shadow boxes and every other mode toggles the brows.
        if(MakeupStudio.showLandmarks) {
            if (mode == 3) {
                shadowLeft.setActive(value);
                shadowRight.setActive(value);
            } else {
                browLeft.setActive(value);
                browRight.setActive(value);
            }
        }
        view.invalidate();
    }

    /**
     * Copies the photo matrix and maps points and backupPoints from image into view coordinates,
     * so it must run exactly once after they hold image coordinates; a second call would map them
     * twice. The brow boxes are released because their placement belongs to the previous mapping.
     */
    public  void captureBaseMatrix(){
        try{
            baseMatrix = new Matrix(view.getPhotoMatrix());
            browLeft.release();
            browRight.release();
            baseMatrix.mapPoints(points);
            baseMatrix.mapPoints(backupPoints);
        }
        catch (Exception e){e.printStackTrace();}
    }

    public  void setOpacity(int part, int progress){
        double value;

        // Shadow progress maps onto 0–200 (50 gives 100), and the masks are built in the
        // background the first time they are needed.
        if(mode == 3){
            value = progress;
            value /= 100;
            value *= 200.0;
            shadowAlpha = (int)value;
            shadowLeft.setAlpha(shadowAlpha);
            shadowRight.setAlpha(shadowAlpha);
            if(shadowLeft.isEmpty()){
                buildMasksAsync();
            }
        }
        else {
            // Brush progress maps onto 0–255, so 50 gives 127 after truncation; without a loaded
            // brow only a notice is shown.
            if(!browLeft.isEmpty()){
                value = progress;
                value /= 100.0;
                value *= 255.0;
                brushAlpha = (int)value;
                browLeft.setAlpha(brushAlpha);
                browRight.setAlpha(brushAlpha);
            }
            else {
                Toast.makeText(view.context, "Please choose a Eyebrow!", Toast.LENGTH_LONG).show();
            }
        }
        view.invalidate();
    }

    /**
     * Requires setLandmarks to have run so that baseMatrix and backupPoints exist. Editing starts
     * in pattern mode with the handle size scaled to the current zoom.
     */
    public  void beginEdit(){
        try{
            committed = false;
            handlesVisible = false;
            handleSize = AppUtil.clamp(baseMatrix.mapRadius(touchRadius), minRadius, maxRadius);
            mode = 1;
            touchState = NONE;

            for(int i = 0; i < points.length; i ++){
                backupPoints[i] = points[i];
            }

            savedLeft.copyFrom(browLeft);
            savedRight.copyFrom(browRight);

            savedState[0] = textureIndex;
            savedState[1] = colorIndex;
            savedState[2] = brushAlpha;
            savedState[3] = shadowAlpha;
        }
        catch (Exception e){e.printStackTrace();}
    }

    public  void applyMatrix(Matrix matrix){
        try{
            // The handle size follows the new zoom within the dp limits.
            handleSize = AppUtil.clamp(matrix.mapRadius(touchRadius), minRadius, maxRadius);
            browLeft.remapBounds(baseMatrix, matrix);
            browRight.remapBounds(baseMatrix, matrix);
            savedLeft.remapBounds(baseMatrix, matrix);
            savedRight.remapBounds(baseMatrix, matrix);
            shadowLeft.remapBounds(baseMatrix, matrix);
            shadowRight.remapBounds(baseMatrix, matrix);
            // Points return to image coordinates through the old base matrix before the new matrix
            // is applied. For example, with an old scale of 2 and a new scale of 3, a view x of
            // 200 becomes 100 and then 300; this order and the baseMatrix update at the end must
            // stay together.
            Matrix inv = new Matrix();
            baseMatrix.invert(inv);
            inv.mapPoints(points);
            inv.mapPoints(backupPoints);
            matrix.mapPoints(points);
            matrix.mapPoints(backupPoints);
            baseMatrix= new Matrix(matrix);
        }
        catch (Exception e){e.printStackTrace();}
    }

    public  void buildMasksAsync(){
        // onPreExecute and onPostExecute run on the UI thread to show and hide the loading
        // indicator and redraw, while doInBackground runs buildBrowMasks on a worker thread.
        AsyncTask tsk = new AsyncTask() {
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                AppUtil.hideLoading();
                view.invalidate();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                AppUtil.showLoading(view.context);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                buildBrowMasks();
                return true;
            }
        };
        tsk.execute();
    }

    /**
     * Restores the default style values. The brow boxes are released, the shadow bitmaps are kept
     * but made invisible with alpha 0, and the points are left untouched.
     */
    public  void reset(){
        brushAlpha = 125;
        textureIndex = -1; colorIndex = -1;
        browLeft.release();
        browLeft.setAlpha(brushAlpha);
        browRight.release();
        browRight.setAlpha(brushAlpha);
        shadowAlpha = 0;
        shadowLeft.setAlpha(0);
        shadowRight.setAlpha(shadowAlpha);
    }

    /**
     * Applies a saved style in one call. intensity (0–100) becomes a 0–255 alpha and
     * shadowIntensity (0–100) becomes 0–200; a negative colorIdx or shadowIntensity skips that
     * step. Shadow masks are built synchronously here, unlike in setOpacity.
     */
    public  void applyStyle(String fileName, int patternIdx, int colorIdx, int intensity, int shadowIntensity){
        double value;
        value = intensity;
        value /= 100.0;
        value *= 255.0;
        brushAlpha = (int)value;
        try{
            textureIndex = patternIdx;
            loadTexture(fileName, brushAlpha);
            if(colorIdx >= 0){
                colorIndex = colorIdx;
                int color = Color.parseColor(Helpers.hairColors[colorIdx]);
                browLeft.setLighting(color, false);
                browRight.setLighting(color, false);
            }
            if(shadowIntensity >= 0){
                value = shadowIntensity;
                value /= 100.0f;
                value *= 200.0;
                shadowAlpha = (int)value;
                shadowLeft.setAlpha(shadowAlpha);
                shadowRight.setAlpha(shadowAlpha);
                if(shadowLeft.isEmpty()){
                    buildBrowMasks();
                }
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    public  void loadTexture(String fileName, int tone){
        try{
            Bitmap mask = ResMgr.getBitmapPath(fileName, 1);
            // Only the first load aligns the boxes; later patterns reuse the current placement and
            // any dragged adjustments.
            if(browLeft.isEmpty()){
                alignBrowMask(mask, points, browLeft, browRight);
            }
            browLeft.setBitmap(mask, false);
            // The right side gets the bitmap returned by getFlipBitmap rather than the left side's
            // bitmap.
            mask = BitmapHelper.getFlipBitmap(mask, 1);
            browRight.setBitmap(mask, false);
            // A negative tone keeps the current brushAlpha.
            if(tone >= 0){
                brushAlpha = tone;
                browLeft.setAlpha(brushAlpha);
                browRight.setAlpha(brushAlpha);
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    public  void setLandmarks(float[] data){
        try{
            // Takes ten consecutive landmarks starting at landmark 17, which are data indices 34
            // to 53, so data needs at least 54 floats.
            points = new float[20];
            int pid = 17;
            for(int i = 0; i < 10; i++, pid++){
                points[i*2] = data[pid*2];
                points[i*2+1] = data[pid*2+1];
            }
            backupPoints = new float[points.length];
            for(int i = 0; i < points.length; i++){
                backupPoints[i] = points[i];
            }

            float l1 = points[0], l2= points[1], r1 = l1, r2 = l2;
            for(int i = 1; i < 5; i++){
                l1 = Math.min(l1, points[i*2]);
                l2 = Math.min(l2, points[i*2+1]);
                r1 = Math.max(r1, points[i*2]);
                r2 = Math.max(r2, points[i*2+1]);
            }
            // dx is half the brow's height: y from 100 to 120 gives dx 10, so the box runs from 80
            // to 130 vertically and gains 10 px on the outer side.
            int dx = (int)((r2 - l2)/2.0f);
            leftBounds = new Rect((int)l1, (int)l2 - dx*2, (int)r1 + dx, (int)r2 + dx);

            l1 = points[10]; l2 = points[11]; r1 = l1; r2 = l2;
            for(int i = 6; i < 10; i++){
                l1 = Math.min(l1, points[i*2]);
                l2 = Math.min(l2, points[i*2+1]);
                r1 = Math.max(r1, points[i*2]);
                r2 = Math.max(r2, points[i*2+1]);
            }
            dx = (int)((r2 - l2)/2.0f);
            // The second brow is padded on its left edge instead of its right.
            rightBounds = new Rect((int)l1 - dx, (int)l2 - dx*2,(int) r1, (int)r2 + dx);

            // Called last because the bounds above must be computed from image coordinates.
            captureBaseMatrix();
        }
        catch (Exception e){e.printStackTrace();}
    }

    public  MEyebrow(PhotoEditorView v) {
        view = v;
        initDefaults();
    }

    public  void selectPoint(float x, float y) {
        try{
            // With handles hidden it returns without changing activePoint.
            if(handlesVisible == false){
                return;
            }

            activePoint = -1; dragY= 0;   dragX= 0;
            float u, v, d, s;
            int pointCount = points.length/2;
            for(int i = 0; i < pointCount; i++){
                if(!isControlPoint(i)){
                    continue;
                }

                u = points[i*2];
                v = points[i*2+1];
                d = AppUtil.spacing(x, y, u, v);
                // The hit radius is handleSize plus 10 px, and the first control point in index
                // order inside it wins.
                s = handleSize + 10;
                if(d < s){
                    activePoint = i;
                    break;
                }
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    /**
     * Sets the mode, deactivates the brow boxes and returns the seek bar percent in x (shadowAlpha
     * 100 gives 50). y holds textureIndex or colorIndex, and stays 0 in shadow mode.
     */
    public  Point getProgressPoint(int pMode){
        Point pt = new Point();
        mode = pMode;
        browLeft.setActive(false);
        browRight.setActive(false);
        double value;

        if(pMode == 3){
            value = shadowAlpha / 200.0f;
            value *= 100.0;
            pt.x = (int)value;
        }
        else {
            value = brushAlpha;
            value /= 255.0f;
            value *= 100.0;
            pt.x = (int)value;
            pt.y = pMode == 1 ? textureIndex : colorIndex;
        }

        return pt;
    }

    public  void commitDrag() {
        try{
            int i, c= points.length/2;
            // Adds the pending offset to the active point only.
            for(i = 0; i < c; i ++){
                if(activePoint == i){
                    points[i*2] += dragX;
                    points[i*2+1] += dragY;
                    break;
                }
            }
            if(activePoint >= 0){
                Bitmap left = browLeft.getBitmap();
                // Indices below 5 belong to the first brow, so only that side is re-fitted.
                // browLeft's bitmap supplies the mask size for both sides.
                if( activePoint < 5 ){
                    alignBrowMask(left, points, browLeft, null);
                }
                else {
                    alignBrowMask(left, points, null, browRight);
                }
            }

            // Cleared so the next touch starts without an offset.
            activePoint = -1;
            dragY = 0;
            dragX = 0;
        }
        catch (Exception e){e.printStackTrace();}
    }

}
