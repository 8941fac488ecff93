/*
 * Maps each array element, read as a JSONObject, through transform into a list of the same order
 * and size.
 */
package com.teltarix.tv.mappers

import org.json.JSONArray
import org.json.JSONObject

internal fun <T> JSONArray.mapObject(transform: (JSONObject) -> T): List<T> {
    return buildList(capacity = length()) {
        for (i in 0 until length()) {
            val item = getJSONObject(i)
            add(transform(item))
        }
    }
}
