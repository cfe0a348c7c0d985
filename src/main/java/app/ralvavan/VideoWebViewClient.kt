/*
 * Decides after each page load whether to prepare hls.js or to hand off the search for a video.
 */
package app.ralvavan

import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.tvapp.WebViewActivity
import hls.HlsDetector

/**
 * When a page has loaded: for a direct HLS address, loads hls.js into the player page;
 * otherwise starts looking for the page's video.
 */
class VideoWebViewClient(private val activity: WebViewActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // The choice uses the address the activity was started with, not the page just loaded, so
        // it stays the same across navigations; with no extra, nothing is done.
        val pageUrl = activity.intent.getStringExtra("url") ?: return
        if (HlsDetector.isHls(pageUrl)) {
            // The script returns early when Hls already exists, so repeated loads don't add it
            // twice; JsResultLogger(1) receives the returned text.
            view.evaluateJavascript(
                """(function() {
                if (typeof Hls !== 'undefined') return 'hls.js present';
                var script = document.createElement('script');
                script.src = 'https://cdn.jsdelivr.net/npm/hls.js@latest';
                document.head.appendChild(script);
                return 'hls.js loading';
            })();""",
                JsResultLogger(1)
            )
        } else {
            // Posting makes the search run after this callback has returned, on the view's thread.
            view.post(WebViewPostRunnable(activity, view, 0))
        }
    }
}
