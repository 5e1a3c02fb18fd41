/*
 * Tests how an ECG session starts and stops its command send thread, named "sendcmd thread". ecg
 * builds an ECG whose link reads nothing after a 20 ms pause and whose sender logs the type byte
 * of each command. New threads are told apart by comparing with a snapshot taken before the
 * session starts.
 */
package com.fennolor.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennolor.base.Isender;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ECGTest {

	/** an ECG whose link reads nothing and records the type byte of each command sent */
	private static ECG ecg(final List<Integer> sent) {
		return new ECG(b -> {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			return 0;
		}, new Isender() {
			public void send(byte[] data) {
				sent.add(data[1] & 0xFF);
			}

			public void close() {
			}
		}, new AnalyseDataTest.Calls(new ArrayList<String>()));
	}

	@Test
	public void restartEndsTheOldSendThreadAndTheNewOneKeepsRequesting() throws Exception {
		final List<Integer> sent = Collections.synchronizedList(new ArrayList<Integer>());
		ECG ecg = ecg(sent);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ecg.Start();
		// Starting twice must leave a single new send thread, and within 2.1 s that thread sends
		// type 0xFF at least twice.
		ecg.Start();
		sent.clear();
		Thread.sleep(2100);
		assertEquals(1, Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("sendcmd thread") && !before.contains(t)).count());
		assertTrue(sent.toString(), Collections.frequency(new Vector<Integer>(sent), 0xFF) >= 2);
		ecg.Stop();
	}

	@Test
	public void aSessionStartedRightAfterAStopKeepsSendingWhenTheOldSendThreadEnds() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ECG first = ecg(new ArrayList<Integer>());
		first.Start();
		Thread old = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("sendcmd thread") && !before.contains(t)).findFirst().get();
		// The second session starts before the first session's thread has ended. Once that thread
		// ends, the static sendInquire must still reach the second sender as type 0x11.
		first.Stop();
		final List<Integer> sent = Collections.synchronizedList(new ArrayList<Integer>());
		ECG second = ecg(sent);
		second.Start();
		old.join();
		sent.clear();
		PC80BSendCMDThread.sendInquire();
		assertTrue(sent.toString(), sent.contains(0x11));
		second.Stop();
	}
}
