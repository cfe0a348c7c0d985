/*
 * Receives calls from the page's scripts: one hides the loading overlay, the other only logs the
 * iframe address it is given.
 */
package app.ralvavan

import android.util.Log
import android.webkit.JavascriptInterface
import com.example.tvapp.WebViewActivity

/** The "Android" object that the page's scripts call. */
class AndroidBridge(private val activity: WebViewActivity) {
    @JavascriptInterface
    fun hideLoadingOverlay() {
        // Bridge methods are called on a WebView thread, not the main one, so the UI work is
        // posted with runOnUiThread.
        activity.runOnUiThread(TapAndHideRunnable(activity, 1))
    }

    @JavascriptInterface
    fun onIframeSrcFound(src: String) {
        Log.d("WebViewActivity", "onIframeSrcFound: $src")
    }
}
