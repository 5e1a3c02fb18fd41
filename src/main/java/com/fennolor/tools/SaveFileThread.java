/*
 * Background thread that buffers ECG and SpO2 samples pushed in by other threads and writes them
 * as files, with database records, under the current user's paths. Producers call addECGData,
 * addSPOData and addPara, then raise save_ECG or save_SPO. The run loop polls those flags every
 * 500 ms and writes only when FileHelper.isCanSave allows it. Continuous recordings are split into
 * indexed chunks that share one path and one database record, until the index wraps or a clean
 * starts a new one. Single readings go directly to the database through the saveSPO, saveNIBP,
 * saveTEP and saveGLU helpers.
 */
package com.fennolor.tools;

import android.content.Context;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.base.BaseThread;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.filemanage.ECGFile;
import com.fennolor.filemanage.FileOperation;
import com.fennolor.filemanage.SPOFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/*
 * Thread control data packet,and write into SD card
 */

@SuppressWarnings("unused")
public class SaveFileThread extends BaseThread {
	/**
	 * Chunk counter for ECG wave files; getECGFile wraps it so chunks are numbered 1 to 120.
	 */
	public int fileIndex_ECG = 0;// index
	public int fileIndex_SPO = 1;// index
	/**
	 * Path of the current recording; while it is non-null, later chunks are appended under it and
	 * no new database record is made.
	 */
	public String prePath_ECG = null;
	public String prePath_SPO = null;
	/**
	 * addSPOData requests a save once this many samples are buffered.
	 */
	private int spoDataMax = 3600;
	/**
	 * Set by cleanSPO so that the next SpO2 write restarts the index and path afterwards.
	 */
	private boolean isCleanSPO = false;

	/**
	 * Chosen before save_ECG: DATATYPE_ECGFILE means the buffer holds a whole encoded file,
	 * DATATYPE_ECGWAVE means raw wave samples.
	 */
	public int dataType = 0;
	public final int DATATYPE_NORMAL = 0;
	public final int DATATYPE_ECGFILE = 1;
	public final int DATATYPE_ECGWAVE = 2;

	private boolean saveFlag_ECG = false;
	private boolean saveFlag_SPO = false;

	private boolean isECGEnd = false;

	private List<HashMap<String, Integer>> srcData_ECG = new ArrayList<HashMap<String, Integer>>();
	private List<HashMap<String, Integer>> srcData_SPO = new ArrayList<HashMap<String, Integer>>();

	private HashMap<String, String> paraData = new HashMap<String, String>();

	private SQLManager sqlMangManager;

	public SaveFileThread(Context mContext) {
		this.setName("saveFileThread");
		sqlMangManager = SQLManager.getSQLManger(mContext);
	}

