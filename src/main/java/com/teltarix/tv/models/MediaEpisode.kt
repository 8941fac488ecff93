package com.teltarix.tv.models

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/**
 * An episode shown as a preview program of the collection channelId; duration in milliseconds.
 */
@Entity(tableName = "episodes")
data class MediaEpisode(
    @PrimaryKey val id: String,
    val channelId: String,
    val title: String,
    val description: String,
    val episodeNumber: Int,
    val seasonNumber: Int,
    val imageUrl: String,
    val duration: Long
)

@Dao
interface MediaEpisodeDao {
    @Query("SELECT * FROM episodes")
    fun findAll(): List<MediaEpisode>

    /**
     * Returns null for an unknown id, and the Watch Next sync then does nothing.
     */
    @Query("SELECT * FROM episodes WHERE id = :id")
    fun findById(id: String): MediaEpisode?

    @Query("SELECT * FROM episodes WHERE channelId = :collectionId")
    fun findByCollection(collectionId: String): List<MediaEpisode>

    // Each sync inserts every fetched episode again, so a stored one is replaced.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg episodes: MediaEpisode)

    /**
     * Delete matches on the primary key id only; the other fields of the passed episode are not
     * compared.
     */
    @Delete
    fun delete(episode: MediaEpisode)
}
