/*
 * Runs the app's main screen: a left slide-out menu, a title bar and one fragment area that
 * switches between the home fragment and device fragments. A broadcast receiver handles
 * Bluetooth-off, disconnect, connection-state, user-exit and configuration-change actions,
 * updating the menu's connection label and returning to the home fragment. mHandler carries the
 * cross-thread steps: the timed disconnect dialog, switching to the PC60NW or PC300 fragment, and
 * starting the PC80B activity. onActivityResult feeds results back into it. The static userInfo
 * and speech are shared through the static getters; onResume creates speech, and destroyData tears
 * down the service, receiver and speech.
 */
package com.fennolor.CMIHealth;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.InitSystem.InitSysThread;
import com.fennolor.bluetooth.MyBluetoooth;
import com.fennolor.database.SettingEdit;
import com.fennolor.net.Share;
import com.fennolor.playback.DataPlayBackECGListActivity;
import com.fennolor.playback.DataPlayBackGLUActivity;
import com.fennolor.playback.DataPlayBackNIBPActivity;
import com.fennolor.playback.DataPlayBackSPOActivity;
import com.fennolor.playback.DataPlayBackSPOCListActivity;
import com.fennolor.playback.DataPlayBackTEMPActivity;
import com.fennolor.recvdata.ReceiveService;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.ActivityManager;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.MyDialog;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.VersionManager;
import com.fennolor.user.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the slider listener and OnClickListener, so the single onClick method handles every
 * menu entry and title-bar button.
 */
public class MainActivity extends FragmentActivity implements LeftSliderLayout.OnLeftSliderLayoutStateListener, View.OnClickListener
{
	public LeftSliderLayout leftSliderLayout;
	/**
	 * Compared by identity in addFramgent to skip re-showing the same fragment, and by onKeyDown
	 * to decide whether back returns to the home page.
	 */
	private Fragment currentFragment;	//当前显示的Fragment
	/**
	 * Message code whose obj is the Intent and arg1 the request code, so startActivityForResult
	 * runs on the handler's thread.
	 */
	public static final int MAIN_MSG_STARTINTENT_RESULT = 1;

	public ImageView ImgUserHead;
	public ImageView ImgTitleMore;
	public ImageView ImgTitleShare;
	public ImageView ImgTitleSpeech;
	public TextView TV_Menu_username;
	public TextView TV_Menu_Connect;
	public TextView TV_Menu_Setting;
	public TextView TV_Title;
	/**
	 * Null means running without a logged-in user; every feature that needs user data shows the
	 * user_login_othermode toast instead.
	 */
	public static UserInfo userInfo;
	
	/**
	 * Taken from the "isConNet" extra, defaulting to false.
	 */
	private static boolean isConNet = false;		//是否联网
	/**
	 * Created lazily in onResume and released in destroyData.
	 */
	public static MySpeech speech = null;
	
	public MainContext mContextItem;
	public MainPCNW mContextPC60NW;
	public MainPC300 mContextPC300;
	
	private FragmentManager mFragmentMan;
	public Resources resources;
	/**
	 * Display language captured in onCreate; a configuration change to a different language
	 * finishes the activity.
	 */
	private String mCurrentLanguage;
	
	protected ActivityManager activityManager;
	/**
	 * Time of the last accepted speech-button press, used to ignore presses within 2000 ms of it.
	 */
	private long preTTSTime;
	
