/*
 * Robolectric tests for startup sync, session storage, server addresses, APK download and log
 * upload, run against a local TicketingServer. Before each test, the server address, Android id
 * and user token are stored. After each one, the sync is cancelled, Koin is stopped and the server
 * shuts down. Startup tests write logs first, then stop Koin and call onCreate again, because
 * Robolectric has already created the app and started Koin once. Waits either poll the database
 * for up to ten seconds or sleep for a fixed time.
 */
package com.example.controlacceso

import android.content.ContentValues
import android.provider.Settings
import com.example.controlacceso.remote.response.ConnectionMode
import com.example.controlacceso.remote.response.HabilitacionControlResponse
import com.example.controlacceso.repository.AccessRepository
import com.example.controlacceso.repository.LogEntry
import com.example.controlacceso.repository.LogsRepository
import com.example.controlacceso.util.CAPreferences
import com.example.controlacceso.util.SessionManager
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import stubs.TicketingServer

@RunWith(RobolectricTestRunner::class)
class ControlAccesoAppTest : KoinComponent {
    /**
     * Robolectric creates the Application under test, so this is the ControlAccesoApp whose
     * onCreate has already started Koin.
     */
    private val app = RuntimeEnvironment.getApplication() as ControlAccesoApp
    private val server = TicketingServer()
    /**
     * Lazy: resolved from the running Koin context on first use and kept after that.
     */
    private val sessionManager by inject<SessionManager>()
    private val logsRepository by inject<LogsRepository>()
    /**
     * A getter, so the path is computed on every read, under the app's external files directory.
     */
    private val apkFile get() = File(app.getExternalFilesDir(null), "TA_Control_Acceso.apk")

    @Before
    fun pointAtServer() {
        // Points every address the session builds at the local server's random port.
        CAPreferences(app).setString(CAPreferences.SERVER_ADDRESS, server.address)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dispositivo-1")
        sessionManager.setUserToken("token-usuario")
    }

    @After
    fun stop() {
        app.syncManager.cancelSync()
        stopKoin()
        server.stop()
    }

    /**
     * Sets the log delay first, which the tests use to turn logging on (1) or off (0). It then
     * inserts rows log 1 through log count in order.
     */
    private fun addLogs(count: Int, delayLogs: Int) {
        sessionManager.setDelayLogs(delayLogs)
        for (i in 1..count) logsRepository.writableDatabase.insert("logs", null,
            ContentValues().apply { put("fecha", "2026-12-11"); put("mensaje", "log $i") })
    }

    /**
     * The cap of 100 is above any count the tests insert.
     */
    private fun pendingLogs() = logsRepository.getLogs(100).size

    /**
     * Polls every 50 ms for up to ten seconds, then asserts once more, so a condition that never
     * holds fails instead of hanging.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test
    fun startsTheLogSyncWhenLogsAreEnabled() {
        addLogs(3, 1)
        // stopKoin lets onCreate start Koin again. With a delay of 1, logEnabled is true and the
        // sync is expected to empty the table.
        stopKoin()
        app.onCreate()
        waitUntil { pendingLogs() == 0 }
    }

    @Test
    fun startsNoSyncWhileLogsAreDisabled() {
        addLogs(3, 0)
        stopKoin()
        app.onCreate()
        // A fixed wait, because there is nothing to poll for: success means the three rows stay.
        Thread.sleep(1500)
        assertEquals(3, pendingLogs())
    }

    @Test
    fun keepsTheSessionAndClearsIt() = with(sessionManager) {
        // The session starts cleared, so all three checks must be false.
        assertFalse(isUserLogedIn() || logEnabled() || isControlQualificationActive())
        setUserName("portero")
        saveControlQualification(HabilitacionControlResponse())
        setConnectionMode(ConnectionMode.ONLINE)
        setUseCamera(true)
        setApkToken("token-apk")
        setDelayLogs(60)
        CAPreferences(app).setString(LOGIN_APK_USER, "apk")
        // A new SessionManager over new preferences reads the same file, which shows the values
        // were stored and not just held in memory.
        with(SessionManager(CAPreferences(app))) {
            assertTrue(isUserLogedIn() && logEnabled() && isControlQualificationActive() && usesCamera())
            assertEquals("portero token-usuario ONLINE", "${getUserName()} ${getUserToken()} ${getConnectionMode()}")
        }
        // clearSession wipes the login, log and qualification state but keeps the camera flag, the
        // APK token and the APK user. clearApkSession then removes the APK user.
        clearSession()
        assertFalse(isUserLogedIn() || logEnabled() || isControlQualificationActive())
        assertEquals("", getUserToken() + getConnectionMode())
        assertTrue(usesCamera() && getApkToken() == "token-apk" && CAPreferences(app).getString(LOGIN_APK_USER) == "apk")
        clearApkSession()
        assertEquals("", CAPreferences(app).getString(LOGIN_APK_USER))
    }

    @Test
    fun answersTheDeviceTheVersionAndTheServerAddresses() {
        assertEquals("1.0", sessionManager.getVersion(app))
        assertEquals("dispositivo-1", sessionManager.getDeviceId(app))
        // Each expected address is the http scheme, the server address and a fixed path prefix,
        // followed by the security, access or download suffix.
        val base = "http://${server.address}/apims/tickantel-"
        assertEquals(listOf("${base}seguridad", "${base}controlacceso", "${base}controlacceso/admin/apk/descarga"),
            with(sessionManager) { listOf(makeUrlSecurity(), makeUrlAccesos(), makeUrlDownLoad()) })
    }

    /**
     * Resolves AccessRepository from Koin and blocks until the download ends. Its exceptions reach
     * the caller.
     */
    private fun download() = runBlocking {
        sessionManager.setApkToken("token-apk")
        get<AccessRepository>().downloadApk(
            sessionManager.getApkToken(), sessionManager.makeUrlDownLoad(), sessionManager.getDeviceId(app))
    }

