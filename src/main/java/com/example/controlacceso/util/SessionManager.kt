/*
 * Keeps the session state in CAPreferences behind typed getters and setters, each tied to a fixed
 * string key: user, token, control qualification, connection mode and status, sync delays and
 * feature flags. clearSession and clearApkSession each remove only their own listed keys, so every
 * other value survives them. The class also reads the app version and a device identifier from a
 * Context, and builds service URLs by appending fixed paths to the stored base URL.
 */
package com.example.controlacceso.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.example.controlacceso.R
import com.example.controlacceso.remote.response.ConnectionMode
import com.example.controlacceso.remote.response.HabilitacionControlResponse

class SessionManager(
    private val prefs: CAPreferences) {

    /**
     * These paths are appended to the base URL by makeUrlSecurity and makeUrlAccesos, and each
     * already starts with a slash.
     */
    val SECURITY_URL: String = "/tickantel-seguridad"
    val ACCESOS_URL: String = "/tickantel-controlacceso"
    val LABEL_DISPOSITIVO: String = "labelDispositivo"
    val USUARIO: String = "usuario"
    val HABILITACION_CONTROL_DTO: String = "dtoHabilitacionControl"
    val MODO_CONEXION: String = "modoConexion"
    val ULTIMA_CONEXION: String = "ultimaConexion"
    val ESTADO_CONEXION: String = "estadoConexion"
    val TOKEN_USER: String = "token"
    val REGISTRATION_ID: String = "registrationID"
    val CANTIDAD_ACCESOS: String = "cantidadAccesos"
    val TOKEN_APK: String = "token_apk"
    val LOGIN_APK_USER: String = "user"
    val LOGIN_APK_PASS: String = "pass"

    /**
     * These keys can be used without an instance, and the accessors below reach them through the
     * class name.
     */
    companion object {
        const val ACCESS_CONFIG: String = "accesoConfig"
        const val USES_CAMERA: String = "usaCamara"
        const val ALLOWS_ENTRY: String = "reingreso"
        const val DELAY_SYNC_ACCESS: String = "delaySincronizacionAccesos"
        const val DELAY_SYNC_LOG: String = "delaySincronizacionLogs"
    }

    fun getUserName(): String {
        return this.prefs.getString(USUARIO)
    }

    fun setUserName(user: String) {
        this.prefs.setString(USUARIO, user)
    }

    fun getUserToken(): String {
        return this.prefs.getString(TOKEN_USER)
    }

    fun setUserToken(token: String) {
        this.prefs.setString(TOKEN_USER, token)
    }

    fun getControlQualification(): HabilitacionControlResponse? {
        return this.prefs.getObject(HABILITACION_CONTROL_DTO,
            HabilitacionControlResponse::class.java
        )
    }

    fun saveControlQualification(qualification: HabilitacionControlResponse) {
        this.prefs.setObject(HABILITACION_CONTROL_DTO, qualification)
    }

    fun getConnectionMode(): String {
        return this.prefs.getString(MODO_CONEXION)
    }

    fun saveLastConnection() {
        this.prefs.setLong(ULTIMA_CONEXION, System.currentTimeMillis())
    }

    fun getLastConnection(): Long {
        return this.prefs.getLong(ULTIMA_CONEXION)
    }

    /**
     * Only the enum name is stored, and getConnectionMode returns that raw string, so callers must
     * compare it against ConnectionMode names.
     */
    fun setConnectionMode(mode: ConnectionMode) {
        this.prefs.setString(MODO_CONEXION, mode.name)
    }

    fun setConnectionStatus(status: Boolean) {
        this.prefs.setBoolean(ESTADO_CONEXION, status)
    }

    fun getConnectionStatus(): Boolean {
        return this.prefs.getBoolean(ESTADO_CONEXION)
    }

    /**
     * Active means only that the stored object reads back as non-null; none of its fields are
     * checked.
     */
    fun isControlQualificationActive(): Boolean {
        return this.prefs.getObject(HABILITACION_CONTROL_DTO,
            HabilitacionControlResponse::class.java
        ) != null
    }

    fun usesCamera(): Boolean {
        return this.prefs.getBoolean(SessionManager.USES_CAMERA)
    }

    fun setUseCamera(use: Boolean) {
        this.prefs.setBoolean(SessionManager.USES_CAMERA, use)
    }

    fun allowsEntry(): Boolean {
        return this.prefs.getBoolean(SessionManager.ALLOWS_ENTRY)
    }

    fun setAllowEntry(allow: Boolean) {
        this.prefs.setBoolean(SessionManager.ALLOWS_ENTRY, allow)
    }

    fun setApkToken(token: String) {
        this.prefs.setString(TOKEN_APK, token)
    }

    fun getApkToken(): String {
        return prefs.getString(TOKEN_APK)
    }

    fun setDelayAccess(delay: Int) {
        this.prefs.setInt(DELAY_SYNC_ACCESS, delay)
    }

    fun getDelayAccess(): Int {
        return this.prefs.getInt(DELAY_SYNC_ACCESS)
    }

    fun setDelayLogs(delay: Int) {
        this.prefs.setInt(DELAY_SYNC_LOG, delay)
    }

    fun getDelayLogs(): Int {
        return this.prefs.getInt(DELAY_SYNC_LOG)
    }

    fun saveAccessQuantity(qty: Int) {
        this.prefs.setInt(CANTIDAD_ACCESOS, qty)
    }

    fun getAccessQuantity(): Int {
        return this.prefs.getInt(CANTIDAD_ACCESOS)
    }

    fun getDeviceLabel(): String {
        return this.prefs.getString(LABEL_DISPOSITIVO)
    }

    /**
     * Any stored user name other than the empty string counts as logged in.
     */
    fun isUserLogedIn(): Boolean {
        return (this.prefs.getString(USUARIO) != "")
    }

    /**
     * Any nonzero delay turns logging on: 0 gives false, while 30 or -1 give true.
     */
    fun logEnabled(): Boolean {
        return (this.getDelayLogs() != 0)
    }

    /**
     * Camera and re-entry flags, access count, APK token, device label, last connection and
     * connection status are not in this list, so they remain after the session is cleared.
     */
    fun clearSession() {
        this.prefs.clearAll(REGISTRATION_ID, MODO_CONEXION, DELAY_SYNC_ACCESS, DELAY_SYNC_LOG, USUARIO,
            HABILITACION_CONTROL_DTO, TOKEN_USER)
    }

    /**
     * Only the APK login user and password are removed, and TOKEN_APK stays stored.
     */
    fun clearApkSession() {
        this.prefs.clearAll(LOGIN_APK_PASS, LOGIN_APK_USER)
    }

    fun getVersion(context: Context): String {
        val packageManager = context.packageManager
        val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.versionName
    }

    /**
     * On API 28 and lower this needs READ_PHONE_STATE; above 28 it returns ANDROID_ID, which needs
     * no permission.
     */
    fun getDeviceId(context: Context): String {
        val PERMISSION: String = android.Manifest.permission.READ_PHONE_STATE

        if (Build.VERSION.SDK_INT <= 28) {
            val tm: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (ContextCompat.checkSelfPermission(context, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                val deviceId = tm.getDeviceId()
                // When no IMEI is available, the serial is formatted through the get_serial_string
                // resource.
                return if (deviceId != null) "IMEI: " + deviceId else context.getResources().getString(
                    R.string.get_serial_string,
                    Build.SERIAL
                )
            }
            if (context is Activity) {
                // The request returns at once and the result goes to the activity's callback, so
                // this call still returns the empty string and must be repeated after the
                // permission is granted.
                ActivityCompat.requestPermissions(
                    context,
                    arrayOf<String>(PERMISSION),
                    0
                )
            } else {
                Log.e("error", "Error al obtener informaci\u00f3n del sistema")
            }
            return "";
        }

        return Settings.Secure.getString(
            context.getContentResolver(), Settings.Secure.ANDROID_ID
        )
    }

    /**
     * No separator is added, so a base of X gives X/tickantel-seguridad, and a base that ends in a
     * slash gives a double slash.
     */
    fun makeUrlSecurity(): String {
        return String.format("%s%s", prefs.getBaseUrl(), SECURITY_URL)
    }

    fun makeUrlAccesos(): String {
        return String.format("%s%s", prefs.getBaseUrl(), ACCESOS_URL)
    }

    /**
     * The path comes from URL.DOWNLOAD_APK_URL, not from a constant of this class.
     */
    fun makeUrlDownLoad(): String {
        return String.format(
            "%s%s",
            prefs.getBaseUrl(),
            URL.DOWNLOAD_APK_URL
        )
    }

}
