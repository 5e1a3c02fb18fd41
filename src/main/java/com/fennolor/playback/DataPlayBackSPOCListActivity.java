/*
 * Shows the current user's stored SPO2_C records in an expandable list grouped by SortClass, and
 * lets the user open one, or pick several and delete, export, back up or import them. The "more"
 * popup reports the chosen operation to mhandler, which switches the list into select mode or
 * shows the backup folder. The submit button gathers the checked records and starts the chosen
 * operation, and every operation ends by posting message 1 to mhandler. Message 1 shows the
 * result, closes the progress dialog and rebuilds the list through initData(false), which also
 * leaves select mode.
 */
package com.fennolor.playback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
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

public class DataPlayBackSPOCListActivity extends BaseActivity {
	private ExpandableListView   expandableListView;
	private MyExpandableListAdapter  expandableListAdapter;
	private List<List<Object>>  childArray;
	private List<String>    groupArray;
	/**
	 * Operation chosen in the popup, delivered as arg1 of message 16: 17 delete, 18 import, 19
	 * export, 20 backup. It stays set until the next popup choice, so the submit button repeats
	 * it.
	 */
	private int moreOpertion;
	private Button bt_submit;
	 private TextView  TVtitle;
	  private ImageView imgBack,imgMore;
	 //进度框
	 private ProgressDialog proDialog;	
	 //弹窗
	 private PlayBackMorePopwindow popWindow;
	 //数据库操作对象
	 private SQLManager  mySqlManager;
	 /**
	  * Rows read from the database for the current user; initData replaces this list on every
	  * reload.
	  */
	 private List<BaseData.SPO2_C>  listdata; 
	 private Resources  res;
	 
