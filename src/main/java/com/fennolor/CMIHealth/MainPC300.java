/*
 * Shows live readings from the connected device in a Fragment: SpO2, pulse rate, blood pressure
 * (NIBP), temperature, glucose, ECG state and battery. onCreateView hands mHandler to
 * StaticReceive, and from then on each incoming message is turned into text-view updates,
 * drawing-view calls and spoken messages through MainActivity.speech. Taps on the readings switch
 * units, which are saved through SettingEdit, and the buttons send start or stop commands through
 * SpotSendCMDThread. The flags isNIBPIng, isECGIng, isSpo2Ing, bVerifyMode and isAutoMeasure are
 * shared between the click listener and the handler. The raw values nSYS, nDIA, nTmp and nGlu are
 * kept so that a unit change or onResume can format them again.
 */
package com.fennolor.CMIHealth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.SpotCheck.SpotSendCMDThread;
import com.fennolor.SpotCheck.StatusMsg;
import com.fennolor.bluetooth.MyBluetoooth;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SettingEdit;
import com.fennolor.draw.DrawPC300NIBPRect;
import com.fennolor.draw.DrawPC300SPO2Rect;
import com.fennolor.draw.DrawSPOWave;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.NumUtil;

import java.math.BigDecimal;

/**
 * The host activity must be a MainActivity, because onAttach casts to it and later code reads its
 * resources, handler and title views.
 */
public class MainPC300 extends Fragment {

	/**
	 * Code that showPulse posts to itself to hide the pulse icon. It must differ from every other
	 * code handled in mHandler, including MSG_CHECKSPO2ISON (0x300 = 768).
	 */
	public static final int RECEIVEMSG_PULSE_OFF = 277;

	private View view;
	private Resources myResources;
	private Context context;
	private MainActivity father;
	private SettingEdit setEdit;

	private TextView tv_SPO;
	private TextView tv_PR;
	private TextView tv_SYS;
	private TextView tv_SYS_UNIT;
	private TextView tv_DIA;
	private TextView tv_DIA_UNIT;
	private TextView tv_TMP;
	private TextView tv_TMP_UNIT;
	private TextView tv_GLU;
	private ImageView img_Pulse;
	private TextView tv_MSG;
	private TextView tv_MODE;
	private TextView tv_GLU_UNIT;

	private ImageView img_Battery;
	/**
	 * Indexed by the battery level in arg1 when the charging state is 0, so that level must lie in
	 * 0..3.
	 */
	private int[] batteryRes = { R.drawable.battery_0, R.drawable.battery_1,
			R.drawable.battery_2, R.drawable.battery_3 };
	/**
	 * Frames cycled one per message while the charging state is 1. Index 2 is shown when the state
	 * is 2.
	 */
	private int[] batteryRes_img = { R.drawable.battery_0_ing,
			R.drawable.battery_1_ing, R.drawable.battery_2_ing,
			R.drawable.battery_3_ing, };

	/**
	 * True shows values as received and labels them const_nibp_text_unit. False converts them to
	 * kPa in changeNibpUnit.
	 */
	private boolean nibpUnit = false;
	/**
	 * True shows nGluMmol, false shows nGluMg.
	 */
	private boolean gluUnit = false;

	private Button bt_BIBP;
	private Button bt_ECG;

	/**
	 * This object is both the wave view in the layout and the Runnable run by drawThread.
	 */
	private DrawSPOWave drawRunablePC300;
	private DrawPC300SPO2Rect drawPC300SPO2Rect;

	private Thread drawThread;
	private Thread drawPC300SPO2RectThread;

	private DrawPC300NIBPRect drawPC300NIBPRect;

