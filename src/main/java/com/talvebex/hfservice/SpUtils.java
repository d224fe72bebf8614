/*
 * Keeps the custom prefix text, custom suffix text and custom timeout in the private Switch_Config
 * preferences file, apart from the default preferences that hold the other settings, behind one
 * shared instance.
 */
package com.talvebex.hfservice;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    private SharedPreferences mSharedPreferences;
    /**
     * Created on the first getInstance call from that call's context; contexts passed later are
     * ignored.
     */
    private static SpUtils mSpUtils;

    private SpUtils(Context context){
        mSharedPreferences = context.getSharedPreferences("Switch_Config", Context.MODE_PRIVATE);
    }

    public static SpUtils getInstance(Context context){
        if(mSpUtils == null){
            mSpUtils = new SpUtils(context);
        }
        return mSpUtils;
    }

    public void savePrefixCustomChar(String customChar){
        // apply writes to disk in the background, while getters see the new value at once.
        mSharedPreferences.edit().putString("custom_prefix_char", customChar).apply();
    }

    public String getPrefixCustomChar(){
        return mSharedPreferences.getString("custom_prefix_char", "");
    }

    public void saveSuffixCustomChar(String customChar){
        mSharedPreferences.edit().putString("custom_suffix_char", customChar).apply();
    }

    public String getSuffixCustomChar(){
        return mSharedPreferences.getString("custom_suffix_char", "");
    }

    public void saveTimeout(int timeout){
        mSharedPreferences.edit().putInt("timeout", timeout).apply();
    }

    public int getTimeout(){
        // Milliseconds, used directly as StopThread's sleep time in HFService_db; 5000 when unset.
        return mSharedPreferences.getInt("timeout", 5000);
    }
}
