/*
 * Shows the user's stored temperature readings as grouped rows in an expandable list, with a
 * scatter chart of the chosen group, and runs delete, import, export and backup on them. onCreate
 * wires the views and calls initData, which loads rows from SQLManager, sorts and groups them on a
 * worker thread, then posts message 1 to mhandler to build the adapter and chart on the UI thread.
 * Every long operation talks to the UI only through mhandler: 0 shows the progress dialog and 1
 * ends an operation. Popup choices arrive as message 16; for most choices this switches the list
 * into select mode, where the submit button runs the chosen operation on the checked rows.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.CMIHealth.MainPC300;
import com.fennolor.CMIHealth.R;
import com.fennolor.constant.BaseData;
import com.fennolor.constant.BaseData.TMP;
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
 * Screen for browsing and managing saved temperature records; all list and chart state lives in
 * the fields below and is changed on the UI thread from mhandler.
 */
public class DataPlayBackTEMPActivity extends BaseActivity {

	private Resources				res;

	/**
	 * Group titles from SortClass.classifyData; childArray.get(i) holds the TMP rows under
	 * groupArray.get(i), so the two lists must stay the same length and order.
	 */
	private List<String>			groupArray	= new ArrayList<String>();
	private List<List<Object>>		childArray	= new ArrayList<List<Object>>();
	/**
	 * Sorted rows for the current user, replaced on every initData call.
	 */
	private List<TMP>				listdata;
	private SQLManager				mySqlManager;
	private ProgressDialog			proDialog;
	private SettingEdit				setEdit;

	private ExpandableListView		expandableListView;
	private PlaybackDrawScatter	drawData;

	private MyExpandableListAdapter	expandableListAdapter;

	private Button					bt_submit;
	private ImageView				imgBack;
	private ImageView				imgMore;
	private TextView				TVtitle;

