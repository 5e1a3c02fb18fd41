package com.fennolor.ecg;

import com.fennolor.base.BaseThread;
import com.fennolor.base.Ireader;

import java.util.Vector;

/**
 * Copies every byte read from the Ireader into originalData, which AnalyseData parses. A read
 * that throws ends the thread and reports OnConnectLose.
 */
public class Receive {

    private RecvThread recvThread;
    private Ireader is = null;
    private IECGCallBack callBack = null;
    public static Vector<Byte> originalData = new Vector<Byte>();

    public Receive(Ireader is, IECGCallBack callback) {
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

    //暂停前收到的数据不再解析
    public void Continue() {
        originalData.clear();
        if (recvThread != null)
            recvThread.Continue();
    }

    protected class RecvThread extends BaseThread {
        private byte[] buffer = new byte[256];

        @Override
        public void run() {
            setName("ecg receive thread");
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
                // A stopped thread whose link is closed under it is not a lost connection.
                if (!stop)
                    callBack.OnConnectLose();
                e.printStackTrace();
            }
        }
    }
}
