/*
 * Handles the string result of a page script that looks for the video URL, and runs the detection
 * retry loop together with WebViewActivity.detectVideoUrl. Each unusable result increases
 * activity.detectionAttempts and schedules another detectVideoUrl call on the web view 300 ms
 * later. When detectionAttempts reaches maxAttempts, the activity switches to in-page playback,
 * hides the loading overlay and starts polling. A matching URL ends the loop through saveAndPlay.
 */
package app.ralvavan

import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import com.example.tvapp.WebViewActivity
import org.json.JSONObject

class VideoUrlCallback(
    private val activity: WebViewActivity,
    private val webView: WebView?
) : ValueCallback<String> {
    override fun onReceiveValue(result: String?) {
        try {
            if (result != null && result.isNotEmpty()) {
                var url: String = result
                if (url.startsWith("\"") && url.endsWith("\"")) {
                    url = url.substring(1, url.length - 1)
                }

                url = url.replace("\\\"", "\"")
                         .replace("\\\\", "\\")
                         .replace("\\/", "/")

                // Results that are not a JSON object, such as an empty JS string, fall through and
                // count as a failed attempt.
                if (url.startsWith("{")) {
                    val jsonObject = JSONObject(url)
                    val videoUrl = jsonObject.optString("video", "")
                    val subtitleUrl = jsonObject.optString("subtitle", "")

                    // Accept http URLs that look like a video stream or a known CDN host
                    if (videoUrl.isNotEmpty() && videoUrl.startsWith("http") &&
                        (videoUrl.contains("bodaponi") ||
                         videoUrl.contains(".mp4") ||
                         videoUrl.contains(".m3u8") ||
                         videoUrl.contains("b-cdn.net") ||
                         videoUrl.contains("wiselife.blog") ||
                         videoUrl.contains("cdn"))
                    ) {
                        // A match stops the retry loop; detectionAttempts is not increased.
                        activity.saveAndPlay(videoUrl)
                        return
                    }
                }
            }

            // Continue retrying
            activity.detectionAttempts++

            if (activity.detectionAttempts >= activity.maxAttempts) {
                activity.isWebViewPlaybackActive = true
                activity.loadingOverlay.visibility = View.GONE
                activity.startPolling()
                return
            }

            // After more than 10 attempts, also try to read the page's 'vid' variable directly
             if (activity.detectionAttempts > 10) {
                 // From the 11th failed attempt on, this extra vid probe runs alongside the normal
                 // delayed retry, not instead of it.
                 webView?.evaluateJavascript(
                     "(function() { return typeof vid !== 'undefined' ? vid : ''; })();",
                     VideoCheckCallback(activity, 1)
                 )
             }

            webView?.postDelayed({
                activity.detectVideoUrl(webView)
            }, 300)

        } catch (e: Exception) {
            // A malformed object, for example text that starts with { but is not valid JSON,
            // counts as a failed attempt like any other, so the loop still ends at maxAttempts.
            e.printStackTrace()
            activity.detectionAttempts++
            if (activity.detectionAttempts >= activity.maxAttempts) {
                activity.isWebViewPlaybackActive = true
                activity.loadingOverlay.visibility = View.GONE
                activity.startPolling()
            } else {
                 webView?.postDelayed({
                    activity.detectVideoUrl(webView)
                }, 300)
            }
        }
    }
}
