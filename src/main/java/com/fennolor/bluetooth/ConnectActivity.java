/*
 * onCreate either searches at once or turns Bluetooth on and polls waitOn until it is enabled.
 * search tries paired devices first; otherwise it registers for discovery and arms the notFound
 * timeout. The first matching device goes to connect, which dials on a worker thread and posts end
 * back to the UI thread. isConnecting lets connect run only once and keeps the timeout and
 * discovery-finished paths from ending a connection in progress.
 */
package com.fennolor.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.fennolor.CMIHealth.R;

import java.io.IOException;

/**
 * Connects a device of the grid class in the extra "device": switches Bluetooth on if needed,
 * looks among the paired and then the discovered devices for a name of that class and opens its
 * link. Result 1 when connected, 0 otherwise; progress is shown in a dialog.
 */
public class ConnectActivity extends Activity {
	/**
	 * Discovery timeout: 12 s after discovery starts, notFound ends the activity unless a
	 * connection is under way.
	 */
	private static final long SEARCH_MS = 12000;
	private BluetoothAdapter adapter;
	private ProgressDialog dialog;
	private Handler handler = new Handler();
	private int dev;
	private int tries;
	private boolean isRegister = false;
	private boolean isConnecting = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action is the registered ACTION_DISCOVERY_FINISHED, so discovery ending
			// without a match closes with not-found.
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && MyBluetoooth.checkName(device.getName(), dev))
					connect(device);
			} else if (!isConnecting)
				end(R.string.connect_notfind, 0);
		}
	};

	private Runnable notFound = new Runnable() {
		public void run() {
			if (!isConnecting)
				end(R.string.connect_notfind, 0);
		}
	};

	private Runnable waitOn = new Runnable() {
		public void run() {
			// Runs once at once, then every 500 ms until tries reaches 20, so it waits about 10 s
			// for adapter.enable() to take effect before giving up.
			if (adapter.isEnabled())
				search();
			else if (++tries < 20)
				handler.postDelayed(this, 500);
			else
				end(R.string.connect_openfail, 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, which checkName never matches because it needs dev > 0, so the
		// search ends in not-found.
		dev = getIntent().getIntExtra("device", 0);
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			end(R.string.connect_openfail, 0);
			return;
		}
		if (adapter.isEnabled())
			search();
		else {
			show(R.string.connect_opening);
			adapter.enable();
			handler.post(waitOn);
		}
	}

	private void show(int msg) {
		dialog.setMessage(getString(msg));
		if (!dialog.isShowing())
			dialog.show();
	}

	private void search() {
		show(R.string.connect_startseach);
		for (BluetoothDevice device : adapter.getBondedDevices())
			if (MyBluetoooth.checkName(device.getName(), dev)) {
				connect(device);
				return;
			}
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);
		// Lets onDestroy unregister only when registration happened.
		isRegister = true;
		adapter.startDiscovery();
		handler.postDelayed(notFound, SEARCH_MS);
	}

	private void connect(final BluetoothDevice device) {
		// Discovery can report matching devices more than once, and this flag stops a second
		// connect from starting.
		if (isConnecting)
			return;
		isConnecting = true;
		// Discovery is stopped first, because it slows down an RFCOMM connect.
		adapter.cancelDiscovery();
		show(R.string.connect_connecting);
		new Thread("connect") {
			public void run() {
				int msg = R.string.connect_success, result = 1;
				try {
					MyBluetoooth.connect(getApplicationContext(), device);
				} catch (IOException e) {
					e.printStackTrace();
					msg = R.string.connect_fail;
					result = 0;
				}
				final int m = msg, r = result;
				runOnUiThread(new Runnable() {
					public void run() {
						end(m, r);
					}
				});
			}
		}.start();
	}

	private void end(int msg, int result) {
		// The timeout, the end of discovery and the connect result can each call end; only the
		// first one finishes the activity.
		if (isFinishing())
			return;
		dialog.dismiss();
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		setResult(result);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending waitOn and notFound runs so they cannot fire after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		if (isRegister) {
			unregisterReceiver(receiver);
			adapter.cancelDiscovery();
		}
	}
}
