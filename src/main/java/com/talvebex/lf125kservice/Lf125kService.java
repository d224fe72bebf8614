/*
 * Runs a long-lived service that switches a Lf125KManager reader on and off with each non-config
 * start command, and turns every read it reports into input broadcasts. The manager posts reads to
 * MyHandler, which passes the data string to inputMessage. inputMessage adds the prefix and suffix
 * chosen in preferences, sends one to three android.rfid.INPUT broadcasts and may play a sound.
 * mIsRunning records that reading was requested, while mLf125KManager is non-null only while a
 * reader is open. A screen receiver closes the reader on screen off and reopens it on screen on;
 * the same events unregister and re-register the function-key receiver.
 */
package com.talvebex.lf125kservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dallatix.LF125K.Lf125KManager;

import java.lang.ref.WeakReference;

public class Lf125kService extends Service {
    /**
     * Non-null only while a reader is open; every close path sets it back to null, so later code
     * can test it for an open reader.
     */
    private Lf125KManager mLf125KManager;
    private Toast mToast;

    /**
     * Built during construction, which happens on the main thread, so reads reported through it
     * are handled on the main thread; onDestroy sets it to null.
     */
    private Handler mHandler = new MyHandler(this);
    /**
     * Set and cleared only by onStartCommand; it records that reading was requested, not that a
     * reader is currently open.
     */
    private boolean mIsRunning = false;
    private KeyReceiver mKeyReceiver = new KeyReceiver();
    /**
     * Guards both directions because the screen receiver calls register and unregister again and
     * again, and unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean mKeyReceiverRegisterFlag = false;

    @Override
    public void onCreate() {
        // Both receivers are registered on the application context, so onDestroy has to unregister
        // them or they outlive the service.
        registerScreenReceiver();
        registerKeyReceiver();
        super.onCreate();
        //当sdk版本大于等于26时，
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel, and the id set on the builder below must
            // match channelId.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "channel";
            String channelName = "channel_name";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setContentTitle("下拉列表中的Title") //设置下拉列表里的标题
                    .setContentText("要显示的内容")//设置上下文内容
                    .setWhen(System.currentTimeMillis()) //设置该通知发生的时间
                    .setChannelId(channelId);//设置通道id，与上面新建的通道id一致即可。

            Notification notification = builder.build(); //获取notification
            // Below API 26 this block is skipped, so no notification is posted and the service is
            // not made foreground.
            startForeground(10086, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Util.initSoundPool(this);
        // A start with isConfig set, or a restart of the sticky service (no intent), leaves the
        // reading state untouched. The sound pool above is still initialised.
        boolean isConfig = intent == null || intent.getBooleanExtra("isConfig", false);
        if (isConfig) {
            Log.i("Huang, Lf125kService", "isRunning return");
            return Service.START_NOT_STICKY;
        }
        // Each non-config start flips the state: a running reader is paused, closed and dropped,
        // otherwise a new manager is opened with mHandler as the target for its reads and then
        // started.
        if (mIsRunning) {
            Log.i("Huang, Lf125kService", "stop read");
            mLf125KManager.pause();
            mLf125KManager.close();
            mLf125KManager = null;
            showToast(getString(R.string.stop_scan));
            mIsRunning = false;
        } else {
            Log.i("Huang, Lf125kService","start read");
            mLf125KManager = new Lf125KManager();
            // The open result is only logged; start() and mIsRunning = true follow even when open
            // returns false.
            boolean open = mLf125KManager.open(mHandler);
            Log.d("Huang, Lf125kService", "open=" + open);

            mLf125KManager.start();
            mIsRunning = true;
            showToast(getString(R.string.start_scan));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        unregisterKeyReceiver();
        unregisterScreenReceiver();
        // The manager is already null after a toggle-off or after screen off, hence the check.
        if (mLf125KManager != null) {
            mLf125KManager.pause();
            mLf125KManager.close();
            mLf125KManager = null;
        }
        mHandler = null;
        Log.i("Huang, Lf125kService", "[onDestroy]");
        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * One Toast is reused, so a new message replaces the previous text instead of queuing another
     * toast.
     */
    private void showToast(String content) {
        if (mToast == null) {
            mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(content);
            mToast.show();
        }
    }

    /**
     * Static, and holding the service only weakly, so queued messages do not keep a destroyed
     * service reachable. Only Lf125KManager.LF messages are handled, and the read arrives as the
     * "data" string in the message bundle.
     */
    private static class MyHandler extends Handler {

        private WeakReference<Lf125kService> mWeakReference;

