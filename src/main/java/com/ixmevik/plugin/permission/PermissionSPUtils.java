/*
 * Static helpers over one private SharedPreferences file named by FILE_NAME. Every method fetches
 * that file from the given Context, and writes go through commit, which saves before returning.
 * PermissionModule uses getBoolean and setBoolean, keyed by permission name, to remember that a
 * request was already made.
 */
package com.ixmevik.plugin.permission;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PermissionSPUtils {
    /**
     * 保存在手机里面的文件名
     */
    public static final String FILE_NAME = "share_permission_state";

    /**
     * 保存字符串数据
     */
    public static void put(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);

        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * 获取保存的字符串数据，不存在时返回默认值
     */
    public static String get(Context context, String key, String defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);

        // SharedPreferences throws ClassCastException if the key holds a non-string value, such as
        // a flag stored by setBoolean.
        return sp.getString(key, defaultObject);
    }

    /**
     * 移除某个key值已经对应的值
     */
    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        // Removing an absent key leaves the file unchanged.
        sp.edit().remove(key).commit();
    }

    /**
     * 清除所有数据
     */
    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        // Clearing resets every stored permission flag, so requestPermissions will again ask the
        // system for each name.
        sp.edit().clear().commit();
    }

    /**
     * 查询某个key是否存在
     */
    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);

        return sp.contains(key);
    }

    /**
     * 返回所有的键值对
     */
    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        return sp.getAll();
    }

    /**
     * 获取保存的布尔值，默认 false
     */
    public static boolean getBoolean(Context context, String key) {
       SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);

       // false means the name has never been requested through requestPermissions.
       return sp.getBoolean(key, false);
    }

    /**
     * 保存布尔值
     */
    public static void setBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);

        editor.commit();
    }
}
