/*
 * Settings screen for the reader service. onCreate loads preference_config, stores the application
 * context in HFManager.mcontext for HFManager.open, looks up the preferences and sends their
 * changes to onPreferenceChange. The service switch starts or stops HFService; the continuous-scan
 * and protocol switches copy their value into HFManager's static fields and into default
 * preferences. The prefix and suffix lists only update summaries unless "other" (value 5) is
 * chosen, which opens a dialog whose text SpUtils stores. The timeout list works the same way with
 * 6 as its custom value, but initView removes it from the screen.
 */
package com.talvebex.hfservice;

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

import com.dallatix.HF.HFManager;

public class ConfigFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * These keys have to match the keys in preference_config; KEY_LEGIC, KEY_1443A and KEY_15693
     * are also read by HFManager.open.
     */
    public static final String KEY_SWITCH = "service_switch";
    public static final String KEY_TIMEOUT = "timeout_key";
    public static final String KEY_PREFIX = "prefix_key";
    public static final String KEY_SUFFIX = "suffix_key";

    public static final String KEY_F1 = "key_f1";
    public static final String KEY_F2 = "key_f2";
    public static final String KEY_F3 = "key_f3";
    public static final String KEY_F4 = "key_f4";
    public static final String KEY_F5 = "key_f5";
    public static final String KEY_F6 = "key_f6";
    public static final String KEY_F7 = "key_f7";
    public static final String KEY_VOICE = "key_voice";
    public static final String KEY_CIRCULATE = "key_hex";
    public static final String KEY_LEGIC = "key_legic";
    public static final String KEY_1443A = "key_1443A";
    public static final String KEY_15693 = "key_15693";

    private SwitchPreference mSwitchPreference;
    private ListPreference mTimeoutLP;
    private ListPreference mPrefixLP;
    private ListPreference mSuffixLP;

    /**
     * Summary texts indexed by stored value minus one, since the lists store 1-based values.
     */
    private String[] mAppendCharArray;
    private String[] mTimeoutCharArray;

    /**
     * Only the most recent dialog is kept here; the OK handlers find their EditText through it and
     * onDestroy cancels it.
     */
    private AlertDialog mAlertDialog;

    private Toast mToast;

    private SharedPreferences mDefaultSP;// 参数表，可编辑
    private SpUtils mSpUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_config);

        // The application context is stored because the static field outlives this fragment and
        // its activity.
        HFManager.mcontext = this.getActivity().getApplicationContext();

        // initId must run first, since initView uses the fields it fills.
        initId();
        initView();
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps an open dialog from outliving the activity it was built on.
        if (mAlertDialog != null) {
            mAlertDialog.cancel();
            mAlertDialog = null;
        }

        super.onDestroy();
    }

    private void initId() {
        mSwitchPreference = (SwitchPreference) findPreference(KEY_SWITCH);
        mTimeoutLP = (ListPreference) findPreference(KEY_TIMEOUT);
        mPrefixLP = (ListPreference) findPreference(KEY_PREFIX);
        mSuffixLP = (ListPreference) findPreference(KEY_SUFFIX);

        mAppendCharArray = getResources().getStringArray(R.array.additional_entry);
        mTimeoutCharArray = getResources().getStringArray(R.array.timeout_entry);

        mDefaultSP = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mSpUtils = SpUtils.getInstance(getActivity());

    }

    private void initView() {
        mSwitchPreference.setOnPreferenceChangeListener(this);
        mTimeoutLP.setOnPreferenceChangeListener(this);
        mPrefixLP.setOnPreferenceChangeListener(this);
        mSuffixLP.setOnPreferenceChangeListener(this);
        // These four have no field, so they are looked up by key just to attach the listener.
        findPreference(KEY_CIRCULATE).setOnPreferenceChangeListener(this);
        findPreference(KEY_LEGIC).setOnPreferenceChangeListener(this);
        findPreference(KEY_1443A).setOnPreferenceChangeListener(this);
        findPreference(KEY_15693).setOnPreferenceChangeListener(this);

        // Stored values are strings of 1-based indexes; when nothing is stored, "5", "4" and "3"
        // are used.
        int timeoutIndex = Integer.valueOf(mDefaultSP.getString(KEY_TIMEOUT, "5"));
        int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
        int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
        Log.d("Moss, ConfigFragment", "initView\nprefixIndex=" + prefixIndex + "\nsuffixIndex=" + suffixIndex);

        // 初始化的时候 只更新显示，而不修改默认参数表
        updateAndSaveTimeout(true, 5, timeoutIndex);
        // With isCreate true the old value is never used, because no dialog is shown during setup.
        updateAndSaveAppend(true, true, 4, prefixIndex);
        updateAndSaveAppend(true, false, 3, suffixIndex);

        // Its summary is still set first; once removed it can no longer be changed from this
        // screen.
        getPreferenceScreen().removePreference(mTimeoutLP); // 移除延时时间的设置
    }

    /**
     * Runs before the preference saves newValue, so the stored prefix and suffix read here are
     * still the old ones. Returning true lets the save happen afterwards, so choosing "other"
     * stores 5 before the dialog is answered, and the dialog's revert paths put the old index
     * back.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        int oldTimeoutIndex, oldPrefixIndex, oldSuffixIndex;
        String key = preference.getKey();
        Log.d("Moss, ConfigFragment", "onPreferenceChange newValue=" + newValue);

        oldPrefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
        oldSuffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
        Log.d("Moss, ConfigFragment", "onPreferenceChange\noldPrefixIndex=" + oldPrefixIndex + "\noldSuffixIndex=" + oldSuffixIndex);

        switch (key) {
            case KEY_SWITCH:
                boolean isChecked = (boolean) newValue;
                Intent intent = new Intent(getActivity(), HFService.class);
                intent.putExtra("isConfig", true);
                if (isChecked) {
                    // From Android O a service started from here must be started with
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getActivity().startForegroundService(intent);
                    } else {
                        getActivity().startService(intent);
                    }
                } else {
                    getActivity().stopService(intent);
                }
                // Written with apply(), which saves without waiting for the disk.
                mDefaultSP.edit().putBoolean(KEY_SWITCH, (boolean) newValue).apply();
                break;

            case KEY_TIMEOUT:
                // The old timeout is read only in this branch because no other key needs it.
                oldTimeoutIndex = Integer.valueOf(mDefaultSP.getString(KEY_TIMEOUT, "5"));
                updateAndSaveTimeout(false, oldTimeoutIndex, Integer.valueOf((String) newValue));
                break;

            case KEY_PREFIX:
                updateAndSaveAppend(false, true, oldPrefixIndex, Integer.valueOf((String) newValue));
                Log.d("Moss, ConfigFragment", "onPreferenceChange\nnewPrefixValue=" + newValue);
                break;

            case KEY_SUFFIX:
                updateAndSaveAppend(false, false, oldSuffixIndex, Integer.valueOf((String) newValue));
                Log.d("Moss, ConfigFragment", "onPreferenceChange\nnewSuffixValue=" + newValue);
                break;

            case KEY_CIRCULATE:
                // Stored under "key_hex", but this switch controls continuous scanning.
                HFManager.Circulate = (boolean) newValue;
                mDefaultSP.edit().putBoolean(KEY_CIRCULATE, (boolean) newValue).apply();
                break;

            case KEY_1443A:
                // Takes effect on ReadThread's next pass; the preference write also makes the next
                // HFManager.open load the same value.
                HFManager.is1443A = (boolean) newValue;
                mDefaultSP.edit().putBoolean(KEY_1443A, (boolean) newValue).apply();
                break;

            case KEY_15693:
                HFManager.is15693 = (boolean) newValue;
                mDefaultSP.edit().putBoolean(KEY_15693, (boolean) newValue).apply();
                break;

            case KEY_LEGIC:
                HFManager.Legic = (boolean) newValue;
                mDefaultSP.edit().putBoolean(KEY_LEGIC, (boolean) newValue).apply();
                break;

            default:
                break;
        }

        return true;
    }

    // isCreate 为 true, 表示初始化view时调用，只更新显示，不修改默认参数表。
    //              为 false, 由 OnPreferenceChangeListener 调用
    private void updateAndSaveTimeout(boolean isCreate, int oldValue, int newValue) {
        // A stored value of 3, for example, shows mTimeoutCharArray[2].
        int charArrayIndex = newValue - 1; // 实际值比索引值大 1

        // When called from setup, the summary shows the saved custom milliseconds; when called
        // from a change, the dialog decides.
        if (newValue == 6) {  // 表示自定义
            if (!isCreate) {
                showCustomTimeoutDialog(oldValue);
            } else {
                int timeout = mSpUtils.getTimeout(); // 获取自定义时间
                mTimeoutLP.setSummary(String.valueOf(timeout)+ "ms");   //重新设置 label
            }
        } else {
                // 如果不是自定义，直接更新 label
            mTimeoutLP.setSummary(mTimeoutCharArray[charArrayIndex]);
        }
    }

    // 自定义时间，弹出 dialog
    private void showCustomTimeoutDialog(final int oldValue) {
        // Not cancelable, so only OK or Cancel can close it and one of the two handlers always
        // runs.
        mAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.input_custom_time))    // 标题
                .setView(R.layout.layout_custom_timeout)            // 内容
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { // 存储输入的毫秒数
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = mAlertDialog.findViewById(R.id.edt_custom_time);    // 获得编辑组件
                        if (editText == null) {
                            // Reached only if the dialog layout has no edt_custom_time field.
                            throw new AssertionError();
                        }
                        String s = editText.getText().toString().trim();    // 获得输入的数
                        if (s.equals("")) { // 判空
                            showToast(getString(R.string.content_null));
                            // Empty input puts back the previous choice; with oldValue 5 this
                            // selects index 4.
                            mTimeoutLP.setValueIndex(oldValue - 1);
                        } else {
                            mTimeoutLP.setSummary(s + "ms");    // 重新设置 时间的 label
                            // The saved value is what the summary shows on the next setup when the
                            // stored choice is 6.
                            mSpUtils.saveTimeout(Integer.valueOf(s));   // 保存自定义时间
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTimeoutLP.setValueIndex(oldValue - 1); // 重新设置 label 的索引
                    }
                })
                .setCancelable(false)
                .create();
        mAlertDialog.show();
    }

    // isCreate 为 true, 表示初始化view时调用，只更新显示，不修改默认参数表。
    //              为 false, 由 OnPreferenceChangeListener 调用
    private void updateAndSaveAppend(boolean isCreate, boolean isPrefix, int oldValue, int newValue) {
        // 5 is the "other" choice; any other value just shows mAppendCharArray[newValue - 1].
        int charArrayIndex = newValue - 1;

        if (newValue != 5) {
            // 其他情况，set一个相应的ListPreference summary即可 & 删除保存的自定义字符
            if (isPrefix) {
                mPrefixLP.setSummary(mAppendCharArray[charArrayIndex]);
                if (!isCreate) {

                    // Only a real change to a fixed choice clears the saved custom text; the setup
                    // call leaves it alone.
                    mSpUtils.savePrefixCustomChar("");
                }
            } else {
                mSuffixLP.setSummary(mAppendCharArray[charArrayIndex]);
                if (!isCreate) {

                    mSpUtils.saveSuffixCustomChar("");
                }
            }
        } else {
            // 选择其他选项
            if (!isCreate) {

                // 弹出对话框
                showCustomCharDialog(oldValue, isPrefix);
            } else {
                // 获取保存的自定义字符
                if(isPrefix){   // 修改前缀
                    // R.string.other is used as a format pattern with the saved text filled in.
                    String prefixCustomChar = mSpUtils.getPrefixCustomChar();
                    String custom = getString(R.string.other);
                    String result = String.format(custom, prefixCustomChar);
                    mPrefixLP.setSummary(result);
                }else {     // 修改后缀

                    String suffixCustomChar = mSpUtils.getSuffixCustomChar();
                    String custom = getString(R.string.other);
                    String result = String.format(custom, suffixCustomChar);
                    mSuffixLP.setSummary(result);
                }
            }
        }
    }

    /**
     * OK with text formats the summary and saves it through SpUtils; OK with empty text shows a
     * toast and puts back oldValue, as Cancel does. The preference reads in these handlers only
     * log the stored indexes; the revert itself is the setValueIndex call.
     */
    private void showCustomCharDialog(final int oldValue, final boolean isPrefix) {
        mAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.input_custom_char))
                .setView(R.layout.layout_custom_char)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = mAlertDialog.findViewById(R.id.edt_custom_char);
                        if (editText == null) {
                            throw new AssertionError();
                        }
                        String s = editText.getText().toString().trim();
                        if (s.equals("")) {
                            showToast(getString(R.string.content_null));
                            if (isPrefix) {
                                // The index is zero-based, so an old prefix of 4 selects index 3.
                                mPrefixLP.setValueIndex(oldValue - 1);
                                // 修改前值被存过，现在要将默认表参数改回对应修改前的值
                                int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
                                int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
                                Log.d("Moss, ConfigFragment", "showCustomCharDialog\nprefixIndex=" + prefixIndex + "\nsuffixIndex=" + suffixIndex);
                            } else {
                                mSuffixLP.setValueIndex(oldValue - 1);
                                // 修改前值被存过，现在要将默认表参数改回对应修改前的值
                                int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
                                int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
                                Log.d("Moss, ConfigFragment", "showCustomCharDialog\nprefixIndex=" + prefixIndex + "\nsuffixIndex=" + suffixIndex);
                            }
                        } else {
                            // Because the list saved 5 before this dialog opened, the logged
                            // prefix or suffix index here is already the new one.
                            int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
                            int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
                            Log.d("Moss, ConfigFragment", "showCustomCharDialog\nprefixIndex=" + prefixIndex + "\nsuffixIndex=" + suffixIndex);
                            String custom = getString(R.string.other);   // 用于补充文本
                            String result = String.format(custom, s);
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
                        if (isPrefix) {
                            mPrefixLP.setValueIndex(oldValue - 1);
                            int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
                            int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
                            Log.d("Moss, ConfigFragment", "showCustomCharDialog\nprefixIndex=" + prefixIndex + "\nsuffixIndex=" + suffixIndex);
                        } else {
                            mSuffixLP.setValueIndex(oldValue - 1);
                            int prefixIndex = Integer.valueOf(mDefaultSP.getString(KEY_PREFIX, "4"));
                            int suffixIndex = Integer.valueOf(mDefaultSP.getString(KEY_SUFFIX, "3"));
                            Log.d("Moss, ConfigFragment", "showCustomCharDialog\nprefixIndex=" + prefixIndex + "\nsuffixIndex=" + suffixIndex);
                        }
                    }
                })
                .setCancelable(false)
                .create();
        mAlertDialog.show();
    }


    /**
     * One Toast is reused, so a new message replaces the text of the last one rather than queueing
     * another toast.
     */
    private void showToast(String content) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(content);
            mToast.show();
        }
    }
}
