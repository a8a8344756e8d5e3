/*
 * Holds static colour palettes for each makeup category, a chroma-based skin-tone test, and
 * helpers that move bitmap pixels to and from NativeFunc layers. Two scratch bitmaps are cached
 * statically and handed out again on later calls, so each caller gets the same shared object.
 * drawViewer uses the viewer bitmap to draw a round magnifier of the photo under a touch point.
 * nativeInitPhoto calls NativeFunc.init with the bitmap's size and fills layer 0, while
 * nativeSetPhoto and nativeGetPhoto copy whole rows into or out of a given layer without calling
 * init.
 */
package com.sytetra.android.BeMakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sytetra.android.BeMakeup.libapi.AppUtil;

public class Helpers {

    /**
     * Each palette entry is a #RRGGBB string.
     */
    public static final String[] lipColors = new String[]{"#000000",
            "#FC1919", "#E6002B", "#E11B58", "#FF7E3D",
            "#FF4C4D", "#FF3C20", "#A11817", "#c30006",

            "#BF2266",


            "#701131", "#81354F", "#7E4855",
            "#843A15", "#E54834", "#e56234",

            "#F54750", "#F0426E", "#EA488B",
            "#F042AC", "#D86B7E", "#EE6869",
            "#E59034", "#D48563", "#DF7862",
            "#EF9985",
            "#EFC8A3",
            "#ED8FB4", "#CC42F0", "#5E64DE",
            "#5EAEDE", "#5EDE82", "#305a38",
            "#21283e"
    };

    public static final String[] blushColors = new String[]{
            "#E3313F", "#ED6631", "#FE3B5D", "#F04F71", "#CB7365",
            "#F78469", "#FF7980", "#FE899C", "#EE7DAB", "#FFA3BC",
            "#FFBFBD"};
    public static final String[] hairColors = new String[]{
            "#000000",
            "#170F0C", "#353535", "#515151", "#838383",
            "#4F3421",
            "#8A4E34", "#B45C2A", "#441F1F", "#551819", "#6D0002",
            "#AB6900", "#944201", "#EC8B0E", "#464505", "#2C0C3E",
            "#522654", "#AD8854", "#BF874C", "#8D6A48", "#DC6AC3"};

    public static final String[] eyeColors = new String[]{
            "#000000",
            "#170F0C", "#353535", "#515151",
            "#4F3421",
            "#262626",

            "#3A1F24",
            "#4D312E",
            "#031D80",
            "#4E62DD",
            "#283C57",
            "#4B1757",
            "#7B0D17",
            "#d3ba00",
            "#f14d4c",
            "#c62a00"
    };
    public static final String[] browColors = new String[]{
            "#111312",
            "#382929","#493A37","#616161",
            "#745225", "#9B755F", "#9A7F79",

            "#592970",
            "#8B17D9",
            "#AC91AB",
            "#3D56DB",
            "#376247",
            "#257470",
            "#FFFF00",

            "#7B0D17",
            "#d3ba00",
            "#f14d4c",
            "#c62a00"
    };

    public static final String[] eyeshadowColors = new String[]{"#000000",
            "#51282f",
            "#830e2e",
            "#b82c95",
            "#c64935",
            "#782d1a",
            "#7bb8a5",
            "#a6a99e",
            "#8a7385",
            "#6a679d",
            "#E0B49D",
            "#AE846F",
            "#71544e",
            "#9C816A",
            "#dfa3a1",
            "#7768a1",
            "#5b2b65",
            "#d7b0a6",
            "#59afb2",
            "#699ed0",
            "#0c6982",
            "#4b5c64",
            "#9d5150",
            "#c16aaf"
    };
    public static final String[] eyelinerColors = new String[]{
            "#1A1A1A", "#00C6FF", "#79A816",
            "#BDA315", "#7D3918", "#9690af", "#765d48",
            "#e90b42",
            "#8b2b9a",
            "#1ca56f",
            "#003d93",
            "#00a1be"
    };
    public static final String[] foundationColors = new String[]{
            "#FEF3E2", "#FEEBDA", "#faeeb8",
            "#fcdff6", "#f5cdcc",
            "#F0D3BF", "#F5C5AF", "#FFD1A8",
            "#eac599", "#E0BBA6", "#EAAD91",
            "#CC9480", "#D89D75", "#E7B17E",
            "#FFA87D", "#E5AB73", "#CF936F",
            "#A5766D", "#B37632", "#CD825A",
            "#A25D44", "#6D301B"
    };
    public static final String[] powderColors = new String[]{
            "#fff3f6", "#fbcfcc",
            "#ecc19e", "#dec4b6", "#d0a59b",
            "#e1a771", "#ee8981",
            "#db9c82", "#985d33", "#bb764f",
            "#83574a", "#643116", "#5f3c28",
            "#3c1906"
    };


    /**
     * Single shared scratch bitmaps; later calls may recycle or overwrite what earlier callers
     * got.
     */
    private static Bitmap maskBitmap;
    private static Bitmap viewerBitmap;

