package com.teltarix.tv.services

import android.content.Context
import android.util.Log

import com.teltarix.tv.models.MediaDatabase
import com.teltarix.tv.utils.TvLauncherUtils

/**
 * Keeps the launcher's Watch Next row in step with playback of the episodes stored by the channel
 * sync.
 */
class PlayNextSyncService {

    /**
     * currentTime is the playback position in milliseconds; a completed episode leaves Watch Next.
     */
    fun syncPlayNext(context: Context, id: String, currentTime: String, completed: Boolean) {
        val episode = MediaDatabase.getInstance(context).episodes().findById(id)
        if (episode == null) {
            Log.e("motortrend", "syncPlayNext: episode $id not found on database")
            return
        }
        // "12345.6" gives 12345, truncated; NaN, infinity and non-numbers give null, and nothing
        // in Watch Next changes.
        val position = currentTime.toDoubleOrNull()?.takeIf { it.isFinite() }?.toLong()
        if (position == null) {
            Log.e("motortrend", "syncPlayNext: currentTime $currentTime is not a number")
            return
        }

        // A completed episode is removed; otherwise its position is written, adding it to Watch
        // Next when absent.
        if (completed) {
            TvLauncherUtils.removeFromWatchNext(context, episode)
        } else {
            TvLauncherUtils.upsertWatchNext(context, episode, position)
        }
    }
}
