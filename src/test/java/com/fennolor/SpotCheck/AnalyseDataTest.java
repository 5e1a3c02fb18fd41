/*
 * Tests the spot-check monitor's frame check, its parser and the static command sending of
 * SpotSendCMDThread. frame builds a byte list closed by the CRC that getCRC computes, record turns
 * each ISpotCheckCallBack call into a string through a proxy, and keep copies each frame handed to
 * a sender. Parser tests fill the static Receive.originalData queue and run AnalyseData.analyse
 * once. Send tests construct a SpotSendCMDThread, and the static Send methods then write to the
 * most recently given sender.
 */
package com.fennolor.SpotCheck;

import static org.junit.Assert.assertEquals;

import com.fennolor.base.Isender;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class AnalyseDataTest {

	/** a frame of these bytes with the send thread's CRC after them */
	static List<Byte> frame(int... b) {
		byte[] f = new byte[b.length + 1];
		for (int i = 0; i < b.length; i++)
			f[i] = (byte) b[i];
		SpotSendCMDThread.getCRC(f, f.length);
		List<Byte> l = new ArrayList<Byte>();
		for (byte x : f)
			l.add(x);
		return l;
	}

	/** a callback that notes each call with its arguments */
	static ISpotCheckCallBack record(final List<String> calls) {
		return (ISpotCheckCallBack) Proxy.newProxyInstance(AnalyseDataTest.class.getClassLoader(),
				new Class[] { ISpotCheckCallBack.class }, (p, m, a) -> calls.add(m.getName() + java.util.Arrays.toString(a)));
	}

	/** a sender that keeps a copy of each frame sent */
	static Isender keep(final List<byte[]> sent) {
		return new Isender() {
			public void send(byte[] data) {
				sent.add(data.clone());
			}

			public void close() {
			}
		};
	}

	@Test
	public void countsWholeFramesAfterDroppingJunkAndBadCrc() {
		// Two junk bytes, the header bytes in reversed order, come first.
		Vector<Byte> buf = new Vector<Byte>();
		buf.add((byte) 0x55);
		buf.add((byte) 0xAA);
		List<Byte> spo2 = frame(0xAA, 0x55, 0x53, 0x07, 0x01, 98, 72, 0, 25, 0);
		buf.addAll(spo2);
		List<Byte> bad = frame(0xAA, 0x55, 0x40, 0x02, 0x01);
		// Index 5 is the CRC of this six-byte frame, so raising it by one makes the frame fail the
		// check.
		bad.set(5, (byte) (bad.get(5) + 1));
		buf.addAll(bad);
		List<Byte> stop = frame(0xAA, 0x55, 0x40, 0x02, 0x02);
		buf.addAll(stop);
		List<Byte> cuff = frame(0xAA, 0x55, 0x42, 0x04, 0x01, 0x10, 0x78);
		// Only the first 4 of the cuff frame's 8 bytes, so that frame is incomplete.
		buf.addAll(cuff.subList(0, 4));

		// checkIntactCnt removes the junk and the bad frame from the buffer itself, counts the two
		// whole frames and keeps the partial tail for later.
		assertEquals(2, Verifier.checkIntactCnt(buf));
		List<Byte> kept = new ArrayList<Byte>(spo2);
		kept.addAll(stop);
		kept.addAll(cuff.subList(0, 4));
		assertEquals(kept, buf);

		// With the rest of its bytes appended, the kept tail completes the cuff frame and the
		// count becomes 3.
		buf.addAll(cuff.subList(4, cuff.size()));
		assertEquals(3, Verifier.checkIntactCnt(buf));
	}

	@Test
	public void moduleStatusAndProbeOffFramesLeaveTheNextFrameWhole() throws Exception {
		final List<String> calls = new ArrayList<String>();
		Receive.originalData.clear();
		Receive.originalData.addAll(frame(0xAA, 0x55, 0x41, 0x07, 0x01, 0, 0, 2, 0x12, 0x34));
		Receive.originalData.addAll(frame(0xAA, 0x55, 0xE1, 0x07, 0x01, 0, 0, 1, 0x21, 0x05));
		Receive.originalData.addAll(frame(0xAA, 0x55, 0x54, 0x07, 0x01, 0, 0, 0, 0x10, 0x99));
		Receive.originalData.addAll(frame(0xAA, 0x55, 0x71, 0x07, 0x01, 0, 0, 3, 0x23, 0x45));
		Receive.originalData.addAll(frame(0xAA, 0x55, 0x72, 0x05, 0x01, 0x10, 0x02, 0x8A));
		Receive.originalData.addAll(frame(0xAA, 0x55, 0x53, 0x07, 0x01, 98, 72, 0, 25, 0));
		// Six frames give five callbacks, and the SpO2 reading in the last frame still comes
		// through whole, leaving the queue empty.
		new AnalyseData(record(calls)).analyse();
		assertEquals(List.of("OnGetNIBPStatus[2, 3, 4, 1, 2]", "OnGetGluStatus[1, 0, 5, 2, 1]",
				"OnGetSpO2Status[0, 9, 9, 1, 0]", "OnGetTmpStatus[3, 4, 5, 2, 3]",
				"OnGetSpO2Param[98, 72, 2.5, true, 0]"), calls);
		assertEquals(0, Receive.originalData.size());
	}

	@Test
	public void temperatureIsReadUnderACommaLocale() throws Exception {
		final List<String> calls = new ArrayList<String>();
		Locale was = Locale.getDefault();
		// Only the parse runs under the comma locale; the locale is restored before the assertion,
		// and the reading is still reported as 36.8.
		Locale.setDefault(Locale.GERMANY);
		try {
			Receive.originalData.clear();
			Receive.originalData.addAll(frame(0xAA, 0x55, 0x72, 0x05, 0x01, 0, 0x02, 0xA8));
			new AnalyseData(record(calls)).analyse();
		} finally {
			Locale.setDefault(was);
		}
		assertEquals(List.of("OnGetTmp[true, true, 36.8, 0, 0]"), calls);
	}

	@Test
	public void aStoppedSendThreadLeavesTheNextSessionsSender() throws Exception {
		List<byte[]> sent = new Vector<byte[]>();
		// The static sends go to the sender of the thread constructed last. Stopping the older
		// thread before it runs and letting it end must not take that away, so the start command
		// reaches sent exactly once.
		SpotSendCMDThread old = new SpotSendCMDThread(keep(new Vector<byte[]>()));
		new SpotSendCMDThread(keep(sent)); // the next session's, made before the old thread ends
		old.Stop();
		old.start();
		old.join();
		SpotSendCMDThread.SendStartMeasure();
		assertEquals(1, sent.size());
	}

	@Test
	public void reissueNamesTheGroupOfALoneLastNumber() {
		List<byte[]> sent = new ArrayList<byte[]>();
		new SpotSendCMDThread(keep(sent));
		// Starts from cleared ECG wave state, then marks the numbers 0 to 45 as missing.
		StatusMsg.cleanECGWAVE();
		for (int i = 0; i < 46; i++)
			StatusMsg.getOmitPackage().add(i);
		// 46 numbers do not fit one frame. The first frame carries group 0 with 45 numbers
		// starting at 0, and the lone last number, 45, goes in a second frame as group 1 with a
		// count of 1.
		SpotSendCMDThread.SendReissueECGPack();
		assertEquals(2, sent.size());
		// group index, count, first number of each frame
		assertEquals(List.of(0, 45, 0, 1, 1, 45), List.of((int) sent.get(0)[5], (int) sent.get(0)[6], (int) sent.get(0)[7],
				(int) sent.get(1)[5], (int) sent.get(1)[6], (int) sent.get(1)[7]));
	}
}
