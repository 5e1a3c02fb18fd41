/*
 * Stand-in for the PC-60NW / POD finger oximeter: acknowledges the keep-alive and the
 * parameter/wave enable commands, answers the version query, and sends the SpO2 readings and
 * pleth samples its caller gives while their stream is enabled (held until then).
 * Frames: AA 55 0F | len | type | payload | CRC-8.
 */
package com.fennolor.host;

import java.util.ArrayList;
import java.util.List;

public class Pc60nw extends SerialDevice {
	public int sw = 0x12, hw = 0x21;
	private boolean params, wave;
	private final List<int[]> held = new ArrayList<int[]>();

	public Pc60nw(String name) {
		super(name, 0xAA, 3);
	}

	private synchronized void frame(int type, int... payload) {
		int[] f = new int[payload.length + 5];
		f[0] = 0xAA;
		f[1] = 0x55;
		f[2] = 0x0F;
		f[3] = payload.length + 2;
		f[4] = type;
		System.arraycopy(payload, 0, f, 5, payload.length);
		if ((type == 1 && !params) || (type == 2 && !wave))
			held.add(f);
		else
			send(f);
	}

	@Override
	protected synchronized void onCommand(byte[] f) {
		int type = f[4] & 0xFF, on = f.length > 6 ? f[5] : 0;
		if (type == 0x80)
			frame(0, 0);
		else if (type == 0x83) {
			int[] v = new int[name.length() + 2];
			v[0] = sw;
			v[1] = hw;
			for (int i = 0; i < name.length(); i++)
				v[i + 2] = name.charAt(i);
			frame(3, v);
		} else if (type == 0x84 || type == 0x85) {
			if (type == 0x84)
				params = on == 1;
			else
				wave = on == 1;
			frame(type - 0x80, on);
			for (int[] h : new ArrayList<int[]>(held))
				if ((h[4] == 1 && params) || (h[4] == 2 && wave)) {
					held.remove(h);
					send(h);
				}
		}
	}

	/** one reading: pi in tenths, battery in tenths of a volt */
	public void spo2(int spo2, int pr, int pi, boolean probeOn, int volts) {
		frame(1, spo2, pr & 0xFF, pr >> 8, pi, probeOn ? 0 : 2, volts & 0x1F);
	}

	/** pleth samples 0..127, five a frame; a sample with bit 7 set marks a pulse */
	public void pleth(int... samples) {
		for (int i = 0; i < samples.length; i += 5) {
			int[] p = new int[Math.min(5, samples.length - i)];
			System.arraycopy(samples, i, p, 0, p.length);
			frame(2, p);
		}
	}
}
