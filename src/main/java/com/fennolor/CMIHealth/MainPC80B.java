/*
 * Displays a live ECG session from a Bluetooth device. The session runs from data messages that
 * StaticReceive posts to mHandler, which is handed over in onCreate. Each message updates one part
 * of the screen: battery icon, pulse flash, gain, heart rate, status text or smoothing icon. Some
 * messages also speak a text through MainActivity.speech. The DrawECGWave view is a Runnable that
 * runs on its own thread: it starts in onResume, pauses in onPause, and stops in onDestroy. It
 * also posts to mHandler, as does the speech helper. A "disconnect" broadcast closes the screen.
 */
package com.fennolor.CMIHealth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.draw.BackGround;
import com.fennolor.draw.DrawECGWave;
import com.fennolor.net.Share;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.BaseActivity;
import com.fennolor.tools.FileHelper;

public class MainPC80B extends BaseActivity {
    //PC-80B 实时心电测量状态
    private ImageView ImgTitleSpeech;
    /**
     * This message what posts itself again every 500 ms to blink the battery icon while the
     * reported level is 0.
     */
    private static final int BATTERY_ZERO = 0x302;
    /**
     * Battery levels 0 to 3 index this array directly, so a reported level outside that range
     * throws in setBattery.
     */
    private int[] batteryRes = {R.drawable.battery_0, R.drawable.battery_1, R.drawable.battery_2, R.drawable.battery_3};
    private ImageView img_Battery;//Imageview indicate Battery
    private ImageView img_Pulse;//ImageView indicate Pulse
    private ImageView img_Smooth;//ImageView indicate Smooth
    private TextView tv_HR;//TextView indicate Heart Rate
    private TextView tv_Gain;//TextView indicate Gain
    private TextView tv_MSG;//MSG
    private BackGround drawBG;
    private DrawECGWave drawRunable;
    private Thread drawThread;
    private String[] measureResult;
    /**
     * The field starts at 0, so the first speech tap always passes the two-second check.
     */
    private long preTTSTime;//记录上一次TTS被点击的时机


