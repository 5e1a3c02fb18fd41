/*
 * Keeps the app-wide state of one Bluetooth measuring session in static fields. startReceive picks
 * a protocol object from the device name (spot-check monitor, ECG recorder or finger oximeter),
 * wires it to one of three callback classes, and starts a file-saving thread when a user is logged
 * in. The callbacks turn device events into Messages for the current Handler, append wave samples
 * to the shared draw lists, and hand readings to the saving thread, with SpO2 either stored raw or
 * averaged over 20 readings. StopReceive tears the session down, flushes pending raw SpO2 data and
 * unregisters the mode-change receiver; Pause and Continue forward to whichever device object is
 * live.
 */
package com.fennolor.recvdata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fennolor.CMIHealth.MainActivity;
import com.fennolor.CMIHealth.MainPC300;
import com.fennolor.FingerOximeter.FingerOximeter;
import com.fennolor.FingerOximeter.IFingerOximeterCallBack;
import com.fennolor.FingerOximeter.StatusMsg;
import com.fennolor.SpotCheck.ISpotCheckCallBack;
import com.fennolor.SpotCheck.SpotCheck;
import com.fennolor.base.BLUReader;
import com.fennolor.base.BLUSender;
import com.fennolor.base.BaseDate;
import com.fennolor.bluetooth.MyBluetoooth;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SettingEdit;
import com.fennolor.ecg.ECG;
import com.fennolor.ecg.IECGCallBack;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.SaveFileThread;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**用于存储接收到的数据*/
public class StaticReceive {


    /**
     * Created lazily by staratRecvFileTimeOut and set back to null when that method cancels it,
     * because a cancelled java.util.Timer rejects new tasks.
     */
    private static Timer timer;

    /**
     * Message.what codes sent to mHandler; the receiving Handler tells events apart by these
     * values, with arg1, arg2, obj or a Bundle carrying the payload as set in the callbacks below.
     */
    public static final int MSG_DATA_DEVICE_ID = 513;
    public static final int MSG_DATA_DEVICE_VS = 514;
    public static final int MSG_DATA_SPO2_PARA = 515;
    public static final int MSG_DATA_SPO2_WAVE = 516;
    public static final int MSG_DATA_TEMP = 517;
    public static final int MSG_DATA_GLU = 518;
    public static final int MSG_DATA_DEVICE_SHUT = 519;
    public static final int MSG_DATA_DISCON = 520;
    /**
     * One what code covers many ECG events, so arg1 is the sub-type: 0 and 1 spot-check ECG start
     * and stop, 2 spot-check result, 3 file transfer status or receive timeout, 4 prepare, 5
     * real-time measure, 6 real-time result, 7 device request.
     */
    public static final int MSG_DATA_ECG_STATUS_CH = 521;
    public static final int MSG_DATA_NIBP_STATUS_CH = 522;
    public static final int MSG_DATA_NIBP_REALTIME = 523;
    public static final int MSG_DATA_NIBP_END = 524;
    public static final int MSG_DATA_ECG_WAVE = 525;
    /**
     * Payload layout differs by device: the ECG callback puts power in arg1, the oximeter sends
     * arg1 and arg2 as 0 with power boxed in obj, and the spot-check version callback puts status
     * in arg1 and power in arg2.
     */
    public static final int MSG_DATA_BATTERY = 526;
    public static final int MSG_DATA_PULSE = 527;//脉率
    public static final int MSG_SAVE_SPO_DATA = 528;//保存spo
    public static final int MSG_SAVE_SPO_DATA_ADD = 529;//保存spo
    public static final int MSG_DATA_ECG_FILE_OUT = 530;
    //波形的key
    public static final String DATATYPEKEY_ECG_FILE = "ecgFile";
    /**
     * Map keys for each entry queued to the saving thread's ECG buffer: a file value received from
     * the recorder, or a live wave sample.
     */
    public static final String DATATYPEKEY_ECG_WAVE = "ecgwave";

    /**
     * startReceive sets one of these three per call, chosen by device name; StopReceive stops and
     * clears any that are set.
     */
    private static SpotCheck spotCheck;
    private static ECG ecg;
    private static FingerOximeter finger;
    /**
     * mContext and settingEdit are set only by startReceive; sendBroadcast, the receiver,
     * StopReceive and the SpO2 saving paths read them, so startReceive must run first.
     */
    private static Context mContext;
    /**
     * Read at each send, so setmHandler can redirect later device messages to another Handler
     * mid-session.
     */
    private static Handler mHandler;
    private static SettingEdit settingEdit;

