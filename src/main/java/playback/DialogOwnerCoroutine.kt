package playback

import com.example.tvapp.TvApplication

/** Saves the owner's playback position for its episode, then closes the owner. */
class DialogOwnerCoroutine(private val owner: DialogOwner) {
    suspend fun run() {
        if (owner.episodeId.isNotEmpty()) {
            try {
                TvApplication.instance.movieRepository.updatePlaybackPosition(owner.episodeId, owner.playbackPosition)
            } catch (e: Exception) {
                // The screen closes even when the position can't be saved.
            }
        }
        owner.finish()
    }
}
