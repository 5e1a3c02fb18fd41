/*
 * Builds fixed command frames for the device and writes them through one static Isender. Just
 * before each send, the last byte of the frame is filled with a check value worked out from a
 * lookup table. A thread instance sends the data-request frame once a second until its stop flag
 * is set. Static helpers send the status inquiry, ack/nak/rej replies and a time-sync frame on
 * whatever thread calls them. The instance built last is recorded as owner, and when that
 * instance's run() exits it clears the sender, after which every send is silently dropped.
 */
package com.fennolor.ecg;

import com.fennolor.base.BaseThread;
import com.fennolor.base.Isender;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 发送指令循环线程
 */

public class PC80BSendCMDThread extends BaseThread {

    /**
     * Static and shared: each new instance replaces it, and run() of the instance made last sets
     * it to null on exit, so all static senders then do nothing.
     */
    private static Isender sender;//数据发送接口
    /**
     * Volatile so that run() on the sender thread sees an owner set by a constructor on another
     * thread.
     */
    private static volatile PC80BSendCMDThread owner;

    /**
     * setDateAndTime fills bytes 3 to 10, and SendCommand writes the check value into the last
     * byte.
     */
    private static byte[] _command_synctime = {(byte) 0xa5, 0x33, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};//同步时间指令
    private static byte[] _command_ack_set = {(byte) 0xa5, 0x55, 0x01, 0x00, 0x00};//恢复指令通讯:收到帧的正确应答
    private static byte[] _command_nak_set = {(byte) 0xa5, 0x55, 0x01, 0x01, 0x00};//恢复指令通讯:收到帧的错误应答，要求重传
    private static byte[] _command_rej_set = {(byte) 0xa5, 0x55, 0x01, 0x02, 0x00};//恢复指令通讯:收到帧完全不正确，要求重传  
    /**
     * Byte 3 of each data-reply frame is overwritten with the frame id on each call.
     */
    private static byte[] _command_ack_data = {(byte) 0xa5, (byte) 0xaa, 0x02, 0x00, 0x00, 0x00};//恢复指令通讯:收到数据正确应答
    private static byte[] _command_nak_data = {(byte) 0xa5, (byte) 0xaa, 0x02, 0x00, 0x01, 0x00};//恢复指令通讯:收到数据错误应答，要求重传 
    private static byte[] _command_rej_data = {(byte) 0xa5, (byte) 0xaa, 0x02, 0x00, 0x02, 0x00};//恢复指令通讯:收到数据完全不正确，要求重传
    private static byte[] _command_inquire = {(byte) 0xa5, 0x11, 0x03, 0x01, 0x00, 0x00, 0x00};//查询设备状态
    private static byte[] _command_head = {(byte) 0xa5, (byte) 0xff, 0x01, 0x00, 0x00};//请求数据帧


    /**
     * Replaces the sender for all static helpers and takes ownership, so an older instance still
     * running no longer clears the sender when it exits.
     */
    public PC80BSendCMDThread(Isender sd) {
        sender = sd;
        owner = this;
    }

