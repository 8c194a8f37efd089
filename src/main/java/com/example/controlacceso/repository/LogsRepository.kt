/*
 * Queues log lines in a local SQLite table and uploads batches of them to the server. The three
 * calls fit together by id. getLogs returns rows in id order, and synchronizeLogs sends a given
 * list as the request body. deleteLogs removes just the ids in a list, so rows added in the
 * meantime stay queued.
 */
package com.example.controlacceso.repository

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.controlacceso.remote.AccessApi
import com.example.controlacceso.util.SessionManager
import com.example.controlacceso.util.URL
import java.io.IOException

/**
 * One row of the logs table, and also the JSON shape of each uploaded item, so the id is sent as
 * well.
 */
data class LogEntry(val id: Long, val fecha: String, val mensaje: String)

class LogsRepository(
    context: Context,
    private val api: AccessApi,
    private val sessionManager: SessionManager
) : SQLiteOpenHelper(context, "controlAcceso.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE logs (id INTEGER PRIMARY KEY AUTOINCREMENT, fecha TEXT, mensaje TEXT)")
    }

    /**
     * The schema version passed to the constructor is 1, so this runs only once that number is
     * raised.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Ordering by the autoincrement id makes the limit take the oldest rows first: with 25 rows
     * and a limit of 20, ids 1 to 20 come back. The sequence ends at the first failed moveToNext,
     * and use closes the cursor.
     */
    fun getLogs(limit: Int): List<LogEntry> =
        readableDatabase.query("logs", null, null, null, null, null, "id", limit.toString()).use {
            generateSequence { if (it.moveToNext()) LogEntry(it.getLong(0), it.getString(1), it.getString(2)) else null }
                .toList()
        }

    fun deleteLogs(logs: List<LogEntry>) {
        // The ids are joined into the SQL text, so ids 1, 2 and 3 give id IN (1, 2, 3).
        writableDatabase.delete("logs", "id IN (${logs.joinToString { it.id.toString() }})", null)
    }

    suspend fun synchronizeLogs(deviceId: String, userToken: String, version: String, logs: List<LogEntry>): Boolean =
        try {
            // The address is rebuilt from the session on every call. A network IOException yields
            // false, just like a non-2xx status, while any other exception propagates.
            api.synchronizeLogs(deviceId, userToken, version, sessionManager.makeUrlAccesos() + URL.LOGS_URL, logs)
                .isSuccessful
        } catch (error: IOException) {
            false
        }
}
