package app.ralvavan

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.example.tvapp.WebViewActivity

/** 
 * Runnable for a [WebViewActivity]:
 * 
 * mode 0 sends a single tap to the center of the web view,
 * any other mode hides the loading overlay.
 */
class TapAndHideRunnable(
    private val activity: WebViewActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // These are view-local coordinates, as dispatchTouchEvent expects; for example,
                // 1920x1080 gives (960, 540).
                val centerX = activity.webView.width / 2f
                val centerY = activity.webView.height / 2f
                val now = SystemClock.uptimeMillis()
                val downEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centerX, centerY, 0)
                // The up event comes 100 ms after down and shares its downTime, so the two form a
                // single short tap.
                val upEvent = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, centerX, centerY, 0)
                activity.webView.dispatchTouchEvent(downEvent)
                activity.webView.dispatchTouchEvent(upEvent)
                // Obtained events come from a pool; do not touch them after recycling.
                downEvent.recycle()
                upEvent.recycle()
            }
            else -> activity.loadingOverlay.visibility = View.GONE
        }
    }
}
