/*
 * Downloads the update JSON and parses it into UpdateInfo off the main thread; callers catch what
 * it throws.
 */
package update

import config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the update information from [AppConfig.updateUrl] on the IO dispatcher.
 * kind names the caller, as in the other listeners; the fetch is the same for every kind.
 * Throws when the server can't be reached, answers with an error or sends bad JSON.
 */
class FetchUpdateInfoCoroutine(private val kind: Int) {
    suspend fun run(): UpdateInfo = withContext(Dispatchers.IO) {
        val connection = URL(AppConfig.updateUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            // Reading responseCode sends the request; any code but 200, other 2xx codes included,
            // counts as an error.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("update server answered ${connection.responseCode}")
            }
            // use closes the reader; getInt and getString throw JSONException when versionCode,
            // versionName or apkUrl is missing, while notes and forced default to empty and false.
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                notes = json.optString("notes", ""),
                forced = json.optBoolean("forced", false),
                apkUrl = json.getString("apkUrl")
            )
        } finally {
            // Runs after success, after the status error and after parse failures alike.
            connection.disconnect()
        }
    }
}
