/*
 * Turns Uri values and string lists into nullable strings and back, keeping lists as JSON through
 * one shared Gson instance.
 */
package com.teltarix.tv.models

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Converts media fields to and from their stored string forms
 */
class TvMediaConverters {
private val gson = Gson()

fun uriToString(value: Uri?): String? = value?.toString()

fun stringToUri(value: String?): Uri? = value?.let { Uri.parse(it) }

fun stringToStringList(value: String?): List<String> {
    return value?.let {
        // A null from Gson, as for the JSON text null, also falls through to the empty list.
        gson.fromJson<List<String>?>(it, object : TypeToken<List<String>>() {}.type)
    } ?: emptyList()
}

fun stringListToString(value: List<String>?): String? {
    return value?.let { gson.toJson(it) }
}
}
