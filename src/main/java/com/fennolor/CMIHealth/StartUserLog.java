/*
 * Runs the login screen, checking a typed name and password against users saved through SQLManager
 * and opening MainActivity on success. Saved users are loaded into userlist at creation, and the
 * one flagged as last login pre-fills both fields. The login button starts a LoginTh thread, which
 * checks the password and posts the result to the handler. The handler then opens MainActivity,
 * records the login and finishes this screen. A drop-down popup, rebuilt on each window focus
 * change, lists saved users; tapping a row posts a select or delete message carrying its position.
 */
package com.fennolor.CMIHealth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.InitSystem.InitSysThread;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.MyDialog;
import com.fennolor.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @function 程序启动登录界面
 */
public class StartUserLog extends BaseActivity {

	// 点击下拉框蒙板
	private ImageView showUserList;

	// 显示本地登录过的用户名
	private ListView userListView;

	// 展示list的适配器
	private UserListAdapter optionsAdapter;

	// 下拉框标识,true表示为打开状态
	private boolean popShowFlag = false;

	// 下拉表popWindow
	private PopupWindow selectPopupWindow = null;

	// 编辑框宽度
	private int pwidth = 0;

	// 用户名编辑框
	private EditText editUserName;
	// 密码编辑框
	private EditText editUserPwd;
	// 其他用户登录模式切换按钮
	private TextView otherModeText;
	// 注册新用户按钮
	private TextView registerText;
	// 忘记密码按钮
	private TextView forgetPasswordText;
	// 登录按钮
	private Button btLogin;

	// 控件点击事件
	private MyOnClickListener myListener;

	/**
	 * Message "what" codes: for USER_LOGIN, arg1 carries the result (1 success, 2 failure); for
	 * the two popup codes, arg1 carries the row position in userlist.
	 */
	private static final int USER_LOGIN = 1;
	private static final int POPMSG_DELUSER = 2;
	private static final int POPMSG_SELUSER = 3;

	// 用户名
	private String username;
	// 密码
	private String userpwd;
	// 登录用户
	private UserInfo logUser;

	// 登录过的用户集合
	private List<UserInfo> userlist = new ArrayList<UserInfo>();

	private SQLManager sqlManager;

	/**
	 * Replaced on every login attempt; the handler nulls it after a failed attempt.
	 */
	private LoginTh loginThread;

	/**
	 * Set to true inside LoginTh.run and back to false when the handler receives USER_LOGIN; while
	 * true, the login button starts no new thread.
	 */
	private boolean isLogin = false;

