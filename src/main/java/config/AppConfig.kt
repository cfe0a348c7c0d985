/*
 * Holds the in-memory site and update addresses, plus the rules for checking, loading and
 * detecting the site address; detectDomain is the only function that also persists the address,
 * through DomainRepository.
 */
package config

import com.example.tvapp.data.local.DomainRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The site address the app opens, and the address of the update information. */
object AppConfig {
    const val DEFAULT_HOMEPAGE_URL = "https://example.com"

    /**
     * Volatile because detectDomain writes it on an IO thread while screens read it on the main
     * thread; saveHomepageUrl changes memory only.
     */
    @Volatile
    var homepageUrl: String = DEFAULT_HOMEPAGE_URL
        private set

    /** Where the update JSON is read from. */
    @Volatile
    var updateUrl: String = "$DEFAULT_HOMEPAGE_URL/update.json"

    fun saveHomepageUrl(url: String) {
        homepageUrl = url
    }

    /** An http(s) address with a host. */
    fun isValidDomain(domain: String): Boolean = try {
        // Input with no scheme makes URL throw MalformedURLException, an IOException, so the
        // answer is false; an ftp scheme or an empty host also gives false.
        val url = URL(domain)
        (url.protocol == "http" || url.protocol == "https") && !url.host.isNullOrEmpty()
    } catch (e: IOException) {
        false
    }

    /** The saved domain when it is valid, else the default. */
    fun loadDomain(repository: DomainRepository): String {
        val saved = repository.getDomain()
        // Null, empty and invalid saved values all fall back to the default.
        return if (!saved.isNullOrEmpty() && isValidDomain(saved)) saved else DEFAULT_HOMEPAGE_URL
    }

    /**
     * Requests the current address, follows its redirects and saves the final address's
     * scheme and host (with its port, when it names one). Throws when the site can't be reached.
     */
    suspend fun detectDomain(repository: DomainRepository): String = withContext(Dispatchers.IO) {
        // Starts from the in-memory address, so a second detection begins where the last one
        // ended.
        var url = URL(homepageUrl)
        // 0..10 is inclusive, so at most eleven requests are made; if the last one still
        // redirects, url holds its target without requesting it.
        for (hop in 0..10) {
            val connection = url.openConnection() as HttpURLConnection
            // Redirects are followed by hand so each Location can be read; the request itself is
            // sent by getHeaderField.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            try {
                val location = connection.getHeaderField("Location")
                // A non-3xx answer, or a redirect without Location, ends the walk at the current
                // url.
                if (connection.responseCode !in 300..399 || location == null) break
                // The two-argument URL resolves a relative Location against the current address,
                // keeping its scheme and host.
                url = URL(url, location)
            } finally {
                connection.disconnect()
            }
        }
        // URL.port is -1 when none is written, so only an explicit port such as 8080 becomes
        // :8080; path and query are dropped.
        val port = if (url.port != -1) ":${url.port}" else ""
        val domain = "${url.protocol}://${url.host}$port"
        repository.saveDomain(domain)
        saveHomepageUrl(domain)
        domain
    }
}
