/*
 * Robolectric tests that drive the weight screen with readings from a simulated BLE scale and
 * check the weight, BMI and change shown and the records saved. setUp prepares the phone, sets the
 * weight unit setting to false, under which the screen shows pounds (70.5 kg reads 155.4), and
 * makes a fresh scale. The static helpers openWeight, user, record, idle and waitFor are shared
 * with the playback tests. record stores an earlier weight, openWeight reaches the screen through
 * the home grid, and idle and waitFor advance the main looper so that posted work and worker
 * results reach the views.
 */
package com.fennolor.CMIHealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.calmera.ble.BLEOpertion;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.host.BleScale;
import com.fennolor.host.Phone;
import com.fennolor.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WeightActivityTest {
	private BleScale scale;

	@Before
	public void setUp() {
		Phone.setUp();
		SettingEdit.getSharedPre(RuntimeEnvironment.getApplication()).setWeightUnit(false);
		scale = new BleScale();
	}

	/** Home screen with the user a login hands over (or none), then grid item 0. */
	public static WeightActivity openWeight(UserInfo user) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (user != null) {
			i.putExtra("username", user);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		// Lets the home screen's posted work run before its grid's first child is clicked.
		idle(500);
		GridView grid = (GridView) main.findViewById(R.id.main_item_gridview);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The click only records an intent, so the weight screen is built here from the activity
		// the home screen asked to start.
		WeightActivity w = Robolectric.buildActivity(WeightActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		idle(500);
		return w;
	}

	public static UserInfo user(String name, String height) {
		UserInfo u = new UserInfo();
		u.username = name;
		u.height = height;
		return u;
	}

	public static void record(String user, String kg, String time) {
		BaseData.WEIGHT w = new BaseData.WEIGHT();
		w.WEIGHT = kg;
		// BMI is stored as "0" because these rows only serve as earlier weights to compare with.
		w.BMI = "0";
		w.TIME = time;
		SQLManager.getSQLManger(RuntimeEnvironment.getApplication()).insertWEIGHTData(w, user);
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles the main looper while the app's worker threads run, until done (5 s at most). */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 10 ms so background threads can post, then runs what they posted; 500
		// rounds cap the wait near 5 s.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String text(WeightActivity w, int id) {
		return ((TextView) w.findViewById(id)).getText().toString();
	}

	@Test
	public void weighsShowsFinalReadingInLbAndSavesIt() {
		// An earlier 71.0 kg record gives the new reading a value to be compared with.
		record("ann", "71.0", "2024-01-02 08:00:00");
		WeightActivity w = openWeight(user("ann", "175"));
		// Two readings arrive, and only the final 70.5 kg one is shown and saved. With height 175
		// cm the BMI is 70.5 / 1.75² ≈ 23.02, shown as 23.0, which falls in the second entry of
		// bmi_rand.
		scale.stepOn(70.2f, 70.5f);
		idle(500);
		assertEquals("155.4", text(w, R.id.weightactiviyt_weight_text));
		assertEquals("23.0", text(w, R.id.weightactiviyt_bmi_text));
		assertEquals(w.getResources().getStringArray(R.array.bmi_rand)[1], text(w, R.id.weightactiviyt_bmi_tips));
		TextView dvalue = (TextView) w.findViewById(R.id.weightactiviyt_weight_dvalue);
		assertEquals("-1.2", dvalue.getText().toString());
		// A weight drop is shown in opaque green.
		assertEquals(0xff00ff00, dvalue.getCurrentTextColor());
		List<BaseData.WEIGHT> saved = SQLManager.getSQLManger(null).getWeightData("ann");
		// Two rows means the earlier record plus a single new one, so the first reading was not
		// saved. The newest row comes first and holds the kilogram value and its worked-out BMI.
		assertEquals(2, saved.size());
		assertEquals("70.5", saved.get(0).WEIGHT);
		assertEquals("23.0", saved.get(0).BMI);

		// scale gone: the message, and a new scan 2 s later
		scale.switchOff();
		idle(100);
		assertEquals(w.getString(R.string.measure_weight_up), text(w, R.id.weightactiviyt_weight_state_text));
		// Losing the scale stops scanning, so no LE scan callback stays registered until the 2 s
		// pause has passed.
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		idle(2000);
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void withoutUserWeighsWithoutSaving() {
		WeightActivity w = openWeight(null);
		scale.stepOn(80f);
		idle(500);
		assertEquals("176.4", text(w, R.id.weightactiviyt_weight_text));
		assertEquals("27.6", text(w, R.id.weightactiviyt_bmi_text));
		// With no user there is no name to save under, so the weight table stays empty; the
		// database file is opened read-only to check it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(w.getDatabasePath("CreativeDataBase").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "tb_WEIGHT"));
	}

	@Test
	public void scaleConnectedDuringAScanStaysConnectedWhenTheScanEnds() {
		final BLEOpertion[] ble = new BLEOpertion[1];
		// The callback starts a scan once the adapter is ready and connects to the first device
		// found, so the connection is made while the scan is still running.
		ble[0] = new BLEOpertion(RuntimeEnvironment.getApplication(), new BLEOpertion.IBLECallBack() {
			public void utilReadyForUse() {
				ble[0].startDiscover(1);
			}

			public void onFindDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
				ble[0].connect(device);
			}

			public void onScanChange(int what) {
			}

			public void onConnect() {
			}

			public void onDisconnect() {
			}

			public void onRead(int unit, float weight) {
			}
		});
		scale.stepOn(70f);
		idle(500);
		assertTrue(ble[0].isConnected());
		// By now the scan has ended, and its end must not drop the connection.
		idle(1000);
		assertTrue(ble[0].isConnected());
		ble[0].clean();
	}

	/** With a decimal comma (German locale) the BMI and the difference are still worked out and shown. */
	@Test
	public void weighsWithDecimalComma() {
		Locale locale = Locale.getDefault();
		// The default locale is process-wide, so the finally block restores it for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			record("ann", "71.0", "2024-01-02 08:00:00");
			WeightActivity w = openWeight(user("ann", "175"));
			scale.stepOn(70.5f);
			idle(500);
			// Under a decimal comma the same BMI and change come out as in the pound test, so
			// neither is lost to number parsing.
			assertEquals("23.0", text(w, R.id.weightactiviyt_bmi_text));
			assertEquals("-1.2", text(w, R.id.weightactiviyt_weight_dvalue));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
