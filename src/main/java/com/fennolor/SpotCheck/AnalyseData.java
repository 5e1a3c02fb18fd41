/*
 * Runs on its own thread, taking complete frames off the front of the shared Receive.originalData
 * list and turning each one into a call on an ISpotCheckCallBack, with some frames also updating
 * StatusMsg fields. run polls the list under this object's monitor and calls analyse whenever it
 * holds bytes. analyse reads each frame as two leading bytes, a token, a length, a type byte, a
 * payload whose size depends on the token, and one trailing byte. Branches decode the bytes for
 * blood oxygen, blood pressure, temperature, ECG, blood glucose and device queries. getGrade maps
 * a finished systolic/diastolic pair to a grade through RankTable.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BYTEO;
import com.fennolor.base.BaseDate;
import com.fennolor.base.BaseThread;
import com.fennolor.base.Ianalyse;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AnalyseData extends BaseThread implements Ianalyse {
	/**
	 * Set once by the constructor; every decoded result leaves this class through it.
	 */
	private ISpotCheckCallBack callBack;

	private static final byte TOKEN_QUERY = (byte) 0xff; //查询
	private static final byte TOKEN_SHUTDOWN = (byte) 0xd0; //关机
	
	private static final byte TOKEN_SPO2_PARA = 0x53; //SPO2参数信息
	private static final byte TOKEN_SPO2_WAVE = 0x52; //SPO2波形信息
	
	private static final byte TOKEN_PB_MEASURE = 0x40; //血压测量
	private static final byte TOKEN_PB_MEASURE_VALUE = 0x42; //血压实时值
	private static final byte TOKEN_PB_VALUE = 0x43; //血压最终值
	
	private static final byte TOKEN_TEMP_START = 0x70; //体温开始测量
	private static final byte TOKEN_TEMP_OVER = 0x72; //体温结束测量
	
	private static final byte TOKEN_ECG_MEASURE = 0x30; //心电开始、结束测量
	private static final byte TOKEN_ECG_QUERY = 0x31; //心电查询
	private static final byte TOKEN_ECG_DATA = 0x32; //心电数据
	private static final byte TOKEN_ECG_OVER = 0x33; //心电结果
	private static final byte TOKEN_ECG_GAIN = 0x34; //心电增益
	
	private static final byte TOKEN_GLU = 0x73; //血糖测量
	
	/**
	 * Time of the last frame with token 0x30 to 0x33, which ECGLead compares against.
	 */
	private long ecgTime1 = System.currentTimeMillis(); //掉电检测心电模块时间标志
	
	public AnalyseData(ISpotCheckCallBack myCallBack){
		this.callBack = myCallBack;
	}
	
	@Override
	public void run() {
		super.run();
		try {
			while (true) {
				// 如果收到停止指令,则停止这个服务
				if (stop == true)
					break;
				
				synchronized (this) {
					if (pause == true) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					if (Receive.originalData.size() > 0) {
						analyse();
					} else {
						Thread.sleep(50);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A token from 0x30 through 0x33 refreshes the timestamp. Any other token that comes more than
	 * 1500 ms after the last refresh sets the ECG device status to 2; the gain token 0x34 falls
	 * outside the range and does not refresh it.
	 */
	private void ECGLead(int token) {
		if (token >= TOKEN_ECG_MEASURE && token <= TOKEN_ECG_OVER) {
			ecgTime1 = System.currentTimeMillis();
		} else {
			if (System.currentTimeMillis() - ecgTime1 > 1500)
				StatusMsg.ECG_DEVICE_STATUS = 2; //超时未收到心电数据，视为未连接
		}
	}
	
	@Override
	public void analyse() throws Exception{
		int cnt = Verifier.checkIntactCnt(Receive.originalData);
		for (int i = 0; i < cnt; i++) {
			try {
				// Drops the two leading bytes before the token.
				Receive.originalData.remove(0);
				Receive.originalData.remove(0);
				// byteValue is signed, so tokens above 0x7F are matched as negative numbers, as in
				// cases -31 and -30.
				int token = Receive.originalData.remove(0).byteValue();
				// Read as a signed byte like the token. The default branch and the device ID
				// branch show the payload as len - 2 bytes.
				int len = Receive.originalData.remove(0).byteValue();
				int type = Receive.originalData.remove(0).byteValue();
				
				ECGLead(token);
				
				switch (token) {
				case TOKEN_SHUTDOWN:
					//关机命令
					callBack.OnGetPowerOff();
		        	break;
				// Status frame: two ignored bytes, a status byte, then two version bytes. The
				// callback receives the second byte's digits before the first's.
				case -31:
					{
					//血糖模块状态
					int gluTimerState;
					Receive.originalData.remove(0);
					Receive.originalData.remove(0);
					gluTimerState = Receive.originalData.remove(0).byteValue() & 0xFF;
					
					int first = Receive.originalData.remove(0).byteValue() & 0xFF;
					int second = Receive.originalData.remove(0).byteValue() & 0xFF;
					
					// Each byte holds two BCD digits, major and minor: 0x12 gives 1 and 2.
					String SV=String.format("%02x", first);
					String HV=String.format("%02x", second);
					
					callBack.OnGetGluStatus(gluTimerState, 
							Integer.valueOf(HV.substring(0, HV.length() / 2)),
							Integer.valueOf(HV.substring(HV.length() / 2, HV.length())),
							Integer.valueOf(SV.substring(0, SV.length() / 2)),
							Integer.valueOf(SV.substring(SV.length() / 2, SV.length()))
							);
					}
					break;
				case -30:
					// Only accepted when len is 5 and type is 1; any other frame with this token
					// consumes no payload here.
					if (len == 5 && type == 1) {
						int first = Receive.originalData.remove(0).byteValue() & 0xFF;
						
						// Bits 5-4 hold the timer state (0 result, 1 timing, 2 time up), and bit 0
						// holds the unit.
						int glu_timerState = (first & 0x30) >>> 4;
						int glu_scale = first & 0x01;
						
						first = Receive.originalData.remove(0).byteValue() & 0xFF;
						
						int second = Receive.originalData.remove(0).byteValue() & 0xFF;
						if (glu_timerState == 0) {
							float bsValue; 
							
							if (glu_scale == 0) { //mmol/L
								// Reads the byte's hex digits as decimal digits. For example, 0x01
								// and 0x56 give 1 and 56, so (100 + 56) / 10 = 15.6. A hex digit
								// a-f makes Integer.valueOf throw, which ends this pass.
								first = Integer.valueOf(Integer.toHexString(first));
								second = Integer.valueOf(Integer.toHexString(second));
								bsValue = ((first * 100) + second) / 10f;
								if (bsValue >= 1.7 && bsValue <= 27.8) { //测量范围：1.7-27.8mmol/L
									callBack.OnGetGlu(bsValue, 0, glu_scale);
								} else {
									callBack.OnGetGlu(0, 3, glu_scale); //离标
								}
							} else if (glu_scale == 1) { //mg/dL
								// Plain 16-bit big-endian value, for example 0x01 and 0x2C give
								// 300.
								bsValue = (first << 8) + second;
								callBack.OnGetGlu(bsValue, 0, glu_scale);
							}
						} else if (glu_timerState == 1) {
							callBack.OnGetGlu(0, 1, glu_scale); //计时中
						} else if (glu_timerState == 2) {
							callBack.OnGetGlu(0, 2, glu_scale); //到时间
						}
					}
					break;
				case TOKEN_QUERY:
					switch (type) {
						case 1:
							{
							//设备ID
							byte[] name = new byte[len - 2];
							// The ID is the whole payload, len - 2 bytes, decoded with the
							// platform default charset.
							for (int j = 0; j < len - 2; j++) {
								name[j] = Receive.originalData.remove(0).byteValue();
							}
							callBack.OnGetDeviceID(new String(name));
							}
							break;
						case 2:
							{
							//软硬件版本及状态
							int first = Receive.originalData.remove(0).byteValue();
							// The first byte carries the software version and the second the
							// hardware version, each split into high and low nibbles.
							int SA = BYTEO.getH4((byte)first);
							int SI = BYTEO.getL4((byte)first);
							int second = Receive.originalData.remove(0).byteValue();
							int HA = BYTEO.getH4((byte)second);
							int HI = BYTEO.getL4((byte)second);
							int Status = Receive.originalData.remove(0).byteValue() & 0xFF;
							callBack.OnGetDeviceVer(HA, HI, SA, SI, Status, 0);
							}
							break;
						case 3:
							// This query carries no payload and is answered by sending the date
							// and time back.
							SpotSendCMDThread.SendDateAndTime();
							break;
						default:
							break;
					}
					break;
				case TOKEN_ECG_MEASURE:
					if (type == 1) { //接收到开始测量心电波
						// Starting a measurement clears the stored wave before the state changes
						// and the UI is told.
						StatusMsg.cleanECGWAVE();
						StatusMsg.ECG_MEAUSESTATE = 8193;
						callBack.OnGetECGAction(true);
					} else if (type == 2) { //接收到结束测量指令
						StatusMsg.ECG_MEAUSESTATE = 8198;
						callBack.OnGetECGAction(false); 
					}
					break;
				case TOKEN_ECG_QUERY:
					if (type == 1) {
						// len 4 carries two version bytes; len 5 carries a state byte plus two
						// version bytes.
						if (len == 4) { //查询软件、硬件版本号
							//软件版本
							int ECG_version = Receive.originalData.remove(0).byteValue();
							int SA = BYTEO.getH4((byte)ECG_version); //整数位
							int SI = BYTEO.getL4((byte)ECG_version); //小数位
	                        
							//硬件版本
							int ECG_Hversion = Receive.originalData.remove(0).byteValue();
							int HA = BYTEO.getH4((byte)ECG_Hversion); //整数位
							int HI = BYTEO.getL4((byte)ECG_Hversion); //小数位
							
							callBack.OnGetECGVer(HA, HI, SA, SI);
							
						} else if (len == 5) { //查询状态
							int tmp = Receive.originalData.remove(0).byteValue() & 0xff;
							if (tmp == 0) {
								StatusMsg.ECG_MEAUSESTATE = 8198;
							} else if (tmp == 1) {
								StatusMsg.ECG_MEAUSESTATE = 8193;
							} else if (tmp == 255) {
								StatusMsg.ECG_DEVICE_STATUS = 2;
							}
							
							int ECG_version = Receive.originalData.remove(0).byteValue();
							int ECG_sub_version = Receive.originalData.remove(0).byteValue();
							// A one-digit hex string is padded to two digits so that both
							// substrings exist, for example 0x5 becomes "05", giving 0 and 5.
							String a = Integer.toHexString(ECG_version);
							String b = Integer.toHexString(ECG_sub_version);
							a = (a.length() == 1) ? ('0' + a) : a;
							b = (b.length() == 1) ? ('0' + b) : b;
							
							int AA = Integer.valueOf(a.substring(0, 1));
							int AI = Integer.valueOf(a.substring(1, 2));
							              
							int BA = Integer.valueOf(b.substring(0, 1));
							int BI = Integer.valueOf(b.substring(1, 2));
							
							callBack.OnGetECGVer(AA, AI, BA, BI);
						}
					} else if (type == 2) { //心电探头状态
						int tmp = Receive.originalData.remove(0).byteValue() & 0xff;
						// Bit 7 is the reverse flag, which restarts the measurement just as a
						// start command does; bit 6 is the ready flag, which sets device status 1
						// when ready and 2 when not.
						int ReverseContactFlag = (tmp & 0x80) >>> 7; //0无反接状态，1为反接状态
						if (ReverseContactFlag == 0) { //无反接状态
							StatusMsg.ECG_MEAUSESTATE = 8198;
						} else if (ReverseContactFlag == 1) { //反接状态
							//重新测量
							StatusMsg.cleanECGWAVE();
							StatusMsg.ECG_MEAUSESTATE = 8193;
							callBack.OnGetECGAction(true);
						}
						
						int isReadyFlag = (tmp & 0x40) >>> 6; //0未准备好,1准备好
						if (isReadyFlag == 0) {
							StatusMsg.ECG_DEVICE_STATUS = 2;
						} else if (isReadyFlag == 1) {
							StatusMsg.ECG_DEVICE_STATUS = 1;
						}
					}
					break;
				case TOKEN_ECG_DATA: //接收到心电波
					{
						StatusMsg.ECG_MEAUSESTATE = 8194;
						int nHR; //心率
						int Gain = 0; //增益
							
						BaseDate.ECGData ecgdata = new BaseDate.ECGData();
						
						//包序号
						ecgdata.frameNum = Receive.originalData.remove(0).byteValue() & 0xFF;
						// 求出最大值
						int max = 0;
						for (int j = 0; j < (len - 5) / 2; j++) {
							//波形数据
							BaseDate.Wave wdata = new BaseDate.Wave();
							int ecgData1 = Receive.originalData.remove(0).byteValue() & 0xFF;
							int ecgData2 = Receive.originalData.remove(0).byteValue() & 0xFF;
							// With bit 7 clear the sample is the second byte alone (range 255).
							// With bit 7 set it is 12 bits from the low nibble and the second
							// byte, for example 0x83 and 0x10 give 0x310 = 784 (range 4095). max
							// takes the range of the last sample read and stays 0 when there are
							// no samples.
							if ((ecgData1 & 0x80) == 0) { //1位数据表示
								wdata.flag = (ecgData1 & 0x40) >>> 6;
								wdata.data = ecgData2;
								max = 255;
							} else if ((ecgData1 & 0x80) == 0x80) { //2位数据表示
								wdata.flag = (ecgData1 & 0x40) >>> 6;
								wdata.data = ((ecgData1 & 0xF) << 8) + ecgData2;
								max = 4095;
							}
							ecgdata.data.add(wdata);
						}
						//心率
						nHR = Receive.originalData.remove(0).byteValue() & 0xFF;
						
						// Only bit 7 of the last payload byte is used; the callback receives true
						// when it is clear. Gain is always passed as 0 here.
						int second = (Receive.originalData.remove(0).byteValue() & 0x80) >>> 7; //通信丢包标志
						callBack.OnGetECGRealTime(ecgdata, nHR, second == 0, max, Gain);
					}
					break;
				case TOKEN_ECG_OVER://心电结果
					{
					StatusMsg.ECG_MEAUSESTATE = 8198;
					int first = Receive.originalData.remove(0).byteValue() & 0xFF;
					// The middle payload byte is skipped; only the first and third bytes are
					// reported.
					Receive.originalData.remove(0);
					int second = Receive.originalData.remove(0).byteValue() & 0xFF;
					callBack.OnGetECGResult(first, second);
					}
					break;
				case TOKEN_ECG_GAIN: //心电增益
					{
					int first = Receive.originalData.remove(0).byteValue() & 0xff;
					int second = Receive.originalData.remove(0).byteValue() & 0xff;
					// The first two bytes form a big-endian 16-bit value and the third is passed
					// alone.
					first = (first << 8) + second;
					second = Receive.originalData.remove(0).byteValue() & 0xff;
					
					callBack.onGetECGGain(first, second);
					}
					break;
				case TOKEN_PB_MEASURE: //血压测量指令
					// len 2 means the type byte itself is the action and there is no payload; len
					// 3 adds one pump-mode byte.
					if(len ==2)
					     callBack.OnGetNIBPAction(type); //0x00 停止测量, 0x01 开始测量 
					else if (len == 3)  //气泵状态
						callBack.OnGetNIBPMode(Receive.originalData.remove(0).byteValue() & 0xff);
					break;
				// Same five-byte layout as the other module-status frames, with the second version
				// byte's digits passed first.
				case 0x41: //血压模块状态
					{
					int BPMODE;
					Receive.originalData.remove(0);
					Receive.originalData.remove(0);
					BPMODE = Receive.originalData.remove(0).byteValue() & 0xff;//00,01,10,11
					int first = Receive.originalData.remove(0).byteValue() & 0xff;
					int second = Receive.originalData.remove(0).byteValue() & 0xff;
					String SV = String.format("%02x", first);
					String HV = String.format("%02x", second);
					callBack.OnGetNIBPStatus(BPMODE, 
											Integer.valueOf(HV.substring(0, HV.length() / 2)),
											Integer.valueOf(HV.substring(HV.length() / 2, HV.length())),
											Integer.valueOf(SV.substring(0, SV.length() / 2)),
											Integer.valueOf(SV.substring(SV.length() / 2, SV.length()))
											);					
					}
					break;
				case TOKEN_PB_MEASURE_VALUE:
					{					
					//血压实时值
					int first = Receive.originalData.remove(0).byteValue() & 0xff;
					int second = Receive.originalData.remove(0).byteValue() & 0xff;
					
					// Cuff pressure is 12 bits from the low nibble of the first byte plus the
					// second byte, and bit 4 becomes the boolean flag. For example, 0x11 and 0x2C
					// give 300 with the flag set.
					int cuffPressure = (first & 0x0F) << 8;
					cuffPressure = cuffPressure + second;
					
					int BC = (first >>> 4) & 0x1;
					callBack.OnGetNIBPRealTime(BC == 1, cuffPressure);
					}
					break;
				case TOKEN_PB_VALUE: //测量结束数据
					if (len == 7) {
						int first = Receive.originalData.remove(0).byteValue() & 0xff;
						int second = Receive.originalData.remove(0).byteValue() & 0xff;
						// Bit 7 is the flag and the low 15 bits of the first two bytes are
						// systolic. The next three single bytes are mean, diastolic and pulse
						// rate, and the grade comes from getGrade.
						int BE = (first >>> 7) & 0x1;
						int SYS = ((first & 0x7F) << 8) + second;
						int MAP = Receive.originalData.remove(0).byteValue() & 0xff;
						int DIA = Receive.originalData.remove(0).byteValue() & 0xff;
						int nPR = Receive.originalData.remove(0).byteValue() & 0xff;	
						callBack.OnGetNIBPResult(BE == 1, nPR, MAP, SYS, DIA, getGrade(SYS, DIA), 10);
					} else if (len == 3) {
						int first = Receive.originalData.remove(0).byteValue() & 0xFF;
						// On an error frame bit 7 chooses which StatusMsg table is read and the
						// low 7 bits index into it.
						int table = (first >>> 7) & 0xff;
						int err = first & 0x7F;
						if (table == 0) {
							callBack.OnGetNIBPResult(true, 0, 0, 0, 0, 0, StatusMsg.NIBP_ERROR_0[err]);
						}
						else {
							callBack.OnGetNIBPResult(true, 0, 0, 0, 0, 0, StatusMsg.NIBP_ERROR_1[err]);	
						}
					}
					break;
				case 0x50:
					// len 2 reports all-zero SpO2 parameters; len 3 just discards its one payload
					// byte.
					if (len == 2) {
						//SpO2归零
						callBack.OnGetSpO2Param(0, 0, 0, false, 0);
					} else if (len == 3) {
						Receive.originalData.remove(0);
					}
					break;
				case 0x51:
					{
					//SpO2版本
					BaseDate.isReadVer = true;
					int first = Receive.originalData.remove(0).byteValue();
					int SA = BYTEO.getH4((byte)first);
					int SI = BYTEO.getL4((byte)first);
					int second = Receive.originalData.remove(0).byteValue();
					int HA = BYTEO.getH4((byte)second);
					int HI = BYTEO.getL4((byte)second);
					
					// The third byte holds the hardware value in its high nibble and the probe
					// state in its low nibble.
					first = Receive.originalData.remove(0).byteValue() & 0xff;
					
					int SPO2_HARDWARE = (first & 0xF0) >>> 4;
					int PROBESTATE = first & 0x0F;
					
					callBack.OnGetDeviceVer(HA, HI, SA, SI, PROBESTATE, SPO2_HARDWARE);
					}
					break;
				case TOKEN_SPO2_WAVE:
					// Each of the two samples keeps its low 7 bits as data; bit 7 sets flag to 1.
					if (len == 4) {
						List<BaseDate.Wave> waveData = new ArrayList<BaseDate.Wave>();
						//波形
						for (int j = 0; j < 2; j++) {
							BaseDate.Wave wData = new BaseDate.Wave();
							int tmp = Receive.originalData.remove(0).byteValue() & 0xFF;
							wData.data = tmp & 0x7F;
							if (tmp > 0x7F)
								wData.flag = 1; //脉率
							waveData.add(wData);
						}
						callBack.OnGetSpO2Wave(waveData);
					}
					break;
				case TOKEN_SPO2_PARA:
					{
					//SPO2参数
					int nSpO2 = Receive.originalData.remove(0).byteValue() & 0xFF;
					int first = Receive.originalData.remove(0).byteValue() & 0xFF;
					int second = Receive.originalData.remove(0).byteValue() & 0xFF;
					//低字节在前
					int nPR = (second << 8) + first;
					int nPI = Receive.originalData.remove(0).byteValue() & 0xFF;
					second = Receive.originalData.remove(0).byteValue() & 0xFF;
					// Bit 1 is the probe-off bit, passed as true when clear; bits 7-6 give the
					// mode.
					int nStatus = (second & 0x02) >>> 1; //探头脱落
					int nMode = (second & 0xC0) >>> 6;
					callBack.OnGetSpO2Param(nSpO2, nPR, nPI / 10f, nStatus == 0, nMode);
					}
					break;
				case 0x54:
					{
					//SpO2模块状态
					int status;
					Receive.originalData.remove(0);
					Receive.originalData.remove(0);
					status = Receive.originalData.remove(0).byteValue() & 0xFF;
					
					int first = Receive.originalData.remove(0).byteValue() & 0xFF;
					int second = Receive.originalData.remove(0).byteValue() & 0xFF;
					
					String SV=String.format("%02x", first);
					String HV=String.format("%02x", second);
					
					callBack.OnGetSpO2Status(status, 
							Integer.valueOf(HV.substring(0, HV.length() / 2)),
							Integer.valueOf(HV.substring(HV.length() / 2, HV.length())),
							Integer.valueOf(SV.substring(0, SV.length() / 2)),
							Integer.valueOf(SV.substring(SV.length() / 2, SV.length()))
							);
					}
					break;
				case TOKEN_TEMP_START:
					{
					//体温开始测量
					int first = Receive.originalData.remove(0).byteValue() & 0xFF;
					// The byte is consumed to keep the frame aligned, but nothing is reported for
					// it.
					int bProbeoff = (first >>> 6) & 1; //1 探头脱落，0 探头正常
					}
					break;
				case 0x71:
					{
					//体温模块状态
					int status;
					Receive.originalData.remove(0);
					Receive.originalData.remove(0);
					status = Receive.originalData.remove(0).byteValue() & 0xFF;
					
					int first = Receive.originalData.remove(0).byteValue() & 0xFF;
					int second = Receive.originalData.remove(0).byteValue() & 0xFF;
					
					String SV=String.format("%02x", first);
					String HV=String.format("%02x", second);
					
					callBack.OnGetTmpStatus(status, 
							Integer.valueOf(HV.substring(0, HV.length() / 2)),
							Integer.valueOf(HV.substring(HV.length() / 2, HV.length())),
							Integer.valueOf(SV.substring(0, SV.length() / 2)),
							Integer.valueOf(SV.substring(SV.length() / 2, SV.length()))
							);
					}
					break;
				case TOKEN_TEMP_OVER:
					{
					//体温实时值//体温结束测量
					
					int start;
					int tempError = 0; // 0：正常；1：低于量程，2：高于量程
					
					int first = Receive.originalData.remove(0).byteValue() & 0xff;
					// Bit 7 is start, bits 6-5 are probe status, and bit 4 is probe off.
					start = (first & 0x80) >>> 7;
					int bProbeStatus = (first & 0x60) >>> 5;
					int bProbeoff = (first & 0X10) >>> 4; //1 探头脱落，0 探头正常
					
					if (((first & 0X10) >>> 4) == 0) {
						//1 探头脱落，0 探头正常
					} else {
						// With the probe off the value bytes are skipped and no temperature
						// callback is made.
						Receive.originalData.remove(0);
						Receive.originalData.remove(0);
						// These breaks leave only the switch, so the frame's trailing byte is
						// still removed afterwards.
						break;
					}
					first = Receive.originalData.remove(0).byteValue() & 0xff;
					int second = Receive.originalData.remove(0).byteValue() & 0xff;
					
					// With a high byte above 200 the frame is dropped without any callback.
					if (first > 200) break;
					int t = (first << 8) + second;
					
					// t is in hundredths above 30 degrees, so values below 32.00 report error 1
					// and values from 43.00 up report error 2, both with temperature 0.
					if (t < 200) {
						tempError = 1;
						callBack.OnGetTmp(start == 0, bProbeoff == 0, 0, bProbeStatus, tempError);
						break;
					} else if (t >= 1300) {
						tempError = 2;
						callBack.OnGetTmp(start == 0, bProbeoff == 0, 0, bProbeStatus, tempError);
						break;
					}
					
					// Raises multiples of ten by one hundredth so that FLOOR rounding of a float
					// lying just below an exact tenth does not drop to the tenth below. For
					// example, 650 becomes 651, giving 36.51, which formats as 36.5.
					if (t % 10 == 0) {
						t = t + 1;
					}
					
					float temp = (t / 100.0f) + 30;
					// The US locale keeps the decimal separator a dot, which Float.valueOf needs
					// to parse the string back.
					DecimalFormat formater = (DecimalFormat) NumberFormat.getInstance(Locale.US); //读回为float，不随系统语言
					formater.setMaximumFractionDigits(1); //精度
					formater.setGroupingSize(0); //不使用分组
					formater.setRoundingMode(RoundingMode.FLOOR); //舍位模式
					
					callBack.OnGetTmp(start == 0, bProbeoff == 0, Float.valueOf(formater.format(temp)), bProbeStatus, tempError);
					}
					break;
				case TOKEN_GLU:
					// Same decoding as case -30 but without the type check.
					if (len == 5) {
						int first = Receive.originalData.remove(0).byteValue() & 0xFF;
						
						int glu_timerState = (first & 0x30) >>> 4;
						int glu_scale = first & 0x01;
						
						first = Receive.originalData.remove(0).byteValue() & 0xFF;
						
						int second = Receive.originalData.remove(0).byteValue() & 0xFF;
						if (glu_timerState == 0) {
							float bsValue; 
							
							if (glu_scale == 0) { //mmol/L
								first = Integer.valueOf(Integer.toHexString(first));
								second = Integer.valueOf(Integer.toHexString(second));
								bsValue = ((first * 100) + second) / 10f;
								if (bsValue >= 1.7 && bsValue <= 27.8) { //测量范围：1.7-27.8mmol/L
									callBack.OnGetGlu(bsValue, 0, glu_scale);
								} else {
									callBack.OnGetGlu(0, 3, glu_scale); //离标
								}
							} else if (glu_scale == 1) { //mg/dL
								bsValue = (first << 8) + second;
								callBack.OnGetGlu(bsValue, 0, glu_scale);
							}
						} else if (glu_timerState == 1) {
							callBack.OnGetGlu(0, 1, glu_scale); //计时中
						} else if (glu_timerState == 2) {
							callBack.OnGetGlu(0, 2, glu_scale); //到时间
						}
					}
					break;
				default:
				{
					// Unknown tokens are skipped by discarding len - 2 payload bytes, which keeps
					// the next frame aligned.
					for (int j = 0; j < len - 2; j++) {
						//不做解析 ,
						Receive.originalData.remove(0);
					}
					break;
				}
				}
				// Every frame, whatever its branch, ends by removing one trailing byte.
				Receive.originalData.remove(0); //帧尾
				
			} catch(Exception e){
				e.printStackTrace();
				break;
			}
		}
	}
	
	/**
	 * The row is the systolic rank and the column the diastolic rank. For example, systolic 135
	 * (rank 2) and diastolic 95 (rank 3) give 4, and systolic 190 with diastolic 70 gives 7.
	 */
	private static int[][] RankTable = new int[][]{ 
		{1,2,3,4,5,6}, 
		{2,2,3,4,5,6}, 
		{3,3,3,4,5,6},
		{4,4,4,4,5,6}, 
		{5,5,5,5,5,6}, 
		{7,6,6,6,6,6}
	};
	
	/**
	 * Buckets: below 120 is 0, 120-129 is 1, 130-139 is 2, 140-159 is 3, 160-179 is 4, and 180 or
	 * more is 5. Every int falls into one bucket, so the result is always 0 to 5.
	 */
	public static int SYSRank(int sys){ 
		int rank = 0; 
		if(sys < 120){ 
			rank = 0; 
		} else if(sys >= 120 && sys < 130) { 
			rank = 1; 
		} else if(sys >= 130 && sys < 140){ 
			rank = 2; 
		} else if(sys >= 140 && sys < 160){ 
			rank = 3; 
		} else if(sys >= 160 && sys < 180){ 
			rank = 4; 
		} else if(sys >= 180){ 
			rank = 5; 
		} 
		return rank; 
	} 
	
	/**
	 * Buckets: below 80 is 0, 80-84 is 1, 85-89 is 2, 90-99 is 3, 100-109 is 4, and 110 or more is
	 * 5. The ranges cover every int, so the result stays within the table.
	 */
	public static int DIARank(int dia){
		int rank = 0; 
		if(dia < 80){ 
			rank = 0; 
		} else if(dia >= 80 && dia <= 84){ 
			rank = 1; 
		} else if(dia >= 85 && dia <= 89){ 
			rank = 2; 
		} else if(dia >= 90 && dia <= 99){ 
			rank = 3; 
		} else if(dia >= 100 && dia <= 109){ 
			rank = 4; 
		} else if(dia >= 110){ 
			rank = 5; 
		} 
		return rank; 
	}
	
	/**
	 * Both ranks are always 0 to 5, so the lookup never goes out of bounds.
	 */
	public static int getGrade(int sys, int dia)	{ 
		int sysRank = SYSRank(sys); 
		int diaRank = DIARank(dia); 
		return RankTable[sysRank][diaRank];
	} 
}
