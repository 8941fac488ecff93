/*
 * Room entity and DAO for launcher channels. Rows are read all at once or by primary key, and
 * written by a plain insert, which aborts on an existing id, or by an update matched on id.
 */
package com.teltarix.tv.models

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update

/**
 * A launcher channel: its id is the channel's internal provider id, thumbnailUrl its logo.
 */
@Entity(tableName = "collections")
data class MediaCollection(
    @PrimaryKey val id: String,
    val name: String,
    val description: String,
    val thumbnailUrl: String
)

@Dao
interface MediaCollectionDao {
    @Query("SELECT * FROM collections")
    fun findAll(): List<MediaCollection>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM collections WHERE id = :id")
    fun findById(id: String): MediaCollection?

    @Insert
    fun insert(collection: MediaCollection)

    /**
     * Room matches the row by its id, so a collection that is not stored changes no row.
     */
    @Update
    fun update(collection: MediaCollection)
}