	/**
	 * Taken from the launching intent's "newVer" extra (0 if absent) and forwarded to MainActivity
	 * on every path that opens it.
	 */
	private int newVerCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while this screen is shown.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.start_userlog);
		newVerCode = getIntent().getIntExtra("newVer", 0);
		sqlManager = SQLManager.getSQLManger(this);
		initwidget();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The request code is the register layout id, the same value passed to
		// startActivityForResult in the click listener.
		case R.layout.user_register:
			if (resultCode == 1) {// 注册成功
				// A result code of 1 means registration succeeded; the new user is stored as a
				// login user and passed straight to MainActivity.
				UserInfo user = (UserInfo) data.getSerializableExtra("username");
				sqlManager.insertLoginUser(user);
				Intent i = new Intent(this, MainActivity.class);
				i.putExtra("username", user);
				i.putExtra("newVer", newVerCode);
				startActivity(i);
				this.finish();
			}
			break;
		}
	}

	/**
	 * Called on the LoginTh thread, so it only posts messages and does not touch views; the
	 * main-thread handler does the UI work.
	 */
	private void userLogin(String uname, String upwd) {
		if (uname == null || uname.equals("") || upwd == null || upwd.equals("")) {
			handler.sendEmptyMessage(POPMSG_DELUSER);
		} else {
			logUser = sqlManager.getUserInfo(uname);
			// The stored password is trimmed before comparing, and the typed one was already
			// trimmed in the click listener. For example, stored "abc " matches typed "abc".
			if (logUser != null && logUser.password != null && upwd.equals(logUser.password.trim())) {
				// 网络模式登录
				handler.obtainMessage(USER_LOGIN, 1, 0).sendToTarget();
			} else {
				// 用户不存在，登录失败
				handler.obtainMessage(USER_LOGIN, 2, 0).sendToTarget();
			}
		}
	}

	/**
	 * Created on the main thread during activity construction, so every message posted from
	 * LoginTh or the adapter is handled on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case USER_LOGIN:
				// Resets the busy flag and the button label first, whatever the outcome, so
				// another attempt is possible after a failure.
				isLogin = false;
				btLogin.setText(R.string.user_userlog);

				Intent i = new Intent(StartUserLog.this, MainActivity.class);
				i.putExtra("newVer", newVerCode);
				switch (msg.arg1) {
				case 1:
					// 网络模式
					Bundle d = new Bundle();
					d.putSerializable("username", logUser);
					i.putExtras(d);
					i.putExtra("isConNet", true);
					// Saves logUser through insertLoginUser before leaving the screen.
					sqlManager.insertLoginUser(logUser);
					startActivity(i);
					finish();
					// The return skips the outer break, since the activity is finishing.
					return;
				case 2:
					// 登录失败
					loginThread = null;
					Toast.makeText(StartUserLog.this, R.string.user_loginerr, Toast.LENGTH_SHORT).show();
					break;
				default:
					// popWindow列表用户离线登录
					if (sqlManager.isLoginUser(username)) {
						logUser = sqlManager.getLoginUser(username);
						sqlManager.insertLoginUser(logUser);
						Bundle data = new Bundle();
						data.putSerializable("username", logUser);
						i.putExtras(data);
						i.putExtra("isConNet", false);
						startActivity(i);
						finish();
						return;
					} else {
						Toast.makeText(StartUserLog.this, R.string.network_network_off, Toast.LENGTH_SHORT).show();
					}
					break;
				}
				break;

			case POPMSG_DELUSER:
				dismiss();
				delLoginUser(msg.arg1);
				break;
			case POPMSG_SELUSER:
				// arg1 is the row position from the adapter, so the fields take that saved user's
				// name and password.
				editUserName.setText(userlist.get(msg.arg1).username);
				editUserPwd.setText(userlist.get(msg.arg1).password);
				dismiss();
				break;
			}
		}
	};

	/**
	 * Sets isLogin from the worker thread before checking credentials.
	 */
	private class LoginTh extends Thread {
		@Override
		public void run() {
			isLogin = true;
			super.run();
			userLogin(username, userpwd);
		}
	}

	/**
	 * Any touch that reaches the activity outside the arrow image's left/top/width/height box
	 * closes the list. For example, with left 300 and width 40, a touch at x = 350 exceeds 340 and
	 * dismisses it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float x1 = showUserList.getLeft();
		float x2 = x1 + showUserList.getWidth();
		float y1 = showUserList.getTop();
		float y2 = y1 + showUserList.getHeight();
		if (x < x1 || x > x2 || y < y1 || y > y2) {
			dismiss();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 显示选择框
	 */
	public void popupWindwShowing() {
		// popShowFlag guards against showing twice; selectPopupWindow is built only in
		// onWindowFocusChanged, so it must have run first.
		if (!popShowFlag) {
			popShowFlag = true;
			showUserList.setImageResource(R.drawable.arrows_up);
			selectPopupWindow.showAsDropDown(editUserName);
		}

	}

	/**
	 * 隐藏选择框
	 */
	public void dismiss() {
		if (popShowFlag) {
			popShowFlag = false;
			selectPopupWindow.dismiss();
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Each focus change rebuilds the popup with the current width of the name box, so the list
		// matches that box's width.
		pwidth = editUserName.getWidth();
		initpopupWindow();
	}

	/**
	 * 初始化所有的控件
	 */
	private void initwidget() {
		myListener = new MyOnClickListener();
		otherModeText = (TextView) findViewById(R.id.start_userlog_othermode);
		showUserList = (ImageView) findViewById(R.id.start_userlog_moreuser);
		editUserPwd = (EditText) findViewById(R.id.start_userlog_pwdedit);
		editUserName = (EditText) findViewById(R.id.start_userlog_usernameedit);
		btLogin = (Button) findViewById(R.id.start_userlog_log);
		registerText = (TextView) findViewById(R.id.start_userlog_adduser);
		forgetPasswordText = (TextView) findViewById(R.id.start_userlog_getpwd);
		otherModeText.setOnClickListener(myListener);
		showUserList.setOnClickListener(myListener);
		btLogin.setOnClickListener(myListener);
		registerText.setOnClickListener(myListener);
		forgetPasswordText.setOnClickListener(myListener);
		initDatas();
	}

	/**
	 * 弹出删除提示框
	 * 
	 * @param index
	 *            删除项索引
	 */
	private void delLoginUser(final int index) {
		MyDialog dialog = new MyDialog(StartUserLog.this, R.style.Theme_dialog);
		dialog.setTitle(R.string.const_tip);
		dialog.setMessage(R.string.user_login_deluser);
		dialog.setPositiveButton(R.string.const_submit, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes by the username at index, then removes the same index from the in-memory
				// list, keeping the database and adapter in step.
				sqlManager.delLoginUser(userlist.get(index).username);
				userlist.remove(index);
				optionsAdapter.notifyDataSetChanged();
				selectPopupWindow.update();
				// After a deletion, the fields show the first remaining user, or are cleared when
				// none remain.
				if (userlist.isEmpty()) {
					editUserName.setText("");
					editUserPwd.setText("");
				} else {
					editUserName.setText(userlist.get(0).username);
					editUserPwd.setText(userlist.get(0).password);
				}
			}
		});
		dialog.setNegativeButton(R.string.const_cancel, null);
		dialog.createDialog().show();
	}

	private void initDatas() {
		userlist.clear();
		List<UserInfo> list = sqlManager.getLoginUsers();
		if (list == null || list.size() <= 0)
			return;
		for (UserInfo userInfo : list) {
			userlist.add(userInfo);
			// isLastLogin is compared without a null check. If several users carry "Y", the one
			// loaded last fills the fields.
			if (userInfo.isLastLogin.equals("Y")) {
				editUserName.setText(userInfo.username);
				editUserPwd.setText(userInfo.password);
			}
		}
	}

	/**
	 * 初始化弹出框
	 */
	private void initpopupWindow() {
		View loginwindow = getLayoutInflater().inflate(R.layout.userlog_userlist, null);
		userListView = (ListView) loginwindow.findViewById(R.id.userlog_username_list);
		optionsAdapter = new UserListAdapter(StartUserLog.this, handler);
		userListView.setAdapter(optionsAdapter);
		// Not focusable, so the name and password fields keep input while the list is open.
		selectPopupWindow = new PopupWindow(loginwindow, pwidth, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		selectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				showUserList.setImageResource(R.drawable.arrows_down_normal);
			}
		});
		selectPopupWindow.setOutsideTouchable(true);
		// Outside touches close the popup; the background drawable is set alongside that flag.
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When InitSysThread.isOpen is false, the Bluetooth adapter is disabled before the
			// process exits.
			if (!InitSysThread.isOpen) {
				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				btAdapter.disable();
			}
			finish();
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the first-run flag in SettingEdit's shared preferences whenever this screen is
		// destroyed.
		SettingEdit.getSharedPre(this).setFirstRun(false);
	}

	/**
	 * 实现类，继承 BaseAdapter
	 */
	private class UserListAdapter extends BaseAdapter {
		private LayoutInflater listContainer; // 视图容器
		private Context context;
		private Handler _handler;

		public UserListAdapter(Context context, Handler handler) {
			this.context = context;
			this._handler = handler;
			listContainer = LayoutInflater.from(this.context); // 创建视图容器并设置上下文
		}

		@Override
		public int getCount() {
			return userlist.size();
		}

		@Override
		public Object getItem(int position) {
			return userlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, matching the positions carried in popup messages.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The position is copied to a final local so each click listener created below posts
			// its own row's index.
			final int selectPo = position;
			UserName holder;
			if (convertView == null) {
				holder = new UserName();

				// 获取list_item布局文件的视图
				convertView = listContainer.inflate(R.layout.userlog_username_list_item, null);

				// 获取控件对象
				holder.username = (TextView) convertView.findViewById(R.id.userlog_listitem_name);
				holder.deluser = (ImageView) convertView.findViewById(R.id.userlog_listitem_delimg);
				holder.userhead = (ImageView) convertView.findViewById(R.id.userlog_listitem_head);
				convertView.setTag(holder);
			} else {
				// Recycled rows reuse their holder, so the click listeners below are set again on
				// every call to point at the current position.
				holder = (UserName) convertView.getTag();
			}
			holder.username.setText(userlist.get(selectPo).username);
			Bitmap bit = userlist.get(selectPo).getUserHead();
			holder.userhead.setImageBitmap(bit);
			// Tapping either the avatar or the name selects the row; only the delete icon posts
			// POPMSG_DELUSER.
			holder.userhead.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 点击选项显示在登录框中
					_handler.obtainMessage(POPMSG_SELUSER, selectPo, 0).sendToTarget();
				}
			});
			holder.username.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 点击选项显示在登录框中
					_handler.obtainMessage(POPMSG_SELUSER, selectPo, 0).sendToTarget();
				}
			});

			holder.deluser.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					_handler.obtainMessage(POPMSG_DELUSER, selectPo, 0).sendToTarget();
				}
			});
			return convertView;
		}

		private class UserName {
			public TextView username;
			public ImageView deluser;
			public ImageView userhead;
		}
	}

	/**
	 * 控件点击事件
	 *
	 */
	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i;
			switch (v.getId()) {
			case R.id.start_userlog_log:
				// 登录
				username = editUserName.getText().toString().trim();
				userpwd = editUserPwd.getText().toString().trim();
				// Both values are trimmed before this check, so input made only of spaces counts
				// as empty and only shows a toast.
				if (username == null || username.equals("") || userpwd == null || userpwd.equals("")) {
					Toast.makeText(StartUserLog.this, R.string.user_loginerr, Toast.LENGTH_SHORT).show();
				} else {
					// A new thread is started only when no attempt is in progress; the button
					// label switches to the logging-in text until the handler resets it.
					if (!isLogin) {
						if (loginThread != null)
							loginThread = null;
						loginThread = new LoginTh();
						loginThread.setName("userLogin");
						loginThread.start();
						btLogin.setText(R.string.user_userloging);
					}
				}
				break;
			case R.id.start_userlog_adduser:
				// 注册
				i = new Intent(StartUserLog.this, UserRegister.class);
				startActivityForResult(i, R.layout.user_register);
				break;
			case R.id.start_userlog_othermode:
				// 其他登陆模式（离线模式）
				i = new Intent(StartUserLog.this, MainActivity.class);
				i.putExtra("newVer", newVerCode);
				startActivity(i);
				finish();
				break;

			case R.id.start_userlog_moreuser:
				// 显示下拉框
				if (!popShowFlag) {
					popupWindwShowing();
				} else {
					dismiss();
				}
				break;
			}
		}
	}
}
