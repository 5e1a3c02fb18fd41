package com.fennolor.FingerOximeter;

import com.fennolor.base.BaseThread;
import com.fennolor.base.Ireader;

import java.util.Vector;

/**
 * Copies every byte read from the Ireader into the static originalData vector on a background
 * thread; a failed read reports OnConnectLose. Continue empties the vector before waking it.
 */
public class Receive {

	private RecvThread recvThread;
	private Ireader is;
	private IFingerOximeterCallBack callBack;
	public static Vector<Byte> originalData = new Vector<Byte>();

	public Receive(Ireader is, IFingerOximeterCallBack callback) {
		this.is = is;
		this.callBack = callback;
	}

	public void Start() {
		Stop();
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

	public void Continue() {
		originalData.clear();
		if (recvThread != null)
			recvThread.Continue();
	}

	protected class RecvThread extends BaseThread {
		private byte[] buffer = new byte[64];

		@Override
		public void run() {
			setName(getClass().toString());
			try {
				synchronized (this) {
					while (!stop && is != null) {
						if (pause)
							this.wait();
						int ret = is.read(buffer);
						for (int i = 0; i < ret; i++)
							originalData.add(buffer[i]);
					}
				}
			} catch (Exception e) {
				if (!stop)
					callBack.OnConnectLose();
				e.printStackTrace();
			}
		}
	}
}
