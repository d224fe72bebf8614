/*
 * Starts Lf125kService when a broadcast reports that a function key from F1 to F7 was released,
 * provided the service switch is on and that key's setting allows it. The key code and its state
 * come from the extras keyCode and keydown, and the settings come from the default
 * SharedPreferences written by ConfigFragment.
 */
package com.talvebex.lf125kservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

public class KeyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing keyCode gives 0, which matches no case, and a missing keydown counts as a
        // release.
        int keyCode = intent.getIntExtra("keyCode", 0);//获取按下键值
        boolean keyDown = intent.getBooleanExtra("keydown", false);//获取按键功能状态，按下 || 弹起
        Log.i("Morgan, KeyService", "keyCode=" + keyCode + ", keyDown=" + keyDown);
        // Down events are ignored, so only the release of a key can start the service.
        if (keyDown) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean isOpen = sp.getBoolean(ConfigFragment.KEY_SWITCH, false);
        Log.d("Morgan, KeyReceiver", "isOpen = " + isOpen);
        // Nothing happens while the ConfigFragment service switch is off, which is also the
        // default.
        if (!isOpen) return;
        switch (keyCode) {
            case KeyEvent.KEYCODE_F1: {
                // Each key's setting defaults to true, so a key that was never configured is
                // enabled; these intents carry no isConfig extra.
                boolean isF1 = sp.getBoolean(ConfigFragment.KEY_F1, true);
                if (isF1)
                    context.startService(new Intent(context, Lf125kService.class));
                break;
            }
            case KeyEvent.KEYCODE_F2: {
                boolean isF2 = sp.getBoolean(ConfigFragment.KEY_F2, true);
                if (isF2)
                    context.startService(new Intent(context, Lf125kService.class));
                break;
            }
            case KeyEvent.KEYCODE_F3: {
                boolean isF3 = sp.getBoolean(ConfigFragment.KEY_F3, true);
                if (isF3)
                    context.startService(new Intent(context, Lf125kService.class));
                break;
            }
            case KeyEvent.KEYCODE_F4: {
                boolean isF4 = sp.getBoolean(ConfigFragment.KEY_F4, true);
                if (isF4)
                    context.startService(new Intent(context, Lf125kService.class));
                break;
            }
            case KeyEvent.KEYCODE_F5: {
                boolean isF5 = sp.getBoolean(ConfigFragment.KEY_F5, true);
                if (isF5) {
                    context.startService(new Intent(context, Lf125kService.class));
                }
                break;
            }
            case KeyEvent.KEYCODE_F6: {
                boolean isF6 = sp.getBoolean(ConfigFragment.KEY_F6, true);
                if (isF6) {
                    context.startService(new Intent(context, Lf125kService.class));
                }
                break;
            }
            case KeyEvent.KEYCODE_F7: {
                boolean isF7 = sp.getBoolean(ConfigFragment.KEY_F7, true);
                if (isF7) {
                    context.startService(new Intent(context, Lf125kService.class));
                }
                break;
            }
        }
    }
}
