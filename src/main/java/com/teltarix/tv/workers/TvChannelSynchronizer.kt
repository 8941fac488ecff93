/*
 * Runs as a WorkManager job that mirrors the latest episodes into the local media database and the
 * TV launcher channel. doWork calls fetchData, which skips Fire TV and passes the SonicClient
 * callback's mapped episodes to synchronize. synchronize first calls syncCollection, then looks up
 * the default collection, removes stale episodes and upserts the channel. The MediaDatabase
 * instance is shared state, and synchronize locks the companion object, so overlapping calls run
 * one at a time.
 */
package com.teltarix.tv.workers

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.teltarix.tv.R
import com.teltarix.tv.clients.SonicClient
import com.teltarix.tv.mappers.SonicDataMapper
import com.teltarix.tv.models.MediaCollection
import com.teltarix.tv.models.MediaDatabase
import com.teltarix.tv.models.MediaEpisode
import com.teltarix.tv.utils.TvLauncherUtils

class TvChannelSynchronizer(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        /**
         * Exceptions are only logged here, so synchronize still runs its own lookup afterwards.
         */
        private fun syncCollection(context: Context) {
            try {
                val db = MediaDatabase.getInstance(context)
                val collections = db.collections().findAll()
                val logoUri = TvLauncherUtils.resourceUri(context.resources, R.mipmap.ic_channel_logo)

                val collection = MediaCollection(
                    id = context.getString(R.string.default_channel_id),
                    name = context.getString(R.string.default_channel_name),
                    description = context.getString(R.string.default_channel_description),
                    thumbnailUrl = logoUri.toString()
                )
                // The choice between insert and update depends only on whether the table is empty,
                // not on whether the default id is present.
                if (collections.isEmpty()) {
                    db.collections().insert(collection)
                } else {
                    db.collections().update(collection)
                }
            } catch (e: Exception) {
                Log.e("motortrend", "syncCollection:error:${e.message}")
                Log.e("motortrend", "syncCollection:error:${Log.getStackTraceString(e)}")
            }
        }

        @Synchronized
        fun synchronize(context: Context, episodes: List<MediaEpisode>) {
            syncCollection(context)

            val db = MediaDatabase.getInstance(context)
            val collectionId = context.getString(R.string.default_channel_id)
            val collection = db.collections().findById(collectionId)

            // Reached when syncCollection failed. Returning here leaves stored episodes and the
            // launcher untouched.
            if (collection == null) {
                Log.e("motortrend", "Default collection not found on database")
                return
            }

            // For example, with stored ids a, b, c and fetched ids b, c, d, only a is deleted from
            // the database, the channel and Watch Next, and then b, c and d are inserted.
            val episodesIds = episodes.map { it.id }
            val episodesToDelete = db.episodes().findAll().filter { it.id !in episodesIds }

            episodesToDelete.forEach { staleEpisode ->
                db.episodes().delete(staleEpisode)
                TvLauncherUtils.removeEpisode(context, staleEpisode)
                TvLauncherUtils.removeFromWatchNext(context, staleEpisode)
            }

            db.episodes().insert(*episodes.toTypedArray())

            // The channel is built from the episodes read back from the database for this
            // collection, not from the fetched list.
            TvLauncherUtils.upsertChannel(context, collection, db.episodes().findByCollection(collection.id))
        }
    }

    /**
     * Any exception from fetchData reports failure rather than retry.
     */
    override fun doWork(): Result {
        return try {
            fetchData()
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }

    private fun isFireTV(): Boolean {
        return applicationContext.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
    }

    private fun fetchData() {
        // Launcher channels are not synchronized on Fire TV
        if (isFireTV()) { return }

        SonicClient.fetchNewEpisodes { collection, included ->
            val data = SonicDataMapper.parseResponse(collection, included)
            synchronize(applicationContext, SonicDataMapper.mapToModels(applicationContext, data))
        }
    }
}
