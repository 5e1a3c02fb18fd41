/*
 * Runs one oximeter session over a reader and a sender by owning three worker threads: Receive
 * fills the shared byte queue, AnalyseData decodes it into callbacks, and FOSendCMDThread keeps
 * writing to the device. Start stops and replaces each worker, then asks the device for parameter
 * data; Stop tears the workers down and resets StatusMsg. The enable and query helpers act only
 * after Start has created the send thread, and they send from short-lived threads of their own.
 */
package com.fennolor.FingerOximeter;

import com.fennolor.base.BaseDate;
import com.fennolor.base.BaseThread;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;

public class FingerOximeter {
    private Ireader is;
    private IFingerOximeterCallBack callBack;
    private Receive recvTh;
    private AnalyseData analyseTh;
    private FOSendCMDThread sendTh;
    private Isender sender;
    private EnablePara enablepara;
    private EnableWave enablewave;


    public FingerOximeter(Ireader _is, Isender sender, IFingerOximeterCallBack _callBack) {
        is = _is;
        callBack = _callBack;
        this.sender = sender;
        StatusMsg.init();
    }

    public void Start() {
        // Flags are cleared before the new threads start, so the new analyser does not see values
        // left over from an earlier session.
        StatusMsg.init();

        // Each old worker is asked to stop before a new one is built in its place.
        if (recvTh != null) {
            recvTh.Stop();
            recvTh = null;
        }
        recvTh = new Receive(is, callBack);
        recvTh.Start();

        if (sendTh != null) {
            sendTh.Stop();
            sendTh = null;
        }
        sendTh = new FOSendCMDThread(sender);
        sendTh.setName("sendcmd thread");
        sendTh.start();

        if (analyseTh != null) {
            analyseTh.Stop();
            analyseTh = null;
        }
        analyseTh = new AnalyseData(callBack);
        analyseTh.setName("analyse thread");
        analyseTh.start();

        // This call must come after sendTh is assigned, because SetParamAction does nothing while
        // sendTh is null.
        SetParamAction(true);
    }

    public void Stop() {
        StatusMsg.init();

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

    /**
     * Only receiving and decoding pause; the send thread keeps sending its periodic command.
     */
    public void Pause() {
        if (recvTh != null) recvTh.Pause();
        if (analyseTh != null) analyseTh.Pause();
    }

    public void Continue() {
        if (recvTh != null) recvTh.Continue();
        if (analyseTh != null) analyseTh.Continue();
    }

    public void QueryDeviceVer() {
        if (sendTh != null) {
            // Resends the version query once a second until AnalyseData sets BaseDate.isReadVer on
            // a version reply; without a reply the loop keeps going.
            new Thread() {
                public void run() {
                    BaseDate.isReadVer = false;
                    while (BaseDate.isReadVer == false) {
                        try {
                            FOSendCMDThread.SendCMDID();
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

    }

    /**
     * Any previous burst thread is stopped first; true starts a new burst of enable commands,
     * while false sends a single disable command.
     */
    protected void SetParamAction(boolean bFlag) {
        if (sendTh != null) {
            if (null != enablepara) {
                enablepara.Stop();
                enablepara = null;
            }
            if (bFlag) {
                enablepara = new EnablePara();
                enablepara.start();
            } else {
                FOSendCMDThread.SendCMDDisablePARA();
            }
        }
    }

    public void SetWaveAction(boolean bFlag) {
        if (sendTh != null) {
            if (null != enablewave) {
                enablewave.Stop();
                enablewave = null;
            }

            if (bFlag) {
                enablewave = new EnableWave();
                enablewave.start();
            } else {
                FOSendCMDThread.SendCMDDisableWAVE();
            }
        }
    }

    private class EnablePara extends BaseThread {
        @Override
        public void run() {
            super.run();
            // The burst is ten sends at 100 ms intervals, about one second, unless it is stopped
            // earlier; an interrupted sleep is printed and the burst carries on.
            int cnt = 0;
            while (!stop) {
                cnt++;
                FOSendCMDThread.SendCMDEnablePARA();
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (cnt >= 10) break;
            }
            enablepara = null;
        }
    }

    private class EnableWave extends BaseThread {
        @Override
        public void run() {
            super.run();
            int cnt = 0;
            while (!stop) {
                try {
                    FOSendCMDThread.SendCMDEnableWAVE();
                    cnt++;
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Unlike EnablePara, an interrupted sleep here ends the burst through Stop.
                    Stop();
                }
                if (cnt >= 10) break;
            }
            // The outer reference is cleared on exit, so the next SetWaveAction call has no thread
            // to stop.
            enablewave = null;
        }
    }
}
