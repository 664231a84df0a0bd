/*
 * Wraps one private SharedPreferences file in a singleton with string and boolean getters and
 * setters. init must run first, since every other call reads the lateinit field and fails before
 * it is set.
 */
package com.meldelia.constants

import android.content.Context
import android.content.SharedPreferences

/**
 * [AdvocatePreference] keeps the app's settings and the values the server sends in the shared preferences
 */
object AdvocatePreference {

    private const val PREFERENCE_NAME = "advocate_preference"
    private lateinit var mSharedPreferences: SharedPreferences

    fun init(context: Context) {
        mSharedPreferences = context.applicationContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    fun getStringValue(key: String, defaultValue: String): String? {
        return mSharedPreferences.getString(key, defaultValue)
    }

    fun saveStringValue(key: String, value: String) {
        // apply updates memory at once and writes to disk in the background.
        mSharedPreferences.edit().putString(key, value).apply()
    }

    fun getBooleanValue(key: String, defaultValue: Boolean): Boolean {
        return mSharedPreferences.getBoolean(key, defaultValue)
    }

    fun saveBooleanValue(key: String, value: Boolean) {
        mSharedPreferences.edit().putBoolean(key, value).apply()
    }
}