    /**
     * 接受Intent后的信息，若当前蓝牙连接断开则关闭当前界面
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("disconnect"))
                finish();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main_context_pc80b);
        init();
        // From here on, device data is routed to this activity's handler.
        StaticReceive.setmHandler(mHandler);
    }
    /**
     * showPulse posts this message 50 ms after showing the pulse icon, so each pulse gives a short
     * flash.
     */
    public static final int RECEIVEMSG_PULSE_OFF = 0x115;
    private void init(){
        ImgTitleSpeech = (ImageView) findViewById(R.id.main_pc80B_title_speech);

        measureResult = getResources().getStringArray(R.array.ecg_measureres);
        //显示状态的控件
        tv_MSG = (TextView) findViewById(R.id.main_pc80B_MSG);
        tv_Gain = (TextView) findViewById(R.id.main_pc80B_title_gain);
        tv_HR = (TextView) findViewById(R.id.main_pc80B_title_hr);
        img_Battery = (ImageView) findViewById(R.id.main_pc80B_title_battery);
        img_Smooth = (ImageView) findViewById(R.id.main_pc80B_title_smooth);
        img_Pulse = (ImageView) findViewById(R.id.main_pc80B_title_pulse);

        //分享功能
        findViewById(R.id.main_pc80B_title_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs a logged-in user's path; without one, only a toast is shown.
                if (MainActivity.userInfo != null)
                    new Share(MainPC80B.this).share(MainActivity.userInfo.otherPath);
                else
                    Toast.makeText(MainPC80B.this, R.string.user_login_othermode, Toast.LENGTH_SHORT).show();
            }
        });
        //TTS text-to-speech' 文本转换为语音朗读出来
        ImgTitleSpeech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //两次点击间隔至少2秒
                if(System.currentTimeMillis() >= preTTSTime+2000){
                    preTTSTime = System.currentTimeMillis();
                    // The tap toggles playback. While speaking, it stops and shows the play icon.
                    // Otherwise it replays the last message and shows the stop icon only if replay
                    // started. Handler message what 0 with arg1 0 switches the icon back to play.
                    if(MainActivity.speech.isCanReSpeak()){
                        if(MainActivity.speech.isSpeaking()){
                            MainActivity.speech.stopSpeaking();
                            ImgTitleSpeech.setImageResource(R.drawable.speech_play);
                        }else{
                            if(MainActivity.speech.reShowMsg()){
                                ImgTitleSpeech.setImageResource(R.drawable.speech_stop);
                            }
                        }
                    }
                }
            }
        });
        drawRunable = (DrawECGWave) findViewById(R.id.main_pc80B_view_draw);
        drawBG = (BackGround) findViewById(R.id.main_pc80B_view_bg);
        // The wave view shares this handler, so its messages go through the same switch as device
        // data.
        drawRunable.setmHandler(mHandler);
        //监听断开连接的广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("disconnect");
        // The receiver must be unregistered in onDestroy.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        // Without storage, only a warning is shown; live display still works.
        if (!FileHelper.isCanSave())
            Toast.makeText(getApplicationContext(),
                    R.string.const_nosdcard_ecg, Toast.LENGTH_LONG).show();
    }
    //短暂显示脉搏指示
    private void showPulse(boolean isShow) {
        if (isShow) {
            img_Pulse.setVisibility(View.VISIBLE);
            // The sleep runs off the UI thread, and the icon is hidden later by the handler, which
            // runs on the main looper.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(RECEIVEMSG_PULSE_OFF);
                }
            }.start();
        } else
            img_Pulse.setVisibility(View.INVISIBLE);
    }
    //activity starting
    @Override
    protected void onResume() {
        super.onResume();
        // The thread is created only once. Later resumes just continue the runnable that onPause
        // paused.
        if (drawThread == null) {
            drawThread = new Thread(drawRunable, "DrawPC80BThread");
            drawThread.start();
        }
        if (drawRunable.isPause()) {
            drawRunable.Continue();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing is skipped if the draw thread was never started.
        if (drawThread != null) {
            if (!drawRunable.isPause()) {
                drawRunable.Pause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the drawing loop before dropping the thread reference, ends the battery blink, and
        // unregisters the receiver registered in init.
        if (!drawRunable.isStop()) {
            drawRunable.Stop();
        }
        drawThread = null;
        mHandler.removeMessages(BATTERY_ZERO);
        unregisterReceiver(receiver);
    }

    private void setBattery(int progress) {
        setImgResource(img_Battery, batteryRes[progress]);//set Battery Num
        // A zero level starts the blink loop only if none is pending, so repeated zero reports do
        // not stack several loops. Any nonzero level stops the loop and forces the icon visible.
        if (progress == 0) {
            if (!mHandler.hasMessages(BATTERY_ZERO))
                mHandler.sendEmptyMessage(BATTERY_ZERO);
        } else {
            img_Battery.setVisibility(View.VISIBLE);
            mHandler.removeMessages(BATTERY_ZERO);
        }
    }

    private boolean preSmooth = false;

    private void setSmooth(boolean smooth) {
        // The view changes only when the state flips. The stored flag starts false, matching a
        // hidden icon.
        if (smooth != preSmooth) {
            setImgVisible(img_Smooth, smooth);
            preSmooth = smooth;
        }
    }

    private void setImgResource(ImageView img, int res) {
        if (!img.isShown())
            img.setVisibility(View.VISIBLE);
        img.setImageResource(res);
    }

    private void setImgVisible(ImageView img, boolean Show) {
        if (Show)
            img.setVisibility(View.VISIBLE);
        else
            img.setVisibility(View.INVISIBLE);
    }

    private void setGain(int gain) {
        // A gain of zero or less is shown as "x1/2"; a gain of 2 shows "x2". Both the wave and the
        // background grid receive the raw value.
        String gainText =gain<=0?"1/2":gain+"";
        setTVtext(tv_Gain, "x" + gainText);
        drawRunable.setGain(gain);
        drawBG.setGain(gain);
    }

    private void setHR(int HR) {
        // A rate of 0 shows "HR=--". The "0" check in setTVtext never fires here, because the text
        // always has the "HR=" prefix.
        if (HR != 0)
            setTVtext(tv_HR, "HR="+HR);
        else
            setTVtext(tv_HR, "HR=--");

    }

    private void setMSG(String MSG) {
        setTVtext(tv_MSG, MSG);
    }

    private void setTVtext(TextView view, String str) {
        if (view != null) {
            if (!view.isShown())
                view.setVisibility(View.VISIBLE);
            // A null or empty string only makes the view visible and leaves its old text. Exactly
            // "0" becomes the no-data string. Callers pass " " when they want the message line to
            // look blank.
            if (str != null && !str.equals(""))
                if (str.equals("0"))
                    view.setText(getResources().getString(R.string.const_data_nodata));
                else
                    view.setText(str);
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread building the activity (the main
     * thread), so every case may touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RECEIVEMSG_PULSE_OFF:
                    showPulse(false);
                    break;
                case BATTERY_ZERO:
                    // Each pass flips visibility and schedules the next pass. The loop ends only
                    // through removeMessages in setBattery or onDestroy.
                    if (img_Battery.isShown())
                        img_Battery.setVisibility(View.INVISIBLE);
                    else
                        img_Battery.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(BATTERY_ZERO, 500);
                    break;
                case StaticReceive.MSG_DATA_BATTERY:
                    setBattery(msg.arg1);
                    break;
                case StaticReceive.MSG_DATA_PULSE:
                    showPulse(true);
                    break;
                case StaticReceive.MSG_DATA_ECG_FILE_OUT:
                    setMSG(getResources().getString(R.string.measure_ecg_time_out));
                    break;
                case 0:
                    if (msg.arg1 == 0)
                        ImgTitleSpeech.setImageResource(R.drawable.speech_play);
                    break;
                case StaticReceive.MSG_DATA_ECG_STATUS_CH:
                    // arg1 holds the sub-status. arg2, obj or the Bundle carry that sub-status's
                    // values.
                    switch (msg.arg1) {
                        // For file-transfer status, arg2 picks the text. Value 2 also checks obj,
                        // turned into a string and then parsed, and shows the timeout text when it
                        // equals 0. It then pauses the wave and clears its data.
                        case 3:
                            //文件传输状态
                            if (msg.arg2 == 1)
                                setMSG(getResources().getString(R.string.measure_ecg_file_end));
                            else if (msg.arg2 == 0)
                                setMSG(getResources().getString(R.string.measure_ecg_file_ing));
                            else if (msg.arg2 == 2) {
                                setMSG(" ");
                                if (Integer.valueOf(msg.obj + "") == 0)
                                    setMSG(getResources().getString(R.string.measure_ecg_time_out));
                                drawRunable.Pause();
                                drawRunable.cleanWaveData();
                            } else if (msg.arg2 == 3)
                                setMSG(getResources().getString(R.string.measure_ecg_file_error));
                            break;
                        case 7:
                            // obj must hold an Integer here. In mode 0, arg2 equal to 0x80 shows
                            // the smoothing icon.
                            nTransMode = (int) msg.obj;
                            if (nTransMode == 1)
                                setMSG(getResources().getString(R.string.measure_ecg_file_ing));
                            else if (nTransMode == 0) {
                                setMSG("");
                                setSmooth(msg.arg2 == 0x80);
                            }
                            break;
                        case 5:
                            // Smoothing comes from StaticReceive's shared field, not from the
                            // message. Lead-off is both shown and spoken, and the heart rate and
                            // gain come from the Bundle.
                            setSmooth(StaticReceive.smoothingMode == 0x80);
                            if (drawRunable.isPause()) {
                                drawRunable.Continue();
                            }
                            Bundle b2 = msg.getData();
                            b2.getInt("nTransMode");

                            if (b2.getBoolean("bLeadoff")) {
                                setMSG(getResources().getString(R.string.measure_lead_off));
                                if (MainActivity.speech != null)
                                    MainActivity.speech.showMsg(getResources().getString(R.string.measure_lead_off), mHandler, true);
                            } else
                                setMSG(" ");
                            setHR(b2.getInt("nHR"));
                            setGain(b2.getInt("nGain"));
                            break;
                        // This case is the same as case 5 but without the heart rate or smoothing
                        // update.
                        case 4:
                            if (drawRunable.isPause())
                                drawRunable.Continue();
                            Bundle b = msg.getData();
                            if (b.getBoolean("bLeadoff")) {
                                setMSG(getResources().getString(R.string.measure_lead_off));
                                if (MainActivity.speech != null)
                                    MainActivity.speech.showMsg(getResources().getString(R.string.measure_lead_off), mHandler, true);
                            } else
                                setMSG(" ");
                            setGain(b.getInt("nGain"));
                            break;
                        // This sub-status ends a measurement. Only with nTransMode 2 and a
                        // non-null "time" does "nResult" index the result strings, which are then
                        // shown and spoken. Either way the wave stops and is cleared, the heart
                        // rate is refreshed, and smoothing is hidden.
                        case 6:
                            Bundle b1 = msg.getData();
                            nTransMode = b1.getInt("nTransMode");
                            String time = b1.getString("time");
                            //若结果可用则输出测量结果
                            if(nTransMode==2  && time!=null){
                                setMSG(measureResult[b1.getInt("nResult")]);
                                if(MainActivity.speech!=null)
                                    MainActivity.speech.showMsg(getResources().getString(R.string.measure_over)+","+measureResult[b1.getInt("nResult")], mHandler, true);
                            }
                            else {
                                setMSG("");
                            }
                            drawRunable.Pause();
                            drawRunable.cleanWaveData();
                            setHR(b1.getInt("nHR"));
                            setSmooth(false);
                            break;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Written by status cases 6 and 7 and read only right after those writes.
     */
    private int nTransMode = 0;
}
