/*
 * Stand-in for the PC-80B ECG recorder on its Bluetooth serial link. It answers the app's status
 * inquiry, takes its ACKs and clock, and sends, for the values its caller gives, the samples,
 * results and stored recordings (as SCP files) in the frames com.fennolor.ecg.AnalyseData reads:
 * A5 | cmd | len | payload | CRC-8.
 */
package com.fennolor.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PC80B extends SerialDevice {
	private static final int PER_FRAME = 25; // samples per wave frame; 150 samples a second

	public int hw = 0x11, sw = 0x23, al = 0x10, power = 3; // versions major.minor in the nibbles
	public String id = "80B-0001", psw = "0000";
	/** recordings kept on the device, as SCP files */
	public final List<byte[]> files = new ArrayList<byte[]>();

	private final LinkedBlockingQueue<Integer> acks = new LinkedBlockingQueue<Integer>(); // -1 command ACK, -2 time, else data ACK id
	private volatile Calendar clock; // set by the app's time command
	private volatile long clockSetAt;

	public PC80B() {
		super("PC80B", 0xA5, 2);
	}

	@Override
	protected void onCommand(byte[] f) {
		switch (f[1] & 0xff) {
			case 0x11: // status inquiry
				frame(0x11, hw, sw, al, power);
				break;
			case 0x55: // command ACK
				if (f[3] == 0)
					acks.add(-1);
				break;
			case 0xAA: // data ACK
				if (f[4] == 0)
					acks.add(f[3] & 0xff);
				break;
			case 0x33: // clock: ss mm hh DD MM YYYY(low first) weekday
				Calendar c = Calendar.getInstance();
				c.set((f[8] & 0xff) | (f[9] & 0xff) << 8, f[7] - 1, f[6], f[5], f[4], f[3]);
				clock = c;
				clockSetAt = System.currentTimeMillis();
				acks.add(-2);
				break;
		}
	}

	/** The number of commands of this kind the app has sent. */
	public int count(int cmd) {
		int n = 0;
		synchronized (commands) {
			for (byte[] f : commands)
				if ((f[1] & 0xff) == cmd)
					n++;
		}
		return n;
	}

	/** The device asks to send: mode 0 real time, 1 file; waits for the app's ACK and clock. */
	public boolean request(int mode, int smoothing) throws InterruptedException {
		byte[] i = id.getBytes(), p = psw.getBytes();
		int[] payload = new int[3 + i.length + p.length];
		payload[0] = mode;
		payload[1] = smoothing;
		payload[2] = i.length;
		for (int k = 0; k < i.length; k++)
			payload[3 + k] = i[k];
		for (int k = 0; k < p.length; k++)
			payload[3 + i.length + k] = p[k];
		acks.clear();
		frame(0x22, payload);
		return awaitAck(-1) && awaitAck(-2);
	}

	/** Samples (12 bit) of the preparing phase. */
	public void prepare(boolean leadOff, int gain, int... samples) {
		for (int from = 0; from < samples.length; from += PER_FRAME)
			frame(0x31, wave(new int[]{(leadOff ? 0x80 : 0) | gain}, samples, from, 0));
	}

	/**
	 * Samples (12 bit) of the measuring phase; transmission 0 continuous, 2 one measurement. The
	 * samples a beat apart at the given heart rate carry the heartbeat mark.
	 */
	public void measure(boolean leadOff, int transmission, int gain, int hr, int... samples) {
		for (int from = 0; from < samples.length; from += PER_FRAME)
			frame(0x32, wave(new int[]{(leadOff ? 0x80 : 0) | transmission << 4 | gain, hr, power}, samples, from, hr));
	}

	private static int[] wave(int[] head, int[] samples, int from, int hr) {
		int n = Math.min(PER_FRAME, samples.length - from);
		int[] p = new int[head.length + 2 * n];
		System.arraycopy(head, 0, p, 0, head.length);
		for (int k = 0; k < n; k++) {
			int s = samples[from + k], beat = hr > 0 && (from + k) % (9000 / hr) == 0 ? 0x80 : 0;
			p[head.length + 2 * k] = beat | (s >> 8 & 0x0F);
			p[head.length + 2 * k + 1] = s & 0xFF;
		}
		return p;
	}

	/** The result of a measurement, stamped with the device clock (none until the app set it). */
	public void result(int transmission, int result, int averageHR) {
		Calendar c = Calendar.getInstance();
		if (clock != null)
			c.setTimeInMillis(clock.getTimeInMillis() + System.currentTimeMillis() - clockSetAt);
		int year = clock == null ? 0 : c.get(Calendar.YEAR);
		frame(0x33, transmission, result, averageHR, c.get(Calendar.SECOND), c.get(Calendar.MINUTE),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, year & 0xFF, year >> 8);
	}

	/**
	 * Sends stored recording n: the request, then packets that each wait for the app's data ACK,
	 * then the end with the length. Stops after the given number of packets (-1: all).
	 */
	public boolean transmit(int n, int packets) throws InterruptedException {
		byte[] file = files.get(n);
		if (!request(1, 0))
			return false;
		for (int num = 0, pos = 0; pos < file.length; num++, pos += 200) {
			if (num == packets)
				return false;
			int len = Math.min(200, file.length - pos);
			int[] p = new int[len + 1];
			p[0] = num & 0xFF;
			for (int k = 0; k < len; k++)
				p[k + 1] = file[pos + k];
			frame(0x34, p);
			if (!awaitAck(num & 0xFF))
				return false;
		}
		frame(0x35, file.length & 0xFF, file.length >> 8 & 0xFF, file.length >> 16 & 0xFF, file.length >>> 24);
		return true;
	}

	private boolean awaitAck(int id) throws InterruptedException {
		Integer a = acks.poll(5, TimeUnit.SECONDS);
		return a != null && a == id;
	}

	/** Sends one frame: A5, cmd, len, the payload bytes and the CRC-8. */
	public void frame(int cmd, int... payload) {
		int[] f = new int[payload.length + 3];
		f[0] = 0xA5;
		f[1] = cmd;
		f[2] = payload.length;
		System.arraycopy(payload, 0, f, 3, payload.length);
		send(f);
	}

	/**
	 * Stores a recording as the SCP file the device keeps: section 1 the time, section 4 the
	 * samples (little-endian 16 bit), section 5 the measurement values; time "yyyy-MM-dd HH:mm:ss".
	 */
	public void record(String time, int averageHR, int gain, int analysis, int mode, int smoothing, int... samples)
			throws Exception {
		Calendar c = Calendar.getInstance();
		c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time));
		int[] lens = {76, 29, 0, 0, 24 + 2 * samples.length, 88}; // section 0 holds the header and 6 pointers
		int size = 6;
		for (int l : lens)
			size += l;
		byte[] f = new byte[size];
		put(f, 2, size, 4);
		int[] at = new int[6];
		for (int s = 0, pos = 6; s < 6; pos += lens[s++]) {
			at[s] = pos;
			put(f, 22 + 10 * s, s, 2);
			put(f, 24 + 10 * s, lens[s], 4);
			put(f, 28 + 10 * s, lens[s] == 0 ? 0 : pos + 1, 4); // 1-based
			if (lens[s] > 0) {
				put(f, pos + 2, s, 2);
				put(f, pos + 4, lens[s], 4);
			}
		}
		int p = at[1] + 16; // statements, age unit, age, year, month, day, 2 reserved, precision, h, m, s
		put(f, p + 3, c.get(Calendar.YEAR), 2);
		f[p + 5] = (byte) (c.get(Calendar.MONTH) + 1);
		f[p + 6] = (byte) c.get(Calendar.DAY_OF_MONTH);
		f[p + 10] = (byte) c.get(Calendar.HOUR_OF_DAY);
		f[p + 11] = (byte) c.get(Calendar.MINUTE);
		f[p + 12] = (byte) c.get(Calendar.SECOND);
		p = at[4] + 18; // sample interval, 2 bytes, byte count, samples
		put(f, p, 1000 / 150, 2);
		put(f, p + 4, 2 * samples.length, 2);
		for (int k = 0; k < samples.length; k++)
			put(f, p + 6 + 2 * k, samples[k], 2);
		p = at[5] + 16;
		put(f, p + 3, averageHR, 2);
		f[p + 8] = (byte) gain;
		f[p + 12] = (byte) analysis;
		f[p + 16] = (byte) mode;
		put(f, p + 29, 1, 2); // page 1 of the recording
		f[p + 71] = (byte) smoothing;
		files.add(f);
	}

	private static void put(byte[] f, int pos, int v, int n) {
		for (int k = 0; k < n; k++)
			f[pos + k] = (byte) (v >> 8 * k);
	}
}
