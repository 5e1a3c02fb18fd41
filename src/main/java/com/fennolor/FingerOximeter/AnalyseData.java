/*
 * Drains the byte queue held in Receive.originalData on its own thread, cuts it into frames and
 * hands decoded readings to an IFingerOximeterCallBack. The run loop polls the queue every 50 ms
 * and calls analyse when bytes are waiting. analyse asks Verifier how many frames to take and
 * consumes them from the head of the queue. Each frame is three head bytes, a length byte, a type
 * byte, length minus 2 payload bytes and a checksum byte. Decoding also sets the StatusMsg and
 * BaseDate flags that other threads watch.
 */
package com.fennolor.FingerOximeter;

import com.fennolor.base.BYTEO;
import com.fennolor.base.BaseDate;
import com.fennolor.base.BaseThread;
import com.fennolor.base.Ianalyse;

import java.util.ArrayList;
import java.util.List;

public class AnalyseData extends BaseThread implements Ianalyse {
    private IFingerOximeterCallBack callBack;
    /**
     * Frame type codes, compared against the byte after the length; an unknown code falls to the
     * default branch, which skips the payload using the length.
     */
    private static final byte DATA_HEAD = 0x00;
    private static final byte DATA_PARA_UPDATE = 0x01;
    private static final byte DATA_WAVE_UPDATE = 0x02;
    private static final byte DATA_TYPE_QUERY_VERSION_UP = 0x03;
    private static final byte DATA_TYPE_CONTROL_UP = 0x04;
    private static final byte DATA_TYPE_WAVE_UP = 0x05;

    public AnalyseData(IFingerOximeterCallBack _callBack) {
        callBack = _callBack;
    }

    public void run() {
        super.run();
        try {
            while (!stop) {
                // wait() needs this object's monitor, so the pause check and the queue poll run
                // inside one synchronized block; while paused, the thread blocks here until
                // something notifies this object.
                synchronized (this) {
                    if (pause) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (Receive.originalData.size() > 0) {
                        analyse();
                    } else {
                        sleep(50);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void analyse() throws Exception {
        int temp1, temp2;
        // Number of frames to consume on this pass, as returned by Verifier.checkIntactCnt; each
        // iteration removes one frame's bytes and assumes the queue head sits on a frame start.
        int cnt = Verifier.checkIntactCnt(Receive.originalData);
        for (int i = 0; i < cnt; ++i) {
            try {
                //帧头
                Receive.originalData.remove(0);
                Receive.originalData.remove(0);
                Receive.originalData.remove(0);
                //数据长度
                int len = Receive.originalData.remove(0) & 0XFF;
                int type = Receive.originalData.remove(0) & 0XFF;
                switch (type) {
                    case DATA_WAVE_UPDATE: {
                        StatusMsg.isEnableWAVE = true;
                        List<BaseDate.Wave> datalist = new ArrayList<BaseDate.Wave>();
                        for (int j = 0; j < len - 2; j++) {
                            BaseDate.Wave wData = new BaseDate.Wave();
                            // The low 7 bits are the sample and the top bit sets flag: 0xC5 gives
                            // data 69 and flag 1, while 0x45 gives data 69 with flag left as
                            // constructed.
                            int temp = Receive.originalData.remove(0) & 0xff;
                            wData.data = temp & 0x7F;
                            if (temp > 127)
                                wData.flag = 1;
                            datalist.add(wData);
                        }
                        callBack.OnGetSpO2Wave(datalist);
                    }
                    break;
                    case DATA_PARA_UPDATE: {
                        StatusMsg.isEnablePARA = true;
                        // This case reads six payload bytes in a fixed order: SpO2, pulse rate low
                        // byte, pulse rate high byte, PI, a status byte and a battery byte.
                        int spo2 = Receive.originalData.remove(0) & 0XFF;
                        temp1 = Receive.originalData.remove(0) & 0XFF;
                        temp2 = Receive.originalData.remove(0) & 0XFF;
                        // The low byte comes first, so 0x2C then 0x01 gives 44 + 256 = 300.
                        int pr = temp1 + (temp2 << 8);
                        int pi = Receive.originalData.remove(0) & 0XFF;
                        temp2 = Receive.originalData.remove(0) & 0XFF;
                        // In the status byte, bit 1 is lead and bits 6-7 are mode (0..3); 0x42
                        // gives lead 1 and mode 1, and lead 1 is reported as sensor false.
                        int lead = (temp2 & (0x01 << 1)) >>> 1;
                        int mode = (temp2 & (0x03 << 6)) >>> 6;
                        temp1 = Receive.originalData.remove(0) & 0XFF;
                        // Only the low five bits are kept, and both PI and battery are divided by
                        // 10: a PI byte of 25 reports 2.5 and a battery byte of 0x2A reports 1.0.
                        int battery = temp1 & (0x1F);
                        callBack.OnGetSpO2Param(spo2, pr, pi / 10.f, lead == 0, mode, battery / 10.f);
                    }
                    break;
                    case DATA_TYPE_QUERY_VERSION_UP: {
                        BaseDate.isReadVer = true;

                        //软件版本
                        temp1 = Receive.originalData.remove(0);
                        int sa = BYTEO.getH4((byte) temp1);
                        int si = BYTEO.getL4((byte) temp1);
                        //硬件版本
                        temp2 = Receive.originalData.remove(0);
                        int ha = BYTEO.getH4((byte) temp2);
                        int hi = BYTEO.getL4((byte) temp2);

                        callBack.OnGetDeviceVer(ha, hi, sa, si);

                        // The name is rebuilt from scratch on each version frame; len - 4 leaves
                        // out the two version bytes plus the type and checksum, and each byte
                        // becomes one char in 0..255.
                        StatusMsg.rDeviceName = "";
                        // The name fills the rest of the frame before the checksum.
                        for (int j = 0; j < len - 4; j++)
                            StatusMsg.rDeviceName += (char) (Receive.originalData.remove(0) & 0xFF);
                    }
                    break;
                    // The single payload byte is dropped unread; receiving this frame on its own
                    // marks parameter output as enabled, as the next case does for wave output.
                    case DATA_TYPE_CONTROL_UP: {
                        Receive.originalData.remove(0);
                        StatusMsg.isEnablePARA = true;
                        break;
                    }
                    case DATA_TYPE_WAVE_UP: {
                        Receive.originalData.remove(0);
                        StatusMsg.isEnableWAVE = true;
                        break;
                    }
                    case DATA_HEAD: {
                        Receive.originalData.remove(0);
                        break;
                    }
                    default:
                        for (int j = 0; j < len - 2; j++)
                            Receive.originalData.remove(0);
                        break;
                }
                // Every branch leaves the checksum byte in place, and it is discarded here without
                // being compared with anything.
                Receive.originalData.remove(0);//校验码
            } catch (Exception e) {
                // On any failure the rest of this pass's frames stay in the queue for the next
                // pass of run.
                e.printStackTrace();
                break;
            }
        }
    }

}
