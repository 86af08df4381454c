/*
 * Keeps a token and other key-value pairs in one private SharedPreferences file named by
 * FILE_NAME. Each method opens that file from the given Context; writes go through an editor and
 * commit(), and the typed put and get pick the SharedPreferences accessor from the runtime type of
 * the value or default passed in.
 */
package com.ixmevik.httpmanager

import android.content.Context
import android.content.SharedPreferences

class TokenUtils {
    companion object {

        private const val FILE_NAME = "share_data"

        /**
         * 获取保存的token
         */
        fun getToken(context: Context): String? {
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            // A missing token comes back as an empty string, not null.
            return sharedPreferences.getString("token", "")
        }

        /**
         * 保存token
         */
        fun saveToken(context: Context, token: String) {
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putString("token", token)
            // commit() writes synchronously before returning; its Boolean result is ignored here.
            editor.commit()
        }

        /**
         * 根据 value 的类型 存储键值对
         */
        fun put(context: Context, name: String, value: Any) {
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = sharedPreferences.edit()

            // A value of any other type, such as a Double, matches no branch, so nothing is stored
            // although commit() still runs.
            when (value) {
                is String -> editor.putString(name, value)
                is Float -> editor.putFloat(name, value)
                is Long -> editor.putLong(name, value)
                is Int -> editor.putInt(name, value)
                is Boolean -> editor.putBoolean(name, value)
            }

            editor.commit()
        }

        /**
         * 根据 value 的类型 拿回对应的值
         */
        operator fun <T> get(context: Context, name: String, defValue: T): Any? {
            val sharedPreferences: SharedPreferences =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            // The type of defValue, not of the stored entry, chooses the getter: an Int default of
            // 0 calls getInt, and a null or unsupported default returns null.
            return when (defValue) {
                is String -> sharedPreferences.getString(name, defValue)
                is Float -> sharedPreferences.getFloat(name, defValue)
                is Long -> sharedPreferences.getLong(name, defValue)
                is Int -> sharedPreferences.getInt(name, defValue)
                is Boolean -> sharedPreferences.getBoolean(name, defValue)
                else -> null
            }
        }
    }
}
