/*
 * Shows a live blood-oxygen (SpO2) measurement screen for a connected Bluetooth device. Readings,
 * pulse beats, battery voltage and save progress arrive as messages on mHandler, which initWidget
 * registers with StaticReceive and the wave view. The handler updates the number fields, flashes
 * the pulse icon, picks a battery icon, and after a save reloads the five newest history rows into
 * the list. Two drawing runnables run on their own threads: onResume starts or resumes them,
 * onPause pauses them, and onDestroyView stops them. Progress from 0 to 20 is kept in progressVal,
 * so onResume can put it back.
 */
package com.fennolor.CMIHealth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.bluetooth.MyBluetoooth;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.draw.BackGround;
import com.fennolor.draw.DrawPC300SPO2Rect;
import com.fennolor.draw.DrawSPOWave;
import com.fennolor.draw.MyProgressBar;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.NumUtil;

import java.util.List;

public class MainPCNW extends Fragment {

	/**
	 * Posted by the timer thread in showPulse to hide the pulse icon again.
	 */
	public static final int RECEIVEMSG_PULSE_OFF = 0x115;
	/**
	 * Private message code that re-posts itself every 500 ms to make the battery icon blink while
	 * the level is zero.
	 */
	private static final int BATTERY_ZERO = 0x302;
	private MainActivity father;
	private SQLManager mySQLManager;
	private SettingEdit settingEdit;
	private View view;
	private Thread drawThread = null;

	/**
	 * History rows for the current user, shown by MySpoDataAdapter. intiData reloads them and cuts
	 * the list to five.
	 */
	private List<BaseData.SPO2_S> spodata = null;

	private TextView tv_SPO2, tv_PR, tv_PI;
	private ImageView imgPulse, imgBattery;

	private DrawSPOWave drawrunble;
	private Thread drawPC300SPO2RectThread;
	private DrawPC300SPO2Rect drawPC300SPO2Rect;

	private ListView historyList;
	private LinearLayout proLayout;
	private TextView proTextView;
	private MyProgressBar progressBar;
	/**
	 * Last progress step, from 0 to 20. onResume redraws it after the bar is cleared, and a
	 * sensor-off status sets it back to 0.
	 */
	public int progressVal = 0;

