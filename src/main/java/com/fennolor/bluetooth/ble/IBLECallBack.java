package com.fennolor.bluetooth.ble;

import com.bde.parentcyTransport.ACSUtility.blePort;

import java.util.List;

/**
 * Events of the serial-over-BLE link that BLEOpertion passes on.
 */
public interface IBLECallBack {
	void onReadyForUse();

	void onFindDevice(blePort port);

	void onDiscoveryCompleted(List<blePort> ports);

	void onConnected(blePort port);

	void onConnectFail();

	void onDisConnect(blePort port);

	void onSended(boolean ok);
}
