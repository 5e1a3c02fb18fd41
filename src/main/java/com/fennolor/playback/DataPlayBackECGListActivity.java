/*
 * Shows the current user's stored ECG records in an expandable list, grouped by SortClass, and
 * opens a tapped record in DataPlayBackECGViewActivity. A popup sends message 16 carrying an
 * operation code: 18 opens a restore picker, and other codes put the list into select mode, where
 * the submit button gathers the checked children and runs delete (17), export (19) or upload (20).
 * Worker threads report back only through mhandler. Message 0 shows the progress dialog. Message
 * 1, with arg1 1 or 0, shows a success or failure toast and calls initData(false), which rebuilds
 * the list and leaves select mode.
 */
package com.fennolor.playback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.CMIHealth.R;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.UserDataOperation;
import com.fennolor.net.MyHttpClient;
import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.MyDialog;
import com.fennolor.tools.PlayBackMorePopwindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataPlayBackECGListActivity extends BaseActivity {
	private TextView TVtitle;
	private ImageView imgBack, imgMore;
	private PlayBackMorePopwindow popWindow;
	private ExpandableListView expandableListView;
	private MyExpandableListAdapter expandableListAdapter;
	private List<BaseData.ECG> listdata;
	private SQLManager mySqlManager;
	private List<String> groupArray;
	private List<List<Object>> childArray;
	private ProgressDialog proDialog;
	private Resources res;
	/**
	 * Last operation code received with message 16; it decides what the submit button does.
	 */
	private int moreOpertion;
	private Button bt_submit;
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				finish();
				break;
			case R.id.title_more:
				if (expandableListAdapter != null
						&& !expandableListAdapter.isSelectMode()) {
					popWindow.show();
				}
				break;
			case R.id.playback_submit:
				if (bt_submit.isShown()) {
					// deldata[i][j] marks child j of group i, so these indices must still match
					// childArray when submit is pressed.
					boolean[][] deldata = expandableListAdapter.getSelectItem();
					final List<BaseData.ECG> dataList = new ArrayList<BaseData.ECG>();
					for (int i = 0; i < deldata.length; i++) {
						for (int j = 0; j < deldata[i].length; j++) {
							if (deldata[i][j]) {
								dataList.add((BaseData.ECG) childArray.get(i).get(j));
							}
						}
					}
					switch (moreOpertion) {
					// The worker only hands the list back as message 4, so delData, which builds a
					// dialog, runs on the handler's thread.
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_DEL:
						new Thread() {

							@Override
							public void run() {
								super.run();
								if (!dataList.isEmpty()) {
									mhandler.obtainMessage(
											4,
											dataList).sendToTarget();
								}
							}
						}.start();
						break;
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_EXPORT:
						// Shows the progress dialog with message 0 first; exportList then ends it
						// with message 1.
						new Thread("EXPORT") {
							@Override
							public void run() {
								super.run();
								if (!dataList.isEmpty()) {
									mhandler.sendEmptyMessage(0);
									exportList(dataList);
								}
							}
						}.start();
						break;
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_UPDATE:
						new Thread("backUps") {

							@Override
							public void run() {
								super.run();
								if (!dataList.isEmpty()) {
									mhandler.sendEmptyMessage(0);
									// The backUpsECG result code becomes arg1 of message 1; codes
									// other than 1 or 0 show no toast but still close the dialog
									// and refresh.
									int reCode = MyHttpClient
											.backUpsECG(dataList);
									mhandler.obtainMessage(1, reCode, 0)
											.sendToTarget();
								}
							}

						}.start();
						break;
					}
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.dataplayback);
		initWidgth();
		setData();
	}

	private void initWidgth() {
		res = getResources();
		mySqlManager = SQLManager.getSQLManger(this);
		proDialog = new ProgressDialog(this);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		proDialog.setCanceledOnTouchOutside(false);
		expandableListView = (ExpandableListView) findViewById(R.id.playback_dataList);
		imgBack = (ImageView) findViewById(R.id.title_back);
		imgMore = (ImageView) findViewById(R.id.title_more);
		TVtitle = (TextView) findViewById(R.id.title_title);
		bt_submit = (Button) findViewById(R.id.playback_submit);
		findViewById(R.id.playback_draw).setVisibility(View.GONE);
		TVtitle.setText(R.string.playback_item_ecg);
		imgBack.setOnClickListener(myOnClickListener);
		imgMore.setOnClickListener(myOnClickListener);
		bt_submit.setOnClickListener(myOnClickListener);
		popWindow = new PlayBackMorePopwindow(imgMore, this, mhandler);
	}

	/**
	 * After confirmation, deletes each record's directory and its database row, then reports code
	 * 1 once the loop finishes.
	 */
	private void delData(final List<BaseData.ECG> delList) {
		if (delList != null && !delList.isEmpty()) {
			MyDialog dialog = new MyDialog(this, R.style.Theme_dialog);
			dialog.setMessage(R.string.playback_del_msg);
			dialog.setIcon(R.drawable.login_error_icon);
			dialog.setTitle(R.string.const_tip);
			dialog.setPositiveButton(R.string.const_submit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mhandler.sendEmptyMessage(0);
							for (int i = 0; i < delList.size(); i++) {
								FileHelper.delDir(delList.get(i).path);
								mySqlManager.delECGRecord(delList.get(i).path);
							}
							mhandler.obtainMessage(1, 1, 0)
									.sendToTarget();
						}
					});
			dialog.setNegativeButton(R.string.const_cancel, null);
			dialog.createDialog().show();
		}
	}

	/**
	 * Wipes the BackUps folder first and stops with code 0 if that fails. Each record's files are
	 * copied into a subfolder named after the last path segment, next to a config.txt holding a
	 * USER tag plus the record's XML.
	 */
	private void exportList(List<BaseData.ECG> exportList) {
		String backUpsPath = MainActivity.userInfo.otherPath + "/"
				+ BaseData.getTypeString(BaseData.DATATYPE_ECG) + "BackUps";
		if (FileHelper.isExists(backUpsPath)) {
			if (!FileHelper.delDir(backUpsPath)) {
				mhandler.obtainMessage(1, 0, 0)
						.sendToTarget();
				return;
			}
		}
		File backRootFileDir = FileHelper.createDir(backUpsPath);
		if (backRootFileDir != null) {
			for (BaseData.ECG ecg : exportList) {
				// E.g. a path ending in "/rec01" yields "rec01".
				String filename = ecg.path.substring(ecg.path
						.lastIndexOf("/") + 1);
				String backItemFileName = backRootFileDir + "/" + filename;
				FileHelper.createDir(backItemFileName);
				File[] files = new File(ecg.path).listFiles();
				// A record folder that is gone or cannot be listed fails the export like a failed copy.
				if (files == null) {
					FileHelper.delDir(backItemFileName);
					mhandler.obtainMessage(1, 0, 0).sendToTarget();
					return;
				}
				for (File file : files) {
					if (FileHelper.copyFile(file.getPath(), backItemFileName
							+ "/" + file.getName(), true) == 0) {
						FileHelper.delDir(backItemFileName);
						mhandler.obtainMessage(1, 0,
								0).sendToTarget();
						return;
					}
				}
				File configFile = new File(backItemFileName + "/config.txt");
				StringBuffer configContent = new StringBuffer();
				configContent.append("<USER>"
						+ MainActivity.getUsername()
						+ "</USER>\n");
				configContent.append(ecg.toXMLString());
				FileHelper.writeFileFromString(configFile,
						configContent.toString());
			}
			mhandler.obtainMessage(1, 1, 0)
					.sendToTarget();
		} else {
			mhandler.obtainMessage(1, 0, 0)
					.sendToTarget();
		}
	}

	/**
	 * Runs on its own thread; the import code is passed through as arg1 of message 1.
	 */
	private void importList(final String path) {
		new Thread("import") {
			@Override
			public void run() {
				super.run();
				mhandler.sendEmptyMessage(0);
				int reCode = UserDataOperation.improtFromDir(DataPlayBackECGListActivity.this, path,
						BaseData.DATATYPE_ECG);
				mhandler.obtainMessage(1, reCode, 0).sendToTarget();
			}
		}.start();
	}

	/**
	 * The selection menu exists only in select mode; returning false otherwise shows no menu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (expandableListAdapter.isSelectMode()) {
			menu.clear();
			menu.addSubMenu(0, 0x01, 1, R.string.playback_list_menu_all)
					.setIcon(R.drawable.selectall);
			menu.addSubMenu(0, 0x02, 2, R.string.playback_list_menu_counter)
					.setIcon(R.drawable.selectinverse);
			menu.addSubMenu(0, 0x03, 3, R.string.playback_list_menu_cancel)
					.setIcon(R.drawable.selectnone);
			return true;
		}
		return false;
	}
	/**
	 * Index picked in the restore dialog; it is read when the user confirms.
	 */
	private int choosePos = 0;

	private void showBackFileList() {
		final File[] fileList = FileHelper.getFileS(MainActivity.userInfo.otherPath + "/"
				+ BaseData.getTypeString(BaseData.DATATYPE_ECG) + "BackUps");
		if (fileList == null || fileList.length == 0) {
			Toast.makeText(this, R.string.data_updata_nodata, Toast.LENGTH_SHORT)
					.show();
		} else if (fileList.length != 0) {
			String[] sFileList = new String[fileList.length];
			for (int i = 0; i < sFileList.length; i++) {
				sFileList[i] = fileList[i].getName();
			}
			// the dialog preselects the first entry, so the stored choice must match it
			choosePos = 0;
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("请选择数据");
			dialog.setSingleChoiceItems(sFileList, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							choosePos = which;
						}
					}).setPositiveButton(R.string.const_submit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Imports the chosen backup folder, then resets the choice for the
							// next dialog.
							importList(fileList[choosePos].getPath());
							choosePos = 0;
						}
					}).setNegativeButton(R.string.const_cancel, null).create()
					.show();
		} else {
			Toast.makeText(this, R.string.data_updata_nodata, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Ids 0x01–0x03 are the ones added in onPrepareOptionsMenu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0x01:
			expandableListAdapter.selectAll();
			break;
		case 0x02:
			expandableListAdapter.counterselect();
			break;
		case 0x03:
			expandableListAdapter.noselectAll();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private Handler mhandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION:
				moreOpertion = msg.arg1;
				// Code 18 opens the restore picker; other codes enter select mode only when
				// records exist.
				if (moreOpertion == PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_IMPORT) {
					showBackFileList();
				} else if (listdata != null && !listdata.isEmpty())
					initData(true);
				break;
			case 4:
				@SuppressWarnings("unchecked")
				List<BaseData.ECG> dd = (List<BaseData.ECG>) msg.obj;
				delData(dd);
				break;
			case 0:
				proDialog.setMessage(res
						.getString(R.string.playback_oper_start));
				proDialog.show();
				break;
			case 1:
				if (msg.arg1 == 1)
					Toast.makeText(DataPlayBackECGListActivity.this,
							R.string.playback_oper_end, Toast.LENGTH_SHORT)
							.show();
				else if (msg.arg1 == 0) {
					Toast.makeText(DataPlayBackECGListActivity.this,
							R.string.playback_oper_err, Toast.LENGTH_SHORT)
							.show();
				}
				if (proDialog.isShowing())
					proDialog.dismiss();
				// Every operation result rebuilds the list, which also leaves select mode and
				// hides submit.
				initData(false);
				break;
			}
		};
	};

	private void setData() {
		initData(false);
		expandableListView.setGroupIndicator(null);
		expandableListView.setAdapter(expandableListAdapter);
		expandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				if (expandableListAdapter.isSelectMode())
					expandableListAdapter.selectChild(groupPosition,
							childPosition);
				else {
					Intent i = new Intent(DataPlayBackECGListActivity.this,
							DataPlayBackECGViewActivity.class);
					i.putExtra("filePath",
							((BaseData.ECG) childArray.get(groupPosition).get(
									childPosition)).path);
					i.putExtra("from",
							((BaseData.ECG) childArray.get(groupPosition).get(
									childPosition)).from);
					startActivity(i);
				}
				return false;
			}
		});
		expandableListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						return false;
					}
				});
		// On first display only the first group is expanded.
		if (!groupArray.isEmpty())
			expandableListView.expandGroup(0);
	}

	/**
	 * Reloads the records from the database and rebuilds groupArray and childArray by clearing and
	 * refilling the same list objects handed to the adapter. The selectMode flag sets both the
	 * adapter mode and the visibility of the submit button.
	 */
	private void initData(boolean selectMode) {
		if (listdata != null)
			listdata.clear();
		listdata = mySqlManager.getECGRecord(MainActivity
				.getUsername());
		if (listdata == null || listdata.isEmpty())
			Toast.makeText(this, R.string.playback_nodata, Toast.LENGTH_SHORT)
					.show();
		if (groupArray != null)
			groupArray.clear();
		else
			groupArray = new ArrayList<String>();
		if (childArray != null)
			childArray.clear();
		else
			childArray = new ArrayList<List<Object>>();
		// After sorting, classifyData fills group titles and child lists in parallel, so group i's
		// records are at child index i.
		listdata = SortClass.sort(listdata);
		List<String> group = new ArrayList<String>();
		List<List<Object>> child = new ArrayList<List<Object>>();
		SortClass.classifyData(listdata, group, child);
		groupArray.addAll(group);
		childArray.addAll(child);
		// The first call creates the adapter; later calls notify it and reset its check state.
		if (expandableListAdapter == null)
			expandableListAdapter = new MyExpandableListAdapter(this,
					groupArray, childArray, BaseData.DATATYPE_ECG);
		else if (listdata != null) {
			expandableListAdapter.notifyDataSetChanged();
			expandableListAdapter.initCheck();
		}
		expandableListAdapter.setSelectMode(selectMode);
		if (selectMode)
			bt_submit.setVisibility(View.VISIBLE);
		else
			bt_submit.setVisibility(View.GONE);
	}

	/**
	 * Back in select mode only leaves select mode; otherwise it finishes. The method returns false
	 * for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (expandableListAdapter != null
					&& expandableListAdapter.isSelectMode()) {
				initData(false);
			} else
				finish();
		}
		return false;
	}

}
