/*
 * Holds one oximetry recording: its index, measure mode and start time, plus one map per second in
 * data.
 */
package com.fennolor.filemanage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 一段血氧文件(.SPO)，每秒一个点，键"spo"、"PR"
 * 
 */
public class SPOFile {

	public int nIndex;
	public int nMeasureMode;
	public String time; // yyyy-MM-dd HH:mm:ss
	public List<HashMap<String, Integer>> data = new ArrayList<HashMap<String, Integer>>();
}
