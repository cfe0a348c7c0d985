/*
 * Follows the same flow as DeleteCacheCoroutine but calls deleteMovieInfo, so WatchHistory rows
 * survive, as the settings test checks with a seeded position.
 */
package app.ralvavan

import android.widget.Toast
import com.example.tvapp.SettingsActivity
import com.example.tvapp.TvApplication

/** Deletes movies, episodes and the image cache; the watch history and playback positions stay. */
class DeleteInfoCoroutine(private val activity: SettingsActivity) {
    suspend fun run() {
        try {
            (activity.application as TvApplication).movieRepository.deleteMovieInfo()
            clearImageCache(activity)
            Toast.makeText(activity, "영화/에피소드 정보가 삭제되었습니다", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, "정보 삭제 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
