// Stand-in for the TMDB v3 API used by tests and the start command, mounted on the panel stand-in's
// server under /3/ (StandInsRule); the lanvora.hosts setting points api.themoviedb.org at that server.
// Catalogue loaded from the class path resource /stubs/tmdb/tmdb-data.json.
package com.lanvora.stubs.tmdb

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** search/movie, search/tv, movie/{id} and tv/{id} (with append_to_response=credits,videos). */
object TmdbStub : HttpHandler {
    const val PATH = "/3/"

    private val data: JsonObject by lazy {
        val stream = TmdbStub::class.java.getResourceAsStream("/stubs/tmdb/tmdb-data.json")
            ?: error("tmdb-data.json missing from the class path")
        Json.parseToJsonElement(stream.use { it.readBytes().decodeToString() }).jsonObject
    }
    private fun list(k: String) = (data[k] as? JsonArray)?.map { it.jsonObject } ?: emptyList()
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""

    override fun handle(ex: HttpExchange) {
        try {
            val p = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
                .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
            val (code, body) = answer(ex.requestURI.rawPath.removePrefix(PATH).trim('/').split('/'), p)
            val bytes = body.toString().toByteArray()
            ex.responseHeaders["Content-Type"] = "application/json;charset=utf-8"
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun dec(s: String) = runCatching { URLDecoder.decode(s, Charsets.UTF_8) }.getOrDefault(s)

    private fun status(code: Int, n: Int, msg: String) = code to JsonObject(
        mapOf("success" to JsonPrimitive(false), "status_code" to JsonPrimitive(n), "status_message" to JsonPrimitive(msg)),
    )

    /**
     * Only the api_key query parameter is read here. A call that carries just a bearer token in
     * the Authorization header, which TMDB accepts, is refused with this 401.
     */
    private fun answer(seg: List<String>, p: Map<String, String>): Pair<Int, JsonElement> {
        // Like TMDB, every call needs a key; any non-blank one is accepted.
        if (p["api_key"].isNullOrBlank()) return status(401, 7, "Invalid API key: You must be granted a valid key.")
        val append = p["append_to_response"].orEmpty().split(',').map { it.trim() }.toSet()
        return when {
            seg == listOf("search", "movie") -> 200 to search(list("movies"), "title", "original_title", "release_date", p["query"], p["year"])
            seg == listOf("search", "tv") -> 200 to search(list("tv"), "name", "original_name", "first_air_date", p["query"], p["first_air_date_year"])
            // Only two-segment paths match, so sub-resources that TMDB serves, such as
            // movie/{id}/credits, get the 404 below. Here credits and videos come only through
            // append_to_response.
            seg.size == 2 && seg[0] in setOf("movie", "tv") ->
                list(if (seg[0] == "movie") "movies" else "tv").find { it.str("id") == seg[1] }
                    ?.let { 200 to JsonObject(it.filterKeys { k -> k !in setOf("credits", "videos") || k in append }) }
                    ?: status(404, 34, "The resource you requested could not be found.")
            else -> status(404, 34, "The resource you requested could not be found.")
        }
    }

    /**
     * Titles (or original titles) containing the query, case-insensitive; a year, given or written
     * as "(yyyy)" at the end of the query, must match the date's year.
     */
    private fun search(items: List<JsonObject>, title: String, original: String, date: String, query: String?, year: String?): JsonObject {
        val yearInQuery = Regex("\\((\\d{4})\\)\\s*$").find(query.orEmpty())
        val q = (yearInQuery?.let { query!!.removeRange(it.range) } ?: query.orEmpty()).trim().lowercase()
        val y = year?.takeIf { it.isNotBlank() } ?: yearInQuery?.groupValues?.get(1)
        val hits = if (q.isEmpty()) emptyList() else items.filter { m ->
            (m.str(title).lowercase().contains(q) || m.str(original).lowercase().contains(q)) &&
                (y == null || m.str(date).startsWith(y))
        }
        // Every hit comes back on page 1 with total_pages 1, whereas TMDB pages its search results
        // twenty at a time.
        return JsonObject(mapOf(
            "page" to JsonPrimitive(1),
            "results" to JsonArray(hits.map { JsonObject(it.filterKeys { k -> k !in setOf("credits", "videos", "genres", "runtime") }) }),
            "total_pages" to JsonPrimitive(1),
            "total_results" to JsonPrimitive(hits.size),
        ))
    }
}
