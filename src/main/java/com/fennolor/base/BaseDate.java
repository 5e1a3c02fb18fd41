package com.fennolor.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Data shared by the device parsers.
 */
public class BaseDate {

	/** set by a parser once the device has answered the version query */
	public static volatile boolean isReadVer = false;

	/** one wave sample; flag 1 marks a pulse or heartbeat */
	public static class Wave {
		public int data;
		public int flag;

		public Wave() {
		}

		public Wave(int data, int flag) {
			this.data = data;
			this.flag = flag;
		}
	}

	/** one ECG frame of samples */
	public static class ECGData {
		public int frameNum;
		public List<Wave> data = new ArrayList<Wave>();
	}
}
