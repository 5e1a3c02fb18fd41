/*
 * Runs a background thread that copies every byte read from the Ireader into the static
 * originalData vector, which every instance shares. BLUETOOTH_STATE is true while that loop runs
 * and false once it exits for any reason. Start replaces any running thread, and Continue empties
 * the vector before waking the thread.
 */
package com.fennolor.SpotCheck;

import com.fennolor.base.BaseThread;
import com.fennolor.base.Ireader;

import java.util.Vector;

public class Receive {

	private RecvThread recvThread;
	private Ireader is = null;
	private ISpotCheckCallBack callBack = null;
	public static boolean BLUETOOTH_STATE = true;
	public static Vector<Byte> originalData = new Vector<Byte>();

	public Receive(Ireader is, ISpotCheckCallBack callback) {
		this.is = is;
		this.callBack = callback;
	}

	public void Start() {
		if (recvThread != null) {
			recvThread.Stop();
			recvThread = null;
		}
		recvThread = new RecvThread();
		recvThread.start();
	}

	public void Stop() {
		if (recvThread != null) {
			recvThread.Stop();
			recvThread = null;
		}
	}

	public void Pause() {
		if (recvThread != null)
			recvThread.Pause();
	}

	/**
	 * Clearing first means no byte read before the pause survives into the resumed stream.
	 */
	public void Continue() {
		cleanData();
		if (recvThread != null)
			recvThread.Continue();
	}

	public void cleanData() {
		if(originalData != null)
		originalData.clear();
	}

	
	protected class RecvThread extends BaseThread {
		private byte[] buffer = new byte[64];

		@Override
		public void run() {
			super.run();
			setName(getClass().toString());
			BLUETOOTH_STATE = true;
			try {
				synchronized (this) {
					while (!stop && is != null) {
						if (pause)
							this.wait();

						// read returns how many bytes it filled into buffer; a count of zero or
						// below copies nothing, and the loop reads again.
						int ret = is.read(buffer);

						for (int i = 0; i < ret; i++) {
							originalData.add(buffer[i]);
							
						}

					}
				}
			} catch (Exception e) {
				callBack.OnConnectLose();
				e.printStackTrace();
			} finally {
				BLUETOOTH_STATE = false;
			}

		}
	}

}
