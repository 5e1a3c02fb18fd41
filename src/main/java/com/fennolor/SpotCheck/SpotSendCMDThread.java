/*
 * Builds command frames and sends them to the device over an Isender. Every frame starts with 0xAA
 * 0x55, then a command byte, then a byte counting the bytes after it, so the 6-byte frames carry
 * 0x02 and the 12-byte date frame carries 0x08. SendCommand fills the final byte with a
 * table-driven CRC over everything before it. The sender and the frames are static, so the send
 * methods work without an instance, from construction until run ends; meanwhile run sends two
 * battery frames every second in one ECG state.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseThread;
import com.fennolor.base.Isender;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * 发送命令的线程
 */
public class SpotSendCMDThread extends BaseThread { 

	public SpotSendCMDThread(Isender os) {
		// Because the field is static, each new instance replaces the sender that every static
		// send method writes to.
		synchronized (SpotSendCMDThread.class) {
			SpotSendCMDThread.sender = os;
			owner = this;
		}
	}

	private static Isender sender = null; 
	/** the newest instance; only its run clears the sender */
	private static SpotSendCMDThread owner = null;

	// The last byte of each command is overwritten with its CRC before sending
	static byte[] bIDCMD = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0xFF, (byte) 0x02, (byte) 0x01, (byte) 0x00 }; 
	/**
	 * SetNIBPMode, setDateAndTime and SendReissueECGPack write their payloads into these shared
	 * arrays in place, so a frame keeps the last values written to it.
	 */
	static byte[] bStartMeasure = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0x40, (byte) 0x02, (byte) 0x01, (byte) 0x00 };
	static byte[] bStopMeasure = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0x40, (byte) 0x02, (byte) 0x02, (byte) 0x00 };
	static byte[] bStartECG = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0x30, (byte) 0x02, (byte) 0x01, (byte) 0xC6 };
	static byte[] bStopECG = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0x30, (byte) 0x02, (byte) 0x02, (byte) 0x24 };
	static byte[] bVerECG = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0x31, (byte) 0x02, (byte) 0x01, (byte) 0x6D };
	static byte[] bStatusECG = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0x31, (byte) 0x02, (byte) 0x02, (byte) 0x8F };
	static byte[] bDateTime = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0xff, (byte) 0x08, (byte) 0x03, (byte) 0x00,(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	static byte[] bCalibration = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0x40, (byte) 0x02, (byte) 0x04, (byte) 0x00 };
	private static byte[] bQueryBPStatue= new byte[] { (byte) 0xAA, (byte) 0x55,(byte) 0x41, (byte) 0x02, (byte) 0x01, (byte) 0x00 };
	private static byte[] bQuerySPO2Statue = new byte[] { (byte) 0xAA, (byte) 0x55,(byte) 0x54, (byte) 0x02, (byte) 0x01, (byte) 0x00 };
	private static byte[] bQueryGULStatue = new byte[] { (byte) 0xAA, (byte) 0x55,(byte) 0xE1, (byte) 0x02, (byte) 0x01, (byte) 0x00 };
	private static byte[] bQueryTEMPStatue = new byte[] { (byte) 0xAA, (byte) 0x55,(byte) 0x71, (byte) 0x02, (byte) 0x01, (byte) 0x00 };
	private static byte[] bSetNIBPMode = new byte[] { (byte) 0xAA, (byte) 0x55,(byte) 0x40, (byte) 0x03,(byte) 0x03 , (byte) 0x00, (byte) 0x00 };
	/**
	 * The 53 bytes hold the header, command 0x33, length 0x31 (49 following bytes), a group index
	 * at 5, a count at 6, up to 45 package numbers at 7 to 51, and the CRC at 52.
	 */
	static byte[] reissueECGData = new byte[53];
	static {
		reissueECGData[0] = (byte) 0xAA;
		reissueECGData[1] = (byte) 0x55;
		reissueECGData[2] = (byte) 0x33;
		reissueECGData[3] = (byte) 0x31;
		reissueECGData[4] = (byte) 0x02;
	}
	byte[] bBatteryCMDFF = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0xff,(byte) 0x02, (byte) 0x02, (byte) 0x00 };
	byte[] bBatteryCMD51 = new byte[] { (byte) 0xAA, (byte) 0x55, (byte) 0x51,(byte) 0x02, (byte) 0x01, (byte) 0x00 };

	
	public void run() {
		super.run();

		try {
			// The one-second sleep means a stop request is noticed within about a second.
			while (!stop && sender != null) {

				// Battery frames go out only while ECG_MEAUSESTATE is 8198; in any other state
				// each pass only sleeps.
				if (StatusMsg.ECG_MEAUSESTATE == 8198) {
					SendCommand(bBatteryCMDFF);
					SendCommand(bBatteryCMD51);
				}
				
				sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Clearing the static sender turns every later static send into a no-op until a new
			// instance is constructed; a thread already replaced leaves the newer sender alone.
			synchronized (SpotSendCMDThread.class) {
				if (owner == this)
					sender = null;
			}
		}
	}
	public static void SendCMDID() {
		try {
			SendCommand(bIDCMD);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	protected static void SendCMDECGVer() {
		try {
			SendCommand(bVerECG);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void SendStartMeasure(){
		try{
			SendCommand(bStartMeasure);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	public static void SendStopMeasure() {
		try {
			SendCommand(bStopMeasure);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动SpotCheck心电测的命令
	 */
	public static void SendStartECG() {
		System.out.println("SendStartECG");
		try {
			SendCommand(bStartECG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止SpotCheck心电测的命令
	 */
	public static void SendStopECG() {
		System.out.println("SendStopECG");
		try {
			SendCommand(bStopECG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void SendStatusECG() {
		try {
			SendCommand(bStatusECG);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * SpotCheck Calibration
	 */
	public static void SendStartCalibration() {

		try {
			SendCommand(bCalibration);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送时间命令
	 */
	public static void SendDateAndTime() {
		try {
			// The time fields must be written before SendCommand computes the CRC that covers
			// them.
			setDateAndTime();
			SendCommand(bDateTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * query nibp pack
	 */
	public static void QueryBPStatus(){
		try{
			SendCommand(bQueryBPStatue);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * query spo2 pack
	 */
	public static void QuerySPO2Status(){
		try{
			SendCommand(bQuerySPO2Statue);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * query glu pack
	 */
	public static void QueryGULStatus(){
		try{
			SendCommand(bQueryGULStatue);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * query temperature pack
	 */
	public static void QueryTEMPStatus(){
		try{
			SendCommand(bQueryTEMPStatue);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void SetNIBPMode(int mode){
		// The cast keeps only the low 8 bits of mode, so both 2 and 258 become 0x02 at index 5;
		// index 6 is then replaced by the CRC.
		bSetNIBPMode[5]=(byte)mode;
		try {
			SendCommand(bSetNIBPMode);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The fields are cut back out of a formatted string. The year is stored minus 2000, so any
	 * year from 2000 to 2255 fits in one unsigned byte, and index 11 is left for the CRC.
	 */
	private static void setDateAndTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date curDate =new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		String[] d = str.split(" ");
		int year = Integer.valueOf(d[0].split("/")[0]) - 2000;
		int month = Integer.valueOf(d[0].split("/")[1]) + 0;
		int day = Integer.valueOf(d[0].split("/")[2]) + 0;
		int hour = Integer.valueOf(d[1].split(":")[0]) + 0;
		int min = Integer.valueOf(d[1].split(":")[1]) + 0;
		int sec = Integer.valueOf(d[1].split(":")[2]) + 0;
		bDateTime[5] = (byte) year;
		bDateTime[6] = (byte) month;
		bDateTime[7] = (byte) day;

		bDateTime[8] = (byte) hour;
		bDateTime[9] = (byte) min;
		bDateTime[10] = (byte) sec;
	}
	
	// Sends the omitted package numbers in groups of 45 per command
	public static void SendReissueECGPack(){
		Vector<Integer> ret=StatusMsg.getOmitPackage();
		int size=ret.size();
		try{
			if(ret!=null&&size>0){
				int i = 0;
				int k = 0;
				int j = 0;
				// For example, with 50 numbers, i from 0 to 44 fills slots 7 to 51 and j reaches
				// 45. At i = 45 the test sees 45 - 0 >= 45, so it sends group 0 with count 45,
				// sets k to 1 and j to 0, and numbers 45 to 49 then land in slots 7 to 11.
				while(i<size){
					reissueECGData[5] = (byte)k;
					if (i - k * 45 >= 45) {
						reissueECGData[6] = (byte)j;
						SendCommand(reissueECGData);
						k++;
						j = 0;
					}
					// Each package number is cut to its low byte, so values above 255 wrap.
					reissueECGData[(i + 7) - k * 45] = ret.get(i).byteValue();
					i++;
					j++;
				}
				// The last group, here group 1 with count 5, is sent after the loop. When size is
				// an exact multiple of 45 the final full group is also sent here, because the send
				// inside the loop only runs when another number follows.
				if (j > 0) {
					reissueECGData[5] = (byte)k;
					reissueECGData[6] = (byte)j;
					SendCommand(reissueECGData);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * This 256-entry lookup table is indexed by the running CRC XOR the next frame byte.
	 */
	static byte[] crc_table = new byte[]{ 
			   0x00, 0x5E, (byte) 0xBC, (byte) 0xE2, 0x61, 0x3F, (byte) 0xDD, (byte) 0x83, (byte) 0xC2, (byte) 0x9C, 0x7E, 0x20, (byte) 0xA3, (byte) 0xFD, 0x1F, 0x41, 
			   (byte) 0x9D, (byte) 0xC3, 0x21, 0x7F, (byte) 0xFC, (byte) 0xA2, 0x40, 0x1E, 0x5F, 0x01, (byte) 0xE3, (byte) 0xBD, 0x3E, 0x60, (byte) 0x82, (byte) 0xDC, 
			   0x23, 0x7D, (byte) 0x9F, (byte) 0xC1, 0x42, 0x1C, (byte) 0xFE, (byte) 0xA0, (byte) 0xE1, (byte) 0xBF, 0x5D, 0x03, (byte) 0x80, (byte) 0xDE, 0x3C, 0x62, 
			   (byte) 0xBE, (byte) 0xE0, 0x02, 0x5C, (byte) 0xDF, (byte) 0x81, 0x63, 0x3D, 0x7C, 0x22, (byte) 0xC0, (byte) 0x9E, 0x1D, 0x43, (byte) 0xA1, (byte) 0xFF, 
			   0x46, 0x18, (byte) 0xFA, (byte) 0xA4, 0x27, 0x79, (byte) 0x9B, (byte) 0xC5, (byte) 0x84, (byte) 0xDA, 0x38, 0x66, (byte) 0xE5, (byte) 0xBB, 0x59, 0x07, 
			   (byte) 0xDB, (byte) 0x85, 0x67, 0x39, (byte) 0xBA, (byte) 0xE4, 0x06, 0x58, 0x19, 0x47, (byte) 0xA5, (byte) 0xFB, 0x78, 0x26, (byte) 0xC4, (byte) 0x9A, 
			   0x65, 0x3B, (byte) 0xD9, (byte) 0x87, 0x04, 0x5A, (byte) 0xB8, (byte) 0xE6, (byte) 0xA7, (byte) 0xF9, 0x1B, 0x45, (byte) 0xC6, (byte) 0x98, 0x7A, 0x24, 
			   (byte) 0xF8, (byte) 0xA6, 0x44, 0x1A, (byte) 0x99, (byte) 0xC7, 0x25, 0x7B, 0x3A, 0x64, (byte) 0x86, (byte) 0xD8, 0x5B, 0x05, (byte) 0xE7, (byte) 0xB9, 
			   (byte) 0x8C, (byte) 0xD2, 0x30, 0x6E, (byte) 0xED, (byte) 0xB3, 0x51, 0x0F, 0x4E, 0x10, (byte) 0xF2, (byte) 0xAC, 0x2F, 0x71, (byte) 0x93, (byte) 0xCD, 
			   0x11, 0x4F, (byte) 0xAD, (byte) 0xF3, 0x70, 0x2E, (byte) 0xCC, (byte) 0x92, (byte) 0xD3, (byte) 0x8D, 0x6F, 0x31, (byte) 0xB2, (byte) 0xEC, 0x0E, 0x50, 
			   (byte) 0xAF, (byte) 0xF1, 0x13, 0x4D, (byte) 0xCE, (byte) 0x90, 0x72, 0x2C, 0x6D, 0x33, (byte) 0xD1, (byte) 0x8F, 0x0C, 0x52, (byte) 0xB0, (byte) 0xEE, 
			   0x32, 0x6C, (byte) 0x8E, (byte) 0xD0, 0x53, 0x0D, (byte) 0xEF, (byte) 0xB1, (byte) 0xF0, (byte) 0xAE, 0x4C, 0x12, (byte) 0x91, (byte) 0xCF, 0x2D, 0x73, 
			   (byte) 0xCA, (byte) 0x94, 0x76, 0x28, (byte) 0xAB, (byte) 0xF5, 0x17, 0x49, 0x08, 0x56, (byte) 0xB4, (byte) 0xEA, 0x69, 0x37, (byte) 0xD5, (byte) 0x8B, 
			   0x57, 0x09, (byte) 0xEB, (byte) 0xB5, 0x36, 0x68, (byte) 0x8A, (byte) 0xD4, (byte) 0x95, (byte) 0xCB, 0x29, 0x77, (byte) 0xF4, (byte) 0xAA, 0x48, 0x16, 
			   (byte) 0xE9, (byte) 0xB7, 0x55, 0x0B, (byte) 0x88, (byte) 0xD6, 0x34, 0x6A, 0x2B, 0x75, (byte) 0x97, (byte) 0xC9, 0x4A, 0x14, (byte) 0xF6, (byte) 0xA8, 
			   0x74, 0x2A, (byte) 0xC8, (byte) 0x96, 0x15, 0x4B, (byte) 0xA9, (byte) 0xF7, (byte) 0xB6, (byte) 0xE8, 0x0A, 0x54, (byte) 0xD7, (byte) 0x89, 0x6B, 0x35 };  
	/**
	 * length is the frame length: bytes 0 to length-2 are folded in, starting from 0, and the result
	 * goes into index length-1. For a 6-byte frame, bytes 0 to 4 are covered and byte 5 receives the
	 * CRC.
	 */
	public static void getCRC(byte[] srcCRC, int length) { 
		int i = 0;
		byte New_CRC;
		byte Old_CRC = 0;
		 
		for(i=0;i<(length-1);i++){
			// Masking with 0x00FF turns the sign-extended XOR back into an index from 0 to 255.
			New_CRC=crc_table[(((srcCRC[i])^Old_CRC)&0x00FF)];
			Old_CRC=New_CRC;
		}
		srcCRC[i]=Old_CRC;  
	}

	/**
	 * The CRC is written into the caller's array itself before sending; with no sender, the frame
	 * is left untouched and nothing is sent.
	 */
	private static void SendCommand(byte[] cmd) throws IOException {
		if (sender != null) {
			getCRC(cmd, cmd.length);  
			sender.send(cmd);
		} 
	}
}
