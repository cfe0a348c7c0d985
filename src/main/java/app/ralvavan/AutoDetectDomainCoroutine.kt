package app.ralvavan

import android.widget.Toast
import com.example.tvapp.SettingsActivity
import com.example.tvapp.TvApplication
import config.AppConfig

/**
 * Looks up the site address with [AppConfig.detectDomain] and shows it in the
 * settings screen, with toasts for progress, success and failure.
 */

class AutoDetectDomainCoroutine(private val activity: SettingsActivity) {
    suspend fun run() {
        try {
            // Toasts need the main thread; lifecycleScope runs on Dispatchers.Main by default.
            Toast.makeText(activity, "사용 가능한 주소를 검색 중...", Toast.LENGTH_SHORT).show()
            val app = activity.application as TvApplication
            val domainRepo = app.domainRepositoryLazy.value
            val resolved = AppConfig.detectDomain(domainRepo)
            // This is reached only if detectDomain returns normally. On an exception the field
            // stays unchanged, and the toast shows e.message, which may be null.
            activity.tvHomepageUrl.setText(resolved)
            Toast.makeText(activity, "접속 주소가 감지되었습니다", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, "주소 감지 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
