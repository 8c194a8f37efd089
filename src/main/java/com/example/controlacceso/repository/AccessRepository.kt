/*
 * Runs the APK download by handing the context, this repository, the token, the address and the
 * device id to AccessRepositoryDownloadApk, and returns what its execute yields.
 */
package com.example.controlacceso.repository

import android.content.Context

import com.example.controlacceso.remote.AccessApi

class AccessRepository(private val context: Context, val api: AccessApi) {

    suspend fun downloadApk(accessToken: String, url: String, idDispositivo: String) =
        AccessRepositoryDownloadApk(context, this, accessToken, url, idDispositivo).execute()
}
