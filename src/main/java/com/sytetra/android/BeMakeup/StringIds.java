/*
 * Holds named integer constants for other code to read by name, with no methods or instance state.
 */
package com.sytetra.android.BeMakeup;

/**
 * Being abstract, the class cannot be created with new; its fields are used statically.
 */
public abstract class StringIds {

    /**
     * These fields are static but not final, so an assignment anywhere changes the value every
     * later reader sees; the values rise in numeric order down the list.
     */
    public static int reminderMsg1 = 2131689503;
    public static int reminderMsg2 = 2131689507;
    public static int reminderMsg3 = 2131689508;
    public static int reminderMsg4 = 2131689509;
    public static int reminderMsg5 = 2131689510;
    public static int highResMessage = 2131689511;
    public static int keyAlphabet = 2131689515;
    public static int keyVariant1 = 2131689516;
    public static int keyVariant2 = 2131689517;
    public static int keyVariant3 = 2131689518;
    public static int appKeysFile = 2131689519;
    public static int appKeysSeed = 2131689568;
    public static int errorTitle = 2131689569;
    public static int faceDetectFailed = 2131689577;
    public static int savedMessage = 2131689578;
    public static int savedButtonText = 2131689579;
    public static int layerHint = 2131689581;
    public static int errorMessage = 2131689582;
    public static int string7f0f0070 = 2131689584;
    public static int string7f0f0081 = 2131689601;
    public static int string7f0f0089 = 2131689609;
    public static int string7f0f008a = 2131689610;
}
