/*
 * Shows a body weight screen that waits for a Bluetooth scale, displays live readings and records
 * each finished measurement. bleCallback turns scanner and device events into ble_State changes
 * and handler messages. mHandler then does all view updates and vibration, and schedules discovery
 * again. Discovery starts only after the BLE helper reports it is ready. It stops when a matching
 * device is found and is scheduled again two seconds after a disconnect or an idle scan. A
 * finished reading gets a BMI, is compared with the user's last stored weight and is inserted into
 * the database when a user is logged in.
 */
package com.fennolor.CMIHealth;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.net.Share;
import com.fennolor.playback.DataPlayBackWeight;
import com.fennolor.tools.BaseActivity;
import com.calmera.ble.BLEOpertion;

import java.math.BigDecimal;
import java.util.List;

public class WeightActivity extends BaseActivity {
	/**
	 * Message codes for mHandler, posted from bleCallback or re-posted by the handler itself.
	 */
	private final static int BLE_CONNECTED = 0;
	private final static int BLE_DISCOVERED = 1;
	private final static int BLE_REANDDATA = 2;
	private final static int BLE_STARTDISCOVER = 3;
	private final static int BLE_SCAN_STATE_CHANGE = 4;

	/**
	 * Values for ble_State. onScanChange also writes raw scan statuses into this field, so status
	 * 1 shares its value with BLE_STATE_DISCOVERED.
	 */
	private final static int BLE_STATE_STARTDISCOVER = 0;
	private final static int BLE_STATE_DISCOVERED = 1;
	private final static int BLE_STATE_DISCOVERING = 2;
	private final static int BLE_STATE_CONNECTING = 3;
	private final static int BLE_STATE_CONNECTED = 4;
	private final static int BLE_STATE_NORMAL = 5;

