/*
 * Reads ID frames from a serial port and posts them to a Handler. open() creates the SerialPort
 * from the static Port and BaudRate, powers it in the mode set by Power and starts a ReadThread.
 * That thread loops while runFlag holds, but it reads only after start() sets startFlag and stops
 * reading when pause() or close() clears it. Frames of more than ten bytes that start with 2 and
 * pass checkByte are sent as their ten characters, or, when Hex is false, as the decimal of their
 * last six hex characters. close() stops the thread, closes the stream and port, and removes
 * power.
 */
package com.dallatix.LF125K;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.pda.serialport.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 读卡及解码
 */

public class Lf125KManager {

    private static final String TAG = "Morgan, " + Lf125KManager.class.getSimpleName();
    /**
     * Port number given to SerialPort and to close(); port 0 also gets scanner power in openPower
     * and closePower.
     */
    public static int Port = 13;//USB2SerialID
    /**
     * Selects the supply switched by openPower and closePower and named by getPowrString: 0 to 4,
     * while any other value switches nothing and gives an empty name.
     */
    public static int Power = 4;//上电方式
    public static int BaudRate = 9600;
    /**
     * Read by ReadThread for each frame, so a change made by ConfigFragment applies from the next
     * frame.
     */
    public static boolean Hex = true;//数据形式 true=hex, false=十进制
    /**
     * Value put in Message.what for each id that sendMSG posts.
     */
    public static int LF = 1004;
    private static SerialPort mSerialPort;
    private static InputStream mInputStream;
    /**
     * Both flags are written on the caller's thread and read by ReadThread, hence volatile;
     * runFlag ends the loop, startFlag gates reading inside it.
     */
    private volatile boolean runFlag = true;
    private volatile boolean startFlag = false;
    /**
     * Static, so open() or setHandler() on any instance changes where every ReadThread posts.
     */
    private static Handler handler;
    private static ReadThread mReadThread;

    /**
     * 返回当前上电方式的名称
     */
    public static String getPowrString() {
        switch (Lf125KManager.Power) {
            case 0:
                return "Power_3v3";
            case 1:
                return "Power_5v";
            case 2:
                return "Power_Scaner";
            case 3:
                return "Power_Psam";
            case 4:
                return "Power_Rfid";
        }
        return "";
    }

    /**
     * 打开串口、上电并启动读卡线程
     */

