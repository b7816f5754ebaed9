package com.f5.versafe

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/**
 * File-private, so only declarations in this file can refer to it.
 */
private const val NAME = "ss_pref_key"

/**
 * Class for general purpose data storage access via [SharedPreferences].
 *
 * @param context - the [Context] for this class to let the [SharedPreferences] instantiation to get accessed in PRIVATE
 * mode
 */
@SuppressLint("CommitPrefEdits")
internal class Settings constructor(context: Context) {

    /**
     * Every Settings instance reads and writes the same private file, so an entry written by one
     * instance is visible to all of them.
     */
    private val sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    /**
     * One editor is reused across calls. Each write commits at once, which is why the lint warning
     * is suppressed.
     */
    private val editor = sharedPreferences.edit()

    /**
     * Generic type personalized method for storing different types of objects in [SharedPreferences].
     *
     * @param key - String, typically the actual String index in data storage
     * @param value - the actual String to be stored, must be whether String, Int, Float, Boolean, Long
     */
    internal operator fun <T>set(key: String, value: T): Boolean {
        // Only these five types are stored. Anything else, including null and Double, writes
        // nothing and returns false.
        when (value) {
            is String -> {
                editor.putString(key, value)
            }
            is Int -> {
                editor.putInt(key, value)
            }
            is Float -> {
                editor.putFloat(key, value)
            }
            is Boolean -> {
                editor.putBoolean(key, value)
            }
            is Long -> {
                editor.putLong(key, value)
            }
            else -> {
                return false
            }
        }
        // commit is synchronous and reports whether the write reached disk. The storage code
        // ignores this result.
        return editor.commit()
    }

    /**
     * Remove an String fitting the key from the [SharedPreferences].
     * @param key Key to identify an String in [SharedPreferences].
     */
    internal fun removeKey(key: String): Boolean {
        editor.remove(key)
        return editor.commit()
    }

    /**
     * Get an String associated with a key from the [SharedPreferences].
     * @param key Key to identify an String in [SharedPreferences].
     * @param defaultValue Default String to return.
     */
    @JvmOverloads
    internal fun getString(key: String, defaultValue: String = ""): String =
        sharedPreferences.getString(key, defaultValue)!!

    /**
     * Get an Int associated with a key from the [SharedPreferences].
     * @param key Key to identify an String in [SharedPreferences].
     * @param defaultValue Default Int to return.
     */
    @JvmOverloads
    internal fun getInt(key: String, defaultValue: Int = -1): Int =
        sharedPreferences.getInt(key, defaultValue)

    /**
     * Get a Long associated with a key from the [SharedPreferences].
     * @param key Key to identify an String in [SharedPreferences].
     * @param defaultValue Default Long to return.
     */
    @JvmName("getLong")
    @JvmOverloads
    internal fun getLong(key: String, defaultValue: Long = -1L): Long =
        sharedPreferences.getLong(key, defaultValue)

    /**
     * Get a Boolean associated to a key from the [SharedPreferences].
     * @param key Key to identify an String in [SharedPreferences].
     * @param defaultValue Default Boolean to return.
     */
    @JvmOverloads
    internal fun getBoolean(key: String, defaultValue: Boolean = false): Boolean =
        sharedPreferences.getBoolean(key, defaultValue)
}
