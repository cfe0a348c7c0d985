/*
 * Room entities for the three tables, each keyed by a string id; WatchHistory's updatedAt is the
 * wall-clock time of the write.
 */
package com.example.tvapp.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Movie rows are only inserted, listed and deleted; title is required.
 */
@Entity(tableName = "movies")
data class Movie(
    @PrimaryKey val id: String,
    val title: String
)

/** An episode and the video and subtitle addresses found for it. */
@Entity(tableName = "episodes")
data class Episode(
    @PrimaryKey val id: String,
    val videoUrl: String? = null,
    val subtitleUrl: String? = null
)

/** The playback position (ms) last saved for an episode. */
@Entity(tableName = "watch_history")
data class WatchHistory(
    @PrimaryKey val episodeId: String,
    val position: Long,
    val updatedAt: Long
)
