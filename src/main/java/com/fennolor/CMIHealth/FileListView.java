/*
 * Lets the user browse folders to either save a text payload from the launching intent as an XML
 * file (type 0) or pick an existing file to import (type 1), which is returned with result code
 * 256. Each folder listing from FileHelper.getFileS goes into the shared fileList array, which the
 * adapter reads directly. List taps and the save thread's outcome both reach mHandler as messages
 * and are handled on the main thread. Saving checks the name, may ask before overwriting, then
 * writes on a background thread and finishes with RESULT_OK only on success.
 */
package com.fennolor.CMIHealth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.constant.BaseData;
import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.MyDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileListView extends BaseActivity {

	private FileListAdapter adapter;
	private EditText etFileName;																			//文件名称；
	private ListView lvFileList;																			//文件目录列表；
	private TextView tvCurrentName;																			//当前目录；
	private ProgressDialog progressBar;																		//进度条对话框；
	
	/**
	 * Backs the adapter; the position in message 1 is an index into this array.
	 */
	private File[] fileList;																				//文件列表；
	/**
	 * The folder being shown: the target folder for saves and the starting point for going up.
	 */
	private File currentFile;																				//当前文件目录；
	
	private int operType = 0;																				//操作类型，0，保存文件；1，导入文件；
	/**
	 * Chooses the type string used in the .xml suffix, both when saving and in the import check.
	 */
	private int dataType = 0;																				//数据类型；
	private String fileSrc;																					//文件内容；
	
	/**
	 * Created on the main thread, so every message, including those sent from saveThread, is
	 * handled there: 1 is a row tap, 2 a finished save and 3 a failed save.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:																							//点击列表项；
				// arg1 is the tapped position. A folder opens in place; a file fills the name box
				// when saving, or is returned to the caller when importing.
				if(fileList[msg.arg1].isDirectory()){
					initFileList(fileList[msg.arg1].getAbsolutePath());
				} else {
					if(operType == 0){
						etFileName.setText(fileList[msg.arg1].getName());
					} else if(operType == 1){
						Intent i = new Intent();
						i.putExtra("path", fileList[msg.arg1].getPath());
						setResult(256, i);
						finish();
					}
				}
				break;
			case 2:																							//保存成功；
				progressBar.dismiss();
				// The caller sees RESULT_OK only after the write thread reports back.
				setResult(RESULT_OK);
				finish();
				break;
			case 3:																							//保存失败；
				// On failure the screen stays open, so the user can try another name or folder.
				progressBar.dismiss();
				break;
			}
		}
		
	};
	
	
	private OnClickListener myOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.filedirlist_up:																		//返回上一级菜单；
				// Going up stops at the FileHelper.SDCARDDIM root; currentFile is null until a
				// listing has succeeded.
				if(currentFile != null && !currentFile.getAbsolutePath().equals(FileHelper.SDCARDDIM)){
					initFileList(currentFile.getParent());
				}
				break;
			case R.id.filedirlist_bt:																		//确定；
				checkFile();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filedirlist);
		
		operType = getIntent().getIntExtra("type", 0);
		dataType = getIntent().getIntExtra("dataType", 0);
		fileSrc = getIntent().getStringExtra("fileSrc");
		// With nothing to write, the screen closes at once without setting a result.
		if(operType == 0 && (fileSrc == null || fileSrc.equals(""))){
			finish();
		} else {
			findViewById(R.id.filedirlist_bt).setOnClickListener(myOnClickListener);
			findViewById(R.id.filedirlist_up).setOnClickListener(myOnClickListener);
			etFileName = (EditText)findViewById(R.id.filedirlist_edit);
			lvFileList = (ListView)findViewById(R.id.filedirlist_listvie);
			tvCurrentName = (TextView)findViewById(R.id.filedirlist_currentname);
			
			progressBar = new ProgressDialog(this);
			progressBar.setMessage("操作中，请稍等。。。");
			
			if(operType == 1){																			//导入文件；
				findViewById(R.id.filedirlist_bu).setVisibility(View.GONE);								//隐藏保存文件名；
				// Import mode checks the start folder for any file whose name contains "_" plus
				// the type string plus ".xml". If there is none, it returns 256 with an empty path
				// so the caller can tell that nothing was importable.
				File[] fileS = FileHelper.getFileS(MainActivity.userInfo.otherPath);
				if(fileS == null || fileS.length == 0){
					Intent i = new Intent();
					i.putExtra("path", "");
					setResult(256, i);
					finish();
				} else {
					boolean isHave = false;
					for(int i = 0;i < fileS.length;i++){
						if(fileS[i].getName().contains("_" + BaseData.getTypeString(dataType) + ".xml")){
							isHave = true;
							break;
						}
					}
					if(!isHave){
						Intent i = new Intent();
						i.putExtra("path", "");
						setResult(256, i);
						finish();
					}
				}
			}
			
			initFileList(MainActivity.userInfo.otherPath);
		}
		
	}
	
	//初始化文件列表；
	private void initFileList(String path){
		// If getFileS returns null, the old listing, title and currentFile are all kept, so a
		// failed navigation leaves the screen unchanged.
		fileList = FileHelper.getFileS(path);
		if(fileList != null){
			if(adapter == null){
				adapter = new FileListAdapter(this);
				lvFileList.setAdapter(adapter);
			} else {
				// The adapter reads fileList itself, so replacing the array and notifying is
				// enough to show the new folder.
				adapter.notifyDataSetChanged();
			}
			tvCurrentName.setText(path);
			currentFile = new File(path);
		}
	}
	
	//检查文件名是否存在；
	private void checkFile(){
		// The trimmed name is joined to the folder currently shown.
		String fileName = currentFile.getPath() + File.separator + etFileName.getText().toString().trim();
		if(etFileName.getText().toString().trim().equals("")){
			Toast.makeText(this, "请输入正确的文件名", Toast.LENGTH_SHORT).show();
		} else {
			// For example, typing "report" while in /x gives /x/report_ plus the type string plus
			// .xml, while "old.xml" is kept as typed.
			if(!fileName.endsWith(".xml")){
				fileName += "_" + BaseData.getTypeString(dataType) + ".xml";
			}
			final File file = new File(fileName);
			if(file.exists()){
				// An existing file is overwritten only after the user confirms; cancel does
				// nothing.
				MyDialog dialog = new MyDialog(FileListView.this, R.style.Theme_dialog);
				dialog.setMessage("文件已存在，是否覆盖？");
				dialog.setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FileListView.this.saveFile(file, fileSrc);
					}
				});
				dialog.setNegativeButton(R.string.const_cancel, null);
				dialog.createDialog().show();
			} else {
				FileListView.this.saveFile(file, fileSrc);
			}
		}
	}
	
	//保存文件；
	private void saveFile(File file, final String src){
		// Null or empty content is ignored.
		if(file != null && src != null && !src.equals("")){
			progressBar.show();
			if(!file.exists()){
				file.delete();
			}
			try {
				File newFile = FileHelper.createFile(file.getPath());
				if(newFile != null){
					// The stream is opened on the main thread and only the write runs on
					// saveThread, which reports 2 or 3 to mHandler and closes the stream either
					// way.
					final FileOutputStream fos = new FileOutputStream(newFile);
					Thread saveThread = new Thread("saveThread"){
						public void run() {
							super.run();
							try {
								// getBytes encodes with the platform default charset.
								fos.write(src.getBytes());
								mHandler.sendEmptyMessage(2);
							} catch (IOException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(3);
							} finally{
								try {
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						};
					};
					saveThread.start();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failure to create or open the file is reported the same way as a failed write.
				mHandler.sendEmptyMessage(3);
			}
		}
	}
	
	//文件适配器；
	private class FileListAdapter extends BaseAdapter{

		public LayoutInflater inflater;
		public Context context;
		
		public FileListAdapter(Context context) {
			super();
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}
		
		@Override
		public int getCount() {
			// Counts come straight from the activity's fileList, so the rows match the latest
			// successful listing.
			return fileList == null ? 0 : fileList.length;
		}

		@Override
		public Object getItem(int position) {
			return fileList == null ? null : fileList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			if(fileList != null){
				Layout layout;
				// Child views are looked up once per inflated row and kept in its tag, so reused
				// rows skip the lookups.
				if(convertView == null){
					layout = new Layout();
					convertView = inflater.inflate(R.layout.filedirlist_item, null);
					layout.fileImg = (ImageView)convertView.findViewById(R.id.filedirlist_item_img);
					layout.fileName = (TextView)convertView.findViewById(R.id.filedirlist_item_text);
					layout.fileLayout = (LinearLayout)convertView.findViewById(R.id.filedirlist_item_layout);
					convertView.setTag(layout);
				} else {
					layout = (Layout)convertView.getTag();
				}
				//添加图片；
				if(fileList[position].isDirectory()){
					layout.fileImg.setImageResource(R.drawable.icon_file_dir);
				} else {
					layout.fileImg.setImageResource(R.drawable.icon_file_file);
				}
				//添加名字
				layout.fileName.setText(fileList[position].getName());
				//添加点击事件；
				layout.fileLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Sends message 1 with the position as arg1. The listener is replaced on
						// every bind, so a recycled row reports its current position.
						mHandler.obtainMessage(1, position, 0).sendToTarget();
					}
				});
				view = convertView;
			}
			return view;
		}
		
		/**
		 * Holds one row's child views for reuse through the view tag.
		 */
		private class Layout{
			public ImageView fileImg;
			public TextView fileName;
			public LinearLayout fileLayout;
		}
	}
	
}
