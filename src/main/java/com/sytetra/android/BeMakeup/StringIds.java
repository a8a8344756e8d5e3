package com.sytetra.android.BeMakeup;

public abstract class StringIds {

    public static int string7f0f001f = 2131689503;
    public static int string7f0f0023 = 2131689507;
    public static int string7f0f0024 = 2131689508;
    public static int string7f0f0025 = 2131689509;
    public static int string7f0f0026 = 2131689510;
    public static int string7f0f0027 = 2131689511;
    public static int string7f0f002b = 2131689515;
    public static int string7f0f002c = 2131689516;
    public static int string7f0f002d = 2131689517;
    public static int string7f0f002e = 2131689518;
    public static int string7f0f002f = 2131689519;
    public static int string7f0f0060 = 2131689568;
    public static int string7f0f0061 = 2131689569;
    public static int string7f0f0069 = 2131689577;
    public static int string7f0f006a = 2131689578;
    public static int string7f0f006b = 2131689579;
    public static int string7f0f006d = 2131689581;
    public static int string7f0f006e = 2131689582;
    public static int string7f0f0070 = 2131689584;
    public static int string7f0f0081 = 2131689601;
    public static int string7f0f0089 = 2131689609;
    public static int string7f0f008a = 2131689610;
}
