package com.example.tvapp

import android.app.Application
import app.ralvavan.AppStartupCoroutine
import app.ralvavan.DomainSyncCoroutine
import com.example.tvapp.data.local.AppDatabase
import com.example.tvapp.data.local.DomainRepository
import com.example.tvapp.data.local.MovieRepository
import f4.b1_2
import f4.d0_2
import f4.p0_2
import f4.p_2
import config.AppConfig

class TvApplication : Application() {

    companion object {
        lateinit var instance: TvApplication
            private set
    }

    private val database by lazy { AppDatabase.getDatabase(this) }
    val movieRepository by lazy {
        MovieRepository(database.movieDao(), database.episodeDao(), database.watchHistoryDao())
    }

    private val domainRepository by lazy { DomainRepository(this) }
    private val prefs by lazy { getSharedPreferences("app_prefs", MODE_PRIVATE) }

    private val appScope = p_2<Any?>(true).apply { P(null) }

    // A valid cached domain wins; otherwise a valid, different preferred domain is saved and used
    suspend fun resolveDomain(cachedDomain: String?, preferredDomain: String?): String {
        if (!cachedDomain.isNullOrEmpty() && AppConfig.isValidDomain(cachedDomain)) {
            return cachedDomain
        }
        if (!preferredDomain.isNullOrEmpty() && AppConfig.isValidDomain(preferredDomain) && preferredDomain != cachedDomain) {
            domainRepository.saveDomain(preferredDomain)
            return preferredDomain
        }
        return AppConfig.loadDomain(domainRepository)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        d0_2.e(b1_2.d, p0_2.b, AppStartupCoroutine(this, null), 2)
        d0_2.e(b1_2.d, p0_2.b, DomainSyncCoroutine(this, null), 2)
    }
}
