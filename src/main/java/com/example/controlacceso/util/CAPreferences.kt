/*
 * A typed wrapper over one private SharedPreferences file. Missing keys read as an empty string,
 * 0, 0L or false, except in getObject, which returns null. Objects are stored as Gson JSON strings
 * under their key. Writes use apply, so they reach memory at once and disk asynchronously.
 */
package com.example.controlacceso.util

import android.content.Context
import com.google.gson.Gson

class CAPreferences(context: Context) {

    companion object {
        const val SERVER_ADDRESS: String = "direccionServidor"
    }

    private val prefs = context.getSharedPreferences("controlAcceso", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getString(key: String): String = prefs.getString(key, "") ?: ""

    fun setString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getInt(key: String): Int = prefs.getInt(key, 0)

    fun setInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    fun setLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    fun setBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * A missing key gives null. A stored string that is not valid JSON for the type makes Gson
     * throw.
     */
    fun <T> getObject(key: String, type: Class<T>): T? =
        prefs.getString(key, null)?.let { gson.fromJson(it, type) }

    fun setObject(key: String, value: Any) = setString(key, gson.toJson(value))

    /**
     * Removes only the listed keys, all in one edit. With no keys, it applies an empty edit.
     */
    fun clearAll(vararg keys: String) = prefs.edit().also { editor -> keys.forEach { editor.remove(it) } }.apply()

    /**
     * Fills COMPLETE_BASE_URL's placeholders in order: the unsecured scheme header, then the
     * stored address, then the footer.
     */
    fun getBaseUrl(): String =
        String.format(URL.COMPLETE_BASE_URL, URL.URL_HEADER_NOT_SECURED, getString(SERVER_ADDRESS), URL.BASE_URL_FOOTER)
}
