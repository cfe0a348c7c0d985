/*
 * Application subclass that publishes itself through instance and builds the database,
 * repositories and preferences lazily on first use. onCreate starts two startup coroutines on the
 * IO dispatcher in GlobalScope, so they are not bound to any activity. resolveDomain picks the
 * domain in this order: a valid cached domain, then a valid preferred domain (which is saved),
 * then AppConfig.loadDomain.
 */
package com.example.tvapp

import android.app.Application
import app.ralvavan.AppStartupCoroutine
import app.ralvavan.DomainSyncCoroutine
import com.example.tvapp.data.local.AppDatabase
import com.example.tvapp.data.local.DomainRepository
import com.example.tvapp.data.local.MovieRepository
import config.AppConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TvApplication : Application() {

    companion object {
        /**
         * Assigned at the start of onCreate; reading it earlier throws.
         */
        lateinit var instance: TvApplication
            private set
    }

    private val database by lazy { AppDatabase.getDatabase(this) }
    val movieRepository by lazy {
        MovieRepository(database.movieDao(), database.episodeDao(), database.watchHistoryDao())
    }

    /**
     * The Lazy object itself is public, so callers can check isInitialized() without creating the
     * repository; domainRepository delegates to it.
     */
    val domainRepositoryLazy = lazy { DomainRepository(this) }
    private val domainRepository by domainRepositoryLazy
    private val prefs by lazy { getSharedPreferences("app_prefs", MODE_PRIVATE) }

    private val appScope = CompletableDeferred<Any?>()

    // A valid cached domain wins; otherwise a valid, different preferred domain is saved and used
    suspend fun resolveDomain(cachedDomain: String?, preferredDomain: String?): String {
        if (!cachedDomain.isNullOrEmpty() && AppConfig.isValidDomain(cachedDomain)) {
            return cachedDomain
        }
        if (!preferredDomain.isNullOrEmpty() && AppConfig.isValidDomain(preferredDomain) && preferredDomain != cachedDomain) {
            domainRepository.saveDomain(preferredDomain)
            return preferredDomain
        }
        // For example, a null cached domain and an invalid preferred domain end here.
        return AppConfig.loadDomain(domainRepository)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        GlobalScope.launch(Dispatchers.IO) { AppStartupCoroutine(this@TvApplication).run() }
        GlobalScope.launch(Dispatchers.IO) { DomainSyncCoroutine(this@TvApplication).run() }
    }
}
