// Stand-in for an IPTV panel (Xtream Codes / Stalker portal) used by tests and the start command.
// Stalker (MAG / Ministra) portal: portal.php / load.php with MAC cookie and Bearer token.
package com.lanvora.stubs.panel

import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal object StalkerPortal {
    const val PAGE = 5
    /** token -> MAC; a new handshake replaces the MAC's previous token. */
    private val tokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()

    fun handle(p: Map<String, String>, cookie: String?, authorization: String?, base: String): Pair<Int, JsonElement> {
        val type = p["type"].orEmpty()
        val action = p["action"].orEmpty()
        if (type == "stb" && action == "handshake") {
            val mac = cookie?.split(';')?.map { it.trim() }?.find { it.startsWith("mac=") }
                ?.let { URLDecoder.decode(it.removePrefix("mac="), Charsets.UTF_8) }
            val acc = Panel.byMac(mac)?.takeUnless(Panel::expired) ?: return 200 to obj("js" to obj("token" to ""))
            val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02X".format(it) }
            tokens.values.removeIf { it == acc.str("mac") }
            tokens[token] = acc.str("mac")
            return 200 to obj("js" to obj("token" to token, "random" to token.take(8).lowercase()))
        }
        // Every other call is identified by the token issued at handshake.
        val acc = tokens[authorization?.removePrefix("Bearer")?.trim().orEmpty()]?.let(Panel::byMac)
        if (acc == null || Panel.expired(acc)) return 401 to obj("js" to EMPTY)
        // Every account's profile and main info report the fixed stb_type "MAG250", status 0 and
        // tariff plan "Full", unlike a real portal, which reports the values stored for each
        // account and device.
        val js: Any = when ("$type/$action") {
            "stb/get_profile" -> obj(
                "id" to Panel.accounts.indexOf(acc) + 1, "mac" to acc.str("mac"), "login" to acc.str("username"),
                "fname" to acc.str("username"), "status" to 0, "stb_type" to "MAG250",
                "expire_billing_date" to Panel.fmt(Panel.expiry(acc)), "max_connections" to acc.long("max_connections"),
            )
            "account_info/get_main_info" -> obj(
                "mac" to acc.str("mac"), "fname" to acc.str("username"), "end_date" to Panel.fmt(Panel.expiry(acc)),
                "max_connections" to acc.long("max_connections").toString(), "tariff_plan" to "Full",
            )
            "itv/get_genres" -> genres(Panel.liveCats)
            "vod/get_categories" -> genres(Panel.vodCats)
            "series/get_categories" -> genres(Panel.seriesCats)
            "itv/get_all_channels" -> return 200 to paged(channels(base), p, all = true)
            "itv/get_ordered_list" -> return 200 to paged(sorted(channels(base).filter { inCat(it, "tv_genre_id", p["genre"]) }, p), p)
            "vod/get_ordered_list" -> return 200 to paged(sorted(Panel.movies.map { movie(it, base) }.filter { inCat(it, "category_id", p["category"]) }, p), p)
            "series/get_ordered_list" -> return 200 to paged(seriesList(p, base), p)
            "itv/get_epg_info" -> obj("data" to epgInfo(p["ch_id"], p["period"]?.toIntOrNull() ?: 0))
            "itv/get_short_epg" -> Panel.channel(p["ch_id"])?.let { ch ->
                Panel.upcoming(ch).take(p["size"]?.toIntOrNull() ?: 4).map(::epgItem)
            } ?: EMPTY
            "itv/create_link", "vod/create_link" -> createLink(acc, type, p, base)
            else -> EMPTY
        }
        return 200 to obj("js" to js)
    }

    private fun genres(l: List<JsonObject>) = listOf(obj("id" to "*", "title" to "All", "alias" to "all", "censored" to 0)) +
        l.map { obj("id" to it.str("id"), "title" to it.str("name"), "alias" to it.str("name").lowercase(),
            "censored" to if (it["adult"]?.toString() == "true") 1 else 0) }

    private fun inCat(o: JsonObject, field: String, cat: String?) = cat.isNullOrEmpty() || cat == "*" || o.str(field) == cat

    private fun sorted(l: List<JsonObject>, p: Map<String, String>) = when (p["sortby"]) {
        "name" -> l.sortedBy { it.str("name") }
        "added" -> l.sortedByDescending { it.str("added") }
        else -> l
    }

    private fun paged(items: List<JsonObject>, p: Map<String, String>, all: Boolean = false): JsonObject {
        val page = (p["p"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val data = if (all) items else items.drop((page - 1) * PAGE).take(PAGE)
        return obj("js" to obj("total_items" to items.size, "max_page_items" to PAGE, "selected_item" to 0,
            "cur_page" to if (all) 0 else page, "data" to data))
    }

    private fun channels(base: String) = Panel.live.mapIndexed { i, c ->
        obj("id" to c.str("id"), "name" to c.str("name"), "number" to (i + 1).toString(),
            "cmd" to "ffmpeg http://localhost/ch/${c.str("id")}_", "logo" to Panel.image(base, "live", c.str("id")),
            "tv_genre_id" to c.str("category_id"), "xmltv_id" to c.str("epg_channel_id"),
            "censored" to if (Panel.adult(c.str("category_id"))) 1 else 0, "tv_archive" to c.long("tv_archive"),
            "use_http_tmp_link" to 0, "status" to 1)
    }

    private fun movie(m: JsonObject, base: String) = obj(
        "id" to m.str("id"), "name" to m.str("name"), "o_name" to m.str("o_name"), "description" to m.str("plot"),
        "director" to m.str("director"), "actors" to m.str("cast"), "year" to m.str("releasedate").take(4),
        "rating_imdb" to m.str("rating"), "genres_str" to m.str("genre"), "tmdb_id" to m.str("tmdb_id"),
        "screenshot_uri" to Panel.image(base, "movie", m.str("id")), "category_id" to m.str("category_id"),
        "time" to m.long("duration_secs") / 60, "added" to Panel.fmt(Panel.added(m)), "is_series" to 0,
        "cmd" to "ffmpeg http://localhost/media/${m.str("id")}.mpg",
    )

    /** movie_id=0: the series of a category; movie_id=X: the episodes of series X (season_id narrows to one season). */
    private fun seriesList(p: Map<String, String>, base: String): List<JsonObject> {
        val sid = p["movie_id"].orEmpty().substringBefore(':')
        if (sid.isEmpty() || sid == "0") return sorted(Panel.series.filter { inCat(it, "category_id", p["category"]) }.map { s ->
            obj("id" to s.str("id"), "name" to s.str("name"), "description" to s.str("plot"), "director" to s.str("director"),
                "actors" to s.str("cast"), "year" to s.str("releaseDate").take(4), "rating_imdb" to s.str("rating"),
                "genres_str" to s.str("genre"), "screenshot_uri" to Panel.image(base, "series", s.str("id")),
                "category_id" to s.str("category_id"), "added" to Panel.fmt(Panel.added(s)), "is_series" to 1,
                "cmd" to "ffmpeg http://localhost/media/${s.str("id")}.mpg")
        }, p)
        val s = Panel.seriesById(sid) ?: return emptyList()
        val season = p["season_id"]?.toIntOrNull() ?: 0
        return Panel.episodes(s).filter { season == 0 || it.season == season }.map { e ->
            obj("id" to e.id, "name" to e.title, "series_id" to s.str("id"), "season_number" to e.season.toString(),
                "episode_num" to e.num, "series_number" to e.num.toString(), "category_id" to s.str("category_id"),
                "screenshot_uri" to Panel.image(base, "episode", e.id), "time" to s.long("episode_run_time"),
                "cmd" to "ffmpeg http://localhost/media/${e.id}.mpg")
        }
    }

    /** period=0: programmes already started (current and earlier); period=N>0: those starting in the N-th day ahead. */
    private fun epgInfo(chId: String?, period: Int): List<JsonObject> {
        val ch = Panel.channel(chId) ?: return emptyList()
        val now = Panel.now()
        return Panel.programmes(ch).filter {
            if (period <= 0) it.start <= now else it.start > now + (period - 1) * 86400L && it.start <= now + period * 86400L
        }.map(::epgItem)
    }

    private fun epgItem(p: Prog) = obj(
        "id" to p.id, "ch_id" to p.channel.str("id"), "name" to p.title, "descr" to p.desc,
        "time" to Panel.fmt(p.start), "time_to" to Panel.fmt(p.stop), "duration" to p.stop - p.start,
        "start_timestamp" to p.start, "stop_timestamp" to p.stop,
        "t_time" to Panel.fmt(p.start, "HH:mm"), "t_time_to" to Panel.fmt(p.stop, "HH:mm"),
    )

    /** Maps the portal's placeholder cmd (…/ch/ID_ or …/media/ID.mpg) to this server's stream path. */
    private fun createLink(acc: JsonObject, type: String, p: Map<String, String>, base: String): JsonObject {
        val cmd = p["cmd"].orEmpty()
        val id = Regex("/(?:ch|media)/([^/_.\\s]+)").find(cmd)?.groupValues?.get(1)
        val cred = "${acc.str("username")}/${acc.str("password")}"
        val url = when {
            type == "itv" -> Panel.channel(id)?.let { "$base/live/$cred/$id.ts" }
            p["series"].orEmpty().let { it.isNotEmpty() && it != "0" } -> Panel.episode(id)?.let { "$base/series/$cred/$id.mp4" }
            else -> Panel.movie(id)?.let { "$base/movie/$cred/$id.${it.str("container_extension")}" }
                ?: Panel.episode(id)?.let { "$base/series/$cred/$id.mp4" }
        }
        return if (url == null) obj("id" to id, "cmd" to "", "error" to "nothing_to_play")
        else obj("id" to id, "cmd" to "ffmpeg $url", "streamer_id" to 0, "link_id" to 0, "load" to 0, "error" to "")
    }
}
