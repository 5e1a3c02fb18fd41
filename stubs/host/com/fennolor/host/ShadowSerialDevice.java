/*
 * Stand-in for the radio side of a paired classic Bluetooth device: a shadow of BluetoothDevice
 * (register with @Config(shadows = ShadowSerialDevice.class)) whose RFCOMM socket is served by the
 * SerialDevice paired under that address; with none, or one switched off, connect fails.
 */
package com.fennolor.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowSerialDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice real;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		SerialDevice d = SerialDevice.byAddress.get(real.getAddress());
		if (d != null && d.on)
			d.attach(socket);
		else
			socket.close(); // nobody answers: connect fails
		return socket;
	}
}
