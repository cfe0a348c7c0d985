/*
 * Wipes stored data for the settings screen's clear-cache action and reports the outcome in a
 * toast.
 */
package app.ralvavan

import android.content.Context
import android.widget.Toast
import com.example.tvapp.SettingsActivity
import com.example.tvapp.TvApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes movies, episodes, the watch history and the image cache. */
class DeleteCacheCoroutine(private val activity: SettingsActivity) {
    suspend fun run() {
        // The database goes first; if it throws, the images stay and the toast shows the
        // exception's message.
        try {
            (activity.application as TvApplication).movieRepository.deleteAll()
            clearImageCache(activity)
            Toast.makeText(activity, "캐시가 삭제되었습니다", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, "캐시 삭제 실패: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/** The image cache is the app's cache dir: deletes everything in it. */
internal suspend fun clearImageCache(context: Context) = withContext(Dispatchers.IO) {
    // listFiles gives null when the directory can't be listed, and then nothing happens; the
    // directory itself is kept and only its contents go.
    context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
}
