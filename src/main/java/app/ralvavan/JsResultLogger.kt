package app.ralvavan

import android.webkit.ValueCallback

/**
 * A ValueCallback for evaluateJavascript calls whose results are not used.
 *
 * Kind 0 serves the Bodaponi inject script, any other kind the hls.js init script.
 */
class JsResultLogger(private val kind: Int) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        when (kind) {
            // Both branches ignore the value; kind changes nothing here.
            0 -> Unit
            else -> Unit
        }
    }
}
