/*
 * Stores app settings in one private SharedPreferences file: strings and ints by key, key removal,
 * and a boolean lock flag. Each write opens an editor and commits it synchronously. The reads
 * return the stored value or the caller's default.
 */
package com.caldaza.vault.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesUtil(context: Context) {
    val PREFS_NAME: String = "photolock_shared_preferences"
    /**
     * Read by checkAppLocked, which treats a missing entry as unlocked.
     */
    val LOCK_KEY = "app_locked_state"

    // SharedPreferences instance backing all reads and writes
    var sharedPreferences: SharedPreferences? = null

    init {
        // Initialize the SharedPreferences object
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun writeString(key: String, value: String) {
        val editor = sharedPreferences?.edit()
        editor?.putString(key, value)
        // commit blocks until the write finishes; its success result is ignored.
        editor?.commit()
    }

    fun readString(key: String, defaultValue: String): String {
        // A null preferences object throws NullPointerException instead of returning the default.
        return sharedPreferences?.getString(key, defaultValue) ?: throw NullPointerException()
    }

    fun writeInt(key: String, value: Int) {
        val editor = sharedPreferences?.edit()
        editor?.putInt(key, value)
        editor?.commit()
    }

    fun readInt(key: String, defaultValue: Int): Int {
        return sharedPreferences?.getInt(key, defaultValue) ?: throw NullPointerException()
    }

    fun removeString(key: String) {
        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
        editor?.remove(key)
        editor?.commit()
    }

    fun lockApp() {
        sharedPreferences?.edit()?.putBoolean(LOCK_KEY, true)?.commit()
    }

    fun unlockApp() {
        sharedPreferences?.edit()?.putBoolean(LOCK_KEY, false)?.commit()
    }

    fun checkAppLocked(): Boolean {
        return sharedPreferences?.getBoolean(LOCK_KEY, false) ?: throw NullPointerException()
    }
}
