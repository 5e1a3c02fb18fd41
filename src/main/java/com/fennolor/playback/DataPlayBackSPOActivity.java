/*
 * Lists the current user's stored SpO2 records in an expandable list, one group at a time, and
 * plots the pulse rates of one group on a scatter chart. It also supports delete, export, backup
 * upload and XML import. Work comes back to the UI thread through mhandler: what 0 shows the
 * progress dialog, and what 1 reports a result whose arg1 is 1 for success, 0 for failure or 2 for
 * a list refresh. initData queries the database, then a worker thread sorts and groups the rows
 * and posts them back, where setDrawData and setData rebuild the chart and list. A non-import
 * choice in the pop-up switches the adapter into select mode; submit then collects the checked
 * children and runs that choice on a thread.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.CMIHealth.R;
import com.fennolor.constant.BaseData;
import com.fennolor.constant.ConstVal;
import com.fennolor.database.SQLManager;
import com.fennolor.database.UserDataOperation;
import com.fennolor.draw.PlaybackDrawScatter;
import com.fennolor.net.MyHttpClient;
import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.MyDialog;
import com.fennolor.tools.PlayBackMorePopwindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Function : 血氧数据回放
 */

public class DataPlayBackSPOActivity extends BaseActivity {

	private ExpandableListView expandableListView;
	/**
	 * Group titles and, at the same index in childArray, each group's records; the handler refills
	 * both in place so they stay the lists passed to the adapter's constructor.
	 */
	private List<String> groupArray = new ArrayList<String>();// 组列表
	private List<List<Object>> childArray = new ArrayList<List<Object>>();// 子列表
	private MyExpandableListAdapter expandableListAdapter;
	private PlaybackDrawScatter drawData;
	private ImageView imgBack;
	private ImageView imgMore;
	private TextView TVtitle;
	private Button bt_submit;

	private SQLManager mySqlManager;
	/**
	 * Rows read by initData, replaced by the sorted list in its worker thread; pop-up choices
	 * other than import are ignored while it holds no rows.
	 */
	private List<BaseData.SPO2_S> listdata;
	private PlayBackMorePopwindow popWindow;

