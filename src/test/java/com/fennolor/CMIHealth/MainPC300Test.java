/*
 * Drives MainPC300 from the home screen. open() pairs a Pc300 under a model name, taps a grid item
 * and requires the connect screen to return 1. Each test then feeds readings to dev and checks the
 * user's database rows and the texts read through main. The app parses and saves on its own
 * threads, so every check waits with DeviceCase.until. starts() and screenThreads() look at the
 * frames the app sent and at which of MainPC300's inner-class threads are alive.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fennolor.SpotCheck.StatusMsg;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.host.Pc300;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MainPC300Test extends DeviceCase {
	private Pc300 dev;

	/**
	 * The grid item depends on the model: 3 for PC-200 and 2 for PC_300SNT in these tests.
	 */
	private void open(String name, int item) throws Exception {
		dev = new Pc300(name);
		home(true, dev);
		assertEquals(1, connect(item));
	}

	/**
	 * The database getters can return null when there are no rows, so null counts as zero.
	 */
	private static int rows(java.util.List<?> l) {
		return l == null ? 0 : l.size();
	}

	private SQLManager db() {
		return SQLManager.getSQLManger(main);
	}

	@Test
	public void nibpResultIsShownAndSaved() throws Exception {
		open("PC-200", 3);
		// The trace values come first, then the result; the test checks only SYS 128, DIA 84 and
		// PR 66.
		dev.nibp(new int[] { 60, 120, 150, 130, 100 }, 128, 84, 99, 66);
		main.findViewById(R.id.realplay_pc300_bt_nibp).performClick();
		until(() -> rows(db().getNIBPData("ann")) == 1);
		BaseData.NIBP n = db().getNIBPData("ann").get(0);
		assertEquals(Arrays.asList(128, 84, 66), Arrays.asList(n.SYS, n.DIA, n.PR));
		until(() -> text(R.id.realplay_pc300_tv_sys).equals("128"));
		assertEquals("84", text(R.id.realplay_pc300_tv_dia));
	}

	/** NIBP start commands the app has sent */
	private int starts() {
		// The scan holds dev.commands' lock so the list is not read while it changes.
		int n = 0;
		synchronized (dev.commands) {
			for (byte[] f : dev.commands)
				if ((f[2] & 0xFF) == 0x40 && f[4] == 1)
					n++;
		}
		return n;
	}

	/** the screen's own threads that are running now */
	private static List<Thread> screenThreads() {
		// A thread counts when any frame of its stack lies in a class named MainPC300$..., which
		// takes in the screen's anonymous and inner runnables; contains() keeps each thread once.
		List<Thread> l = new ArrayList<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement s : e.getValue())
				if (s.getClassName().startsWith(MainPC300.class.getName() + "$") && !l.contains(e.getKey()))
					l.add(e.getKey());
		return l;
	}

	@Test
	public void autoNibpSwitchedOffStartsNoFurtherMeasurement() throws Exception {
		open("PC-200", 3);
		dev.nibp(new int[] { 60, 120 }, 128, 84, 99, 66);
		for (int i = 0; i < 10; i++) // nine quick taps on PR after the first: auto measuring
			main.findViewById(R.id.realplay_pc300_tv_pr).performClick();
		// The test waits for both the saved row and a live screen thread, the one that waits for
		// the next automatic measurement.
		until(() -> rows(db().getNIBPData("ann")) == 1 && !screenThreads().isEmpty());
		// Tapping the NIBP button while auto measuring is on switches it off.
		main.findViewById(R.id.realplay_pc300_bt_nibp).performClick();
		for (Thread t : screenThreads()) { // cuts the 30 s wait for the next measurement short
			t.interrupt();
			t.join(2000);
		}
		// Any thread that was woken gets time to send, and then only the first start may have been
		// sent.
		Thread.sleep(300);
		idle();
		assertEquals(1, starts());
	}

	@Test
	public void nibpErrorIsToldFromItsTableAndNotSaved() throws Exception {
		open("PC-200", 3);
		// The error code is looked up by the app: the toast must contain Module error, no row is
		// saved and SYS shows the no-data text.
		dev.nibpError(new int[] { 60, 90 }, 0x81);
		main.findViewById(R.id.realplay_pc300_bt_nibp).performClick();
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Module error"));
		assertEquals(0, rows(db().getNIBPData("ann")));
		assertEquals(main.getString(R.string.const_data_nodata), text(R.id.realplay_pc300_tv_sys));
	}

	@Test
	public void temperatureIsShownAndSavedAndTheClockAnswered() throws Exception {
		// With the temperature unit setting true, the value is shown and stored as 36.8, as sent.
		SettingEdit.getSharedPre(RuntimeEnvironment.getApplication()).setTEMPUnit(true);
		open("PC_300SNT", 2);
		dev.temperature(36.8f);
		until(() -> rows(db().getTEMPData("ann")) == 1);
		assertEquals("36.8", db().getTEMPData("ann").get(0).TMP1);
		until(() -> text(R.id.realplay_pc300_tv_temp).equals("36.8"));
		dev.askTime();
		// dev.clock stays null until the app answers the time query; its first byte is the year
		// minus 2000.
		until(() -> dev.clock != null);
		assertEquals(java.time.LocalDate.now().getYear() - 2000, dev.clock[0]);
	}

	@Test
	public void glucoseIsShownAndSavedThenPowerOffDisconnects() throws Exception {
		open("PC_300SNT", 2);
		dev.glucose(12.3f);
		until(() -> rows(db().getGLUData("ann")) == 1);
		assertEquals("12.3", db().getGLUData("ann").get(0).GLU);
		until(() -> text(R.id.realplay_pc300_tv_glu).equals("12.3"));
		dev.powerOff();
		// A power-off frame from the device must end the link and clear MyBluetoooth.isConnected.
		until(() -> !dev.linked());
		assertFalse(com.fennolor.bluetooth.MyBluetoooth.isConnected);
	}

	@Test
	public void ecgIsRecordedToAFile() throws Exception {
		open("PC_300SNT", 2);
		// The wave has 300 samples at 2048, with a 2648 peak on every 50th sample (0, 50, 100
		// ...).
		int[] wave = new int[300];
		for (int i = 0; i < wave.length; i++)
			wave[i] = 2048 + (i % 50 == 0 ? 600 : 0);
		dev.ecg(wave, 75, 0);
		// The first tap starts recording, and ECG_DEVICE_STATUS reaching 1 confirms it; the second
		// tap stops recording and saves it.
		main.findViewById(R.id.realplay_pc300_bt_ecg).performClick();
		until(() -> StatusMsg.ECG_DEVICE_STATUS == 1);
		main.findViewById(R.id.realplay_pc300_bt_ecg).performClick();
		until(() -> rows(db().getECGRecord("ann")) == 1);
		// The 75 fed to dev.ecg shows in the PR field.
		until(() -> text(R.id.realplay_pc300_tv_pr).equals("75"));
		// the row is written before the file
		until(() -> new File(db().getECGRecord("ann").get(0).path).getParentFile().list().length > 0);
	}
}
