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
	void OnGetSpO2Wave(List<BaseDate.Wave> mlsit);
	void OnGetSpO2Param(int sp, int pr,float perf,boolean searchstatus,int hwversion);
	void OnGetSpO2Status(int status,int power,int upgradeStatus,int MZStatus,int electricStatus);
    void OnGetNIBPResult(boolean isPulse,int sys, int dys, int ptMAP, int pr,int status,int upgradeStatus); 
    void OnGetNIBPStatus(int NIBPModel,int iMZStatus,int iPackStatus,int iUpgradeStatus,int iPower);
    void OnGetNIBPRealTime(boolean bcuffPressStatus, int ptCuffPressure);                 
    void OnGetECGRealTime(BaseDate.ECGData wave,int Size,boolean IsLeadOff,int heart,int leadStatus);  
    void OnGetNIBPAction(int bAction);
    void OnGetECGAction(boolean bAction);
    void OnGetECGResult(int error,int sErrorCode);
    void OnGetTmp(boolean bTempStatus,boolean temperatureType,float fValue,int upgradeStatus,int power);
    void OnGetTmpStatus(int UpgradeStatus,int Power,int TmpStatus,int TmpType,int TmpPowerOff);
    void OnGetPowerOff();
    void OnGetGlu(float fGluValue,int glucoseMeasureType,int powerStatus);
    void OnGetGluStatus(int UpgradeStatus,int Power,int GluStatus,int GluType,int GluPowerOff);
	void OnGetNIBPMode(int NIBPMode);

    void OnGetDeviceID(String ID);
    void OnGetDeviceVer(int ECG_CPU,int ECG_CPLD,int NIBP_PCB, int NIBP_system,int NIBP_secret,int NIBP_Machine_ID);
	void OnGetECGVer(int V_Main,int V_major,int V_minor,int characterValue);
	void onGetECGGain(int mFamilyGain, int mNoFamilyGain);
}