	@Override
	public void run() {
		// Each flag stays set until its save succeeds, so a save skipped for a missing user or
		// unavailable storage is retried on later passes.
		while (!stop) {
			if (saveFlag_SPO && FileHelper.isCanSave()) {
				saveSPOData();
			}
			if (saveFlag_ECG && FileHelper.isCanSave()) {
				saveECGData();
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// After stop, the ECG buffer is dropped, while more than 60 buffered SpO2 samples are
		// still written once.
		cleanECG();
		cleanSPO(true);
	}

	/*
	 * ECG
	 */
	private void saveECGData() {

		if (MainActivity.getUsername() != null) {
			String path = MainActivity.userInfo.ecgPath
					+ "/";
			if (dataType == DATATYPE_ECGFILE) {

				// A whole file is always a new recording, so chunk state is reset before the bytes
				// under the "ecgFile" key are parsed.
				fileIndex_ECG = 1;
				prePath_ECG = null;
				Vector<Integer> d = new Vector<Integer>();
				synchronized (srcData_ECG) {
					for (int i = 0; i < srcData_ECG.size(); i++) {
						d.add(srcData_ECG.get(i).get("ecgFile"));
					}
				}
				try {
					ECGFile ecgFile = FileOperation.AnalyseSCPFile(d);
					path += ecgFile.time.replace(":", "_");
					BaseData.ECG t = new BaseData.ECG();
					t.from = "Android";
					t.path = path;
					t.RANK = ecgFile.nAnalysis;
					t.TIME = ecgFile.time;
					sqlMangManager.insertECGRecord(t, MainActivity.getUsername());
					FileOperation.PackECGFile(ecgFile, path);// file
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The buffer is cleared in finally, so a file that fails to parse is discarded
					// rather than retried.
					synchronized (srcData_ECG) {
						srcData_ECG.clear();
					}
				}
			} else if (dataType == DATATYPE_ECGWAVE) {

				// Each wave save consumes exactly one 4500-sample chunk.
				ECGFile ecgFile = getECGFile();
				if (prePath_ECG == null) {
					path += ecgFile.time.replace(":", "_");
					prePath_ECG = path;
					BaseData.ECG t = new BaseData.ECG();
					t.from = "Android";
					t.path = path;
					t.RANK = ecgFile.nAnalysis;
					t.TIME = ecgFile.time;
					sqlMangManager.insertECGRecord(t, MainActivity.getUsername());
				} else {
					path = prePath_ECG;
				}
				try {
					FileOperation.PackECGFile(ecgFile, path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// When save_ECG(true) marked the end, all ECG state is reset so the next recording
			// gets a new path.
			if (isECGEnd) {
				cleanECG();
			}

			saveFlag_ECG = false;
			// The type resets to normal, so each save needs dataType set again.
			dataType = DATATYPE_NORMAL;
		}
	}

	private void saveSPOData() {
		if (MainActivity.getUsername() != null) {
			String path = MainActivity.userInfo.spoPath
					+ "/";
			// With an empty buffer saveFlag_SPO stays set and the check repeats every pass.
			if (srcData_SPO.size() > 0) {
				SPOFile spoFile = getSPOFile();
				if (prePath_SPO == null) {
					path += spoFile.time.replace(":", "_");
					prePath_SPO = path;
					sqlMangManager.insertSPORecord(path, MainActivity.getUsername());
				} else {
					path = prePath_SPO;
				}
				FileOperation.PackSPOFile(spoFile, path);
				// After a clean, this write finishes the old recording, and the index and path
				// reset so the next write makes a new record.
				if (isCleanSPO) {
					fileIndex_SPO = 1;
					prePath_SPO = null;
					isCleanSPO = false;
				}

				saveFlag_SPO = false;
			}
		}
	}

	/*
	 * Stop File Thread
	 */
	@Override
	public void Pause() {
		super.Pause();
	}

	/*
	 * Start File Thread
	 */
	@Override
	public synchronized void Continue() {
		super.Continue();
	}

	/*
	 * add ecg data to ecgSrcData
	 */
	public void addECGData(HashMap<String, Integer> data) {
		synchronized (srcData_ECG) {
			if (srcData_ECG != null) {
				srcData_ECG.add(data);
			}
		}
	}
	
	public void addECGData(List<HashMap<String, Integer>> data) {
			synchronized (srcData_ECG) {
				if (srcData_ECG != null) {
					srcData_ECG.addAll(data);
				}
			}
		}

	public void addSPOData(HashMap<String, Integer> data) {
		synchronized (srcData_SPO) {
			if (srcData_SPO != null) {
				srcData_SPO.add(data);
				// Called under the list lock; it only raises the flag, and the write happens on
				// the thread loop.
				if (srcData_SPO.size() >= spoDataMax) {
					save_SPO();
				}
			}
		}
	}
	/**
	 * The helpers below write single readings straight to the database and ignore null data or
	 * user names.
	 */
	public void saveSPO(BaseData.SPO2_S data, String userName){
		 if(sqlMangManager != null && data != null && userName != null)
			sqlMangManager.insertSPOData(data, userName);
	 }

	public void saveNIBP(BaseData.NIBP data, String userName){
		 if(sqlMangManager != null && data != null && userName != null)
			sqlMangManager.insertNIBPData(data, userName);
	 }

	public void saveTEP(BaseData.TMP data, String userName){
		if(sqlMangManager != null && data != null && userName != null)
			sqlMangManager.insertTEMPData(data, userName);
	}

	public void saveGLU(BaseData.GLU data, String userName){
		if(sqlMangManager != null && data != null && userName != null)
			sqlMangManager.insertGLUData(data, userName);
	}

	/*
	 * get ecgSrcData size
	 */
	public int getECGSrcDataSize() {
		return srcData_ECG != null ? srcData_ECG.size() : 0;
	}

	/*
	 * get spoSrcData size
	 */
	public int getSPOSrcDataSize() {
		return srcData_SPO != null ? srcData_SPO.size() : 0;
	}

	/*
	 * get ECGFile
	 */
	private ECGFile getECGFile() {
		ECGFile ecgFile = new ECGFile();
		String strAnalysis, strAverageHR, strGain, strMeasureMode, strSmoothingMode, strUnitType, strTime;
		synchronized (srcData_ECG) {
			// Wrap example: after a chunk numbered 120, the next call resets the index to 0 and
			// clears the path, so that chunk becomes index 1 of a new recording.
			if (fileIndex_ECG > 119) {
				fileIndex_ECG = 0;
				prePath_ECG = null;
			}
			fileIndex_ECG++;
			strAnalysis = paraData.get("nAnalysis");
			// Each parameter is taken only when it is present and not "", "null"; otherwise the
			// ECGFile default is kept, and the time falls back to now.
			if (strAnalysis != null && !strAnalysis.equals("") && !strAnalysis.equals("null")) {
				ecgFile.nAnalysis = Integer.valueOf(strAnalysis);
			}
			ecgFile.nIndex = fileIndex_ECG;
			strAverageHR = paraData.get("nAverageHR");
			if (strAverageHR != null && !strAverageHR.equals("") && !strAverageHR.equals("null")) {
				ecgFile.nAverageHR = Integer.valueOf(strAverageHR);
			}
			strGain = paraData.get("nGain");
			if (strGain != null && !strGain.equals("") && !strGain.equals("null")) {
				ecgFile.nGain = Integer.valueOf(strGain);
			}
			strMeasureMode = paraData.get("nMeasureMode");
			if (strMeasureMode != null && !strMeasureMode.equals("") && !strMeasureMode.equals("null")) {
				ecgFile.nMeasureMode = Integer
						.valueOf(strMeasureMode);
			}
			strSmoothingMode = paraData.get("nSmoothingMode");
			if (strSmoothingMode != null && !strSmoothingMode.equals("") && !strSmoothingMode.equals("null")) {
				ecgFile.nSmoothingMode = Integer
						.valueOf(strSmoothingMode);
			}
			strUnitType = paraData.get("unitType");
			if (strUnitType != null && !strUnitType.equals("") && !strUnitType.equals("null")) {
				ecgFile.unitType = Integer.valueOf(strUnitType);
			}
			strTime = paraData.get("time");
			if (strTime != null && !strTime.equals("") && !strTime.equals("null")) {
				ecgFile.time = strTime;
			} else {
				ecgFile.time = BaseData.getTime();
			}
			
			// A short buffer is padded with the value 2048 to 4500 samples; for example, 4000 real
			// samples get 500 pad entries.
			while (srcData_ECG.size() < 4500) {
				HashMap<String, Integer> d = new HashMap<String, Integer>();
				d.put("ecgwave", 2048);
				srcData_ECG.add(d);
			}

			// Removes the first 4500 entries, so samples beyond that stay buffered for the next
			// chunk.
			for (int i = 0; i < 4500; i++) {
				ecgFile.ecgData.add(srcData_ECG.remove(0).get("ecgwave"));
			}

			return ecgFile;
		}
	}

	public List<HashMap<String, Integer>> getECGSrcData() {
		return srcData_ECG;
	}

	public List<HashMap<String, Integer>> getSPOSrcData() {
		return srcData_SPO;
	}

	/*
	 * get SPOFile
	 */
	private SPOFile getSPOFile() {
		SPOFile spoFile = new SPOFile();

		// SpO2 chunks are numbered 1 to 9, and a new recording starts after chunk 9.
		if (fileIndex_SPO > 8){
			fileIndex_SPO = 0;
			prePath_SPO = null;
		}
		fileIndex_SPO++;
		spoFile.nIndex = fileIndex_SPO;
		spoFile.nMeasureMode = 0;
		// The start time is set back from now by the buffer size, so each sample counts as one
		// time unit.
		String timeStr = BaseData.minusTime(BaseData.getTime(),
				srcData_SPO.size());
		if(timeStr != null)
			spoFile.time = timeStr;
		spoFile.data.addAll(srcData_SPO);
		srcData_SPO.clear();

		return spoFile;
	}


	/*
	 * clean ecg list
	 */
	public void cleanECG() {
		fileIndex_ECG = 0;
		prePath_ECG = null;
		isECGEnd = false;
		srcData_ECG.clear();
		paraData.clear();
	}

	/*
	 * clean spo list
	 */
	public void cleanSPO(boolean isSaveData) {
		// Leftovers are written only when more than 60 samples are buffered; smaller tails are
		// discarded.
		if (isSaveData && getSPOSrcDataSize() > 60) {
			saveSPOData();
		}
		fileIndex_SPO = 0;
		prePath_SPO = null;
		isCleanSPO = true;
		srcData_SPO.clear();
	}

	public void addPara(String key, String value) {
		if (value != null && !value.equals("") && key != null && !key.equals("")) {
			// The value is stored only when it differs; null or empty keys and values are ignored,
			// so a parameter cannot be cleared this way.
			if (!paraData.containsKey(key) || !paraData.get(key).equals(value)) {
				paraData.put(key, value);
			}
		}
	}

	/**
	 * The isEnd flag makes the next ECG write finish the recording and reset its state.
	 */
	public void save_ECG(boolean isEnd) {
		saveFlag_ECG = true;
		isECGEnd = isEnd;
	}

	public void save_SPO() {
		saveFlag_SPO = true;
	}
}