    /**
     * Example: (224,172,140) gives Cb ≈ 106.3 and Cr ≈ 153.1, both inside their ranges, so it
     * returns true. Pure white gives Cb = 128, which fails Cb < 127, so it returns false.
     */
    public static boolean isSkinColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Cb and Cr chroma components (YCbCr) checked against skin-tone ranges
        double cb = (red * -0.148) - (green * 0.291) + (blue * 0.439) + 128;
        double cr = (red * 0.439) - (green * 0.368) - (blue * 0.071) + 128;
        return (cb > 77 && cb < 127 && cr > 133 && cr < 173);
    }

    /**
     * Replaces the bitmap whenever either dimension differs and recycles the old one, so a bitmap
     * from an earlier call must not be used after a call with a new size. ALPHA_8 stores one byte
     * per pixel.
     */
    public static Bitmap getBitmapMask(int maxWidth, int maxHeight) {
        if (maskBitmap != null) {
            if (maskBitmap.getWidth() != maxWidth || maskBitmap.getHeight() != maxHeight) {
                maskBitmap.recycle();
                maskBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ALPHA_8);
            }
        } else {
            maskBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ALPHA_8);
        }

        return maskBitmap;
    }

    /**
     * Unlike the mask, this one only grows: a larger cached bitmap is kept as is, so the result
     * may be bigger than requested.
     */
    public static Bitmap getBitmapViewer(int maxWidth, int maxHeight) {
        if (viewerBitmap != null) {
            if (viewerBitmap.getWidth() < maxWidth || viewerBitmap.getHeight() < maxHeight) {
                viewerBitmap.recycle();
                viewerBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            }
        } else {
            viewerBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        }
        return viewerBitmap;
    }

    public static void drawViewer(MatrixImageView makeupView, Canvas canvas, float cx, float cy) {
        try {
            Matrix photoToView = makeupView.getPhotoMatrix();
            Matrix viewToPhoto = new Matrix();
            // The inverse matrix maps view coordinates back to photo pixel coordinates, which is
            // where the touch point is needed.
            photoToView.invert(viewToPhoto);
            float[] touch = new float[]{cx, cy};
            viewToPhoto.mapPoints(touch);
            int avatarSize = AppUtil.dp2Px(100.0f);
            Bitmap bmp = getBitmapViewer(avatarSize, avatarSize);
            Canvas newCanvas = new Canvas(bmp);
            // The bitmap is reused across calls, so it is cleared to transparent first.
            bmp.eraseColor(0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            RectF rect = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
            // The filled oval sets the alpha mask; SRC_IN then keeps the photo only inside it,
            // giving a circular crop.
            newCanvas.drawOval(rect, paint);

            // Converts the half-size in view pixels into photo pixels. Example: with avatarSize
            // 300 and the photo shown at half scale, the inverse scale is 2, so R = 300 and a
            // 600-pixel photo square is drawn into the 300-pixel bitmap.
            int R = (int) viewToPhoto.mapRadius(avatarSize / 2);
            int X = (int) touch[0];
            int Y = (int) touch[1];
            Rect src = new Rect(X - R, Y - R, X + R, Y + R);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            newCanvas.drawBitmap(makeupView.photo, src, rect, paint);
            paint.setXfermode(null);

            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4.0f);
            // Insetting by half the 4 px stroke keeps the whole outline inside the bitmap.
            rect.inset(2.0f, 2.0f);
            newCanvas.drawOval(rect, paint);
            // The small centre circle marks the exact touched point.
            newCanvas.drawCircle(((float) avatarSize) / 2.0f, ((float) avatarSize) / 2.0f, 2.0f, paint);

            // The top-left is placed at (cx − avatarSize, cy − avatarSize), so the magnifier sits
            // up and to the left of the finger.
            canvas.drawBitmap(bmp, cx - ((float) avatarSize), cy - ((float) avatarSize), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One row buffer of width ints is reused for every row after NativeFunc.init is given the
     * bitmap's size; errors are only printed.
     */
    public static void nativeInitPhoto(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            NativeFunc.init(width, height);
            int[] rowPixels = new int[width];
            for (int y = 0; y < height; y++) {
                // Reads exactly one row (height 1) with stride equal to the width, so it fills the
                // buffer from index 0.
                bitmap.getPixels(rowPixels, 0, width, 0, y, width, 1);
                NativeFunc.setRowPixels(0, y, rowPixels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same row-by-row copy as nativeInitPhoto, but into the given layer and without calling
     * NativeFunc.init.
     */
    public static void nativeSetPhoto(Bitmap bitmap, int layerId) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] rowPixels = new int[width];
            for (int y = 0; y < height; y++) {
                bitmap.getPixels(rowPixels, 0, width, 0, y, width, 1);
                NativeFunc.setRowPixels(layerId, y, rowPixels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reverse copy, from a native layer into the bitmap; setPixels throws on an immutable
     * bitmap, and that exception is caught and only printed.
     */
    public static void nativeGetPhoto(Bitmap bitmap, int layerId) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] rowPixels = new int[width];
            for (int y = 0; y < height; y++) {
                NativeFunc.getRowPixels(layerId, y, rowPixels);
                bitmap.setPixels(rowPixels, 0, width, 0, y, width, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
