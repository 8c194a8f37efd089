/*
 * Runs a background loop that uploads stored logs in batches, deletes each batch after a
 * successful upload, and then waits a number of seconds taken from the session. initSync starts
 * the loop and cancelSync stops it.
 */
package com.example.controlacceso.util

import android.content.Context
import com.example.controlacceso.repository.LogsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SyncManager(private val context: Context) : KoinComponent {
    private val sessionManager by inject<SessionManager>()

    private val logRepo by inject<LogsRepository>()

    private lateinit var syncJob: Job

    /**
     * At most 20 logs are read and sent per cycle.
     */
    private val logLimit = 20

    fun initSync() {
        syncJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                // The delay is re-read each pass, so a new setting applies from the next cycle; 30
                // seconds becomes 30000 ms.
                val logsDelay = sessionManager.getDelayLogs() * 1000L

                sync()

                delay(logsDelay)
            }
        }
    }

    fun cancelSync() {
        // The guard keeps cancelSync from failing when initSync was never called.
        if (::syncJob.isInitialized) syncJob.cancel()
    }

    private suspend fun sync() = withContext(Dispatchers.IO) {
        val logs = logRepo.getLogs(logLimit)

        if (logs.isEmpty()) return@withContext

        val deviceId = sessionManager.getDeviceId(context)
        val userToken = sessionManager.getUserToken()
        val version = sessionManager.getVersion(context)

        val success = logRepo.synchronizeLogs(deviceId, userToken, version, logs)

        // Logs are deleted only after a successful upload; on failure they remain and are sent
        // again next cycle.
        if (success) logRepo.deleteLogs(logs)
    }
}
