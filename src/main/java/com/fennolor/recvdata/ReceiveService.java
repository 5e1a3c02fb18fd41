package com.fennolor.recvdata;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.fennolor.bluetooth.MyBluetoooth;

/**
 * Runs beside the main screen and tends the device link: on "disconnect" it stops receiving and
 * closes the link (before the screens hear of it), and when Bluetooth is switched off during a
 * connection it sends "bluetooth_off".
 */
public class ReceiveService extends Service {

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("disconnect"))
				MyBluetoooth.disconnect();
			else if (MyBluetoooth.isConnected
					&& intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) != BluetoothAdapter.STATE_ON)
				sendBroadcast(new Intent("bluetooth_off"));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("disconnect");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.setPriority(100);
		registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		MyBluetoooth.disconnect();
	}
}
