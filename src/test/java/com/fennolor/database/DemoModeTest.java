/*
 * Tests DemoMode, a thread that posts demo readings to a Handler and fills the static SpO2 wave.
 * Readings arrive as what 515 messages with values under nSpO2, nPR and nStatus, and measuring
 * states arrive as what 522 messages with the state in arg1. Each test polls the main looper up to
 * 150 times, 20 ms apart, until the message it waits for appears.
 */
package com.fennolor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.base.BaseDate;
import com.fennolor.recvdata.StaticReceive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

	@Test
	public void feedsTheWholeWaveAndReadingsUnderTheKeysTheScreensRead() throws Exception {
		// SPOWAVE is static, and clearing it keeps samples from other tests out of the check.
		StaticReceive.SPOWAVE.clear();
		List<Bundle> readings = new ArrayList<Bundle>();
		// Keeps only what 515 messages and leaves every other message unhandled.
		Handler h = new Handler(Looper.getMainLooper(), msg -> msg.what == 515 && readings.add(msg.getData()));
		DemoMode demo = new DemoMode(h);
		demo.start();
		for (int i = 0; i < 150 && readings.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The thread is shut down and joined before the asserts, so the wave no longer changes
		// while it is read.
		demo.shutDown();
		demo.join();
		assertEquals(98, readings.get(0).getInt("nSpO2"));
		assertEquals(72, readings.get(0).getInt("nPR"));
		assertTrue(readings.get(0).getBoolean("nStatus"));
		Set<Integer> wave = new HashSet<Integer>();
		for (BaseDate.Wave w : new ArrayList<BaseDate.Wave>(StaticReceive.SPOWAVE))
			wave.add(w.data);
		assertTrue(wave.contains(116) && wave.contains(107));
	}

	/** A second start while measuring starts no second run; shutDown mid-run still reports the cancel (522, 2). */
	@Test
	public void measureStartedTwiceThenShutDownReportsTheCancel() throws Exception {
		List<Integer> states = new ArrayList<Integer>();
		Handler h = new Handler(Looper.getMainLooper(), msg -> msg.what == 522 && states.add(msg.arg1));
		DemoMode demo = new DemoMode(h);
		// The second call comes while a measure is running and must not start another, so a single
		// state 1 precedes the cancel state 2.
		demo.StartMeasure();
		demo.StartMeasure();
		demo.shutDown();
		for (int i = 0; i < 150 && !states.contains(2); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList(1, 2), states);
	}
}
