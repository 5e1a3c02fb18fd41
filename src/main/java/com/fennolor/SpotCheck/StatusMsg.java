package com.fennolor.SpotCheck;

import java.util.Arrays;
import java.util.Vector;

/**
 * State of the PC-300 modules shared by the parser, the send thread and the screen.
 */
public class StatusMsg {

	/** ECG module: 1 ready, 2 not connected or not ready */
	public static int ECG_DEVICE_STATUS = 2;
	/** ECG measuring state: 8193 started, 8194 receiving data, 8198 stopped (idle) */
	public static int ECG_MEAUSESTATE = 8198;

	/**
	 * NIBP error frame: bit 7 picks the table, the low 7 bits index it. Each entry is an index
	 * into R.array.bp_err_new; 10 is kept for "no error" and 15 stands for its last entry.
	 */
	public static int[] NIBP_ERROR_0 = errTable(0, 1, 2, 3, 4, 5, 6, 7);
	public static int[] NIBP_ERROR_1 = errTable(8, 9, 11, 12, 13, 14);

	/** numbers of the ECG packets that went missing in the current recording */
	private static Vector<Integer> omitPackage = new Vector<Integer>();

	private static int[] errTable(int... codes) {
		int[] t = new int[128];
		Arrays.fill(t, 15);
		System.arraycopy(codes, 0, t, 0, codes.length);
		return t;
	}

	public static void cleanECGWAVE() {
		omitPackage.clear();
	}

	public static Vector<Integer> getOmitPackage() {
		return omitPackage;
	}
}
