/*
 * Fetches the new-episodes collection from a Sonic API after getting a realm, its base URL and a
 * bearer token, and caches all three in this singleton's fields. When nothing is cached,
 * fetchNewEpisodes calls getToken, which calls getRealmFromSonic. Each step that succeeds calls
 * the next one, and the chain ends in a fresh fetchNewEpisodes call that uses the stored token and
 * callback. Every request uses OkHttp's blocking execute, so the whole chain runs on the calling
 * thread.
 */
package com.teltarix.tv.clients

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object SonicClient {
    private var realm: String? = null
    private var token: String? = null
    private var sonicBaseUrl: String? = null
    /**
     * Set only after both the realm and the base URL have been parsed; getToken checks it to
     * decide whether the realm must be fetched first.
     */
    private var realmFetched = false

    private const val brand = "motortrend"
    // The setting sonic.realmUri (a system property) points the realm request elsewhere, e.g. at a local server.
    private val realmUri = System.getProperty("sonic.realmUri", "https://global-prod.disco-api.com/realms")
    private const val clientName = "mtod-xtv"
    private const val clientVersion = "3.13.3"
    private const val coreVersion = "2.7.5"
    private const val xDiscoClientHeader = "TVSET:$coreVersion:$clientName:$clientVersion"
    private const val NEW_EPISODES = "carousel-new-episodes"
    private const val requestInclude = "include=default"
    private const val requestSize = "page[items.size]=10"
    private const val requestDecorators = "decorators=viewingHistory,isFavorite,playbackAllowed"

    /**
     * Kept across calls so that, after getToken re-calls fetchNewEpisodes without a callback, the
     * chain one caller started can still deliver its result.
     */
    private var onSuccessfulRequest: ((JSONObject, JSONArray) -> Unit)? = null

    private fun getRealmFromSonic() {
        val request = Request.Builder()
            .url("$realmUri?filter[brand]=$brand")
            .addHeader("Content-Type", "application/json")
            .addHeader("x-disco-params", "realm=motortrend")
            .addHeader("x-disco-client", xDiscoClientHeader)
            .build()

        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e(brand, "error fetching realm")
            }

            try {
                val json = response.body!!.string()
                // Only the first realm in the response's data array is used: its id becomes the
                // realm, and its sonicBaseUrl becomes the host for all later requests.
                val data = JSONObject(json).getJSONArray("data").getJSONObject(0)
                val attributes = data.getJSONObject("attributes")

                realm = data.getString("id")
                sonicBaseUrl = attributes.getString("sonicBaseUrl")
                realmFetched = true
            } catch (error: Error) {
                Log.e(brand, "getRealmFromSonic ERROR: ${error.message}")
            }

            // realmFetched is now true, so getToken goes on to the token request instead of
            // calling back here.
            if (realm != null && sonicBaseUrl != null) {
                getToken()
            }
        }
    }

    private fun getToken() {
        if (!realmFetched) {
            getRealmFromSonic()
            return
        }

        val request = Request.Builder()
            .url("$sonicBaseUrl/token?realm=$realm")
            .addHeader("Content-Type", "application/json")
            .build()

        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return
            }

            // This local shadows the property, so a failed parse leaves any earlier cached token
            // in place.
            var token: String? = null
            try {
                val json = response.body!!.string()
                token = JSONObject(json).getJSONObject("data").getJSONObject("attributes").getString("token")
            } catch (error: Error) {
                Log.e(brand, "getToken ERROR: ${error.message}")
            }

            if (token != null) {
                this.token = token
                fetchNewEpisodes()
            }
        }
    }

    fun fetchNewEpisodes(onSuccess: ((JSONObject, JSONArray) -> Unit)? = null) {
        // Passing null keeps the previously stored callback, so the retries from getToken reach
        // the caller that started the chain; a 400 to such a retry, made with a new token, ends it.
        if (onSuccess != null) {
            onSuccessfulRequest = onSuccess
        }

        // The request can't be made without a token. The token chain ends by calling this method
        // again, so this call just returns.
        if (this.token == null) {
            getToken()
            return
        }

        // Asks for ten items of the new-episodes collection, with default includes and the listed
        // decorators, authorized by the cached token.
        val request = Request.Builder()
            .url("$sonicBaseUrl/cms/collections/$NEW_EPISODES?$requestInclude&$requestSize&$requestDecorators")
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .build()

        OkHttpClient().newCall(request).execute().use { response ->
            if (response.code == 400 && onSuccess != null) {
                getToken()
                return
            }

            if (!response.isSuccessful) {
                Log.e("motortrend", "Error fetching episodes: ${response.code}")
                return
            }

            // The data object and the included array have the shapes that
            // SonicDataMapper.parseResponse takes as its collection and included arguments.
            val json = response.body!!.string()
            val data = JSONObject(json).getJSONObject("data")
            val includedData = JSONObject(json).getJSONArray("included")

            onSuccessfulRequest?.invoke(data, includedData)
        }
    }
}
