package app.ralvavan

import android.webkit.ValueCallback
import com.example.tvapp.WebViewActivity

/** Reads the result of a page script that returns an address (kind 1: the page's `vid`); an http address plays. */
class VideoCheckCallback(
    private val activity: WebViewActivity,
    private val kind: Int
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // evaluateJavascript delivers a JSON value, so a string arrives in quotes with slashes
        // possibly written as \/, and both are undone here; a null result arrives as the text null
        // and fails the http test.
        val url = value?.trim('"')?.replace("\\/", "/") ?: return
        if (url.startsWith("http")) {
            activity.saveAndPlay(url)
        }
    }
}
