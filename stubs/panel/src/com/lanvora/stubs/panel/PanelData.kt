// Stand-in for an IPTV panel (Xtream Codes / Stalker portal) used by tests and the start command.
// Catalogue loaded from the class path resource /stubs/panel/panel-data.json; times are relative to now.
package com.lanvora.stubs.panel

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/** Turns plain Kotlin values (String, Number, Boolean, Map, Iterable, JsonElement, null) into JSON. */
internal fun jv(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to jv(it.value) })
    is Iterable<*> -> JsonArray(v.map(::jv))
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to jv(it.second) })
internal val EMPTY = JsonArray(emptyList())

internal fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
internal fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L
internal fun JsonObject.int(k: String) = long(k).toInt()
internal fun JsonObject.list(k: String) = (this[k] as? JsonArray)?.map { it.jsonObject } ?: emptyList()

/** One EPG programme with real unix times. */
internal data class Prog(val id: String, val channel: JsonObject, val title: String, val desc: String, val start: Long, val stop: Long)

/** One series episode; the id is "<seriesId><season><episode two digits>", e.g. "501102". */
internal data class Ep(val id: String, val series: JsonObject, val season: Int, val num: Int, val title: String)

internal object Panel {
    val data: JsonObject by lazy {
        val stream = Panel::class.java.getResourceAsStream("/stubs/panel/panel-data.json")
            ?: error("panel-data.json missing from the class path")
        Json.parseToJsonElement(stream.use { it.readBytes().decodeToString() }).jsonObject
    }
    /** Account expiry and creation dates are anchored once, so repeated calls agree. */
    private val loadedAt = now()

    val zone: ZoneId by lazy { ZoneId.of(data.str("timezone").ifBlank { ZoneId.systemDefault().id }) }
    val accounts get() = data.list("accounts")
    val liveCats get() = data.list("live_categories")
    val live get() = data.list("live")
    val vodCats get() = data.list("vod_categories")
    val movies get() = data.list("movies")
    val seriesCats get() = data.list("series_categories")
    val series get() = data.list("series")

    fun now() = System.currentTimeMillis() / 1000

    fun account(user: String?, pass: String?) = accounts.find { it.str("username") == user && it.str("password") == pass }
    fun byMac(mac: String?) = accounts.find { mac != null && it.str("mac").equals(mac.trim(), ignoreCase = true) }
    fun expiry(acc: JsonObject) = loadedAt + acc.long("exp_hours") * 3600
    fun created(acc: JsonObject) = loadedAt + acc.long("created_days") * 86400
    fun expired(acc: JsonObject) = expiry(acc) <= now()
    fun added(item: JsonObject) = loadedAt + item.long("added_days") * 86400

    fun channel(id: String?) = live.find { it.str("id") == id }
    fun movie(id: String?) = movies.find { it.str("id") == id }
    fun seriesById(id: String?) = series.find { it.str("id") == id }
    fun adult(catId: String) = liveCats.any { it.str("id") == catId && it["adult"]?.toString() == "true" }

    /** Programmes of a channel with start/stop computed from now (rounded down to the minute), by start time. */
    fun programmes(ch: JsonObject): List<Prog> {
        val base = now() / 60 * 60
        return ch.list("epg").mapIndexed { i, p ->
            val start = base + p.long("start_offset_min") * 60
            Prog("${ch.str("id")}${i + 1}", ch, p.str("title"), p.str("description"), start, start + p.long("duration_min") * 60)
        }.sortedBy { it.start }
    }

    /** Programmes not yet finished, the current one first. */
    fun upcoming(ch: JsonObject) = programmes(ch).filter { it.stop > now() }

    fun episodes(s: JsonObject): List<Ep> = s.list("seasons").flatMap { se ->
        val n = se.int("season")
        (se["episodes"] as? JsonArray).orEmpty().mapIndexed { i, t ->
            Ep("${s.str("id")}$n${"%02d".format(i + 1)}", s, n, i + 1, (t as JsonPrimitive).content)
        }
    }
    fun episode(id: String?) = series.flatMap(::episodes).find { it.id == id }

    fun fmt(sec: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
        DateTimeFormatter.ofPattern(pattern).withZone(zone).format(Instant.ofEpochSecond(sec))
    fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())
    fun hms(secs: Long) = "%02d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60)
    fun rating5(r: String) = r.toDoubleOrNull()?.let { (it * 5).roundToInt() / 10.0 } ?: 0
    fun image(base: String, kind: String, id: String) = "$base/images/${kind}_$id.png"
}
