package com.fennolor.ecg;

import java.util.Vector;

/**
 * State of the PC-80B stream that AnalyseData keeps between frames.
 */
public class StatusMsg {

    //设备请求的传输方式: -1 无, 0 实时, 1 文件
    public static int transMode = -1;
    //上次报告的电量, -1 未报告
    public static int power = -1;
    //文件传输: 已收到的字节及下一个包号
    public static Vector<Integer> fileData = new Vector<Integer>();
    public static int fileNum = 0;
    //最后一帧的时间
    public static long lastFrameTime = 0;

    //清除参数, 新的数据流从头开始
    public static void cleanPRAR() {
        transMode = -1;
        power = -1;
        fileData = new Vector<Integer>();
        fileNum = 0;
        lastFrameTime = System.currentTimeMillis();
    }
}
