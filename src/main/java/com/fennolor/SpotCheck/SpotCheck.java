/*
 * Owns one device session. Start builds fresh receive, send and analyse threads, replacing any
 * left from an earlier Start, and Stop tears all three down. The Set and Query methods only check
 * that a send thread exists, then call static senders on SpotSendCMDThread, which write to the
 * Isender given here. Pause and Continue reach only the receive and analyse threads, so the send
 * thread keeps running its periodic loop.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;

public class SpotCheck {
	private Ireader is = null;
	private Isender sender = null;
	private ISpotCheckCallBack callBack = null;
	private Receive recvTh;
	private AnalyseData analyseTh;
	private boolean isBLE;
	private SpotSendCMDThread sendTh;

	public SpotCheck(Ireader ireader, Isender sender, ISpotCheckCallBack callback) {
		this.is = ireader;
		this.sender = sender;
		this.callBack = callback;
	}

	public void Start() {
		// The byte reader is built only when isBLE is false; otherwise no Receive thread feeds
		// originalData.
		if (!isBLE) {
			if (recvTh != null) {
				recvTh.Stop();
				recvTh = null;
			}
			recvTh = new Receive(is, callBack);
			recvTh.Start();
		}
		
		if (sendTh != null) {
			sendTh.Stop();
			sendTh = null;
			}
		sendTh = new SpotSendCMDThread(sender);
		sendTh.setName("sendcmd thread");
		sendTh.start();
		
		if (analyseTh != null) {
			analyseTh.Stop();
			analyseTh = null;
		}
		analyseTh = new AnalyseData(callBack);
		analyseTh.setName("analyse thread");
		analyseTh.start(); 
	}

	public void Stop() {
		if (recvTh != null) {
			recvTh.Stop();
			recvTh = null;
		}
		if (analyseTh != null) {
			analyseTh.Stop();
			analyseTh = null;
		}
		if (sendTh != null) {
			sendTh.Stop();
			sendTh = null;
		}
	}

	public void Pause() {
		if (recvTh != null) {
			recvTh.Pause();
		}
		if (analyseTh != null) {
			analyseTh.Pause();
		}
	}

	public void Continue() {
		// ECG wave data held from before the pause is discarded before the threads resume.
		StatusMsg.cleanECGWAVE();
		if (recvTh != null) {
			recvTh.Continue();
		}
		if (analyseTh != null) {
			analyseTh.Continue();
		}
	}
	
	public void SetNIBPAction(final boolean bFlag) {
		// sendTh only gates the call; the command itself goes out through the static sender held
		// by SpotSendCMDThread.
		if(sendTh != null){
			if(bFlag)
				SpotSendCMDThread.SendStartMeasure();
			else
				SpotSendCMDThread.SendStopMeasure();
		
		}
	}

	public void SetECGAction(final boolean bFlag) {
		if(sendTh != null){
			if (bFlag)
				SpotSendCMDThread.SendStartECG();
			else
				SpotSendCMDThread.SendStopECG();
	
		}
	}
	
	
	public void QueryDeviceVer(){
		if(sendTh != null){
			Thread thread = new Thread(){
				@Override
				public void run() {
					// The flag is reset, then the ID request is sent every 100 ms on a separate
					// thread until other code sets BaseDate.isReadVer to true; if it never becomes
					// true, this thread keeps sending.
					BaseDate.isReadVer=false;
					while(!BaseDate.isReadVer){
						SpotSendCMDThread.SendCMDID();
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			thread.start();
		}
	}
	
	public void QueryNIBPStatus(){
		if(sendTh != null){
			SpotSendCMDThread.QueryBPStatus();
		}
	}
	
	public void QuerySpO2Status(){
		if(sendTh != null){
			SpotSendCMDThread.QuerySPO2Status();
		}
	}
	
	public void QueryGluStatus(){
		if(sendTh != null){
			SpotSendCMDThread.QueryGULStatus();
		}
	}
	
	public void QueryTmpStatus(){
		if(sendTh != null){
			SpotSendCMDThread.QueryTEMPStatus();
		}
	}
	
	public void QueryECGVer(){
		if(sendTh != null){
			SpotSendCMDThread.SendCMDECGVer();
		}
	}
	
	protected void ReissueECGPack(){
		if(sendTh != null){
			SpotSendCMDThread.SendReissueECGPack();
		}
	}
	
	public void SetNIBPMode(int mode){
		if(sendTh != null){
			SpotSendCMDThread.SetNIBPMode(mode);
		}
	}
}
