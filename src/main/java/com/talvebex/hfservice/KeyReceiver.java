/*
 * Turns a released function key into a start of HFService, where each plain start toggles reading.
 * Keys are ignored unless the service_switch setting is on, and F1 to F7 each have their own
 * setting, key_f1 to key_f7, enabled by default; any other key code does nothing.
 */
package com.talvebex.hfservice;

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
        // A missing keyCode reads as 0, which matches no case below.
        int keyCode = intent.getIntExtra("keyCode", 0);
        boolean keyDown = intent.getBooleanExtra("keydown", false);
        Log.i("Dev, KeyService", "keyCode=" + keyCode + ", keyDown=" + keyDown);
        // Only the release is acted on; acting on both down and up would toggle HFService twice
        // per press, starting and at once stopping the read.
        if (keyDown) {
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean isOpen = sp.getBoolean("service_switch", false);
        Log.d("Dev, KeyReceiver", "isOpen = " + isOpen);
        if (!isOpen) {
            return;
        }

        // Each enabled key starts the same service with an intent carrying no isConfig extra, so
        // HFService treats it as a toggle rather than a config-only start.
        switch (keyCode) {
            case KeyEvent.KEYCODE_F1: {
                boolean isF1 = sp.getBoolean("key_f1", true);
                if (isF1) {
                    context.startService(new Intent(context, HFService.class));
                }
            }
            break;
            case KeyEvent.KEYCODE_F2: {
                boolean isF2 = sp.getBoolean("key_f2", true);
                if (isF2) {
                    context.startService(new Intent(context, HFService.class));
                }
            }
            break;
            case KeyEvent.KEYCODE_F3: {
                boolean isF3 = sp.getBoolean("key_f3", true);
                if (isF3) {
                    context.startService(new Intent(context, HFService.class));
                }
            }
            break;
            case KeyEvent.KEYCODE_F4: {
                boolean isF4 = sp.getBoolean("key_f4", true);
                if (isF4) {
                    context.startService(new Intent(context, HFService.class));
                }
            }
            break;
            case KeyEvent.KEYCODE_F5: {
                boolean isF5 = sp.getBoolean("key_f5", true);
                if (isF5) {
                    context.startService(new Intent(context, HFService.class));
                }
            }
            break;
            case KeyEvent.KEYCODE_F6: {
                boolean isF6 = sp.getBoolean("key_f6", true);
                if (isF6) {
                    context.startService(new Intent(context, HFService.class));
                }
            }
            break;
            case KeyEvent.KEYCODE_F7: {
                boolean isF7 = sp.getBoolean("key_f7", true);
                if (isF7) {
                    context.startService(new Intent(context, HFService.class));
                }
            }
            break;
            default:
                break;
        }
    }
}
