/*
 * Hosts a photo-makeup editor view that layers lipstick, blusher, eyebrow, eye, beauty, jewel and
 * accessory modules over a zoomable photo. An integer edit mode (etMode) selects which module
 * receives items, strengths, touches and commit calls; each dispatcher checks the mode groups in
 * the same order. Pan and pinch gestures rewrite supportMatrix, and applyAllMakeup then pushes the
 * resulting photo matrix to the modules so their overlays follow the image. Colour sliders map
 * 0..100 values into contrast, brightness, saturation and hue fields, which are combined into one
 * ColorMatrix filter. Preset looks are parsed from JSON on a background task and applied module by
 * module.
 */
package com.sytetra.android.BeMakeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.ResMgr;

import org.json.JSONObject;

public class MEditorView extends PhotoEditorView {
    /**
     * Static handle set by the constructor to the most recently built view and passed to each
     * module when it is created.
     */
    public static MEditorView instance = null;

    public ImageView hintView = null;
    Animation hintAnim = null;

    public MLipstick lipstick;
    public MakeupController blusher;
    public MEyebrow eyebrow;
    public MEyeslib eyeslib;
    public BeautyProc beauty;
    public DecoJewel jewel;
    public MakeupLayer accessory;
    public TwinkleAnim twinkleAnim = null;

    /**
     * Frames handed to a new TwinkleAnim in startTwinkle when non-null.
     */
    public Bitmap[] animBitmaps = null;
    /**
     * Reused by getPhotoRect, so each call overwrites the rectangle returned by the previous one.
     */
    public RectF photoRect = new RectF();

    public float contrast = 0;    // -128~127
    public float brightness = 0;  // -128~127
    public float saturation = 1;  // 0~2
    public float hueColor = 0;    // -180~180

    private float[] tmpFloats = new float[4];

    public boolean skipDraw = false;
    public int etMode = 0; // 0: 无编辑模式
    /**
     * Holds the fields read from the last preset look; cleared by resetLook.
     */
    public MakeupSettings look = new MakeupSettings();

    /**
     * Copy of supportMatrix taken when a gesture starts, so each move is applied to the start
     * state rather than stacking on the last move.
     */
    private Matrix savedMatrix = new Matrix();
    private int touchMode = 0; // 0: 无, 1: 拖动, 2: 缩放
    private PointF downPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger distance when the second pointer went down; pinch scale is measured against it.
     */
    private float oldSpacing = 1f;
    private float oldRotation = 0;

