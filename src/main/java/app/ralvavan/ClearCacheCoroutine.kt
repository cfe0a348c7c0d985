/*
 * Runs UpdateCheckCoroutine and judges the result it leaves on the settings activity.
 */
package app.ralvavan

import android.widget.Toast
import com.example.tvapp.SettingsActivity

/**
 * "업데이트 확인": drops the kept update information and reads it anew; a newer version opens the
 * update dialog, otherwise a toast tells that the app is up to date or that the check failed.
 */
class ClearCacheCoroutine(private val activity: SettingsActivity) {
    suspend fun run() {
        // Clearing first matters: UpdateCheckCoroutine leaves updateInfo untouched when it fails,
        // so a stale value would otherwise pass as a fresh result.
        activity.updateInfo = null
        UpdateCheckCoroutine(activity).run()
        val info = activity.updateInfo
        if (info == null) {
            Toast.makeText(activity, "업데이트 정보를 가져오지 못했습니다", Toast.LENGTH_SHORT).show()
            return
        }
        @Suppress("DEPRECATION")
        val currentVersionCode = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
        // Strictly greater: with installed code 2, a served 3 opens the dialog, while a served 2
        // gives the up-to-date toast.
        if (info.versionCode > currentVersionCode) {
            activity.showUpdateDialog(info)
        } else {
            Toast.makeText(activity, "최신 버전입니다", Toast.LENGTH_SHORT).show()
        }
    }
}