	/**
	 * Registered in initWidget for five actions and unregistered in destroyData.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver()					//监听
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if(action.equals("bluetooth_off"))
			{
				// Re-sends "disconnect" so that every receiver of that action runs its disconnect
				// handling.
				sendBroadcast(new Intent("disconnect"));
				addFramgent(mContextItem);
				TV_Menu_Connect.setText(R.string.main_menu_nodevice);
			}
			else if(action.equals("disconnect"))					//如果接收到数据连接关闭的通知
			{	
				//通知断开连接
				mHandler.sendEmptyMessage(MAIN_MSG_SHOW_DISCONNECT);
				// Refreshes the home items before switching back; with no connection every item is
				// marked focused.
				setItemState();
				addFramgent(mContextItem);
				TV_Menu_Connect.setText(R.string.main_menu_nodevice);
			}
			else if(action.equals("state_change"))
			{
				String state = intent.getStringExtra("arg1");
				if("CONNECTED".equals(state))
				{
					//更新连接标志
					String name = MyBluetoooth.getConDevice().getName();
					if(name.equals("PC80B"))
						TV_Menu_Connect.setText("PC-80B");
					else
						TV_Menu_Connect.setText(name);
				}
			}
			else if(action.equals("userexit"))
			{
				// Returns to the login screen through reStartAPP, which tears everything down and
				// ends the process.
				reStartAPP(new Intent(MainActivity.this, StartUserLog.class));
			}
			else if(action.equals(Intent.ACTION_CONFIGURATION_CHANGED))
			{
				// Only a real language change closes the screen; for example, English to English
				// keeps it open, English to French finishes it.
				String cLanguage = resources.getConfiguration().locale.getDisplayLanguage();
				if(!cLanguage.equals(mCurrentLanguage))
				{
					mCurrentLanguage = cLanguage;
					finish();
				}
			}
		}
		
	};
	/**
	 * PC60NW, PC300 and PC80B double as request codes that onActivityResult turns back into
	 * handler messages (0x100 is 256, 0x101 is 257, 0x102 is 258).
	 */
	private static final int MAIN_MSG_SHOW_DISCONNECT = 0x1100; // 蓝牙断开连接
	static final int MAIN_MSG_PC60NW = 0x100;
	static final int MAIN_MSG_PC300 = 0x101;
	static final int MAIN_MSG_PC80B = 0x102;
	
    /**
     * Time of the back press that showed the exit toast; a second press within 2000 ms closes the
     * activity.
     */
    private long LastTime = 0;

    /**
     * Fragments added by showFramgent, kept so the stack can be trimmed back to the first one.
     */
    private List<Fragment> curFragmentList = new ArrayList<Fragment>();
	
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{	
			super.handleMessage(msg);
			switch (msg.what)
			{
				case MAIN_MSG_SHOW_DISCONNECT: 		//蓝牙断开连接
					showMessage();
					break;
				// Message code 0 with arg1 == 0 resets the speech icon to "play"; any other arg1
				// is ignored.
				case 0: 
					if(msg.arg1 == 0)
						ImgTitleSpeech.setImageResource(R.drawable.speech_play); 
					break;
				case MAIN_MSG_STARTINTENT_RESULT:
					startActivityForResult((Intent)msg.obj, msg.arg1); 
					break;
				case MAIN_MSG_PC60NW:
					addFramgent(mContextPC60NW);
					break;
				case MAIN_MSG_PC300:
					addFramgent(mContextPC300);
					break;
				// PC80B has no fragment here; it opens the MainPC80B activity with request code
				// 259.
				case MAIN_MSG_PC80B:
					setItemState();
					Intent i = new Intent(MainActivity.this, MainPC80B.class);
					startActivityForResult(i, 259);
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		activityManager = ActivityManager.getInstance();
		activityManager.pushActivity(this);

		// Keeps the screen on while this window is showing.
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.main);
		resources = getResources();
		mCurrentLanguage = resources.getConfiguration().locale.getDisplayLanguage();
		
		//开启接收数据服务
		Intent i = new Intent();
		i.setClass(this, ReceiveService.class);
		// ReceiveService is started here and stopped in destroyData.
		startService(i);
		
		// Must run after setContentView, because it looks up views in the inflated layout.
		initWidget();
	}
	
