/*
 * Runs the reader as a foreground service that a key press toggles on and off, and closes it while
 * the screen is off. Each start command from KeyReceiver either creates an HFManager, opens it
 * with mHandler and starts it, or pauses, closes and drops it; mIsRunning records which. Messages
 * of what HFManager.LF reach MyHandler, which hands their "data" string to inputMessage. There the
 * prefix and suffix settings wrap it, sendToInput broadcasts it, and a sound may follow. The
 * screen receiver closes the reader on screen off and reopens it on screen on while mIsRunning and
 * the service_switch setting are both true, and it moves the key receiver registration with the
 * screen.
 */
package com.talvebex.hfservice;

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

import com.dallatix.HF.HFManager;

import java.lang.ref.WeakReference;

public class HFService extends Service {
    /**
     * Created with the service as a field initializer so it exists before any HFManager.open call;
     * onDestroy sets it to null.
     */
    private Handler mHandler = new MyHandler(this);
    /**
     * True from a start command that opened the reader until the next one that closes it; screen
     * off leaves it true so that screen on can reopen the reader.
     */
    private boolean mIsRunning = false;
    private HFManager mHFManager;
    private Toast mToast;
    private KeyReceiver mKeyReceiver = new KeyReceiver();
    /**
     * Guards mKeyReceiver registration so that screen events and onCreate/onDestroy can call
     * register and unregister in any order; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean mKeyReceiverRegisterFlag = false;
    private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isOpen = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("service_switch", false);
            if (action == null) {
                throw new AssertionError();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // The null check keeps a repeated screen on from creating a second manager while
                // one is still open.
                if (mIsRunning && isOpen && mHFManager == null) {
                    mHFManager = new HFManager();
                    boolean open = mHFManager.open(mHandler);
                    mHFManager.start();
                    Log.d("Dev, HFService", "screen on, start read " + open);
                }
                // Registered whatever the reading state, so key presses can start reading again
                // once the screen is on.
                registerKeyReceiver();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Key presses are ignored while the screen is off; the reader is closed only if it
                // was running with the switch on, and mIsRunning stays true so screen on reopens
                // it.
                unregisterKeyReceiver();
                if (mIsRunning && isOpen) {
                    mHFManager.pause();
                    mHFManager.close();
                    mHFManager = null;
                    Log.d("Dev, HFService", "screen off, stop read");
                }
            }
        }
    };

    @Override
    public void onCreate() {
        registerScreenReceiver();
        registerKeyReceiver();
        super.onCreate();

        // From Android O a notification needs a channel, so the channel is created first and the
        // service is promoted to the foreground with it; older versions skip both steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String channelId = "channel";
            String channelName = "channel_name";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            manager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setContentTitle("Title")    //设置通知栏标题
                    .setContentText("text") //设置通知栏显示内容
                    .setWhen(System.currentTimeMillis())
                    .setChannelId(channelId);

            Notification notification = builder.build(); // 获取构建好的Notification
            // The id must be non-zero; stopForeground in onDestroy removes this notification.
            startForeground(10086, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sound is set up on every start command, including config-only ones that return before
        // any reading change.
        Util.initSoundPool(this);
        // A sticky restart brings no intent; like the switch's start, it starts no reading.
        boolean isConfig = intent == null || intent.getBooleanExtra("isConfig", false);
        if (isConfig) {
            Log.i("Dev, HFService", "isRunning return");
            return START_NOT_STICKY;
        }
        // Every non-config start flips the state: a running reader is paused, closed and dropped,
        // and an idle one is created, opened with mHandler and started.
        if (mIsRunning) {
            Log.i("Dev, HFService", "stop read");
            mHFManager.pause();
            mHFManager.close();
            mHFManager = null;
            showToast(getString(R.string.stop_scan));
            mIsRunning = false;
        } else {
            Log.i("Dev, HFService", "start read");
            mHFManager = new HFManager();
            boolean open = mHFManager.open(mHandler);
            Log.d("Dev, HFService", "open=" + open);
            mHFManager.start();
            mIsRunning = true;
            showToast(getString(R.string.start_scan));
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        unregisterKeyReceiver();
        unregisterScreenReceiver();
        // The null check covers a service destroyed while idle or after screen off had already
        // closed the reader.
        if (mHFManager != null) {
            mHFManager.pause();
            mHFManager.close();
            mHFManager = null;
        }
        mHandler = null;
        Log.i("Dev, HFService", "[onDestroy]");
        stopForeground(true);

        super.onDestroy();
    }

    /**
     * One Toast is reused, so a quick second toggle replaces the shown text instead of queuing
     * another toast.
     */
    private void showToast(String data) {
        if (mToast == null) {
            mToast = Toast.makeText(HFService.this, data, Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(data);
            mToast.show();
        }
    }

    /**
     * Static and holding the service only weakly, so queued reader messages don't keep a destroyed
     * service alive; messages arriving after it is collected are dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<HFService> mWeakReference;

        MyHandler(HFService service) {
            mWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HFManager.LF) {
                HFService service = mWeakReference.get();
                String data = msg.getData().getString("data");
                // Empty reads are dropped before any broadcast or sound.
                if (service == null || data.length() == 0) {
                    return;
                }
                Log.d("Dev, MyHandler", "handleMessage data=" + data);
                service.inputMessage(service, data);
            }
        }
    }

    /**
     * Settings are read on every message, so changes apply without restarting the service. With
     * the defaults, prefix "4" prepends additional_entry_str[3], suffix "3" sends the data and
     * then an empty enter broadcast, and the sound plays because key_voice defaults to true. A
     * non-numeric setting makes Integer.valueOf throw NumberFormatException.
     */
    private void inputMessage(HFService service, String data) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int prefixIndex = Integer.valueOf(sharedPreferences.getString("prefix_key", "4"));
        int suffixIndex = Integer.valueOf(sharedPreferences.getString("suffix_key", "3"));

        String[] stringArray = service.getResources().getStringArray(R.array.additional_entry_str);

        switch (prefixIndex) {
            // Prefix Enter sends an empty broadcast with enter set before any data, and leaves
            // data unchanged.
            case 3: //Enter
                sendToInput("", true);
                break;
            case 5: //Custom
                SpUtils spUtils = SpUtils.getInstance(this);
                String customChar = spUtils.getPrefixCustomChar();
                data = customChar + data;
                break;
            default:
                // Setting values are one-based: value 1 maps to element 0, value 4 to element 3.
                data = stringArray[prefixIndex - 1] + data;
                break;
        }

        switch (suffixIndex) {
            // Auto enter sends the data first and then a separate empty broadcast with enter set.
            case 3: //Auto enter
                sendToInput(data, false);
                sendToInput("", true);
                break;
            case 5: //Custom
                SpUtils spUtils = SpUtils.getInstance(this);
                String customChar = spUtils.getSuffixCustomChar();
                data = data + customChar;
                sendToInput(data, false);
                break;
            default:
                data = data + stringArray[suffixIndex - 1];
                sendToInput(data, false);
                break;
        }

        boolean openVoice = sharedPreferences.getBoolean("key_voice", true);

        if (openVoice) {
            Util.play(1, 0);
        }
    }

