/*
 * Shows the current user's stored NIBP records as an expandable list grouped by SortClass, with a
 * scatter chart of the open group's RANK values, and lets the user delete, export, upload or
 * import records. initData reads rows from SQLManager, then sorts and groups them on a worker
 * thread. It then posts the groups to mhandler, which puts them into groupArray and childArray and
 * rebuilds the adapter, the list and the chart on the UI thread. A what of 16 stores the chosen
 * operation and either starts an import at once or switches the list into select mode. The submit
 * button gathers the checked records and runs the stored operation, and every finished operation
 * reloads from the database.
 */
package com.fennolor.playback;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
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

public class DataPlayBackNIBPActivity extends BaseActivity {
	/**
	 * Raw rows for the current user as last read by initData, replaced by the sorted list on the
	 * worker thread.
	 */
	private List<BaseData.NIBP> listdata;
	private String tick[] = null;

	// 第一层数据
	private List<String> groupArray = new ArrayList<String>();
	// 第二层数据
	private List<List<Object>> childArray = new ArrayList<List<Object>>();

	// delete/export/import/upload
	private int moreOpertion;

	private SQLManager mySqlManager;

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				finish();
				break;
			case R.id.title_more:
				// Ignored in select mode, so the pop-up cannot start another operation while items
				// are being picked.
				if ((expandableListAdapter != null)
						&& !expandableListAdapter.isSelectMode()) {
					// 弹出更多弹窗
					popWindow.show();
				}
				break;
			case R.id.playback_submit: {
				// The button is made visible only when message 1 with arg1 2 turns on select mode,
				// so taps at other times do nothing.
				if (bt_submit.isShown()) {
					// getSelectItem is indexed [group][child] in the same order as childArray, so
					// each true cell maps straight to a record; a true at [1][0] picks the first
					// record of the second group.
					boolean delselect[][] = expandableListAdapter
							.getSelectItem();
					final List<BaseData.NIBP> list = new ArrayList<BaseData.NIBP>();
					for (int i = 0; i < delselect.length; i++) {
						for (int j = 0; j < delselect[i].length; j++) {
							if (delselect[i][j]) {
								list.add((BaseData.NIBP) childArray.get(i).get(j));
							}
						}
					}

					// moreOpertion was stored by a what-16 message; 18 (import) never reaches here
					// because it starts at once.
					switch (moreOpertion) {
					// 删除
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_DEL: {
						// Deletion only posts the list back as what 4, because delData builds a
						// confirmation dialog on the UI thread; an empty selection sends nothing
						// and leaves select mode on.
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
					}
					// 导出
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_EXPORT: {
						// Export and upload run off the UI thread, bracketed by what 0 (progress
						// dialog) and what 1 carrying the result code in arg1.
						new Thread("EXPORT") {
							public void run() {
								super.run();
								if (!list.isEmpty()) {
									mhandler.sendEmptyMessage(0);
									int reCode = exportList(list);
									mhandler.obtainMessage(
											1,
											reCode, 0).sendToTarget();
								}
							}
						}.start();
						break;
					}
					// 上传
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_UPDATE: {
						new Thread("backUps") {
							public void run() {
								super.run();
								if (!list.isEmpty()) {
									mhandler.sendEmptyMessage(0);
									int reCode = MyHttpClient
											.backUpsNIBP(list);
									mhandler.obtainMessage(
											1,
											reCode, 0).sendToTarget();
								}
							}
						}.start();
						break;
					}
					default:
						break;
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	private ImageView imgBack, imgMore;// 标题栏
	private Button bt_submit;
	private TextView TVtitle;// 标题栏
	private ExpandableListView expandableListView;
	private PlayBackMorePopwindow popWindow;
	private MyExpandableListAdapter expandableListAdapter;
	private PlaybackDrawScatter drawData;
	private ProgressDialog proDialog;
	private Resources res;
	private SettingEdit setEdit;

	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION:
				// Remembers the operation for the submit button; only import acts immediately.
				moreOpertion = msg.arg1;
				// 导入
				if (moreOpertion == PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_IMPORT) {
					importList();
				} else {
					if ((listdata != null) && !listdata.isEmpty()) {
						// 设置list view集合,开启多选模式
						mhandler.obtainMessage(1,
								2, 1).sendToTarget();
					}
				}
				break;
			case 0:
				proDialog.setMessage(res
						.getString(R.string.playback_oper_start));
				proDialog.show();
				break;
			case 1: {
				// Result of an export, upload, import or delete: codes 1 and 0 both reload with
				// initData(false), which also leaves select mode, and differ only in the toast;
				// any other code only dismisses the progress dialog.
				if (msg.arg1 == 1) {
					// 导出或导入数据库修改后直接从数据库中取数据
					initData(false);
					Toast.makeText(DataPlayBackNIBPActivity.this,
							R.string.playback_oper_end, Toast.LENGTH_SHORT)
							.show();
				} else if (msg.arg1 == 0) {
					// 导出或导入数据库修改后直接从数据库中取数据
					initData(false);
					Toast.makeText(DataPlayBackNIBPActivity.this,
							R.string.playback_oper_err, Toast.LENGTH_SHORT)
							.show();
				} else if (msg.arg1 == 2) {
					// A reload brings its groups in obj and they are refilled here, on the UI thread;
					// the select-mode message from what 16 brings none.
					if (msg.obj != null) {
						groupArray.clear();
						groupArray.addAll((List<String>) ((Object[]) msg.obj)[0]);
						childArray.clear();
						childArray.addAll((List<List<Object>>) ((Object[]) msg.obj)[1]);
					}
					// The adapter is built once around groupArray and childArray, the same lists
					// refilled above, so later passes only need notifyDataSetChanged and initCheck
					// to reset the check marks.
					if (expandableListAdapter == null) {
						expandableListAdapter = new MyExpandableListAdapter(
								DataPlayBackNIBPActivity.this, groupArray,
								childArray, BaseData.DATATYPE_NIBP);
					} else {
						if (listdata != null) {
							expandableListAdapter.notifyDataSetChanged();
							expandableListAdapter.initCheck();
						}
					}

					boolean select = msg.arg2 == 1;
					expandableListAdapter.setSelectMode(select);
					if (select) {
						bt_submit.setVisibility(View.VISIBLE);
					} else {
						bt_submit.setVisibility(View.GONE);
					}
					// Resetting drawGroup makes setDrawData(0) redraw group 0 even if it was the
					// group drawn before the reload.
					drawGroup = -1;
					setData();
					setDrawData(0);
				}
				// Closes the dialog opened by what 0 at the start of initData or of an operation.
				if (proDialog.isShowing())
					proDialog.dismiss();
				break;
			}
			case PlaybackDrawScatter.PLAYBACKDRAWSCATTER_DOWN:
				expandChild(msg.arg1);
				break;
			// 提示确认后删除选中的数据
			case 4:
				delData((List<BaseData.NIBP>) msg.obj);
				break;
			}
		};
	};
	// 保存当前展开的组位置
	private int expandGroupIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 屏幕常亮
		setContentView(R.layout.dataplayback);
		initWidgth();
		initData(false);

	}

	// 初始化
	private void initWidgth() {
		res = getResources();
		setEdit = SettingEdit.getSharedPre(this);
		// getNIBPUnit picks the header texts: true gives the mmHg strings, false the _kpa ones.
		if (setEdit.getNIBPUnit()) {
			TextView TVSYS = (TextView) findViewById(R.id.playback_list_title_nipb_sys);
			TVSYS.setText(R.string.const_sys_textandunit);
			TVSYS = (TextView) findViewById(R.id.playback_list_title_nipb_dia);
			TVSYS.setText(R.string.const_dia_textandunit);
		} else {
			TextView TVSYS = (TextView) findViewById(R.id.playback_list_title_nipb_sys);
			TVSYS.setText(R.string.const_sys_textandunit_kpa);
			TVSYS = (TextView) findViewById(R.id.playback_list_title_nipb_dia);
			TVSYS.setText(R.string.const_dia_textandunit_kpa);
		}
		// 取数据库对象
		mySqlManager = SQLManager.getSQLManger(this);
		proDialog = new ProgressDialog(this);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		findViewById(R.id.playback_info_layout_nibp).setVisibility(View.VISIBLE);

		// 取得控件句柄
		expandableListView = (ExpandableListView) findViewById(R.id.playback_dataList);
		imgBack = (ImageView) findViewById(R.id.title_back);
		imgMore = (ImageView) findViewById(R.id.title_more);
		TVtitle = (TextView) findViewById(R.id.title_title);
		bt_submit = (Button) findViewById(R.id.playback_submit);
		drawData = (PlaybackDrawScatter) findViewById(R.id.playback_dataview);
		drawData.setmHandler(mhandler);
		drawData.unitString = getResources().getString(R.string.const_nibp_text);
		drawData.setMaxY(6, 0, 6);
		tick = getResources().getStringArray(R.array.bp_rank);
		// Prepends a blank label, so tick index 0 is empty and each bp_rank label moves up one
		// place.
		tick = insert(tick, "", 0);
		drawData.setTickString(tick);
		drawData.setTickColor(new int[] {
				Color.rgb(0, 0, 0), 
				Color.rgb(176, 226, 255),
				Color.rgb(9, 175, 249), 
				Color.rgb(255, 255, 0), 
				Color.rgb(255, 211, 155), 
				Color.rgb(222, 184, 135),
				Color.rgb(255, 0, 0) 
				});
		drawData.isShowUnit = false;
		TVtitle.setText(R.string.playback_item_nibp);

		TVtitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		imgBack.setOnClickListener(myOnClickListener);
		imgMore.setOnClickListener(myOnClickListener);
		bt_submit.setOnClickListener(myOnClickListener);
		popWindow = new PlayBackMorePopwindow(imgMore, this, mhandler);
	}

	/**
	 * Returns a copy one longer with str at index and later items shifted right; for {"a","b"} and
	 * index 0 the loop sets newArr[2]="b", newArr[1]="a", newArr[0]="", giving {"", "a", "b"}.
	 * index must lie between 0 and arr.length.
	 */
	private String[] insert(String[] arr, String str, int index) {
		// 创建一个长度+1的新数组
		String newArr[] = new String[arr.length + 1];
		// 要插入的索引之前直接赋值，之后的要后移
		for (int i = arr.length; i >= 0; i--) {
			if (i == index) {
				newArr[i] = str;
			} else if (i > index) {
				newArr[i] = arr[i - 1];
			} else {
				newArr[i] = arr[i];
			}
		}
		// 返回新数组
		return newArr;
	}

	/**
	 * Nothing happens for a null or empty list. Only on confirm are rows deleted one by one by id,
	 * on the UI thread, followed by what 1 with arg1 1 to reload and toast; cancel leaves the list
	 * and select mode as they were.
	 */
	private void delData(final List<BaseData.NIBP> delList) {
		if ((delList != null) && !delList.isEmpty()) {
			MyDialog dialog = new MyDialog(this, R.style.Theme_dialog);
			dialog.setMessage(R.string.playback_del_msg);
			dialog.setIcon(R.drawable.login_error_icon);
			dialog.setTitle(R.string.const_tip);
			dialog.setPositiveButton(R.string.const_submit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mhandler.sendEmptyMessage(0);
							for (int i = 0; i < delList.size(); i++) {
								mySqlManager
										.delNIBPbyID(delList.get(i).id);
							}
							mhandler.obtainMessage(
									1, 1, 0)
									.sendToTarget();
						}
					});
			dialog.setNegativeButton(R.string.const_cancel, null);
			dialog.createDialog().show();
		}

	}

	/**
	 * Passes type 0, the same value importList uses; the returned code travels back in arg1 of
	 * what 1.
	 */
	private int exportList(List<BaseData.NIBP> exportList) {
		return UserDataOperation.exportData(exportList, BaseData.DATATYPE_NIBP, this);
	}

	// 导入
	private void importList() {
		new Thread("import") {
			public void run() {
				super.run();

				mhandler.sendEmptyMessage(0);
				// Reads a file built from otherPath, a slash, getTypeString(0) and ".xml"; the
				// result code goes back in what 1, so 1 or 0 reloads the list.
				int reCode = UserDataOperation.importDataFromXML(
						DataPlayBackNIBPActivity.this,
						MainActivity.userInfo.otherPath
								+ "/"
								+ BaseData
										.getTypeString(BaseData.DATATYPE_NIBP)
								+ ".xml", BaseData.DATATYPE_NIBP);
				mhandler.obtainMessage(1, reCode,
						0).sendToTarget();
			}
		}.start();
	}

	/**
	 * Writes 100 rows for the current user with random values: SYS and DIA 80 to 149, PR 70 to 99,
	 * RANK 0 to 5, and a TIME string whose random numbers below 10 get a leading zero. One NIBP
	 * object is reused and changed on each pass.
	 */
	private void insertdata() {
		BaseData.NIBP insertdata = new BaseData.NIBP();
		insertdata.from = "PC-300SNT";
		Random random = new Random();
		for (int i = 0; i < 100; i++) {
			insertdata.SYS = random.nextInt(70) + 80;
			insertdata.DIA = random.nextInt(70) + 80;
			insertdata.PR = random.nextInt(30) + 70;
			insertdata.RANK = random.nextInt(6);
			int value = random.nextInt(12);
			if (value < 10) {
				insertdata.TIME = "2014-0" + value + "-12 14:02:";
			} else {
				insertdata.TIME = "2014-" + value + "-12 14:02:";
			}
			value = random.nextInt(31);
			if (value < 10) {
				insertdata.TIME += "0" + value;
			} else {
				insertdata.TIME += value;
			}
			mySqlManager.insertNIBPData(insertdata, MainActivity.getUsername());
		}
	}

	// 选择模式下显示全选/反选/取消菜单
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true, showing select all, invert and cancel with ids 1 to 3, only while the
		// adapter is in select mode.
		boolean inSelectMode = (expandableListAdapter != null)
				&& expandableListAdapter.isSelectMode();
		if (inSelectMode) {
			// 先清空菜单
			menu.clear();
			menu.addSubMenu(0, 1, 1, R.string.playback_list_menu_all).setIcon(
					R.drawable.selectall);
			menu.addSubMenu(0, 2, 2, R.string.playback_list_menu_counter)
					.setIcon(R.drawable.selectinverse);
			menu.addSubMenu(0, 3, 3, R.string.playback_list_menu_cancel)
					.setIcon(R.drawable.selectnone);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// 全部选中
		case 1: {
			expandableListAdapter.selectAll();
			break;
		}
		// 反选
		case 2: {
			expandableListAdapter.counterselect();
			break;
		}
		// 全部取消
		case 3: {
			expandableListAdapter.noselectAll();
			break;
		}
		}
		// Ids 1 to 3 match the items added in onPrepareOptionsMenu; any id still goes on to the
		// base class.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles what 2: opens the group last recorded by onGroupExpand and selects the child whose
	 * index came in arg1.
	 */
	private void expandChild(int childIndex) {
		expandableListView.expandGroup(expandGroupIndex);
		expandableListView.setSelectedChild(expandGroupIndex, childIndex, true);
	}

	// 设置两层界面数据
	private void setData() {
		// 删除展开的箭头
		expandableListView.setGroupIndicator(null);
		// 添加适配器
		expandableListView.setAdapter(expandableListAdapter);
		// 添加child的点击监听
		expandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// In select mode a tap toggles the check; otherwise the child position is
						// passed to the chart, whose points setDrawData builds in child order.
						if (expandableListAdapter.isSelectMode()) {
							expandableListAdapter.selectChild(groupPosition,
									childPosition);
						} else {
							drawData.setSelectChild(childPosition);
						}
						return false;
					}
				});
		// 添加Group的点击监听
		expandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// 把当前group设置为选中状态
						expandableListView.setSelectedGroup(groupPosition);
						// Returning false lets the list still expand or collapse the group after
						// the chart switches to it.
						setDrawData(groupPosition);
						drawData.cKeyDonw = -1;
						return false;
					}
				});
		// 添加分组展开的监听
		expandableListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					public void onGroupExpand(int groupPosition) {
						// Remembered for expandChild; collapsing every other expanded group keeps
						// at most one group open.
						expandGroupIndex = groupPosition;
						// ** 保证只有一个组展开
						for (int i = 0; i < expandableListAdapter
								.getGroupCount(); i++) {
							if (i != groupPosition) {
								if (expandableListView.isGroupExpanded(i)) {
									expandableListView.collapseGroup(i);
								}
							}
						}
					}
				});
		// Opens the first group after each rebuild, matching the chart drawn for group 0.
		if (!groupArray.isEmpty()) {
			expandableListView.expandGroup(0);
		}
	}

	// 当前绘制的组
	private int drawGroup = -1;

	/**
	 * Builds one map per record: name blank, value the RANK, tag the SYS and DIA text converted by
	 * changeNibpUnit for the unit setting, time the TIME. It rebuilds only when the index is
	 * non-negative, differs from drawGroup and data exists; every other case, including clicking
	 * the group already drawn, passes null to setSrcData and resets drawGroup, so the next click
	 * draws that group again.
	 */
	private void setDrawData(int groupIndex) {
		if ((groupIndex >= 0) && (drawGroup != groupIndex)
				&& (childArray != null) && !childArray.isEmpty()) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < childArray.get(groupIndex).size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", "");
				map.put("value", ((BaseData.NIBP) childArray.get(groupIndex).get(i)).RANK);
				BaseData.NIBP tag = ((BaseData.NIBP) childArray.get(groupIndex).get(i));
				String str = getString(R.string.const_sys_text) + ":"
						+ MainPC300.changeNibpUnit(tag.SYS + "", setEdit.getNIBPUnit()) +"\r\n"
						+ getString(R.string.const_dia_text) + ":" 
						+ MainPC300.changeNibpUnit(tag.DIA + "", setEdit.getNIBPUnit());
				map.put("tag", str);
				map.put("time", ((BaseData) childArray.get(groupIndex).get(i)).TIME);
				list.add(map);
			}
			drawData.setSrcData(list);
			drawGroup = groupIndex;
		} else {
			drawData.setSrcData(null);
			drawGroup = -1;
		}
	}

	/**
	 * Shows the progress dialog and reads the rows on the UI thread, then sorts and groups them on
	 * a worker thread; the closing what 1 with arg1 2 rebuilds the list, and select decides
	 * whether it returns in select mode.
	 */
	private void initData(final boolean select) {
		mhandler.sendEmptyMessage(0);
		if (listdata != null) {
			listdata.clear();
		}
		listdata = mySqlManager.getNIBPData(MainActivity.getUsername());
		if ((listdata == null) || listdata.isEmpty()) {
			Toast.makeText(this, R.string.playback_nodata, Toast.LENGTH_SHORT)
					.show();
		}
		new Thread() {
			public void run() {
				super.run();
				// 排序
				listdata = SortClass.sort(listdata);
				// The groups go to the handler in new lists, because the adapter holds groupArray
				// and childArray and reads them on the UI thread.
				List<String> groups = new ArrayList<String>();
				List<List<Object>> childs = new ArrayList<List<Object>>();
				// 分类
				SortClass.classifyData(listdata, groups, childs);
				mhandler.obtainMessage(1, 2,
						select ? 1 : 0, new Object[] { groups, childs }).sendToTarget();
			}
		}.start();
	}

	// 处理返回键,判断当前模式是否是选择模式
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in select mode reloads the data, which ends select mode; otherwise the activity
		// closes. The method always returns false and never calls the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((expandableListAdapter != null)
					&& expandableListAdapter.isSelectMode()) {
				initData(false);
			} else {
				finish();
			}
		}
		return false;
	}
}