	/** 初始化控件 */
	private void initWidget()
	{
		// 设置界面布局
		leftSliderLayout = (LeftSliderLayout) findViewById(R.id.main_slider);
		leftSliderLayout.setOnLeftSliderLayoutListener(this);
		
		ImgUserHead = (ImageView)findViewById(R.id.main_menu_userhead);
		ImgTitleMore = (ImageView)findViewById(R.id.main_title_more);
		ImgTitleShare = (ImageView)findViewById(R.id.main_title_share);
		ImgTitleSpeech = (ImageView)findViewById(R.id.main_title_speech);
		TV_Menu_username = (TextView)findViewById(R.id.main_menu_username);
		TV_Menu_Connect = (TextView)findViewById(R.id.main_menu_connect);
		TV_Menu_Setting = (TextView)findViewById(R.id.main_menu_set);
		TV_Title = (TextView)findViewById(R.id.main_title);
	
		//添加点击监听
		findViewById(R.id.main_menu_home).setOnClickListener(this);
		findViewById(R.id.main_menu_temp).setOnClickListener(this);
		findViewById(R.id.main_menu_nibp).setOnClickListener(this);
		findViewById(R.id.main_menu_glu).setOnClickListener(this);
		findViewById(R.id.main_menu_spo_s).setOnClickListener(this);
		findViewById(R.id.main_menu_spo_c).setOnClickListener(this);
		findViewById(R.id.main_menu_ecg).setOnClickListener(this);
		TV_Menu_Connect.setOnClickListener(this);
		TV_Menu_Setting.setOnClickListener(this);
		TV_Menu_username.setOnClickListener(this);
		ImgTitleMore.setOnClickListener(this);
		ImgTitleShare.setOnClickListener(this);
		ImgTitleSpeech.setOnClickListener(this);
		ImgUserHead.setOnClickListener(this);
		
		// Receiver registration pairs with unregisterReceiver in destroyData;
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
		IntentFilter filter = new IntentFilter();
		filter.addAction("disconnect");
		filter.addAction("bluetooth_off");
		filter.addAction("state_change");
		filter.addAction("userexit");
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		
		//获取用户名
		userInfo = (UserInfo)getIntent().getSerializableExtra("username");
		isConNet = getIntent().getBooleanExtra("isConNet", false);
		if(userInfo != null)
		{
			userInfo.createUserDir();	
			TV_Menu_username.setText(userInfo.username);
		}
		else
			Toast.makeText(this, R.string.user_login_othermode, Toast.LENGTH_SHORT).show();
		
		// When FileHelper.isCanSave reports false, a long toast warns that data cannot be stored.
		if(!FileHelper.isCanSave())
			Toast.makeText(this, R.string.const_nosdcard_data, Toast.LENGTH_LONG).show();
		
		//是否有新版本
		int newCode = getIntent().getIntExtra("newVer", 0);
		if(newCode == 1)
		{
			new VersionManager(this).checkVer();
		}
		
		// The three fragments are created once and reused, which makes the identity checks in
		// addFramgent and onKeyDown work.
		mContextItem = new MainContext();
		mContextPC60NW = new MainPCNW();
		mContextPC300 = new MainPC300();
		
		//将首页添加到界面上
		addFramgent(mContextItem);
	}
	