	private BLEOpertion bleOpertion;
	private TextView tvWeight;
	private TextView tvBMI;
	private TextView tvBMIRand;
	private TextView tvDValue;
	private TextView tvStartYao;
	private TextView tvMeasureTime;
	private TextView bleState;
	private AnimationDrawable animation;
	/**
	 * Becomes true only in utilReadyForUse; until then startDiscover closes the connection but
	 * never starts a scan.
	 */
	private boolean isReady = false;
	private ImageView imgYaoyiyao;
	private ImageView ImgTitleShare;
	private SQLManager sqlManger;
	private boolean weightUnitIsKg = true;
	private String[] bmiRand;
	private int ble_State = BLE_STATE_NORMAL;
	private SettingEdit setEdit;
	/**
	 * Time of the last completed measurement. End-of-measurement readings that arrive within ten
	 * seconds of it are displayed but not saved again.
	 */
	private long showDataPreTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weightactivity);
		bleOpertion = new BLEOpertion(this, bleCallback);
		sqlManger = SQLManager.getSQLManger(this);
		setEdit = SettingEdit.getSharedPre(this);
		bmiRand = getResources().getStringArray(R.array.bmi_rand);
		imgYaoyiyao = (ImageView) findViewById(R.id.weightactivity_animation_img);
		ImgTitleShare = (ImageView) findViewById(R.id.weightactivity_title_share);
		tvDValue = (TextView) findViewById(R.id.weightactiviyt_weight_dvalue);
		tvBMIRand = (TextView) findViewById(R.id.weightactiviyt_bmi_tips);
		bleState = (TextView) findViewById(R.id.weightactiviyt_weight_state_text);
		// The unit is read once here, so a later change in settings is seen only when this screen
		// is created again.
		weightUnitIsKg = setEdit.getWeightUnit();
		findViewById(R.id.weightactivity_title_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.weightactiviyt_weight_bg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Playback opens only for a logged-in user; otherwise the tap does
						// nothing.
						if (MainActivity.userInfo==null) {
							return;
						}
						Intent intent = new Intent(WeightActivity.this,
								DataPlayBackWeight.class);
						startActivity(intent);
					}
				});

		ImgTitleShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MainActivity.userInfo!=null) {

					Share share = new Share(WeightActivity.this);
					share.share(MainActivity.userInfo.otherPath);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.user_login_othermode, Toast.LENGTH_SHORT)
							.show();
				}

			}
		});

		tvWeight = (TextView) findViewById(R.id.weightactiviyt_weight_text);
		tvBMI = (TextView) findViewById(R.id.weightactiviyt_bmi_text);
		tvStartYao = (TextView) findViewById(R.id.weightactivity_start_yao_text);
		tvMeasureTime = (TextView) findViewById(R.id.weightactiviyt_weight_time_text);
		tvMeasureTime.setText("--/--/-- -:-:-");
		// Restores the newest stored result so the screen is not blank before the scale connects.
		// The BMI category and difference fields keep their layout text.
		BaseData.WEIGHT w = getLastWeight();
		if (w != null) {
			setWeight(Float.valueOf(w.WEIGHT));
			tvBMI.setText(getBMI(Float.valueOf(w.WEIGHT)) + "");
			tvMeasureTime.setText(w.TIME);
		}

		if (weightUnitIsKg) {

			((TextView) findViewById(R.id.weightactiviyt_weight_text_unit))
					.setText(R.string.const_weight_unit_text_kg);
		} else {

			((TextView) findViewById(R.id.weightactiviyt_weight_text_unit))
					.setText(R.string.const_weight_unit_text_lb);
		}
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);// 震动
		animation = (AnimationDrawable) imgYaoyiyao.getBackground();
	}

	private BaseData.WEIGHT getLastWeight() {
		if (MainActivity.userInfo==null) {
			return null;
		}
		List<BaseData.WEIGHT> listW = sqlManger
				.getWeightData(MainActivity.userInfo.username);
		if (listW != null && listW.size() > 0) {
			return listW.get(0);
		} else {
			return null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Starting here rather than in onCreate lets the animation run once the window is shown.
		// The isRunning check stops each focus change from restarting it.
		if (!animation.isRunning()) {
			animation.start();
		}
	}

	private void setWeight(float weight) {
		if (weightUnitIsKg) {
			tvWeight.setText(weight + "");
		} else {
			tvWeight.setText(fromKg2Lb(weight) + "");
		}
	}

	/**
	 * Worked example: 1 kg gives f = 1155845 / 1048576 ≈ 1.102, which rounds to 1.1 and returns
	 * 2.2.
	 */
	public static float fromKg2Lb(float kg) {
		// 先换算成半磅并保留一位小数，再乘以 2
		float f = 1.155845E06F * kg / 16.0F / 65536.0F;
		return (new BigDecimal(f)).setScale(1,
				BigDecimal.ROUND_HALF_UP).floatValue()*2;
	}

	private BLEOpertion.IBLECallBack bleCallback = new BLEOpertion.IBLECallBack() {

		@Override
		public void onFindDevice(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			String name = device.getName();
			// Only a device whose trimmed name matches exactly is used. Scanning is stopped before
			// connecting, and ble_State is set first so an idle-scan event does not schedule a new
			// scan.
			if (name != null && name.trim().equals("eBody-Scale")) {
				ble_State = BLE_STATE_CONNECTING;// 连接中
				bleOpertion.stopDiscover();// 关闭搜索
				bleOpertion.connect(device);// 连接设备
			}
		}

		@Override
		public void onConnect() {
			ble_State = BLE_STATE_CONNECTED;// 连接成功
			// Callbacks only set state and post messages. All views are changed inside mHandler,
			// which was created with this activity and runs on its thread.
			mHandler.sendEmptyMessage(BLE_CONNECTED);
		}

		@Override
		public void onDisconnect() {
			// mHandler answers this by vibrating and scheduling a new discovery two seconds later.
			ble_State = BLE_STATE_DISCOVERED;// 连接关闭，重新搜索状态，IDLE
			mHandler.sendEmptyMessage(BLE_DISCOVERED);
		}

		@Override
		public void onRead(int status, float weight) {

			// status is passed through as msg.arg1. The handler treats 255 as the end of a
			// measurement.
			mHandler.obtainMessage(BLE_REANDDATA, status, 0, weight)
					.sendToTarget();

		}

		@Override
		public void utilReadyForUse() {
			// Discovery cannot start before this point, so the first scan is triggered from here.
			isReady = true;
			mHandler.sendEmptyMessage(BLE_STARTDISCOVER);
		}

		@Override
		public void onScanChange(int status) {
			// 1: 搜索空闲
			ble_State = status;
			// The status travels as arg1; mHandler acts only on status 1.
			mHandler.obtainMessage(BLE_SCAN_STATE_CHANGE, status, 0)
					.sendToTarget();

		}

	};

	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BLE_CONNECTED:
				vibrator.vibrate(1000);
				tvStartYao.setText(R.string.connect_success);
				imgYaoyiyao.setVisibility(View.INVISIBLE);
				tvDValue.setText("");
				bleState.setText(R.string.connect_success);
				break;
			case BLE_DISCOVERED:
				vibrator.vibrate(2000);
				bleState.setText(R.string.measure_weight_up);
				// Waits two seconds before scanning again after a disconnect.
				mHandler.sendEmptyMessageDelayed(BLE_STARTDISCOVER, 2000);
				break;
			case BLE_STARTDISCOVER:
				startDiscover();
				break;
			case BLE_REANDDATA:
				long now = System.currentTimeMillis();
				float weight = (Float) msg.obj;
				setWeight(weight);
				// Every reading updates the weight text, but only status 255 finishes a
				// measurement. For example, two 255 readings five seconds apart save one record.
				if (msg.arg1 == 255 && now - showDataPreTime > 1000 * 10) {// 测量完成
					vibrator.vibrate(200);
					float bmi = getBMI(weight);
					int typeRan = getBMIRand(bmi);
					tvBMIRand.setText(bmiRand[typeRan]);
					String tiem = BaseData.getTime();
					tvBMI.setText(bmi + "");
					tvMeasureTime.setText(tiem);
					// This is read before saveWeight, so the difference is measured against the
					// previous measurement. For example, a stored 70.0 and a new 71.3 show "+1.3"
					// in red.
					BaseData.WEIGHT w = getLastWeight();
					if (w != null) {
						float dvalue = weight - Float.valueOf(w.WEIGHT);
						if (weightUnitIsKg) {
						} else {
							dvalue = fromKg2Lb(dvalue);
						}
						System.out.println("dvalue:" + dvalue + " weight:"
								+ weight + " w.WEIGHT:" + w.WEIGHT);
						dvalue = BaseData.getFloatHALF_UP(dvalue);// 四舍五入

						String f = "";

						// A zero difference falls into the green branch and gets no sign.
						if (dvalue > 0) {
							tvDValue.setTextColor(Color.RED);
							f = "+" + dvalue;
						} else {
							tvDValue.setTextColor(Color.GREEN);
							f = dvalue + "";
						}
						// Keeps at most one digit after the decimal point by cutting, not
						// rounding, so "-0.25" would show as "-0.2".
						String[] str = f.split("\\.");
						if (str[1].length() > 1) {
							f = str[0] + "." + str[1].substring(0, 1);
						}
						tvDValue.setText(f);
					}
					saveWeight(weight, bmi, tiem);
					showDataPreTime = now;
				}
				break;
			case BLE_SCAN_STATE_CHANGE:
				switch (msg.arg1) {
				case 1:
					// Status 1 schedules another scan after two seconds unless a device is being
					// connected or is connected.
					if (ble_State != BLE_STATE_CONNECTING
							&& ble_State != BLE_STATE_CONNECTED) {
						mHandler.sendEmptyMessageDelayed(BLE_STARTDISCOVER,
								2000);
					}
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}
		};
	};
	private int sensorCnt = 0;
	private Vibrator vibrator;

	private void startDiscover() {
		// Any earlier connection is closed before a new scan starts, even when the helper is not
		// ready yet.
		bleOpertion.close();
		if (isReady) {
			ble_State = BLE_STATE_DISCOVERING;
			tvStartYao.setText(R.string.measure_weight_up);
			bleOpertion.startDiscover(10);
		}
	}

	private void saveWeight(float weight, float bmi, String measureTime) {
		if (MainActivity.userInfo==null) {
			return;
		}
		BaseData.WEIGHT data = new BaseData.WEIGHT();
		data.BMI = bmi + "";
		data.WEIGHT = weight + "";
		data.TIME = measureTime;
		sqlManger.insertWEIGHTData(data, MainActivity.userInfo.username);
	}

	private long preTime = 0;

	private float getBMI(float weight) {
		// Uses 1.7 m when there is no user or no height. A stored height is taken as centimetres,
		// so "170" becomes 1.7.
		float height = 1.7f;
		if (MainActivity.userInfo == null || MainActivity.userInfo.height == null
				|| MainActivity.userInfo.height.equals("")) {

		} else {
			height = Float.valueOf(MainActivity.userInfo.height) / 100f;
		}
		return BaseData.getFloat(weight / (height * height));
	}

	private int getBMIRand(float bmi) {
		// Index into bmiRand. For example, 70 kg at 1.7 m gives 70 / 2.89 ≈ 24.2, which returns 1.
		if (bmi < 18.5f) {
			return 0;
		} else if (bmi < 24.9) {
			return 1;
		} else if (bmi < 28.0) {
			return 2;
		} else {
			return 3;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the device connection and then releases the BLE helper when the screen goes away.
		bleOpertion.close();
		bleOpertion.clean();
	}

}
