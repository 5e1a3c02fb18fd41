/*
 * Does startup work off the main thread and reports back once. It turns Bluetooth on if needed,
 * creates the root folder, opens the database, may check for a new version, then loads the last
 * login user. After waiting for Bluetooth it posts one message, with what set to 1, to the
 * handler.
 */
package com.fennolor.InitSystem;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.net.NetWork;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.VersionManager;
import com.fennolor.user.UserInfo;

public class InitSysThread extends Thread{
	protected SQLManager sqlManager;
	private SettingEdit setting;
	private VersionManager verManager;

	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private Handler mHandler;
	private Context context;
	/**
	 * True only when Bluetooth was already on before run started; it stays false if the device has
	 * no adapter.
	 */
	public static boolean isOpen = false;

	public InitSysThread(Context _context,Handler _handler) {
		mHandler = _handler;
		context = _context;
		verManager = new VersionManager(context);
		setting = SettingEdit.getSharedPre(context);
	}

	@Override
	public void run() {
		super.run();
		if (null != adapter) {
			if (!adapter.isEnabled()) {
				adapter.enable();
				isOpen = false;
			} else {
				isOpen = true;
			}
		}
		Message msg = new Message();
		UserInfo user;
		Bundle data = new Bundle();

		msg.what = 1;
		FileHelper.createDir(FileHelper.getRootPath());
		sqlManager = SQLManager.getSQLManger(context);
		// The newVer key is only present when auto update is on and Wi-Fi is connected.
		if (setting.isAutoUpdate()) {
			if (NetWork.isWifiConnected(context)) {
				data.putInt("newVer", verManager.haveNewVer());
			}
		}

		user = sqlManager.getLoginUserLast();
		if (null != user) {
			// Left null when no login user is stored.
			msg.obj = user;
		}
		data.putInt("userlogin", 1);
		msg.setData(data);
		int cnt = 0;
		// wait up to about 10 seconds for Bluetooth to come on
		while (null != adapter && !adapter.isEnabled() && cnt < 20) {
			try {
				adapter.enable();
				Thread.sleep(500);
				cnt++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Sent even if Bluetooth is still off after the wait.
		mHandler.sendMessage(msg);
	}
	/**
	 * Needs sqlManager, which run sets; adds the system user only if that name is absent, so
	 * repeat calls add no duplicate.
	 */
	protected void insertDefaultUser() {
		UserInfo user = new UserInfo();
		user.userID = "0001";
		user.username = "SystemUser";
		user.password = "123456";
		UserInfo result = sqlManager.getLoginUser(user.username);
		if (null == result) {
			sqlManager.insertLoginUser(user);
		}
	}
}
