/*
 * Downloads an APK in two requests and saves it to the app's external files directory by filling
 * in the CallUtil hooks: createCallAsync asks the API for a download URL and then starts the
 * download, processResponse passes the body on unchanged, and saveCallResults streams it to disk.
 */
package com.example.controlacceso.repository

import android.content.Context

import com.example.controlacceso.util.CallUtil
import com.example.controlacceso.util.URL

import java.io.File

import kotlinx.coroutines.Deferred

import okhttp3.ResponseBody

import okio.buffer
import okio.sink

internal class AccessRepositoryDownloadApk(
    private val context: Context,
    private val accessRepository: AccessRepository,
    private val accessToken: String,
    private val url: String,
    private val idDispositivo: String
) :
    CallUtil<ResponseBody, ResponseBody>() {

    override fun shouldFetch(data: ResponseBody?): Boolean = true//no importa si tiene o no cache uso el nuevo

    override suspend fun createCallAsync(): Deferred<ResponseBody> {
        // A null body becomes an empty string, and the download call is still made with it.
        val urlDownLoad: String = accessRepository.api.getDownloadUrl(accessToken,url).body()
            ?: ""
        return accessRepository.api.downloadApkAsync(
            idDispositivo,
            accessToken,
            urlDownLoad
        )
    }

    override fun useCache(): Boolean {
        return false
    }

    override suspend fun loadFromDb(): ResponseBody {
        throw NotImplementedError()
    }

    /**
     * The sink opens without append, so an earlier APK is overwritten, and use closes the response
     * body after all bytes are written.
     */
    override suspend fun saveCallResults(items: ResponseBody): Unit = items.use {
        val file =
            File(context.getExternalFilesDir(null), URL.APK_NAME)

        val sink = file.sink().buffer()
        val source = items.source()
        sink.use { it.writeAll(source) }
    }

    override suspend fun processResponse(response: ResponseBody): ResponseBody? =
        response
}
