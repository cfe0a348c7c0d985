/*
 * Runnable that stores, then plays, an address found in the page's console output.
 */
package app.ralvavan

import com.example.tvapp.WebViewActivity
import kotlinx.coroutines.launch

/**
 * Plays a video address found in the page's console output: saves it for the current episode
 * and hands it to [WebViewActivity.saveAndPlay]. kind tells which pattern found it; all play alike.
 */
class VideoPlayTask(
    private val activity: WebViewActivity,
    private val url: String,
    private val kind: Int
) : Runnable {
    override fun run() {
        if (activity.episodeId.isNotEmpty()) {
            // The save is launched and not awaited, so playback starts at once; without an episode
            // id there is nothing to key the row by, so nothing is saved.
            activity.coroutineScope.launch { SaveEpisodeUrlCoroutine(activity, url).run() }
        }
        activity.saveAndPlay(url)
    }
}