	ProgressDialog dialog;
	/**
	 * The first call creates the dialog and starts a thread that dismisses it after 2000 ms and
	 * clears the field. Calls made while the field is still set only show the same dialog again,
	 * without starting a new timer.
	 */
	private void showMessage()
	{
		if(dialog == null)
		{
			dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.updata_opering));
			dialog.setCanceledOnTouchOutside(false);
			new Thread()
			{
				public void run() 
				{
					super.run();
					try 
					{
						sleep(2000);
					}
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					dialog.dismiss();
					dialog = null;
				}
			}.start();
		}
		dialog.show();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.main_title_more:					//更多
				openOrCloseMenu();			
				break;
			case R.id.main_title_share:					//分享
				if(userInfo != null)
					new Share(this).share(userInfo.otherPath);
				else
					Toast.makeText(this, R.string.user_login_othermode, Toast.LENGTH_SHORT).show();
				break;
			case R.id.main_title_speech:				//朗读
				// Throttles speech toggling; with the last accepted press at t=10000, a press at
				// 11500 is ignored and one at 12000 is accepted.
				if(System.currentTimeMillis() >= preTTSTime + 2000)
				{
					preTTSTime = System.currentTimeMillis();
					if(speech.isCanReSpeak())
					{
						if(speech.isSpeaking())
						{
							speech.stopSpeaking();
							ImgTitleSpeech.setImageResource(R.drawable.speech_play);
						}
						else
						{
							// The icon switches to "stop" only if reShowMsg reports that speaking
							// started.
							if(speech.reShowMsg())			//朗读成功
								ImgTitleSpeech.setImageResource(R.drawable.speech_stop);
						}
					}
				}
				break;
			case R.id.main_menu_home:					//首页
				openOrCloseMenu();
				addFramgent(mContextItem);
				break;
			case R.id.main_menu_temp:				//患者体温
				openOrCloseMenu();;
				// Playback screens read the user's stored data, so without a user only the toast
				// is shown.
				if(userInfo == null)
					Toast.makeText(this, R.string.user_login_othermode, Toast.LENGTH_SHORT).show();
				else
				{
					Intent i = new Intent(this, DataPlayBackTEMPActivity.class);
					startActivity(i);
				}
				break;
			case R.id.main_menu_glu:					//血糖
				openOrCloseMenu();
				if(userInfo == null)
					Toast.makeText(this, R.string.user_login_othermode, Toast.LENGTH_SHORT).show();
				else
				{
					Intent i = new Intent(this, DataPlayBackGLUActivity.class);
					startActivity(i);
				}
				break;
			case R.id.main_menu_nibp:
				openOrCloseMenu();
				if(userInfo == null)
					Toast.makeText(this, R.string.user_login_othermode, Toast.LENGTH_SHORT).show();
				else
				{
					Intent i = new Intent(this, DataPlayBackNIBPActivity.class);
					startActivity(i);
				}
				break;
			case R.id.main_menu_spo_s:
				openOrCloseMenu();
				if(userInfo == null)
					Toast.makeText(this, R.string.user_login_othermode, Toast.LENGTH_SHORT).show();
				else
				{
					Intent i = new Intent(this, DataPlayBackSPOActivity.class);
					startActivity(i);
				}
				break;
			case R.id.main_menu_spo_c:			//患者列表		Spo
				openOrCloseMenu();
				// The SPO-C and ECG lists first require writable storage, then a logged-in user.
				if(!FileHelper.isCanSave())
					Toast.makeText(getApplicationContext(), R.string.const_nosdcard_spo, Toast.LENGTH_LONG).show();
				else
				{
					if(userInfo == null)
						Toast.makeText(this, R.string.user_login_othermode, Toast.LENGTH_SHORT).show();
					else
					{
						Intent i = new Intent(this, DataPlayBackSPOCListActivity.class);
						startActivity(i);
					}
				}
				break;
			case R.id.main_menu_ecg:		//ECG
				openOrCloseMenu();
				if(!FileHelper.isCanSave())
					Toast.makeText(getApplicationContext(), R.string.const_nosdcard_ecg, Toast.LENGTH_LONG).show();
				else
				{
					if(userInfo == null)
						Toast.makeText(this, R.string.user_login_othermode, Toast.LENGTH_SHORT).show();
					else
					{
						Intent i = new Intent(this, DataPlayBackECGListActivity.class);
						startActivity(i);
					}
				}
				break;
			case R.id.main_menu_connect:				//查看当前连接的设备
				openOrCloseMenu();
				showDeviceInfo();
				break;
			case R.id.main_menu_set:					//设置
				openOrCloseMenu();
				Intent i = new Intent(this, Setting.class);
				startActivity(i);
				break;
			case R.id.main_menu_username:				//用户中心
			case R.id.main_menu_userhead:
				openOrCloseMenu();
				// Without a user, "userexit" is broadcast for the receivers of that action, then
				// the login screen is opened and this activity finishes.
				if(userInfo == null)
				{
					sendBroadcast(new Intent("userexit"));		//关闭所有Activity
					i = new Intent(this, StartUserLog.class);
					startActivity(i);
					finish();
				}
				else
				{
					i = new Intent(this, UserCenter.class);
					startActivity(i);
				}
				break;
		}
	}
	
	/** 设备信息 */
	private void showDeviceInfo()
	{
		// Does nothing when no device is connected.
		if(MyBluetoooth.isConnected)
		{
			String lineBreak = "<html><br></html>";
			MyDialog infoDialog = new MyDialog(this, R.style.Theme_dialog);
			String name = MyBluetoooth.getConDevice().getName();
			if(name.equals("PC80B"))
				name = "PC-80B";
			// The message holds the device name, then the version line, then the disconnect
			// prompt, separated by lineBreak.
			String msg = getResources().getString(R.string.main_connectname) + name + lineBreak;
		    // Builds "V<SW>-<HW>-<AL>"; for example, SW 1.2, HW 3.0 and AL 2.1 give
		    // "V1.2-3.0-2.1".
		    msg += "V" + StaticReceive.SWMajor + "." + StaticReceive.SWMinor + "-";
		    msg += StaticReceive.HWMajor + "." + StaticReceive.HWMinor + "-";
		    msg += StaticReceive.ALMajor + "." + StaticReceive.ALMinor + lineBreak;
			msg += getResources().getString(R.string.main_dev_disconnect);
			infoDialog.setTitle(R.string.const_tip);
			infoDialog.setMessage(msg);
			infoDialog.setNegativeButton(R.string.const_cancel, null);
			infoDialog.setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Confirming sends "disconnect" and resets the PC60NW fragment's progressVal
					// to 0.
					sendBroadcast(new Intent("disconnect"));
					mContextPC60NW.progressVal = 0;
				}
			});
			
			infoDialog.createDialog().show();;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 	//接收启动的Activity结束的返回值
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 posts the matching handler message, which shows that screen again;
		// other result codes and request codes do nothing.
		switch (requestCode) 
		{
			case MAIN_MSG_PC60NW:
				if(resultCode == 1)
					mHandler.sendEmptyMessage(MAIN_MSG_PC60NW);
				break;
			case MAIN_MSG_PC300:
				if(resultCode == 1)
					mHandler.sendEmptyMessage(MAIN_MSG_PC300);
				break;
			case MAIN_MSG_PC80B:
				if(resultCode == 1)
					mHandler.sendEmptyMessage(MAIN_MSG_PC80B);
				break;
		}
	}
	
	/**
	 * The title and button updates run even when the fragment is already current or null; only the
	 * transaction is skipped.
	 */
	public void addFramgent(Fragment fragment)							//首页点击Item时调用的函数
	{
		if(mFragmentMan == null)
			mFragmentMan = getSupportFragmentManager();
		
		if(fragment instanceof MainContext)										//如果为Context,则显示首页
		{
			// The title resets to the app name only while no device is connected.
			if(!MyBluetoooth.isConnected)
				TV_Title.setText(R.string.const_appname);
		}
		
		if(fragment instanceof MainContext)										//Context的话不显示"分享"和"朗读"
		{
			ImgTitleShare.setVisibility(View.INVISIBLE);
			ImgTitleSpeech.setVisibility(View.INVISIBLE);
		}
		else
		{
			ImgTitleShare.setVisibility(View.VISIBLE);
			ImgTitleSpeech.setVisibility(View.VISIBLE);
			if(speech != null)
			{
				if(speech.isSpeaking())
					ImgTitleSpeech.setImageResource(R.drawable.speech_stop);
				else
					ImgTitleSpeech.setImageResource(R.drawable.speech_play);
			}
		}
		
		if(mFragmentMan != null && fragment != null)
		{
			FragmentTransaction tran = mFragmentMan.beginTransaction();
			// When the fragment is already current, the transaction is begun but never committed,
			// so nothing changes.
			if(tran != null && currentFragment != fragment)								//当前的Fragment和准备显示的Fragment不是同一个
			{
				if(currentFragment != null)												//如果当前的Fragment不为空,则换掉
				{
					// An existing fragment is replaced with a slide animation; the very first one
					// is added and put on the back stack.
					setItemState();													//更新首页设备项的显示状态
					tran.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					tran.replace(R.id.main_context_framgent, fragment);
				}
				else																//直接添加Fragment
					tran.add(R.id.main_context_framgent, fragment).addToBackStack(null);
				
				currentFragment = fragment;
				// commitAllowingStateLoss lets this run from the receiver or handler even after
				// the activity's state has been saved.
				tran.commitAllowingStateLoss();
			}
		}
	}
	
	/** 设置主界面设备的显示状态 */
	private void setItemState()
	{
		if(MyBluetoooth.isConnected)
		{
			// Only the item whose index equals the device class is focused; for example, dClass 2
			// unfocuses items 0, 1, 3 and 4. A class outside 0 to 4 unfocuses all five.
			int dClass = MyBluetoooth.getDeviceClass(MyBluetoooth.getConDevice().getName());
			for (int i = 0; i < 5; i++)
				if(i == dClass)
					mContextItem.setItemFocus(i, true);
				else
					mContextItem.setItemFocus(i, false);
		}
		else
		{
			// When disconnected, every item up to bgdrawable.length is focused.
			for (int i = 0; i < mContextItem.bgdrawable.length; i++)
				mContextItem.setItemFocus(i, true);
		}
	}
	
	/**
	 * Unlike addFramgent, stacks fragments with add and tracks them in curFragmentList.
	 */
	public void showFramgent(Fragment fragment)										//第一次点击Context Item弹出的页面
	{
		if(mFragmentMan == null)
			mFragmentMan = getSupportFragmentManager();
		
		if(mFragmentMan != null && fragment != null)
		{
			FragmentTransaction tran = mFragmentMan.beginTransaction();
			if(tran != null)
			{
				if(!curFragmentList.isEmpty())											//如果不为空(说明之前已经显示其他Fragment了)
				{
					tran.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
					
					// When going home, or when more than one fragment is listed, fragments are
					// removed from the end until one is left. For example, [A,B,C] then showing D
					// removes C and B, and adding D gives [A,D].
					if(fragment instanceof MainContext || curFragmentList.size() > 1)		//如果将要显示首页或者之前的Fragment数量大于1
					{
						while (curFragmentList.size() > 1)									//只保留第一个Fragment,防止Fragment越来越多
						{
							Fragment f = curFragmentList.get(curFragmentList.size()-1);
							tran.remove(f);
							curFragmentList.remove(f);
						}
						TV_Title.setText(R.string.const_appname);		//设置标题
					}
				}
				
				// A fragment already in the list is not added again; it only becomes current
				// before commit.
				if(!curFragmentList.contains(fragment))				//当前需要显示的Fragment不在之前显示的Fragment列表中
				{
					tran.add(R.id.main_context_framgent, fragment).addToBackStack(null);
					curFragmentList.add(fragment);
				}
				currentFragment = fragment;
				tran.commit();
			}
		}
	}
	
	/** 左滑菜单 */
	@Override
	public void OnLeftSliderLayoutStateChanged(boolean isOpen) 
	{
	}
	
	@Override
	public boolean OnLeftSliderLayoutInterceptTouch(MotionEvent ev) 
	{
		// Always lets LeftSliderLayout take the touch.
		return true;
	}
	
	public void openOrCloseMenu()
	{
		if (leftSliderLayout.isOpen())
			leftSliderLayout.close();
		else
			leftSliderLayout.open();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) 
	{
        return super.onTouchEvent(event);
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The menu key toggles the slider. Back first closes the slider, then returns to home, and
		// on the home page needs a second press within 2000 ms to finish.
		if(keyCode == KeyEvent.KEYCODE_MENU)
			openOrCloseMenu();
		else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(leftSliderLayout.isOpen())
				openOrCloseMenu();
			else if(!currentFragment.equals(mContextItem))
				addFramgent(mContextItem);
			else
			{
				long time = System.currentTimeMillis();
				if(time - LastTime > 2000)
				{
					Toast.makeText(this, R.string.main_exitmsg, Toast.LENGTH_SHORT).show();
					LastTime = time;
				}
				else
					finish();
			}
		}
		
		// super.onKeyDown is never called, so the Activity's default back handling does not run
		// from here.
		return false;
    }
    
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Teardown, then every activity pushed to ActivityManager is popped and the process is
		// ended.
		destroyData();
		activityManager.popAllActivity();
		System.exit(0);
	}
	
	private void destroyData()
	{
		Intent i = new Intent(this, ReceiveService.class);
		stopService(i);					//关闭接收数据服务
		
		sendBroadcast(new Intent("disconnect"));
		// Bluetooth is switched off only when InitSysThread.isOpen is false.
		if(!InitSysThread.isOpen)							//InitSysThread.isOpen为false时关闭蓝牙
			BluetoothAdapter.getDefaultAdapter().disable();
		if(speech != null)
		{
			speech.distory();
			speech = null;
		}
		unregisterReceiver(receiver);
		// Records that the first run is over.
		SettingEdit.getSharedPre(this).setFirstRun(false);
	}
	
	/** 重新开启APP */
	private void reStartAPP(Intent i)
	{
		destroyData();
		// CLEAR_TOP clears activities above the target if it is already in the task, before this
		// activity finishes and the process exits.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
		System.exit(0);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-created after destroyData cleared it, so speech is non-null whenever the title
		// buttons can be used.
		if(speech == null)
			speech = new MySpeech(this);
		
		if(userInfo != null)
		{
			TV_Menu_username.setText(userInfo.username);
			// The head image is loaded from userInfo only when it has one.
			if(userInfo.getUserHead() != null)
				ImgUserHead.setImageBitmap(userInfo.getUserHead());
		}
	}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}
	
	public static String getUsername()
	{
		// Both getters return "" when there is no user.
		return userInfo != null ? userInfo.username : "";
	}
	
	public static String getUserID()
	{
		return userInfo != null ? userInfo.userID : "";
	}
}
