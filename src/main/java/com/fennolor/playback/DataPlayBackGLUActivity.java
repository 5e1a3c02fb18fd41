/*
 * Shows the current user's stored blood glucose records as an expandable list, with a scatter
 * chart for one group at a time. initData reads the rows from SQLManager, then a worker thread
 * sorts and groups them through SortClass and posts message 1 with arg1 = 2 to mhandler. On that
 * message the handler builds or refreshes the adapter, sets select mode, charts group 0 and binds
 * the list listeners. Message 16 carries an operation code: import starts at once, while delete,
 * export and backup first switch the list into select mode and wait for the submit button. Worker
 * threads and the UI thread share listdata; groupArray and childArray change only in mhandler, and
 * every thread reports back only through mhandler.
 */
package com.fennolor.playback;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.CMIHealth.MainPC300;
import com.fennolor.CMIHealth.R;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.database.UserDataOperation;
import com.fennolor.draw.PlaybackDrawScatter;
import com.fennolor.net.MyHttpClient;
import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.MyDialog;
import com.fennolor.tools.PlayBackMorePopwindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 血糖数据回放
 */
public class DataPlayBackGLUActivity extends BaseActivity {

	private SQLManager mySqlManager;// 数据库管理

	private SettingEdit setEdit;

	/**
	 * Replaced on every initData call; the grouping thread then swaps in the sorted version.
	 */
	private List<BaseData.GLU> listdata;// 血糖数据列表
	private ImageView imgBack, imgMore;// 返回，menu按钮
	private TextView TVtitle;// 标题
	private ExpandableListView expandableListView;// 历史数据列表
	private Button bt_submit;// 更多菜单点击后所要执行操作的确认按钮
	private PlaybackDrawScatter drawData;// 绘图

	private MyExpandableListAdapter expandableListAdapter;// 自定义适配器
	private List<String> groupArray = new ArrayList<String>();// 组变量
	/**
	 * One inner list of BaseData.GLU per entry in groupArray, in the same order, so [i][j] here
	 * matches the adapter's selection matrix.
	 */
	private List<List<Object>> childArray = new ArrayList<List<Object>>();// 子变量

	private PlayBackMorePopwindow popWindow;// Menu点击后的popwindow
	/**
	 * Operation code taken from message 16: 17 delete, 18 import, 19 export, 20 backup.
	 */
	private int moreOpertion;// menu点击后的动作

	private Resources res;
	private ProgressDialog proDialog;

