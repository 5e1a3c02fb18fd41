/*
 * Runs the home screen as a fragment that shows a grid of five items and a line telling whether,
 * and to which device, a Bluetooth link is open. Tapping position 0 opens the weight screen
 * directly. Taps on positions 1 to 4 go through conDevice, which either asks MainActivity's
 * handler to launch the connect screen or sends it the message for the matching page. A broadcast
 * receiver registered in onAttach and unregistered in onDetach keeps the connection text current.
 * onAttach must run before onCreate, because the adapter is built with the context stored there.
 */
package com.fennolor.CMIHealth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.bluetooth.ConnectActivity;
import com.fennolor.bluetooth.MyBluetoooth;
import com.fennolor.bluetooth.ble.BLEOpertion;
import com.fennolor.playback.GridViewItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * MainContext实现了首页main的功能,系统检测蓝牙是否连接并将其显示出来,点击某项即通过mHandler（其数值为MainActivity传递而来）
 * 传递给MainActivity
 */
public class MainContext extends Fragment {
	//MainActivity
	private MainActivity father;
	//父类Activity
	private Context context;
	//各项的图像Icon
	private List<HashMap<String, Object>> itemResources;
	//GridView控件  其内部一个Item为一个View  能够加载自己设计的item图像 ,跟ListView有异曲同工之妙
	//文件位于com.creative.playback包的GridViewItemAdapter类
	private GridViewItemAdapter adapter;
	//显示连接状况，当连接成功便在TextView控件上显示已连接验证的设备名称
	private TextView tv_DeviceName;
	//项目中显示的5个选项
	private GridView gridViewItem;
	//GridView中各项的背景资源ID
	public int[] bgdrawable = { R.drawable.item_bg_weight,
			R.drawable.item_bg_green, R.drawable.item_bg_blue,
			R.drawable.item_bg_brown, R.drawable.item_bg_cyan, };
	//GridView点击事件监听
	private AdapterView.OnItemClickListener MyOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The grid position maps to an action. Position 0 opens weight. Positions 1 to 4 pass
			// the position itself as the device index to conDevice. Positions 2 and 3 request the
			// same page message and differ only in that index.
			switch (position) {
			case 0:
				startWeightActivity();
				break;
			case 1:
				conDevice(1, MainActivity.MAIN_MSG_PC60NW);
				break;
			case 2:
				conDevice(2, MainActivity.MAIN_MSG_PC300);
				break;
			case 3:
				conDevice(3, MainActivity.MAIN_MSG_PC300);
				break;
			case 4:
				conDevice(4, MainActivity.MAIN_MSG_PC80B);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		//获得上下文的引用，其实是该类的父类Activity的引用
		context = activity;
		// The cast requires the host activity to be a MainActivity, whose handler is used by
		// conDevice; any other host throws ClassCastException here.
		father = (MainActivity) activity;
		//添加广播选项，处理系统蓝牙的连接
		IntentFilter filter = new IntentFilter();
		filter.addAction("state_change");
		filter.addAction("disconnect");
		// A not-exported receiver only gets broadcasts sent from within this app. It must be
		// unregistered in onDetach, or the context keeps a reference to this fragment.
		context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//添加内容所需要的ItemIcon
		int[] item_Icon = { R.drawable.main_item_weight, R.drawable.main_item_nw,
				R.drawable.main_item_snt, R.drawable.main_item_snt_q,
				R.drawable.main_item_b};

		// Each map pairs one icon with the background at the same index. The loop runs over
		// item_Icon, so item_Icon may never be longer than bgdrawable.
		itemResources = new ArrayList<HashMap<String, Object>>();
		//将Icon资源跟背景资源加入到ItemResources中
		for (int i = 0; i < item_Icon.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", item_Icon[i]);
			map.put("bg", bgdrawable[i]);
			itemResources.add(map);
		}
		//添加自义定Adapter adapter ,用于改变Item的资源 内部自带添加和改变资源的函数
		adapter = new GridViewItemAdapter(itemResources, context);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_context_frame, container,
				false);
		gridViewItem = (GridView) view.findViewById(R.id.main_item_gridview);
		tv_DeviceName = (TextView) view.findViewById(R.id.main_connect_text);
		//如果连接，则显示蓝牙检测的名称，否则置空
		if (MyBluetoooth.isConnected)
			setConName(MyBluetoooth.getConDevice().getName());
		else
			setConName(null);
		// The adapter was built once in onCreate, so a recreated view reuses the same item list
		// and its focus state.
		gridViewItem.setAdapter(adapter);
		gridViewItem.setOnItemClickListener(MyOnItemClickListener);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * <p>点击Weight项后决定跳转Activity的类型
	 */
	private void startWeightActivity() {

		// There are three outcomes: without BLE support a toast is shown; with no classic
		// connection open, WeightActivity starts; with a connection already open, the
		// device-mismatch toast is shown instead.
		if (!BLEOpertion.isCanUseBLE(father))
			Toast.makeText(context, R.string.connect_notsupperble,
					Toast.LENGTH_LONG).show();
		else if (!MyBluetoooth.isConnected) {
			Intent i = new Intent(father, WeightActivity.class);
			father.startActivity(i);
		} else
			Toast.makeText(context, R.string.connect_devnotmate, Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * <p>
	 * 活动之间的跳转
	 * 
	 * @param dev
	 *            :设备的类型
	 * 
	 * @param fragment
	 *            :点击事件后需要跳转的页面
	 */
	private void conDevice(int dev, int fragment) {
		// With no connection, MainActivity's handler receives the connect intent as obj and the
		// target page as arg1. For example, tapping position 4 sends an intent with extra "device"
		// = 4 and arg1 = MAIN_MSG_PC80B.
		if (!MyBluetoooth.isConnected) {
			Intent i = new Intent(context, ConnectActivity.class);
			i.putExtra("device", dev);
			father.mHandler.obtainMessage(MainActivity.MAIN_MSG_STARTINTENT_RESULT, fragment, 0, i).sendToTarget();
		} else {
			// With a connection open, the trimmed device name must pass checkName for the tapped
			// device index. On a match the page constant is sent as an empty message's what;
			// otherwise only a toast appears.
			String name = MyBluetoooth.getConDevice().getName().trim();
			if (MyBluetoooth.checkName(name, dev))
				father.mHandler.sendEmptyMessage(fragment);
			else
				Toast.makeText(context, R.string.connect_devnotmate,
						Toast.LENGTH_LONG).show();
		}
	}

	public void setItemFocus(int position, boolean isfocus) {
		// This delegates to the adapter, which exists only after onCreate, so calling it earlier
		// would throw.
		adapter.setItemFocus(position, isfocus);
	}

	private void setConName(String devName) {
		if (devName != null) {
			// One device name is rewritten to its hyphenated display form before being inserted
			// into the HTML.
			if (devName.equals("PC80B"))
				devName = "PC-80B";
			// The label string is followed by the device name wrapped in a red font tag.
			// Html.fromHtml turns this markup into styled text for the TextView.
			String text = getResources().getString(R.string.main_connectname) + "<html><font color=\"#ff0000\">" + devName + "</html>";
			tv_DeviceName.setText(Html.fromHtml(text));
		} else
			tv_DeviceName.setText(R.string.main_swtich_device);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// This matches the registration in onAttach, using the same activity context.
		context.unregisterReceiver(receiver);
	}

	//监听蓝牙连接状态的变化
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//更新设备连接状态
			if (action.equals("state_change")) {
				// Only a "CONNECTED" value in extra "arg1" shows the device name; any other
				// state_change status leaves the text unchanged. A "disconnect" broadcast restores
				// the pick-a-device prompt.
				String status = intent.getStringExtra("arg1");
				if ("CONNECTED".equals(status)) {
					setConName(MyBluetoooth.getConDevice().getName());
				}
			} else if (action.equals("disconnect"))
				setConName(null);
		}
	};
}
