/*
 * Runs one timed read per start command. The reader is opened when the service object is
 * constructed and started by onStartCommand. It is closed either by MyHandler when a message of
 * what HFManager.LF arrives or by StopThread after mTimeout milliseconds, whichever comes first.
 * mIsRunning blocks new reads until one of those clears it, and an arriving message interrupts
 * StopThread so its timed close is skipped.
 */
package com.talvebex.hfservice;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dallatix.HF.HFManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HFService_db extends Service {
    ThreadFactory threadFactory = Executors.defaultThreadFactory();
    ExecutorService mExecutorService = new ThreadPoolExecutor(3, 200, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1024), threadFactory, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Field initializers run before the constructor body, so mHandler already exists when the
     * constructor passes it to open.
     */
    private Handler mHandler = new MyHandler(this);
    /**
     * Volatile because StopThread writes it from its own thread while start commands and MyHandler
     * use it on the main thread.
     */
    private volatile boolean mIsRunning = false;
    private HFManager mHFManager;
    private int mPrefixIndex;
    private int mSuffixIndex;
    /**
     * Read length in milliseconds, set by each start command before the new StopThread sleeps on
     * it.
     */
    private int mTimeout;
    private StopThread mStopThread;
    private Toast mToast;

    /**
     * Opens the reader once at construction, so the first start command can start it without
     * reopening.
     */
    public HFService_db() {
        mHFManager = new HFManager();
        boolean open = mHFManager.open(mHandler);
        Log.d("Dev, HFService", "open=" + open);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean isConfig = intent == null || intent.getBooleanExtra("isConfig", false);
        // A start during a running read, or a config-only start, changes nothing.
        if (mIsRunning || isConfig) {
            Log.i("Dev, HFService", "isRunning return");
            return START_NOT_STICKY;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //设置超时时间,如果是自定义的,从SpUtils读取,如果不是,从设置读取
        Integer timeout = Integer.valueOf(sharedPreferences.getString("timeout_key", "5"));
        // List values up to 5 are seconds: "3" gives 3000 ms. Any larger value selects the custom
        // entry, read in milliseconds from SpUtils, 5000 by default.
        if (timeout > 5) { //自定义
            mTimeout = SpUtils.getInstance(this).getTimeout();
        } else {
            mTimeout = timeout * 1000;
        }

        //设置前后固定的字符
        mPrefixIndex = Integer.valueOf(sharedPreferences.getString("prefix_key", "4"));
        mSuffixIndex = Integer.valueOf(sharedPreferences.getString("suffix_key", "3"));

        Log.i("Dev, HFService", "start read");
        // Each read ends by closing the reader, so every start after the first opens it again.
        if (mStopThread != null) mHFManager.open(mHandler);
        mHFManager.start();
        mIsRunning = true;
        if (mStopThread == null) {
            mStopThread = new StopThread();
            mStopThread.start();
        } else {
            // Interrupting the old thread makes its sleep throw, so it exits without closing the
            // reader just started; the 10 ms pause gives it time to end before the replacement
            // starts.
            mStopThread.interrupt();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // a Thread can only be started once
            mStopThread = new StopThread();
            mStopThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        if (mHFManager != null) {
            mHFManager.pause();
            mHFManager.close();
            mHFManager = null;
        }

        if (mStopThread != null) {
            mStopThread.interrupt();
            mStopThread = null;
        }

        mHandler = null;
        super.onDestroy();
    }

    private void showToast(String data) {
        if (mToast == null) {
            mToast = Toast.makeText(HFService_db.this, R.string.start_scan, Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(data);
        }
    }

    /**
     * Sleeps for mTimeout, then closes the reader and clears mIsRunning; an interrupt during the
     * sleep skips both, which is how an arriving message or a newer start cancels it.
     */
    private class StopThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(mTimeout);
                mHFManager.close();
                mIsRunning = false;
                Log.d("Dev, StopThread", "stop read");
            } catch (InterruptedException e) {
                Log.i("Dev, StopThread", Log.getStackTraceString(e));
            }
        }
    }

    private static class MyHandler extends Handler {

        private WeakReference<HFService_db> mWeakReference;

        MyHandler(HFService_db service) {
            mWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HFManager.LF) {
                HFService_db hfService_db = mWeakReference.get();
                // Returns if the service was collected or destroyed, since onDestroy sets
                // mHFManager to null.
                if (hfService_db == null || hfService_db.mHFManager == null) return;
                // Closing here ends the read as soon as data arrives; interrupting StopThread next
                // keeps its timed close from closing the reader again.
                hfService_db.mHFManager.close();
                hfService_db.mIsRunning = false;
                String data = msg.getData().getString("data");
                mWeakReference.get().mStopThread.interrupt();
                Log.d("Dev, MyHandler", "handleMessage data=" + data);
                Log.d("Dev, MyHandler", "receive data stop read");
            }
        }
    }

}
