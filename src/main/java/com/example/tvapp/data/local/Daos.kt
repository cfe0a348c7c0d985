/*
 * Room queries behind MovieRepository; the update queries return how many rows they changed, and
 * the repository uses that count to decide whether to insert.
 */
package com.example.tvapp.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MovieDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(movie: Movie)

    @Query("SELECT * FROM movies")
    suspend fun getAll(): List<Movie>

    @Query("DELETE FROM movies")
    suspend fun deleteAll()
}

@Dao
interface EpisodeDao {
    /**
     * REPLACE swaps the whole row, so inserting an Episode without a subtitle clears any subtitle
     * stored for that id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(episode: Episode)

    /**
     * Null when no episode has this id.
     */
    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun getById(id: String): Episode?

    @Query("UPDATE episodes SET videoUrl = :videoUrl WHERE id = :id")
    suspend fun updateVideoUrl(id: String, videoUrl: String): Int

    @Query("UPDATE episodes SET videoUrl = :videoUrl, subtitleUrl = :subtitleUrl WHERE id = :id")
    suspend fun updateVideoAndSubtitleUrl(id: String, videoUrl: String, subtitleUrl: String?): Int

    /**
     * No WHERE clause: every episode loses both addresses, while its row and id stay.
     */
    @Query("UPDATE episodes SET videoUrl = NULL, subtitleUrl = NULL")
    suspend fun clearVideoUrls()

    @Query("DELETE FROM episodes")
    suspend fun deleteAll()
}

@Dao
interface WatchHistoryDao {
    /**
     * With REPLACE there is at most one history row per episode, and the latest position wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(history: WatchHistory)

    @Query("SELECT * FROM watch_history WHERE episodeId = :episodeId")
    suspend fun getByEpisode(episodeId: String): WatchHistory?

    @Query("DELETE FROM watch_history")
    suspend fun deleteAll()
}