	/**
	 * One listener serves the five reading fields and both buttons, and chooses the action by view
	 * id.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.realplay_pc300_tv_sys:
				// After toggling, the stored raw values are redrawn so the shown numbers are
				// converted again in the new unit.
				setNIBPUnit(!nibpUnit);
				setSYS(nSYS);
				setDIA(nDIA);
				break;
			case R.id.realplay_pc300_tv_dia:
				long timenow = System.currentTimeMillis();

				// nine quick taps start the calibration
				if ((timenow - verifyTime) < 1000 && !bVerifyMode
						&& !isAutoMeasure) {
					verifyTime = timenow;
					verifyCnt++;
					if (verifyCnt >= 9) {
						verifyCnt = 0;
						// bVerifyMode is not set here; it is set only when the device reports NIBP
						// status 4.
						SpotSendCMDThread.SendStartCalibration();
					}
				} else {
					verifyCnt = 0;
					verifyTime = System.currentTimeMillis();
				}
				break;
			case R.id.realplay_pc300_tv_pr:

				long timenow_auto = System.currentTimeMillis();
				// nine quick taps start the automatic NIBP measuring
				if ((timenow_auto - automeasureTime) < 1000 && !isAutoMeasure
						&& !bVerifyMode) {
					automeasureTime = timenow_auto;
					automeasureCnt++;
					if (automeasureCnt >= 9) {
						// The flag is set before the start command, so the end-of-measurement
						// branches in mHandler chain the next run through autoMeasure.
						isAutoMeasure = true;
						automeasureCnt = 0;
						SpotSendCMDThread.SendStartMeasure();
						drawRunablePC300.drawMsg("\u81ea\u52a8\u6d4b\u91cf\u8840\u538b\u6a21\u5f0f");
					}
				} else {
					automeasureCnt = 0;
					automeasureTime = System.currentTimeMillis();
				}
				break;
			case R.id.realplay_pc300_tv_temp:
				setTEMPUnit(!tmpUnit);
				setTMP(nTmp, false);
				break;
			case R.id.realplay_pc300_tv_glu:
				// For a numeric reading "1" is passed only as a marker. setGLU then shows nGluMmol
				// or nGluMg under the new unit. "0" or "0.0" means no reading, so nothing is
				// redrawn.
				setGLUUnit(!gluUnit);
				if (nGlu.equals("L")) {
					setGLU("L", false);
				} else if (nGlu.equals("H")) {
					setGLU("H", false);
				} else if (!nGlu.equals("0") && !nGlu.equals("0.0")) {
					setGLU("1", false);
				}
				break;
			case R.id.realplay_pc300_bt_nibp:
				// Calibration mode is ended first, then auto mode. Only when neither is active
				// does the button toggle on isNIBPIng, which changes only when the device reports
				// its status.
				if (bVerifyMode) {
					bVerifyMode = false;
					SpotSendCMDThread.SendStopMeasure();
					checkNIBPStatus(false);
					drawRunablePC300.drawMsg("");
				} else if (isAutoMeasure) {
					drawRunablePC300.drawMsg("");
					// With the flag cleared, an autoMeasure thread that is still sleeping finds it
					// false and sends nothing.
					isAutoMeasure = false;
					SpotSendCMDThread.SendStopMeasure();
				} else {
					if (isNIBPIng) {
						SpotSendCMDThread.SendStopMeasure();
					} else {
						SpotSendCMDThread.SendStartMeasure();
					}
				}
				break;
			case R.id.realplay_pc300_bt_ecg:
				SpotSendCMDThread.SendStatusECG();
				// The check reads whatever StatusMsg holds right after the status request is sent.
				if (StatusMsg.ECG_DEVICE_STATUS == 1) {
					if (isECGIng) {
						SpotSendCMDThread.SendStopECG();
					} else {
						SpotSendCMDThread.SendStartECG();
					}
				} else {
					MainActivity.speech.showMsg(
							father.getString(R.string.measure_ecg_connect_dev),
							father.mHandler, true);
				}
				break;
			default:
				break;
			}
		}
	};
	private boolean isECGIng = false;
	private boolean isNIBPIng = false;
	private boolean isSpo2Ing = false;
	private boolean bVerifyMode = false;

	private int verifyCnt = 0;
	private long verifyTime = 0;

	/**
	 * Volatile because the autoMeasure thread reads it after sleeping.
	 */
	private volatile boolean isAutoMeasure = false;
	private long automeasureTime = 0;
	private int automeasureCnt = 0;

	private String[] nibpERR;
	private String[] ecgERR;

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the fragment. The view
	 * calls inside it need that thread to be the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				break;
			case RECEIVEMSG_PULSE_OFF:
				showPulse(false);
				break;
			case StaticReceive.MSG_DATA_SPO2_PARA:
				// Every SpO2 packet sets the silence counter back to 0. It also starts the
				// one-second watchdog if no tick is already queued.
				spo2DataCount = 0;
				if (!mHandler.hasMessages(MSG_CHECKSPO2ISON)) {
					mHandler.sendEmptyMessage(MSG_CHECKSPO2ISON);
				}

