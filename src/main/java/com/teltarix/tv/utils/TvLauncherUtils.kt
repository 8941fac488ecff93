/*
 * Every write goes through upsert, which looks up a row by internal provider id with findId and
 * then updates it or inserts a new one. upsertChannel first upserts the channel row, then uses
 * that row's _ID to attach the logo and to link each episode's preview program. A channel must
 * therefore be written before its programs. Preview programs and Watch Next programs share the
 * fields set by programValues. Watch Next rows add the continue type, the playback position and an
 * engagement time. Removal deletes rows matching the episode's internal id.
 */
package com.teltarix.tv.utils

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.media.tv.TvContract
import android.media.tv.TvContract.Channels
import android.media.tv.TvContract.PreviewPrograms
import android.media.tv.TvContract.WatchNextPrograms
import android.net.Uri
import android.provider.BaseColumns

import com.teltarix.tv.models.MediaCollection
import com.teltarix.tv.models.MediaEpisode

/**
 * Publishes collections and episodes to the TV launcher through TvContract: a collection is the
 * app's preview channel, its episodes that channel's preview programs, and an episode being
 * watched a Watch Next program. Rows are matched to models by their internal provider id.
 */
object TvLauncherUtils {
    // The same column name in Channels, PreviewPrograms and WatchNextPrograms.
    private const val INTERNAL_ID = Channels.COLUMN_INTERNAL_PROVIDER_ID

    fun resourceUri(resources: Resources, id: Int): Uri = Uri.Builder()
        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
        .authority(resources.getResourcePackageName(id))
        .appendPath(resources.getResourceTypeName(id))
        .appendPath(resources.getResourceEntryName(id))
        .build()

    fun upsertChannel(context: Context, collection: MediaCollection, episodes: List<MediaEpisode>) {
        val resolver = context.contentResolver
        val channel = ContentValues().apply {
            put(Channels.COLUMN_TYPE, Channels.TYPE_PREVIEW)
            put(Channels.COLUMN_DISPLAY_NAME, collection.name)
            put(Channels.COLUMN_DESCRIPTION, collection.description)
        }
        // This lookup must run before the upsert, because after it a row with this internal id
        // always exists and the channel would never count as new.
        val isNew = findId(context, Channels.CONTENT_URI, collection.id) == null
        // channelId is the provider's row _ID, not collection.id. The logo URI and each program's
        // channel column both need this value.
        val channelId = upsert(context, Channels.CONTENT_URI, collection.id, channel)
        // The first channel of an app is made browsable without asking the user.
        if (isNew) TvContract.requestChannelBrowsable(context, channelId)

        // The logo is streamed into the channel's logo URI, and use closes both streams. A null
        // stream on either side skips the copy.
        resolver.openInputStream(Uri.parse(collection.thumbnailUrl))?.use { logo ->
            resolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use { logo.copyTo(it) }
        }

        // Each listed episode is upserted on its own. Programs for episodes missing from the list
        // are not touched here; removeEpisode deletes them.
        episodes.forEach { episode ->
            val program = programValues(episode).apply { put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId) }
            upsert(context, PreviewPrograms.CONTENT_URI, episode.id, program)
        }
    }

    fun removeEpisode(context: Context, episode: MediaEpisode) {
        // The filter uses only the internal id, so it deletes every preview program with this
        // episode id, on whichever channel it sits.
        context.contentResolver.delete(PreviewPrograms.CONTENT_URI, "$INTERNAL_ID = ?", arrayOf(episode.id))
    }

    fun upsertWatchNext(context: Context, episode: MediaEpisode, positionMillis: Long) {
        val program = programValues(episode).apply {
            put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
            // The position is stored exactly as the caller gives it, in milliseconds.
            put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMillis)
            // Each call stamps the current wall-clock time, so the engagement time moves forward
            // with every progress update.
            put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, System.currentTimeMillis())
        }
        upsert(context, WatchNextPrograms.CONTENT_URI, episode.id, program)
    }

    fun removeFromWatchNext(context: Context, episode: MediaEpisode) {
        context.contentResolver.delete(WatchNextPrograms.CONTENT_URI, "$INTERNAL_ID = ?", arrayOf(episode.id))
    }

    /**
     * The PreviewPrograms column names work for Watch Next too, because TvContract gives both
     * tables these same program columns.
     */
    private fun programValues(episode: MediaEpisode) = ContentValues().apply {
        put(PreviewPrograms.COLUMN_TYPE, PreviewPrograms.TYPE_TV_EPISODE)
        put(PreviewPrograms.COLUMN_TITLE, episode.title)
        put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, episode.description)
        // TvContract stores display numbers as text, so season 3 is written as "3".
        put(PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER, episode.seasonNumber.toString())
        put(PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, episode.episodeNumber.toString())
        put(PreviewPrograms.COLUMN_POSTER_ART_URI, episode.imageUrl)
        put(PreviewPrograms.COLUMN_DURATION_MILLIS, episode.duration)
    }

    /**
     * Returns the _ID of the first row with this internal id. Returns null when no row matches or
     * the query returns no cursor.
     */
    private fun findId(context: Context, contentUri: Uri, internalId: String): Long? {
        return context.contentResolver
            .query(contentUri, arrayOf(BaseColumns._ID), "$INTERNAL_ID = ?", arrayOf(internalId), null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null }
    }

    /** Updates the row with this internal id, or inserts one; returns the row id. */
    private fun upsert(context: Context, contentUri: Uri, internalId: String, values: ContentValues): Long {
        // This writes the internal id into the caller's ContentValues, which lets findId find an
        // inserted row again on the next upsert.
        values.put(INTERNAL_ID, internalId)
        // When no row matches, a new row is inserted and its id is parsed from the returned URI;
        // for example, .../42 gives 42. A null URI from insert throws.
        val id = findId(context, contentUri, internalId)
            ?: return ContentUris.parseId(context.contentResolver.insert(contentUri, values)!!)
        // The update targets exactly one row, through the _ID appended to the content URI.
        context.contentResolver.update(ContentUris.withAppendedId(contentUri, id), values, null, null)
        return id
    }
}
