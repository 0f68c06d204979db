// Stand-in for an IPTV panel (Xtream Codes / Stalker portal) used by tests and the start command.
// Xtream Codes /player_api.php, answering with the protocol's snake_case JSON.
package com.lanvora.stubs.panel

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal object XtreamApi {
    /** Answers one player_api.php call: HTTP status and JSON body. */
    fun handle(p: Map<String, String>, base: String, port: Int): Pair<Int, JsonElement> {
        val acc = Panel.account(p["username"], p["password"])
        val action = p["action"].orEmpty()
        // Real panels answer a failed login with auth 0 and nothing else.
        if (action.isEmpty()) return 200 to (acc?.let { login(it, base, port) } ?: obj("user_info" to obj("auth" to 0)))
        if (acc == null || Panel.expired(acc)) return 401 to EMPTY
        val cat = p["category_id"].orEmpty()
        fun byCat(l: List<JsonObject>) = l.filter { cat.isEmpty() || it.str("category_id") == cat }
        return 200 to when (action) {
            "get_live_categories" -> categories(Panel.liveCats)
            "get_vod_categories" -> categories(Panel.vodCats)
            "get_series_categories" -> categories(Panel.seriesCats)
            "get_live_streams" -> jv(byCat(Panel.live).map { liveStream(it, base) })
            "get_vod_streams" -> jv(byCat(Panel.movies).map { vodStream(it, base) })
            "get_series" -> jv(byCat(Panel.series).map { series(it, base) })
            "get_vod_info" -> Panel.movie(p["vod_id"])?.let { vodInfo(it, base) } ?: EMPTY
            "get_series_info" -> Panel.seriesById(p["series_id"])?.let { seriesInfo(it, base) } ?: EMPTY
            "get_short_epg" -> shortEpg(p["stream_id"], p["limit"]?.toIntOrNull() ?: 4)
            else -> EMPTY
        }
    }

    private fun login(acc: JsonObject, base: String, port: Int): JsonObject {
        val now = Panel.now()
        // active_cons is always "0", and https_port and rtmp_port are fixed strings, unlike a real
        // panel, which reports the account's current connection count and its own configured
        // ports.
        return obj(
            "user_info" to obj(
                "username" to acc.str("username"), "password" to acc.str("password"), "message" to acc.str("message"),
                "auth" to 1, "status" to if (Panel.expired(acc)) "Expired" else "Active",
                "exp_date" to Panel.expiry(acc).toString(), "is_trial" to acc.long("is_trial").toString(),
                "active_cons" to "0", "created_at" to Panel.created(acc).toString(),
                "max_connections" to acc.long("max_connections").toString(),
                "allowed_output_formats" to listOf("m3u8", "ts", "rtmp"),
            ),
            "server_info" to obj(
                "url" to base.substringAfter("://").substringBeforeLast(':'), "port" to port.toString(),
                "https_port" to "443", "server_protocol" to "http", "rtmp_port" to "8880",
                "timezone" to Panel.zone.id, "timestamp_now" to now, "time_now" to Panel.fmt(now),
            ),
        )
    }

    private fun categories(l: List<JsonObject>) =
        jv(l.map { obj("category_id" to it.str("id"), "category_name" to it.str("name"), "parent_id" to 0) })

    private fun liveStream(c: JsonObject, base: String) = obj(
        "num" to Panel.live.indexOf(c) + 1, "name" to c.str("name"), "stream_type" to "live",
        "stream_id" to c.long("id"), "stream_icon" to Panel.image(base, "live", c.str("id")),
        "epg_channel_id" to c.str("epg_channel_id"), "added" to Panel.added(c).toString(),
        "is_adult" to if (Panel.adult(c.str("category_id"))) "1" else "0",
        "category_id" to c.str("category_id"), "category_ids" to listOf(c.long("category_id")),
        "custom_sid" to "", "tv_archive" to c.long("tv_archive"), "direct_source" to "",
        "tv_archive_duration" to if (c.long("tv_archive") > 0) 3 else 0,
    )

    private fun vodStream(m: JsonObject, base: String) = obj(
        "num" to Panel.movies.indexOf(m) + 1, "name" to m.str("name"), "stream_type" to "movie",
        "stream_id" to m.long("id"), "stream_icon" to Panel.image(base, "movie", m.str("id")),
        "rating" to m.str("rating"), "rating_5based" to Panel.rating5(m.str("rating")),
        "added" to Panel.added(m).toString(), "is_adult" to "0", "category_id" to m.str("category_id"),
        "category_ids" to listOf(m.long("category_id")), "container_extension" to m.str("container_extension"),
        "custom_sid" to "", "direct_source" to "",
    )

    private fun seriesFields(s: JsonObject, base: String) = arrayOf(
        "name" to s.str("name"), "cover" to Panel.image(base, "series", s.str("id")), "plot" to s.str("plot"),
        "cast" to s.str("cast"), "director" to s.str("director"), "genre" to s.str("genre"),
        "releaseDate" to s.str("releaseDate"), "release_date" to s.str("releaseDate"),
        "last_modified" to Panel.added(s).toString(), "rating" to s.str("rating"),
        "rating_5based" to Panel.rating5(s.str("rating")),
        "backdrop_path" to listOf(Panel.image(base, "backdrop", s.str("id"))), "youtube_trailer" to "",
        "episode_run_time" to s.str("episode_run_time"), "category_id" to s.str("category_id"),
        "category_ids" to listOf(s.long("category_id")),
    )

    private fun series(s: JsonObject, base: String) =
        obj("num" to Panel.series.indexOf(s) + 1, "series_id" to s.long("id"), *seriesFields(s, base))

    private fun vodInfo(m: JsonObject, base: String): JsonObject {
        val secs = m.long("duration_secs")
        val filled = m.str("plot").isNotEmpty()
        // country is fixed to "Italia" for any movie with a plot, and bitrate is always 0, unlike
        // a real panel, which reports each title's own metadata.
        return obj(
            "info" to obj(
                "movie_image" to Panel.image(base, "movie", m.str("id")), "tmdb_id" to m.str("tmdb_id"),
                "name" to m.str("name"), "o_name" to m.str("o_name"), "cover_big" to Panel.image(base, "movie", m.str("id")),
                "plot" to m.str("plot"), "description" to m.str("plot"), "cast" to m.str("cast"), "actors" to m.str("cast"),
                "director" to m.str("director"), "genre" to m.str("genre"), "releasedate" to m.str("releasedate"),
                "release_date" to m.str("releasedate"), "duration_secs" to secs, "duration" to Panel.hms(secs),
                "rating" to m.str("rating"), "country" to if (filled) "Italia" else "", "age" to "",
                "backdrop_path" to if (filled) listOf(Panel.image(base, "backdrop", m.str("id"))) else emptyList(),
                "youtube_trailer" to m.str("youtube_trailer"), "bitrate" to 0,
            ),
            "movie_data" to obj(
                "stream_id" to m.long("id"), "name" to m.str("name"), "added" to Panel.added(m).toString(),
                "category_id" to m.str("category_id"), "category_ids" to listOf(m.long("category_id")),
                "container_extension" to m.str("container_extension"), "custom_sid" to "", "direct_source" to "",
            ),
        )
    }

    private fun seriesInfo(s: JsonObject, base: String): JsonObject {
        val eps = Panel.episodes(s)
        val runSecs = s.long("episode_run_time") * 60
        return obj(
            "seasons" to eps.groupBy { it.season }.map { (n, l) ->
                obj("air_date" to s.str("releaseDate"), "episode_count" to l.size, "id" to s.long("id") * 100 + n,
                    "name" to "Stagione $n", "overview" to "", "season_number" to n,
                    "cover" to Panel.image(base, "series", s.str("id")), "cover_big" to Panel.image(base, "series", s.str("id")))
            },
            "info" to obj(*seriesFields(s, base)),
            "episodes" to eps.groupBy { it.season.toString() }.mapValues { (_, l) ->
                l.map { e ->
                    obj("id" to e.id, "episode_num" to e.num,
                        "title" to "${s.str("name")} - S%02dE%02d - ${e.title}".format(e.season, e.num),
                        "container_extension" to "mp4", "custom_sid" to "", "added" to Panel.added(s).toString(),
                        "season" to e.season, "direct_source" to "",
                        "info" to obj("movie_image" to Panel.image(base, "episode", e.id), "plot" to "${e.title}: ${s.str("plot")}",
                            "duration_secs" to runSecs, "duration" to Panel.hms(runSecs), "rating" to s.str("rating"),
                            "name" to e.title, "season" to e.season))
                }
            },
        )
    }

    private fun shortEpg(streamId: String?, limit: Int): JsonObject {
        val ch = Panel.channel(streamId) ?: return obj("epg_listings" to EMPTY)
        return obj("epg_listings" to Panel.upcoming(ch).take(limit.coerceAtLeast(0)).map { p ->
            obj("id" to p.id, "epg_id" to "1", "title" to Panel.b64(p.title), "lang" to "it",
                "start" to Panel.fmt(p.start), "end" to Panel.fmt(p.stop), "description" to Panel.b64(p.desc),
                "channel_id" to ch.str("epg_channel_id"), "start_timestamp" to p.start.toString(),
                "stop_timestamp" to p.stop.toString())
        })
    }
}
