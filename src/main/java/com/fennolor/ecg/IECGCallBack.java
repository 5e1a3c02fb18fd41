package com.fennolor.ecg;

import com.fennolor.base.BaseDate;

import java.util.Vector;

/**
 * Events of a PC-80B session. Receive calls OnConnectLose from its reader thread; AnalyseData
 * calls the others from its parser thread.
 */
public interface IECGCallBack {
    void OnConnectLose();

    void OnGetDeviceVer(int hw_major, int hw_minor, int sw_major, int sw_minor, int al_major, int al_minor);

    //电量 0..3
    void OnGetPower(int power);

    //datetime "yyyy-MM-dd HH:mm:ss" or null; transmission 0 continuous, 2 one measurement
    void OnGetRealTimeResult(String datetime, int transmission, int result, int averagerate);

    //status 0 receiving, 1 complete, 3 error; filelist holds the file's bytes (0..255)
    void OnGetFileTransmit(int status, Vector<Integer> filelist);

    //samples of the measuring phase, 12 bit around 2048
    void OnGetRealTimeMeasure(boolean bLeadoff, BaseDate.ECGData waveData, int transmission, int rate, int power, int gain);

    //samples of the preparation phase
    void OnGetRealTimePrepare(boolean bLeadoff, BaseDate.ECGData waveData, int gain);

    //status 0 real time, 1 file; smoothing_mode 0x80 on
    void OnGetRequest(String deviceId, String psw, int smoothing_mode, int status);

    //address: file bytes received when the device went silent (0 in real time)
    void OnReceiveTimeOut(int address);
}
