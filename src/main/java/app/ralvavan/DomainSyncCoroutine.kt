/*
 * Unlike AppStartupCoroutine, it leaves the choice between the saved address and the default to
 * TvApplication.resolveDomain; only the in-memory address changes.
 */
package app.ralvavan

import com.example.tvapp.TvApplication
import config.AppConfig

/** Resolves the site address from the saved one and the default, and puts it into [AppConfig]. */
class DomainSyncCoroutine(private val app: TvApplication) {
    suspend fun run() {
        val saved = app.domainRepositoryLazy.value.getDomain()
        AppConfig.saveHomepageUrl(app.resolveDomain(saved, AppConfig.DEFAULT_HOMEPAGE_URL))
    }
}
