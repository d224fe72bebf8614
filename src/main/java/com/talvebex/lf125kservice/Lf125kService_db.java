/*
 * Runs a single read per start command. Each start turns the reader on, and a StopThread closes it
 * after a timeout unless MyHandler receives a read first. The manager is opened in the constructor
 * and reopened on every later start, because both ways a session ends close it. mIsRunning is
 * shared by the main thread and the timer thread, and further start commands are ignored while it
 * is true. A read is only logged; it ends the session by closing the reader and interrupting the
 * timer.
 */
package com.talvebex.lf125kservice;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dallatix.LF125K.Lf125KManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Lf125kService_db extends Service {
    private Lf125KManager mLf125KManager;
    private Toast mToast;
    private StopThread mStopThread;
    private int mTimeout;
    private int mPrefixIndex;
    private int mSuffixIndex;
    ThreadFactory threadFactory = Executors.defaultThreadFactory();
    ExecutorService mExecutorService = new ThreadPoolExecutor(3, 200, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1024), threadFactory, new ThreadPoolExecutor.AbortPolicy());

    private Handler mHandler = new MyHandler(this);
    /**
     * Volatile because StopThread clears it on its own thread while onStartCommand reads it on the
     * main thread.
     */
    private volatile boolean mIsRunning = false;

    /**
     * The manager is opened once per instance, before onCreate. Each read ends by closing it, so
     * later start commands reopen it.
     */
    public Lf125kService_db() {
        mLf125KManager = new Lf125KManager();
        boolean open = mLf125KManager.open(mHandler);
        Log.d("Huang, Lf125kService", "open=" + open);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isConfig = intent == null || intent.getBooleanExtra("isConfig", false);
        if (mIsRunning || isConfig) {
            Log.i("Huang, Lf125kService", "isRunning return");
            return Service.START_NOT_STICKY;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //设置开启扫描的时间
        Integer timeout = Integer.valueOf(sharedPreferences.getString("timeout_key", "5"));
        // timeout_key holds seconds. Values up to 5 are turned into milliseconds, so "3" gives
        // 3000. Larger values use the millisecond timeout stored in SpUtils, which is 5000 when
        // none was saved.
        if (timeout>5){
            mTimeout= SpUtils.getInstance(this).getTimeout();
        }else {
            mTimeout =timeout*1000;
        }
        //Prefix value parsed
        mPrefixIndex = Integer.valueOf(sharedPreferences.getString("prefix_key", "4"));
        //Suffix value parsed
        mSuffixIndex = Integer.valueOf(sharedPreferences.getString("suffix_key", "3"));
        Log.i("Huang, Lf125kService", "start read");

        // The first start relies on the open done in the constructor. mStopThread is non-null on
        // every later start, and by then the previous session has closed the reader through the
        // timer or the handler.
        if (mStopThread != null) mLf125KManager.open(mHandler);
        mLf125KManager.start();
        mIsRunning = true;
        if (mStopThread==null){
            mStopThread = new StopThread();
            mStopThread.start();
        }else {
            // If the old timer is still sleeping, the interrupt makes it exit without closing the
            // reader, so it cannot end the session started here.
            mStopThread.interrupt();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // a finished thread cannot be started again
            mStopThread = new StopThread();
            mStopThread.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (mLf125KManager != null) {
            mLf125KManager.pause();
            mLf125KManager.close();
            mLf125KManager = null;
        }
        // A sleeping timer that is interrupted exits without touching the manager nulled above.
        if (mStopThread != null) {
            mStopThread.interrupt();
            mStopThread = null;
        }
        mHandler = null;
        super.onDestroy();
    }

    private void showToast(String content) {
        if (mToast == null) {
            mToast = Toast.makeText(this, R.string.start_scan, Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(content);
        }
    }

    private static class MyHandler extends Handler {

        private WeakReference<Lf125kService_db> mWeakReference;

        MyHandler(Lf125kService_db lf125kService) {
            mWeakReference = new WeakReference<>(lf125kService);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Lf125KManager.LF) {
                Lf125kService_db lf125kService = mWeakReference.get();
                // A read that arrives after the service is gone, or after onDestroy nulled the
                // manager, is ignored.
                if (lf125kService == null || lf125kService.mLf125KManager == null) return;
                // The first read ends the session here, and interrupting StopThread keeps the
                // timer from closing the reader a second time.
                lf125kService.mLf125KManager.close();
                lf125kService.mIsRunning = false;
                String data = msg.getData().getString("data");
                mWeakReference.get().mStopThread.interrupt();
                Log.d("Huang, MyHandler", "handleMessage data=" + data);
                Log.d("Huang, MyHandler", "receive data stop read");
            }
        }
    }

    /**
     * Sleeps for mTimeout milliseconds, then closes the reader and clears mIsRunning; an interrupt
     * during the sleep skips both steps.
     */
    private class StopThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(mTimeout);
                mLf125KManager.close();
                mIsRunning = false;
                Log.d("Huang, StopThread", "stop read");
            } catch (InterruptedException e) {
                Log.i("Huang, StopThread", Log.getStackTraceString(e));
            }
        }
    }
}
