/*
 * Stand-in base for the classic Bluetooth measuring devices: one serial (RFCOMM) link per
 * connection, served by a small loop that reads the app's command frames (CRC-8 checked) and
 * writes the frames the device sends. Subclasses speak one protocol (see ShadowSerialDevice).
 */
package com.fennolor.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class SerialDevice {
	static final Map<String, SerialDevice> byAddress = new HashMap<String, SerialDevice>();

	public final String name;
	public final String address;
	/** a switched-off device does not answer a connect */
	public volatile boolean on = true;
	/** every command frame the app sent, in order */
	public final List<byte[]> commands = new ArrayList<byte[]>();
	private final int head, lenAt;
	private volatile BlockingQueue<byte[]> out;

	/** @param head first byte of a command frame; @param lenAt index of its length byte (frame = len + 4) */
	protected SerialDevice(String name, int head, int lenAt) {
		this.name = name;
		this.head = head;
		this.lenAt = lenAt;
		address = String.format("00:15:83:00:%02X:%02X", (name.hashCode() >> 8) & 0xFF, name.hashCode() & 0xFF);
	}

	/** the phone's view of this device, named as the device advertises itself */
	public BluetoothDevice device() {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		((ShadowBluetoothDevice) Shadow.extract(d)).setName(name);
		byAddress.put(address, this);
		return d;
	}

	/** answers one whole command frame from the app */
	protected abstract void onCommand(byte[] f);

	/** sends a frame made of these bytes and their CRC-8 */
	protected void send(int... bytes) {
		byte[] f = new byte[bytes.length + 1];
		for (int i = 0; i < bytes.length; i++)
			f[i] = (byte) bytes[i];
		f[bytes.length] = crc(f, bytes.length);
		BlockingQueue<byte[]> q = out;
		if (q != null)
			q.add(f);
	}

	/** whether a link is open now */
	public boolean linked() {
		return out != null;
	}

	/** Dallas/Maxim CRC-8 (reflected 0x8C, start 0) of the first n bytes */
	public static byte crc(byte[] f, int n) {
		int c = 0;
		for (int i = 0; i < n; i++) {
			c ^= f[i] & 0xFF;
			for (int b = 0; b < 8; b++)
				c = (c & 1) != 0 ? (c >>> 1) ^ 0x8C : c >>> 1;
		}
		return (byte) c;
	}

	/** serves a new socket to this device until the app closes it */
	void attach(final BluetoothSocket socket) {
		ShadowBluetoothSocket s = Shadow.extract(socket);
		final OutputStream toApp = s.getInputStreamFeeder();
		final InputStream fromApp = s.getOutputStreamSink();
		final BlockingQueue<byte[]> q = new LinkedBlockingQueue<byte[]>();
		out = q;
		Thread t = new Thread(name + " device") {
			public void run() {
				List<Byte> in = new ArrayList<Byte>();
				boolean was = false;
				try {
					while (out == q && !(was && !socket.isConnected())) {
						was |= socket.isConnected();
						while (fromApp.available() > 0)
							in.add((byte) fromApp.read());
						take(in);
						byte[] f = q.poll(10, TimeUnit.MILLISECONDS);
						if (f != null && was) {
							toApp.write(f);
							toApp.flush();
						}
					}
				} catch (Exception e) {
					// the app's end is gone
				} finally {
					if (out == q)
						out = null;
					try {
						toApp.close();
					} catch (Exception e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void take(List<Byte> in) {
		while (!in.isEmpty()) {
			if ((in.get(0) & 0xFF) != head) {
				in.remove(0);
				continue;
			}
			if (in.size() <= lenAt)
				return;
			int n = (in.get(lenAt) & 0xFF) + 4;
			if (in.size() < n)
				return;
			byte[] f = new byte[n];
			for (int i = 0; i < n; i++)
				f[i] = in.get(i);
			if (crc(f, n - 1) != f[n - 1]) {
				in.remove(0);
				continue;
			}
			in.subList(0, n).clear();
			synchronized (commands) {
				commands.add(f);
			}
			onCommand(f);
		}
	}
}
