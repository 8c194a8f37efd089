/*
 * Builds the app's dependency graph with Koin and, when logging is on, starts the background log
 * sync. Koin creates each single on its first get. The preferences feed the SessionManager, and
 * Retrofit builds the AccessApi. Both repositories take the app context plus those singles. The
 * SyncManager is a field created with the Application, so it exists before onCreate runs and the
 * tests can reach it through the app.
 */
package com.example.controlacceso

import android.app.Application
import com.example.controlacceso.remote.AccessApi
import com.example.controlacceso.repository.AccessRepository
import com.example.controlacceso.repository.LogsRepository
import com.example.controlacceso.util.CAPreferences
import com.example.controlacceso.util.SessionManager
import com.example.controlacceso.util.SyncManager
import com.example.controlacceso.util.URL
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.startKoin
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ControlAccesoApp : Application(), KoinComponent {

    /**
     * Created together with the Application, before Koin has started. The tests call initSync and
     * cancelSync on it directly.
     */
    val syncManager = SyncManager(this)

    override fun onCreate() {
        super.onCreate()
        val app = this
        startKoin {
            modules(module {
                single { CAPreferences(app) }
                single { SessionManager(get()) }
                single {
                    // Scalars comes before Gson because Retrofit tries converters in the order
                    // they were added, so String responses such as getDownloadUrl's address are
                    // read as raw text. The coroutine adapter lets downloadApkAsync return a
                    // Deferred.
                    Retrofit.Builder().baseUrl(URL.BASE_URL)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(CoroutineCallAdapterFactory())
                        .build().create(AccessApi::class.java)
                }
                single { AccessRepository(app, get()) }
                single { LogsRepository(app, get(), get()) }
            })
        }
        // This has to come after startKoin, since get resolves from the started context. The tests
        // show logEnabled following the stored log delay: a delay of 1 starts the sync, and 0 does
        // not.
        if (get<SessionManager>().logEnabled()) syncManager.initSync()
    }
}
