/*
 * Lets the user pick backup (upload) or restore, then a data type, then a month, then individual
 * records, and carries out the chosen transfer. The choices are kept in operType, dataType and
 * queryDate. A Handler message OPER_QUERY then loads candidates into serviceDataList: from the
 * server for restore, or from the local SQLManager database for upload. showDataListDialog turns
 * the user's ticks into indexes into that list. Worker threads then either upload those items
 * through MyHttpClient or write them back to the database, downloading files for SPO_C and ECG.
 * Every worker reports back through mHandler, which drives the shared progress dialog and the
 * result toasts.
 */
package com.fennolor.CMIHealth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.constant.BaseData;
import com.fennolor.constant.BaseData.ECG;
import com.fennolor.constant.BaseData.GLU;
import com.fennolor.constant.BaseData.NIBP;
import com.fennolor.constant.BaseData.SPO2_C;
import com.fennolor.constant.BaseData.SPO2_S;
import com.fennolor.constant.BaseData.TMP;
import com.fennolor.constant.ConstVal;
import com.fennolor.database.SQLManager;
import com.fennolor.net.MyDownLoadManager;
import com.fennolor.net.MyHttpClient;
import com.fennolor.tools.AnalyseXML2ECG;
import com.fennolor.tools.AnalyseXML2GLU;
import com.fennolor.tools.AnalyseXML2NIBP;
import com.fennolor.tools.AnalyseXML2SPO_C;
import com.fennolor.tools.AnalyseXML2SPO_S;
import com.fennolor.tools.AnalyseXML2TEMP;
import com.fennolor.tools.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用户数据备份或恢复界面
 */
public class UserBackUps extends BaseActivity{
	/**
	 * Message what that starts loading candidates; its value 2 stays clear of what 0 (show
	 * progress) and what 1 (finished).
	 */
	private static final int OPER_QUERY = 2;
	
	/** 数据类型 */
	private static final int NIBP = 0;
	/**
	 * dataType holds one of these codes; the same int selects every switch branch below and is
	 * handed to BaseData.getTypeString when querying the server.
	 */
	private static final int TMP = 1;
	private static final int GLU = 2;
	private static final int SPO_S = 3;
	private static final int SPO_C = 4;
	private static final int ECG = 5;
	
	/**
	 * Shared by the title and backup/restore buttons and by the buttons inside the data-type
	 * dialog: the first step records operType, the second records dataType and moves on to month
	 * selection.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.title_back:
				UserBackUps.this.finish();
				break;
			case R.id.user_backups_up:
				operType = OPER_UPDATA;
				showDataTypeDialog();
				break;
			case R.id.user_backups_recover:
				operType = OPER_RECOVER;
				showDataTypeDialog();
				break;
			case R.id.datatypelist_spo_c:
				dataType = SPO_C;
				showDateDialog();
				break;
			case R.id.datatypelist_spo_s:
				dataType = SPO_S;
				showDateDialog();
				break;
			case R.id.datatypelist_nibp:
				dataType = NIBP;
				showDateDialog();
				break;
			case R.id.datatypelist_ecg:
				dataType = ECG;
				showDateDialog();
				break;
			case R.id.datatypelist_tmp:
				dataType = TMP;
				showDateDialog();
				break;
			case R.id.datatypelist_glu:
				dataType = GLU;
				showDateDialog();
				break;
			}
		}
	};
	/** 进度框 */
	private ProgressDialog progressDialog;
	
	private SQLManager sqlMangManager;
	
	private Dialog dateListDialog;
	
	/**
	 * Candidates for the current selection, filled on the UI thread by showDataList, then read and
	 * cleared by worker threads after an operation, so a new query is needed before each transfer.
	 */
	private List<? extends BaseData> serviceDataList;
	
