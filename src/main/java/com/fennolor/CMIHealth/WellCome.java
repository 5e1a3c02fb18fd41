/*
 * Shows a splash image chosen by the system country and starts InitSysThread, whose result arrives
 * on mHandler and picks the next screen. A message with what 1 opens the main screen when it
 * carries a UserInfo and the login screen otherwise. The network and new-version flags from its
 * Bundle are forwarded in both cases. Back and Home presses are consumed while the splash is
 * shown.
 */
package com.fennolor.CMIHealth;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.fennolor.InitSystem.InitSysThread;
import com.fennolor.database.SettingEdit;
import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.ShortCutUtils;
import com.fennolor.user.UserInfo;

import java.util.Locale;

public class WellCome extends BaseActivity {
	private ImageView imageWellCome;
	private InitSysThread initsys;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what 1 is handled; other messages are ignored and the splash stays.
			if (msg.what == 1) {
				Intent i = new Intent();
				Bundle initData = msg.getData();
				// A "userlogin" value of 1 sets isConNet true; any other value, or a missing key,
				// sets it false.
				switch (initData.getInt("userlogin")) {
				case 1:
					i.putExtra("isConNet", true);
					break;
				default:
					i.putExtra("isConNet", false);
					break;
				}
				// The user object is passed on as a Serializable under the key "username".
				if (msg.obj != null) {
					Bundle mData = new Bundle();
					UserInfo u = (UserInfo) msg.obj;
					mData.putSerializable("username", u);
					i.putExtras(mData);
					i.setClass(WellCome.this, MainActivity.class);
				} else {
					i.setClass(WellCome.this, StartUserLog.class);
				}
				i.putExtra("newVer", initData.getInt("newVer"));
				WellCome.this.startActivity(i);
				// Finishing the splash keeps Back on the next screen from returning to it.
				WellCome.this.finish();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wellcom);
		imageWellCome = (ImageView) findViewById(R.id.wellcome_img);
		initLanguage();
		initsys = new InitSysThread(this, mHandler);
		initsys.setName("initsys");
		initsys.start();
		shortCut();
	}

	public void shortCut() {
		// Adds the launcher shortcut only while the saved setting says it has not been set.
		if (!SettingEdit.getSharedPre(this).isSetShortCut()) {
			ShortCutUtils.addShortcut(this);
		}
	}

	private void initLanguage() {
		// The country code selects the image, so only the country code "CN" gets the Chinese image
		// and every other country gets the English one.
		if (getSystemLanguage().equals("CN")) {
			imageWellCome.setImageBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.wellcome_ch));
		} else {
			imageWellCome.setImageBitmap(BitmapFactory.decodeResource(
					this.getResources(), R.drawable.wellcome_en));
		}
	}

	/**
	 * 获取系统地区代码
	 * 
	 * @return 国家代码，如 CN
	 */
	public static String getSystemLanguage() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * 获取系统语言
	 * 
	 * @return true 中文 false 其他语言
	 */
	public static boolean isCNSystemLanguage() {
		return Locale.getDefault().getCountry().equals("CN");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the key, so Back cannot leave the splash before start-up
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
