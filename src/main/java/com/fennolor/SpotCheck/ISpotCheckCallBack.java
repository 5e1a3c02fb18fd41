/*
 * Defines the listener through which a SpotCheck session hands events back to the application.
 * SpotCheck passes one instance to both its byte reader and its analyser thread. Receive calls
 * OnConnectLose from its own reader thread, so implementations cannot assume they run on the
 * thread that started the session.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;

import java.util.List;

public interface ISpotCheckCallBack {
	/**
	 * Receive calls this once when its read loop throws, just before that reader thread ends.
	 */
	void OnConnectLose();
	void OnGetSpO2Wave(List<BaseDate.Wave> waveData);
	void OnGetSpO2Param(int nSpO2, int nPR,float fPI,boolean bProbe,int nMode);
	void OnGetSpO2Status(int status,int hwMajor,int hwMinor,int swMajor,int swMinor);
    void OnGetNIBPResult(boolean isPulse,int pr, int map, int sys, int dia,int grade,int errorCode); 
    void OnGetNIBPStatus(int NIBPModel,int hwMajor,int hwMinor,int swMajor,int swMinor);
    void OnGetNIBPRealTime(boolean bcuffPressStatus, int ptCuffPressure);                 
    void OnGetECGRealTime(BaseDate.ECGData wave,int nHR,boolean IsLeadOff,int max,int gain);  
    void OnGetNIBPAction(int bAction);
    void OnGetECGAction(boolean bAction);
    void OnGetECGResult(int result,int nHR);
    void OnGetTmp(boolean bTempStatus,boolean bProbeOn,float fValue,int probeStatus,int resultStatus);
    void OnGetTmpStatus(int status,int hwMajor,int hwMinor,int swMajor,int swMinor);
    void OnGetPowerOff();
    void OnGetGlu(float fGluValue,int status,int unit);
    void OnGetGluStatus(int status,int hwMajor,int hwMinor,int swMajor,int swMinor);
	void OnGetNIBPMode(int NIBPMode);

    void OnGetDeviceID(String ID);
    void OnGetDeviceVer(int hwMajor,int hwMinor,int swMajor, int swMinor,int status,int power);
	void OnGetECGVer(int hwMajor,int hwMinor,int swMajor,int swMinor);
	void onGetECGGain(int mFamilyGain, int mNoFamilyGain);
}