    public MEditorView(Context context) {
        super(context);
        etMode = 0;
        this.context = context;
        this.instance = this;

        // Fade animation replayed on hintView by each showHint call.
        hintAnim = AnimationUtils.loadAnimation(this.context, R.anim.anim_alpha);

        Bitmap bitmap1 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.beauty_m1);
        Bitmap bitmap2 = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.beauty_m2);

        this.lipstick = new MLipstick(this.instance);
        this.blusher = new MakeupController(this.instance);
        this.eyebrow = new MEyebrow(this.instance);
        this.eyeslib = new MEyeslib(this.instance);
        this.beauty = new BeautyProc(this.instance);
        // The beauty module gets two bitmaps decoded from drawable resources before any other use.
        this.beauty.updateBitmaps(bitmap1, bitmap2);
        this.jewel = new DecoJewel(this.instance);
        this.accessory = new MakeupLayer(this.instance);
    }

    @Override
    public void invalidateOverlay() {
        super.invalidateOverlay();

        try {
            // Redraws this view as well, so module overlays refresh whenever the base overlay
            // does.
            this.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBitmap(Bitmap main) {
        super.setImage(main, true);
    }

    public void setListener(Listener listener) {
        this.overlay = listener;
    }

    public void setHintView(ImageView view) {
        this.hintView = view;
    }

    public void setAnimBitmaps(Bitmap[] imgs) {
        this.animBitmaps = imgs;
    }

    public void setEtMode(int mode) {
        this.etMode = mode;
    }

    public int getEtMode() {
        return this.etMode;
    }

    public MakeupEditor getEditor() {
        // Throws ClassCastException if the view was built with a context that is not a
        // MakeupEditor.
        return (MakeupEditor) this.context;
    }

    public void resetZoom() {
        try {
            float cx = this.getWidth() / 2f;
            float cy = this.getHeight() / 2f;
            float scale = 0.9f;

            //重置矩阵
            this.supportMatrix = new Matrix();
            this.supportMatrix.postScale(scale, scale, cx, cy);
            setImageMatrix(getPhotoMatrix());

            // Modules must receive the new matrix or their overlays would stay at the old
            // position.
            applyAllMakeup();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getZoomVal() {
        // Percent zoom is the product of the base and support X scales: base 0.5 with support 1.8
        // gives 0.9, returned as 90.
        return Math.round(getMatrixScaleX(this.baseMatrix) * getMatrixScaleX(this.supportMatrix) * 100);
    }

    public void setZoomVal(int value) {
        try {
            final float r1 = getMatrixScaleX(this.baseMatrix);
            // Ratio between the wanted percent and the current one, computed before centerImage
            // runs: asking for 150 with base 0.5 and support 2.0 gives 150 / (0.5 * 2 * 100) =
            // 1.5.
            final float scale = 1f * value / (r1 * getMatrixScaleX(this.supportMatrix) * 100);

            //重置矩阵
            centerImage(true, true);

            float cx = this.getWidth() / 2f;
            float cy = this.getHeight() / 2f;

            //缩放图像
            this.supportMatrix.postScale(scale, scale, cx, cy);
            setImageMatrix(getPhotoMatrix());

            applyAllMakeup();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 口红效果模式判断
     */
    public boolean isLipMode() {
        // Mode groups are disjoint: 1 lips, 2 blusher, 3 eyebrow, 4..9 eyes, 20..27 beauty, 30..35
        // jewel, 40..44 accessory; 0 matches none, so every dispatcher below does nothing in mode
        // 0.
        return etMode == 1;
    }

    /**
     * 腮红效果模式判断
     */
    public boolean isBlusherMode() {
        return etMode == 2;
    }

    /**
     * 眉毛效果模式判断
     */
    public boolean isEyebrowMode() {
        return etMode == 3;
    }

    /**
     * 眼妆效果模式判断
     */
    public boolean isEyeMode() {
        return etMode == 4 || etMode == 5 || etMode == 6 ||
                etMode == 7 || etMode == 8 || etMode == 9;
    }

    /**
     * 美颜效果模式判断
     */
    public boolean isBeautyMode() {
        boolean inFirstGroup = etMode == 20 || etMode == 21 || etMode == 22 || etMode == 27;
        boolean inSecondGroup = etMode == 24 || etMode == 23 || etMode == 25 || etMode == 26;
        return inFirstGroup || inSecondGroup;
    }

    /**
     * 饰品效果模式判断
     */
    public boolean isAccessoryMode() {
        boolean inFirstGroup = etMode == 42 || etMode == 43;
        boolean inSecondGroup = etMode == 44 || etMode == 40 || etMode == 41;
        return inFirstGroup || inSecondGroup;
    }

    /**
     * 贴饰效果模式判断
     */
    public boolean isJewelMode() {
        boolean inFirstGroup = etMode == 30 || etMode == 31 || etMode == 32;
        boolean inSecondGroup = etMode == 34 || etMode == 33 || etMode == 35;
        return inFirstGroup || inSecondGroup;
    }

    /**
     * 获取照片坐标区域
     */
    public RectF getPhotoRect() {
        // Maps the photo's pixel bounds through the current photo matrix into view coordinates and
        // returns the shared photoRect field.
        int width = this.photo.getWidth();
        int height = this.photo.getHeight();
        Matrix matrix = this.getPhotoMatrix();
        photoRect.set(0, 0, width, height);
        matrix.mapRect(photoRect);
        return photoRect;
    }

    /**
     * 获取照片边界矩形
     */
    public Rect getBoundsRect() {
        Matrix matrix = this.getPhotoMatrix();
        RectF rectF = new RectF(new Rect(0, 0, this.photo.getWidth(), this.photo.getHeight()));
        matrix.mapRect(rectF);
        // Casts truncate toward zero, so a mapped edge at 10.7 becomes 10.
        return new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    /**
     * 设置编辑模式启用状态
     */
    public void setModeEnabled(boolean enabled) {
        // Only the lips, blusher, eyebrow and eye groups react; other modes just get the redraw.
        if (isLipMode()) {
            this.lipstick.setHandlesVisible(enabled);
        } else if (isBlusherMode()) {
            this.blusher.setEditing(enabled);
        } else if (isEyebrowMode()) {
            this.eyebrow.setHandlesVisible(enabled);
        } else if (isEyeMode()) {
            this.eyeslib.setControlsVisible(enabled);
        }

        invalidate();
    }

    /**
     * 设置编辑模式数值参数
     */
    public void setModeValue(int value) {
        // Routes the value to the eye, beauty, jewel or accessory module for the current mode;
        // lips, blusher and eyebrow modes ignore it.
        if (isEyeMode()) {
            this.eyeslib.onStrengthChanged(value);
        } else if (isBeautyMode()) {
            this.beauty.commitEdit(value);
        } else if (isJewelMode()) {
            this.jewel.showErrorToast(value);
        } else if (isAccessoryMode()) {
            this.accessory.showHint(value);
        }
    }

    /**
     * 应用效果数据
     */
    public void applyItem(MakeupEditor.Item item) {
        // Logs the item's index and asset path before routing it to the module of the current
        // mode.
        Log.showMsg("Item: " + item.index + ". File: " + item.assetPath);

        if (isLipMode()) {
            this.lipstick.applyOption(item);
        } else if (isBlusherMode()) {
            this.blusher.applyOption(item);
        } else if (isEyebrowMode()) {
            this.eyebrow.onItemSelected(item);
        } else if (isEyeMode()) {
            this.eyeslib.onEditEvent(item);
        } else if (isBeautyMode()) {
            this.beauty.onFilterChanged(item);
        } else if (isJewelMode()) {
            this.jewel.applyJewel(item);
        } else if (isAccessoryMode()) {
            this.accessory.setLayer(item);
        }
    }

    /**
     * 设置效果强度
     */
    public void setItemStrength(int type, int value) {
        // Value passes through AppUtil.clamp with bounds 1 and 99 before it reaches the beauty,
        // jewel or accessory module.
        int strength = AppUtil.clamp(value, 1, 99);
        if (isBeautyMode()) {
            this.beauty.setExtendPercent(type, strength);
        } else if (isJewelMode()) {
            this.jewel.setAlpha(type, strength);
        } else if (isAccessoryMode()) {
            this.accessory.setAlphaProgress(type, strength);
        }
    }

    /**
     * 设置编辑强度
     */
    public void setEditIntensity(int type, int value) {
        // Same bounds as setItemStrength, but this routes to the lips, blusher, eyebrow, eye and
        // beauty modules instead.
        int strength = AppUtil.clamp(value, 1, 99);

        if (isLipMode()) {
            this.lipstick.setStrength(type, strength);
        } else if (isBlusherMode()) {
            this.blusher.setOpacity(type, strength);
        } else if (isEyebrowMode()) {
            this.eyebrow.setOpacity(type, strength);
        } else if (isEyeMode()) {
            this.eyeslib.setOpacity(type, strength);
        } else if (isBeautyMode()) {
            this.beauty.applyProgress(type, strength);
        }
    }

    /**
     * 将照片矩阵同步到各妆效
     */
    public void applyAllMakeup() {
        // Fetched once so every module receives the same matrix instance for this update.
        final Matrix matrix = getPhotoMatrix();

        this.lipstick.applyMatrix(matrix);
        this.blusher.applyMatrix(matrix);
        this.eyebrow.applyMatrix(matrix);
        this.eyeslib.applyMatrix(matrix);
        // The accessory module is not given the matrix here; the beauty module gets it only while
        // a beauty mode is active.
        this.jewel.applyMatrix(matrix);

        if (isBeautyMode()) {
            this.beauty.updateMatrix(matrix);
        }

        if (this.overlay != null) {
            // The listener is notified on every matrix sync, which includes each pan or pinch
            // move.
            this.overlay.onDelete();
        }

        invalidate();
    }

    /**
     * 设置面部特征点
     */
    public void setFaceLandmarks(float[] data) {
        // Stores the points on this view and pushes the same array to five modules; accessory and
        // beauty are not given them.
        this.landmarks = data;
        this.lipstick.setLandmarks(data);
        this.blusher.setLandmarks(data);
        this.eyebrow.setLandmarks(data);
        this.eyeslib.setFacePoints(data);
        this.jewel.updateJewelPoints(data);
    }

    /**
     * 显示提示动画
     */
    public void showHint(float x, float y, int iconId) {
        try {
            hintView.setImageResource(iconId);

            // Positions the hint by its top-left margin at (x, y) from the parent's top; if
            // hintView is unset, the resulting exception is caught and printed.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            //设置位置
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins((int) x, (int) y, 0, 0);

            hintView.setLayoutParams(params);
            hintView.setVisibility(View.VISIBLE);
            // Restarts the fade each call so repeated hints replay it.
            hintView.startAnimation(hintAnim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏提示动画
     */
    public void hideHint() {
        try {
            // Clears the animation first so the view does not keep animating after being hidden.
            hintView.setAnimation(null);
            hintView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取滑块坐标
     */
    public Point getPointForMode(int index) {
        // Stays null when no mode is active.
        Point point = null;

        if (isLipMode()) {
            point = this.lipstick.getSliderPoint(index);
        } else if (isBlusherMode()) {
            point = this.blusher.getSliderValues(index);
        } else if (isEyebrowMode()) {
            point = this.eyebrow.getProgressPoint(index);
        } else if (isEyeMode()) {
            point = this.eyeslib.getLayerState(index);
        } else if (isBeautyMode()) {
            point = this.beauty.pointAt(index);
        } else if (isJewelMode()) {
            point = this.jewel.selectJewel(index);
        } else if (isAccessoryMode()) {
            point = this.accessory.selectType(index);
        }

        // Selecting an index can change what a module draws, so the view is redrawn before
        // returning.
        invalidate();

        return point;
    }

    /**
     * 设置编辑模式
     */
    public void setEditMode(int value) {
        // The mode must be stored first so the group checks below route to the new module.
        setEtMode(value);

        if (isLipMode()) {
            this.lipstick.beginEdit();
        } else if (isBlusherMode()) {
            this.blusher.beginEdit();
        } else if (isEyebrowMode()) {
            this.eyebrow.beginEdit();
        } else if (isEyeMode()) {
            // Eye and beauty modules receive the mode number itself, since one module serves
            // several modes.
            this.eyeslib.beginEdit(value);
        } else if (isBeautyMode()) {
            this.beauty.enterMode(value, -1);
        } else if (isJewelMode()) {
            this.jewel.deactivate();
        } else if (isAccessoryMode()) {
            this.accessory.reset();
        }

        invalidate();
    }

    /**
     * 提交/取消编辑
     */
    public void commitEdit(boolean flag) {
        try {
            if (isLipMode()) {
                this.lipstick.setApplied(flag);
            } else if (isBlusherMode()) {
                this.blusher.finishEdit(flag);
            } else if (isEyebrowMode()) {
                this.eyebrow.restoreState(flag);
            } else if (isEyeMode()) {
                this.eyeslib.finishEdit(flag);
            } else if (isBeautyMode()) {
                this.beauty.finish(flag);
            } else if (isJewelMode()) {
                this.jewel.finishEdit(flag);
            } else if (isAccessoryMode()) {
                this.accessory.finishEdit(flag);
            }

            // Leaves edit mode only when the module call succeeds; if it throws, the catch skips
            // this and etMode keeps its value.
            this.setEtMode(0);
            hideHint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getBrightness() {
        // Maps brightness from -128..127 back to 0..100: -0.5 gives (127.5 / 255) * 100 = 50.
        return (int) ((brightness + 128f) / 255f * 100);
    }

    public int getContrast() {
        return (int) ((contrast + 128f) / 255f * 100);
    }

    public int getSaturation() {
        // Saturation 0..2 maps to 0..100, so the neutral value 1 reads as 50.
        return (int) (saturation / 2f * 100);
    }

    public int getHueColor() {
        // Hue -180..180 maps to -100..100, unlike the other getters, which return 0..100.
        return (int) ((hueColor) / 180f * 100);
    }

    public void setBrightness(int val) {
        // Inverse of getBrightness: 0 gives -128, 50 gives -0.5, 100 gives 127. Each setter
        // rebuilds the whole filter.
        this.brightness = val / 100f * 255 - 128;
        applyColorFilter();
    }

    public void setContrast(int val) {
        this.contrast = val / 100f * 255 - 128;
        applyColorFilter();
    }

    public void setSaturation(int val) {
        // 50 gives 1.0, leaving saturation unchanged.
        this.saturation = val / 100f * 2;
        applyColorFilter();
    }

    public void setHueColor(int val) {
        // 50 gives 90 degrees.
        this.hueColor = val / 100f * 180;
        applyColorFilter();
    }

    /**
     * 创建色调矩阵
     */
    public ColorMatrix buildHueMatrix(float h) {
        ColorMatrix matrix = new ColorMatrix();

        // Degrees are limited to -180..180 and turned into radians; 90 gives pi/2, so cos is 0 and
        // sin is 1.
        float value = clampFloat(h, 180f) / 180f * (float) Math.PI;
        // Zero hue returns the identity matrix and skips the trig work.
        if (value == 0) return matrix;

        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        // With cos 1 and sin 0 each row reduces to the identity, e.g. row one is 0.213 + 0.787,
        // 0.715 - 0.715, 0.072 - 0.072, so the matrix rotates hue and leaves greys fixed.
        ColorMatrix hueMatrix = new ColorMatrix(new float[]
                {
                        0.213f + cosVal * 0.787f + sinVal * -0.213f, 0.715f + cosVal * -0.715f + sinVal * -0.715f, 0.072f + cosVal * -0.072f + sinVal * 0.928f, 0, 0,
                        0.213f + cosVal * -0.213f + sinVal * 0.143f, 0.715f + cosVal * 0.28500003f + sinVal * 0.140f, 0.072f + cosVal * -0.072f + sinVal * -0.283f, 0, 0,
                        0.213f + cosVal * -0.213f + sinVal * -0.787f, 0.715f + cosVal * -0.715f + sinVal * 0.715f, 0.072f + cosVal * 0.928f + sinVal * 0.072f, 0, 0,
                        0, 0, 0, 1, 0,
                        0, 0, 0, 0, 1
                });

        matrix.postConcat(hueMatrix);
        return matrix;
    }

    private float clampFloat(float value, float max) {
        float r = Math.max(-max, value);
        r = Math.min(max, r);
        return r;
    }

    /**
     * 获取色调颜色矩阵
     */
    public ColorMatrix getToneColor() {
        ColorMatrix matrix = new ColorMatrix();
        // Contrast scales channels about mid-grey: contrast 64 gives scale 1.5 and offset (-0.75 +
        // 0.5) * 255 = -63.75, so 127.5 maps to 127.5 * 1.5 - 63.75 = 127.5. Contrast -128 gives
        // scale 0, turning every pixel 127.5 grey.
        final float scale = contrast / 128f + 1;
        final float trans = (-.5f * scale + .5f) * 255;

        float[] toneData = new float[]
                {
                        scale, 0, 0, 0, trans,
                        0, scale, 0, 0, trans,
                        0, 0, scale, 0, trans,
                        0, 0, 0, 1, 0
                };

        matrix.set(toneData);

        //亮度调整
        ColorMatrix lightMatrix = new ColorMatrix();
        float[] luminData = new float[]
                {
                        1, 0, 0, 0, brightness,
                        0, 1, 0, 0, brightness,
                        0, 0, 1, 0, brightness,
                        0, 0, 0, 1, 0
                };
        lightMatrix.set(luminData);
        // postConcat applies the new matrix after the existing one, so the steps run in the order
        // contrast, brightness, saturation, hue.
        matrix.postConcat(lightMatrix);

        //饱和度调整
        ColorMatrix saturMatrix = new ColorMatrix();
        saturMatrix.setSaturation(saturation);
        matrix.postConcat(saturMatrix);

        //色调调整
        ColorMatrix hueMatrix = buildHueMatrix(hueColor);
        matrix.postConcat(hueMatrix);

        return matrix;
    }

    /**
     * 应用颜色滤镜
     */
    public void applyColorFilter() {
        // Clears the old filter before a rebuilt one replaces it, so values never stack.
        clearColorFilter();
        final ColorMatrix matrix = getToneColor();
        setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /**
     * 启动闪烁效果动画
     */
    public void startTwinkle(int count) {
        try {
            // Each call replaces any running twinkle with a new one sized to the photo's current
            // on-screen bounds.
            twinkleAnim = new TwinkleAnim(this.context);
            if (animBitmaps != null) twinkleAnim.setBitmaps(animBitmaps);
            final RectF rect = getPhotoRect();
            twinkleAnim.setup(count, rect);
            this.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置暂停绘制
     */
    public void setSkipDraw(boolean flag) {
        this.skipDraw = flag;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base photo is always drawn; skipDraw only suppresses the twinkle and makeup layers
        // on top.
        super.onDraw(canvas);

        try {
            if (skipDraw) return;

            if (twinkleAnim != null && !twinkleAnim.isFinished()) {
                twinkleAnim.draw(canvas);
                // Keeps requesting frames until the twinkle reports finished.
                invalidate();
            }

            // Later calls paint over earlier ones, so accessories sit above jewels, eyes, brows,
            // blusher and lips.
            this.lipstick.draw(canvas);
            this.blusher.draw(canvas);
            this.eyebrow.drawEyebrows(canvas);
            this.eyeslib.drawLayers(canvas);
            this.jewel.drawLayers(canvas);
            this.accessory.drawPhoto(canvas);

            if (this.isBeautyMode()) {
                // The beauty overlay appears only while a beauty mode is active.
                this.beauty.drawOverlay(canvas);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将妆效绘制到照片上
     */
    public void drawMaskToBitmap() {
        try {
            // Draws straight into the photo bitmap, which Canvas accepts only when the bitmap is
            // mutable; any exception is caught and printed.
            Canvas canvas = new Canvas(this.photo);
            // Each module uses a separate photo-space draw method here, distinct from the
            // screen-space methods called in onDraw.
            this.lipstick.drawPreview(canvas);
            this.blusher.drawTransformed(canvas);
            this.eyebrow.drawBrowOverlay(canvas);
            this.eyeslib.drawLayersInverted(canvas);
            this.jewel.drawLayersInPhotoSpace(canvas);
            this.accessory.drawScaled(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置妆容状态
     */
    public void resetLook() {
        try {
            look.reset();
            // Clears lips, blusher, eyebrows and eye layers but not jewels, accessories or beauty.
            clearAllMakeup();

            // The photo is read from native slot 0 and then handed back in slot 1.
            Helpers.nativeGetPhoto(this.photo, 0);
            Helpers.nativeSetPhoto(this.photo, 1);

            this.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步加载妆容
     */
    public void loadLookAsync(final int lookId, final String lookName) {
        Log.showMsg("Looks: " + lookName);

        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // onPreExecute runs on the UI thread, so the reset, native start call and loading
                // indicator all happen before the file is read.
                resetLook();

                NativeFunc.onStartEditor(15);
                AppUtil.showLoading(context);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Reads the look file by name from the makeup_looks folder and parses it as a
                    // single JSON object.
                    byte[] data = ResMgr.getDataPath(String.format("makeup_looks/%s.ym", lookName));
                    final String json = new String(data);
                    final JSONObject root = new JSONObject(json);

                    look.presetIndex = lookId;
                    look.presetName = root.optString("name");
                    look.type = root.optString("type");
                    // optInt yields 0 when a key is absent, so a look without beauty_level still
                    // passes this check and is filtered at level 0.
                    look.beautyLevel = root.optInt("beauty_level");
                    if (look.beautyLevel >= 0) {
                        TexHelper.applyFilterOnImage(TexHelper.getBeautyFilter(look.beautyLevel), photo);
                    }

                    look.filterName = root.optString("filter_name");
                    look.filterValue = root.optInt("filter_value");
                    if (!look.filterName.equals("none")) {
                        // Percent becomes filter strength: filter_value 80 gives alpha 0.8.
                        final float alpha = look.filterValue / 100f;
                        TexHelper.applyFilterOnImage(TexHelper.getTexFilter(look.filterName, alpha), photo);
                    }

                    //重新加载照片数据
                    Helpers.nativeSetPhoto(photo, 3);

                    look.lipsColor = root.optInt("lips_color");
                    look.lipsValue = root.optInt("lips_value");
                    // A lips colour of 0, including an absent key, leaves the lipstick untouched.
                    if (look.lipsColor > 0) {
                        final int color = look.lipsColor;
                        final int value = look.lipsValue;
                        lipstick.setColorAndOpacity(color, value);
                    }

                    look.teethWhiten = root.optInt("teeth_whiten");
                    if (look.teethWhiten > 0) {
                        lipstick.whitenTeeth(look.teethWhiten);
                    }

                    look.blusherTexel = root.optString("blusher_texel");
                    look.blusherTexid = root.optInt("blusher_texid");
                    look.blusherColor = root.optInt("blusher_color");
                    look.blusherValue = root.optInt("blusher_value");
                    if (!look.blusherTexel.equals("none")) {
                        // Each texture name is prefixed with its category folder before it reaches
                        // the module.
                        final String texel = "makeup_blusher/" + look.blusherTexel;
                        final int texid = look.blusherTexid;
                        final int color = look.blusherColor;
                        final int alpha = look.blusherValue;
                        blusher.applyPreset(texel, texid, color, alpha);
                    }

                    look.ebrowTexel = root.optString("ebrow_texel");
                    look.ebrowTexid = root.optInt("ebrow_texid");
                    look.ebrowColor = root.optInt("ebrow_color");
                    look.ebrowValue = root.optInt("ebrow_value");
                    look.ebrowClean = root.optInt("ebrow_clean");
                    if (!look.ebrowTexel.equals("none")) {
                        final String texel = "makeup_eyebrow/" + look.ebrowTexel;
                        final int texid = look.ebrowTexid;
                        final int color = look.ebrowColor;
                        final int alpha = look.ebrowValue;
                        final int clean = look.ebrowClean;
                        eyebrow.applyStyle(texel, texid, color, alpha, clean);
                    }

                    look.elashTexel = root.optString("elash_texel");
                    look.elashTexid = root.optInt("elash_texid");
                    look.elashColor = root.optInt("elash_color");
                    look.elashValue = root.optInt("elash_value");
                    if (!look.elashTexel.equals("none")) {
                        final String texel = "makeup_eyelash/" + look.elashTexel;
                        final int texid = look.elashTexid;
                        final int color = look.elashColor;
                        final int alpha = look.elashValue;
                        // The eye stages use modes 4 to 9, matching the isEyeMode group: 4 lashes,
                        // 5 liner, 6 lid, 7 shadow, 8 glitter, 9 eyeball.
                        eyeslib.setAutoLook(4, texel, texid, color, alpha);
                    }

                    look.elinerTexel = root.optString("eliner_texel");
                    look.elinerTexid = root.optInt("eliner_texid");
                    look.elinerColor = root.optInt("eliner_color");
                    look.elinerValue = root.optInt("eliner_value");
                    if (!look.elinerTexel.equals("none")) {
                        final String texel = "makeup_eyeliner/" + look.elinerTexel;
                        final int texid = look.elinerTexid;
                        final int color = look.elinerColor;
                        final int alpha = look.elinerValue;
                        eyeslib.setAutoLook(5, texel, texid, color, alpha);
                    }

                    look.elidTexel = root.optString("elid_texel");
                    look.elidTexid = root.optInt("elid_texid");
                    look.elidValue = root.optInt("elid_value");
                    if (!look.elidTexel.equals("none")) {
                        final String texel = "makeup_eyedlid/" + look.elidTexel;
                        final int texid = look.elidTexid;
                        final int alpha = look.elidValue;
                        // Eyelid and glitter entries have no colour key and pass -1 as the colour
                        // instead.
                        eyeslib.setAutoLook(6, texel, texid, -1, alpha);
                    }

                    look.eshadowTexel = root.optString("eshadow_texel");
                    look.eshadowTexid = root.optInt("eshadow_texid");
                    look.eshadowColor = root.optInt("eshadow_color");
                    look.eshadowValue = root.optInt("eshadow_value");
                    if (!look.eshadowTexel.equals("none")) {
                        final String texel = "makeup_eyeshad/" + look.eshadowTexel;
                        final int texid = look.eshadowTexid;
                        final int color = look.eshadowColor;
                        final int alpha = look.eshadowValue;
                        eyeslib.setAutoLook(7, texel, texid, color, alpha);
                    }

                    look.eglitterTexel = root.optString("eglitter_texel");
                    look.eglitterTexid = root.optInt("eglitter_texid");
                    look.eglitterValue = root.optInt("eglitter_value");
                    if (!look.eglitterTexel.equals("none")) {
                        final String texel = "makeup_eglitter/" + look.eglitterTexel;
                        final int texid = look.eglitterTexid;
                        final int alpha = look.eglitterValue;
                        eyeslib.setAutoLook(8, texel, texid, -1, alpha);
                    }

                    look.eballTexel = root.optString("eball_texel");
                    look.eballTexid = root.optInt("eball_texid");
                    look.eballColor = root.optInt("eball_color");
                    look.eballValue = root.optInt("eball_value");
                    if (!look.eballTexel.equals("none")) {
                        final String texel = "makeup_eyeball/" + look.eballTexel;
                        final int texid = look.eballTexid;
                        final int color = look.eballColor;
                        final int alpha = look.eballValue;
                        eyeslib.setAutoLook(9, texel, texid, color, alpha);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any read or parse failure ends the load with false; stages already applied
                    // before the failure stay applied.
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // Runs on the UI thread whether or not loading succeeded, so the indicator always
                // closes.
                AppUtil.hideLoading();
                NativeFunc.onEndEditor(1);

                //更新处理过的图片
                Helpers.nativeGetPhoto(photo, 1);

                if (overlay != null && result) {
                    // The listener hears the look name only after a successful load.
                    overlay.onLabelChanged(lookName);
                }
            }
        }.execute();
    }

    /**
     * 清除口红、腮红、眉毛和眼妆效果
     */
    public void clearAllMakeup() {
        try {
            this.lipstick.reset();
            this.blusher.reset();
            this.eyebrow.reset();
            this.eyeslib.resetLayers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleTouchEvent(MotionEvent e) {
        // The active module sees each event first; if it reports owning the touch (a selected
        // handle, edits, an active point and so on), pan and zoom are skipped for this event.
        if (isLipMode()) {
            this.lipstick.onTouchEvent(e);
            if (this.lipstick.isHandleSelected()) return;
        } else if (isBlusherMode()) {
            this.blusher.onTouchEvent(e);
            if (this.blusher.hasEdits()) return;
        } else if (isEyebrowMode()) {
            this.eyebrow.onTouch(e);
            if (this.eyebrow.hasActivePoint()) return;
        } else if (isEyeMode()) {
            this.eyeslib.onTouch(e);
            if (this.eyeslib.hasActiveSelection()) return;
        } else if (isBeautyMode()) {
            this.beauty.handleTouch(e);
            if (this.beauty.isInteracting()) return;
        } else if (isJewelMode()) {
            this.jewel.onTouchEvent(e);
            if (this.jewel.isBusy()) return;
        } else if (isAccessoryMode()) {
            this.accessory.onTouch(e);
            if (this.accessory.canScroll()) return;
        }

        try {
            switch (e.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    float x = e.getX();
                    float y = e.getY();

                    // Saves the start matrix and touch point; each move is measured from them, not
                    // from the previous move.
                    savedMatrix.set(this.supportMatrix);
                    downPoint.set(e.getX(), e.getY());

                    hideHint();
                    touchMode = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        float mx = e.getX() - downPoint.x;
                        float my = e.getY() - downPoint.y;

                        supportMatrix.set(savedMatrix);
                        // Offset is the total distance from the down point, so dragging 30 px
                        // right shifts the photo 30 px from where it began.
                        supportMatrix.postTranslate(mx, my);
                        setImageMatrix(getPhotoMatrix());

                        applyAllMakeup();
                    } else if (touchMode == 2) {
                        float newDist = AppUtil.spacing(e);
                        // Pinches closer than 10 px are ignored, which also avoids dividing by a
                        // near-zero distance.
                        if (newDist > 10f) {
                            supportMatrix.set(savedMatrix);
                            // Scale is relative to the distance at pointer-down: 200 px growing to
                            // 300 px gives 1.5, applied about the midpoint between the fingers.
                            float scale = (newDist / oldSpacing);
                            supportMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            setImageMatrix(getPhotoMatrix());

                            applyAllMakeup();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger at scale 1 or below recentres the photo and resyncs the
                    // modules; larger zooms keep their position.
                    if (this.getScale() <= 1f) {
                        //重置图片矩阵
                        centerImage(true, true);
                        applyAllMakeup();
                    }

                    touchMode = 0;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldSpacing = AppUtil.spacing(e);
                    // Pinch mode starts only when the fingers are more than 10 px apart; otherwise
                    // touchMode stays as it was.
                    if (oldSpacing > 10f) {
                        savedMatrix.set(this.supportMatrix);
                        AppUtil.midPoint(midPoint, e);
                        touchMode = 2;
                    }

                    oldRotation = AppUtil.rotation(e);
                    break;
            }

            this.invalidate();
            // The parent is redrawn too, so views drawn by the parent over this one stay in step
            // with the moved photo.
            if (this.getParent() != null) {
                ((ViewGroup) this.getParent()).invalidate();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