    /**
     * Receivers of android.rfid.INPUT get the text in "data" and, in "enter", whether to press
     * Enter; inputMessage sets enter only with empty text.
     */
    private void sendToInput(String data, boolean enterFlag) {
        Intent toBack = new Intent();
        toBack.setAction("android.rfid.INPUT");
        toBack.putExtra("data", data);
        toBack.putExtra("enter", enterFlag);
        sendBroadcast(toBack);
    }

    //注册按键广播
    private void registerKeyReceiver() {
        if (!mKeyReceiverRegisterFlag) {
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction("android.rfid.FUN_KEY");
            mFilter.addAction("android.intent.action.FUN_KEY");
            // Registered on the application context, not the service's own, so onDestroy must
            // still unregister it through the same context.
            getApplication().registerReceiver(mKeyReceiver, mFilter);
            mKeyReceiverRegisterFlag = true;
        }
    }

    //注销按键广播
    private void unregisterKeyReceiver() {
        if (mKeyReceiverRegisterFlag) {
            getApplication().unregisterReceiver(mKeyReceiver);
            mKeyReceiverRegisterFlag = false;
        }
    }

    /**
     * No flag is needed here: onCreate registers it once and onDestroy unregisters it once.
     */
    private void registerScreenReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
        getApplication().registerReceiver(mScreenReceiver, mFilter);
    }

    private void unregisterScreenReceiver() {
        getApplication().unregisterReceiver(mScreenReceiver);
    }
}
