/*
 * Tests the finger oximeter's frame parser and its command send thread. frame appends a frame with
 * its CRC to the static Receive.originalData queue that AnalyseData.analyse consumes, and a
 * dynamic proxy logs each callback as its name and arguments. The second test runs two
 * FOSendCMDThread instances over one sender in the order that a restart uses.
 */
package com.fennolor.FingerOximeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennolor.SpotCheck.SpotSendCMDThread;
import com.fennolor.base.Isender;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalyseDataTest {

	private static void frame(int... b) {
		// One spare byte at the end, which getCRC fills from the bytes before it.
		byte[] f = new byte[b.length + 1];
		for (int i = 0; i < b.length; i++)
			f[i] = (byte) b[i];
		SpotSendCMDThread.getCRC(f, f.length);
		for (byte x : f)
			Receive.originalData.add(x);
	}

	@Test
	public void versionAndUnknownFramesLeaveTheNextFrameWhole() throws Exception {
		final List<String> calls = new ArrayList<String>();
		IFingerOximeterCallBack cb = (IFingerOximeterCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IFingerOximeterCallBack.class }, (p, m, a) -> calls.add(m.getName() + Arrays.toString(a)));
		// The queue is static, so bytes left over from other tests are removed first.
		Receive.originalData.clear();
		// The first frame's tail spells PC-60NW and the second is one the parser does not report.
		// Neither may swallow the SpO2 frame after it, and every byte must be consumed.
		frame(0xAA, 0x55, 0x0F, 0x0B, 0x03, 0x12, 0x21, 'P', 'C', '-', '6', '0', 'N', 'W');
		frame(0xAA, 0x55, 0x0F, 0x04, 0x07, 0x01, 0x02);
		frame(0xAA, 0x55, 0x0F, 0x08, 0x01, 98, 72, 0, 25, 0, 30);
		new AnalyseData(cb).analyse();
		assertEquals(List.of("OnGetDeviceVer[2, 1, 1, 2]", "OnGetSpO2Param[98, 72, 2.5, true, 0, 3.0]"), calls);
		assertEquals("PC-60NW", StatusMsg.rDeviceName);
		assertEquals(0, Receive.originalData.size());
	}

	@Test
	public void onRestartTheOldSendThreadEndsWithoutClosingTheSenderTheNewOneUses() throws Exception {
		final boolean[] closed = { false };
		Isender sender = new Isender() {
			public void send(byte[] data) {
			}

			public void close() {
				closed[0] = true;
			}
		};
		// as FingerOximeter.Start run twice: the old thread is stopped and a new one takes the sender
		FOSendCMDThread old = new FOSendCMDThread(sender);
		old.start();
		old.Stop();
		FOSendCMDThread now = new FOSendCMDThread(sender);
		now.start();
		old.interrupt(); // ends its 5 s sleep now
		old.join();
		// The old thread ending must leave the shared sender open for the new one; only stopping
		// the last thread closes it.
		assertFalse(closed[0]);
		now.Stop();
		now.interrupt();
		now.join();
		assertTrue(closed[0]);
	}
}
