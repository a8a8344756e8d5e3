/*
 * Declares static native methods implemented in native code through JNI; the class keeps no state,
 * and each method only passes sizes, settings, a string and caller-owned int, byte or float arrays
 * across. Any call throws UnsatisfiedLinkError unless a library defining that method has been
 * loaded.
 */
package com.sytetra.android.BeMakeup;

public class NativeFunc {
    public native static int init(int width, int height);
    /**
     * landmarks is a caller-owned array, and its length is passed separately rather than read from
     * it.
     */
    public native static int facialDetect(float[] landmarks, int length);

    public native static void procBeautySkin(int unused, int style, int strength);
    public static native void procAutoRetouch(int step);
    public static native int procFaceSkin(int[] mask, byte[] ptView, int nWidth, int nHeight);
    public static native void procTeethWhiten(int[] rect, byte[] mask, int level);

    public native static int procImageEffect(int effect, int setting, byte[] rgbBuffer);

    public native static void pixelateFilter(int[] buffer, int width, int height, int block);
    public native static void warpFilter(int[] inputBuffer, int width, int height, int[] controlPoints, int[] offsetPoints, int style);
    public native static void blurFilter(int[] buffer, int width, int height, double strength);
    public native static void procMergeFilter(int style, int alpha);

    public static native int procImageHeal(int nX, int nY, int left, int top, int size, int nWidth, byte[] mask);
    public static native void procHealColor(int[] pixels, int imgWidth, int imgHeight, int left, int top, int width, int height);
    public static native void procHealBrow(int[] rgbDiff, int nWidth, int nHeight, int browColor, int nAlpha);
    public static native int procImageSlim(int x1, int y1, int x2, int y2, int style);

    public native static int exit();
    /**
     * Both row accessors take a caller-supplied int array for one row, addressed by a layer and a
     * row index y.
     */
    public static native void getRowPixels(int layer, int y, int[] pixels);
    public static native void setRowPixels(int layer, int y, int[] pixels);

    public static native void setCacheFolder(String folder);
    public static native void onStartEditor(int mode);
    public static native void onEndEditor(int commit);
}
