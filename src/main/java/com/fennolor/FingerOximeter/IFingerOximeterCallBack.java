/*
 * Callbacks fed by AnalyseData; sensor is true when the lead bit is 0, and pi and battery arrive
 * divided by 10.
 */
package com.fennolor.FingerOximeter;

import com.fennolor.base.BaseDate;

import java.util.List;

public interface IFingerOximeterCallBack {
    void OnGetDeviceVer(int ha, int hi, int sa, int si);

    void OnGetSpO2Param(int spo2, int pr, float pi, boolean sensor, int mode, float battery);

    void OnGetSpO2Wave(List<BaseDate.Wave> datalist);

    void OnConnectLose();
}
