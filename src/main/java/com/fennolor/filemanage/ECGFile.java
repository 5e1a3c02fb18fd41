/*
 * Holds one page of an ECG file: its header values and a list of samples, plus SCP section
 * pointers kept in one static list.
 */
package com.fennolor.filemanage;

import java.util.ArrayList;
import java.util.List;

/**
 * 一页心电文件(.ECG)：文件头和4500个采样点
 * 
 */
public class ECGFile {

	public String time; // yyyy-MM-dd HH:mm:ss
	public int nIndex;
	public int nGain; // 0为x1/2
	public int nAverageHR;
	public int nAnalysis;
	public int nMeasureMode;
	public int nSmoothingMode;
	public int unitType; // 4为8位数据
	public List<Integer> ecgData = new ArrayList<Integer>();

	/**
	 * SCP文件的段指针
	 */
	public static class sectionInfo {
		public int sectionID;
		public int sectionLength;
		public int sectionIndex;
	}

	/**
	 * Static, so all ECGFile objects share this one list instead of each page holding its own.
	 */
	public static List<sectionInfo> sectionInfoList = new ArrayList<sectionInfo>();
}