				Bundle dataSpO2 = msg.getData();
				if (!isECGIng) {
					setTVtext(tv_MODE, "Pleth");
				}
				boolean nStatus = dataSpO2.getBoolean("nStatus");
				// A false nStatus clears the SpO2 display at once and stops the watchdog, instead
				// of waiting five seconds.
				if (!nStatus) {
					isSpo2Ing = false;
					MainActivity.speech.showMsg(
							myResources.getString(R.string.measure_sonde_off),
							father.mHandler, false);

					if (!isECGIng) {
						drawRunablePC300.cleanWaveData(); // clear the wave data
					}
					drawPC300SPO2Rect.clean();

					setSPO2("");
					setPR("");
					mHandler.removeMessages(MSG_CHECKSPO2ISON);
				} else {
					isSpo2Ing = true;
					int pr = dataSpO2.getInt("nPR");
					int spo2 = dataSpO2.getInt("nSpO2");

					setSPO2(spo2 + "");
					setPR(pr + "");
				}
				break;
			case StaticReceive.MSG_DATA_TEMP:
				Bundle data = msg.getData();
				// Status 1 becomes 0, which setTMP shows as "L" because it is below 32. Status 2
				// becomes 1500, which shows as "H" because it is 43 or more.
				if (data.getInt("nResultStatus") == 0) {
					setTMP(msg.getData().getFloat("nTmp"), true);
				} else if (data.getInt("nResultStatus") == 1) {
					setTMP(0, true);
				} else if (data.getInt("nResultStatus") == 2) {
					setTMP(1500, true);
				}
				break;
			case StaticReceive.MSG_DATA_GLU:
				// An arg2 of 0 means obj is in mmol/L, and the other unit is derived by
				// multiplying or dividing by 18. For example, obj 5.5 gives nGluMmol "5.5" and
				// nGluMg from 5.5 × 18 = 99, which the next step trims from "99.0" to "99".
				setGLUUnit(msg.arg2 == 0);
				if (msg.arg2 == 0) {
					nGluMmol = msg.obj + "";
					nGluMg = setGLUUnit(false,
							Float.valueOf(msg.obj + "").floatValue()) + "";
				} else {
					nGluMg = msg.obj + "";
					nGluMmol = setGLUUnit(true, Float.valueOf(msg.obj+"").floatValue()) + "";
				}
				nGluMg = nGluMg.substring(0, nGluMg.indexOf("."));
				// arg1 codes: 1 is low, 2 is high, 0 is a numeric result, and 3 is anomalous data.
				// Code 3 stores "0", which displays as the no-data text.
				if (msg.arg1 == 1) {
					setGLU("L", true);
				} else if (msg.arg1 == 2) {
					setGLU("H", true);
				} else if (msg.arg1 == 0) {
					setGLU("1", true);
				} else if (msg.arg1 == 3) {
					setGLU("0", false);
					MainActivity.speech.showMsg(
							myResources.getString(R.string.measure_anomalies_data),
							father.mHandler, true);
				}
				break;
			case StaticReceive.MSG_DATA_DEVICE_SHUT:
			// Both shutdown and disconnect only show a toast here.
			case StaticReceive.MSG_DATA_DISCON:
				Toast.makeText(context, R.string.connect_connect_off, Toast.LENGTH_SHORT).show();
				break;

			case StaticReceive.MSG_DATA_ECG_STATUS_CH:
				tv_MSG.setText("");
				// arg1 0 means ECG started, 1 means it finished, and 2 means it ended with an
				// error. For 2, arg2 indexes ecgERR and obj goes into the PR field.
				if (msg.arg1 == 0) { // ECG data
					drawRunablePC300.setECGMode(true);
					isECGIng = true;
					checkECGStatus(true);
					setTVtext(tv_MODE, "ECG");
					if (!isSpo2Ing) {
						setPR("");
					} else {
						drawPC300SPO2Rect.clean();
					}
				} else if (msg.arg1 == 1) {// ECG measuring finished
					isECGIng = false;
					checkECGStatus(false);
					drawRunablePC300.setECGMode(false);
					drawRunablePC300.cleanWaveData();
					drawPC300SPO2Rect.clean();
				} else if (msg.arg1 == 2) {
					isECGIng = false;
					checkECGStatus(false);
					// arg2 must be a valid index into ecgERR.
					MainActivity.speech.showMsg(ecgERR[msg.arg2],
							father.mHandler, true);
					drawRunablePC300.cleanWaveData();
					String obj = String.valueOf(msg.obj);
					setPR(obj);
				}
				break;
			case StaticReceive.MSG_DATA_NIBP_STATUS_CH:// NIBP status
				// arg1 1 means started, 2 means finished and 4 means calibration mode. No other
				// value changes any state.
				if (msg.arg1 == 1) {// measuring starts
					isNIBPIng = true;
					checkNIBPStatus(true);
					setSYS("0");
					setDIA("0");
					if (!isSpo2Ing) {
						setPR("0");
					}
					drawPC300NIBPRect.setNIBP(0, false);
				} else if (msg.arg1 == 2) {// measuring finished
					isNIBPIng = false;
					checkNIBPStatus(false);
					setSYS("0");
					setDIA("0");
					// When a measurement finishes during calibration mode, the mode is also left
					// and the stop command is sent.
					if (bVerifyMode) {
						bVerifyMode = false;
						SpotSendCMDThread.SendStopMeasure();
						drawRunablePC300.drawMsg("");
					}
					drawPC300NIBPRect.setNIBP(0, false);
					// In auto mode, each finished measurement schedules the next one 30 s later.
					if (isAutoMeasure) {
						autoMeasure();
					}

				} else if (msg.arg1 == 4) {// static pressure calibration mode
					bVerifyMode = true;
					isNIBPIng = true;
					checkNIBPStatus(true);
					drawRunablePC300.drawMsg("\u9759\u6001\u538b\u6821\u9a8c\u6a21\u5f0f");
				}
				break;
			case StaticReceive.MSG_DATA_NIBP_REALTIME:// current cuff pressure
				// During measuring, the cuff pressure is shown in the SYS field. It is stored in
				// nSYS, so a unit toggle redraws it too.
				setSYS(msg.arg2 + "");
				if (msg.arg1 == 0) {
					showPulse(true);
				}
				drawPC300NIBPRect.setNIBP(msg.arg2, false);
				break;
			case StaticReceive.MSG_DATA_NIBP_END:
				isNIBPIng = false;
				checkNIBPStatus(false);
				Bundle databibp = msg.getData();
				databibp.getBoolean("bHR");
				int nPulse = databibp.getInt("nPulse");
				int nSys = databibp.getInt("nSYS");
				int nDia = databibp.getInt("nDIA");
				int num = databibp.getInt("nGrade");
				int nErr = databibp.getInt("nBPErr");

