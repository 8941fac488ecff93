/*
 * Room database that holds the collections and episodes tables and hands out their DAOs, built
 * lazily as one instance per process.
 */
package com.teltarix.tv.models

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [MediaCollection::class, MediaEpisode::class], version = 1, exportSchema = false)
abstract class MediaDatabase : RoomDatabase() {
    abstract fun collections(): MediaCollectionDao

    abstract fun episodes(): MediaEpisodeDao

    companion object {
        @Volatile
        private var instance: MediaDatabase? = null

        fun getInstance(context: Context): MediaDatabase {
            // Double-checked locking. The volatile read skips the lock once the database exists,
            // and the second check inside the lock stops two threads from each building one.
            return instance ?: synchronized(this) {
                // Using the application context keeps the singleton from holding on to a
                // shorter-lived context such as an Activity.
                instance ?: Room.databaseBuilder(context.applicationContext, MediaDatabase::class.java, "media.db")
                    .build()
                    .also { instance = it }
            }
        }
    }
}