	/**
	 * Binds the top-level buttons and prepares one progress dialog that every operation reuses;
	 * touches outside it do not dismiss it.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_backups);
		findViewById(R.id.title_more).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.title_title)).setText(R.string.usercentre_oper_back);
		findViewById(R.id.title_back).setOnClickListener(myOnClickListener);
		findViewById(R.id.user_backups_up).setOnClickListener(myOnClickListener);
		findViewById(R.id.user_backups_recover).setOnClickListener(myOnClickListener);
		sqlMangManager = SQLManager.getSQLManger(UserBackUps.this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.updata_opering));
		progressDialog.setCanceledOnTouchOutside(false);
	};
	
	/**
	 * Asks the server for the chosen type's records in queryDate's month for the current user.
	 * Progress is shown first via what 0, and the POST runs off the UI thread. The outcome comes
	 * back as what 1 with arg1 DATA_QUERY: arg2 1 plus the payload on success, arg2 0 otherwise.
	 */
	private void fromServerGetDataList(){
		mHandler.sendEmptyMessage(0);
		Thread dataListThread = new Thread(){
			public void run() {
				super.run();
				List<NameValuePair> para = new ArrayList<NameValuePair>();
				para.add(new BasicNameValuePair("TYPE", BaseData.getTypeString(dataType)));
				para.add(new BasicNameValuePair("username", MainActivity.getUsername()));
				para.add(new BasicNameValuePair("TIME", queryDate));
				
				String serverUrl = ConstVal.serverQuery;
				try {
					String inRet = MyHttpClient.getRequestByPost(serverUrl, para);
					// A success reply is exactly two CRLF-separated parts, a status that must
					// parse to 1 followed by the XML body; a reply with status 0 or with a third
					// part counts as failure.
					String[] sRecode = inRet.split("\r\n");
					if(sRecode != null&&sRecode.length==2&&Integer.valueOf(sRecode[0])==1){
						mHandler.obtainMessage(1,DATA_QUERY,1,sRecode[1]).sendToTarget();
					}else{
						mHandler.obtainMessage(1,DATA_QUERY,0).sendToTarget();
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.obtainMessage(1,DATA_QUERY,0).sendToTarget();
				}
				
			};
		};
		dataListThread.start();
	}
	
	private static final int OPER_UPDATA = 0; //上传
	
	private static final int OPER_RECOVER = 1; //恢复
	
	/**
	 * Kept above 1 so that arg1 can tell a list query apart from an operation result, whose arg1
	 * is 1 for success or 0 for failure.
	 */
	private static final int DATA_QUERY = 256;//查询数据列表
	
	/**
	 * Created on the activity's thread, so worker threads post here instead of touching views
	 * themselves.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				progressDialog.show();
				break;
			// what 1 ends any operation: the progress dialog closes before the result is shown.
			case 1:
				progressDialog.dismiss();
				if(msg.arg1 == DATA_QUERY){
					if(msg.arg2==0){
						Toast.makeText(UserBackUps.this, R.string.updata_getdataerror, Toast.LENGTH_SHORT).show();
					}else if(msg.arg2==1){
						String result = (String)msg.obj;
						showDataList(result);
					}
				}else if(msg.arg1 == 1){
					Toast.makeText(UserBackUps.this, R.string.updata_opersuccess, Toast.LENGTH_SHORT).show();
				}else if(msg.arg1 == 0){
					Toast.makeText(UserBackUps.this, R.string.updata_opererror, Toast.LENGTH_SHORT).show();
				}
				break;
			// Sent after a month is confirmed: restore needs the server list first, while upload
			// reads local data directly, so its empty string is never parsed.
			case OPER_QUERY:
				if(operType == OPER_RECOVER){
					fromServerGetDataList();
				}else{
					showDataList("");
				}
				break;
			}
		}
	};
	
	/**
	 * Selected record type code; worker threads read it when they start, so it must not change
	 * mid-operation.
	 */
	private int dataType = 0;
	
	private int operType = 0;
	
	/**
	 * Month filter of the form year-MM, built by showDateDialog.
	 */
	private String queryDate = "";
	
	/**
	 * Fills serviceDataList for the current operType and opens the selection dialog, or shows an
	 * error toast when nothing is found. For restore, src is the server XML passed to the parser
	 * for dataType; for upload, src is ignored and the user's local rows are loaded instead.
	 */
	private void showDataList(String src){
		if(operType == OPER_RECOVER){
			switch(dataType){
			case NIBP:
				serviceDataList = AnalyseXML2NIBP.getNIBPList(src);
				break;
			case TMP:
				serviceDataList = AnalyseXML2TEMP.getTEMPPList(src);
				break;
			case GLU:
				serviceDataList = AnalyseXML2GLU.getGLUPList(src);
				break;
			case SPO_S:
				serviceDataList = AnalyseXML2SPO_S.getSPO_SList(src);
				break;
			case SPO_C:
				serviceDataList = AnalyseXML2SPO_C.getSPO_CList(src);
				break;
			case ECG:
				serviceDataList = AnalyseXML2ECG.getECGList(src);
				break;
			}
		}else{
			switch(dataType){
			case NIBP:
				serviceDataList = sqlMangManager.getNIBPData(MainActivity.getUsername());
				break;
			case TMP:
				serviceDataList = sqlMangManager.getTEMPData(MainActivity.getUsername());
				break;
			case GLU:
				serviceDataList = sqlMangManager.getGLUData(MainActivity.getUsername());
				break;
			case SPO_S:
				serviceDataList = sqlMangManager.getSPOData(MainActivity.getUsername());
				break;
			case SPO_C:
				serviceDataList = sqlMangManager.getSPORecord(MainActivity.getUsername());
				break;
			case ECG:
				serviceDataList = sqlMangManager.getECGRecord(MainActivity.getUsername());
				break;
			}
			if(serviceDataList!=null&&!serviceDataList.isEmpty()){
				// Keeps only rows whose TIME contains queryDate. i advances only when a row is
				// kept, because remove shifts the next row into slot i. For example, rows [in,
				// out, out]: i=0 is kept, i=1 is removed, the last row moves to slot 1 and is
				// removed too, leaving one row.
				for(int i=0;i<serviceDataList.size();){
					if(!serviceDataList.get(i).TIME.contains(queryDate)){//按所选月份过滤
						serviceDataList.remove(i);
					}else{
						i++;
					}
				}
			}
		}
		if(serviceDataList==null||serviceDataList.isEmpty()){
			Toast.makeText(UserBackUps.this, R.string.updata_getdataerror, Toast.LENGTH_SHORT).show();
		}else{
			showDataListDialog(serviceDataList,dataType);
		}
	}
	
	/**
	 * Uploads the rows at the given indexes of serviceDataList on a worker thread. Each index is
	 * cast to the concrete type for dataType, so the indexes must come from a list loaded for that
	 * same type. An empty or null selection does nothing, not even the progress dialog.
	 */
	private void backUps2Service(final List<Integer> data){
		if(data!=null&&!data.isEmpty()){
			mHandler.sendEmptyMessage(0);
			Thread recoverThread = new Thread(){
				@Override
				public void run() {
					super.run();
					int type = dataType;
					int reCode = 0;
					switch(type){
					case NIBP :
						List<NIBP> nibpList = new ArrayList<BaseData.NIBP>();
						for(int i=0;i<data.size();i++){
							NIBP nibp = (NIBP)serviceDataList.get(data.get(i));
							nibpList.add(nibp);
						}
						reCode = MyHttpClient.backUpsNIBP(nibpList);
						break;
					case TMP :
						List<TMP> tmpList = new ArrayList<BaseData.TMP>();
						for(int i=0;i<data.size();i++){
							TMP tmp = (TMP)serviceDataList.get(data.get(i));
							tmpList.add(tmp);
						}
						reCode = MyHttpClient.backUpsTMP(tmpList);
						break;
					case GLU :
						List<GLU> gluList = new ArrayList<BaseData.GLU>();
						for(int i=0;i<data.size();i++){
							GLU glu = (GLU)serviceDataList.get(data.get(i));
							gluList.add(glu);
						}
						reCode = MyHttpClient.backUpsGLU(gluList);
						break;
					case SPO_S :
						List<SPO2_S> spoList = new ArrayList<BaseData.SPO2_S>();
						for(int i=0;i<data.size();i++){
							SPO2_S spo2 = (SPO2_S)serviceDataList.get(data.get(i));
							spoList.add(spo2);
						}
						reCode = MyHttpClient.backUpsSPO2_S(spoList);
						break;
					case SPO_C :
						List<SPO2_C> spo2CList = new ArrayList<BaseData.SPO2_C>();
						for(int i=0;i<data.size();i++){
							SPO2_C spo = (SPO2_C)serviceDataList.get(data.get(i));
							spo2CList.add(spo);
						}
						reCode = MyHttpClient.backUpsSPO_C(spo2CList);
						break;
					case ECG :
						List<ECG> ecgCList = new ArrayList<BaseData.ECG>();
						for(int i=0;i<data.size();i++){
							ECG ecg = (ECG)serviceDataList.get(data.get(i));
							ecgCList.add(ecg);
						}
						reCode = MyHttpClient.backUpsECG(ecgCList);
						break;
					}
					// The list is dropped after every upload; reCode is sent as arg1, and the
					// handler shows success for 1 and failure for 0.
					serviceDataList.clear();
					mHandler.obtainMessage(1, reCode, 0).sendToTarget();
				}
			};
			recoverThread.start();
		}
	}
	
	/**
	 * Restores the selection on a worker thread. NIBP, TMP, GLU and SPO_S rows carry their values
	 * and go straight into the database, while SPO_C and ECG rows point at files that must be
	 * downloaded.
	 */
	private void recoverData(final List<Integer> data){
		if(data!=null&&!data.isEmpty()){
			mHandler.sendEmptyMessage(0);
			Thread recoverThread = new Thread(){
				@Override
				public void run() {
					super.run();
					int type = dataType;
					switch(type){
					case NIBP :
						recoverDataFromXML(data);
						break;
					case TMP :
						recoverDataFromXML(data);
						break;
					case GLU :
						recoverDataFromXML(data);
						break;
					case SPO_S :
						recoverDataFromXML(data);
						break;
					case SPO_C :
						recoverDataFromSer(data);
						break;
					case ECG :
						recoverDataFromSer(data);
						break;
					}
				}
			};
			recoverThread.start();
		}
	}
	/**
	 * 恢复数据到本地数据库
	 * @param data -数据
	 */
	private void recoverDataFromXML(List<Integer> data){
		// Runs on recoverData's worker thread; each selected row is inserted under the current
		// username, then arg1 1 is posted after the loop and the list is cleared.
		if(data !=null&&!data.isEmpty()){
			switch(dataType){
			case NIBP :
				for(int i=0;i<data.size();i++){
					NIBP nibp = (NIBP)serviceDataList.get(data.get(i));
					sqlMangManager.insertNIBPData(nibp, MainActivity.getUsername());
				}
				break;
			case TMP :
				for(int i=0;i<data.size();i++){
					TMP tmp = (TMP)serviceDataList.get(data.get(i));
					sqlMangManager.insertTEMPData(tmp, MainActivity.getUsername());
				}
				break;
			case GLU :
				for(int i=0;i<data.size();i++){
					GLU glu = (GLU)serviceDataList.get(data.get(i));
					sqlMangManager.insertGLUData(glu, MainActivity.getUsername());
				}
				break;
			case SPO_S :
				for(int i=0;i<data.size();i++){
					SPO2_S spo2 = (SPO2_S)serviceDataList.get(data.get(i));
					sqlMangManager.insertSPOData(spo2, MainActivity.getUsername());
				}
				break;
			}
			serviceDataList.clear();
			mHandler.obtainMessage(1, 1, 0).sendToTarget();
		}
	}
	
	/**
	 * Downloads SPO_C or ECG files for the selected indexes. Each row's directory sits under the
	 * user's spoPath or ecgPath and is named from TIME with ':' turned into '_'. The file name is
	 * the second '_'-separated piece of the row's path with one leading '0' removed; for example,
	 * a path a_05_b saves as file 5.
	 */
	private void recoverDataFromSer(List<Integer> data){
		if(data !=null&&!data.isEmpty()){
			switch(dataType){
			case SPO_C:
				String filedir="";
				for(int i=0;i<data.size();i++){
					SPO2_C spo = (SPO2_C)serviceDataList.get(data.get(i));
					String dir = MainActivity.userInfo.spoPath+"/"+spo.TIME.replace(":", "_");
					String name = spo.path.split("_")[1];
					final String url = spo.path;
					if(name.startsWith("0")){//去掉名字开头的0
						name = name.substring(1);
					}
					// Both the directory and the file must resolve inside the user's folder.
					// Otherwise, as with a failed download, the list is cleared, failure is posted
					// and the method returns, leaving records and files already written in place.
					if(!isWithin(MainActivity.userInfo.spoPath, dir)||!isWithin(dir, dir+"/"+name)){
						serviceDataList.clear();
						mHandler.obtainMessage(1, 0, 0).sendToTarget();
						return;
					}
					// A record is added only when the directory differs from the previous row's,
					// so consecutive rows with the same TIME produce one record;
					// showDataListDialog supplies the indexes grouped by time.
					if(!filedir.equals(dir)){
						sqlMangManager.insertSPORecord(dir, MainActivity.getUsername());
						filedir = dir;
					}
					int ret = MyDownLoadManager.downLoadFileToSave(url, dir+"/"+name);
					if(ret == 0){
						serviceDataList.clear();
						mHandler.obtainMessage(1, 0, 0).sendToTarget();
						return;
					}
				}
				break;
			case ECG:
				String fileDir="";
				for(int i=0;i<data.size();i++){
					ECG ecg = (ECG)serviceDataList.get(data.get(i));
					String dir = MainActivity.userInfo.ecgPath+"/"+ecg.TIME.replace(":", "_");
					String name = ecg.path.split("_")[1];
					final String url = ecg.path;
					if(name.startsWith("0")){//去掉名字开头的0
						name = name.substring(1);
					}
					if(!isWithin(MainActivity.userInfo.ecgPath, dir)||!isWithin(dir, dir+"/"+name)){
						serviceDataList.clear();
						mHandler.obtainMessage(1, 0, 0).sendToTarget();
						return;
					}
					if(!fileDir.equals(dir)){
						// The row's path is replaced by its directory before the insert, so the
						// stored record points at the folder; url was copied from the path
						// beforehand, so the download still uses the original path.
						ecg.path = dir;//将地址替换为目录
						sqlMangManager.insertECGRecord(ecg, MainActivity.getUsername());
						fileDir = dir;
					}
					int ret = MyDownLoadManager.downLoadFileToSave(url, dir+"/"+name);
					if(ret == 0){
						serviceDataList.clear();
						mHandler.obtainMessage(1, 0, 0).sendToTarget();
						return;
					}
				}
				break;
			}
			serviceDataList.clear();
			mHandler.obtainMessage(1, 1, 0).sendToTarget();
		}
	}
	
	/**
	 * Tells whether path resolves to base or to something under it, after canonicalisation removes
	 * '..' and links. The separator suffix stops sibling prefixes from matching: base /data/a does
	 * not contain /data/ab, and /data/a/x/../../b resolves outside and fails. Any IOException
	 * counts as outside.
	 */
	private static boolean isWithin(String base, String path){
		try {
			String b = new File(base).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return p.equals(b) || p.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Builds the type dialog once and reuses it; its buttons share myOnClickListener, which sets
	 * dataType and calls showDateDialog.
	 */
	private void showDataTypeDialog(){
		if(dateListDialog==null){
			dateListDialog = new Dialog(this);
			dateListDialog.setTitle(R.string.data_selectdatatype);
			LayoutInflater flater = LayoutInflater.from(this);
			View v = flater.inflate(R.layout.datatypelist, null);
			v.findViewById(R.id.datatypelist_spo_c).setOnClickListener(myOnClickListener);
			v.findViewById(R.id.datatypelist_spo_s).setOnClickListener(myOnClickListener);
			v.findViewById(R.id.datatypelist_nibp).setOnClickListener(myOnClickListener);
			v.findViewById(R.id.datatypelist_ecg).setOnClickListener(myOnClickListener);
			v.findViewById(R.id.datatypelist_tmp).setOnClickListener(myOnClickListener);
			v.findViewById(R.id.datatypelist_glu).setOnClickListener(myOnClickListener);
			dateListDialog.setContentView(v);
		}
		dateListDialog.show();
	}
	
	/**
	 * Asks for a month, starting on day 1 of the current month; confirming stores queryDate and
	 * posts OPER_QUERY.
	 */
	private void showDateDialog(){
		if(dateListDialog!=null&&dateListDialog.isShowing()){
			dateListDialog.dismiss();
		}
		final Calendar cd = Calendar.getInstance();
		final DatePicker datePicker = new DatePicker(this);
		datePicker.init(cd.get(Calendar.YEAR), cd.get(Calendar.MONTH), 1, new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// 不允许选择将来的月份
				int date = year*100+monthOfYear;
				// Months compare as year*100 plus the month index; the index runs 0-11, so this
				// number keeps months in order across years. Choosing a month later than now
				// resets the picker to the current month.
				int cdDate = cd.get(Calendar.YEAR)*100+cd.get(Calendar.MONTH);
				if(date>cdDate){
					view.init(cd.get(Calendar.YEAR), cd.get(Calendar.MONTH), 1,this);
				}
			}
		});  
		AlertDialog dialog = new AlertDialog.Builder(UserBackUps.this)
		.setTitle(R.string.data_selectdate)
		.setView(datePicker)
		.setIcon(R.drawable.savepower_help_press_icon)
		.setNeutralButton(R.string.const_submit, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int year = datePicker.getYear();
				// getMonth is zero-based, and the month is padded to two digits so the filter text
				// has a fixed width; for example, index 2 gives month 3 and the suffix -03.
				int month = datePicker.getMonth()+1;
				if(month<10){
					queryDate = year+"-"+"0"+month;
				}else{
					queryDate = year+"-"+month;
				}
				mHandler.sendEmptyMessage(OPER_QUERY);
			}
		}).setNegativeButton(R.string.const_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create();
		dialog.show();
		// 隐藏日期选择器中的"日"
		ViewGroup g = (ViewGroup)datePicker.getChildAt(0);
		// Walks fixed child positions: the third child of the picker's first nested group is taken
		// as the day field and hidden, which depends on the platform's DatePicker layout.
		ViewGroup g2 =(ViewGroup) g.getChildAt(0);
		View v = g2.getChildAt(2);
		v.setVisibility(View.GONE);
	}
	/**
	 * Depth-first search of a view tree for the first DatePicker, returning null when group is
	 * null or none is found.
	 */
	protected DatePicker findDatePicker(ViewGroup group) {
        if (group != null) {
            for (int i = 0, j = group.getChildCount(); i < j; i++) {
                View child = group.getChildAt(i);
                if (child instanceof DatePicker) {
                    return (DatePicker) child;
                } else if (child instanceof ViewGroup) {
                    DatePicker result = findDatePicker((ViewGroup) child);
                    if (result != null)
                        return result;
                }
            }
        }
        return null;
    }
	
