/*
 * Wraps a bound BLE service for a weight scale: it scans for devices, connects by address, and
 * turns notification bytes into unit and weight readings delivered to an IBLECallBack. The
 * constructor starts and binds the service. Once binding yields a service whose initialize
 * succeeds, utilReadyForUse fires and connect calls can reach it. The service is given mHandler,
 * and connection events and data come back to it as Messages. connectStatus tracks the normal,
 * connecting and connected states and is shared by the scan, connect and handler code.
 */
package com.calmera.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.UUID;

public class BLEOpertion {

	public interface IBLECallBack {
		public void utilReadyForUse();

		public void onFindDevice(BluetoothDevice device, int rssi,
				byte[] scanRecord);

		public void onScanChange(int what);

		public void onConnect();

		public void onDisconnect();

		public void onRead(int unit, float weight);
	}

	/**
	 * Milliseconds; static, so a timeout set through startDiscover applies to every instance.
	 */
	private static long SCAN_PERIOD = 10 * 1000; // 扫描时间
	private final UUID WEIGHT_SERVICE_UUID = UUID
			.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;

	private Context mContext;
	private BluetoothLeService mService;
	private IBLECallBack callback;
	private final int CONNECT_STATUS_NORMAL = 0;
	private final int CONNECT_STATUS_CONNECTING = 1;
	private final int CONNECT_STATUS_CONNECTED = 2;
	private int connectStatus = CONNECT_STATUS_NORMAL;

	public BLEOpertion(Context mContext, IBLECallBack callBack) {
		this.mContext = mContext;
		callback = callBack;

		final BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		Intent intent = new Intent();
		intent.setClass(mContext, BluetoothLeService.class);
		mContext.startService(intent);
		mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	public void startDiscover(int timeOut) {
		if (mBluetoothAdapter != null) {
			// Seconds to milliseconds: a timeOut of 10 becomes 10000.
			SCAN_PERIOD = timeOut * 1000;
			scanLeDevice(true);
		}
	}

	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// The stop runnable is queued before scanning starts, so each scan ends by itself
			// after SCAN_PERIOD unless stopDiscover removes it first.
			mHandler.postDelayed(runnableScanStop, SCAN_PERIOD);
			mBluetoothAdapter.startLeScan(scanCallback);
			callback.onScanChange(0);
		} else {
			mHandler.removeCallbacks(runnableScanStop);
			mBluetoothAdapter.stopLeScan(scanCallback);
			// Ending a scan drops a pending connecting state back to normal so
			// connect(BluetoothDevice) will accept a device again; a live connection keeps its
			// state.
			if (connectStatus != CONNECT_STATUS_CONNECTED)
				connectStatus = CONNECT_STATUS_NORMAL;
		}
	}

	private Runnable runnableScanStop = new Runnable() {

		@Override
		public void run() {
			scanLeDevice(false);
			// onScanChange(1) is reported only for the timed stop; stopDiscover reports nothing.
			callback.onScanChange(1);
		}
	};

	public void stopDiscover() {
		scanLeDevice(false);
	}

	public void connect(String address) {
		if (mBluetoothAdapter != null
				&& BluetoothAdapter.checkBluetoothAddress(address)
				&& mService != null) {
			// Marked connecting before the call; the handler later moves it to connected or back
			// to normal. This overload does not check the current state.
			connectStatus = CONNECT_STATUS_CONNECTING;
			mService.connect(address);
		}
	}

	public void connect(BluetoothDevice device) {
		// Proceeds only from the normal state, so devices picked during a connect attempt or a
		// live connection are ignored.
		if (mBluetoothAdapter != null && device != null
				&& connectStatus == CONNECT_STATUS_NORMAL)
			connect(device.getAddress());
	}

	public void close() {
		if (mService != null)
			mService.close();
		connectStatus = CONNECT_STATUS_NORMAL;
	}

	public void clean() {
		close();
		mService = null;
		// After this mService is null, so later connect calls do nothing.
		mContext.unbindService(conn);
	}

	public boolean isConnected() {
		return connectStatus == CONNECT_STATUS_CONNECTED;
	}

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((BluetoothLeService.LocalBinder) service).getService();
			// Hands the service this handler so its GATT callbacks post their MSG_GATT_* and data
			// messages here.
			mService.setmHandler(mHandler);

			// If no Bluetooth adapter can be obtained, utilReadyForUse never fires.
			if (!mService.initialize()) {
				return;
			}

			callback.utilReadyForUse();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService.close();
			mService = null;
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BluetoothLeService.MSG_GATT_CONNECTED:
				callback.onConnect();
				connectStatus = CONNECT_STATUS_CONNECTED;
				break;
			case BluetoothLeService.MSG_GATT_DISCONNECTED:
				callback.onDisconnect();
				connectStatus = CONNECT_STATUS_NORMAL;
				break;
			case BluetoothLeService.MSG_DATA_AVAILABLE:
				byte[] data = msg.getData().getByteArray(
						BluetoothLeService.DATA_AVAILABLE);
				// Byte 0 is the unit as 0..255; bytes 1 and 2 form a 14-bit weight in tenths, with
				// the top two bits of byte 1 dropped. Example: 0x01, 0xF4 gives 256 + 244 = 500,
				// reported as 50.0; the largest is 0x3FFF = 16383, or 1638.3.
				if (data.length >= 3) {
					int temp1 = 0x3F & data[1];
					int temp2 = 0xFF & data[2];
					int rawWeight = (temp1 << 8) + temp2;
					callback.onRead((0xFF & data[0]), rawWeight / 10.0f);
				}
			}
		}
	};

	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Every advertisement seen is forwarded with no filtering by service or name.
			callback.onFindDevice(device, rssi, scanRecord);// 发现一个設備
		}
	};
}
