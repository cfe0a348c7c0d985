/*
 * Room database over the three entity tables; Room generates the DAO implementations.
 */
package com.example.tvapp.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room checks the stored schema against this version when it opens the database, so a column
 * change needs a new version and a migration.
 */
@Database(entities = [Movie::class, Episode::class, WatchHistory::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun movieDao(): MovieDao
    abstract fun episodeDao(): EpisodeDao
    abstract fun watchHistoryDao(): WatchHistoryDao

    /**
     * Building on the application context keeps the database from holding an activity passed in.
     */
    companion object {
        /** Opens the app's database; TvApplication keeps the one instance. */
        fun getDatabase(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "tvapp.db").build()
    }
}
