/*
 * Drives a serial-port card reader and reports what it reads to a Handler. open() loads the
 * protocol switches from default preferences, opens port Port at BaudRate, powers the line chosen
 * by Power and starts a ReadThread, which idles until start() sets startFlag. In each pass the
 * thread sends one command per enabled protocol through sendcmd, joins the hex replies, removes
 * one fixed marker string and posts the result as a Message with what LF and the text under
 * "data". pause() stops passes without ending the thread, and close() ends the thread, closes the
 * streams and port and switches power off. The port, streams, thread and handler are static, so
 * every HFManager instance shares them, and ConfigFragment writes the protocol and continuous-scan
 * fields directly.
 */
package com.dallatix.HF;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.talvebex.hfservice.ConfigFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class HFManager {

    private static final String TAG = "Moss, " + HFManager.class.getSimpleName();
    /**
     * Serial port number used by both SerialPort and close(Port); a value of 0 also switches on
     * scanner power in openPower.
     */
    public static int Port = 13;
    /**
     * Selects the power line that openPower and closePower switch; 0 to 4 match the labels in
     * getPowrString, and any other value switches none of them.
     */
    public static int Power = 4;
    public static int BaudRate = 38400;
    public static boolean Circulate = true;  // 是否循环扫描

    /**
     * Must be set before open(), which reads the default preferences through it.
     */
    public static Context mcontext;
    /**
     * Read by ReadThread at the start of every pass, so a change made by ConfigFragment takes
     * effect on the next pass without reopening.
     */
    public static boolean  Legic = true;
    public static boolean  is1443A = false;
    public static boolean  is15693 = false;
    private SharedPreferences.Editor editor;
    private SharedPreferences mDefaultSP;

    protected OutputStream mOutputStream;
    private static InputStream mInputStream;
    private static ReadThread mReadThread;
    private String getStruts = "0400005A52";
    /**
     * Hex command strings turned into bytes by sendcmd; ReadThread sends one per enabled protocol
     * flag.
     */
    private String getUid_RFstandard = "040100438A";
    private String getUid_15693 = "0401015203";
    private String getUid_14443A = "0401026098";

    private static SerialPort mSerialPort;

    /**
     * Used as msg.what on every posted result, so receivers can pick scan results out from their
     * other messages.
     */
    public static int LF = 1004; // 线程发消息所用
    private static Handler handler;  // 外部传进来的 handler
    /**
     * Both flags are volatile because they are written on the caller's thread and read by
     * ReadThread.
     */
    private volatile boolean runFlag = true;// 控制接收线程 run 状态
    private volatile boolean startFlag = false;  // 扫描状态，true : 启动扫描, false : 停止扫描
    /**
     * A reply equal to any entry in this list is left out of the posted result.
     */
    private List<String> mydatamodel = new ArrayList<>();
    /**
     * Label for the current Power value, shown in the about dialog of ConfigActivity; an unknown
     * value gives "".
     */
    public static String getPowrString(){
        switch (Power){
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
     * mcontext must already be set, which ConfigFragment.onCreate does. The protocol flags are
     * reloaded from preferences on every open. Returns false when the port cannot be opened.
     */
    public boolean open(Handler mHandler){
        // Both flags are reset so the new thread starts idle and is not ended at once by the
        // runFlag = false that an earlier close() left behind.
        startFlag = false;
        runFlag = true;
        mDefaultSP = PreferenceManager.getDefaultSharedPreferences(HFManager.mcontext);
        Legic = mDefaultSP.getBoolean(ConfigFragment.KEY_LEGIC, true);
        is1443A = mDefaultSP.getBoolean(ConfigFragment.KEY_1443A, false);
        is15693 = mDefaultSP.getBoolean(ConfigFragment.KEY_15693, false);
        handler = mHandler;

        try {
            // A SecurityException or IOException from here on makes open() return false; power is
            // switched on only once the port has opened.
            mSerialPort = new SerialPort(Port, BaudRate, 0);
            openPower();
            mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();

            // The thread starts only after both streams are assigned, because sendcmd reads and
            // writes through them.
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

        // Port 0 gets scanner power on top of the selected line, so Port 0 with Power 4 turns on
        // both the rfid and the scanner lines.
        if (Port == 0) {
            mSerialPort.scaner_poweron();
        }
    }

    public void setHandler(Handler handler) {
        HFManager.handler = handler;
    }

    public void pause() {
        startFlag = false;
    }
// 启动扫描
    public void start() {
        if (mInputStream != null) {
            try {
                // Throws away up to 128 waiting bytes so that old data is not taken as the reply
                // to the first command.
                mInputStream.read(new byte[128]);   // 开始，清空缓冲区
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        startFlag = true;   // 线程中判断，如果是 true，则开始扫描
    }

    /**
     * The loop flags are cleared before the streams close, so the thread stops issuing commands.
     * interrupt() also wakes it from the sleeps in sendcmd, which then return null. After a failed
     * open() there are no streams to close.
     */
    public boolean close() {
        Log.v(TAG, "close " + Port + ", Rfid 5V");
        if (mReadThread != null) {
            startFlag = false;
            runFlag = false;
            mReadThread.interrupt();
        }
        try {
            if (mInputStream != null) mInputStream.close();
            if (mOutputStream != null) mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Port close and power-off run only when open() got as far as creating a SerialPort.
        if (mSerialPort != null) {
            mSerialPort.close(Port);
            closePower();
        }
        return true;
    }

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
        // Mirrors openPower, so the extra scanner power for Port 0 is switched off as well.
        if (Port == 0) {
            mSerialPort.scaner_poweroff();
        }

    }

    // 发送指令，返回响应数据的十六进制字符串，出错时返回 null
    private String sendcmd(String cmd) {
        if (mOutputStream != null) {
            try {
                // Drains up to 4960 waiting bytes so that leftovers from an earlier command are
                // not read as this reply.
                mInputStream.read(new byte[4960]);  // 清缓存
                byte[] sendbyte = Tools.HexString2Bytes(cmd);   // 转二进制
                mOutputStream.write(sendbyte);      // 发出命令
                Thread.sleep(10);
                byte[] buffer = new byte[128];
                int size = 0;
                if ((mInputStream.available() >= 0) && (size >= 0)) {
                    // After 10 ms plus 200 ms a single read of at most 128 bytes is taken as the
                    // whole reply; anything that arrives later is drained by the next call.
                    Thread.sleep(200);  // 等待响应
                    size = mInputStream.read(buffer);   // 响应数据
                    // Only the bytes actually read are copied, so the hex string covers the reply
                    // and none of the unused buffer.
                    byte[] respBytes = new byte[size];
                    System.arraycopy(buffer, 0, respBytes, 0, size);
                    return Tools.Bytes2HexString(respBytes, size);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private class ReadThread extends Thread {
        byte[] buffer;
        byte[] respBytes;
        int size;
        int available;
        byte[] idBytes = new byte[4];

        @Override
        public void run() {
            super.run();
            while (runFlag) {   // runFlag 初值为 true, 在 close() 时关闭
                buffer = new byte[128];
                // While startFlag is false the loop does nothing else; pause() and a finished
                // single pass both return it here.
                if (startFlag){ // 开始时 startFlag = false， 在为 true 时再去扫描
                    Log.e("run", "starting");
                    String uid = "";
                    try {

                        // Commands go out in a fixed order (Legic, 14443A, 15693) and the replies
                        // are joined in that order with no separator, so two answering protocols
                        // give their two hex strings back to back.
                        if (Legic) {
                            String RecvRF = sendcmd(getUid_RFstandard);
                            Log.e(TAG, "Legic ：" + RecvRF);
                            if (RecvRF != null && !mydatamodel.contains(RecvRF)){
                                uid += RecvRF;
                            }
                        }

                        if (is1443A){
                            String Recv14443a = sendcmd(getUid_14443A);
                            Log.e(TAG, "is1443A :" + Recv14443a);
                            if (Recv14443a != null && !mydatamodel.contains(Recv14443a)){
                                uid += Recv14443a;
                            }
                        }

                        if (is15693){
                            String Recv15693 = sendcmd(getUid_15693);
                            Log.e(TAG, "is15693 :" + Recv15693);
                            if (Recv15693 != null && !mydatamodel.contains(Recv15693)){
                                uid += Recv15693;
                            }
                        }

                        // Every occurrence is removed, so a uid equal to the marker followed by X
                        // becomes X, and one made only of markers becomes "".
                        if (uid.contains("0501000037AA")) {
                            uid = uid.replaceAll("0501000037AA", "");
                        }

                        // Posted even when uid is empty, so receivers get "" after a pass in which
                        // nothing answered.
                        sendMSG(uid);

                        // Circulate comes from the continuous-scan switch. When it is false, only one
                        // pass runs per start().
                        if (Circulate  == false){
                            startFlag = false;  // 单片扫描，则将模式改为 false
                            }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else {
                    continue;
                }
            }
        }

        /**
         * Wraps the id in a Bundle under "data" and posts it with what = LF to the handler from
         * open() or setHandler.
         */
        private void sendMSG(String id_d) {
            Bundle bundle = new Bundle();
            bundle.putString("data", id_d);
            Log.e(TAG, "sendMSG: " + id_d);
            Message msg = new Message();
            msg.what = LF;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
}
