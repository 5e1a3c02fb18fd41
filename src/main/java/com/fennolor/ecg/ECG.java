/*
 * Runs a measurement session with three workers, each given the same callback: a receiver reading
 * from the Ireader, a command-sender thread writing through the Isender, and an analysis thread.
 * Start replaces any workers from an earlier run and sends one status inquiry right after the new
 * sender starts. Stop ends all three workers, while Pause and Continue act only on the receiver
 * and the analysis thread. QueryDeviceVer resends the inquiry until a shared flag is set by other
 * code.
 */
package com.fennolor.ecg;

import com.fennolor.base.BaseDate;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;

public class ECG {

    private PC80BSendCMDThread sendTh;//请求数据指令发送线程
    private AnalyseData analyseTh;//心电解析线程
    private Receive recvTh;//接收线程

    private Ireader is;//数据接收接口
    private Isender sender;//数据发送接口
    private IECGCallBack callBack;//ECG回调接口

    //构造
    public ECG(Ireader ir, Isender s, IECGCallBack cb) {
        is = ir;
        sender = s;
        callBack = cb;
    }

    //开始ECG
    public void Start() {
        // The old receiver is stopped but not joined before a new one is built on the same reader.
        if (recvTh != null) {
            recvTh.Stop();
            recvTh = null;
        }
        recvTh = new Receive(is, callBack);
        recvTh.Start();

        if (sendTh != null) {
            // Ended before the new one is made: its run() clears the shared sender on exit.
            sendTh.Stop();
            sendTh.interrupt();
            try {
                sendTh.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendTh = null;
        }
        sendTh = new PC80BSendCMDThread(sender);
        sendTh.setName("sendcmd thread");
        sendTh.start();
        // Goes through the static sender that the constructor at the line above has just set, so
        // the inquiry is not dropped.
        PC80BSendCMDThread.sendInquire();

        if (analyseTh != null) {
            analyseTh.Stop();
            analyseTh = null;
        }
        analyseTh = new AnalyseData(callBack);
        analyseTh.setName("analyse thread");
        analyseTh.start();
    }

    //停止ECG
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
            // Nothing here interrupts or joins the thread, so it may still be in its one-second
            // sleep when this returns.
            sendTh.Stop();
            sendTh=null;
        }
    }

    //暂停ECG
    public void Pause() {
        if (recvTh != null) {
            recvTh.Pause();
        }
        if (analyseTh != null) {
            analyseTh.Pause();
        }
    }

    //继续ECG
    public void Continue() {
        // StatusMsg state is cleared before the receiver and the analysis thread resume.
        StatusMsg.cleanPRAR();
        if (recvTh != null) {
            recvTh.Continue();
        }
        if (analyseTh != null) {
            analyseTh.Continue();
        }
    }

    //获取设备版本
    public void QueryDeviceVer() {

        // Runs only while a sender thread exists; otherwise the call does nothing.
        if (sendTh != null) {
            // A separate thread keeps the caller from blocking while it waits for the version
            // reply.
            new Thread() {
                public void run() {
                    BaseDate.isReadVer = false;
                    // Sends an inquiry every 100 ms with no retry limit, stopping only when other
                    // code sets BaseDate.isReadVer to true.
                    while (!BaseDate.isReadVer) {
                        PC80BSendCMDThread.sendInquire();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

}
