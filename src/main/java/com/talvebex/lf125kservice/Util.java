package com.talvebex.lf125kservice;

import android.content.Context;
import android.media.SoundPool;

/**
 * The beep played after each read. It is loaded once, as sound 1 of the pool.
 */
public class Util {

    private static SoundPool mSoundPool;

    public static void initSoundPool(Context context) {
        if (mSoundPool == null) {
            mSoundPool = new SoundPool.Builder().build();
            mSoundPool.load(context.getApplicationContext(), R.raw.beep, 1);
        }
    }

    public static void play(int sound, int loop) {
        mSoundPool.play(sound, 1, 1, 1, loop, 1);
    }
}