				// 10 is the only success code. On success the SYS, DIA and pulse values are shown
				// and spoken; pulse is shown only if no SpO2 or ECG reading owns the PR field.
				if (nErr == 10) {// OK
					setSYS(nSys + "");
					setDIA(nDia + "");
					if (!isSpo2Ing && !isECGIng) {
						setPR(nPulse + "");
					}

					// nGrade is shifted down by one before it reaches the NIBP bar.
					drawPC300NIBPRect.setNIBP(num - 1, true);

					// The spoken numbers go through changeNibpUnit so they match the displayed
					// unit. For example, in kPa a systolic of 120 is spoken from "16.0".
					String speechNibp = myResources.getString(R.string.measure_over) + ":, "
							+ myResources.getString(R.string.const_sys_text) + ":, "
							+ NumUtil.analyze(changeNibpUnit(nSys + "", nibpUnit)) + ", "
							+ myResources.getString(R.string.const_dia_text) + ":"
							+ NumUtil.analyze(changeNibpUnit(nDia + "", nibpUnit)) + ", "
							+ myResources.getString(R.string.const_pr_text) + ":"
							+ NumUtil.analyze(nPulse);
					MainActivity.speech.showMsg(speechNibp, father.mHandler, true);
				} else {// error
					setSYS("0");
					setDIA("0");
					if (!isSpo2Ing) {
						setPR("0");
					}
					// Code 15 maps to the last entry of nibpERR. Any other code is used directly
					// as the index, so it must be below the array length.
					nErr = nErr == 15 ? nibpERR.length - 1 : nErr;
					MainActivity.speech.showMsg(
							myResources.getString(R.string.measure_nibp_err)
									+ "," + nibpERR[nErr], father.mHandler,
							true);

					drawPC300NIBPRect.setNIBP(0, false);
				}
				// The next auto measurement is scheduled after both success and error.
				if (isAutoMeasure) {
					autoMeasure();
				}
				break;
			case StaticReceive.MSG_DATA_ECG_WAVE:
				Bundle data_ecg = msg.getData();

				boolean nConnstatus = data_ecg.getBoolean("bLeadoff");
				// A false bLeadoff both shows and speaks the lead-off text. A true value clears
				// the message line.
				if (!nConnstatus) {
					setTVtext(tv_MSG, myResources
							.getString(R.string.measure_lead_off));
					MainActivity.speech.showMsg(
							myResources.getString(R.string.measure_lead_off),
							father.mHandler, true);
				} else {
					tv_MSG.setText("");
				}
				break;
			case StaticReceive.MSG_DATA_BATTERY:
				// arg1 is the battery level and arg2 the charging state, as setBattery expects.
				setBattery(msg.arg1, msg.arg2);
				break;
			case StaticReceive.MSG_DATA_PULSE:
				showPulse(true);
				break;
			case StaticReceive.MSG_SAVE_SPO_DATA:
				// The spoken summary takes SpO2 from arg1 and pulse rate from arg2.
				String str = "";

