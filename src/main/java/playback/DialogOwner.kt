/*
 * finish() matches Activity.finish, so PlaybackActivity satisfies it without extra code.
 */
package playback

import androidx.lifecycle.LifecycleOwner

/** A screen whose exit dialog saves its playback position before it closes. */
interface DialogOwner : LifecycleOwner {
    val episodeId: String
    val playbackPosition: Long
    fun finish()
}
