package com.fennolor.ecg;

import com.fennolor.base.BYTEO;
import com.fennolor.base.BaseDate;
import com.fennolor.base.BaseThread;
import com.fennolor.base.Ianalyse;

import java.util.Locale;
import java.util.Vector;

/**
 * Parses the PC-80B frames in Receive.originalData and calls the callbacks. A frame is
 * A5 | cmd | len | payload (len bytes) | CRC-8 of the bytes before it, as PC80BSendCMDThread
 * writes its commands. Bytes before an A5 are dropped; a frame with a wrong CRC loses its A5 and
 * the stream is searched again from the next one. Device frames, by payload:
 * 0x11 status, the answer to the inquiry: [HW][SW][AL] (major.minor in the high.low nibble)[power 0..3]
 * 0x22 request: [mode 0 real time, 1 file][smoothing, 0x80 on][n][device id, n bytes][password];
 *      answered with the command ACK and the time
 * 0x31 preparing: [bit7 lead off, bits 0-3 gain][samples]
 * 0x32 measuring: [bit7 lead off, bits 4-5 transmission, bits 0-3 gain][HR][power][samples];
 *      a sample is [bit7 heartbeat, bits 0-3 high nibble][low byte], 12 bit around 2048
 * 0x33 result: [transmission][result][average HR][ss][mm][hh][DD][MM][YY lo][YY hi] (the time
 *      command's layout; year 0 means no time)
 * 0x34 file packet: [number, from 0][file bytes]; each is answered with the data ACK
 * 0x35 file end: [file length, 4 bytes, low byte first]
 */
public class AnalyseData extends BaseThread implements Ianalyse {
    private IECGCallBack callBack;

    private static final byte HEAD = (byte) 0xa5;//帧头
    private static final int CMD_STATUS = 0x11;//设备状态
    private static final int CMD_REQUEST = 0x22;//设备请求
    private static final int CMD_PREPARE = 0x31;//准备阶段波形
    private static final int CMD_MEASURE = 0x32;//测量阶段波形
    private static final int CMD_RESULT = 0x33;//测量结果
    private static final int CMD_FILE = 0x34;//文件数据包
    private static final int CMD_FILE_END = 0x35;//文件结束
    private static final long TIME_OUT = 3000;//会话中超过此时间没有数据视为超时

    public AnalyseData(IECGCallBack myCallBack) {
        this.callBack = myCallBack;
        StatusMsg.cleanPRAR();
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                synchronized (this) {
                    if (pause)
                        wait();
                    analyse();
                    checkTimeOut();
                }
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void analyse() throws Exception {
        Vector<Byte> buf = Receive.originalData;
        while (buf.size() > 0) {
            if (buf.get(0) != HEAD) {
                buf.remove(0);
                continue;
            }
            if (buf.size() < 3 || buf.size() < (buf.get(2) & 0xff) + 4)
                return;//等待整帧
            byte[] frame = new byte[(buf.get(2) & 0xff) + 4];
            for (int i = 0; i < frame.length; i++)
                frame[i] = buf.get(i);
            byte crc = frame[frame.length - 1];
            PC80BSendCMDThread.getCRC(frame, frame.length);
            if (frame[frame.length - 1] != crc) {
                buf.remove(0);
                continue;
            }
            buf.subList(0, frame.length).clear();
            StatusMsg.lastFrameTime = System.currentTimeMillis();
            try {
                parse(frame, frame.length - 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void parse(byte[] f, int len) {
        switch (f[1] & 0xff) {
            case CMD_STATUS:
                BaseDate.isReadVer = true;
                callBack.OnGetDeviceVer(BYTEO.getH4(f[3]), BYTEO.getL4(f[3]), BYTEO.getH4(f[4]),
                        BYTEO.getL4(f[4]), BYTEO.getH4(f[5]), BYTEO.getL4(f[5]));
                setPower(f[6] & 0xff);
                break;
            case CMD_REQUEST:
                StatusMsg.cleanPRAR();
                StatusMsg.transMode = f[3] & 0xff;
                int n = f[5] & 0xff;
                callBack.OnGetRequest(new String(f, 6, n), new String(f, 6 + n, len - 3 - n), f[4] & 0xff, StatusMsg.transMode);
                PC80BSendCMDThread.sendSetACK();
                PC80BSendCMDThread.sendTIME();
                break;
            case CMD_PREPARE:
                if (StatusMsg.transMode < 0)
                    StatusMsg.transMode = 0;
                callBack.OnGetRealTimePrepare((f[3] & 0x80) != 0, getWave(f, 4), f[3] & 0x0f);
                break;
            case CMD_MEASURE:
                if (StatusMsg.transMode < 0)
                    StatusMsg.transMode = 0;
                setPower(f[5] & 0xff);
                callBack.OnGetRealTimeMeasure((f[3] & 0x80) != 0, getWave(f, 6), (f[3] >> 4) & 0x03,
                        f[4] & 0xff, f[5] & 0xff, f[3] & 0x0f);
                break;
            case CMD_RESULT:
                int year = (f[11] & 0xff) | (f[12] & 0xff) << 8;
                String time = year == 0 ? null : String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                        year, f[10], f[9], f[8], f[7], f[6]);
                StatusMsg.transMode = -1;
                callBack.OnGetRealTimeResult(time, f[3] & 0xff, f[4] & 0xff, f[5] & 0xff);
                break;
            case CMD_FILE:
                if (StatusMsg.transMode != 1 || (f[3] & 0xff) != (StatusMsg.fileNum & 0xff)) {
                    fileEnd(3);//不在文件传输中或包号不连续
                    break;
                }
                StatusMsg.fileNum++;
                for (int i = 4; i < len + 3; i++)
                    StatusMsg.fileData.add(f[i] & 0xff);
                PC80BSendCMDThread.sendDataACK(f[3] & 0xff);
                callBack.OnGetFileTransmit(0, StatusMsg.fileData);
                break;
            case CMD_FILE_END:
                int size = (f[3] & 0xff) | (f[4] & 0xff) << 8 | (f[5] & 0xff) << 16 | (f[6] & 0xff) << 24;
                fileEnd(StatusMsg.transMode == 1 && size == StatusMsg.fileData.size() ? 1 : 3);
                break;
        }
    }

    private void fileEnd(int status) {
        Vector<Integer> data = StatusMsg.fileData;
        StatusMsg.cleanPRAR();
        callBack.OnGetFileTransmit(status, data);
    }

    //电量变化时报告
    private void setPower(int power) {
        if (power != StatusMsg.power) {
            StatusMsg.power = power;
            callBack.OnGetPower(power);
        }
    }

    private BaseDate.ECGData getWave(byte[] f, int from) {
        BaseDate.ECGData wave = new BaseDate.ECGData();
        for (int i = from; i + 1 < f.length - 1; i += 2)
            wave.data.add(new BaseDate.Wave((f[i] & 0x0f) << 8 | (f[i + 1] & 0xff), (f[i] & 0x80) >> 7));
        return wave;
    }

    //会话中设备停止发送: 超时, 会话结束
    private void checkTimeOut() {
        if (StatusMsg.transMode >= 0 && System.currentTimeMillis() - StatusMsg.lastFrameTime > TIME_OUT) {
            int address = StatusMsg.fileData.size();
            StatusMsg.cleanPRAR();
            callBack.OnReceiveTimeOut(address);
        }
    }
}
