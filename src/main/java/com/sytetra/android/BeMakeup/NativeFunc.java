package com.sytetra.android.BeMakeup;

public class NativeFunc {
    public native static int init(int width, int height);
    public native static int facialDetect(float[] pargbImage, int detect);

    public native static void procBeautySkin(int thickness, int whitted, int alpha);
    public static native void procAutoRetouch(int cascadeIndex);
    public static native int procFaceSkin(int[] mask, byte[] ptView, int nWidth, int nHeight);
    public static native void procTeethWhiten(int[] mask, byte[] ptView, int nWidth);

    public native static int procImageEffect(int effect, int setting, byte[] rgbBuffer);

    public native static void pixelateFilter(int[] buffer, int width, int height, int block);
    public native static void warpFilter(int[] inputBuffer, int width, int height, int[] controlPoints, int[] offsetPoints, int style);
    public native static void blurFilter(int[] buffer, int width, int height, double strength);
    public native static void procMergeFilter(int viewRotAngle, int sticker);

    public static native int procImageHeal(int nX, int nY, int params, int hue, int size, int nWidth, byte[] rgbImage);
    public static native void procHealColor(int[] rgbDiff, int imgWidth, int imgHeight, int orgColor, int srcColor, int diffColor, int deep);
    public static native void procHealBrow(int[] rgbDiff, int nWidth, int nHeight, int browColor, int nAlpha);
    public static native int procImageSlim(int nWidth, int nHeight, int density, int nSize, int nStrength);

    public native static int exit();
    public static native void getRowPixels(int row, int nRowOffset, int[] pixels);
    public static native void setRowPixels(int row, int nRowOffset, int[] pixels);

    public static native void setCacheFolder(String folder);
    public static native void onStartEditor(int nStates);
    public static native void onEndEditor(int nStates);
}
