/*
 * Wraps one SharedPreferences file named Configs as an enum singleton, with typed get and set
 * helpers and the key names used to store login and startup state. The preference file is opened
 * on first use and then cached. Each setter opens its own editor and commits at once, and each
 * getter falls back to the caller's default when the key is absent.
 */
package camera.local.com.cameraapplication.request;

import android.content.Context;
import android.content.SharedPreferences;

import camera.local.com.cameraapplication.CameraApplication;

public enum Configs {
    INSTANCE;

    /**
     * 首次初始化
     */
    final static public String FIRST_IN = "first_init";

    /**
     * 检查更新初始化
     */
    final static public String UPDATE_CHECK_IN = "update_check_init";

    /**
     * Cached handle, null until getSharedPreferences first runs.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * 账号密码
     */
    final static public String KEY_PASSWORD = "key_password";

    /**
     * 手机
     */
    final static public String KEY_PHONE_NUMBER = "key_phone_number";

    /**
     * token
     */
    final static public String KEY_ACCESS_TOKEN = "key_access_token";

    /**
     * expires_in
     */
    final static public String KEY_EXPIRES_IN = "key_expires_in";



    public SharedPreferences getSharedPreferences() {
        if (mSharedPreferences == null) {
            // Opened lazily because it needs the application context from CameraApplication;
            // MODE_MULTI_PROCESS makes Android recheck the file for changes made by other
            // processes.
            mSharedPreferences = CameraApplication.getContext()
                    .getSharedPreferences("Configs", Context.MODE_MULTI_PROCESS);
        }

        return mSharedPreferences;
    }

    public SharedPreferences.Editor getPrefsEdit() {
        return getSharedPreferences().edit();
    }

    /**
     * 存储方法
     * @param key
     * @param value
     */
    public void setInt(String key, int value) {
        SharedPreferences.Editor edit = getPrefsEdit();
        edit.putInt(key, value);
        // commit writes to disk before returning, on the calling thread.
        edit.commit();
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = getPrefsEdit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public void setLong(String key, long value) {
        SharedPreferences.Editor edit = getPrefsEdit();
        edit.putLong(key, value);
        edit.commit();
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor edit = getPrefsEdit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * 获取方法
     * @param key
     * @param def 默认值
     * @return
     */
    public int getInt(String key, int def) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getLong(key, def);
    }

    public String getString(String key, String def) {
        SharedPreferences prefs = getSharedPreferences();
        // Reading a key that was stored with a different type throws ClassCastException. The token
        // and expiry keys read by HttpRequest must therefore be written with setString.
        return prefs.getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        SharedPreferences prefs = getSharedPreferences();
        return prefs.getBoolean(key, def);
    }

}