    @Override
    public void run() {
        super.run();
        try {

            // The stop flag comes from BaseThread; an interrupt during the sleep below also ends
            // the loop through the catch.
            while (!this.stop) {
                //发送请求数据帧
                SendCommand(_command_head);
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The owner check stops an older thread that exits after a newer one was built from
            // wiping the newer sender.
            if (owner == this) sender = null;
        }
    }

    //请求设备状态
    public static void sendInquire() {
        // An IOException is printed and swallowed, so the caller is never told the send failed.
        try {
            SendCommand(_command_inquire);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //正确应答
    public static void sendSetACK() {
        try {
            SendCommand(_command_ack_set);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //正确应答
    public static void sendDataACK(int id) {
        try {
            // The cast keeps only the low 8 bits of id; for example, 300 becomes 44.
            _command_ack_data[3] = (byte) id;
            SendCommand(_command_ack_data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //错误应答，要求重传
    public static void sendSetNAK() {
        try {
            SendCommand(_command_nak_set);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //错误应答，要求重传
    public static void sendDataNAK(int id) {
        try {
            _command_nak_data[3] = (byte) id;
            SendCommand(_command_nak_data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //错误应答，要求重传
    public static void sendSetREJ() {
        try {
            SendCommand(_command_rej_set);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //错误应答，要求重传
    public static void sendDataREJ(int id) {
        try {
            _command_rej_data[3] = (byte) id;
            SendCommand(_command_rej_data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //发送同步时间
    public static void sendTIME() {
        try {
            setDateAndTime();
            SendCommand(_command_synctime);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void setDateAndTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String[] d = formatter.format(curDate).split(" ");
        Calendar cal = Calendar.getInstance();
        cal.setTime(curDate);

        // Each field is parsed back from the formatted string; for 14:05:09, byte 3 is 9, byte 4
        // is 5 and byte 5 is 14.
        _command_synctime[3] = (byte) (Integer.valueOf(d[1].split(":")[2]).intValue() + 0);//sec
        _command_synctime[4] = (byte) (Integer.valueOf(d[1].split(":")[1]).intValue() + 0);//min
        _command_synctime[5] = (byte) (Integer.valueOf(d[1].split(":")[0]).intValue() + 0);//hour
        _command_synctime[6] = (byte) (Integer.valueOf(d[0].split("/")[2]).intValue() + 0);//day
        _command_synctime[7] = (byte) (Integer.valueOf(d[0].split("/")[1]).intValue() + 0);//month
        // The year is split low byte first; a year of 4660 (0x1234) puts 0x34 in byte 8 and 0x12
        // in byte 9.
        int year = Integer.valueOf(d[0].split("/")[0]).intValue() & 0x0000FFFF;
        _command_synctime[8] = (byte) (year & 0x00FF);//year
        _command_synctime[9] = (byte) (year >>> 8);//year
        // Calendar numbers the days from 1 for Sunday to 7 for Saturday.
        _command_synctime[10] = (byte) cal.get(Calendar.DAY_OF_WEEK);//weekday

    }


    /**
     * 更新校验码
     *
     * @param srcCRC 指令数据，最后一个字节写入校验码
     * @param length 参与计算的长度（含校验字节）
     */
    public static void getCRC(byte[] srcCRC, int length) {
        byte crc = 0;
        int i;
        // Each byte before the last is XORed with the running value, and the table entry at that
        // masked index becomes the new value; with length 5, bytes 0 to 3 are folded in.
        for (i = 0; i < length - 1; i++) {
            crc = crc_table[(srcCRC[i] ^ crc) & 0xff];
        }
        // When the loop ends, i equals length - 1, so the result goes into the last counted byte.
        srcCRC[i] = crc;
    }

    private static void SendCommand(byte[] cmd) throws IOException {
        // A null sender makes every send a silent no-op with no exception.
        if (sender != null) {
            // The check value is recomputed on each send, so it covers bytes patched in place just
            // before, such as ids and time fields.
            getCRC(cmd, cmd.length);
            sender.send(cmd);
        }
    }

    /**
     * Indexed by (data byte XOR running value) & 0xff, so the masked index always falls in the
     * range 0 to 255.
     */
    static byte[] crc_table = {
            0, 94, -68, -30, 97, 63, -35, -125, -62, -100, 126, 32, -93, -3, 31, 65, -99,
            -61, 33, 127, -4, -94, 64, 30, 95, 1, -29, -67, 62, 96, -126, -36, 35, 125, -97, -63, 66,
            28, -2, -96, -31, -65, 93, 3, -128, -34, 60, 98, -66, -32, 2, 92, -33, -127, 99, 61, 124,
            34, -64, -98, 29, 67, -95, -1, 70, 24, -6, -92, 39, 121, -101, -59, -124, -38, 56, 102,
            -27, -69, 89, 7, -37, -123, 103, 57, -70, -28, 6, 88, 25, 71, -91, -5, 120, 38, -60, -102,
            101, 59, -39, -121, 4, 90, -72, -26, -89, -7, 27, 69, -58, -104, 122, 36, -8, -90, 68, 26,
            -103, -57, 37, 123, 58, 100, -122, -40, 91, 5, -25, -71, -116, -46, 48, 110, -19, -77, 81,
            15, 78, 16, -14, -84, 47, 113, -109, -51, 17, 79, -83, -13, 112, 46, -52, -110, -45, -115,
            111, 49, -78, -20, 14, 80, -81, -15, 19, 77, -50, -112, 114, 44, 109, 51, -47, -113, 12, 82,
            -80, -18, 50, 108, -114, -48, 83, 13, -17, -79, -16, -82, 76, 18, -111, -49, 45, 115, -54,
            -108, 118, 40, -85, -11, 23, 73, 8, 86, -76, -22, 105, 55, -43, -117, 87, 9, -21, -75, 54,
            104, -118, -44, -107, -53, 41, 119, -12, -86, 72, 22, -23, -73, 85, 11, -120, -42, 52, 106,
            43, 117, -105, -55, 74, 20, -10, -88, 116, 42, -56, -106, 21, 75, -87, -9, -74, -24, 10, 84,
            -41, -119, 107, 53,
    };

}
