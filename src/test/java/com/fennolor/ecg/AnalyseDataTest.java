/*
 * Drives the ECG parser with hand-built frames. frame lays out 0xA5, the command, the payload
 * length, the payload and a CRC from SerialDevice.crc over all bytes before it, and feed appends
 * frames to the static Receive.originalData queue before one analyse call. Calls turns each
 * callback into a short string, so each test compares the whole ordered list. The parser made in
 * setUp lives for the whole test, so a half-read frame or a file transfer under way carries over
 * between feed calls.
 */
package com.fennolor.ecg;

import static org.junit.Assert.assertEquals;

import com.fennolor.base.BaseDate;
import com.fennolor.host.SerialDevice;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** The parser's frame check and the rules of the file exchange, fed straight into Receive.originalData. */
public class AnalyseDataTest {
	private final List<String> calls = new ArrayList<String>();
	private AnalyseData parser;

	/** writes down each callback */
	static class Calls implements IECGCallBack {
		private final List<String> calls;

		Calls(List<String> calls) {
			this.calls = calls;
		}

		public void OnConnectLose() {
		}

		public void OnGetDeviceVer(int a, int b, int c, int d, int e, int f) {
			calls.add("ver " + a + b + c + d + e + f);
		}

		public void OnGetPower(int power) {
			calls.add("power " + power);
		}

		public void OnGetRealTimeResult(String time, int transmission, int result, int hr) {
			calls.add("result " + time + " " + result + " " + hr);
		}

		public void OnGetFileTransmit(int status, Vector<Integer> bytes) {
			calls.add("file " + status + " " + bytes);
		}

		public void OnGetRealTimeMeasure(boolean leadOff, BaseDate.ECGData wave, int t, int hr, int p, int g) {
			calls.add("measure " + leadOff + " " + wave.data.get(0).data + " " + wave.data.get(0).flag + " " + hr);
		}

		public void OnGetRealTimePrepare(boolean leadOff, BaseDate.ECGData wave, int gain) {
			calls.add("prepare " + wave.data.size());
		}

		public void OnGetRequest(String id, String psw, int smoothing, int status) {
			calls.add("request " + id + " " + psw + " " + smoothing + " " + status);
		}

		public void OnReceiveTimeOut(int address) {
			calls.add("timeout " + address);
		}
	}

	@Before
	public void setUp() {
		Receive.originalData.clear();
		parser = new AnalyseData(new Calls(calls));
	}

	private static int[] frame(int cmd, int... payload) {
		byte[] f = new byte[payload.length + 4];
		f[0] = (byte) 0xA5;
		f[1] = (byte) cmd;
		f[2] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++)
			f[3 + i] = (byte) payload[i];
		f[f.length - 1] = SerialDevice.crc(f, f.length - 1);
		int[] r = new int[f.length];
		for (int i = 0; i < f.length; i++)
			r[i] = f[i] & 0xFF;
		return r;
	}

	private void feed(int[]... frames) throws Exception {
		for (int[] f : frames)
			for (int b : f)
				Receive.originalData.add((byte) b);
		parser.analyse();
	}

	@Test
	public void junkAndBadCrcAreDroppedAndTheStreamResyncs() throws Exception {
		int[] bad = frame(0x11, 0x12, 0x34, 0x56, 2);
		// Flips the lowest bit of the CRC, so this frame, whose last payload byte is 2, must not
		// be reported; the expected power 1 comes from the good copy.
		bad[bad.length - 1] ^= 1;
		// a damaged header whose bytes hide a whole frame: only the A5 is dropped, the frame inside is found
		int[] inner = frame(0x31, 0x02, 0x88, 0x00);
		int[] wrapper = new int[3 + inner.length];
		wrapper[0] = 0xA5;
		wrapper[1] = 0x31;
		// The wrapper claims one byte less than the inner frame's length, so its whole size is
		// read as one frame whose last byte, the inner CRC, does not check.
		wrapper[2] = inner.length - 1;
		System.arraycopy(inner, 0, wrapper, 3, inner.length);
		// The three leading junk bytes hold no 0xA5 and are dropped.
		feed(new int[]{0x00, 0x5A, 0xFF}, bad, frame(0x11, 0x12, 0x34, 0x56, 1), wrapper);
		assertEquals("[ver 123456, power 1, prepare 1]", calls.toString());
		assertEquals(0, Receive.originalData.size());
	}

	@Test
	public void aPartialFrameWaitsForTheRest() throws Exception {
		// An 11-byte frame of 7 payload bytes plus header, command, length and CRC. The first 5
		// bytes must stay queued, with no callback, until the other 6 arrive.
		int[] f = frame(0x32, 0x80 | 0x20 | 2, 75, 3, 0x88, 0x00, 0x08, 0x01);
		int[] head = new int[5], tail = new int[f.length - 5];
		System.arraycopy(f, 0, head, 0, 5);
		System.arraycopy(f, 5, tail, 0, tail.length);
		feed(head);
		assertEquals(0, calls.size());
		assertEquals(5, Receive.originalData.size());
		feed(tail);
		// The single frame gives both a power and a measure callback.
		assertEquals("[power 3, measure true 2048 1 75]", calls.toString());
	}

	@Test
	public void resultTimeAndFileRules() throws Exception {
		// The time bytes run seconds, minutes, hours, day, month, then the year low byte first: 5,
		// 4, 3, 2, 1, 0xE8 0x07 give 2024-01-02 03:04:05. An all-zero time is reported as null.
		feed(frame(0x33, 2, 1, 75, 5, 4, 3, 2, 1, 0xE8, 0x07), frame(0x33, 0, 0, 60, 0, 0, 0, 0, 0, 0, 0));
		assertEquals("[result 2024-01-02 03:04:05 1 75, result null 0 60]", calls.toString());
		calls.clear();
		// a packet without a file request, a packet out of order, and an end whose length is wrong are errors
		feed(frame(0x34, 0, 7));
		feed(frame(0x22, 1, 0, 1, 'A', 'p'), frame(0x34, 0, 7, 8), frame(0x34, 2, 9));
		feed(frame(0x22, 1, 0, 1, 'A', 'p'), frame(0x34, 0, 7, 8), frame(0x35, 3, 0, 0, 0));
		// Here 3 bytes arrived, matching the 3 in the end frame, so the file finishes with status
		// 1; in the line before only 2 had arrived, so that end was an error.
		feed(frame(0x22, 1, 0, 1, 'A', 'p'), frame(0x34, 0, 7, 8), frame(0x34, 1, 9), frame(0x35, 3, 0, 0, 0));
		assertEquals("[file 3 [], request A p 0 1, file 0 [7, 8], file 3 [7, 8], request A p 0 1, file 0 [7, 8], "
				+ "file 3 [7, 8], request A p 0 1, file 0 [7, 8], file 0 [7, 8, 9], file 1 [7, 8, 9]]", calls.toString());
	}
}
