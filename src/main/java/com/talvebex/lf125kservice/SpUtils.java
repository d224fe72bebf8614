/*
 * Keeps the custom prefix, the custom suffix and the timeout in the Switch_Config preferences
 * file, which is separate from the default preferences the services read for their other settings,
 * behind a lazily created singleton.
 */
package com.talvebex.lf125kservice;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {

    private static SpUtils mSpUtils = null;

    private SharedPreferences mSharedPreferences = null;

    private SpUtils(Context context) {
        mSharedPreferences = context.getSharedPreferences("Switch_Config", Context.MODE_PRIVATE);
    }

    /**
     * The first Context passed creates the instance, and the arguments of later calls are ignored.
     */
    public static SpUtils getInstance(Context context) {
        if (mSpUtils == null) {
            mSpUtils = new SpUtils(context);
        }
        return mSpUtils;
    }

    public void savePrefixCustomChar(String custom) {
        mSharedPreferences.edit().putString("custom_prefix_char", custom).apply();
    }

    public String getPrefixCustomChar() {
        return mSharedPreferences.getString("custom_prefix_char", "");
    }

    public void saveSuffixCustomChar(String custom) {
        mSharedPreferences.edit().putString("custom_suffix_char", custom).apply();
    }

    public String getSuffixCustomChar() {
        return mSharedPreferences.getString("custom_suffix_char", "");
    }

    public void saveTimeout(int timeout) {
        mSharedPreferences.edit().putInt("timeout", timeout).apply();
    }

    /**
     * Returns 5000 when nothing was saved; Lf125kService_db uses the value as its read timeout in
     * milliseconds.
     */
    public int getTimeout() {
        return mSharedPreferences.getInt("timeout", 5000);
    }
}
