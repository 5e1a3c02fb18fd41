package com.fennolor.database;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fennolor.base.BaseDate;
import com.fennolor.recvdata.StaticReceive;

import java.util.Random;

/**
 * Demo source that feeds a fixed waveform and fixed readings through the same queues and handler
 * codes as a live device, and can run a simulated pressure measurement.
 */
public class DemoMode extends Thread {
	private boolean shutdown = false;
	public boolean isMeasure = false;

	private int arrayIndex = 0;
	private int HeartBeatFlag = 0;
	private SendCMD send;

	private int[] WaveDemo = { 
			116,119,117,109,99,
			87,74,62,53,48,
			45,45,48,50,51,
			50,48,46,43,41,
			39,37,35,33,32,
			30,29,27,26,25,
			24,23,22,26,34,
			45,60,78,94,107 };

	private boolean stop = false;

	private Handler mHandler;

	public DemoMode(Handler _handler) {
		mHandler = _handler;
	}

	public void run() {
		try {
			int cnt =0;
			while (!shutdown) {
				sleep(20);	
				int testdata = WaveDemo[arrayIndex];
			
				// Only the peak samples (116, 119, 117) exceed 110, so each pass of the table
				// yields one short run of heartbeat-flagged points.
				if(testdata>110) {
					HeartBeatFlag = 1;
				}else {
					HeartBeatFlag = 0;
				}
				StaticReceive.DRAWDATA.add(new BaseDate.Wave(testdata,HeartBeatFlag));
				StaticReceive.SPOWAVE.add(new BaseDate.Wave(testdata,HeartBeatFlag));
				arrayIndex = (arrayIndex + 1) % WaveDemo.length;
				cnt++;
				// At one sample per 20 ms, 50 samples is about one second between simulated
				// readings.
				if(cnt>=(20*2.5)) {
					cnt =0;
					Message msg = new Message();
					Bundle b=new Bundle();  
					msg.what=StaticReceive.MSG_DATA_SPO2_PARA;  
					msg.arg1 = 2;
					b.putInt("nSpO2", 98);
					b.putInt("nPR", 72);
					b.putInt("BATTERY", 3);
					b.putBoolean("nStatus",true);
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after the loop ends, whether by shutDown or by an exception, so no demo wave is
		// left queued for drawing.
		StaticReceive.DRAWDATA.clear();
	}

	/**
	 * Clears mHandler last; a SendCMD still running posts through the handler it took when it was
	 * built.
	 */
	public void shutDown() {
		shutdown = true;
		stop = true;
		send = null;
		handler.removeMessages(1);
		mHandler.removeMessages(StaticReceive.MSG_DATA_NIBP_REALTIME);
		mHandler = null;
	}

	public void StartMeasure(){
		isMeasure = true;
		stop = false;
		// A Thread can be started only once, so a call while send is still set starts nothing;
		// send is reset to null only by StopMeasure, shutDown or message 1 after a run ends.
		if(send == null) {
			send = new SendCMD();
			send.start();
		}
	}
	
	public void StopMeasure(){
		isMeasure = false;
		stop = true;
		send = null;
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){
				send = null;
			}
		}
	};

	/**
	 * 发送指令
	 * 
	 */
	private class SendCMD extends Thread {
		private final Handler mHandler = DemoMode.this.mHandler;

		private int syst = 115;
		private int dia = 80;
		private int rank = 2;
		private int pr = 75;
		private boolean isdown = false;

		@Override
		public void run() {

			super.run();
			mHandler.obtainMessage(StaticReceive.MSG_DATA_NIBP_STATUS_CH,1,0).sendToTarget();
			if(isMeasure) {
			int data = 0;
			while (!stop) {
				// The peak is redrawn on every pass, so the rise stops at the first step where
				// data reaches a fresh value in 160..240.
				if (data >= getint(160, 240, 1000))
					isdown = true;
				if (!isdown)
					data = data + getint(1, 15, 100);
				else {
					data = data - getint(1, 15, 100);
					// Falling below 30 ends the run normally, with stop still false, so a result
					// is posted below.
					if (data < 30) {
						break;
					}
				}
				mHandler.obtainMessage(StaticReceive.MSG_DATA_NIBP_REALTIME,0,data).sendToTarget();
				try {
					sleep(1000 / 2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isMeasure = false;
			// stop is true only when StopMeasure or shutDown cut the run short; that case reports
			// code 522 with arg1 2 in place of a result.
			if(!stop) {
				Message msg = new Message();
				Bundle b=new Bundle();  
				msg.what=StaticReceive.MSG_DATA_NIBP_END;  
				msg.arg1 = 1;
				msg.setData(b);
				msg.arg1 = 0;
				pr = getint(60, 110, 100);
				syst = getint(110, 200, 1000);
				// Diastolic is 30 to 40 below systolic, e.g. 150 gives 110..120.
				dia = syst - getint(30, 40, 100);
				rank = (new Random()).nextInt(6);
				b.putInt("nSYS", syst);
				b.putInt("nDIA", dia);
				b.putInt("nGrade", rank);
				b.putInt("nPulse", pr);
				b.putInt("nBPErr", 10);
				mHandler.sendMessage(msg);
			}else {
				mHandler.obtainMessage(StaticReceive.MSG_DATA_NIBP_STATUS_CH,2,0).sendToTarget();
			}}
			// Tells the owning thread to drop this instance, so the next StartMeasure builds a new
			// thread.
			handler.sendEmptyMessage(1);
		}

	}

	/**
	 * 获取一个区间的数值
	 */
	private int getint(int min, int max, int bound) {
		// Retries until the value falls in min..max, so bound must exceed max and min must be at
		// or below bound - 1, or the loop never ends; e.g. 160..240 with bound 1000 succeeds about
		// 8% of the time.
		int ret;
		do {
			ret = (int) (Math.random() * bound);
		} while (ret < min || ret > max);
		return ret;
	}
}
