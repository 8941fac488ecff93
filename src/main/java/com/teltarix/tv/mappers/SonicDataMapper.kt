/*
 * Reduces a collection response to one episode video per show and turns those videos into
 * MediaEpisode models. parseResponse takes the collection's ordered item ids and sorts the
 * included array by type. mapItems then follows each id from collection item to video to show,
 * copying the show's name, description and default image into the video object. mapToModels reads
 * those copied fields, plus the episode, season and duration attributes, so it expects the output
 * of parseResponse rather than raw included videos.
 */
package com.teltarix.tv.mappers

import android.content.Context
import com.teltarix.tv.R
import com.teltarix.tv.models.MediaEpisode
import org.json.JSONArray
import org.json.JSONObject

object SonicDataMapper {
    private const val TYPE_EPISODE = "episode"
    private const val TYPE_COLLECTION = "collectionItem"
    private const val TYPE_VIDEO = "video"
    private const val TYPE_SHOW = "show"
    private const val TYPE_IMAGE = "image"


    /**
     * Holds the included entries bucketed by type; entries of any other type are dropped.
     */
    private data class IncludedResult(
        val collectionItems: List<JSONObject>,
        val videos: List<JSONObject>,
        val shows: List<JSONObject>,
        val images: List<JSONObject>
    )


    fun parseResponse(
        collection: JSONObject,
        included: JSONArray
    ): JSONArray {
        /**
         * Item ids keep the collection's order, and the output follows that order.
         */
        val itemIds = getRelationshipItems(collection)
        val includedResult = getCollectionItemsFromIncluded(included)
        return mapItems(itemIds, includedResult)
    }


    private fun getRelationshipItems(collection: JSONObject): List<String> {
        val items = collection
            .getJSONObject("relationships")
            .getJSONObject("items")
            .getJSONArray("data") ?: return emptyList()

        val ids = mutableListOf<String>()
        for (i in 0 until items.length()) {
            ids.add(items.getJSONObject(i).getString("id"))
        }
        return ids
    }

    private fun getCollectionItemsFromIncluded(data: JSONArray): IncludedResult {
        val collectionItems = mutableListOf<JSONObject>()
        val videos = mutableListOf<JSONObject>()
        val shows = mutableListOf<JSONObject>()
        val images = mutableListOf<JSONObject>()

        // Every included entry must carry a string type, or getString throws.
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            val type = item.getString("type")

            if (type == TYPE_COLLECTION) collectionItems.add(item)
            if (type == TYPE_VIDEO) videos.add(item)
            if (type == TYPE_SHOW) shows.add(item)
            if (type == TYPE_IMAGE) images.add(item)
        }

        return IncludedResult(collectionItems, videos, shows, images)
    }

    // Keeps only episode videos, at most one per show, enriched with show details
    private fun mapItems(
        ids: List<String>,
        results: IncludedResult
    ): JSONArray {
        // The first episode of each show, in collection order, wins. For ids a, b, c, where a and
        // c are episodes of show S and b is an episode of show T, the result holds a then b.
        val seenShows = mutableListOf<String>()
        val items = JSONArray()

        ids.forEach { id ->
            val collectionItem = findById(results.collectionItems, id) ?: return@forEach
            val videoId = getRelationshipId(collectionItem, "video")
            val video = findById(results.videos, videoId) ?: return@forEach
            // The comparison ignores case, so "Episode" passes, while an empty or different type
            // skips the item.
            val videoType = video.getJSONObject("attributes")
                .getString("videoType")
                .takeIf { type -> type.isNotEmpty() && type.lowercase() == TYPE_EPISODE }
                ?: return@forEach

            val showId = getRelationshipId(video, "show")
            val show = findById(results.shows, showId) ?: return@forEach
            if (seenShows.contains(showId)) return@forEach

            val showAttributes = show.getJSONObject("attributes")

            // These fields are written into the included video object itself, and they are the
            // ones mapToModels reads back.
            video.put("showId", showId)
            video.put("showName", showAttributes.getString("name"))
            video.put("showDescription", showAttributes.getString("description"))
            video.put("showImage", getImage(show, results.images))

            items.put(video)

            seenShows.add(showId)
        }

        return items
    }

    /**
     * Reads relationships.<name>.data.id from a single-object relationship; any missing key
     * throws.
     */
    private fun getRelationshipId(item: JSONObject, relationshipName: String): String {
        val relationship = item
            .getJSONObject("relationships")
            .getJSONObject(relationshipName)
            .getJSONObject("data")
            .getString("id")

        return relationship ?: ""
    }

    /**
     * Works like getRelationshipId but for an array-valued relationship, and drops empty ids.
     */
    private fun getRelationshipIds(item: JSONObject, relationshipName: String): List<String> {
        return item
            .getJSONObject("relationships")
            .getJSONObject(relationshipName)
            .getJSONArray("data")
            .mapObject { it.getString("id") }
            .filter { it.isNotEmpty() }
    }

    /**
     * Searches the list in order and returns the first entry with a matching id, or null.
     */
    private fun findById(items: List<JSONObject>, id: String): JSONObject? {
        return items.find { it.getString("id") == id }
    }

    private fun getImage(showItem: JSONObject, images: List<JSONObject>): String {
        val showImageIds = getRelationshipIds(showItem, "images")

        // Image ids are tried in the show's order. The first one found in included with kind
        // "default" supplies the src; if none is found, the result is an empty string.
        showImageIds.forEach { imageId ->
            val showImage = images.find {
                it.getString("id") == imageId &&
                        it.getJSONObject("attributes")
                            .getString("kind") == "default"
            }

            if (showImage != null) {
                return showImage.getJSONObject("attributes").getString("src")
            }
        }

        return ""
    }

    /**
     * Title and description come from the show fields added in mapItems, not from the video's own
     * attributes, and every episode gets the same channel id from resources.
     */
    fun mapToModels(context: Context, jsonItems: JSONArray): List<MediaEpisode> {
        return jsonItems.mapObject { json ->
            val attributes = json.getJSONObject("attributes")
            MediaEpisode(
                id = json.getString("id"),
                channelId = context.getString(R.string.default_channel_id),
                title = json.getString("showName"),
                description = json.getString("showDescription"),
                episodeNumber = attributes.getInt("episodeNumber"),
                seasonNumber = attributes.getInt("seasonNumber"),
                imageUrl = json.getString("showImage"),
                duration = attributes.getLong("videoDuration")
            )
        }
    }
}