	/**
	 * Shows the candidates as a multi-choice list of TIME values and passes the ticked ones on as
	 * indexes into data. For ECG and SPO_C, several rows can share a TIME, so each distinct time
	 * is listed once, in first-seen order.
	 */
	private void showDataListDialog(final List<? extends BaseData> data, final int type){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final String[] items;
		final boolean[] checkedItems;
		if(type == ECG||type==SPO_C){
			//去除重复的时间，保持原来的顺序
			List<String> sList = new ArrayList<String>();
			for(int i=0;i<data.size();i++){
				if(!sList.contains(data.get(i).TIME)){
					sList.add(data.get(i).TIME);
				}
			}
			items = new String[sList.size()];
			checkedItems = new boolean[sList.size()];
			for(int i=0;i<sList.size();i++){
				items[i] = sList.get(i);
				checkedItems[i] = false;
			}
		}else{
			items = new String[data.size()];
			checkedItems = new boolean[data.size()];
			for(int i=0;i<data.size();i++){
				items[i] = data.get(i).TIME;
				checkedItems[i] = false;
			}
		}
		dialog.setTitle(R.string.data_selectdata);
		dialog.setMultiChoiceItems(items, checkedItems,new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedItems[which] = isChecked;
			}
		});
		dialog.setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<Integer> datalist = new ArrayList<Integer>();
				// A ticked time expands to every row whose TIME contains it, in list order, so
				// rows of one time stay adjacent for recoverDataFromSer. For example, times [t1,
				// t2] over rows [t1, t1, t2] with t2 ticked yields index 2.
				if(type==ECG||type==SPO_C){
					for(int i=0;i<checkedItems.length;i++){
						if(checkedItems[i]){
							for(int j=0;j<data.size();j++){
								//注意这里是按照包含来筛选的
								if(data.get(j).TIME.contains(items[i])){
									datalist.add(j);
								}
							}
						}
					}
				}else{
					for(int i=0;i<checkedItems.length;i++){
						if(checkedItems[i]){
							// In the other types, list position and row index coincide, so the
							// ticked positions are used directly.
							datalist.add(i);
						}
					}
				}
				if(operType==OPER_RECOVER){
					recoverData(datalist);
				}else{
					backUps2Service(datalist);
				}
			}
		});
		dialog.setNegativeButton(R.string.const_cancel, null);
		dialog.create().show();
	}
	
}
