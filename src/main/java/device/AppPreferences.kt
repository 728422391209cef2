/*
 * Each call looks the file up again through the given Context, and writes go through apply(),
 * which updates the in-memory values at once and saves to disk in the background.
 */
package device

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, all kept in one preferences file. A missing string reads as "NULL" and a
 * missing number as 0.
 */
object AppPreferences {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    /**
     * The elvis covers the platform type, so even a null result reads as "NULL" and callers can
     * compare against that text.
     */
    fun getString(context: Context, key: String): String = prefs(context).getString(key, "NULL") ?: "NULL"

    fun putString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun getInt(context: Context, key: String): Int = prefs(context).getInt(key, 0)

    fun putInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    /**
     * Reading a key stored as another type throws ClassCastException, as SharedPreferences does
     * for every getter.
     */
    fun getLong(context: Context, key: String): Long = prefs(context).getLong(key, 0)

    fun putLong(context: Context, key: String, value: Long) {
        prefs(context).edit().putLong(key, value).apply()
    }

    fun remove(context: Context, key: String) {
        prefs(context).edit().remove(key).apply()
    }
}
