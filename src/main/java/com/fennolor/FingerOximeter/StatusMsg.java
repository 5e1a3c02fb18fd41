/*
 * Process-wide flags that AnalyseData sets when parameter or wave frames arrive, plus the device
 * name from version frames; init clears them all.
 */
package com.fennolor.FingerOximeter;

public class StatusMsg {

    public static String rDeviceName = "";
    protected static boolean isEnablePARA = false;
    public static boolean isEnableWAVE = false;

    public static final int SPO2_MODE_ADULT = 0;//成人
    public static final int SPO2_MODE_NEONATE = 1;//新生儿
    public static final int SPO2_MODE_ANIMAL = 2;//宠物

    public static void init() {
        rDeviceName = "";
        isEnablePARA = false;
        isEnableWAVE = false;
    }

}
