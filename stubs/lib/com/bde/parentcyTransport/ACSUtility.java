/*
 * Stand-in for the vendor BLE serial SDK (com.bde.parentcyTransport): only the members the app
 * calls, as a plain serial port over Android's Bluetooth LE API (scan, GATT, one notifying and
 * one writable characteristic).
 */
package com.bde.parentcyTransport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ACSUtility {
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public interface IACSUtilityCallback {
		void didClosePort(blePort port);

		void didFinishedEnumPorts();

		void didFoundPort(blePort port);

		void didOpenPort(blePort port, Boolean ok);

		void didPackageReceived(blePort port, byte[] data);

		void didPackageSended(boolean ok);

		void heartbeatDebug();

		void utilReadyForUse();
	}

	/** one BLE device that can be opened as a serial port */
	public static class blePort {
		public BluetoothDevice _device;

		public blePort(BluetoothDevice device) {
			_device = device;
		}
	}

	private final Context context;
	private final IACSUtilityCallback callback;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> found = new ArrayList<String>();
	private blePort port;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic tx;
	private boolean opened;

	private final BluetoothAdapter.LeScanCallback scan = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] record) {
			if (!found.contains(device.getAddress())) {
				found.add(device.getAddress());
				handler.post(new Runnable() {
					public void run() {
						callback.didFoundPort(new blePort(device));
					}
				});
			}
		}
	};

	private final Runnable enumEnd = new Runnable() {
		public void run() {
			stopEnum();
			callback.didFinishedEnumPorts();
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
				g.discoverServices();
			else if (opened) {
				opened = false;
				callback.didClosePort(port);
			} else
				callback.didOpenPort(port, false);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattCharacteristic rx = null;
			tx = null;
			for (BluetoothGattService s : g.getServices())
				for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
					int p = c.getProperties();
					if (rx == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
						rx = c;
					if (tx == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
						tx = c;
				}
			opened = rx != null && tx != null && g.setCharacteristicNotification(rx, true);
			if (opened && rx.getDescriptor(CCC) != null) {
				BluetoothGattDescriptor d = rx.getDescriptor(CCC);
				d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				g.writeDescriptor(d);
			}
			callback.didOpenPort(port, opened);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			callback.didPackageReceived(port, c.getValue());
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			callback.didPackageSended(status == BluetoothGatt.GATT_SUCCESS);
		}
	};

	public ACSUtility(Context context, IACSUtilityCallback callback) {
		this.context = context;
		this.callback = callback;
		handler.post(new Runnable() {
			public void run() {
				ACSUtility.this.callback.utilReadyForUse();
			}
		});
	}

	/** scans for ports for the given seconds, then reports didFinishedEnumPorts */
	public void enumAllPorts(float seconds) {
		found.clear();
		adapter.startLeScan(scan);
		handler.postDelayed(enumEnd, (long) (seconds * 1000));
	}

	public void stopEnum() {
		handler.removeCallbacks(enumEnd);
		adapter.stopLeScan(scan);
	}

	public boolean isPortOpened(blePort p) {
		return opened && port != null && p != null && port._device.equals(p._device);
	}

	public void openPort(blePort p) {
		closePort();
		port = p;
		gatt = p._device.connectGatt(context, false, gattCallback);
	}

	public void openPort(String address) {
		openPort(new blePort(adapter.getRemoteDevice(address)));
	}

	public void writePort(byte[] data) {
		if (opened && tx != null) {
			tx.setValue(data);
			gatt.writeCharacteristic(tx);
		}
	}

	public void closePort() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
			if (opened) {
				opened = false;
				callback.didClosePort(port);
			}
		}
	}

	public void closeACSUtility() {
		stopEnum();
		closePort();
	}
}
