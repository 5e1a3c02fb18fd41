/*
 * Wraps an ACSUtility BLE transport so callers can scan, connect by port or address, write bytes
 * and read received packets, and passes the utility's callbacks on to an IBLECallBack. The
 * constructor checks the API level and the BLE feature before creating the utility. Scanning
 * starts only after utilReadyForUse has set the ready flag. Found ports collect in a list that
 * each new scan clears and that onDiscoveryCompleted receives. Incoming packets queue in a
 * synchronized list that read drains and cleanData empties.
 */
package com.fennolor.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bde.parentcyTransport.ACSUtility;
import com.bde.parentcyTransport.ACSUtility.IACSUtilityCallback;
import com.bde.parentcyTransport.ACSUtility.blePort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BLEOpertion implements IACSUtilityCallback {


    public Context context;
    private boolean isReady = false;
    private IBLECallBack callBack;
    /**
     * didPackageReceived appends here and read removes from here, so the list is synchronized.
     */
    public List<byte[]> readData = Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * Set when an enumeration starts and cleared by stopDiscover or didFinishedEnumPorts, so a
     * second scan cannot start while one runs.
     */
    private boolean isScanning = false;

    private List<blePort> bluetoothList = new ArrayList<blePort>();

    public ACSUtility acsUtility;

    /**
     * callBack is assigned only after ACSUtility is constructed.
     */
    public BLEOpertion(Context mContext, IBLECallBack pCallBack) throws Exception {
        if (mContext == null || pCallBack == null) {
            throw new NullPointerException("context or callBack is NULL");
        }
        context = mContext;
        if (!isCanUseBLE(context)) {
            throw new Exception("Can't use BLE");
        }
        acsUtility = new ACSUtility(context, this);
        callBack = pCallBack;

    }

    /**
     * Returns false below API 18 (JELLY_BEAN_MR2) or when the device lacks FEATURE_BLUETOOTH_LE.
     */
    public static boolean isCanUseBLE(Context mContext) {
        boolean flag = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            flag = false;
        } else {
            PackageManager packageManager = mContext.getPackageManager();
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 开始扫描
     */
    public void startDiscover() {
        // Calls made before utilReadyForUse are silently ignored; the previous results are cleared
        // only when a scan actually starts.
        if (acsUtility != null && isReady) {
            if (!isScanning) {
                acsUtility.enumAllPorts(10F);
                isScanning = true;
                if (bluetoothList != null)
                    bluetoothList.clear();
            }
        }

    }

    /**
     * 停止扫描
     */
    public void stopDiscover() {
        if (isScanning) {
            acsUtility.stopEnum();
            isScanning = false;
        }
    }

    /**
     * 发送数据
     */
    public void writeData(byte[] data) {
        if (acsUtility != null) {
            acsUtility.writePort(data);
        }
    }

    /**
     * 连接设备
     */
    public void connect(blePort bPort) {
        if (acsUtility != null) {

            // Skips openPort for a port that is already open, so repeated calls do not reopen it.
            if (!acsUtility.isPortOpened(bPort)) {
                acsUtility.openPort(bPort);
            }
        }
    }

    public void connect(String bleAdd) {
        // An invalid address reports onConnectFail and returns before openPort.
        if (!BluetoothAdapter.checkBluetoothAddress(bleAdd)) {
            callBack.onConnectFail();
            return;
        }

        if (acsUtility != null) {
            acsUtility.openPort(bleAdd);
        }
    }

    public void disConnect() {
        if (acsUtility != null) {
            acsUtility.closePort();
        }
    }

    public void closeACSUtility(){
        if (acsUtility != null) {
            acsUtility.closeACSUtility();
        }
    }
    public boolean isConnect(blePort bPort) {
        return acsUtility.isPortOpened(bPort);
    }


    @Override
    public void didClosePort(blePort port) {
        callBack.onDisConnect(port);
    }

    @Override
    public void didFinishedEnumPorts() {
        // Passes the same list instance that the next startDiscover clears.
        callBack.onDiscoveryCompleted(bluetoothList);
        isScanning = false;
    }

    @Override
    public void didFoundPort(blePort port) {
        bluetoothList.add(port);
        callBack.onFindDevice(port);
    }

    @Override
    public void didOpenPort(blePort port, Boolean opened) {
        System.out.println("didOpenPort  " + opened);
        if (opened) {
            callBack.onConnected(port);
        } else {
            callBack.onConnectFail();
        }
    }


    @Override
    public void didPackageReceived(blePort port, byte[] pData) {
        // No callback fires for received data, so callers must poll read.
        readData.add(pData);
    }


    @Override
    public void didPackageSended(boolean ok) {
        callBack.onSended(ok);
    }


    @Override
    public void heartbeatDebug() {

    }


    @Override
    public void utilReadyForUse() {
        isReady = true;
        callBack.onReadyForUse();
    }

    public void cleanData() {
        readData.clear();
    }

    /**
     * Waits for at least one packet, then concatenates every queued packet into pData and returns
     * the byte count.
     */
    public int read(byte[] pData) throws IOException {
        int count = 0;
        byte[] tempData;
        int i = 0, pLen = 0;
        // wait up to about 5 seconds for incoming packets
        while (readData.size() <= 0) {
            count++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (readData.size() > 0)
                break;
            // 500 polls with a 10 ms sleep each give the roughly 5 second limit.
            if (count >= 500)
                break;
        }
        if (readData.size() <= 0) {
            throw new IOException("there is no data to read");
        }

        // The whole queue is drained even after pData is full, so overflow bytes are dropped. For
        // example, with pData of length 8 and packets of 5 and 6 bytes, the first copies 5 (pLen
        // 5) and the second copies 3 (pLen 8). The last 3 bytes are lost and read returns 8.
        while (readData.size() > 0) {
            tempData = readData.remove(0);
            if (tempData != null) {
                // Each packet is appended from its index 0 after the bytes already in pData;
                // copying stops at pData.length.
                for (i = 0; i < tempData.length && pLen + i < pData.length; i++) {
                    pData[pLen + i] = tempData[i];
                }
                // pLen ends as the count of bytes filled, capped by pData.length.
                pLen += i;
            }
        }
        return pLen;
    }

}
