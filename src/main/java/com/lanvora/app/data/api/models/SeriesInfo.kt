package com.lanvora.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** `get_series_info`: scheda della serie ed episodi per stagione (chiave = numero stagione). */
@Serializable
data class SeriesInfo(
    val info: SeriesInfoData? = null,
    val episodes: Map<String, List<Episode>> = emptyMap(),
)

@Serializable
data class SeriesInfoData(
    val name: String? = null,
    val cover: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val rating: String? = null,
)

/** episode_num arriva come numero o come stringa a seconda del pannello. */
@Serializable
data class Episode(
    val id: String,
    @SerialName("episode_num") val episodeNum: JsonElement? = null,
    val title: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    @SerialName("season") val seasonNumber: Int? = null,
)