        MyHandler(Lf125kService lf125kService) {
            mWeakReference = new WeakReference<>(lf125kService);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Lf125KManager.LF) {
                Lf125kService lf125kService = mWeakReference.get();
                String data = msg.getData().getString("data");
                Log.d("Huang, MyHandler", "handleMessage data=" + data);
                // The data is logged before this check, so a read that arrives after the service
                // is gone is still logged but then dropped.
                if (lf125kService == null) return;
                lf125kService.inputMessage(lf125kService, data);
            }
        }
    }

    /**
     * prefix_key and suffix_key are 1-based indices into additional_entry_str: 3 means no text but
     * a separate empty broadcast with enter set, 5 means the custom string from SpUtils, and any
     * other n uses entry n-1. With the defaults, prefix 4 and suffix 3, the read "1234" becomes
     * entry[3] + "1234", sent with enter false and followed by an empty broadcast with enter true.
     * A non-numeric value makes Integer.valueOf throw, and indices other than 3 and 5 must lie
     * between 1 and the array length.
     */
    private void inputMessage(Lf125kService lf125kService, String data) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int prefixIndex = Integer.valueOf(sharedPreferences.getString("prefix_key", "4"));
        int suffixIndex = Integer.valueOf(sharedPreferences.getString("suffix_key", "3"));
        String[] stringArray = lf125kService.getResources().getStringArray(R.array.additional_entry_str);
        if (prefixIndex != 3) {
            if (prefixIndex != 5) {
                data = stringArray[prefixIndex - 1] + data;
            } else {
                SpUtils spUtils = SpUtils.getInstance(this);
                String prefixCustomChar = spUtils.getPrefixCustomChar();
                data = prefixCustomChar + data;
            }
        } else {
            // This empty enter broadcast is sent before the data broadcast below.
            sendToInput("", true);
        }
        if (suffixIndex != 3) {
            if (suffixIndex != 5) {
                data = data + stringArray[suffixIndex - 1];
                sendToInput(data, false);
            } else {
                SpUtils spUtils = SpUtils.getInstance(this);
                String suffixCustomChar = spUtils.getSuffixCustomChar();
                data = data + suffixCustomChar;
                sendToInput(data, false);
            }
        } else {
            sendToInput(data, false);
            sendToInput("", true);
        }
        boolean openVoice = sharedPreferences.getBoolean("key_voice", true);
        if (openVoice) {
            Util.play(1, 0);
        }
    }


    /**
     * Each call sends one android.rfid.INPUT broadcast carrying the text in "data" and the boolean
     * "enter" flag.
     */
    private void sendToInput(String data, boolean enterFlag) {
        Intent intent = new Intent();
        intent.setAction("android.rfid.INPUT");
        intent.putExtra("data", data);
        intent.putExtra("enter", enterFlag);
        sendBroadcast(intent);
    }

    /**
     * 初始化广播
     */
    private void registerKeyReceiver() {
        if (!mKeyReceiverRegisterFlag) {
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("android.rfid.FUN_KEY");
            mFilter.addAction("android.intent.action.FUN_KEY");
            getApplication().registerReceiver(mKeyReceiver, mFilter);
            mKeyReceiverRegisterFlag = true;
        }
    }

    /**
     * 取消广播
     */
    private void unregisterKeyReceiver() {
        if (mKeyReceiverRegisterFlag) {
            getApplication().unregisterReceiver(mKeyReceiver);
            mKeyReceiverRegisterFlag = false;
        }
    }

    /**
     * Screen off stops listening for function keys and releases the reader. Screen on reopens it
     * only if mIsRunning and service_switch (default false) are both true and no reader is open.
     * mIsRunning stays true while the screen is off, so the next screen-on resumes reading.
     */
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean isOpen = sharedPreferences.getBoolean("service_switch", false);
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // The null check stops a repeated screen-on from opening a second reader over one
                // that is already open.
                if (mIsRunning && isOpen && mLf125KManager == null) {
                    mLf125KManager = new Lf125KManager();
                    boolean open = mLf125KManager.open(mHandler);
                    mLf125KManager.start();
                    Log.d("Huang, Lf125kService", "screen on, start read " + open);
                }
                // Runs even when not reading, undoing the unregister done at screen off.
                registerKeyReceiver();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                unregisterKeyReceiver();
                if (mIsRunning && isOpen) {
                    mLf125KManager.pause();
                    mLf125KManager.close();
                    mLf125KManager = null;
                    Log.d("Huang, Lf125kService", "screen off, stop read");
                }
            }
        }
    };

    private void registerScreenReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered once in onCreate with no guard flag; onDestroy unregisters it once.
        getApplication().registerReceiver(mScreenReceiver, mFilter);
    }

    private void unregisterScreenReceiver() {
        getApplication().unregisterReceiver(mScreenReceiver);
    }
}
