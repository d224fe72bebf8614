/*
 * Preference screen for the reader service, backed by the default SharedPreferences and SpUtils.
 * The list preferences store 1-based indices as strings, and each summary comes from a string
 * array at index minus one. Index 6 of the timeout list and index 5 of the prefix and suffix lists
 * mean a custom value, entered in a dialog and saved through SpUtils. onPreferenceChange reads the
 * old indices before returning true, after which the preference stores the new one; a dialog then
 * either keeps it or sets the list back. The switch starts or stops Lf125kService, and the hex
 * switch sets Lf125KManager.Hex.
 */
package com.talvebex.lf125kservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.dallatix.LF125K.Lf125KManager;

public class ConfigFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Keys into the default SharedPreferences; KEY_SWITCH and KEY_F1 to KEY_F7 are also read by
     * KeyReceiver.
     */
    public static final String KEY_SWITCH = "service_switch";
    public static final String KEY_VOICE = "key_voice";
    public static final String KEY_F1 = "key_f1";
    public static final String KEY_F2 = "key_f2";
    public static final String KEY_F3 = "key_f3";
    public static final String KEY_F4 = "key_f4";
    public static final String KEY_F5 = "key_f5";
    public static final String KEY_F6 = "key_f6";
    public static final String KEY_F7 = "key_f7";
    public static final String KEY_TIMEOUT = "timeout_key";
    public static final String KEY_PREFIX = "prefix_key";
    public static final String KEY_SUFFIX = "suffix_key";
    public static final String KEY_HEX = "key_hex";

    private SwitchPreference mSwitchPreference;
    private ListPreference mTimeoutLP;
    private ListPreference mPrefixLP;
    private ListPreference mSuffixLP;

    /**
     * Summary texts: list entry i is at array index i - 1.
     */
    private String[] mTimeoutCharArray;
    private String[] mAppendCharArray;

    /**
     * Holds only the latest dialog; its button handlers find their EditText through this field.
     */
    private AlertDialog mAlertDialog;
    private Toast mToast;

    private SharedPreferences mDefaultSP;
    private SpUtils mSpUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_config);
        initId();
        initView();
    }

    @Override
    public void onDestroy() {
        // Cancels an open dialog so it does not outlive the fragment.
        if (mAlertDialog != null) {
            mAlertDialog.cancel();
            mAlertDialog = null;
        }
        super.onDestroy();
    }

    /**
     * 初始化控件
     */
    private void initId() {
        // These casts require the XML to declare each key with the matching preference type.
        mSwitchPreference = (SwitchPreference) findPreference(KEY_SWITCH);
        mTimeoutLP = (ListPreference) findPreference(KEY_TIMEOUT);
        mPrefixLP = (ListPreference) findPreference(KEY_PREFIX);
        mSuffixLP = (ListPreference) findPreference(KEY_SUFFIX);

        mAppendCharArray = getResources().getStringArray(R.array.additional_entry);
        mTimeoutCharArray = getResources().getStringArray(R.array.timeout_entry);

        mDefaultSP = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());
        mSpUtils = SpUtils.getInstance(getActivity());
    }

    /**
     * 初始化控件显示内容
     */
    private void initView() {

        mSwitchPreference.setOnPreferenceChangeListener(this);
        mTimeoutLP.setOnPreferenceChangeListener(this);
        mPrefixLP.setOnPreferenceChangeListener(this);
        mSuffixLP.setOnPreferenceChangeListener(this);
        findPreference(KEY_HEX).setOnPreferenceChangeListener(this);
        // 获取已保存的发包间隔时间、头尾附加字符
        int timeIndex = Integer.valueOf(mDefaultSP.getString(KEY_TIMEOUT, "5"));
        int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
        int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
        Log.d("Morgan, ConfigFragment", "initView" + "\n" +
                "prefixIndex=" + prefixIndex + "\n" + "suffixIndex=" + suffixIndex);
        // 设置控件显示内容
        updateAndSaveTimeout(true, 5, timeIndex);
        updateAndSaveAppend(true, true, 4, prefixIndex);
        updateAndSaveAppend(true, false, 3, suffixIndex);

        // The timeout list is taken off the screen after its summary is set, so this screen offers
        // no way to change KEY_TIMEOUT.
        getPreferenceScreen().removePreference(mTimeoutLP);
    }

    /**
     * 配置界面开关，配置数据改变监听
     *
     * @param preference 控件
     * @param newValue 新数据
     * @return true，永远持久化
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        Log.d("Morgan, ConfigFragment", "onPreferenceChange newValue=" + newValue);
        // Read before returning true, so these still hold the indices from before this change.
        int oldPrefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
        int oldSuffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
        Log.d("Morgan, ConfigFragment", "onPreferenceChange\n" +
                "oldPrefixIndex=" + oldPrefixIndex + "\n" + "oldSuffixIndex=" + oldSuffixIndex);
        switch (key) {

            case KEY_SWITCH:
                // The isConfig extra marks a start from this screen, unlike the starts in
                // KeyReceiver; from Android O the foreground-service start is used.
                boolean isChecked = (boolean) newValue;
                Intent intent = new Intent(getActivity(), Lf125kService.class);
                intent.putExtra("isConfig", true);
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getActivity().startForegroundService(intent);
                    } else {
                        getActivity().startService(intent);
                    }
                } else {
                    getActivity().stopService(intent);
                }
                // Written here as well; the preference also persists the value after true is
                // returned.
                mDefaultSP.edit().putBoolean(KEY_SWITCH, (boolean) newValue).apply();
                break;

            case KEY_TIMEOUT: {
                String oldTimeoutIndex = mDefaultSP.getString(KEY_TIMEOUT, "5");
                // The old index lets the dialog restore the list if the custom entry is abandoned.
                updateAndSaveTimeout(false, Integer.valueOf(oldTimeoutIndex), Integer.valueOf((String) newValue));
                break;
            }
            case KEY_PREFIX:
                updateAndSaveAppend(false, true, oldPrefixIndex, Integer.valueOf((String) newValue));
                Log.d("Morgan, ConfigFragment", "onPreferenceChange\n" +
                        "newPrefixValue=" + newValue);
                break;
            case KEY_SUFFIX:
                updateAndSaveAppend(false, false, oldSuffixIndex, Integer.valueOf((String) newValue));
                Log.d("Morgan, ConfigFragment", "onPreferenceChange\n" +
                        "newSuffixValue=" + newValue);
                break;
            case KEY_HEX:
                // Sets the static flag in this process, so ReadThread picks the output form from
                // its next frame.
                Lf125KManager.Hex = (boolean) newValue;
                mDefaultSP.edit().putBoolean(KEY_HEX, (boolean) newValue).apply();
                break;

        }
        // Returning true lets the preference store newValue even while a custom dialog is still
        // open.
        return true;
    }

    /**
     * 保存并更新发包间隔时间ListPreference控件
     *
     * @param isCreate 是否在onCreate()中调用的
     * @param oldValue 改变之前的列表索引
     * @param newValue 改变之后的列表索引
     */
    private void updateAndSaveTimeout(boolean isCreate, int oldValue, int newValue) {
        // 判断是在onCreate()调用还是在onPreferenceChange()中调用
        int otherIndex = 6;
        // Index 6 is the custom entry: a change opens the dialog, while at creation the saved
        // custom timeout is shown, e.g. 300 as "300ms".
        if (newValue == otherIndex) {
            if (!isCreate) showCustomTimeoutDialog(oldValue);
            else {
                int timeout = mSpUtils.getTimeout();
                mTimeoutLP.setSummary(String.valueOf(timeout) + "ms");
            }
        } else {
            // Otherwise the summary is entry newValue - 1, e.g. index 5 shows
            // mTimeoutCharArray[4]; nothing is written here, since the preference persists the
            // index.
            mTimeoutLP.setSummary(mTimeoutCharArray[newValue - 1]);
        }
    }

    /**
     * 显示自定义发包间隔时间对话框
     *
     * @param oldValue 改变之前的列表索引
     */
    private void showCustomTimeoutDialog(final int oldValue) {
        mAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.input_custom_time))
                .setView(R.layout.layout_custom_timeout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = mAlertDialog.findViewById(R.id.edt_custom_time);
                        String s = editText.getText().toString().trim();
                        // Empty input gives a toast and moves the list back to the old index;
                        // setValueIndex is 0-based, hence oldValue - 1.
                        if (s.equals("")) {
                            showToast(getString(R.string.content_null));
                            mTimeoutLP.setValueIndex(oldValue - 1);
                        } else {
                            // The custom time is kept in SpUtils, while the list keeps index 6.
                            mTimeoutLP.setSummary(s + "ms");
                            // 保存用户自定义的时间
                            mSpUtils.saveTimeout(Integer.valueOf(s));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTimeoutLP.setValueIndex(oldValue - 1);
                    }
                })
                .setCancelable(false).create();
        mAlertDialog.show();
    }

    /**
     * 保存并更新头尾附加字符控件
     *
     * @param isCreate 是否在onCreate()中调用的
     * @param isPrefix 是否为解码附加前缀
     * @param oldValue 改变之前的列表项索引
     * @param newValue 改变之后的列表项索引
     */
    private void updateAndSaveAppend(boolean isCreate, boolean isPrefix, int oldValue, int newValue) {
        // Index 5 is the custom-character entry.
        int customCharIndex = 5;
        if (newValue != customCharIndex) {
            if (isPrefix) {
                mPrefixLP.setSummary(mAppendCharArray[newValue - 1]);
                // Changing to a fixed entry clears the stored custom character; at creation it is
                // kept.
                if (!isCreate) mSpUtils.savePrefixCustomChar("");
            } else {
                mSuffixLP.setSummary(mAppendCharArray[newValue - 1]);
                if (!isCreate) mSpUtils.saveSuffixCustomChar("");
            }
        } else {
            if (!isCreate) showCustomCharDialog(oldValue, isPrefix);
            else {
                // 判断是否是在解码附加前缀中调用的
                if (isPrefix) {
                    String prefixCustomChar = mSpUtils.getPrefixCustomChar();
                    String c = getString(R.string.other);
                    // The "other" resource is a format string filled with the saved custom
                    // character.
                    String result = String.format(c, prefixCustomChar);
                    mPrefixLP.setSummary(result);
                } else {
                    String suffixCustomChar = mSpUtils.getSuffixCustomChar();
                    String c = getString(R.string.other);
                    String result = String.format(c, suffixCustomChar);
                    mSuffixLP.setSummary(result);
                }
            }
        }
    }

    /**
     * 显示自定义头尾附加字符对话框
     *
     * @param oldValue 改变之前的列表项索引
     * @param isPrefix 是否为解码附加前缀
     */
    private void showCustomCharDialog(final int oldValue, final boolean isPrefix) {
        mAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.input_custom_char))
                .setView(R.layout.layout_custom_char)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = mAlertDialog.findViewById(R.id.edt_custom_char);
                        String s = editText.getText().toString().trim();
                        // Empty input is handled like Cancel: toast, then restore the old 1-based
                        // index through the 0-based setValueIndex.
                        if (s.equals("")) {
                            showToast(getString(R.string.content_null));
                            // 判断是否是在解码附加前缀中调用的
                            if (isPrefix) {
                                mPrefixLP.setValueIndex(oldValue - 1);
                                int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
                                int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
                                Log.d("Morgan, ConfigFragment", "showCustomCharDialog\n" +
                                        "prefixIndex=" + prefixIndex + "\n" + "suffixIndex=" + suffixIndex);
                            } else {
                                mSuffixLP.setValueIndex(oldValue - 1);
                                int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
                                int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
                                Log.d("Morgan, ConfigFragment", "showCustomCharDialog\n" +
                                        "prefixIndex=" + prefixIndex + "\n" + "suffixIndex=" + suffixIndex);
                            }
                        } else {
                            int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
                            int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
                            Log.d("Morgan, ConfigFragment", "showCustomCharDialog\n" +
                                    "prefixIndex=" + prefixIndex + "\n" + "suffixIndex=" + suffixIndex);
                            // Summary and SpUtils entry are updated together, and the list keeps
                            // index 5.
                            String content = getString(R.string.other);
                            String result = String.format(content, s);
                            // 判断是否是在解码附加前缀中调用的
                            if (isPrefix) {
                                mPrefixLP.setSummary(result);
                                mSpUtils.savePrefixCustomChar(s);
                            } else {
                                mSuffixLP.setSummary(result);
                                mSpUtils.saveSuffixCustomChar(s);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 判断是否是在解码附加前缀中调用的
                        if (isPrefix) {
                            // Cancel restores the list's previous entry, so no custom character is
                            // saved.
                            mPrefixLP.setValueIndex(oldValue - 1);
                            int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
                            int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
                            Log.d("Morgan, ConfigFragment", "showCustomCharDialog\n" +
                                    "prefixIndex=" + prefixIndex + "\n" + "suffixIndex=" + suffixIndex);
                        } else {
                            mSuffixLP.setValueIndex(oldValue - 1);
                            int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
                            int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
                            Log.d("Morgan, ConfigFragment", "showCustomCharDialog\n" +
                                    "prefixIndex=" + prefixIndex + "\n" + "suffixIndex=" + suffixIndex);
                        }
                    }
                })
                .setCancelable(false).create();
        mAlertDialog.show();
    }

    /**
     * 显示Toast
     *
     * @param content Toast内容
     */
    private void showToast(String content) {
        // One Toast is reused, so a new message replaces the text instead of queueing another
        // toast.
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(content);
            mToast.show();
        }
    }
}
