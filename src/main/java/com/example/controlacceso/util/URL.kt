/*
 * Holds endpoint path fragments, scheme prefixes and %s templates that join these pieces into full
 * addresses.
 */
package com.example.controlacceso.util

object URL {

    const val DOWNLOAD_APK_URL = "/tickantel-controlacceso/admin/apk/descarga"
    const val AUTENTICAR_USER_URL = "/autorizaciones/usuarios"
    const val AUTENTICAR_APLICACION_URL = "/autorizaciones/aplicaciones"
    const val CONFIGURATION_URL = "/ca/configuracion"
    const val ACCESS_URL = "/ca/accesos"
    const val LOGS_URL = "/ca/logs"
    const val URL_HEADER_NOT_SECURED = "http://"
    const val URL_HEADER_SECURED = "https://"
    const val COMPLETE_BASE_URL = "%s%s%s"
    const val BASE_URL_FOOTER = "/apims"
    const val COMPLETE_DOWNLOAD_URL = "%s%s"
    const val COMPLETE_SECURITY_URL = "%s%s"
    const val COMPLETE_ACCESS_URL = "%s%s"
    /**
     * These two paths have no leading slash, unlike most others; BASE_URL ends with one, so
     * appending gives a single separator.
     */
    const val SINCRONIZAR_ACCESOS_URL = "v1/accesos/sincronizar"
    const val GET_DEVICE_INFO = "v1/dispositivos"
    const val BASE_URL = "http://ticketing.example/apims/"
    const val APK_NAME = "TA_Control_Acceso.apk"
    /**
     * Evaluates to /TA_Control_Acceso.apk.
     */
    const val APK_LOCATION = "/${APK_NAME}"
    const val HABILITACION_URL = "/ca/habilitacion-acceso"
}
