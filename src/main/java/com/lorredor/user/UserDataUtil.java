/*
 * Wraps one private SharedPreferences file holding saved login credentials, the token and a few
 * boolean flags. Every write goes through edit(), which picks the typed put for Integer, Boolean,
 * Float or String, and each save commits synchronously. Reads return "" or false when a key is
 * absent.
 */
package com.lorredor.user;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 存储用户基础数据
 */
public class UserDataUtil {
    private Context mContext;
    private static final String KEY_USERNAME = "userName";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "token";
    public static final String KEY_APPROVE_PROCTOL = "APPROVE_PROCTOL";
    private static final String KEY_GLOBAL_ROAMING = "globalroaming";

    private static final String KEY_IS_NAVIGATED = "is_navigated";
    private static final String KEY_IS_NOTIFY_ON = "is_notify_on";
    private SharedPreferences mSharedPreferences;

    private static final String USER_PERFENCE_NAME = "user_peference";

    public UserDataUtil(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(USER_PERFENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * All entries of the map share one editor and a single commit, so saveUser() writes its three
     * values together.
     */
    public void save(Map<String, Object> perferences) {
        Iterator<String> names = perferences.keySet().iterator();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        while(names.hasNext()) {
            String key = names.next();
            Object value = perferences.get(key);
            edit(editor, key, value);
        }
        editor.commit();
    }

    public void save(String key, Object perference) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        edit(editor, key, perference);
        editor.commit();
    }

    /**
     * A value of any other type, including null or a Long, is skipped, leaving any earlier value
     * for that key unchanged.
     */
    private void edit(SharedPreferences.Editor editor, String key, Object perference) {
        if(perference instanceof Integer) {
            editor.putInt(key, (Integer) perference);
        }
        if(perference instanceof Boolean) {
            editor.putBoolean(key, (Boolean) perference);
        }
        if(perference instanceof Float) {
            editor.putFloat(key, (Float) perference);
        }
        if(perference instanceof String) {
            editor.putString(key, (String) perference);
        }
    }

    public void saveUser(String userName, String password, String globalRoaming) {
        Map<String, Object> map = new HashMap<>();
        map.put(KEY_USERNAME, userName);
        map.put(KEY_PASSWORD, password);
        map.put(KEY_GLOBAL_ROAMING, globalRoaming);
        save(map);
    }

    /**
     * Returns three elements by position: 0 user name, 1 password, 2 global-roaming value, each ""
     * when never saved; callers such as WelcomeScreen index it directly.
     */
    public String[] getUser() {
        String userName = mSharedPreferences.getString(KEY_USERNAME, "");
        String password = mSharedPreferences.getString(KEY_PASSWORD, "");
        String globalRoaming = mSharedPreferences.getString(KEY_GLOBAL_ROAMING, "");
        return new String[]{userName, password, globalRoaming};
    }

    /**
     * Clears only the password and token, in two separate commits; the user name stays, so
     * getUser()[0] still reads back the last phone.
     */
    public void logout() {
        save(KEY_PASSWORD, "");
        save(KEY_TOKEN, "");
    }

    public void saveToken(String token) {
        this.save(KEY_TOKEN, token);
    }

    public String getToken() {
        return mSharedPreferences.getString(KEY_TOKEN, "");
    }

    public void setNavigated() {
        this.save(KEY_IS_NAVIGATED, true);
    }

    public boolean isNavigated() {
        return mSharedPreferences.getBoolean(KEY_IS_NAVIGATED, false);
    }

    public void setNotifyOn(boolean isNotifyOn) {
        this.save(KEY_IS_NOTIFY_ON, isNotifyOn);
    }

    public boolean isNotifyOn() {
        return mSharedPreferences.getBoolean(KEY_IS_NOTIFY_ON, false);
    }

    /**
     * Reads any boolean key, for example KEY_APPROVE_PROCTOL, and gives false when it is missing.
     */
    public boolean getBoolean(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }
}
