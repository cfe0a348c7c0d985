/*
 * Wraps the three DAOs with the upserts and bulk deletes that playback and settings use.
 */
package com.example.tvapp.data.local

class MovieRepository(
    private val movieDao: MovieDao,
    private val episodeDao: EpisodeDao,
    private val watchHistoryDao: WatchHistoryDao
) {
    /** The site's video addresses are tied to its domain, so a new domain drops them all. */
    suspend fun clearVideoUrlsOnDomainChange() = episodeDao.clearVideoUrls()

    suspend fun updateEpisodeVideoAndSubtitleUrl(episodeId: String, videoUrl: String, subtitleUrl: String?) {
        // Update first and insert only when no row matched: the first save for e1 changes 0 rows
        // and inserts, while later saves change 1 row and stop there.
        if (episodeDao.updateVideoAndSubtitleUrl(episodeId, videoUrl, subtitleUrl) == 0) {
            episodeDao.insert(Episode(id = episodeId, videoUrl = videoUrl, subtitleUrl = subtitleUrl))
        }
    }

    /**
     * For an existing row only videoUrl changes, so a stored subtitle stays; a new row starts
     * without one.
     */
    suspend fun saveEpisodeUrl(episodeId: String, videoUrl: String) {
        if (episodeDao.updateVideoUrl(episodeId, videoUrl) == 0) {
            episodeDao.insert(Episode(id = episodeId, videoUrl = videoUrl))
        }
    }

    /**
     * Stamps the write time and replaces the episode's earlier position.
     */
    suspend fun updatePlaybackPosition(episodeId: String, position: Long) =
        watchHistoryDao.insert(WatchHistory(episodeId, position, System.currentTimeMillis()))

    /** Deletes movies and episodes; watch history and playback positions stay. */
    suspend fun deleteMovieInfo() {
        movieDao.deleteAll()
        episodeDao.deleteAll()
    }

    /** Deletes movies, episodes and the watch history. */
    suspend fun deleteAll() {
        deleteMovieInfo()
        watchHistoryDao.deleteAll()
    }
}