    @Test
    fun downloadWritesTheApkTheServerServes() {
        server.apk = "nueva version".toByteArray()
        download()
        assertArrayEquals(server.apk, apkFile.readBytes())
        // The first two recorded requests are the address lookup and the APK fetch, and both carry
        // the APK token.
        val (askAddress, getApk) = server.requests.map { it.headers }
        assertEquals("token-apk token-apk", askAddress.getFirst("token") + " " + getApk.getFirst("token"))
        assertEquals("dispositivo-1", getApk.getFirst("idDispositivo"))
    }

    @Test
    fun downloadFailsAndWritesNothingWhenTheServerHasNoApk() {
        // With apk null, the server answers 404, so the download throws HttpException and no file
        // may exist.
        assertThrows(HttpException::class.java) { download() }
        assertFalse(apkFile.exists())
    }

    @Test
    fun downloadClosesTheApkFileWhenTheStreamBreaks() {
        server.apk = "nueva version".toByteArray()
        // The server declares one byte more than it sends, so the body ends early and reading it
        // throws ProtocolException.
        server.apkBytesMissing = 1
        assertThrows(java.net.ProtocolException::class.java) { download() }
        // Lists the process's open file descriptors. None of them may resolve to the APK path
        // after the failure.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { it.canonicalPath == apkFile.canonicalPath })
    }

    @Test
    fun syncUploadsTheOldestTwentyARoundAndDeletesThem() {
        // 25 rows at 20 per round should take two uploads: ids 1 to 20, then ids 21 to 25.
        addLogs(25, 1)
        app.syncManager.initSync()
        waitUntil { pendingLogs() == 0 }
        // Each recorded body is the JSON array of LogEntry sent in one round. Only the messages
        // are compared.
        val rounds = server.requests.map { Gson().fromJson(it.body, Array<LogEntry>::class.java).map { it.mensaje } }
        assertEquals(listOf((1..20).map { "log $it" }, (21..25).map { "log $it" }), rounds)
        for (headers in server.requests.map { it.headers }) assertEquals(listOf("dispositivo-1", "token-usuario", "1.0"),
            listOf(headers.getFirst("idDispositivo"), headers.getFirst("token"), headers.getFirst("version")))
    }

    @Test
    fun syncKeepsTheLogsWhileTheServerCantBeReached() {
        // With the server stopped, each upload hits a connection IOException, so synchronizeLogs
        // returns false, and the test expects every row to remain.
        server.stop()
        addLogs(25, 1)
        app.syncManager.initSync()
        Thread.sleep(1500)
        assertEquals(25, pendingLogs())
    }

    @Test
    fun cancelSyncStopsTheLoop() {
        addLogs(25, 1)
        app.syncManager.initSync()
        // Waits for the first round of 20 to be deleted, then cancels before the next round. The
        // remaining 5 rows must survive the pause.
        waitUntil { pendingLogs() == 5 }
        app.syncManager.cancelSync()
        Thread.sleep(1500)
        assertEquals(5, pendingLogs())
    }
}
