/*
 * Converts source JSON into Book and Episode objects, and an Episode back into JSON. str returns
 * "" for missing keys and for JSON null. mapObjects returns an empty list for a null array and
 * skips elements that are not objects.
 */
package com.wang.ssts.core

import org.json.JSONArray
import org.json.JSONObject

// null 值按空串处理
fun JSONObject.str(k: String): String =
    if (isNull(k)) "" else optString(k, "")

inline fun <T> JSONArray?.mapObjects(block: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    val out = ArrayList<T>(length())
    for (i in 0 until length()) optJSONObject(i)?.let { out += block(it) }
    return out
}

/**
 * Short fields are trimmed, but intro keeps its whitespace and line breaks.
 */
fun bookFromJson(o: JSONObject, sourceId: String) = Book(
    coverUrl = o.str("coverUrl"),
    bookUrl = o.str("bookUrl"),
    title = o.str("title").trim(),
    author = o.str("author").trim(),
    artist = o.str("artist").trim(),
    intro = o.str("intro"),
    status = o.str("status").trim(),
    sourceId = sourceId,
)

fun episodeFromJson(o: JSONObject) = Episode(
    title = o.str("title"),
    url = o.str("url"),
    isFree = o.optBoolean("isFree", true),
    live = o.optBoolean("live"),
)

fun Episode.toJson(): JSONObject = JSONObject()
    .put("title", title).put("url", url).put("isFree", isFree).put("live", live)
