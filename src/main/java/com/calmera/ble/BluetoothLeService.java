package com.calmera.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {

	public static final UUID CCC = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final static int STATE_DISCONNECTED = 0;
	private final static int STATE_CONNECTING = 1;
	private final static int STATE_CONNECTED = 2;

	public final static int MSG_GATT_CONNECTED = 0;
	public final static int MSG_GATT_DISCONNECTED = 1;
	public final static int MSG_GATT_SERVICES_DISCOVERED = 2;
	public final static int MSG_DATA_AVAILABLE = 3;
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
	public final static String DATA_AVAILABLE = "MSG_DATA_AVAILABLE";

	private final UUID WEIGHT_SERVICE_UUID = UUID
			.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
	private final UUID WEIGHT_READ_UUID = UUID
			.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	private final UUID WEIGHT_WRITE_UUID = UUID
			.fromString("0000FFF3-0000-1000-8000-00805f9b34fb");

	private int mConnectionState = STATE_DISCONNECTED;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private Handler mHandler;

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	// 被观察回调
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			Message msg = null;
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mHandler.obtainMessage(MSG_GATT_DISCONNECTED).sendToTarget();
				mConnectionState = STATE_DISCONNECTED;
			} else {
				if (newState == BluetoothProfile.STATE_CONNECTED) {

					mBluetoothGatt.discoverServices(); // 建立连接后，发现所连接设备的服务
					msg = mHandler.obtainMessage(MSG_GATT_CONNECTED);
					mConnectionState = STATE_CONNECTED;

				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

					msg = mHandler.obtainMessage(MSG_GATT_DISCONNECTED);
					mConnectionState = STATE_DISCONNECTED;
				}

				if (msg != null) {
					msg.sendToTarget();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// 打开重量数据特征的通知
			setACSNotification(WEIGHT_READ_UUID);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			sendMessage(MSG_DATA_AVAILABLE, characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendMessage(MSG_DATA_AVAILABLE, characteristic);
			}
		}
	};

	// 发送消息到处理器
	private void sendMessage(int action,
			BluetoothGattCharacteristic characteristic) {
		Message msg = mHandler.obtainMessage(action);
		Bundle data = new Bundle();
		data.putByteArray(DATA_AVAILABLE, characteristic.getValue());
		msg.setData(data);
		msg.sendToTarget();
	}

	private boolean setACSNotification(UUID charaUUID) {
		boolean success = false;
		if (mBluetoothAdapter != null && mBluetoothGatt != null) {
			BluetoothGattCharacteristic chara = getACSCharacteristic(charaUUID);
			if (chara != null) {
				success = setCharacteristicNotification(chara, true);
			}
		}
		return success;
	}

	private boolean setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		boolean success = false;
		if (mBluetoothAdapter != null && mBluetoothGatt != null) {
			mBluetoothGatt.setCharacteristicNotification(characteristic,
					enabled);
			BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(CCC);
			byte[] val = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
			descriptor.setValue(val);
			success = mBluetoothGatt.writeDescriptor(descriptor);
		}
		return success;
	}

	private BluetoothGattCharacteristic getACSCharacteristic(UUID charaUUID) {
		BluetoothGattCharacteristic chara = null;

		if (mBluetoothAdapter != null && mBluetoothGatt != null) {
			BluetoothGattService serv = mBluetoothGatt
					.getService(WEIGHT_SERVICE_UUID);
			if (serv != null) {
				chara = serv.getCharacteristic(charaUUID);
			}
		}
		return chara;
	}

	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * 
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			return false;
		}
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	// 获取所有的支持服务
	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;

		return mBluetoothGatt.getServices();
	}
}
