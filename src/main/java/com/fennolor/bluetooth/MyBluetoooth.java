package com.fennolor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.base.BLUReader;
import com.fennolor.base.BLUSender;
import com.fennolor.recvdata.StaticReceive;

import java.io.IOException;
import java.util.UUID;

/**
 * Owns the classic Bluetooth link: an RFCOMM serial (SPP) socket to one device, whose streams feed
 * StaticReceive. Device classes are the home grid positions: 1 oximeter, 2 PC_300SNT,
 * 3 PC-200/PC-100, 4 PC80B.
 */
public class MyBluetoooth {
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static boolean isConnected = false;
	private static BluetoothDevice conDevice;
	private static BluetoothSocket socket;

	public static BluetoothDevice getConDevice() {
		return conDevice;
	}

	/** @return the grid class of a device name, 0 for a name of no class */
	public static int getDeviceClass(String name) {
		if (name == null)
			return 0;
		name = name.trim();
		if (name.equals("PC-60NW-1") || name.equals("PC-60NW") || name.equals("POD"))
			return 1;
		if (name.equals("PC_300SNT"))
			return 2;
		if (name.equals("PC-200") || name.equals("PC-100"))
			return 3;
		if (name.equals("PC80B"))
			return 4;
		return 0;
	}

	/** @return whether the name belongs to grid class dev */
	public static boolean checkName(String name, int dev) {
		return dev > 0 && getDeviceClass(name) == dev;
	}

	/**
	 * Opens the serial socket to the device (blocking), starts receiving from it and sends the
	 * state_change broadcast.
	 */
	public static void connect(Context context, BluetoothDevice device) throws IOException {
		BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
		try {
			s.connect();
			StaticReceive.startReceive(context, device.getName().trim(), new BLUReader(s.getInputStream()),
					new BLUSender(s.getOutputStream()), new Handler(Looper.getMainLooper()));
		} catch (IOException e) {
			s.close();
			throw e;
		}
		socket = s;
		conDevice = device;
		isConnected = true;
		Intent intent = new Intent("state_change");
		intent.putExtra("arg1", "CONNECTED");
		context.sendBroadcast(intent);
	}

	/** Stops receiving and closes the link; does nothing when not connected. */
	public static synchronized void disconnect() {
		if (!isConnected)
			return;
		isConnected = false;
		StaticReceive.StopReceive();
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}
}