	private PlayBackMorePopwindow	popWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.dataplayback);
		
		initWidgth();
		initData(false);
	}

	/**
	 * Looks up views and sets the chart axis from the unit setting; must run before initData
	 * because the handler uses proDialog, drawData and res.
	 */
	private void initWidgth() {
		res = getResources();
		mySqlManager = SQLManager.getSQLManger(this);
		proDialog = new ProgressDialog(this);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		findViewById(R.id.playback_info_layout_tmp).setVisibility(View.VISIBLE);
		expandableListView = (ExpandableListView) findViewById(R.id.playback_dataList);
		imgBack = (ImageView) findViewById(R.id.title_back);
		imgMore = (ImageView) findViewById(R.id.title_more);
		TVtitle = (TextView) findViewById(R.id.title_title);
		bt_submit = (Button) findViewById(R.id.playback_submit);
		drawData = (PlaybackDrawScatter) findViewById(R.id.playback_dataview);

		TVtitle.setText(R.string.playback_item_temp);
		TVtitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		imgBack.setOnClickListener(myOnClickListener);
		imgMore.setOnClickListener(myOnClickListener);
		bt_submit.setOnClickListener(myOnClickListener);
		// The popup and, below, the chart receive mhandler, so messages 16 and 2 that this class
		// never sends itself can reach handleMessage from them.
		popWindow = new PlayBackMorePopwindow(imgMore, this, mhandler);
		setEdit = SettingEdit.getSharedPre(this);
		if (setEdit.getTEMPUnit()) {
			((TextView) findViewById(R.id.playback_list_title_temp))
					.setText(R.string.const_temp_textandunit);
			drawData.unitString = "\u2103";
			// The tick labels step by 3 from 30.0 to 45.0, matching the 5 passed with the bounds
			// 45 and 30.
			drawData.setMaxY(45f, 30f, 5);
			drawData.setmHandler(mhandler);
			drawData.setTickString(new String[] { "30.0", "33.0", "36.0",
					"39.0", "42.0", "45.0" });
		} else {
			((TextView) findViewById(R.id.playback_list_title_temp))
					.setText(R.string.const_temp_textandunit_f);
			drawData.unitString = "\u2109";
			// Here the labels step by 10 from 80 to 120, matching the 4 passed with the bounds.
			drawData.setMaxY(120f, 80f, 4);
			drawData.setmHandler(mhandler);
			drawData.setTickString(new String[] { "80", "90", "100", "110",
					"120" });
		}
	}

	/**
	 * Handles back, the more-options popup and submit; submit acts only while select mode has
	 * shown the button.
	 */
	private OnClickListener	myOnClickListener	= new OnClickListener() {

													@Override
													public void onClick(View v) {
														switch (v.getId()) {
															case R.id.playback_submit :
																if (bt_submit
																		.isShown()) {
																	// The boolean grid is indexed like childArray, so a
																	// true at [1][3] picks childArray.get(1).get(3).
																	boolean[][] deldata = expandableListAdapter
																			.getSelectItem();
																	final List<TMP> list = new ArrayList<TMP>();
																	for (int i = 0; i < deldata.length; i++) {
																		for (int j = 0; j < deldata[i].length; j++) {
																			if (deldata[i][j]) {
																				list.add((TMP) childArray
																						.get(i)
																						.get(j));
																			}
																		}
																	}
																	// The operation chosen earlier through message 16:
																	// 17 goes to the delete confirmation through message
																	// 4, 20 sends the rows to MyHttpClient.backUpsTMP,
																	// and 19 runs exportList; each of 19 and 20 then
																	// posts message 1 with its result code.
																	switch (moreOpertion) {
																		case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_DEL :
																			// No progress dialog here, because delData asks for
																			// confirmation on the UI thread first; an empty
																			// selection posts nothing, so the list stays in
																			// select mode.
																			new Thread() {
																				@Override
																				public void run() {
																					super.run();
																					if (!list
																							.isEmpty()) {
																						mhandler.obtainMessage(
																								4,
																								list).sendToTarget();
																					}
																				}
																			}.start();
																			break;
																		case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_UPDATE :
																			new Thread(
																					"backUps") {
																				public void run() {
																					super.run();
																					if (!list
																							.isEmpty()) {
																						mhandler.sendEmptyMessage(0);
																						int reCode = MyHttpClient
																								.backUpsTMP(list);
																						mhandler.obtainMessage(
																								1,
																								reCode,
																								0)
																								.sendToTarget();
																					}
																				};
																			}.start();
																			break;
																		case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_EXPORT :
																			new Thread(
																					"EXPORT") {
																				public void run() {
																					super.run();
																					if (!list
																							.isEmpty()) {
																						mhandler.sendEmptyMessage(0);
																						int reCode = exportList(list);
																						mhandler.obtainMessage(
																								1,
																								reCode,
																								0)
																								.sendToTarget();
																					}
																				};
																			}.start();
																			break;

																		default :
																			break;
																	}

																}
																break;
															case R.id.title_back :
																finish();
																break;
															case R.id.title_more :
																// The popup is not offered while rows are being
																// selected, so moreOpertion cannot change
																// mid-selection.
																if (expandableListAdapter != null
																		&& !expandableListAdapter
																				.isSelectMode()) {
																	popWindow.show();
																}
																break;
														}
													}
												};
	/**
	 * UI-thread dispatcher for every background result; what selects the branch and arg1 and arg2
	 * carry their meaning.
	 */
	private Handler			mhandler			= new Handler() {

														public void handleMessage(android.os.Message msg) {
															super.handleMessage(msg);
															switch (msg.what) {
																case PlaybackDrawScatter.PLAYBACKDRAWSCATTER_DOWN :
																	expandChild(msg.arg1);
																	break;
																case 4 :
																	delData((List<TMP>) msg.obj);
																	break;
																case 0 :
																	proDialog
																			.setMessage(res
																					.getString(R.string.playback_oper_start));
																	proDialog
																			.show();
																	break;
																case 1 :
																	// Result 1 or 0 rebuilds the list with
																	// initData(false), which also leaves select mode,
																	// then toasts success or failure; any other code
																	// except 2 only closes the dialog.
																	if (msg.arg1 == 1) {
																		initData(false);
																		Toast.makeText(
																				DataPlayBackTEMPActivity.this,
																				R.string.playback_oper_end,
																				Toast.LENGTH_SHORT)
																				.show();
																	} else if (msg.arg1 == 0) {
																		initData(false);
																		Toast.makeText(
																				DataPlayBackTEMPActivity.this,
																				R.string.playback_oper_err,
																				Toast.LENGTH_SHORT)
																				.show();
																	} else if (msg.arg1 == 2) {
																		// A reload brings its groups in obj, and they are
																		// copied in here; the select-mode message from 16
																		// brings none.
																		if (msg.obj != null) {
																			groupArray.clear();
																			groupArray.addAll((List<String>) ((Object[]) msg.obj)[0]);
																			childArray.clear();
																			childArray.addAll((List<List<Object>>) ((Object[]) msg.obj)[1]);
																		}
																		// The adapter is built once over groupArray and
																		// childArray; later rebuilds only notify it and
																		// clear its checks, because the lines above refill
																		// those same list objects in place.
																		if (expandableListAdapter == null) {
																			expandableListAdapter = new MyExpandableListAdapter(
																					DataPlayBackTEMPActivity.this,
																					groupArray,
																					childArray,
																					BaseData.DATATYPE_TEMP);
																		} else if (listdata != null) {
																			expandableListAdapter
																					.notifyDataSetChanged();
																			expandableListAdapter
																					.initCheck();
																		}
																		expandableListAdapter
																				.setSelectMode(msg.arg2 == 1);
																		if (msg.arg2 == 1) {
																			bt_submit
																					.setVisibility(View.VISIBLE);
																		} else {
																			bt_submit
																					.setVisibility(View.GONE);
																		}
																		// Resetting drawGroup first stops setDrawData from
																		// treating group 0 as already drawn and clearing the
																		// chart instead.
																		drawGroup = -1;
																		setDrawData(0);
																		setData();
																	}
																	if (proDialog
																			.isShowing()) {
																		proDialog
																				.dismiss();
																	}
																	break;
																case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION :
																	moreOpertion = msg.arg1;
																	// Import needs no selection and starts at once;
																	// other choices switch to select mode only when at
																	// least one row exists, by posting code 2 with arg2
																	// 1.
																	if (moreOpertion == PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_IMPORT) {
																		importList();
																	} else if (listdata != null
																			&& listdata
																					.size() >= 1) {
																		mhandler.obtainMessage(
																				1,
																				2,
																				1)
																				.sendToTarget();
																	}
																	break;
																default :
																	break;
															}
														};
													};

	/**
	 * Last operation code picked from the popup, read when submit is pressed.
	 */
	private int moreOpertion;

	/**
	 * Asks for confirmation, then deletes each selected row by id and posts result 1 so the list
	 * reloads and leaves select mode; cancel leaves the list in select mode.
	 */
	private void delData(final List<TMP> delList) {
		if (delList == null || delList.isEmpty()) {
			return;
		}
		MyDialog dialog = new MyDialog(DataPlayBackTEMPActivity.this,
				R.style.Theme_dialog);
		dialog.setMessage(R.string.playback_del_msg);
		dialog.setIcon(R.drawable.login_error_icon);
		dialog.setTitle(R.string.const_tip);
		dialog.setPositiveButton(R.string.const_submit,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mhandler.sendEmptyMessage(0);
						for (int i = 0; i < delList.size(); i++) {
							mySqlManager.delTEMPbyID(delList.get(i).id);
						}
						mhandler.obtainMessage(1, 1, 0)
								.sendToTarget();
					}
				});
		dialog.setNegativeButton(R.string.const_cancel, null);
		dialog.createDialog().show();
	}

	/**
	 * The type 1 passed here matches the type used for the import file name and the record type
	 * used throughout this screen.
	 */
	private int exportList(List<TMP> exportList) {
		return UserDataOperation.exportData(exportList, BaseData.DATATYPE_TEMP,
				DataPlayBackTEMPActivity.this);
	}

	/**
	 * Reads the XML file named after type 1 in the user's otherPath folder and reports the result
	 * code as message 1, which reloads the list.
	 */
	private void importList() {
		new Thread("import") {
			public void run() {
				super.run();
				mhandler.sendEmptyMessage(0);
				int reCode = UserDataOperation.importDataFromXML(
						DataPlayBackTEMPActivity.this,
						MainActivity.userInfo.otherPath + "/"
								+ BaseData.getTypeString(BaseData.DATATYPE_TEMP)
								+ ".xml", BaseData.DATATYPE_TEMP);
				mhandler.obtainMessage(1, reCode, 0).sendToTarget();
			};
		}.start();
	}

	private void insertdata() {
		BaseData.TMP data = new TMP();
		data.from = "PC-300SNT";
		Random ran = new Random();
		for (int i = 1; i < 100; i++) {
			data.TMP1 = 33 + ran.nextFloat() * 10 + "";
			data.TMP1 = data.TMP1.substring(0, 4);
			int month = ran.nextInt(12);
			if (month < 10) {
				data.TIME = "2014-0" + month + "-12 14:02:";
			} else {
				data.TIME = "2014-" + month + "-12 14:02:";
			}
			int day = ran.nextInt(31);
			if (day < 10) {
				data.TIME += "0" + day;
			} else {
				data.TIME += day;
			}
			mySqlManager.insertTEMPData(data, MainActivity.getUsername());
		}
	}

	/**
	 * Returning false outside select mode keeps the options menu hidden; inside it, items 1 to 3
	 * map to select all, invert and clear in onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (expandableListAdapter != null && expandableListAdapter.isSelectMode()) {
			menu.clear();
			menu.addSubMenu(Menu.NONE, 1, 1, R.string.playback_list_menu_all)
					.setIcon(R.drawable.selectall);
			menu.addSubMenu(Menu.NONE, 2, 2,
					R.string.playback_list_menu_counter).setIcon(
					R.drawable.selectinverse);
			menu.addSubMenu(Menu.NONE, 3, 3,
					R.string.playback_list_menu_cancel).setIcon(
					R.drawable.selectnone);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1 :
				expandableListAdapter.selectAll();
				break;
			case 2 :
				expandableListAdapter.counterselect();
				break;
			case 3 :
				expandableListAdapter.noselectAll();
				break;
			default :
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Group most recently expanded, kept by onGroupExpand so expandChild knows which group to
	 * open.
	 */
	private int	expandGroupIndex	= 0;

	/**
	 * Opens the last expanded group and scrolls to the given child, keeping only one group
	 * expanded.
	 */
	private void expandChild(int child) {
		expandableListView.expandGroup(expandGroupIndex);
		expandableListView.setSelectedChild(expandGroupIndex, child, true);
	}

	/**
	 * Reattaches the adapter and listeners after each rebuild and opens the first group when any
	 * exist.
	 */
	private void setData() {
		expandableListView.setGroupIndicator(null); // 不显示图标
		expandableListView.setAdapter(expandableListAdapter);
		expandableListView
				.setOnChildClickListener(new OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, final int groupPosition, int childPosition,
							long id) {
						// Outside select mode a child tap only moves the chart highlight to that
						// row index.
						if (expandableListAdapter.isSelectMode()) {
							expandableListAdapter.selectChild(groupPosition,
									childPosition);
						} else {
							drawData.setSelectChild(childPosition);
						}
						return false;
					}
				});
		expandableListView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				setDrawData(groupPosition);
				// Clears cKeyDonw on the chart whenever a group is clicked.
				drawData.cKeyDonw = -1;
				return false;
			}
		});
		expandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				expandGroupIndex = groupPosition;
				// 只展开一组
				for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
					if (i != groupPosition) {
						if (expandableListView.isGroupExpanded(i)) {
							expandableListView.collapseGroup(i);
						}
					}
				}
			}
		});
		if (!groupArray.isEmpty()) {
			expandableListView.expandGroup(0);
		}
	}

	/**
	 * Group currently plotted; -1 means none, so any group will be drawn.
	 */
	private int	drawGroup	= -1;

	// 根据分组数据画对于的图形 更改图形数据
	private void setDrawData(int group) {
		if (drawGroup == group || childArray == null || childArray.isEmpty()) {
			drawData.setSrcData(null);
			drawGroup = -1;
			return;
		}
		List<Map<String, Object>> srcData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < childArray.get(group).size(); i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			String temp = MainPC300.tempUnitConvert(Float.valueOf(((TMP) childArray
					.get(group).get(i)).TMP1), setEdit.getTEMPUnit());
			map.put("value", temp);
			map.put("tag", getString(R.string.const_temp_text) + ":" + temp);
			map.put("time", ((BaseData) childArray.get(group).get(i)).TIME);
			srcData.add(map);
		}
		drawData.setSrcData(srcData);
		drawGroup = group;
	}

	/**
	 * The progress dialog is posted first and closed when code 2 arrives; selectMode becomes arg2,
	 * so true reopens the list in select mode and false leaves it.
	 */
	private void initData(final boolean selectMode) {
		mhandler.sendEmptyMessage(0);

		if (listdata != null) {
			listdata.clear();
		}

		listdata = mySqlManager
				.getTEMPData(MainActivity.getUsername());
		if (listdata == null || listdata.isEmpty()) {
			Toast.makeText(this, R.string.playback_nodata, Toast.LENGTH_SHORT)
					.show();
		}
		new Thread() {
			public void run() {
				super.run();

				listdata = SortClass.sort(listdata);

				List<String> tempgroup = new ArrayList<String>();
				List<List<Object>> tempchild = new ArrayList<List<Object>>();
				// classifyData fills fresh lists, which the handler copies in, so the shared
				// lists are only cleared and filled on the UI thread.
				SortClass.classifyData(listdata, tempgroup, tempchild);

				mhandler.obtainMessage(1, 2, selectMode ? 1 : 0,
						new Object[] { tempgroup, tempchild }).sendToTarget();
			};
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in select mode reloads the list in normal mode instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (expandableListAdapter != null
					&& expandableListAdapter.isSelectMode()) {
				initData(false);
			} else {
				finish();
			}
		}
		return false;
	};

}
