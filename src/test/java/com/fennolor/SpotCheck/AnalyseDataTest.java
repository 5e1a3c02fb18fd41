package com.fennolor.SpotCheck;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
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

	@Test
	public void countsWholeFramesAfterDroppingJunkAndBadCrc() {
		Vector<Byte> buf = new Vector<Byte>();
		buf.add((byte) 0x55);
		buf.add((byte) 0xAA);
		List<Byte> spo2 = frame(0xAA, 0x55, 0x53, 0x07, 0x01, 98, 72, 0, 25, 0);
		buf.addAll(spo2);
		List<Byte> bad = frame(0xAA, 0x55, 0x40, 0x02, 0x01);
		bad.set(5, (byte) (bad.get(5) + 1));
		buf.addAll(bad);
		List<Byte> stop = frame(0xAA, 0x55, 0x40, 0x02, 0x02);
		buf.addAll(stop);
		List<Byte> cuff = frame(0xAA, 0x55, 0x42, 0x04, 0x01, 0x10, 0x78);
		buf.addAll(cuff.subList(0, 4));

		assertEquals(2, Verifier.checkIntactCnt(buf));
		List<Byte> kept = new ArrayList<Byte>(spo2);
		kept.addAll(stop);
		kept.addAll(cuff.subList(0, 4));
		assertEquals(kept, buf);

		buf.addAll(cuff.subList(4, cuff.size()));
		assertEquals(3, Verifier.checkIntactCnt(buf));
	}

	@Test
	public void moduleStatusAndProbeOffFramesLeaveTheNextFrameWhole() throws Exception {
		final List<String> calls = new ArrayList<String>();
		ISpotCheckCallBack cb = (ISpotCheckCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ISpotCheckCallBack.class }, (p, m, a) -> calls.add(m.getName() + java.util.Arrays.toString(a)));
		Receive.originalData.clear();
		Receive.originalData.addAll(frame(0xAA, 0x55, 0x41, 0x07, 0x01, 0, 0, 2, 0x12, 0x34));
		Receive.originalData.addAll(frame(0xAA, 0x55, 0x72, 0x05, 0x01, 0x10, 0x02, 0x8A));
		Receive.originalData.addAll(frame(0xAA, 0x55, 0x53, 0x07, 0x01, 98, 72, 0, 25, 0));
		new AnalyseData(cb).analyse();
		assertEquals(List.of("OnGetNIBPStatus[2, 3, 4, 1, 2]", "OnGetSpO2Param[98, 72, 2.5, true, 0]"), calls);
		assertEquals(0, Receive.originalData.size());
	}
}
