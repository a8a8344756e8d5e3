/*
 * Holds named integer constants for other code to read by name; the class has no methods and keeps
 * no other state.
 */
package com.sytetra.android.BeMakeup;

/**
 * Being abstract, the class cannot be created with new, so its fields are reached through the
 * class name.
 */
public abstract class LayoutIds {

    /**
     * The fields are static but not final, so any code may reassign them at run time and every
     * later reader sees the new value; the values rise in numeric order down the list.
     */
    public static int activityMain = 2131492893;
    public static int dialogNotice = 2131492895;
    public static int dialogRate = 2131492896;
    public static int dialogPromo = 2131492897;
    public static int appOptions = 2131492898;
    public static int appMore = 2131492899;
    public static int activityInAppBrowser = 2131492900;
    public static int alertDialogLayout = 2131492904;
    public static int nativeAdView = 2131492906;
    public static int cameraMain = 2131492907;
    public static int activityGalleryPhotos = 2131492908;
    public static int dialogMessage = 2131492910;
    public static int dialogPhotoMenu = 2131492911;
    public static int itemGalleryPhoto = 2131492912;
    public static int activityImageViewer = 2131492916;
    public static int activityImageCrop = 2131492917;
    public static int mainLayout = 2131492918;

    public static int dialogLayout = 2131492930;
    public static int resultLayout = 2131492932;
    public static int shareAppLayout = 2131492933;
    public static int tipsLayout = 2131492934;
    public static int activityAbout = 2131492935;
}
