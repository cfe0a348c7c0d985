/*
 * Fetches the update record and shows its version on the settings screen.
 */
package app.ralvavan

import com.example.tvapp.SettingsActivity
import update.FetchUpdateInfoCoroutine

/** Reads the update information, keeps it in the settings screen and shows its latest version. */
class UpdateCheckCoroutine(private val activity: SettingsActivity) {
    suspend fun run() {
        // On any failure updateInfo keeps its earlier value, which is why ClearCacheCoroutine
        // nulls it beforehand.
        try {
            val info = FetchUpdateInfoCoroutine(1).run()
            activity.updateInfo = info
            activity.latestVersionText.text = "최신 버전: v${info.versionName} (build ${info.versionCode})"
        } catch (e: Exception) {
            activity.latestVersionText.text = "최신 버전: 확인 실패"
        }
    }
}
