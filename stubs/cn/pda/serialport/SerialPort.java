package cn.pda.serialport;

import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Stand-in for the terminal's serial port and its power lines, which are not on this machine.
 * Serial port N is a TCP connection to a reader played by another program: host from the system
 * property serialport.host (default localhost), TCP port serialport.baseport (default 50000) + N.
 * Like a serial line opened without blocking, its input stream returns 0 when nothing is waiting.
 * The power lines are only noted in the log.
 */
public class SerialPort {

    private static final String TAG = "SerialPort";
    private final Socket mSocket;

    public SerialPort(int port, int baudrate, int flags) throws SecurityException, IOException {
        mSocket = new Socket(System.getProperty("serialport.host", "localhost"),
                Integer.getInteger("serialport.baseport", 50000) + port);
        Log.d(TAG, "open " + port + " at " + baudrate);
    }

    public InputStream getInputStream() throws IOException {
        return new FilterInputStream(mSocket.getInputStream()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int waiting = Math.min(len, in.available());
                return waiting == 0 ? 0 : in.read(b, off, waiting);
            }
        };
    }

    public OutputStream getOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    public void close(int port) {
        Log.d(TAG, "close " + port);
        try {
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void power_3v3on() {
        Log.d(TAG, "power_3v3on");
    }

    public void power_3v3off() {
        Log.d(TAG, "power_3v3off");
    }

    public void power_5Von() {
        Log.d(TAG, "power_5Von");
    }

    public void power_5Voff() {
        Log.d(TAG, "power_5Voff");
    }

    public void scaner_poweron() {
        Log.d(TAG, "scaner_poweron");
    }

    public void scaner_poweroff() {
        Log.d(TAG, "scaner_poweroff");
    }

    public void psam_poweron() {
        Log.d(TAG, "psam_poweron");
    }

    public void psam_poweroff() {
        Log.d(TAG, "psam_poweroff");
    }

    public void rfid_poweron() {
        Log.d(TAG, "rfid_poweron");
    }

    public void rfid_poweroff() {
        Log.d(TAG, "rfid_poweroff");
    }
}
