/*
 * Moves a user's health data between the database and exported files. exportData writes a list as
 * XML into the current user's folder. importDataFromXML reads such a file, checks its <USER> name
 * against the logged-in user, parses it by type and inserts each row. improtFromDir copies a
 * wave-record directory into the user's ECG or SpO2 folder and adds one record from its config
 * file. Each method returns 1 on success and 0 on a refused or failed step.
 */
package com.fennolor.database;

import android.app.Activity;
import android.content.Context;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.constant.BaseData;
import com.fennolor.tools.AnalyseXML2GLU;
import com.fennolor.tools.AnalyseXML2NIBP;
import com.fennolor.tools.AnalyseXML2SPO_S;
import com.fennolor.tools.AnalyseXML2TEMP;
import com.fennolor.tools.FileHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class UserDataOperation {
	public static int exportData(List<? extends BaseData> datas,int FLAG,Activity activity) {
		String path = MainActivity.userInfo.otherPath;
		// The file name comes from the data type, so each export overwrites or reuses one file per
		// type.
		File file = FileHelper.createFile(path+"/"+BaseData.getTypeString(FLAG)+".xml");
		if(file ==null) return 0;
		String resString =BaseData.fBaseData2XML(datas, FLAG, MainActivity.userInfo.username);
		return FileHelper.writeFileFromString(file, resString);
	}
	
	public static int importDataFromXML(Context context,String path,int FLAG) {
		SQLManager sqlManager = SQLManager.getSQLManger(context);
		String src =FileHelper.readFile2String(path);
		// Upper-case tags are matched exactly; a file with no <USER> element is refused.
		if(src ==null || src.equals("") ) return 0;
		int start = src.indexOf("<USER>");
		int end =src.indexOf("</USER>");
		// For "<USER>abc</USER>", start is 0 and end is 9, giving substring(6, 9) = "abc"; end
		// must be at least start+6 so that range is never reversed.
		if(start <0 || end <start+6) return 0;
		String name =src.substring(start+6, end);
		// Compared exactly, without trimming, so spaces around the name make the import return 0.
		if(!name.equals(MainActivity.getUsername())) return 0;
		if(FLAG ==BaseData.DATATYPE_NIBP) {//NIBP类型
			List<BaseData.NIBP> nibps =AnalyseXML2NIBP.getNIBPList(src);
			if(nibps ==null) return 0;
			for (BaseData.NIBP nibp : nibps) {
				sqlManager.insertNIBPData(nibp,MainActivity.getUsername());
			}
		}else if(FLAG == BaseData.DATATYPE_TEMP) {//TEMP类型
			List<BaseData.TMP> tmp =AnalyseXML2TEMP.getTEMPPList(src);
			if(tmp ==null) return 0;
			for (BaseData.TMP tmp2 : tmp) {
				sqlManager.insertTEMPData(tmp2,MainActivity.getUsername());
			}
		}else if(FLAG == BaseData.DATATYPE_GLU) {//GLU类型
			List<BaseData.GLU> gluList =AnalyseXML2GLU.getGLUPList(src);
			if(gluList ==null) return 0;
			for (BaseData.GLU glu : gluList) {
				sqlManager.insertGLUData(glu,MainActivity.getUsername());
			}
		}else if(FLAG == BaseData.DATATYPE_SPO_S){//SPO
			List<BaseData.SPO2_S> spo2_SList =AnalyseXML2SPO_S.getSPO_SList(src);
			if( spo2_SList ==null ) return 0;
			for (BaseData.SPO2_S spo2_S : spo2_SList) {
					sqlManager.insertSPOData(spo2_S, MainActivity.getUsername());
			}
		}
		// Also returns 1 when FLAG matches no branch or the parsed list is empty, though nothing
		// is inserted.
		return 1;
	}
	
	/**
	 * 导入ECG、SPO波形目录，FLAG 为 5(ECG) 或者 4(SPO)
	 */
	public static int improtFromDir(Context context,String path,int FLAG) {
		SQLManager sqlManager = SQLManager.getSQLManger(context);
		String disDir = "";
		if(FLAG ==BaseData.DATATYPE_ECG) {
			disDir =MainActivity.userInfo.ecgPath;
		}else if(FLAG ==BaseData.DATATYPE_SPO_C) {
			disDir =MainActivity.userInfo.spoPath;
		}
		File srcDir =new File(path);
		File[] confi =srcDir.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if(pathname.getName().contains("config")) {
					return true;
				}
				return false;
			}
		});
		// The directory must hold exactly one file whose name contains "config"; listFiles returns
		// null if path is not a directory.
		if(confi ==null || confi.length !=1) return 0;
		String config =FileHelper.readFile2String(confi[0].getPath());
		// Under 20 characters cannot hold the <USER> element and is rejected, as is one without it.
		if(config == null ||config.length()<20) return 0;
		if(config.indexOf("<USER>") <0 || config.indexOf("</USER>") <config.indexOf("<USER>")+6) return 0;
		String name =config.substring(config.indexOf("<USER>")+6, config.indexOf("</USER>"));
		// Trimmed here, unlike the XML import, so surrounding whitespace is accepted.
		name =name.trim();
		if(!name.equals(MainActivity.getUsername())) return 0;
		File[] files =srcDir.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if(pathname.getName().contains("config")) {
					return false;
				}
				return true;
			}
		});
		if(files ==null ||files.length ==0) return 0;
		// Files land in a folder named after the source directory, under the user's ECG or SpO2
		// path.
		File dirFile =FileHelper.createDir(disDir+"/"+srcDir.getName());
		if(dirFile ==null) return 0;
		for (File file : files) {
			 // The first failed copy returns 0 and no record is inserted, leaving earlier copies
			 // in place.
			 if(FileHelper.copyFile(file.getPath(), dirFile+"/"+file.getName(), true) == 0)
			 	return 0;
		}
		
		if(FLAG == BaseData.DATATYPE_ECG) {
			BaseData.ECG ecg =new BaseData.ECG();
			ecg.path =config.substring(config.indexOf("<path>")+6, config.indexOf("</path>")).trim();
			// Integer.valueOf throws NumberFormatException if the RANK text is not an integer.
			ecg.RANK =Integer.valueOf(config.substring(config.indexOf("<RANK>")+6, config.indexOf("</RANK>")).trim());
			// Colons become underscores, e.g. "12:30:05" becomes "12_30_05".
			ecg.TIME =config.substring(config.indexOf("<TIME>")+6, config.indexOf("</TIME>")).trim().replace(":", "_");
			ecg.from =config.substring(config.indexOf("<from>")+6, config.indexOf("</from>")).trim();
			sqlManager.insertECGRecord(ecg, name);
		}else if(FLAG ==BaseData.DATATYPE_SPO_C) {
			String spopath =config.substring(config.indexOf("<path>")+6, config.indexOf("</path>")).trim();
			sqlManager.insertSPORecord(spopath, name);
		}
		return 1;
	}
	
}
