/*
 * At start-up, loadDomain picks the saved address when it is valid, else the default, and only the
 * in-memory address in AppConfig is set.
 */
package app.ralvavan

import com.example.tvapp.TvApplication
import config.AppConfig

/** Restores the saved site address (or the default) into [AppConfig] when the app starts. */
class AppStartupCoroutine(private val app: TvApplication) {
    suspend fun run() {
        AppConfig.saveHomepageUrl(AppConfig.loadDomain(app.domainRepositoryLazy.value))
    }
}