				str += myResources.getString(R.string.measure_over_saved);
				String strSpo2 = myResources
						.getString(R.string.const_spo2_text);
				String strPr = myResources.getString(R.string.const_pr_text);
				str += ", " + strSpo2 + ": "
						+ NumUtil.analyze(msg.arg1)
						+ myResources.getString(R.string.const_spo2_unit_text_sp);
				str += ", " + strPr + ": "
						+ NumUtil.analyze(msg.arg2);
				MainActivity.speech.showMsg(str, father.mHandler, true);
				break;
			case MSG_CHECKSPO2ISON:
				// no SpO2 data for five seconds: the probe is off
				if (spo2DataCount >= 5) {
					isSpo2Ing = false;
					MainActivity.speech.showMsg(
							myResources.getString(R.string.measure_sonde_off),
							father.mHandler, false);

					if (!isECGIng) {
						drawRunablePC300.cleanWaveData(); // clear the wave data
					}
					drawPC300SPO2Rect.clean();

					setSPO2("");
					setPR("");
					mHandler.removeMessages(MSG_CHECKSPO2ISON);
					spo2DataCount = 0;
					return;
				}
				spo2DataCount++;
				mHandler.sendEmptyMessageDelayed(MSG_CHECKSPO2ISON, 1000);
				break;
			default:
				break;
			}
		}

	};

	
	/**
	 * Saves the choice through SettingEdit and relabels both pressure fields. The numbers
	 * themselves are redrawn by the caller.
	 */
	private void setNIBPUnit(boolean unit) {
		nibpUnit = unit;
		setEdit.setNIBPUnit(nibpUnit);
		if (unit) {
			tv_SYS_UNIT.setText(R.string.const_nibp_text_unit);
			tv_DIA_UNIT.setText(R.string.const_nibp_text_unit);
		} else {
			tv_SYS_UNIT.setText(R.string.const_nibp_text_unit_kpa);
			tv_DIA_UNIT.setText(R.string.const_nibp_text_unit_kpa);
		}
	}

	/**
	 * Static, so the value is shared by every instance of this class. It is reset in onDestroyView
	 * and reloaded in onResume.
	 */
	private static boolean tmpUnit = false;

	private void setTEMPUnit(boolean unit) {
		tmpUnit = unit;
		setEdit.setTEMPUnit(tmpUnit);
		if (unit) {
			tv_TMP_UNIT.setText(R.string.const_temp_unit_text);
		} else {
			tv_TMP_UNIT.setText(R.string.const_temp_unit_text_f);
		}
	}

	private void setGLUUnit(boolean unit) {
		gluUnit = unit;
		setEdit.setGLUUnit(gluUnit);
		if (unit) {
			tv_GLU_UNIT.setText(R.string.const_glu_unit_text);
		} else {
			tv_GLU_UNIT.setText(R.string.const_glu_unit_text_mg);
		}
	}

	/**
	 * Sends the next start command 30 s later from a plain thread, unless auto mode was switched
	 * off in the meantime.
	 */
	private void autoMeasure() {
		new Thread() {
			public void run() {
				super.run();
				try {
					sleep(30 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The flag is read only after the 30 s wait. Clearing it at any time before then
				// cancels the start, and an interrupted sleep just falls through to this check.
				if (isAutoMeasure)
					SpotSendCMDThread.SendStartMeasure();
			};
		}.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private float nTmp = -1;
	private String nGluMmol;
	private String nGluMg;
	private String nGlu = "0";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		father = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Depends on onAttach having set father.
		myResources = father.resources;
		setEdit = SettingEdit.getSharedPre(father);

		// These arrays are indexed by device error codes in mHandler.
		nibpERR = myResources.getStringArray(R.array.bp_err_new);
		ecgERR = myResources.getStringArray(R.array.ecg_measureres);

		view = inflater.inflate(R.layout.main_context_pc300, container, false);

		tv_SYS = (TextView) view.findViewById(R.id.realplay_pc300_tv_sys);
		tv_SYS_UNIT = (TextView) view
				.findViewById(R.id.realplay_pc300_tv_sys_unit);
		tv_DIA = (TextView) view.findViewById(R.id.realplay_pc300_tv_dia);
		tv_DIA_UNIT = (TextView) view
				.findViewById(R.id.realplay_pc300_tv_dia_unit);
		tv_SPO = (TextView) view.findViewById(R.id.realplay_pc300_tv_spo);
		tv_PR = (TextView) view.findViewById(R.id.realplay_pc300_tv_pr);
		tv_TMP = (TextView) view.findViewById(R.id.realplay_pc300_tv_temp);
		tv_TMP_UNIT = (TextView) view
				.findViewById(R.id.realplay_pc300_tv_temp_unit);
		tv_GLU = (TextView) view.findViewById(R.id.realplay_pc300_tv_glu);
		tv_MSG = (TextView) view.findViewById(R.id.realplay_pc300_tv_msg);
		tv_MODE = (TextView) view.findViewById(R.id.realplay_pc300_tv_mode);
		tv_GLU_UNIT = (TextView) view
				.findViewById(R.id.realplay_pc300_tv_glu_unit);

		tv_DIA.setOnClickListener(myOnClickListener);
		tv_PR.setOnClickListener(myOnClickListener);
		tv_SYS.setOnClickListener(myOnClickListener);
		tv_TMP.setOnClickListener(myOnClickListener);
		tv_GLU.setOnClickListener(myOnClickListener);

		bt_BIBP = (Button) view.findViewById(R.id.realplay_pc300_bt_nibp);
		bt_ECG = (Button) view.findViewById(R.id.realplay_pc300_bt_ecg);

		// Reads the connected device's name, so a connected device must exist when this view is
		// created.
		if (!MyBluetoooth.getConDevice().getName().equals("PC_300SNT")) {// only the PC_300SNT measures ECG
			bt_ECG.setVisibility(View.GONE);
		}

		drawRunablePC300 = (DrawSPOWave) view
				.findViewById(R.id.realpaly_pc300_view_draw);
		drawRunablePC300.setmHandler(mHandler);
		// The draw thread starts here. onResume starts another only after onDestroyView has set
		// drawThread to null.
		drawThread = new Thread(drawRunablePC300, "DrawPC300SNT");
		drawThread.start();

		drawPC300SPO2Rect = (DrawPC300SPO2Rect) view
				.findViewById(R.id.realpaly_pc300_draw_spo_rect);
		drawPC300NIBPRect = (DrawPC300NIBPRect) view
				.findViewById(R.id.realpaly_pc300_draw_nibp_rect);
		drawPC300SPO2RectThread = new Thread(drawPC300SPO2Rect,
				"DrawPC300RectThread");
		drawPC300SPO2RectThread.start();

		img_Pulse = (ImageView) view.findViewById(R.id.realplay_pc300_img_pulse);
		img_Battery = (ImageView) view
				.findViewById(R.id.realplay_pc300_img_battery);

		bt_BIBP.setOnClickListener(myOnClickListener);
		bt_ECG.setOnClickListener(myOnClickListener);

		father.ImgTitleShare.setVisibility(View.VISIBLE);
		father.TV_Title.setText(MyBluetoooth.getConDevice().getName());
		// The handler is registered last, after every view is found, so incoming messages only
		// reach views that are already set up.
		StaticReceive.setmHandler(mHandler);
		return view;
	}

	private void checkECGStatus(boolean isStart) {
		if (isStart)
			bt_ECG.setText(R.string.measure_stop);
		else
			bt_ECG.setText(R.string.measure_ecg);
	}

	private void checkNIBPStatus(boolean isStart) {
		if (isStart)
			bt_BIBP.setText(R.string.measure_stop);
		else
			bt_BIBP.setText(R.string.measure_nibp);
	}

	/**
	 * A true unit returns the input unchanged, and null or "" returns "". A false unit multiplies
	 * by 0.133 and rounds half-up to one decimal: "120" gives 15.96 and then "16.0", while "0"
	 * gives "0.0", which setTVtext shows as no data.
	 */
	public static String changeNibpUnit(String data, boolean unit) {
		if (data != null && !data.equals("")) {
			float syst = Float.valueOf(data);
			if (!unit) {
				syst = syst * 133 / 1000;
				BigDecimal bigDecimal = new BigDecimal(syst).setScale(1,
						BigDecimal.ROUND_HALF_UP);
				data = String.valueOf(bigDecimal.floatValue());
			}
		} else {
			data = "";
		}
		return data;
	}

	/**
	 * Showing starts a short-lived thread that posts RECEIVEMSG_PULSE_OFF after 50 ms, so each
	 * pulse message makes the icon flash once.
	 */
	private void showPulse(boolean isShow) {
		if (isShow) {
			img_Pulse.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					super.run();
					try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(RECEIVEMSG_PULSE_OFF);
				};
			}.start();
		} else {
			img_Pulse.setVisibility(View.INVISIBLE);
		}
	}

	private int batteryCnt = 0;
	private long batteryTime = 0;

	private void setBattery(int battery, int cell) {
		if (cell == 0) {
			batteryCnt = 0;
			img_Battery.setImageResource(batteryRes[battery]);
			if (battery == 0) {// blink when the battery is empty
				long time = System.currentTimeMillis();
				// At level 0, visibility toggles at most once every 500 ms, and only when a
				// battery message arrives.
				if (time - batteryTime >= 500) {
					batteryTime = time;
					img_Battery
							.setVisibility(img_Battery.isShown() ? View.INVISIBLE
									: View.VISIBLE);
				}
			} else {
				img_Battery.setVisibility(View.VISIBLE);
			}
		} else if (cell == 1) {
			setImgResource(img_Battery, batteryRes_img[batteryCnt]);
			// The frame index wraps, for example from 3 to (3 + 1) % 4 = 0.
			batteryCnt = (batteryCnt + 1) % batteryRes_img.length;
		} else if (cell == 2) {
			batteryCnt = 0;
			setImgResource(img_Battery, batteryRes_img[2]);
		}
	}

	private void setImgResource(ImageView img, int res) {
		// Makes the icon visible again in case the low-battery blink left it hidden.
		if (!img.isShown()) {
			img.setVisibility(View.VISIBLE);
		}
		img.setImageResource(res);
	}

	private void setSPO2(String data) {
		setTVtext(tv_SPO, data);
	}

	private void setPR(String data) {
		setTVtext(tv_PR, data);
	}

	/**
	 * Raw systolic value in the received unit. The shown text is converted from it.
	 */
	private String nSYS = "";

	private void setSYS(String data) {
		nSYS = data;
		setTVtext(tv_SYS, changeNibpUnit(data, nibpUnit));
	}

	private String nDIA = "";

	private void setDIA(String data) {
		nDIA = data;
		setTVtext(tv_DIA, changeNibpUnit(data, nibpUnit));
	}

	/**
	 * Thresholds are applied to itemp in Celsius whatever the display unit. The cases are: -1
	 * shows "--"; below 32 shows "L" in blue; above 38 and below 43 shows the value in red; 43 or
	 * more shows "H" in red; anything else shows the value in blue. Exactly 38 falls in the last
	 * case.
	 */
	private void setTMP(float itemp, boolean isSpeech) {
		nTmp = itemp;
		String speech = "";
		// Formatted first and then replaced for the "--", "L" and "H" cases. For example, 37.5 in
		// Fahrenheit is 37.5 × 1.8 + 32 = 99.5, shown as "99".
		String tmp = tempUnitConvert(itemp, tmpUnit);

		if (itemp == -1) {
			tmp = "--";
		} else if (itemp < 32) {
			tv_TMP.setTextColor(Color.rgb(57, 164, 255));
			tmp = "L";
			speech = myResources.getString(R.string.const_temp_text);
			speech += myResources.getString(R.string.const_err) + ",";
			speech += myResources.getString(R.string.const_err_lo);
		} else if (itemp > 38 && itemp < 43) {
			tv_TMP.setTextColor(Color.RED);

			if (!tmpUnit) {
				speech = myResources.getString(R.string.measure_over) + ", ";
				speech += myResources.getString(R.string.const_temp_text)
						+ ": " + NumUtil.analyzeFloat(tmp);
				speech += myResources.getString(R.string.const_temp_unit_text_f_sp);
			} else {
				speech = myResources.getString(R.string.measure_over) + ", ";
				speech += myResources.getString(R.string.const_temp_text)
						+ ": " + NumUtil.analyzeFloat(tmp);
				speech += myResources.getString(R.string.const_temp_unit_text_sp);
			}
		} else if (itemp >= 43) {
			tv_TMP.setTextColor(Color.RED);
			tmp = "H";
			speech = myResources.getString(R.string.const_temp_text);
			speech += myResources.getString(R.string.const_err) + ",";
			speech += myResources.getString(R.string.const_err_hi);
		} else {
			tv_TMP.setTextColor(Color.rgb(57, 164, 255));
			if (!tmpUnit) {
				speech = myResources.getString(R.string.measure_over) + ", ";
				speech += myResources.getString(R.string.const_temp_text)
						+ ": " + NumUtil.analyzeFloat(tmp);
				speech += myResources.getString(R.string.const_temp_unit_text_f_sp);
			} else {
				speech = myResources.getString(R.string.measure_over) + ", ";
				speech += myResources.getString(R.string.const_temp_text)
						+ ": " + NumUtil.analyzeFloat(tmp);
				speech += myResources.getString(R.string.const_temp_unit_text_sp);
			}
		}

		tv_TMP.setText(tmp);
		if (isSpeech) {
			MainActivity.speech.showMsg(speech, father.mHandler, true);
		}
	}

	/**
	 * nGlu keeps the marker ("L", "H", "0" or "1"), not the number, so a later redraw picks the
	 * value for whatever unit is current. "0" and "0.0" leave the speech empty and display as no
	 * data.
	 */
	private void setGLU(String data, boolean isSpeech) {
		String speech = "";
		nGlu = data;
		if (data.equals("L")) {
			speech = myResources.getString(R.string.const_glu_text);
			speech += myResources.getString(R.string.const_err) + ", ";
			speech += myResources.getString(R.string.const_err_lo);
		} else if (data.equals("H")) {
			speech = myResources.getString(R.string.const_glu_text);
			speech += myResources.getString(R.string.const_err) + ", ";
			speech += myResources.getString(R.string.const_err_hi);
		} else if (!data.equals("0") && !data.equals("0.0")) {
			if (gluUnit) {
				data = nGluMmol;
			} else {
				data = nGluMg;
			}

			speech = myResources.getString(R.string.measure_over) + ", ";
			speech += myResources.getString(R.string.const_glu_text) + ": "
					+ NumUtil.analyzeFloat(data);
		}

		setTVtext(tv_GLU, data);
		if (isSpeech) {
			MainActivity.speech.showMsg(speech, father.mHandler, true);
		}

	}

	/**
	 * Converts a glucose value between mg/dL and mmol/L.
	 * 
	 * @param isL
	 *            true to convert mg/dL to mmol/L, false for the other way
	 * @return the converted value
	 */
	public static float setGLUUnit(boolean isL, float data) {
		float f = 0;
		if (isL) {
			// For example, 99 / 18 = 5.5 before rounding.
			f = data / 18;
			f = BaseData.getFloatHALF_UP(f);
		} else {
			f = data * 18;
			f = BaseData.getFloatHALF_UP(f);
		}
		return f;
	}

	/**
	 * Formats a Celsius temperature in the chosen unit; Fahrenheit is shown
	 * as whole degrees.
	 * 
	 * @param iTEMP
	 * @param unit
	 *            true for Celsius, false for Fahrenheit
	 * @return
	 */
	public static String tempUnitConvert(float iTEMP, boolean unit) {
		String result;
		if (unit) {
			result = iTEMP + "";
		} else {
			float f = iTEMP;
			// After one-decimal rounding, intValue drops the fraction. For example, 36.6 gives
			// about 97.88, which rounds to 97.9 and is returned as "97".
			f = f * 1.8f + 32;
			BigDecimal bigDecimal = new BigDecimal(f);
			bigDecimal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
			result = String.valueOf(bigDecimal.intValue());

		}
		return result;
	}

	private final int MSG_CHECKSPO2ISON = 0x300;
	/**
	 * Number of watchdog ticks since the last SpO2 packet.
	 */
	private int spo2DataCount = 0;

	private void setTVtext(TextView tv, String msg) {
		if (tv != null) {
			if (msg != null) {
				// "0", "", "0.0" and null all display as const_data_nodata. A null view is
				// ignored.
				if (msg.equals("0") || msg.equals("") || msg.equals("0.0")) {
					msg = myResources.getString(R.string.const_data_nodata);
				}
			} else {
				msg = myResources.getString(R.string.const_data_nodata);
			}
			tv.setText(msg);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the watchdog and auto mode, so a sleeping autoMeasure thread sends nothing.
		mHandler.removeMessages(MSG_CHECKSPO2ISON);
		isAutoMeasure = false;
		father.ImgTitleShare.setVisibility(View.INVISIBLE);
		if (!drawRunablePC300.isStop()) {
			drawRunablePC300.Stop();
		}
		// Setting the thread to null makes onResume start a new thread instead of resuming the
		// stopped one.
		drawThread = null;

		if (!drawPC300SPO2Rect.isStop()) {
			drawPC300SPO2Rect.Stop();
		}
		drawPC300SPO2RectThread = null;

		// Clears the stored readings and sets all units to true. onResume then overwrites the
		// units from SettingEdit.
		nTmp = -1;
		nSYS = "";
		nDIA = "";
		nGlu = "0";

		nibpUnit = true;
		tmpUnit = true;
		gluUnit = true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The draw runnables are paused only while their threads exist.
		if (drawThread != null) {
			if (!drawRunablePC300.isPause()) {
				drawRunablePC300.Pause();
			}
		}

		if (drawPC300SPO2RectThread != null) {
			if (!drawPC300SPO2Rect.isPause()) {
				drawPC300SPO2Rect.Pause();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Creates the shared speech object if none exists, because the handler and the formatting
		// methods call it.
		if (MainActivity.speech == null) {
			MainActivity.speech = new MySpeech(father);
		}
		if (drawThread == null) {
			drawThread = new Thread(drawRunablePC300, "DrawPC300Thread");
			drawThread.start();
		} else {
			if (drawRunablePC300.isPause()) {
				drawRunablePC300.Continue();
			}
		}
		if (drawPC300SPO2RectThread == null) {
			drawPC300SPO2RectThread = new Thread(drawPC300SPO2Rect,
					"DrawPC300RectThread");
			drawPC300SPO2RectThread.start();
		} else {
			if (drawPC300SPO2Rect.isPause()) {
				drawPC300SPO2Rect.Continue();
			}
		}

		// restore the saved units
		setNIBPUnit(setEdit.getNIBPUnit());
		setTEMPUnit(setEdit.getTEMPUnit());
		setGLUUnit(setEdit.getGLUUnit());

		// Redrawing comes after the units are restored, because these setters format with the
		// current unit flags.
		setSYS(nSYS + "");
		setDIA(nDIA + "");
		setTMP(nTmp, false);
		setGLU(nGlu, false);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
