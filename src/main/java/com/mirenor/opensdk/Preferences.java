/*
 * Wraps one private SharedPreferences file, "opensdk_sp", behind typed getters and setters plus
 * the key names the SDK stores under. Each write goes through commit, which writes synchronously
 * and returns whether it succeeded; the typed setters pass that result back. The file is looked up
 * again on every call rather than held.
 */
package com.mirenor.opensdk;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static final String TAG = Preferences.class.getSimpleName();
    private static final String PREFS_NAME = "opensdk_sp";
    /**
     * 存放游学的账号信息
     */
    public static final String YOUXUE_ACCOUNT_KEY = "youxue_account";
    /**
     * 存放OpenSDK的账号信息
     */
    public static final String OPENSDK_ACCOUNT_KEY = "opensdk_account";
    /**
     * 存放app的启动信息
     */
    public static final String APP_LAUNCH_KEY = "app_launch";
    /**
     * 存放app的包名
     */
    public static final String APP_PACK_KEY = "app_pack";
    /**
     * 存放app的图标路径
     */
    public static final String APP_MIG_KEY = "app_mig";
    /**
     * 存放app之间的授权类
     */
    public static final String YOUXUE_AUTH_KEY = "youxue_auth";
    /**
     * 存放游学的包名
     */
    public static final String YOUXUE_PACK_KEY = "youxue_pack";

    /**
     * Holds the application context, so keeping this wrapper does not keep an Activity alive.
     */
    private Context appContext;

    public Preferences(final Context contextArg) {
        appContext = contextArg.getApplicationContext();
    }

    /**
     * Method that returns the context's specific sharedPreferences file
     *
     * @return SharedPreferences
     */
    private SharedPreferences getSharedPrefs() {
        Context ctx = appContext.getApplicationContext();
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void clearAll() {
        // Removes every key in the file, including the app details cached by initSDK and the
        // account entry.
        getSharedPrefs().edit().clear().commit();
    }

    /**
     * 移除对应的Key-Value
     */
    public void remove(String key) {
        // Removing a key that is not present changes nothing.
        getSharedPrefs().edit().remove(key).commit();
    }

    /**
     * 保存数据
     *
     * @param key   以及对应的保存变量的key
     * @param value 保存变量的值
     */
    public boolean setBoolean(String key, boolean value) {
        return getSharedPrefs().edit().putBoolean(key, value).commit();
    }

    public boolean setInt(String key, int value) {
        return getSharedPrefs().edit().putInt(key, value).commit();
    }

    public boolean setLong(String key, long value) {
        return getSharedPrefs().edit().putLong(key, value).commit();
    }

    public boolean setFloat(String key, float value) {
        return getSharedPrefs().edit().putFloat(key, value).commit();
    }

    public boolean setString(String key, String value) {
        // Per the SharedPreferences contract, a null value removes the key.
        return getSharedPrefs().edit().putString(key, value).commit();
    }

    /**
     * 获取数据
     *
     * @param key          对应的key
     * @param defaultValue 默认值
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return getSharedPrefs().getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return getSharedPrefs().getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return getSharedPrefs().getLong(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return getSharedPrefs().getFloat(key, defaultValue);
    }

    /**
     * Returns defaultValue when the key is absent; a key stored under another type makes the read
     * throw ClassCastException.
     */
    public String getString(String key, String defaultValue) {
        return getSharedPrefs().getString(key, defaultValue);
    }
}
