/*
 * Normalizes a typed address into a homepage URL and applies it: clears cached video URLs, stores
 * the domain in the repository and in AppConfig, then shows it on the settings screen. Any
 * exception along the way becomes a short toast rather than propagating.
 */
package app.ralvavan

import android.widget.Toast
import config.AppConfig
import com.example.tvapp.SettingsActivity
import com.example.tvapp.TvApplication
import com.example.tvapp.data.local.DomainRepository

suspend fun SettingsActivity.changeDomain(inputUrl: String) {
    try {
        var domain = inputUrl
        
        // 스킴이 없으면 https:// 추가
        if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
            domain = "https://$domain"
        }
        
        // 마지막 슬래시 제거
        domain = domain.trimEnd('/')
        
        // 도메인 변경 시 이전 비디오 URL 캐시 삭제
        val app = application as TvApplication
        app.movieRepository.clearVideoUrlsOnDomainChange()
        
        // 도메인 저장
        val domainRepository: DomainRepository = (application as TvApplication).domainRepositoryLazy.value
        domainRepository.saveDomain(domain)
        
        // AppConfig에 저장
        AppConfig.saveHomepageUrl(domain)
        
        tvHomepageUrl.text = domain
        Toast.makeText(this, "접속 주소가 변경되었습니다\n(이전 URL 캐시 삭제됨)", Toast.LENGTH_LONG).show()
        
    } catch (e: Exception) {
        Toast.makeText(this, "주소 변경 실패: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
