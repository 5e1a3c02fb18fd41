/*
 * Tests connecting to a classic Bluetooth device from the home screen, using DeviceCase's helpers
 * and the simulated devices Pc300 and Pc60nw. connect returns 1 when a link is made and 0 when it
 * fails, as the toasts after the failures show. MyBluetoooth.isConnected is the static flag
 * checked after each step.
 */
package com.fennolor.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.GridView;

import com.fennolor.CMIHealth.DeviceCase;
import com.fennolor.CMIHealth.R;
import com.fennolor.host.Pc300;
import com.fennolor.host.Pc60nw;
import com.fennolor.recvdata.StaticReceive;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ConnectActivityTest extends DeviceCase {

	@Test
	public void connectsThenDisconnectsFromTheMenu() throws Exception {
		Pc300 dev = new Pc300("PC_300SNT");
		home(false, new Pc60nw("PC-60NW"), dev);
		assertEquals(1, connect(2));
		assertTrue(MyBluetoooth.isConnected);
		// Once connected, the title shows the device's name, and the version fields sent by the
		// device reach StaticReceive.
		assertEquals("PC_300SNT", main.TV_Title.getText().toString());
		until(() -> StaticReceive.SWMajor == 1 && StaticReceive.HWMinor == 4);

		main.findViewById(R.id.main_menu_connect).performClick();
		// Disconnecting goes through the menu item and its confirm dialog; afterwards the connect
		// text is the switch-device prompt again.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmbt).performClick();
		until(() -> !dev.linked());
		assertFalse(MyBluetoooth.isConnected);
		assertEquals(main.getString(R.string.main_swtich_device), text(R.id.main_connect_text));
	}

	@Test
	public void failsWithNoDeviceOrNoAnswerAndDropsWhenBluetoothGoesOff() throws Exception {
		Pc300 dev = new Pc300("PC-100");
		home(false, dev);
		// The first attempt finds nothing and toasts connect_notfind; with the device switched
		// off, the next attempt toasts connect_fail.
		assertEquals(0, connect(2));
		assertEquals(main.getString(R.string.connect_notfind), ShadowToast.getTextOfLatestToast());
		dev.on = false;
		assertEquals(0, connect(3));
		assertEquals(main.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(MyBluetoooth.isConnected);

		dev.on = true;
		assertEquals(1, connect(3));
		main.findViewById(R.id.main_menu_home).performClick();
		idle();
		GridView grid = (GridView) main.findViewById(R.id.main_item_gridview);
		// Grid item 1 does not match the connected device, so it only toasts.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(main.getString(R.string.connect_devnotmate), ShadowToast.getTextOfLatestToast());
		// A Bluetooth turning-off broadcast must drop the open link.
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		until(() -> !dev.linked());
		assertFalse(MyBluetoooth.isConnected);
	}
}
