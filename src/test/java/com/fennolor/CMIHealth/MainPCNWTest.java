/*
 * Tests the SpO2 screen with a Pc60nw on grid item 1. With default settings, twenty reading
 * frames, each followed by a pleth frame, end in one saved and shown reading. With the SpO2 data
 * setting on, the readings go to a record file once a frame reports the probe off, and the link
 * then ends.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fennolor.bluetooth.MyBluetoooth;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.host.Pc60nw;

import org.junit.Test;

import java.io.File;

public class MainPCNWTest extends DeviceCase {

	@Test
	public void twentyReadingsAreShownAveragedAndSaved() throws Exception {
		Pc60nw dev = new Pc60nw("PC-60NW");
		home(true, dev);
		assertEquals(1, connect(1));
		for (int i = 0; i < 20; i++) {
			// Every frame carries the same values, so the saved reading equals them. PI 25 is
			// stored and shown as 2.5.
			dev.spo2(97, 71, 25, true, 30);
			dev.pleth(10, 40, 90 | 0x80, 60, 20);
		}
		until(() -> SQLManager.getSQLManger(main).getSPOData("ann").size() == 1);
		BaseData.SPO2_S s = SQLManager.getSQLManger(main).getSPOData("ann").get(0);
		assertEquals(97, s.SPO2);
		assertEquals(71, s.PR);
		assertEquals("2.5", s.PI);
		until(() -> text(R.id.realplay_spo2_pro_text).equals(main.getString(R.string.measure_over_saved)));
		assertEquals("97", text(R.id.realplay_spo2_spo2));
		assertEquals("71", text(R.id.realplay_spo2_pr));
		assertEquals("2.5", text(R.id.realplay_spo2_pi));
	}

	@Test
	public void rawModeWritesAFileWhenTheProbeComesOff() throws Exception {
		SettingEdit.getSharedPre(org.robolectric.RuntimeEnvironment.getApplication()).setSpoData(true);
		Pc60nw dev = new Pc60nw("PC-60NW");
		home(true, dev);
		assertEquals(1, connect(1));
		for (int i = 0; i < 70; i++)
			dev.spo2(96, 80, 30, true, 30);
		dev.spo2(0, 0, 0, false, 30);
		// getSPORecord returns null until a record exists.
		until(() -> SQLManager.getSQLManger(main).getSPORecord("ann") != null);
		assertEquals(1, SQLManager.getSQLManger(main).getSPORecord("ann").size());
		// Exactly one file is written under the user's spoPath.
		assertEquals(1, new File(MainActivity.userInfo.spoPath).list().length);
		until(() -> !dev.linked());
		assertFalse(MyBluetoooth.isConnected);
	}
}