	 private View.OnClickListener  myOnClickListener=new View.OnClickListener() {
			
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.title_back: //返回
					finish();
					break;
				case R.id.title_more:  //更多操作
					// The popup is ignored while the list is in select mode; the user must confirm
					// with submit or leave with the back key first.
					if(expandableListAdapter!=null&&!expandableListAdapter.isSelectMode()){
						popWindow.show();
					}
					
					break;
				case R.id.playback_submit:
					if (bt_submit.isShown()) {
						// The adapter's selection array has the same shape as childArray, so
						// [i][j] maps straight to child j of group i.
						boolean[][] deldata = expandableListAdapter.getSelectItem();
						final List<BaseData.SPO2_C> dataList = new ArrayList<BaseData.SPO2_C>();
						for (int i = 0; i < deldata.length; i++) {
							for (int j = 0; j < deldata[i].length; j++) {
								if (deldata[i][j]) {
									dataList.add((BaseData.SPO2_C)childArray.get(i).get(j));
								}
							}
						}
						
						switch (moreOpertion) {
						case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_DEL: 
							//删除数据 													
												new Thread(){
													public void run() 
													{
														super.run();
														// With nothing selected, no message is sent and the
														// list stays in select mode.
														if(!dataList.isEmpty()){
															mhandler.obtainMessage(4, dataList).sendToTarget();
														}
													}
												}.start();	
							break;
						case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_EXPORT:
							//导出数据																	
												new Thread("EXPORT"){
													public void run() 
													{
														super.run();
														if(!dataList.isEmpty()){
															// Message 0 shows the progress dialog on the main
															// thread while exportList copies files on this
															// background thread.
															mhandler.sendEmptyMessage(0);
															exportList(dataList);
														}
													}
												}.start();	
							break;
						case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_UPDATE:
							//备份数据	
												new Thread("backUps"){
													public void run() 
													{
														super.run();
														if(!dataList.isEmpty()){
															mhandler.sendEmptyMessage(0);
															int  reCode=MyHttpClient.backUpsSPO_C(dataList);
															// The server result goes in arg1; the handler shows
															// a toast only for 1 or 0, and other codes just
															// close the dialog and reload.
															mhandler.obtainMessage(1,reCode,0).sendToTarget();
														}
														
													}
												}.start();	
							break;
						}
					}
					break;
				
				}
			}
		};
		 
		 private Handler mhandler=new Handler(){
				public void handleMessage(android.os.Message msg) 
				{
					super.handleMessage(msg);
					switch (msg.what) {
					// Sent by PlayBackMorePopwindow, which was given this handler in initWidgth.
					case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION:
						moreOpertion=msg.arg1;
						switch (moreOpertion) {
						case PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_IMPORT:
							if(moreOpertion==PlayBackMorePopwindow.PLAYBACK_MORE_OPERTION_IMPORT){
								showBackFileList();
							}
							break;
						default:
							// Select mode is entered only when there are records, so an empty list
							// never shows the submit button.
							if (listdata!=null&&!listdata.isEmpty()) {
								initData(true);
							}
							break;
						}																
						break;
					case 1://结果显示
						if (msg.arg1==1) {
							Toast.makeText(DataPlayBackSPOCListActivity.this,R.string.playback_oper_end,Toast.LENGTH_SHORT).show();
						}
						else if (msg.arg1==0) {
							Toast.makeText(DataPlayBackSPOCListActivity.this,
									R.string.playback_oper_err,Toast.LENGTH_SHORT).show();
						}
						if (proDialog.isShowing()) {
							proDialog.dismiss();
						}
						// Reloads the list and leaves select mode after every operation, whether
						// it worked or failed.
						initData(false);
						break;
					case 0://提示框
						proDialog.setMessage(res.getString(R.string.playback_oper_start));
						proDialog.show();
						break;
					case 4://删除
						delData((List<BaseData.SPO2_C>)msg.obj);
						break;
					}
				};
			};
		 
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.dataplayback);
			
			
			initWidgth();
			setData();
		}
		private void initWidgth() {
			res=getResources();
			mySqlManager=SQLManager.getSQLManger(this);
			proDialog=new ProgressDialog(this);
			proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			proDialog.setCanceledOnTouchOutside(false);

			expandableListView=(ExpandableListView)findViewById(R.id.playback_dataList);

			imgBack=(ImageView) findViewById(R.id.title_back);
			imgMore=(ImageView) findViewById(R.id.title_more);
			
			TVtitle=(TextView) findViewById(R.id.title_title);
			bt_submit=(Button) findViewById(R.id.playback_submit);
			findViewById(R.id.playback_draw).setVisibility(View.GONE);
			
			TVtitle.setText(R.string.playback_item_spo2);
			imgBack.setOnClickListener(myOnClickListener);
			imgMore.setOnClickListener(myOnClickListener);
			
			bt_submit.setOnClickListener(myOnClickListener);
			
			popWindow=new PlayBackMorePopwindow(imgMore, this, mhandler);	
		}
		
       
		/**
		 *删除数据
		 * @param delList
		 */
		private void delData(final List<BaseData.SPO2_C> delList) {
			// Deletion needs confirmation; choosing cancel leaves files and records untouched and
			// keeps select mode on.
			if (delList!=null&&!delList.isEmpty()) {
				MyDialog dialog=new MyDialog(this, R.style.Theme_dialog);
				dialog.setMessage(R.string.playback_del_msg);
				dialog.setIcon(R.drawable.login_error_icon);
				dialog.setTitle(R.string.const_tip);
				dialog.setPositiveButton(R.string.const_submit,  new android.content.DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// The loop runs inside the click callback on the main thread, so messages
						// 0 and 1 are handled only after every record has been removed.
						mhandler.sendEmptyMessage(0);
						for (int i = 0; i < delList.size(); i++) {
							//删除文件目录
							FileHelper.delDir(delList.get(i).path);
							//删除数据库
							mySqlManager.delSPORecord(delList.get(i).path);
						}
						mhandler.obtainMessage(1, 1,0).sendToTarget();

					}
				});
				dialog.setNegativeButton(R.string.const_cancel, null);
				dialog.createDialog().show(); 
			}
		}
		/**
		 * 导出数据
		 */
		private void exportList(List<BaseData.SPO2_C> exportList){
			// The target folder is built from the user's otherPath, BaseData.getTypeString(4) and
			// the suffix "BackUps". showBackFileList reads this same folder when importing.
			String backUpsPath=MainActivity.userInfo.otherPath+"/"+BaseData.getTypeString(BaseData.DATATYPE_SPO_C)+"BackUps";
			//设置总目录文件夹	
			if(FileHelper.isExists(backUpsPath)){
				// An older export folder is removed first, so each export replaces the previous
				// one; if removal fails, result 0 is reported and nothing is copied.
				if(!FileHelper.delDir(backUpsPath)){
						mhandler.obtainMessage(1, 0,0).sendToTarget();
						return;
				}
			}
			File backRootFileDir=FileHelper.createDir(backUpsPath);
			if(backRootFileDir!=null){
				for (BaseData.SPO2_C parentPath : exportList) {			
					// Each record gets a subfolder named after the last part of its path, for
					// example ".../data/rec1" becomes BackUps/rec1.
					String filename=parentPath.path.substring(parentPath.path.lastIndexOf("/")+1);
					String backItemFileName=backRootFileDir+"/"+filename;
					//设置对象文件夹
					FileHelper.createDir(backItemFileName);
					//查找对象文件的所有组成文件并拷贝
					File[] files=new File(parentPath.path).listFiles();
					// A record folder that is gone or cannot be listed fails the export like a failed
					// copy.
					if(files==null){
						FileHelper.delDir(backItemFileName);
						mhandler.obtainMessage(1, 0,0).sendToTarget();
						return;
					}
					for (File sourceFile : files) {
						// A copyFile result of 0 is treated as failure and stops the whole export
						// with result 0; records already copied stay in the folder.
						if(FileHelper.copyFile(sourceFile.getPath(), backItemFileName+"/"+sourceFile.getName(), true)==0){
							FileHelper.delDir(backItemFileName);	
							mhandler.obtainMessage(1, 0,0).sendToTarget();
							return;
						}
					}
	
					// Each exported folder gets a config.txt holding a USER tag with the current
					// user name, followed by the record's XML from toXMLString.
					File configFile=new File(backItemFileName+"/"+"config.txt");
					StringBuffer configContent=new StringBuffer();
					configContent.append("<USER>"+MainActivity.getUsername()+"</USER>\n");
					configContent.append(parentPath.toXMLString());
					FileHelper.writeFileFromString(configFile, configContent.toString());
				}
				
				mhandler.obtainMessage(1, 1,0).sendToTarget();
			}
			else {
				mhandler.obtainMessage(1, 0,0).sendToTarget();
			}
		}
		/**
		 * 导入
		 * @param path
		 */
		private void importList(final String path){
			// Called from the dialog's click callback; the import runs on its own thread while the
			// progress dialog shows.
			new Thread("import"){
				public void run()
				{
					super.run();
					mhandler.sendEmptyMessage(0);
					// The code returned by improtFromDir is passed straight on as arg1 of message 1,
					// which chooses the toast.
					int reCode=UserDataOperation.improtFromDir(DataPlayBackSPOCListActivity.this, path, BaseData.DATATYPE_SPO_C);
					mhandler.obtainMessage(1, reCode,0).sendToTarget();
				}
			}.start();
		}
		
		 @Override
			public boolean onPrepareOptionsMenu(Menu menu) {				
					// In select mode the menu is rebuilt with items 1 to 3, which
					// onOptionsItemSelected handles; outside select mode it returns false, so no
					// menu is shown.
					if (expandableListAdapter.isSelectMode()) {
						menu.clear();
						menu.addSubMenu(0,1,1,R.string.playback_list_menu_all).setIcon(R.drawable.selectall);
						menu.addSubMenu(0,2,2,R.string.playback_list_menu_counter).setIcon(R.drawable.selectinverse);					
						menu.addSubMenu(0,3,3,R.string.playback_list_menu_cancel).setIcon(R.drawable.selectnone);	
						return true;
					}
					return false;
			}
		 
		 /**
		  * Kept as a field so the positive-button callback can index the same array that was shown
		  * in the dialog.
		  */
		 File[] fileList ;
		 /**
			 * 显示备份列表
			 */
			private void showBackFileList(){
				fileList=FileHelper.getFileS(MainActivity.userInfo.otherPath+"/"+BaseData.getTypeString(BaseData.DATATYPE_SPO_C)+"BackUps");

				if (fileList!=null&&fileList.length!=0) {
						
					if (fileList.length==0) {
						Toast.makeText(this, R.string.data_updata_nodata, Toast.LENGTH_SHORT).show();
						return;
					}
					String[] sFileList=new String[fileList.length];
					for (int i = 0; i < sFileList.length; i++) {
						sFileList[i]=fileList[i].getName();
					}
					choosePos=0;
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);  
					dialog.setTitle("请选择数据");
					// Item 0 is checked first, which matches the starting value of choosePos, so
					// pressing submit without tapping a row imports the first entry.
					dialog.setSingleChoiceItems(sFileList,0,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							choosePos=which;

						}
					}).setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							importList(fileList[choosePos].getPath());
							// Reset so the next time the dialog opens, its default matches the row
							// checked at the start.
							choosePos=0;
						}
					}).setNegativeButton(R.string.const_cancel, null).create().show();
				}	
				else {
					Toast.makeText(this, R.string.data_updata_nodata, Toast.LENGTH_SHORT).show();
				}
			}
			/**
			 * Index of the backup folder last tapped in the single-choice dialog.
			 */
			private int choosePos=0;
		 
		 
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
			}
			return super.onOptionsItemSelected(item);
		}
		private void setData() {
			// Must run before setAdapter, because initData creates expandableListAdapter on its
			// first call.
			initData(false);
			expandableListView.setGroupIndicator(null);   
			expandableListView.setAdapter(expandableListAdapter);
			
	      //设置子条目的单机监听器 
		 expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				if (expandableListAdapter.isSelectMode()) {
					// In select mode a tap toggles the child's check state instead of opening the
					// record.
					expandableListAdapter.selectChild(groupPosition, childPosition);
				}else {
				Intent intent=new Intent(DataPlayBackSPOCListActivity.this,DataPlayBackSpoCDrawActivity.class);			
				// DataPlayBackSpoCDrawActivity receives the record's folder path and its "from"
				// value as extras.
				intent.putExtra("filePath", ((BaseData.SPO2_C)childArray.get(groupPosition).get(childPosition)).path);
				intent.putExtra("from", ((BaseData.SPO2_C)childArray.get(groupPosition).get(childPosition)).from);				
				startActivity(intent);
				}
				return false;
			}
	    	 
		  });   
	/**************设置大条目的监听器 ****************/ 
	    expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
	    	
			public boolean onGroupClick(ExpandableListView parent, View v, 
                  int groupPosition, long id) {  
			 
			     // Returning false keeps the default expand and collapse when a group header is
			     // tapped.
			     return false;  
			}  
		});     
		// Only the first group is opened at start; with no records there is no group to open.
		if (!groupArray.isEmpty()) {
			expandableListView.expandGroup(0);
		}
		}
			
		private void initData(boolean selectMode){
			
			if (listdata!=null) {
				listdata.clear();
			}
			// Reloads every record of the logged-in user from the database on each call, including
			// after each operation.
			listdata= mySqlManager.getSPORecord(MainActivity.getUsername());
			if (listdata==null||listdata.isEmpty()) {
				Toast.makeText(this, R.string.playback_nodata, Toast.LENGTH_SHORT).show();
			}
			//1.设置大条目  
			if (groupArray!=null) {
				// The same group and child lists are cleared and refilled rather than replaced,
				// because the adapter keeps references to these objects.
				groupArray.clear();
			}
			else {
				groupArray = new ArrayList<String>();
			}
			if (childArray!=null) {
				childArray.clear();
			}
			else {
				childArray = new ArrayList<List<Object>>();
			}
			
			//排序
			listdata=SortClass.sort(listdata);
			List<String>  group=new ArrayList<String>();
			List<List<Object>>  child=new ArrayList<List<Object>>();
			// classifyData fills fresh lists with group titles and their children in matching
			// order, and these are then copied into the lists the adapter holds.
			SortClass.classifyData(listdata, group, child);
			groupArray.addAll(group);
			childArray.addAll(child);
			
			if (expandableListAdapter==null) {
				// Created only once, with type 4; later calls refresh it and reset its check marks
				// through initCheck.
				expandableListAdapter=new MyExpandableListAdapter(this, groupArray, childArray,BaseData.DATATYPE_SPO_C);
			}
			else {
				if (listdata!=null) {
						expandableListAdapter.notifyDataSetChanged();
						expandableListAdapter.initCheck();
				}
			}
			
			// The submit button is shown only in select mode, so it doubles as the sign that the
			// list is in select mode.
			expandableListAdapter.setSelectMode(selectMode);
			if (selectMode) {
				bt_submit.setVisibility(View.VISIBLE);
			} else {
				bt_submit.setVisibility(View.GONE);
			}					
		}
		
		/** 
		 * 物理按键监听
		 */  
		public boolean onKeyDown(int keyCode, KeyEvent event) 
		{  
		  if (keyCode == KeyEvent.KEYCODE_BACK)
		  {
			  	// In select mode the back key cancels the selection by reloading the list;
			  	// otherwise it closes the screen.
			  	if (expandableListAdapter!=null&&expandableListAdapter.isSelectMode()) {
					initData(false);
				}
				else {			
					finish();
				}
		  }
		  
		  // Returns false for every key, including the back key after it has been handled here.
		  return false;
		}  
		 		 
}