    public boolean open(Handler mHandler) {
        // Reset before the thread starts, so it idles until start() is called and a manager that
        // was closed earlier can run again.
        startFlag = false;
        runFlag = true;
        handler = mHandler;
        try {
            mSerialPort = new SerialPort(Port, BaudRate, 0);
            openPower();
            mInputStream = mSerialPort.getInputStream();
            mReadThread = new ReadThread();
            mReadThread.start();
            Log.v(TAG, Port + ", Rfid 5V, " + BaudRate);
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 根据上电方式调用对应的上电方法
     */
    private void openPower() {
        switch (Power) {
            case 0:
                mSerialPort.power_3v3on();
                break;
            case 1:
                mSerialPort.power_5Von();
                break;
            case 2:
                mSerialPort.scaner_poweron();
                break;
            case 3:
                mSerialPort.psam_poweron();
                break;
            case 4:
                mSerialPort.rfid_poweron();
                break;
        }
        // Port 0 also gets scanner power whatever Power is, so with Power 2 scaner_poweron runs
        // twice.
        if (Port == 0) mSerialPort.scaner_poweron();
    }

    public void setHandler(Handler handler) {
        Lf125KManager.handler = handler;
    }

    /**
     * 设置无扫描标志
     */
    public void pause() {
        // The read thread keeps looping but stops reading the stream.
        startFlag = false;
    }

    /**
     * 设置可扫描标志
     */
    public void start() {
        // Reads up to 128 bytes and discards them, so data buffered while paused is not decoded as
        // a fresh frame.
        if (mInputStream != null) {
            try {
                mInputStream.read(new byte[128]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        startFlag = true;
    }

    /**
     * 关闭扫描时，下电、关闭串口、中断读卡线程
     */
    public boolean close() {
        Log.v(TAG, "close " + Port + ", Rfid 5V");
        // Clearing runFlag ends the loop; the interrupt cuts short a sleep in read() or run(),
        // whose handlers only print the exception before the loop tests runFlag.
        if (mReadThread != null) {
            startFlag = false;
            runFlag = false;
            mReadThread.interrupt();
        }
        try {
            // After a failed open() there is no stream to close.
            if (mInputStream != null) mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed stream close returns here, before the port is closed and power removed.
            return false;
        }
        if (mSerialPort != null) {
            // Port and power are touched only if open() got as far as creating the SerialPort.
            mSerialPort.close(Port);
            closePower();
        }
        return true;
    }

    /**
     * 根据上电方式关闭上电
     */
    private void closePower() {
        switch (Power) {
            case 0:
                mSerialPort.power_3v3off();
                break;
            case 1:
                mSerialPort.power_5Voff();
                break;
            case 2:
                mSerialPort.scaner_poweroff();
                break;
            case 3:
                mSerialPort.psam_poweroff();
                break;
            case 4:
                mSerialPort.rfid_poweroff();
                break;

        }
        if (Port == 0) mSerialPort.scaner_poweroff();
    }

    /**
     * Returns bytes 1 to 10 as a string in the platform charset, or null unless data has at least
     * 11 bytes and byte 0 is 2; e.g. 2,'0','1','0','0','A','B','C','D','E','F' gives "0100ABCDEF".
     */
    private String handleData2hex(byte[] data) {
        byte[] idBytesASC = new byte[10];
        if (data == null) return null;
        if (data[0] != 2) return null;
        if (data.length > 10) {
            System.arraycopy(data, 1, idBytesASC, 0, 10);
        } else {
            return null;
        }
        return new String(idBytesASC);
    }

    /**
     * 读卡及解码
     *
     * @param data 扫描的数据
     * @return id
     */
    private static String handleData(byte[] data) {
        // Bytes 5 to 10 are the last six of the ten frame characters; parsed as hex they fit an
        // int, since the largest value is 0xFFFFFF, 16777215.
        byte[] idBytes = new byte[6];
        int idInt;
        if (data == null) return null;
        if (data[0] != 2) return null;
        if (data.length > 10) {
            System.arraycopy(data, 5, idBytes, 0, 6);
        } else {
            return null;
        }
        try {
            idInt = Integer.parseInt(new String(idBytes), 16);
        } catch (NumberFormatException e) {
            return null; // '@' passes checkByte but is no hex digit
        }
        // Decimals of five to nine digits are padded to ten and shorter ones stay as they are:
        // "00ABCD" is 43981 and becomes "0000043981", while "000010" is 16 and stays "16".
        String id = idInt + "";
        switch (id.length()) {
            case 9:
                id = "0" + id;
                break;
            case 8:
                id = "00" + id;
                break;
            case 7:
                id = "000" + id;
                break;
            case 6:
                id = "0000" + id;
                break;
            case 5:
                id = "00000" + id;
                break;
        }
        return id;
    }

    /**
     * Same frame check and slice as handleData2hex, but the ten bytes are decoded as US-ASCII
     * instead of the platform charset.
     */
    private static String handleData2d(byte[] data) {
        byte[] idBytes = new byte[10];
        if (data == null) return null;
        if (data[0] != 2) return null;
        if (data.length > 10) {
            System.arraycopy(data, 1, idBytes, 0, 10);
        } else {
            return null;
        }
        return new String(idBytes, StandardCharsets.US_ASCII);
    }

    /**
     * 读取缓冲区中的数据
     *
     * @return 读到的数据
     */
    private static byte[] read() {
        int dataSize;
        byte[] resp;
        try {
            // Waits 10 ms once data appears so the rest of the frame can arrive, then reads
            // everything available into a buffer of exactly that size.
            if (mInputStream.available() > 0) {
                Thread.sleep(10);
                dataSize = mInputStream.available();
                resp = new byte[dataSize];
                mInputStream.read(resp);
                // Reads of three bytes or fewer are dropped; null is also returned when nothing is
                // waiting, after another 10 ms sleep, or after an exception.
                if (dataSize > 3) return resp;
            }
            Thread.sleep(10);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs at least 11 bytes; run() calls it only after handleData2hex succeeded, which ensures
     * that. Each of bytes 1 to 10 must appear in the table, so lowercase hex letters fail.
     */
    private static boolean checkByte(byte[] bs) {
        byte[] idBytes = new byte[10];
        System.arraycopy(bs, 1, idBytes, 0, 10);
        byte[] bytes = new byte[]{
                48, 49, 50, 51, 52, 53, 54, 55, 56, 57, // 0-9
                64, 65, 66, 67, 68, 69, 70 // @, A-F
        };
        for (byte aByte : idBytes) {

            if (!bsContainB(aByte, bytes)) {
                return false;
            }
        }
        return true;
    }

    private static boolean bsContainB(byte b, byte[] bs) {
        for (int i = 0; i < bs.length; i++) {
            if (b == bs[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读卡线程
     */
    private class ReadThread extends Thread {


        byte[] idBytes = new byte[4];
        byte[] buffer;
        int size, available;
        byte[] respBytes;

        @Override
        public void run() {
            super.run();
            // While startFlag is false each pass only tests the flags; runFlag turning false ends
            // the thread.
            while (runFlag) {
                buffer = new byte[128];
                if (startFlag) {
                    // A null stream ends the thread; open() assigns it before starting the thread.
                    if (mInputStream == null) return;
                    respBytes = read();
                    if (respBytes != null) {
                        // Both decodings are made for every frame, and the checks below decide
                        // which one, if any, is sent.
                        String id_hex = handleData2hex(respBytes);
                        String id_d = handleData(respBytes);
                        // An id is sent only when the frame passes both the framing check and the
                        // character check, and as a decimal only when its last six characters are
                        // hex digits.
                        if (id_hex != null && checkByte(respBytes)) {
                            if (Hex)
                                sendMSG(id_hex);
                            else if (id_d != null)
                                sendMSG(id_d);

                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * 通过Handler发送扫描到的数据
         *
         * @param id_d 扫描到的数据
         */
        private void sendMSG(String id_d) {
            // Posts a Bundle with key "data" and what LF to whichever handler is set at send time.
            Bundle bundle = new Bundle();
            bundle.putString("data", id_d);
            Message msg = new Message();
            msg.what = LF;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
}