	/**
	 * A Handler made with no Looper binds to the thread that builds the fragment, so the view
	 * changes below run on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case StaticReceive.MSG_DATA_SPO2_PARA:
				// A false status is handled as the sensor being off: progress resets, the
				// sonde-off text is spoken, the wave is cleared and any queued blink message is
				// removed.
				if (!msg.getData().getBoolean("nStatus")) {
					progressVal = 0;
					MainActivity.speech.showMsg(
							father.getResources().getString(
									R.string.measure_sonde_off),
							father.mHandler, false);
					drawrunble.cleanWaveData();
					mHandler.removeMessages(BATTERY_ZERO);
				} else {
					int spo2 = msg.getData().getInt("nSpO2");
					int nPR = msg.getData().getInt("nPR");
					// The float is turned into text, so a zero PI becomes "0.0", which setTVtext
					// shows as the no-data string.
					String piT = new StringBuilder().append(
							msg.getData().getFloat("fPI")).toString();
					setTVSPO2(new StringBuilder().append(spo2).toString());
					setTVPR(new StringBuilder().append(nPR).toString());
					setTVPI(piT);
				}
				break;
			case RECEIVEMSG_PULSE_OFF:
				showPulse(false);
				break;
			case StaticReceive.MSG_DATA_PULSE:
				showPulse(true);
				break;
			case StaticReceive.MSG_DATA_BATTERY:
				// obj is unboxed as a Float voltage. For example, 2.9 is not below 2.8 but is
				// below 3.0, so n is 2. Any value of 3.0 or more keeps n at 3.
				float b = (float) msg.obj;
				int n = 3;
				if (b < 2.5)
					n = 0;
				else if (b < 2.8F)
					n = 1;
				else if (b < 3.0)
					n = 2;
				setBattery(n);
				break;
			// Toggles visibility on each pass and queues itself again, so it keeps going until
			// setBattery or the sensor-off case removes the pending message.
			case BATTERY_ZERO:
				// blink the battery icon while the battery is empty
				if (imgBattery.isShown()) {
					imgBattery.setVisibility(View.INVISIBLE);
				} else {
					imgBattery.setVisibility(View.VISIBLE);
				}
				mHandler.sendEmptyMessageDelayed(BATTERY_ZERO, 500);
				break;
			case StaticReceive.MSG_SAVE_SPO_DATA:
				{
					// 20 is the bar's maximum, so the save is shown as complete before the history
					// list is read again from the database.
					setProgroess(20);
					intiData();
					String speechMsg = father.getResources().getString(
							R.string.measure_over_saved)
							+ ", "
							+ father.getResources().getString(
									R.string.const_spo2_text) + ": "
							+ NumUtil.analyze(msg.arg1)
							+ getResources().getString(
									R.string.const_spo2_unit_text_sp) + ", "
							+ father.getResources().getString(
									R.string.const_pr_text)
							+ ": " + NumUtil.analyze(msg.arg2);
					// arg1 carries the SpO2 value and arg2 the pulse rate. Both are formatted by
					// NumUtil.analyze before they are spoken.
					MainActivity.speech.showMsg(speechMsg, father.mHandler,
							true);
				}
				break;
			case StaticReceive.MSG_SAVE_SPO_DATA_ADD:
				// arg1 is an intermediate progress step on the 0 to 20 scale.
				setProgroess(msg.arg1);
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Indexed by the battery level 0 to 3 that the MSG_DATA_BATTERY case computes.
	 */
	private int[] batteryRes = new int[] { R.drawable.battery_0,
			R.drawable.battery_1, R.drawable.battery_2, R.drawable.battery_3 };
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a MainActivity, or this cast throws ClassCastException.
		father = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.main_context_pc60nw, container, false);
		initWidget(view);
		return view;
	}

	private void initWidget(View view) {
		settingEdit = SettingEdit.getSharedPre(father);
		mySQLManager = SQLManager.getSQLManger(father);
		proLayout = (LinearLayout) view.findViewById(R.id.realplay_spo2_pro_layout);
		proTextView = (TextView) view.findViewById(R.id.realplay_spo2_pro_text);
		progressBar = (MyProgressBar) view.findViewById(R.id.realplay_spo2_pro);

		tv_SPO2 = (TextView) view.findViewById(R.id.realplay_spo2_spo2);
		tv_PR = (TextView) view.findViewById(R.id.realplay_spo2_pr);
		tv_PI = (TextView) view.findViewById(R.id.realplay_spo2_pi);
		imgPulse = (ImageView) view.findViewById(R.id.realplay_spo2_pulse);
		imgBattery = (ImageView) view.findViewById(R.id.realplay_spo2_battery);
		historyList = (ListView) view.findViewById(R.id.realplay_spo2_historylist);

		BackGround bg = (BackGround) view.findViewById(R.id.realplay_spo2_draw_bg);
		drawrunble = (DrawSPOWave) view.findViewById(R.id.realplay_spo2_draw_wave);
		drawPC300SPO2Rect = (DrawPC300SPO2Rect) view
				.findViewById(R.id.realplay_spo2_draw_rect);
		// The title shows the name of the connected device, so getConDevice must return a device
		// by the time the view is built.
		father.TV_Title.setText(MyBluetoooth.getConDevice().getName());
		bg.setDrawScale(false);
		drawrunble.setmHandler(mHandler);
		// From here on, parsed device data and wave-view messages are delivered to this fragment's
		// handler.
		StaticReceive.setmHandler(mHandler);

		// With no user info, the progress widgets are hidden. onResume later sets proLayout again
		// from the SpO2 setting.
		if (MainActivity.userInfo == null) {
			view.findViewById(R.id.realplay_spo2_pro_layout).setVisibility(View.GONE);
			view.findViewById(R.id.realplay_spo2_pro_text).setVisibility(View.GONE);
			view.findViewById(R.id.realplay_spo2_pro).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.realplay_spo2_pro_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.realplay_spo2_pro_text).setVisibility(View.VISIBLE);
			view.findViewById(R.id.realplay_spo2_pro).setVisibility(View.VISIBLE);
		}
		// The maximum of 20 matches the step scale that setProgroess converts to a percentage.
		progressBar.setMax(20);
		progressBar.setBackgroundColor(Color.rgb(238, 238, 238));
		progressBar.setProgreesColor(Color.GREEN);
	}

	/**
	 * Cuts from the end until five rows remain. A list of 8 loses indexes 7, 6 and 5 and keeps the
	 * first five.
	 */
	private void intiData() {
		spodata = mySQLManager.getSPOData(MainActivity.getUsername());

		MySpoDataAdapter adapter = new MySpoDataAdapter();

		if (spodata != null && !spodata.isEmpty()) {
			while (spodata.size() > 5) {
				spodata.remove(spodata.size() - 1);
			}
		}
		// A new adapter is set on every reload, so the list always reads the current spodata.
		historyList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Converts a step into a percentage label. For example, 10 gives 10 * 100 / 20 = 50.0, shown
	 * as "50.0%". Step 20 shows the saved text instead.
	 */
	private void setProgroess(int pro) {
		// Does nothing when isSpoData is true, matching onResume, which hides proLayout in that
		// case.
		if (!settingEdit.isSpoData() && proTextView != null) {
			progressBar.setProgrees(pro);
			if (pro == 20) {
				proTextView.setText(R.string.measure_over_saved);
			} else {
				float prog = (float) (pro * 100) / 20;
				proTextView.setText(new StringBuilder().append(
						father.getResources().getString(
								R.string.measure_spo2_progress)).append(prog)
						.append("%").toString());
			}
			progressVal = pro;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseDraw();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (MainActivity.speech == null)
			MainActivity.speech = new MySpeech(father);
		intiData();
		// The bar is cleared here, then setProgroess(progressVal) below restores the last known
		// step.
		progressBar.setProgrees(0);


		if (settingEdit.isSpoData()) {
			proLayout.setVisibility(View.GONE);
		} else {
			proLayout.setVisibility(View.VISIBLE);
		}
		startDraw();
		setProgroess(progressVal);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopDraw();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void setTVSPO2(String data) {
		setTVtext(tv_SPO2, data);
	}

	private void setTVPR(String data) {
		setTVtext(tv_PR, data);
	}

	private void setTVPI(String data) {
		setTVtext(tv_PI, data);
	}

	/**
	 * Null or empty text leaves the field unchanged. "0" or "0.0" shows the no-data string.
	 */
	private void setTVtext(TextView tv, String msg) {
		if (tv != null && msg != null && !msg.equals("")) {
			if (msg.equals("0") || msg.equals("0.0"))
				tv.setText(father.getResources().getString(
						R.string.const_data_nodata));
			else
				tv.setText(msg);
		}
	}

	private void showPulse(boolean isShow) {
		if (isShow) {
			imgPulse.setVisibility(View.VISIBLE);
			// After 50 ms the thread posts RECEIVEMSG_PULSE_OFF, so each pulse message makes the
			// icon flash briefly.
			new Thread() {

				@Override
				public void run() {
					super.run();
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(RECEIVEMSG_PULSE_OFF);
				}

			}.start();
		} else {
			imgPulse.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Creates both drawing threads only on the first call after stopDraw. Later calls only resume
	 * the runnables if they are paused.
	 */
	private void startDraw() {
		if (drawThread == null) {
			drawThread = new Thread(drawrunble, "DrawPC60NWThread");
			drawThread.start();

			drawPC300SPO2RectThread = new Thread(drawPC300SPO2Rect,
					"DrawPC300RectThread");
			drawPC300SPO2RectThread.start();
		} else {
			if (drawrunble.isPause()) {
				drawrunble.Continue();
				drawPC300SPO2Rect.Continue();
			}
		}
	}

	private void setBattery(int battery) {
		imgBattery.setImageResource(batteryRes[battery]);
		// A blink is started only if none is queued, so repeated zero readings do not stack extra
		// toggling messages.
		if (battery == 0) {
			if (!mHandler.hasMessages(BATTERY_ZERO))
				mHandler.sendEmptyMessage(BATTERY_ZERO);
		} else {
			imgBattery.setVisibility(View.VISIBLE);
			if (mHandler.hasMessages(BATTERY_ZERO))
				mHandler.removeMessages(BATTERY_ZERO);
		}
	}

	private void stopDraw() {
		father.ImgTitleShare.setVisibility(View.INVISIBLE);
		if (!drawrunble.isStop()) {
			drawrunble.Stop();
			drawPC300SPO2Rect.Stop();
		}
		// Clearing the thread fields makes the next startDraw create new threads instead of
		// resuming stopped ones.
		drawThread = null;
		drawPC300SPO2RectThread = null;
	}

	/**
	 * Pausing is skipped when the threads were never started or have already been stopped.
	 */
	private void pauseDraw() {
		if (drawThread != null) {
			if (!drawrunble.isPause()) {
				drawrunble.Pause();
				drawPC300SPO2Rect.Pause();
			}
		}
	}

	class MySpoDataAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MySpoDataAdapter() {
			inflater = LayoutInflater.from(father);
		}

		@Override
		public int getCount() {
			return spodata.size();
		}

		@Override
		public Object getItem(int position) {
			return spodata.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyLayout layout = null;
			if (convertView == null) {
				layout = new MyLayout();
				convertView = inflater.inflate(R.layout.playback_childspo, null);
				layout.tv_Time = (TextView) convertView
						.findViewById(R.id.pb_childlist_time);
				layout.tv_SPO = (TextView) convertView
						.findViewById(R.id.pb_childlist_spo_spo);
				layout.tv_PR = (TextView) convertView
						.findViewById(R.id.pb_childlist_spo_pr);
				layout.tv_PI = (TextView) convertView
						.findViewById(R.id.pb_childlist_spo_pi);
				convertView.setTag(layout);
			} else {
				layout = (MyLayout) convertView.getTag();
			}

			// Underscores in the stored time become colons, for example "10_15_30" becomes
			// "10:15:30".
			layout.tv_Time.setText(spodata.get(position).TIME.replace("_", ":"));
			layout.tv_SPO.setText(new StringBuilder().append(
					spodata.get(position).SPO2).toString());
			layout.tv_PR.setText(new StringBuilder().append(
					spodata.get(position).PR).toString());
			layout.tv_PI.setText(new StringBuilder().append(
					spodata.get(position).PI).toString());

			return convertView;
		}

		class MyLayout {
			public TextView tv_Time, tv_SPO, tv_PR, tv_PI;

		}
	}
}
