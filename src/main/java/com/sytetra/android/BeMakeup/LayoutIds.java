package com.sytetra.android.BeMakeup;

public abstract class LayoutIds {

    public static int layout7f0c001d = 2131492893;
    public static int layout7f0c001f = 2131492895;
    public static int layout7f0c0020 = 2131492896;
    public static int layout7f0c0021 = 2131492897;
    public static int layout7f0c0022 = 2131492898;
    public static int layout7f0c0023 = 2131492899;
    public static int layout7f0c0024 = 2131492900;
    public static int layout7f0c0028 = 2131492904;
    public static int layout7f0c002a = 2131492906;
    public static int layout7f0c002b = 2131492907;
    public static int layout7f0c002c = 2131492908;
    public static int layout7f0c002e = 2131492910;
    public static int layout7f0c002f = 2131492911;
    public static int layout7f0c0030 = 2131492912;
    public static int layout7f0c0034 = 2131492916;
    public static int layout7f0c0035 = 2131492917;
    public static int layout7f0c0036 = 2131492918;

    public static int layout7f0c0042 = 2131492930;
    public static int layout7f0c0044 = 2131492932;
}
