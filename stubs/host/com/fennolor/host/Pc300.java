/*
 * Stand-in for the PC-300 family spot-check monitor (PC_300SNT, PC-200, PC-100): answers version,
 * battery, ID, NIBP start/stop, ECG status/start/stop and the clock frame; sends SpO2, pleth,
 * temperature and glucose frames for the values its caller gives, and plays the NIBP measurement
 * (cuff pressures, then result or error) and the ECG recording (samples, then result) it was given
 * when the app starts them. Frames: AA 55 | token | len | type | payload | CRC-8.
 */
package com.fennolor.host;

public class Pc300 extends SerialDevice {
	public int sw = 0x12, hw = 0x34, battery = 3;
	/** the date and time the app last set: year-2000, month, day, hour, minute, second */
	public volatile int[] clock;
	private int[] cuff = {}, nibp;
	private int nibpErr = -1;
	private int[] ecg = {};
	private int ecgHR, ecgResult;
	private volatile Thread run;

	public Pc300(String name) {
		super(name, 0xAA, 3);
	}

	private void frame(int token, int type, int... payload) {
		int[] f = new int[payload.length + 5];
		f[0] = 0xAA;
		f[1] = 0x55;
		f[2] = token;
		f[3] = payload.length + 2;
		f[4] = type;
		System.arraycopy(payload, 0, f, 5, payload.length);
		send(f);
	}

	@Override
	protected void onCommand(byte[] f) {
		int token = f[2] & 0xFF, type = f[4] & 0xFF;
		if (token == 0xFF && type == 1)
			frame(0xFF, 1, ascii(name));
		else if (token == 0xFF && type == 2)
			frame(0xFF, 2, sw, hw, battery);
		else if (token == 0xFF && type == 3)
			clock = new int[] { f[5], f[6], f[7], f[8], f[9], f[10] };
		else if (token == 0x51)
			frame(0x51, 1, sw, hw, battery);
		else if (token == 0x40 && type == 1)
			play(true);
		else if (token == 0x40) {
			stopRun();
			frame(0x40, type == 4 ? 4 : 2);
		} else if (token == 0x31 && type == 2)
			frame(0x31, 2, name.equals("PC_300SNT") ? 0x40 : 0);
		else if (token == 0x30 && type == 1)
			play(false);
		else if (token == 0x30) {
			stopRun();
			frame(0x30, 2);
		}
	}

	private static int[] ascii(String s) {
		int[] a = new int[s.length()];
		for (int i = 0; i < a.length; i++)
			a[i] = s.charAt(i);
		return a;
	}

	private void stopRun() {
		Thread t = run;
		run = null;
		if (t != null)
			t.interrupt();
	}

	/** plays the NIBP measurement or the ECG recording given, 20 ms a frame */
	private void play(final boolean isNibp) {
		stopRun();
		run = new Thread() {
			public void run() {
				try {
					if (isNibp) {
						frame(0x40, 1);
						for (int p : cuff) {
							sleep(20);
							frame(0x42, 1, 0x10 | (p >> 8), p & 0xFF);
						}
						sleep(20);
						if (nibpErr >= 0)
							frame(0x43, 1, nibpErr);
						else if (nibp != null)
							frame(0x43, 1, nibp[0] >> 8, nibp[0] & 0xFF, nibp[2], nibp[1], nibp[3]);
					} else {
						frame(0x30, 1);
						for (int i = 0, n = 0; i < ecg.length; i += 25, n++) {
							sleep(20);
							int k = Math.min(25, ecg.length - i);
							int[] p = new int[2 * k + 3];
							p[0] = n & 0xFF;
							for (int j = 0; j < k; j++) {
								p[1 + 2 * j] = 0x80 | (ecg[i + j] >> 8 & 0x0F);
								p[2 + 2 * j] = ecg[i + j] & 0xFF;
							}
							p[2 * k + 1] = ecgHR;
							frame(0x32, 1, p);
						}
						sleep(20);
						frame(0x33, 1, ecgResult, 0, ecgHR);
					}
				} catch (InterruptedException e) {
					// stopped by the app
				}
			}
		};
		run.start();
	}

	/** the next NIBP measurement: cuff pressures (mmHg) on the way, then this result */
	public void nibp(int[] cuff, int sys, int dia, int map, int pr) {
		this.cuff = cuff;
		nibp = new int[] { sys, dia, map, pr };
		nibpErr = -1;
	}

	/** the next NIBP measurement ends in this error byte (bit 7 table, low 7 bits index) */
	public void nibpError(int[] cuff, int err) {
		this.cuff = cuff;
		nibpErr = err;
	}

	/** the next ECG recording: 12-bit samples, heart rate and analysis result */
	public void ecg(int[] samples, int hr, int result) {
		ecg = samples;
		ecgHR = hr;
		ecgResult = result;
	}

	/** one SpO2 reading; pi in tenths */
	public void spo2(int spo2, int pr, int pi, boolean probeOn) {
		frame(0x53, 1, spo2, pr & 0xFF, pr >> 8, pi, probeOn ? 0 : 2);
	}

	/** pleth samples 0..127, two a frame; a sample with bit 7 set marks a pulse */
	public void pleth(int... samples) {
		for (int i = 0; i + 1 < samples.length; i += 2)
			frame(0x52, 1, samples[i], samples[i + 1]);
	}

	/** a finished temperature reading in degrees Celsius (32.0 to 42.9) */
	public void temperature(float celsius) {
		int t = Math.round((celsius - 30) * 100);
		frame(0x72, 1, 0, t >> 8, t & 0xFF);
	}

	/** a glucose reading in mmol/L, sent as BCD tenths */
	public void glucose(float mmol) {
		int v = Math.round(mmol * 10);
		frame(0x73, 1, 0, (v / 1000) << 4 | (v / 100 % 10), (v / 10 % 10) << 4 | (v % 10));
	}

	/** the device asks the app for the date and time */
	public void askTime() {
		frame(0xFF, 3);
	}

	/** the device is switched off */
	public void powerOff() {
		frame(0xD0, 1);
	}
}
