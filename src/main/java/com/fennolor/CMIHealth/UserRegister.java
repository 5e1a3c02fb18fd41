/*
 * Registers a new local user from a name, a password and an email. checkInfo validates the input
 * and rejects a name already in SQLManager. A worker thread then gives the user the next numeric
 * ID from SettingEdit and inserts the record. mHandler shows a toast and, on success, returns the
 * new UserInfo to the calling activity with result code 1. Pressing back sets result code 0
 * instead.
 */
package com.fennolor.CMIHealth;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.tools.BaseActivity;
import com.fennolor.user.UserInfo;

public class UserRegister extends BaseActivity {

	private Button btConfirm;
	private EditText edName, edPwd, edEmail;

	private SQLManager sqlManager;
	private SettingEdit settingEdit;

	/**
	 * Passwords must be 4 to 20 ASCII letters or digits.
	 */
	private String passwdExpression = "[a-zA-Z0-9]{4,20}";

	private UserInfo userinfo;

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				finish();
				break;
			case R.id.user_reg_bt_confirm:
				userRegister();
				break;
			default:
				break;
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The thread in userRegister only ever sends 1. Codes 0, 2 and 3 only show their
			// toasts.
			switch (msg.what) {

			case 0:
				Toast.makeText(UserRegister.this,
						R.string.network_network_notconnect, Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				Toast.makeText(UserRegister.this, R.string.user_reg_err_success,
						Toast.LENGTH_SHORT).show();
				Intent i = new Intent();
				// The whole UserInfo goes back under the "username" key, not just the name.
				i.putExtra("username", userinfo);
				setResult(1, i);
				finish();
				break;
			case 2:
				Toast.makeText(UserRegister.this, R.string.user_reg_err_namerep,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(UserRegister.this, R.string.user_reg_err_fail,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);

		findViewById(R.id.title_back).setOnClickListener(myOnClickListener);
		findViewById(R.id.title_more).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_title)).setText(R.string.user_register);

		edName = (EditText) findViewById(R.id.user_reg_name);
		edPwd = (EditText) findViewById(R.id.user_reg_pwd);
		edEmail = (EditText) findViewById(R.id.user_reg_email);

		btConfirm = (Button) findViewById(R.id.user_reg_bt_confirm);
		btConfirm.setOnClickListener(myOnClickListener);

		sqlManager = SQLManager.getSQLManger(this);
		settingEdit = SettingEdit.getSharedPre(this);
	}

	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	private void userRegister() {
		userinfo = new UserInfo();
		userinfo.username = edName.getText().toString().trim();
		userinfo.password = edPwd.getText().toString().trim();
		userinfo.email = edEmail.getText().toString().trim();
		if (checkInfo(userinfo)) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.user_reg_ing));
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The new ID is the last stored ID plus one. For example, a stored 5 gives
					// "6", and 6 is written back after the insert so the next registration gets 7.
					userinfo.userID = new StringBuilder()
							.append(settingEdit.getUserID() + 1).toString();
					sqlManager.insertUser(userinfo);
					mHandler.sendEmptyMessage(1);
					settingEdit.setUserIDVal(Integer.valueOf(userinfo.userID));
					dialog.dismiss();
				}
			}.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Sets result code 0 so the caller can tell a backed-out screen from a successful
			// registration, which sets 1.
			setResult(RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean checkInfo(UserInfo info) {
		boolean ret = false;
		if (info != null) {
			// A name must be 4 to 20 characters long, with any characters allowed, unlike the
			// password pattern.
			if (info.username == null || info.username.length() < 4
					|| info.username.length() > 20) {
				Toast.makeText(UserRegister.this, R.string.user_reg_err_nameerr,
						Toast.LENGTH_SHORT).show();
			} else if (!info.password.matches(passwdExpression)) {
				Toast.makeText(UserRegister.this, R.string.user_reg_err_pwd,
						Toast.LENGTH_SHORT).show();
			} else if (!UserInfo.checkEmail(info.email)) {
				Toast.makeText(UserRegister.this, R.string.user_reg_err_email,
						Toast.LENGTH_SHORT).show();
			} else if (sqlManager.getUserInfo(info.username) != null) {
				Toast.makeText(UserRegister.this, R.string.user_reg_err_namerep,
						Toast.LENGTH_SHORT).show();
			} else {
				ret = true;
			}
		}
		return ret;
	}
}