	// 点击监听
	private OnClickListener myOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_more:// 更多菜单
				// The popup opens only outside select mode, so a pending operation cannot be
				// swapped while items are being picked.
				if (expandableListAdapter != null && !expandableListAdapter.isSelectMode()) {
					popWindow.show();
				}
				break;
			case R.id.title_back:// 返回
				finish();
				break;
			case R.id.playback_submit:// 菜单功能点击确定
				// The button is visible only after the handler entered select mode, so a stray
				// click does nothing otherwise.
				if (bt_submit.isShown()) {
					// Each flag [i][j] marks child j of group i and is mapped back through
					// childArray, so the grouping must not change between selection and submit.
					boolean[][] deldata = expandableListAdapter
							.getSelectItem();
					final List<BaseData.GLU> list = new ArrayList<BaseData.GLU>();
					for (int i = 0; i < deldata.length; i++) {
						for (int j = 0; j < deldata[i].length; j++) {
							if (deldata[i][j]) {
								list.add((BaseData.GLU) childArray.get(i).get(j));
							}
						}
					}
					switch (moreOpertion) {
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_DEL:// 删除
						// This thread only forwards the list as message 4, because the
						// confirmation dialog in delData has to be built on the UI thread.
						new Thread() {
							public void run() {
								super.run();
								if (!list.isEmpty()) {
									mhandler.obtainMessage(4, list)
											.sendToTarget();

								}

							}
						}.start();

						break;
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_EXPORT:// 导出
						new Thread("EXPORT") {
							public void run() {
								super.run();
								if (!list.isEmpty()) {
									mhandler.sendEmptyMessage(0);
									// The returned code goes out as arg1 of message 1, where 1
									// means success and 0 means failure; both reload the list
									// outside select mode.
									int reCode = exportList(list);
									mhandler.obtainMessage(1, reCode, 0)
											.sendToTarget();
								}

							}
						}.start();
						break;
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_UPDATE:// 备份
						new Thread("backUps") {
							public void run() {
								super.run();
								if (!list.isEmpty()) {
									mhandler.sendEmptyMessage(0);
									int reCode = MyHttpClient.backUpsGLU(list);
									mhandler.obtainMessage(1, reCode, 0)
											.sendToTarget();
								}

							}
						}.start();
						break;
					default:
						break;
					}
				}
				break;
			}
		}
	};
	/**
	 * Updated by onGroupExpand and read by expandChild, so it always names the group that was
	 * expanded last.
	 */
	private int expandGroupIndex = 0;// 展开组编号

	/**
	 * Message codes: 0 shows the progress dialog, 1 finishes an operation, 2 selects a child, 4
	 * asks to confirm a delete, 16 starts a menu operation.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				proDialog.setMessage(res
						.getString(R.string.playback_oper_start));
				proDialog.show();
				break;
			case 1:
				// A result code other than 0, 1 or 2 reloads nothing and only closes the progress
				// dialog.
				if (msg.arg1 == 1) {
					initData(false);
					Toast.makeText(DataPlayBackGLUActivity.this,
							R.string.playback_oper_end, Toast.LENGTH_SHORT)
							.show();
				} else if (msg.arg1 == 0) {
					initData(false);
					Toast.makeText(DataPlayBackGLUActivity.this,
							R.string.playback_oper_err, Toast.LENGTH_SHORT)
							.show();
				} else if (msg.arg1 == 2) {// 处理数据后显示
					// A reload brings its groups in obj; they replace the shown ones here, on the UI
					// thread, and the menu path brings none.
					if (msg.obj != null) {
						groupArray.clear();
						groupArray.addAll((List<String>) ((Object[]) msg.obj)[0]);
						childArray.clear();
						childArray.addAll((List<List<Object>>) ((Object[]) msg.obj)[1]);
					}
					// The adapter is created from the first grouping result; after that it keeps
					// the same groupArray and childArray objects, so it only needs to be notified
					// and have its checks reset.
					if (expandableListAdapter == null) {
						expandableListAdapter = new MyExpandableListAdapter(
								DataPlayBackGLUActivity.this, groupArray,
								childArray, BaseData.DATATYPE_GLU);
					} else if (listdata != null) {
						expandableListAdapter.notifyDataSetChanged();
						expandableListAdapter.initCheck();
					}
					// arg2 is 1 when this message comes from the menu path in case 16, and 0 when
					// it comes from initData(false).
					boolean isSelect = msg.arg2 == 1;
					expandableListAdapter.setSelectMode(isSelect);
					if (isSelect)
						bt_submit.setVisibility(View.VISIBLE);
					else
						bt_submit.setVisibility(View.GONE);
					// Without this reset, a drawGroup still equal to 0 would make setDrawData(0)
					// clear the chart instead of drawing it.
					drawGroup = -1;
					setDrawData(0);// 设置当前组绘制图形
					setData();
				}
				// Closes the dialog opened by message 0 for every result code.
				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}
				break;
			case PlaybackDrawScatter.PLAYBACKDRAWSCATTER_DOWN:
				// arg1 is the child position to select inside the group recorded in
				// expandGroupIndex.
				expandChild(msg.arg1);
				break;
			case 4:// 删除数据
				delData((List) msg.obj);
				break;
			case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION:
				moreOpertion = msg.arg1;
				switch (moreOpertion) {
				case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_IMPORT:// 导入
					importList();
					break;
				default:
					// The groups already built are reused without a reload: arg1 = 2 takes the
					// display branch and arg2 = 1 turns on select mode.
					if (listdata != null && listdata.size() >= 1) {
						mhandler.obtainMessage(1, 2, 1).sendToTarget();
					}
					break;
				}
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.dataplayback);
		initWidgth();
		initData(false);
	}

	private void initWidgth() {
		setEdit = SettingEdit.getSharedPre(this);
		res = getResources();
		mySqlManager = SQLManager.getSQLManger(this);
		proDialog = new ProgressDialog(this);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		findViewById(R.id.playback_info_layout_glu).setVisibility(View.VISIBLE);// 标题头
		expandableListView = (ExpandableListView) findViewById(R.id.playback_dataList);
		imgBack = (ImageView) findViewById(R.id.title_back);
		imgMore = (ImageView) findViewById(R.id.title_more);
		TVtitle = (TextView) findViewById(R.id.title_title);
		bt_submit = (Button) findViewById(R.id.playback_submit);

		drawData = (PlaybackDrawScatter) findViewById(R.id.playback_dataview);
		// The chart range follows the unit setting: 0 to 30 mmol/L labelled in steps of 6, or 0 to
		// 540 mg/dL labelled in steps of 108.
		if (setEdit.getGLUUnit()) {
			((TextView) findViewById(R.id.playback_list_title_glu))
					.setText(R.string.const_glu_textandunit);
			drawData.unitString = "mmol/L";
			drawData.setMaxY(30, 0, 5);
			drawData.setmHandler(mhandler);
			drawData.setTickString(new String[] { "0.0", "6.0", "12.0", "18.0",
					"24.0", "30.0" });
		} else {
			((TextView) findViewById(R.id.playback_list_title_glu))
					.setText(R.string.const_glu_textandunit_mg);
			drawData.unitString = "mg/dL";
			// 当单位为mg的时候，设置Y最大值为540
			drawData.setMaxY(540, 0, 5);
			drawData.setmHandler(mhandler);
			drawData.setTickString(new String[] { "0", "108", "216", "324",
					"432", "540" });
		}
		TVtitle.setText(R.string.playback_item_glu);
		TVtitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		imgBack.setOnClickListener(myOnClickListener);
		imgMore.setOnClickListener(myOnClickListener);
		bt_submit.setOnClickListener(myOnClickListener);
		// The popup is anchored to the menu button and reports the chosen operation through
		// mhandler.
		popWindow = new PlayBackMorePopwindow(imgMore, this, mhandler);

	}

	/**
	 * 删除子选项
	 */
	private void delData(final List<BaseData.GLU> list) {
		// A null or empty selection shows no dialog and changes nothing.
		if (list != null && !list.isEmpty()) {
			MyDialog dialog = new MyDialog(DataPlayBackGLUActivity.this,
					R.style.Theme_dialog);
			dialog.setMessage(R.string.playback_del_msg);
			dialog.setIcon(R.drawable.login_error_icon);
			dialog.setTitle(R.string.const_tip);
			dialog.setPositiveButton(R.string.const_submit,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Rows are deleted one id at a time on the UI thread; the result of
							// each delete is not checked, and message 1 with arg1 = 1 always
							// reloads the list and shows the success toast.
							mhandler.sendEmptyMessage(0);
							for (int i = 0; i < list.size(); i++) {
								mySqlManager.delGLUbyID(list.get(i).id);
							}
							mhandler.obtainMessage(1, 1, 0).sendToTarget();
						}
					});
			dialog.setNegativeButton(R.string.const_cancel, null);
			dialog.createDialog().show();
		}

	}

	/**
	 * 导出选择的条目列表
	 */
	private int exportList(List<BaseData.GLU> exportList) {
		// The code from exportData is returned unchanged, and the handler reads 1 as success and 0
		// as failure.
		return UserDataOperation.exportData(exportList, BaseData.DATATYPE_GLU,
				this);
	}

	/**
	 * 导入数据
	 */
	private void importList() {
		new Thread("import") {
			public void run() {
				super.run();
				mhandler.sendEmptyMessage(0);
				// The import file is "<otherPath>/<type string>.xml", with otherPath taken from
				// the logged-in user's info.
				int reCode = UserDataOperation.importDataFromXML(
						DataPlayBackGLUActivity.this, MainActivity.userInfo.otherPath
								+ "/" + BaseData.getTypeString(BaseData.DATATYPE_GLU)
								+ ".xml", BaseData.DATATYPE_GLU);
				mhandler.obtainMessage(1, reCode, 0).sendToTarget();
			}
		}.start();
	}

	private void insertdata() {
		BaseData.GLU data = new BaseData.GLU();
		data.from = "PC-300SNT";
		Random random = new Random();
		for (int i = 1; i < 100; i++) {
			String str = "" + random.nextFloat() * 10;
			data.GLU = str.substring(0, 4);
			int m = random.nextInt(12);
			if (m < 10) {
				data.TIME = "2014-0" + m + "-12 14_02_";
			} else {
				data.TIME = "2014-" + m + "-12 14_02_";
			}
			int n = random.nextInt(31);
			if (n < 10) {
				data.TIME = data.TIME + "0" + n;
			} else {
				data.TIME = data.TIME + n;
			}
			mySqlManager.insertGLUData(data, MainActivity.getUsername());
		}

	}

	/** menu菜单 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select-all, invert and clear appear only in select mode; returning false shows no menu
		// otherwise.
		if (expandableListAdapter != null && expandableListAdapter.isSelectMode()) {
			menu.clear();
			SubMenu selectAll = menu.addSubMenu(Menu.NONE, Menu.FIRST + 0,
					Menu.FIRST + 0, R.string.playback_list_menu_all);
			selectAll.setIcon(R.drawable.selectall);
			SubMenu selectinverse = menu.addSubMenu(Menu.NONE, Menu.FIRST + 1,
					Menu.FIRST + 1, R.string.playback_list_menu_counter);
			selectinverse.setIcon(R.drawable.selectinverse);
			SubMenu selectnot = menu.addSubMenu(Menu.NONE, Menu.FIRST + 2,
					Menu.FIRST + 2, R.string.playback_list_menu_cancel);
			selectnot.setIcon(R.drawable.selectnone);

			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 0:
			expandableListAdapter.selectAll();
			break;
		case Menu.FIRST + 1:
			expandableListAdapter.counterselect();
			break;
		case Menu.FIRST + 2:
			expandableListAdapter.noselectAll();
			break;
		default:
			break;
		}

		// The adapter is changed first, then the item is still passed on to the base class.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 展开当前组并选中子项
	 */
	private void expandChild(int child) {

		// Expands the group recorded by the last onGroupExpand before selecting the child in it.
		expandableListView.expandGroup(expandGroupIndex);

		expandableListView.setSelectedChild(expandGroupIndex, child, true);

	}

	/**
	 * 列表点击监听
	 */
	private void setData() {
		// Runs after each grouping result, so the adapter and all three listeners are bound again
		// every time.
		expandableListView.setGroupIndicator(null);
		expandableListView.setAdapter(expandableListAdapter);
		// 项点击
		expandableListView
				.setOnChildClickListener(new OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						if (expandableListAdapter.isSelectMode()) {// 选择模式
							expandableListAdapter.selectChild(groupPosition,
									childPosition);
						} else {
							// Outside select mode a tap only highlights that point on the chart of
							// the group drawn now.
							drawData.setSelectChild(childPosition);
						}
						// Returning false keeps the list's default handling, including expand and
						// collapse.
						return false;
					}
				});

		expandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Tapping the group that is already charted clears the chart, because
						// setDrawData treats a repeated group as a toggle.
						setDrawData(groupPosition);// 设置当前组绘制图形
						drawData.cKeyDonw = -1;
						return false;
					}
				});

		// 组展开
		expandableListView
				.setOnGroupExpandListener(new OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						// Collapsing every other expanded group keeps at most one group open,
						// which expandChild and the chart rely on.
						expandGroupIndex = groupPosition;
						for (int i = 0; i < expandableListAdapter
								.getGroupCount(); i++) {
							if (i != groupPosition
									&& expandableListView.isGroupExpanded(i)) {
								expandableListView.collapseGroup(i);
							}
						}
					}
				});
		// With no data there is no group 0 to expand.
		if (!groupArray.isEmpty())
			expandableListView.expandGroup(0);// 展开第一组
	}

	/**
	 * -1 means no group is charted yet, so any group counts as new.
	 */
	private int drawGroup = -1;// 记录绘图组编号

	/**
	 * 设置绘图数据，同一组再次设置时清空图形
	 */
	private void setDrawData(int group) {
		// drawGroup goes back to -1 here, so the next tap on the same group charts it again.
		if (drawGroup == group || childArray == null || childArray.isEmpty()) {
			drawData.setSrcData(null);
			drawGroup = -1;
			return;
		}

		List<Map<String, Object>> srcData = new ArrayList<Map<String, Object>>();
		for (int j = 0; j < childArray.get(group).size(); j++) {
			Map<String, Object> map = new HashMap<String, Object>();
			String str;
			// For mmol/L the stored text is parsed and printed back as a float, e.g. "5.6" stays
			// "5.6". For mg/dL the value is converted by MainPC300.setGLUUnit and everything from
			// the dot on is dropped, so a result of 100.8 is shown as "100".
			if (setEdit.getGLUUnit()) {
				str = "" + Float.valueOf(((BaseData.GLU) childArray.get(group)
						.get(j)).GLU);
			} else {
				str = MainPC300.setGLUUnit(
						false,
						Float.valueOf(((BaseData.GLU) childArray.get(group)
								.get(j)).GLU))
						+ "";
				str = str.substring(0, str.indexOf("."));// 去掉小数
			}
			// The chart reads each point from the keys value, tag and time.
			map.put("value", str);
			map.put("tag", this.getString(R.string.const_glu_text) + ":" + str);
			map.put("time", ((BaseData) childArray.get(group).get(j)).TIME);
			srcData.add(map);
		}
		drawData.setSrcData(srcData);
		drawGroup = group;

	}

	/**
	 * 数据更新
	 */
	private void initData(final boolean selectMode) {
		// Only the progress dialog and the database query run on the UI thread; sorting and
		// grouping run on the thread below.
		mhandler.sendEmptyMessage(0);
		if (listdata != null) {
			listdata.clear();
		}
		// 从数据库中取值
		listdata = mySqlManager.getGLUData(MainActivity.getUsername());
		// With no data it still goes on, so the lists are emptied and the chart is cleared.
		if (listdata == null || listdata.isEmpty()) {// 无数据，Toast提示
			Toast.makeText(DataPlayBackGLUActivity.this,
					R.string.playback_nodata, Toast.LENGTH_SHORT).show();
		}
		// 数据处理
		new Thread() {
			@Override
			public void run() {
				super.run();
				listdata = SortClass.sort(listdata);
				// Groups are built in temporary lists first; the handler copies them into the
				// shared ones, which the adapter holds, on the UI thread.
				List<String> tempGroup = new ArrayList<String>();
				// 临时数据组
				List<List<Object>> tempChild = new ArrayList<List<Object>>();
				SortClass.classifyData(listdata, tempGroup, tempChild);

				// arg1 = 2 selects the display branch in the handler, and arg2 passes the select
				// mode through.
				mhandler.obtainMessage(1, 2, selectMode ? 1 : 0,
						new Object[] { tempGroup, tempChild }).sendToTarget();
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In select mode Back reloads the list in normal mode and does not leave the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			if (expandableListAdapter != null
					&& expandableListAdapter.isSelectMode()) {
				initData(false);
			} else
				finish();
		}
		return false;
	}

}
