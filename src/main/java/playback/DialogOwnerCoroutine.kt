/*
 * Runs from the exit path; finish is called whether or not the save happened.
 */
package playback

import com.example.tvapp.TvApplication

/**
 * Saves the owner's playback position for its episode, then closes the owner. A position of 0 (the
 * video has not loaded yet) is not saved, so it can't overwrite the episode's stored one.
 */
class DialogOwnerCoroutine(private val owner: DialogOwner) {
    suspend fun run() {
        // Read once, so the value checked is the value saved; PlaybackActivity computes it anew
        // from the VideoView on every read.
        val position = owner.playbackPosition
        if (owner.episodeId.isNotEmpty() && position > 0) {
            try {
                TvApplication.instance.movieRepository.updatePlaybackPosition(owner.episodeId, position)
            } catch (e: Exception) {
                // The screen closes even when the position can't be saved.
            }
        }
        owner.finish()
    }
}
