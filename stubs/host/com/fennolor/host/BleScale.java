/*
 * Stand-in for the "eBody-Scale" Bluetooth LE bathroom scale: it advertises to LE scans while on,
 * serves a GATT client its weight service FFF0 (characteristic FFF4 with the 0x2902 descriptor) and,
 * once notifications are on, notifies the weights it is stepped on with as [status][hi 6 bits][lo]
 * in tenths of a kg, status 255 on the final reading.
 */
package com.fennolor.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleScale {
	public static final String NAME = "eBody-Scale";
	public static final String ADDRESS = "C8:FD:19:5A:00:01";
	private static final long ADVERTISE_MS = 200;

	private final Handler air = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
	private final BluetoothGattService service = new BluetoothGattService(
			UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic weight = new BluetoothGattCharacteristic(
			UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PERMISSION_READ);
	private final BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
			BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
	private final List<byte[]> frames = new ArrayList<>();
	private BluetoothGatt link;
	private boolean on;

	public BleScale() {
		weight.addDescriptor(ccc);
		service.addCharacteristic(weight);
		shadowOf(device).setName(NAME);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/**
	 * Someone steps on: the scale wakes and advertises, and when a client has turned notifications
	 * on it notifies each weight (kg) as the reading settles, the last one as the final reading.
	 */
	public void stepOn(float... kg) {
		for (int i = 0; i < kg.length; i++) {
			int t = Math.round(kg[i] * 10);
			frames.add(new byte[] { (byte) (i == kg.length - 1 ? 255 : 0), (byte) (t >> 8 & 0x3F), (byte) t });
		}
		if (!on) {
			on = true;
			air.post(advertise);
		}
		air.post(this::send);
	}

	/** The scale switches itself off: the link drops and it no longer advertises. */
	public void switchOff() {
		on = false;
		if (linked()) {
			shadowOf(link).notifyDisconnection(ADDRESS);
		}
		link = null;
	}

	private boolean linked() {
		return link != null && shadowOf(link).isConnected() && !shadowOf(link).isClosed();
	}

	// The advertisement: flags, then the complete local name.
	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			if (!on) {
				return;
			}
			if (!linked()) {
				byte[] rec = new byte[5 + NAME.length()];
				System.arraycopy(new byte[] { 2, 0x01, 0x06, (byte) (NAME.length() + 1), 0x09 }, 0, rec, 0, 5);
				System.arraycopy(NAME.getBytes(), 0, rec, 5, NAME.length());
				for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
					cb.onLeScan(device, -60, rec);
				}
			}
			air.postDelayed(this, ADVERTISE_MS);
		}
	};

	// A client's connectGatt: the scale accepts it if on, and reports the link once connectGatt returned.
	private void accept(BluetoothGatt gatt) {
		if (!on || linked()) {
			return;
		}
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(weight);
		ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		air.post(() -> {
			link = gatt;
			shadowOf(gatt).notifyConnection(ADDRESS);
			send();
		});
	}

	private void send() {
		if (!linked() || !Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			return;
		}
		for (byte[] f : frames) {
			weight.setValue(f);
			shadowOf(link).getGattCallback().onCharacteristicChanged(link, weight, f);
		}
		frames.clear();
	}
}
