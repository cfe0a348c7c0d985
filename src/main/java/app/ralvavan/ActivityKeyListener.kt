/*
 * Lets the BACK key step back through the web view's history before the key is allowed to leave
 * the screen.
 */
package app.ralvavan

import android.view.KeyEvent
import android.view.View
import com.example.tvapp.WebViewActivity

/** Key listener of the web view: BACK goes back in the page's history when it has one. */
class ActivityKeyListener(private val activity: WebViewActivity) : View.OnKeyListener {
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-down counts, so one press goes back exactly once; with no history, false
        // passes BACK on to the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_DOWN && activity.webView.canGoBack()) {
            activity.webView.goBack()
            return true
        }
        return false
    }
}