	private ProgressDialog proDialog;
	private Resources res;
	/**
	 * Index of the group last expanded, set by the expand listener and used when a chart tap
	 * selects a child.
	 */
	private int expandGroupIndex = 0;
	/**
	 * Group whose children are plotted, or -1 for an empty chart; setDrawData compares against it
	 * so a second click on the plotted group clears the chart.
	 */
	private int drawGroup = -1;
	/**
	 * Last pop-up operation; decides whether submit deletes, exports or backs up the checked
	 * records.
	 */
	private int moreOpertion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.dataplayback);
		initWidgth();
		// Starts outside select mode; the list appears only once the worker thread posts its
		// grouped data.
		initData(false);
	}

	private void initWidgth() {
		res = this.getResources();
		mySqlManager = SQLManager.getSQLManger(DataPlayBackSPOActivity.this);
		proDialog = new ProgressDialog(this);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		findViewById(R.id.playback_info_layout_spo).setVisibility(View.VISIBLE);
		expandableListView = (ExpandableListView) findViewById(R.id.playback_dataList);
		imgBack = (ImageView) findViewById(R.id.title_back);
		imgMore = (ImageView) findViewById(R.id.title_more);
		TVtitle = (TextView) findViewById(R.id.title_title);
		bt_submit = (Button) findViewById(R.id.playback_submit);
		drawData = (PlaybackDrawScatter) this.findViewById(R.id.playback_dataview);
		// The range and five intervals match the six tick labels, 50 to 150 in steps of 20; the
		// plotted values are pulse rates (see setDrawData), hence bpm.
		drawData.setMaxY(150f, 50f, 5);
		// Chart messages reach mhandler, where PLAYBACKDRAWSCATTER_DOWN expands the child index
		// given in arg1.
		drawData.setmHandler(mhandler);
		drawData.setTickString(new String[] { "50", "70", "90", "110", "130", "150" });
		drawData.unitString = "bpm";

		TVtitle.setText(R.string.playback_item_spo2);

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
	 * 删除数据
	 * 
	 * @param delList
	 */
	private void delData(final List<BaseData.SPO2_S> delList) {
		// A null or empty list does nothing; otherwise the records are removed only after the user
		// confirms.
		if (delList != null && !delList.isEmpty()) {
			MyDialog dialog;
			dialog = new MyDialog(this, R.style.Theme_dialog);
			dialog.setMessage(R.string.playback_del_msg);
			dialog.setIcon(R.drawable.login_error_icon);
			dialog.setTitle(R.string.const_tip);
			dialog.setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mhandler.sendEmptyMessage(0);
					for (int i = 0; i < delList.size(); i++) {
						mySqlManager.delSPObyID(delList.get(i).id);
					}

					// arg1 1 makes the handler reload the list in normal mode, which also leaves
					// select mode.
					mhandler.obtainMessage(1, 1, 0).sendToTarget();
				}
			});
			dialog.setNegativeButton(R.string.const_cancel, null);
			dialog.createDialog().show();
		}
	}

	/**
	 * 导出列表
	 * 
	 * @param exportList
	 */
	private int exportList(List<BaseData.SPO2_S> exportList) {
		// The code is passed on unchanged: in the handler 1 reloads with a success toast and 0
		// reloads with an error toast.
		return UserDataOperation.exportData(exportList, BaseData.DATATYPE_SPO_S, DataPlayBackSPOActivity.this);
	}

	
	/**
	 * 导入列表
	 */
	private void importList() {
		new Thread("import") {
			@Override
			public void run() {
				super.run();
				mhandler.sendEmptyMessage(0);
				// Reads <otherPath>/<SpO2 type string>.xml off the UI thread; its result code is
				// then reported like an export's.
				int reCode = UserDataOperation.importDataFromXML(DataPlayBackSPOActivity.this,
						MainActivity.userInfo.otherPath + "/" + BaseData.getTypeString(BaseData.DATATYPE_SPO_S) + ".xml",
						BaseData.DATATYPE_SPO_S);
				mhandler.obtainMessage(1, reCode, 0).sendToTarget();
			}
		}.start();
	}

	/**
	 * 备份并上传
	 */
	public int backUps(List<BaseData.SPO2_S> list) {
		// Stays 0, read as failure, when the list is empty, the XML conversion returns null or the
		// try block throws IOException.
		int reCode = 0;
		{
			if (!(list == null || list.isEmpty())) {
				String xmlData = BaseData.fBaseData2XML(list, BaseData.DATATYPE_SPO_S,
						MainActivity.userInfo.username);
				if (xmlData != null) {
					mhandler.sendEmptyMessage(0);
					// The XML goes to a temporary tmp.xml under otherPath, replacing any earlier
					// one, is uploaded to ConstVal.serverBackUps and then deleted.
					File saveFile = new File(MainActivity.userInfo.otherPath + File.separator + "tmp.xml");
					if (saveFile.exists()) {
						saveFile.delete();
					}
					try {
						saveFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(saveFile);
						fos.write(xmlData.getBytes());
						fos.close();
						reCode = MyHttpClient.uploadFile(saveFile, ConstVal.serverBackUps);
						saveFile.delete();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return reCode;
	}

	private void insertdata() {
		BaseData.SPO2_S data = new BaseData.SPO2_S();
		data.from = "PC-300SNT";
		Random random = new Random();
		for (int i = 1; i < 100; i++) {
			data.SPO2 = random.nextInt(100);
			data.SPO2 = data.SPO2 < 50 ? data.SPO2 + 50 : data.SPO2;
			data.PR = random.nextInt(120);
			data.PR = data.PR < 60 ? data.PR + 60 : data.PR;
			data.PI = String.valueOf(random.nextFloat() * 10).substring(0, 4);
			int m = random.nextInt(12) + 1;
			if (m < 10) {
				data.TIME = "2014-0" + m + "-12 14:02:";
			} else {
				data.TIME = "2014-" + m + "-12 14:02:";
			}
			int second = random.nextInt(59);
			if (second < 10) {
				data.TIME += "0" + second;
			} else {
				data.TIME += second;
			}
			mySqlManager.insertSPOData(data,MainActivity.getUsername());
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// In select mode the menu is rebuilt with ids 1 to 3, which onOptionsItemSelected maps to
		// select all, invert and select none; returning false otherwise shows no menu.
		if (expandableListAdapter != null && expandableListAdapter.isSelectMode()) {
			menu.clear();
			menu.addSubMenu(0, 1, 1, R.string.playback_list_menu_all).setIcon(R.drawable.selectall);
			menu.addSubMenu(0, 2, 2, R.string.playback_list_menu_counter).setIcon(R.drawable.selectinverse);
			menu.addSubMenu(0, 3, 3, R.string.playback_list_menu_cancel).setIcon(R.drawable.selectnone);
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			expandableListAdapter.selectAll();
			break;
		case 2:
			expandableListAdapter.counterselect();
			break;
		case 3:
			expandableListAdapter.noselectAll();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 响应事件监听器
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				DataPlayBackSPOActivity.this.finish();
				break;
			case R.id.playback_submit:
				// Submit is only visible, and so only acted on, in select mode.
				if (bt_submit.isShown()) {
					// Flags are indexed [group][child] like childArray, so each true flag maps to
					// the record at the same position.
					final boolean[][] delitem = expandableListAdapter.getSelectItem();
					final List<BaseData.SPO2_S> list = new ArrayList<BaseData.SPO2_S>();
					for (int i = 0; i < delitem.length; i++) {
						for (int j = 0; j < delitem[i].length; j++) {
							if (delitem[i][j]) {
								list.add(((BaseData.SPO2_S) childArray.get(i).get(j)));
							}
						}
					}
					// Each action runs on its own thread and does nothing when nothing is checked,
					// leaving select mode on.
					switch (moreOpertion) {
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_DEL:// 删除
						// Goes back to the UI thread as message 4 because delData opens a dialog.
						new Thread() {
							@Override
							public void run() {
								super.run();
								if (!list.isEmpty()) {
									mhandler.obtainMessage(4, list).sendToTarget();
								}
							};
						}.start();

						break;
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_EXPORT:// 导出
						new Thread("EXPORT") {
							@Override
							public void run() {
								super.run();
								if (!list.isEmpty()) {
									mhandler.sendEmptyMessage(0);
									int reCode = exportList(list);
									mhandler.obtainMessage(1, reCode, 0).sendToTarget();
								}
							}
						}.start();
						break;
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_UPDATE:// 备份
						new Thread("backUps") {
							@Override
							public void run() {
								super.run();
								if (!list.isEmpty()) {
									// backUps shows the progress dialog itself, only when it has
									// XML to upload.
									int reCode = backUps(list);
									mhandler.obtainMessage(1, reCode, 0).sendToTarget();
								}
							}
						}.start();
						break;
					default:
						break;
					}

				}

				break;
			case R.id.title_more:
				// The pop-up stays closed in select mode and before the first refresh has created
				// the adapter.
				if (expandableListAdapter != null && !expandableListAdapter.isSelectMode()) {
					popWindow.show();
				}

				break;
			default:
				break;
			}
		}
	};

	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				proDialog.setMessage(res.getString(R.string.playback_oper_start));
				proDialog.show();
				break;
			case 1:// 更新列表
				if (msg.arg1 == 1) {
					// initData queues another message 0, so the dialog dismissed below shows again
					// until the reload's own message 1 arrives.
					initData(false);
					Toast.makeText(DataPlayBackSPOActivity.this, R.string.playback_oper_end, Toast.LENGTH_SHORT).show();
				} else {
					if (msg.arg1 == 0) {
						initData(false);
						Toast.makeText(DataPlayBackSPOActivity.this, R.string.playback_oper_err, Toast.LENGTH_SHORT).show();
					} else if (msg.arg1 == 2) {
						// A reload brings its groups in obj; the adapter's lists change only here.
						if (msg.obj != null) {
							groupArray.clear();
							groupArray.addAll((List<String>) ((Object[]) msg.obj)[0]);
							childArray.clear();
							childArray.addAll((List<List<Object>>) ((Object[]) msg.obj)[1]);
						}
						// Created on the first refresh; later refreshes only notify it and reset
						// its checks.
						if (expandableListAdapter == null) {
							expandableListAdapter = new MyExpandableListAdapter(DataPlayBackSPOActivity.this,
									groupArray, childArray, BaseData.DATATYPE_SPO_S);
						} else {
							if (listdata != null) {
								expandableListAdapter.notifyDataSetChanged();
								expandableListAdapter.initCheck();
							}
						}
						// arg2 1 means select mode: submit is shown and child clicks toggle checks
						// instead of moving the chart highlight.
						boolean mode = msg.arg2 == 1;
						expandableListAdapter.setSelectMode(mode);
						if (mode) {
							bt_submit.setVisibility(View.VISIBLE);
						} else {
							bt_submit.setVisibility(View.GONE);
						}
						// Clearing drawGroup first makes setDrawData(0) plot group 0 rather than
						// treat it as a repeat click that clears the chart.
						drawGroup = -1;
						setDrawData(0);
						setData();
					}
				}
				// Every message 1 ends here, including arg1 values not handled above.
				if (proDialog.isShowing()) {
					proDialog.dismiss();
				}
				break;
			case PlaybackDrawScatter.PLAYBACKDRAWSCATTER_DOWN:// 绘图通知并展开某项
				expandChild(msg.arg1);
				break;
			case 4:// 删除列表
				delData((List<BaseData.SPO2_S>) msg.obj);
				break;
			case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION:// pop菜单按下
				moreOpertion = msg.arg1;
				// Import needs no selection and starts at once; other choices enter select mode
				// via arg1 2 with no obj, so the current groups are kept.
				if (moreOpertion == PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_IMPORT) {// 导入
					importList();
				}else{
					if (listdata != null && listdata.size() >= 1) {
						mhandler.obtainMessage(1, 2, 1).sendToTarget();
					}					
				}
				break;
			default:
				break;
			}
		}
	};

	private void expandChild(int child) {
		// A chart tap carries only a child index, so the group is the one last expanded.
		expandableListView.expandGroup(expandGroupIndex);
		expandableListView.setSelectedChild(expandGroupIndex, child, true);
	}

	/**
	 * 设置数据
	 */
	private void setData() {
		// 去掉默认带的箭头
		expandableListView.setGroupIndicator(null);
		// 设置适配器
		expandableListView.setAdapter(expandableListAdapter);
		// 设置列项监听器
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// In select mode a click toggles the child's check; otherwise it highlights that
				// child's point on the chart.
				if (expandableListAdapter.isSelectMode()) {
					expandableListAdapter.selectChild(groupPosition, childPosition);
				} else {
					drawData.setSelectChild(childPosition);
				}
				return false;
			}

		});

		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// 点击伸缩项目事件
				setDrawData(groupPosition);
				drawData.cKeyDonw = -1;
				return false;
			}
		});
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// 组展开的时候事件
				expandGroupIndex = groupPosition;
				// Collapsing every other group keeps one open at a time, so expandGroupIndex
				// matches what the chart shows after a group click.
				int count = expandableListAdapter.getGroupCount();
				for (int i = 0; i < count; i++) {
					if (i != groupPosition) {// 关闭其他分组
						if (expandableListView.isGroupExpanded(i)) {
							expandableListView.collapseGroup(i);
						}
					}
				}
			}
		});
		// Opens the first group after each refresh, matching setDrawData(0) in the handler.
		if (!groupArray.isEmpty()) {
			expandableListView.expandGroup(0);
		}
	}

	/**
	 * 设置图表数据
	 * 
	 * @param group
	 */
	private void setDrawData(int group) {
		// A repeat request or no groups clears the chart: with drawGroup 2, clicking group 2
		// empties it and sets -1, and a further click plots group 2 again.
		if (drawGroup == group || (childArray == null || childArray.isEmpty())) {
			drawData.setSrcData(null);
			drawGroup = -1;
		} else {
			List<Map<String, Object>> srcData = new ArrayList<Map<String, Object>>();
			Map<String, Object> map;
			BaseData.SPO2_S tempdata;
			// One map per record: value is the pulse rate plotted, tag labels the point with SpO2
			// and PR, and time is the record's timestamp.
			for (int i = 0; i < childArray.get(group).size(); i++) {
				map = new HashMap<String, Object>();
				tempdata = (BaseData.SPO2_S) childArray.get(group).get(i);
				map.put("name", "PR");
				map.put("value", tempdata.PR);
				String tag = this.getString(R.string.const_spo2_text) + ":" + tempdata.SPO2 + " "
						+ this.getString(R.string.const_pr_text) + ":" + tempdata.PR;
				map.put("tag", tag);
				map.put("time", tempdata.TIME);
				srcData.add(map);
			}

			drawData.setSrcData(srcData);
			drawGroup = group;
		}
	}

	private void initData(final boolean selectMode) {
		mhandler.sendEmptyMessage(0);
		if (listdata != null) {
			listdata.clear();
		}

		// The query runs on the calling thread; only sorting and grouping move to the worker.
		listdata = mySqlManager.getSPOData(MainActivity.getUsername());
		if (listdata == null || listdata.isEmpty()) {
			Toast.makeText(DataPlayBackSPOActivity.this, R.string.playback_nodata, Toast.LENGTH_SHORT).show();
		}

		new Thread() {
			@Override
			public void run() {
				super.run();
				listdata = SortClass.sort(listdata);
				// Fresh lists are built here rather than touching groupArray and childArray from
				// this thread.
				List<String> groupData = new ArrayList<String>();
				List<List<Object>> childData = new ArrayList<List<Object>>();

				SortClass.classifyData(listdata, groupData, childData);

				// arg1 2 marks a refresh and arg2 carries the mode; for example selectMode false
				// gives arg2 0, which hides submit.
				mhandler.obtainMessage(1, 2, selectMode ? 1 : 0, new Object[] { groupData, childData }).sendToTarget();
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back leaves select mode by reloading in normal mode, otherwise closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (expandableListAdapter != null && expandableListAdapter.isSelectMode()) {
				initData(false);
			} else {
				finish();
			}
		}

		// Returns false for every key without calling super, so no key is marked as consumed here.
		return false;
	}

}
