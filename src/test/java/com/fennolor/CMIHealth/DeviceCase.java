package com.fennolor.CMIHealth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.fennolor.bluetooth.ConnectActivity;
import com.fennolor.host.Phone;
import com.fennolor.host.SerialDevice;
import com.fennolor.host.ShadowSerialDevice;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.user.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the device tests share: the phone with paired stand-in devices, the home screen, waits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSerialDevice.class)
public abstract class DeviceCase {
	protected MainActivity main;
	protected UserInfo user;

	@Before
	public void phone() throws Exception {
		Phone.setUp();
		StaticReceive.DRAWDATA.clear();
		com.fennolor.SpotCheck.StatusMsg.ECG_MEAUSESTATE = 8198;
	}

	@After
	public void unplug() throws InterruptedException {
		if (main != null)
			main.sendBroadcast(new Intent("disconnect"));
		idle();
		// the app's stopped send threads end in their own time and would clear the next test's sender
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("sendcmd thread")) {
				t.interrupt();
				t.join(2000);
			}
	}

	/** the home screen with a logged-in user (or none) and the app's service running */
	protected void home(boolean login, SerialDevice... devices) throws Exception {
		Phone.pair(devices);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (login) {
			user = new UserInfo();
			user.username = "ann";
			i.putExtra("username", user);
		}
		main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		Phone.startServices();
		idle();
	}

	/** taps home grid item pos and lets the connect screen run; returns its result */
	protected int connect(int pos) {
		GridView grid = (GridView) main.findViewById(R.id.main_item_gridview);
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		idle();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		ConnectActivity c = Robolectric.buildActivity(ConnectActivity.class, req.intent).setup().get();
		if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) // the radio finds nobody else
			main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		until(c::isFinishing);
		int code = shadowOf(c).getResultCode();
		shadowOf(main).receiveResult(req.intent, code, null);
		idle();
		return code;
	}

	protected String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** runs the main looper until ok holds (15 s at most) */
	protected static void until(BooleanSupplier ok) {
		for (int i = 0; i < 750; i++) {
			idle();
			if (ok.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertTrue("timed out", ok.getAsBoolean());
	}
}
