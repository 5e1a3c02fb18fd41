/*
 * Checks for an app update and reports the outcome to the user. checkVer shows a progress dialog
 * and runs haveNewVer on a background thread, which compares the installed version name with one
 * parsed from a remote XML file. The result is posted to the handler as 0 (up to date), 1 (new
 * version) or 2 (server error), which shows a toast or a download dialog. isStop, set when the
 * progress dialog is dismissed, keeps results from being shown, and remoteInfo, filled by
 * getRemoteInfo, must be set before showDialog reads it.
 */
package com.fennolor.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fennolor.CMIHealth.R;
import com.fennolor.constant.ConstVal;
import com.fennolor.net.MyDownLoadManager;

public class VersionManager{
	private Context context;
	private ProgressDialog updateProDia = null;
	public SoftInfo remoteInfo;//远程软件信息
	/**
	 * Written by the dismiss listener and read on both the worker thread and the handler's thread.
	 */
	private boolean isStop = false;
	public VersionManager(Context context){
		this.context = context;
	}

	/**
	 * Built with the default constructor, so messages run on the thread that created this object.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!isStop){
				showUpdateMsg(msg.what);
			}
		}
	};

	/**
	 * 检查版本
	 */
	public void checkVer(){
		updateProDia= new ProgressDialog(context);
		updateProDia.setMessage(context.getString(R.string.update_checking));
		updateProDia.show();
		updateProDia.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				isStop = true;
			}
		});
		new Thread(){
			@Override
			public void run() {
				super.run();
				// The package lookup and the network download both run here, off the thread that
				// called checkVer.
				int result = haveNewVer();
				if(!isStop){
					updateProDia.dismiss();
					if(result == 1){
						handler.sendEmptyMessage(1);
					}else if(result ==0){
						handler.sendEmptyMessage(0);
					}else if(result == -1){
						// haveNewVer's failure code -1 is mapped to message 2, the server error
						// case in showUpdateMsg.
						handler.sendEmptyMessage(2);
					}
				}

			}}.start();
	}
	/**
	 * 显示更新的相关信息
	 * @param caseValue 0：已是最新 1：有新版本 2：连接服务器出错
	 */
	private void showUpdateMsg(int caseValue) {
		switch (caseValue) {
		case 1:
			showDialog();
			break;
		case 0:
			Toast.makeText(context, R.string.update_new, Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(context, R.string.update_connectservererr, Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	private void showDialog(){
		MyDialog dialog= new MyDialog(context,R.style.Theme_dialog);
		dialog.setTitle(R.string.update_hasnew);

		// Lines in the remote message are separated by "---", and each one becomes a line break.
		String msg = remoteInfo.msg_zh.replace("---", "\n") ;
		msg += "\n"+context.getResources().getString(R.string.update_hasnewanddown);
		dialog.setMessage(msg);
		dialog.setPositiveButton(R.string.const_submit,
				new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Downloads from the remote path under the remote name.
				new MyDownLoadManager(context,remoteInfo.downLoadPath, remoteInfo.name).start();
			}
		});
		dialog.setNegativeButton(R.string.const_cancel, null);
		dialog.createDialog().show();
	}

	/**
	 * @return -1 faild 0：no 1：yes
	 */
	public int  haveNewVer(){
		SoftInfo local = getLocalInfo();
		SoftInfo remote = getRemoteInfo();
		if(local == null || remote == null){
			return -1;
		}else{
			// Plain string comparison, not ordering: any difference, including a remote version
			// older than the local one, returns 1.
			if(!local.versionname.equals(remote.versionname)){
				return 1;
			}
		}
		return 0;
	}

	public SoftInfo getLocalInfo(){
		PackageManager pmg = context.getPackageManager();
		SoftInfo Local = null;
		try {
			// NameNotFoundException leaves Local null, which haveNewVer reports as -1.
			PackageInfo info = pmg.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			Local = new SoftInfo();
			Local.name = info.applicationInfo.loadLabel(pmg).toString();
			Local.packageName = info.packageName;
			Local.versionCode = info.versionCode;
			Local.versionname = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return Local;
	}

	/**
	 * 从网络服务器的xml中获取服务器的版本信息
	 */
	public SoftInfo getRemoteInfo(){
		SoftInfo info = null;
		String xmlStr = null;
		try {
			// Any error, not only IO, is caught and leaves xmlStr null, so this returns null.
			xmlStr = MyDownLoadManager.downStringFile(ConstVal.softUpdateAddress);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if(xmlStr != null && !xmlStr.isEmpty()){
			// Side effect: stores the parsed info in the public field that showDialog reads.
			remoteInfo = AnalyseXML2SoftInfo.getRemoteSoftInfo(xmlStr);//update soft info
			info = remoteInfo;
		}
		return info;
	}

}
