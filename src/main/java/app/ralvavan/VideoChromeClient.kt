/*
 * Watches a WebView for the activity: load progress toggles the progress bar, and console messages
 * naming known video hosts or file types are scanned for a URL. The URL is decoded and handed to
 * VideoPlayTask on the UI thread. Patterns are tried in a fixed order and the first match wins.
 * While WebView playback is active, console messages are ignored.
 */
package app.ralvavan

import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.example.tvapp.WebViewActivity
import java.net.URLDecoder

class VideoChromeClient(val activity: WebViewActivity) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Any value under 100 shows the bar, and only exactly 100 hides it.
        if (newProgress < 100) {
            activity.progressBar.visibility = View.VISIBLE
        } else {
            activity.progressBar.visibility = View.GONE
        }
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        if (consoleMessage == null) return false
        
        val message = consoleMessage.message() ?: return false

        // ✅ WebView 비디오가 재생 중이면 모든 인터셉트 무시
        if (activity.isWebViewPlaybackActive) {
            // Returning true reports the message as handled, so during playback no URL is
            // extracted or forwarded.
            return true
        }

        // 비디오 관련 키워드가 포함된 메시지만 처리
        if (message.contains("bodaponi") || message.contains(".mp4") || 
            message.contains(".m3u8") || message.contains("b-cdn.net") ||
            message.contains("wiselife") || message.contains("Found player_aaaa URL")) {
            // The keyword check is only a prefilter; the regexes below decide which URL, if any,
            // is used, and any exception from them or from decoding is printed and swallowed.
            try {
                var urlMatch: MatchResult? = null
                
                // 1. bodaponi URL 패턴 (b-cdn.net 도메인 또는 경로 포함) - 최우선
                val bodaponiPattern = Regex("https?://[^\\s\"']*(?:bodaponi|b-cdn\\.net)[^\\s\"'>]*", RegexOption.IGNORE_CASE)
                // Checked first so that a bodaponi or b-cdn.net link ending in .mp4 or .m3u8 is
                // sent with 0 rather than matching the generic pattern below.
                urlMatch = bodaponiPattern.find(message)
                
                if (urlMatch != null) {
                    // URLDecoder turns percent escapes back into characters and also turns '+'
                    // into a space.
                    val videoUrl = URLDecoder.decode(urlMatch.value, "UTF-8")
                    // UI 스레드에서 실행
                    activity.runOnUiThread(VideoPlayTask(activity, videoUrl, 0))
                    return true
                }
                
                // 2. 일반 .mp4 또는 .m3u8 URL (bodaponi가 아닌 경우만)
                val urlPattern = Regex("https?://[^\\s\"']*\\.(?:mp4|m3u8)[^\\s\"'>]*", RegexOption.IGNORE_CASE)
                urlMatch = urlPattern.find(message)
                
                if (urlMatch != null) {
                    val videoUrl = URLDecoder.decode(urlMatch.value, "UTF-8")
                    // UI 스레드에서 실행
                    activity.runOnUiThread(VideoPlayTask(activity, videoUrl, 7))
                    return true
                }
                
                // 3. 일반 CDN 도메인 패턴
                val cdnPattern1 = Regex("https?://[^\\s\"']*\\.[^\\s\"']*cdn[^\\s\"']*\\.[^\\s\"'>]*", RegexOption.IGNORE_CASE)
                urlMatch = cdnPattern1.find(message)
                
                if (urlMatch != null) {
                    val videoUrl = URLDecoder.decode(urlMatch.value, "UTF-8")
                    // UI 스레드에서 실행
                    activity.runOnUiThread(VideoPlayTask(activity, videoUrl, 0))
                    return true
                }
                
                // 4. wiselife.blog HLS URL 패턴
                val wiselifePattern = Regex("https?://[^\\s\"']*wiselife\\.blog[^\\s\"'>]*\\.m3u8", RegexOption.IGNORE_CASE)
                urlMatch = wiselifePattern.find(message)
                
                if (urlMatch != null) {
                    val videoUrl = URLDecoder.decode(urlMatch.value, "UTF-8")
                    // UI 스레드에서 실행
                    activity.runOnUiThread(VideoPlayTask(activity, videoUrl, 1))
                }
                
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Every non-null message with text ends up reported as handled, whether or not a URL was
        // found.
        return true
    }
}
