/*
 * Retrofit contract for the access server. Every endpoint takes its full address through @Url,
 * which overrides the builder's base URL on each call. Device id, token and version travel as
 * headers.
 */
package com.example.controlacceso.remote

import com.example.controlacceso.repository.LogEntry
import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface AccessApi {

    /**
     * Returns the APK's download address as plain text, which the scalars converter reads.
     */
    @GET
    suspend fun getDownloadUrl(@Header("token") token: String, @Url url: String): Response<String>

    @Streaming
    @GET
    fun downloadApkAsync(@Header("idDispositivo") idDispositivo: String, @Header("token") token: String, @Url url: String):
        Deferred<ResponseBody>

    /**
     * Success is judged from the status alone, because the body is discarded as Unit.
     */
    @POST
    suspend fun synchronizeLogs(
        @Header("idDispositivo") idDispositivo: String,
        @Header("token") token: String,
        @Header("version") version: String,
        @Url url: String,
        @Body logs: List<LogEntry>
    ): Response<Unit>
}
