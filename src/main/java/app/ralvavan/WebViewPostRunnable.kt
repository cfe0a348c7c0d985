package app.ralvavan

import android.webkit.WebView
import com.example.tvapp.WebViewActivity

/**
 * Runnable that calls [WebViewActivity.detectVideoUrl] for the given web view.
 * Both modes do the same.
 */
class WebViewPostRunnable(
    private val activity: WebViewActivity,
    private val webView: WebView,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            // mode is read only here, so any value gives the same call.
            0 -> activity.detectVideoUrl(webView)
            else -> activity.detectVideoUrl(webView)
        }
    }
}
