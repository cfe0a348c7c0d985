package app.ralvavan

import com.example.tvapp.TvApplication
import com.example.tvapp.WebViewActivity

/** Saves the detected video URL of the current episode; a failure to save is ignored. */
class SaveEpisodeUrlCoroutine(
    private val activity: WebViewActivity,
    private val videoUrl: String
) {
    suspend fun run() {
        try {
            val app = activity.application as TvApplication
            // The subtitle URL is passed as null. Every exception, including a failed cast, is
            // swallowed.
            app.movieRepository.updateEpisodeVideoAndSubtitleUrl(activity.episodeId, videoUrl, null)
        } catch (e: Exception) {
        }
    }
}
