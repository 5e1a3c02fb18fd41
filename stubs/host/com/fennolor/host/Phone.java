/*
 * Stand-in for the phone the app runs on, under Robolectric: external storage mounted with room,
 * Bluetooth and BLE present and on. The start and the tests call setUp() before launching a screen.
 */
package com.fennolor.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class Phone {

	public static void setUp() {
		// a fresh start of the app's process: its singletons and logged-in user begin empty
		try {
			java.lang.reflect.Field settings = SettingEdit.class.getDeclaredField("setEdit");
			settings.setAccessible(true);
			settings.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		SQLManager.mySQLManger = null;
		MainActivity.userInfo = null;
		MainActivity.speech = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter.getDefaultAdapter().enable();
		// System.exit ends the app's process on a phone, not the host that runs it here
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getClassName().startsWith("com.fennolor.") && !e.getClassName().startsWith("com.fennolor.host."))
						throw new SecurityException("app exit " + status);
			}
		});
		// bindService creates the app's own service (e.g. BluetoothLeService) and binds it, as Android does
		System.setProperty("robolectric.bindRealServices", "true");
		// the stand-in server up, the app's server setting pointed at it
		Server.start();
	}

	/** pairs the stand-in classic devices with the phone (it then lists them as bonded) */
	public static void pair(SerialDevice... devices) {
		java.util.Set<android.bluetooth.BluetoothDevice> bonded = new java.util.HashSet<>();
		for (SerialDevice d : devices)
			bonded.add(d.device());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
	}

	/** creates and starts the services the app asked to start, as Android does */
	public static void startServices() throws ClassNotFoundException {
		android.content.Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			org.robolectric.Robolectric.buildService(Class.forName(i.getComponent().getClassName())
					.asSubclass(android.app.Service.class), i).create().startCommand(0, 1);
	}
}