    /**
     * Flags mirrored for other code: pause follows Pause and Continue, start is set true by
     * startReceive with a non-empty name and false by StopReceive.
     */
    public static boolean pause = false;
    public static boolean start = false;
    /**
     * Every wave callback appends here, ECG and SpO2 alike. Collections.synchronizedList makes
     * single calls such as addAll atomic, but iterating it still needs a lock on the list.
     * isECGData records whether the latest samples were ECG (true) or SpO2 (false).
     */
    public static List<BaseDate.Wave> DRAWDATA = Collections.synchronizedList(new ArrayList<BaseDate.Wave>());//实时数据波形
    /**
     * Receives only SpO2 wave samples, from both the oximeter and the spot-check callbacks.
     */
    public static List<BaseDate.Wave> SPOWAVE = new ArrayList<BaseDate.Wave>();//血氧波形
    public static boolean isECGData = false;

    //设备版本号
    public static int SWMinor;
    /**
     * The ECG callback sets all six version fields, the oximeter and spot-check callbacks set only
     * the HW and SW pairs, and StopReceive zeroes all of them.
     */
    public static int SWMajor;
    public static int HWMinor;
    public static int HWMajor;
    public static int ALMinor;
    public static int ALMajor;


    //存储数据用
    private static SaveFileThread saveFileThread;
    /**
     * Gate for averaged SpO2 saving: while true, saveASpo2Data collects readings; once an average
     * of 20 is saved it turns false and later readings are dropped, until endSpoSaveData sets it
     * from the mode setting or StopReceive sets it back to true.
     */
    private static boolean isNewSpoData = true;
    /**
     * Last smoothing mode reported by the ECG recorder in OnGetRequest; reset to 0 when the ECG
     * connection is lost.
     */
    public static int smoothingMode = 0;//模式
    /**
     * Keeps the receiver registered once however often startReceive runs, and lets StopReceive
     * unregister only what was registered.
     */
    private static boolean isRegister = false;
    private static BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("spo_save_mode_change")) {
                // Ends the current SpO2 buffer, passing true when raw SpO2 saving is off according
                // to the setting read at that moment.
                endSpoSaveData(!settingEdit.isSpoData());
            }

        }
    };

    /**开始接收信息*/
    public static void startReceive(Context context, String name,
                                    BLUReader iReader, BLUSender iSender, Handler _handler) {
        // A null or empty name leaves everything untouched; any other name sets start and stores
        // the handler and context, even when it matches no known device and no protocol object is
        // created.
        if (name != null && !name.equals("")) {
            start = true;
            mHandler = _handler;
            mContext = context;
            settingEdit = SettingEdit.getSharedPre(mContext);

            // Three spot-check names share the SpotCheck protocol. Each branch starts its object
            // before asking for the firmware version, which arrives later through the callback's
            // OnGetDeviceVer.
            if (name.equals("PC_300SNT") || name.equals("PC-200") || name.equals("PC-100")) {//PC-300SNT
                spotCheck = new SpotCheck(iReader, iSender,
                        new SpotCallBack());
                spotCheck.Start();
                spotCheck.QueryDeviceVer();
            } else if (name.equals("PC80B")) {//ECG
                ecg = new ECG(iReader, iSender, new ECGCallBack());
                ecg.Start();
                ecg.QueryDeviceVer();
            } else if (name.equals("PC-60NW-1") ||// 60-nw / POD(老版本蓝牙血氧)
                    name.equals("PC-60NW") ||
                    name.equals("POD")) {
                finger = new FingerOximeter(iReader, iSender,
                        new FingerCallBack());
                // No version query follows here; the retry thread below sends it along with the
                // wave request.
                finger.Start();
                // the session's own instance: StopReceive may null the field while this runs
                final FingerOximeter f = finger;
                // Retries enabling the oximeter wave stream and querying the version in the
                // background, about 0.2 s per round, so startReceive returns at once.
                new Thread("SetParamAction") {
                    @Override
                    public void run() {
                        super.run();

                        int i = 0;
                        while (true) {
                            try {
                                // Runs at least 6 rounds even when the wave is enabled early:
                                // after the sixth round i is 6, so this check breaks on the next
                                // pass; otherwise the i >= 10 check stops it after 10 rounds,
                                // about 2 s.
                                if (StatusMsg.isEnableWAVE && i > 5) { // 开启波形成功且已尝试超过5次
                                    break;
                                }
                                f.SetWaveAction(true);// 开启波形
                                Thread.sleep(100); // 停0.1s

                                f.QueryDeviceVer();//获取版本
                                Thread.sleep(100); // 停0.1s

                                i++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }

                            if (i >= 10) {//如果10次循环还是没能完成设置，就停止循环
                                break;
                            }
                        }
                    }
                }.start();
            }

            // The saving thread is made only for a logged-in user; the callbacks check the same
            // userInfo before touching saveFileThread.
            if (MainActivity.userInfo != null) {
                saveFileThread = new SaveFileThread(context);
                saveFileThread.start();
            }
            //血氧模式切换后停止当前的保存数据
            IntentFilter filter = new IntentFilter();
            filter.addAction("spo_save_mode_change");
            if (!isRegister) {
                // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within the
                // app.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                isRegister = true;
            }
        }
    }

    /**发送广播*/
    private static void sendBroadcast(String msg) {
        // Sends a broadcast carrying only an action, such as disconnect; mContext must have been
        // set by startReceive.
        Intent intent = new Intent(msg);
        mContext.sendBroadcast(intent);


    }

    /**停止接受信息*/
    public static void StopReceive() {
        // Each live device object is stopped and cleared, so Pause and Continue skip it
        // afterwards.
        start = false;
        if (spotCheck != null) {
            spotCheck.Stop();
            spotCheck = null;
        }
        if (ecg != null) {
            ecg.Stop();
            ecg = null;
        }
        if (finger != null) {
            finger.Stop();
            finger = null;
        }
        if (saveFileThread != null) {
            // In raw SpO2 mode more than 60 buffered readings are written as a source file before
            // the thread stops; 60 or fewer are not written here.
            if (settingEdit.isSpoData() && saveFileThread.getSPOSrcDataSize() > 60) {//这里需要将保存的数据保存到本地
                saveFileThread.save_SPO();//存spo原文件
            }
            saveFileThread.Stop();
        }
        // Re-arms averaged SpO2 collection for the next session.
        isNewSpoData = true;
        //清除版本号
        ALMinor = ALMajor = SWMinor = SWMajor = HWMinor = HWMajor = 0;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch keeps StopReceive from failing on it.
        try {
            if (isRegister) {
                mContext.unregisterReceiver(receiver);
                isRegister = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**暂停接收数据*/
    public static void Pause() {
        // Only the flag and the live device objects change; data already queued or buffered is
        // left as is.
        pause = true;
        if (spotCheck != null) {
            spotCheck.Pause();
        }
        if (ecg != null) {
            ecg.Pause();
        }
        if (finger != null) {
            finger.Pause();
        }
    }

    /**继续接收数据*/
    public static void Continue() {
        pause = false;
        if (spotCheck != null) {
            spotCheck.Continue();
        }
        if (ecg != null) {
            ecg.Continue();
        }
        if (finger != null) {
            finger.Continue();
        }
    }

    /**设置handler*/
    public static void setmHandler(Handler _handler) {
        // Later Messages from all callbacks go to this Handler, since each send reads mHandler at
        // that moment.
        mHandler = _handler;
    }

    /**转换温度*/
    public static String computerTMP(int iTEMP) {

        // iTEMP is hundredths of a degree above 30. A zero hundredths digit gets 1 added so the
        // float does not sit just under its tenth and get floored a tenth low: 660 becomes 661,
        // giving 36.61 shown as 36.6, whereas 36.6f alone is slightly below 36.6 and would show
        // 36.5.
        if(iTEMP % 10 == 0){
            iTEMP = iTEMP + 1;
        }
        float tmp = (30 + iTEMP / 100f);

        // Minimum fraction digits stay 0, so a whole result prints without a decimal: 700 becomes
        // 701, 37.01, floored to 37.0 and shown as 37. The default locale's decimal separator is
        // used.
        DecimalFormat formater = new DecimalFormat();
        formater.setMaximumFractionDigits(1);//小数点后1位
        formater.setGroupingSize(0);//不显示分组 1,234,567
        formater.setRoundingMode(RoundingMode.FLOOR);//向下取整
        return formater.format(tmp);
    }

    /**保存spo数据
     * @param nSpo2 血氧饱和度
     * @param nPR 脉率
     * @param fPI 灌注指数
     */
    private static void saveSPOData(int nSpo2, int nPR, float fPI) {

        // Nothing is kept without a logged-in user, since saveFileThread exists only then.
        if (MainActivity.userInfo != null) {

            HashMap<String, Integer> d = new HashMap<String, Integer>();
            d.put("spo", nSpo2);
            d.put("PR", nPR);
            // Truncated by the int cast: 1.57 becomes 15.7 and then 15, so PI keeps one decimal.
            d.put("PI", (int) (fPI * 10));//乘以10
            // Raw mode queues every reading when FileHelper allows saving, leaving the buffer to
            // StopReceive or endSpoSaveData; averaged mode only takes readings with SpO2, PR and
            // PI all above zero.
            if (settingEdit.isSpoData()) {//保存原始数据
                if (FileHelper.isCanSave()) {
                    saveFileThread.addSPOData(d);
                }
            } else {
                if (nSpo2 > 0 && nPR > 0 && !(fPI <= 0f)) {//满足添加的条件
                    saveASpo2Data(d);
                }
            }

        }
    }

    /**结束spo2保存*/
    public static void endSpoSaveData(boolean endSpoToDB) {
        //这里需要将保存的数据保存到本地
        if (saveFileThread != null) {
            // Locks the same saving-thread object as saveASpo2Data, so a mode change or probe-off
            // cannot clear the buffer in the middle of an average.
            synchronized (saveFileThread) {
                saveFileThread.cleanSPO(endSpoToDB);
                // Averaged mode re-arms collection here, while raw mode sets the gate to false.
                isNewSpoData = !settingEdit.isSpoData();
            }
        }
    }

    /**保存一条spo2数据*/
    private static void saveASpo2Data(HashMap<String, Integer> d) {

        // Reached only through saveSPOData, which checks the logged-in user, so saveFileThread is
        // set. Each accepted reading reports the running count in arg1 of MSG_SAVE_SPO_DATA_ADD.
        synchronized (saveFileThread) {
            if (isNewSpoData) {
                saveFileThread.addSPOData(d);
                mHandler.obtainMessage(MSG_SAVE_SPO_DATA_ADD,
                        saveFileThread.getSPOSrcDataSize(), 0).sendToTarget();//当前已收集的条数
            } else {
                return;
            }
            // At 20 readings they are averaged into one stored record. SpO2 and PR use integer
            // division by count: 20 readings summing to 1950 SpO2 give 97.
            if (saveFileThread.getSPOSrcDataSize() >= 20) {
                List<HashMap<String, Integer>> tmp = saveFileThread.getSPOSrcData();
                int nSpo2 = 0;
                int nPR = 0;
                int fPi = 0;
                int count = 0;
                // Each pass removes index 0 until tmp is empty, so count ends as the number of
                // readings drained.
                while (tmp.size() > 0) {//取第0个，以达到删除的目的
                    count++;
                    HashMap<String, Integer> td = tmp.remove(0);
                    nSpo2 += td.get("spo");
                    nPR += td.get("PR");
                    // PI was stored multiplied by 10, so fPi sums tenths.
                    fPi += td.get("PI");
                }

                BaseData.SPO2_S spoData = new BaseData.SPO2_S();
                spoData.SPO2 = nSpo2 / count;
                spoData.PR = nPR / count;

                // The average in tenths, back to units; the float always has a fraction part for the
                // split. The divisor is 20, not count, so the average assumes exactly 20 samples.
                String sa = String.valueOf(fPi / 20 / 10f);
                // Keeps the first decimal digit of the float's text: a PI sum of 305 gives 305 /
                // 20 = 15, then 1.5f, shown as 1.5; the integer division drops the remainder.
                spoData.PI = sa.split("\\.")[0] + "."
                        + sa.split("\\.")[1].substring(0, 1);

                spoData.TIME = BaseData.getTime();
                // Writes the average for the logged-in user, then empties the buffer with
                // cleanSPO(false) and reports SpO2 in arg1 and PR in arg2.
                saveFileThread.saveSPO(spoData, MainActivity.userInfo.username);
                saveFileThread.cleanSPO(false);
                mHandler.obtainMessage(MSG_SAVE_SPO_DATA, spoData.SPO2,
                        spoData.PR).sendToTarget();//发送一个消息

                isNewSpoData = false;//不保存之后的数据了
            }
        }
    }

    private static void staratRecvFileTimeOut(boolean isStart,
                                             final ITimeOutToDo todo) {
        if (timer == null) {//初始化
            timer = new Timer();
        }

        if (isStart) {
            timer.schedule(new TimerTask() {// 15s后执行超时处理
                        @Override
                        public void run() {
                            todo.toDo();
                        }
                    },
                    15000
            );
        } else {//取消计时
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Handles the PC80B ECG recorder. Real-time samples go both to DRAWDATA and to the saving
     * thread's ECG buffer, and the transmission value passed by the device decides when that
     * buffer is written out.
     */
    private static class ECGCallBack implements IECGCallBack {

        @Override
        public void OnConnectLose() {
            smoothingMode = 0;//重置模式
            sendBroadcast("disconnect");
        }

        @Override
        public void OnGetDeviceVer(int hw_major, int hw_minor, int sw_major,
                                   int sw_minor, int al_major, int al_minor) {
            //变成全局变量
            HWMajor = hw_major;
            HWMinor = hw_minor;
            SWMajor = sw_major;
            SWMinor = sw_minor;
            ALMajor = al_major;
            ALMinor = al_minor;
        }

        @Override
        public void OnGetPower(int power) {
            // Battery level travels in arg1 for this device.
            mHandler.obtainMessage(MSG_DATA_BATTERY, power, 0).sendToTarget();
        }

        @Override
        public void OnGetRealTimeResult(String datetime, int transmission,
                                        int result, int averagerate) {
            isECGData = true;
            // arg1 6 marks a real-time result; the Bundle carries transmission mode, analysis
            // result, average heart rate and time.
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_DATA_ECG_STATUS_CH;
            msg.arg1 = 6;

            Bundle b = new Bundle();
            b.putInt("nTransMode", transmission);
            b.putInt("nResult", result);
            b.putInt("nHR", averagerate);
            b.putString("time", datetime);
            msg.setData(b);
            mHandler.sendMessage(msg);

            if (MainActivity.userInfo != null && FileHelper.isCanSave()) {//保存数据
                // With transmission 2 and at least 4500 buffered samples the header fields are
                // filled and the file is saved to history; with transmission 0 a save happens only
                // when fileIndex_ECG is above zero.
                if (transmission == 2 && saveFileThread.getECGSrcDataSize() >= 4500) {
                    //存储原始数据到历史记录
                    saveFileThread.prePath_ECG = null;
                    //填充头
                    saveFileThread.addPara("time", datetime);
                    saveFileThread.addPara("nAnalysis", result + "");
                    saveFileThread.addPara("nAverageHR", averagerate + "");
                    saveFileThread.addPara("sFrom", MyBluetoooth.getConDevice().getName());
                    saveFileThread.addPara("unitType", "1");
                    saveFileThread.save_ECG(true);//保存文件，并存历史记录
                } else if (transmission == 0 && saveFileThread.fileIndex_ECG > 0) {
                    saveFileThread.save_ECG(true);
                }
            }

        }

        @Override
        public void OnGetFileTransmit(int status, Vector<Integer> filelist) {
            //这里获取到文件信息
            if (MainActivity.userInfo != null && FileHelper.isCanSave()) {
                // The whole block, the status Message included, runs only for a logged-in user
                // with saving allowed. Status 0x01 queues each received value under the ecgFile
                // key and saves once.
                saveFileThread.dataType = saveFileThread.DATATYPE_ECGFILE;//历史记录
                if (status == 0x01) {
                    for (int i = 0; i < filelist.size(); i++) {//先把文件数据放到保存队列中
                        HashMap<String, Integer> d = new HashMap<String, Integer>();
                        d.put(DATATYPEKEY_ECG_FILE, filelist.get(i));
                        saveFileThread.addECGData(d);
                    }
                    saveFileThread.save_ECG(true);
                }
                // arg1 3 with the transfer status in arg2; OnReceiveTimeOut also uses arg1 3, with
                // arg2 2.
                mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, 3, status)
                        .sendToTarget();
            }
        }

        @Override
        public void OnGetRealTimeMeasure(boolean bLeadoff,
                                         BaseDate.ECGData waveData, int transmission, int rate, int power, int gain) {
            isECGData = true;

            Message msg = mHandler.obtainMessage();
            msg.what = MSG_DATA_ECG_STATUS_CH;
            msg.arg1 = 5;

            Bundle b = new Bundle();
            b.putBoolean("bLeadoff", bLeadoff);
            b.putInt("nTransMode", transmission);
            b.putInt("nHR", rate);
            b.putInt("nPower", power);
            b.putInt("nGain", gain);
            msg.setData(b);
            // Samples are appended before the Message is sent, so they are already in DRAWDATA
            // when the Handler runs.
            DRAWDATA.addAll(waveData.data);
            mHandler.sendMessage(msg);

            if (MainActivity.userInfo != null && FileHelper.isCanSave()) {
                // Every sample is queued under the ecgwave key. Transmission 2 clears the previous
                // path and records the gain; transmission 0 calls save_ECG(false) once the buffer
                // holds 4500 or more samples.
                saveFileThread.dataType = saveFileThread.DATATYPE_ECGWAVE;//实时数据
                //开始保存
                for (int i = 0; i < waveData.data.size(); i++) {
                    HashMap<String, Integer> d = new HashMap<String, Integer>();
                    d.put(DATATYPEKEY_ECG_WAVE, waveData.data.get(i).data);
                    saveFileThread.addECGData(d);
                }

                if (transmission == 2) {
                    saveFileThread.prePath_ECG = null;
                    saveFileThread.addPara("nGain", gain + "");
                } else if (transmission == 0
                        && saveFileThread.getECGSrcData().size() >= 4500) {
                    saveFileThread.save_ECG(false);
                }
            }

        }

        @Override
        public void OnGetRealTimePrepare(boolean bLeadoff,
                                         BaseDate.ECGData waveData, int gain) {
            isECGData = true;

            Message msg = mHandler.obtainMessage();
            msg.what = MSG_DATA_ECG_STATUS_CH;
            // arg1 4 marks the preparation phase; its samples are drawn but not queued for saving,
            // and only the gain is recorded.
            msg.arg1 = 4;

            Bundle b = new Bundle();
            b.putBoolean("bLeadoff", bLeadoff);
            b.putInt("nGain", gain);
            DRAWDATA.addAll(waveData.data);
            msg.setData(b);
            mHandler.sendMessage(msg);

            if (MainActivity.userInfo != null && FileHelper.isCanSave()) {
                //保存数据
                saveFileThread.addPara("nGain", gain + "");
            }

        }

        @Override
        public void OnGetRequest(String deviceId, String psw,
                                 int smoothing_mode, int status) {//获取smoothing_mode设备传来的参数

            // arg1 7 with the smoothing mode in arg2 and the status as obj. A new request also
            // empties the ECG save buffer and starts the next header with the smoothing mode.
            smoothingMode = smoothing_mode;//记录设备参数
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, 7, smoothing_mode,
                    status).sendToTarget();

            if (MainActivity.userInfo != null && FileHelper.isCanSave()) {
                saveFileThread.cleanECG();
                saveFileThread.addPara("nSmoothingMode", smoothing_mode + "");
            }

        }

        @Override
        public void OnReceiveTimeOut(int address) {

            // Drops buffered ECG samples and reports the timeout as arg1 3, arg2 2, with the
            // address as obj.
            if (MainActivity.userInfo != null && FileHelper.isCanSave())
                saveFileThread.cleanECG();
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, 3, 2, address)
                    .sendToTarget();

        }
    }

    /**
     * Handles the PC-60NW and POD oximeters: parameters become a Message plus a battery Message,
     * waves feed both draw lists, and readings with the probe on go to SpO2 saving.
     */
    private static class FingerCallBack implements IFingerOximeterCallBack {

        @Override
        public void OnConnectLose() {
            sendBroadcast("disconnect");
        }

        @Override
        public void OnGetDeviceVer(int hw_major, int hw_minor, int sw_major,
                                   int sw_minor) {
            HWMajor = hw_major;
            HWMinor = hw_minor;
            SWMajor = sw_major;
            SWMinor = sw_minor;
        }

        @Override
        public void OnGetSpO2Param(int nSpO2, int nPR, float fPI, boolean bProbe,
                                   int mode, float power) {
            // The probe flag travels under the key nStatus and PI under fPI, while the spot-check
            // callback uses nPI.
            Message msg = mHandler.obtainMessage(MSG_DATA_SPO2_PARA);
            Bundle b = new Bundle();
            b.putInt("nSpO2", nSpO2);
            b.putInt("nPR", nPR);
            b.putFloat("fPI", fPI);
            b.putBoolean("nStatus", bProbe);
            b.putInt("nMode", mode);
            msg.setData(b);
            mHandler.sendMessage(msg);

            // Power is a float, so it travels boxed as obj with arg1 and arg2 at 0.
            mHandler.obtainMessage(MSG_DATA_BATTERY, 0, 0, power).sendToTarget();

            if (MainActivity.userInfo != null) {
                // Probe off counts as a disconnect: a broadcast is sent and the SpO2 buffer is
                // ended with endSpoToDB equal to the raw-mode setting.
                if (bProbe) {
                    saveSPOData(nSpO2, nPR, fPI);
                } else {
                    sendBroadcast("disconnect");
                    //血氧模式切换后停止当前的保存数据
                    endSpoSaveData(settingEdit.isSpoData());
                }
            }

        }

        @Override
        public void OnGetSpO2Wave(List<BaseDate.Wave> waveData) {
            // Marks the latest draw samples as SpO2.
            isECGData = false;
            DRAWDATA.addAll(waveData);
            SPOWAVE.addAll(waveData);
        }

    }

    /**
     * Handles the spot-check monitors, which report ECG, NIBP, SpO2, temperature and glucose
     * through one interface; results with a valid status are saved as records for the logged-in
     * user.
     */
    private static class SpotCallBack implements ISpotCheckCallBack {

        @Override
        public void OnConnectLose() {
            sendBroadcast("disconnect");
        }

        @Override
        public void OnGetDeviceID(String id) {//接收设备发送的设备id
            // The device ID string travels as obj.
            mHandler.obtainMessage(MSG_DATA_DEVICE_ID, id).sendToTarget();
        }

        @Override
        public void OnGetDeviceVer(int hw_major, int hw_minor, int sw_major,
                                   int sw_minor, int status, int power) {

            HWMajor = hw_major;
            HWMinor = hw_minor;
            SWMajor = sw_major;
            SWMinor = sw_minor;
            // Unlike the other devices, status goes in arg1 and power in arg2 here.
            mHandler.obtainMessage(MSG_DATA_BATTERY, status, power)
                    .sendToTarget();

        }

        @Override
        public void OnGetECGAction(boolean action) {
            // arg1 is 0 when ECG starts and 1 when it stops.
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, action ? 0 : 1, 0)
                    .sendToTarget();

            if (MainActivity.userInfo != null && FileHelper.isCanSave()) {
                // Start resets the file index and previous path and marks the saving thread as
                // receiving live ECG, which makes OnGetSpO2Param skip SpO2 saving until stop sets
                // the type back to normal.
                if (action) {
                    saveFileThread.fileIndex_ECG = 0;
                    saveFileThread.prePath_ECG = null;
                    saveFileThread.dataType = saveFileThread.DATATYPE_ECGWAVE;//实时数据
                } else {//停止
                    //清理数据
                    saveFileThread.cleanECG();
                    saveFileThread.dataType = saveFileThread.DATATYPE_NORMAL;//未知
                    saveFileThread.prePath_ECG = null;
                }
            }

        }

@Override
public void onGetECGGain(int first, int second) {//获取Gain
}

@Override
public void OnGetECGRealTime(BaseDate.ECGData waveData, int nHR, boolean Leadoff, int max, int gain) {

        isECGData = true;
        DRAWDATA.addAll(waveData.data);
        // The wave object goes as obj with lead-off and heart rate in the Bundle; its samples are
        // appended to DRAWDATA first.
        Message msg = mHandler.obtainMessage(MSG_DATA_ECG_WAVE, waveData);
        Bundle b = new Bundle();
        b.putBoolean("bLeadoff", Leadoff);
        b.putInt("nHR", nHR);
        msg.setData(b);
        mHandler.sendMessage(msg);

        if (MainActivity.userInfo != null && FileHelper.isCanSave()) {

            // The device's maximum sample value sets the unitType header: 255 gives 4, 4095 gives
            // 5, and any other maximum leaves it as it was.
            if (max == 255) {
                saveFileThread.addPara("unitType", 4 + "");
            } else if (max == 4095) {
                saveFileThread.addPara("unitType", 5 + "");
            }

            saveFileThread.dataType = saveFileThread.DATATYPE_ECGWAVE;//实时数据
            //开始保存
            for (int i = 0; i < waveData.data.size(); i++) {
                HashMap<String, Integer> d = new HashMap<String, Integer>();
                d.put(DATATYPEKEY_ECG_WAVE, waveData.data.get(i).data);
                saveFileThread.addECGData(d);
            }
        }
    }

    @Override
    public void OnGetECGResult(int result, int rate) {

        // 0xFF is reported and saved as 0x10 instead.
        if (result == 0xFF) {
            result = 0x10;
        }

        // arg1 2 with the analysis result in arg2 and the rate as obj; the save then fills the
        // header with a fixed gain of 2 and writes the file with save_ECG(true).
        mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, 2, result, rate)
                .sendToTarget();

        if (MainActivity.userInfo != null && FileHelper.isCanSave()) {
            saveFileThread.addPara("nAnalysis", result + "");
            saveFileThread.addPara("nAverageHR", rate + "");
            saveFileThread.addPara("sFrom", MyBluetoooth.getConDevice().getName());
            saveFileThread.addPara("nGain", "2");
            saveFileThread.save_ECG(true);
        }
    }

    @Override
    public void OnGetECGVer(int hw_major, int hw_minor, int sw_major,
                            int sw_minor) {

    }

    @Override
    public void OnGetGlu(float value, int status, int unit) {

        // Status in arg1, unit in arg2 and the float value boxed as obj; the Message goes out
        // whatever the status.
        mHandler.obtainMessage(MSG_DATA_GLU, status, unit, value ).sendToTarget();
        if (MainActivity.userInfo != null) {

            // Only status 0 is stored; unit 1 converts the value before saving.
            if (status == 0) {//测量状态正常

                BaseData.GLU glu = new BaseData.GLU();
                if (unit == 1) {//需要转换单位
                    glu.GLU = MainPC300.setGLUUnit(true, value) + "";
                } else {
                    glu.GLU = value + "";
                }
                glu.TIME = BaseData.getTime();
                saveFileThread
                        .saveGLU(glu, MainActivity.userInfo.username);
            }
        }
    }

    @Override
    public void OnGetGluStatus(int status, int hw_major, int hw_minor,
                               int sw_major, int sw_minor) {

    }

    @Override
    public void OnGetNIBPAction(int action) {
        // The action code goes straight into arg1.
        mHandler.obtainMessage(MSG_DATA_NIBP_STATUS_CH, action, 0).sendToTarget();
    }

    @Override
    public void OnGetNIBPRealTime(boolean bHeartBeat, int blood_press) {

        // arg1 is 0 when a heartbeat is flagged and 1 when not, with the pressure in arg2.
        if (bHeartBeat) {
            mHandler.obtainMessage(MSG_DATA_NIBP_REALTIME, 0, blood_press)
                    .sendToTarget();
        } else {
            mHandler.obtainMessage(MSG_DATA_NIBP_REALTIME, 1, blood_press)
                    .sendToTarget();
        }
    }

    @Override
    public void OnGetNIBPResult(boolean bHeartBeat, int heart_rate,
                                int mean_press, int systolic_press, int diastolic_press,
                                int status, int errorcode) {
        // The Bundle carries the result fields except mean_press.
        Message msg = mHandler.obtainMessage(MSG_DATA_NIBP_END);
        Bundle b = new Bundle();
        b.putBoolean("bHR", bHeartBeat);
        b.putInt("nPulse", heart_rate);
        b.putInt("nSYS", systolic_press);
        b.putInt("nDIA", diastolic_press);
        b.putInt("nGrade", status);
        b.putInt("nBPErr", errorcode);
        msg.setData(b);
        mHandler.sendMessage(msg);

        // Only a reading with errorcode 10 is stored, and each stored record is tagged PC-300SNT
        // whichever spot-check name was connected.
        if (MainActivity.userInfo != null) {
            //这里是error所以的validate应该为10才符合

            if (errorcode == 10) {
                BaseData.NIBP pb = new BaseData.NIBP();
                pb.DIA = diastolic_press;
                pb.SYS = systolic_press;
                pb.PR = heart_rate;
                pb.RANK = status;
                pb.TIME = BaseData.getTime();
                pb.from = "PC-300SNT";
                saveFileThread.saveNIBP(pb, MainActivity.userInfo.username);

            }
        }
    }

    @Override
    public void OnGetNIBPStatus(int nibp_mode, int hw_major,
                                int hw_minor, int sw_major, int sw_minor) {
    }

    @Override
    public void OnGetPowerOff() {
        // Device power-off is treated like a lost connection.
        sendBroadcast("disconnect");
    }

    @Override
    public void OnGetSpO2Param(int nSpO2, int nPR, float nPI, boolean nStatus,
                               int nMode) {

        // Same layout as the oximeter's parameter Message, except PI goes under nPI and no battery
        // Message is sent.
        Message msg = mHandler.obtainMessage(MSG_DATA_SPO2_PARA);
        Bundle b = new Bundle();
        b.putInt("nSpO2", nSpO2);
        b.putInt("nPR", nPR);
        b.putFloat("nPI", nPI);
        b.putBoolean("nStatus", nStatus);
        b.putInt("nMode", nMode);
        msg.setData(b);

        mHandler.sendMessage(msg);

        if (MainActivity.userInfo != null) {
            if (nStatus) {
                // SpO2 is not saved while the saving thread's type is live ECG, set in
                // OnGetECGAction; a probe-off status ends the SpO2 buffer as the oximeter callback
                // does, but without the disconnect broadcast.
                if (saveFileThread.dataType != saveFileThread.DATATYPE_ECGWAVE) {//不在接收实时心电数据时才保存
                    saveSPOData(nSpO2, nPR, nPI);
                }
            } else {
                //血氧模式切换后停止当前的保存数据
                endSpoSaveData(settingEdit.isSpoData());
            }
        }

    }

    @Override
    public void OnGetSpO2Status(int status, int hw_major, int hw_minor, int sw_major,
                                int sw_minor) {
    }

    @Override
    public void OnGetSpO2Wave(List<BaseDate.Wave> waveData) {
        // Appends to both draw lists like the oximeter wave callback and marks the latest samples
        // as SpO2.
        DRAWDATA.addAll(waveData);
        SPOWAVE.addAll(waveData);
        isECGData = false;
    }

    @Override
    public void OnGetTmp(boolean bManualStart, boolean bProbeOn, float fTmp,
                         int status, int resultStatus) {

        // Temperature Messages go out for every reading; the Bundle holds the float value, both
        // statuses and the probe and manual-start flags.
        Message msg = mHandler.obtainMessage(MSG_DATA_TEMP);
        Bundle b = new Bundle();
        b.putBoolean("bManualStart", bManualStart);
        b.putBoolean("bProbeOff", bProbeOn);
        b.putFloat("nTmp", fTmp);
        b.putInt("nTmpStatus", status);
        b.putInt("nResultStatus", resultStatus);
        msg.setData(b);
        mHandler.sendMessage(msg);

        if (MainActivity.userInfo != null) {

            // Only resultStatus 0 readings are stored.
            if (resultStatus == 0) {

                // The value is stored as its float text, so 36.5f becomes 36.5.
                BaseData.TMP ptmp = new BaseData.TMP();
                ptmp.TMP1 = fTmp + "";
                ptmp.TIME = BaseData.getTime();
                saveFileThread.saveTEP(ptmp, MainActivity.userInfo.username);
            }

        }
    }

    @Override
    public void OnGetTmpStatus(int status, int hw_major, int hw_minor,
                               int sw_major, int sw_minor) {
    }

    @Override
    public void OnGetNIBPMode(int mode) {

    }
}
/**
 * Work run when a staratRecvFileTimeOut timeout fires; it runs on the Timer thread, not on the
 * Handler's.
 */
private interface ITimeOutToDo {
    void toDo();
}
}
