package com.lanvora.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** `get_vod_info`: la scheda del film sta in `info`. */
@Serializable
data class VodInfo(
    val info: VodInfoData? = null,
)

/** backdrop_path è una lista di URL sui pannelli più comuni, una stringa su altri. */
@Serializable
data class VodInfoData(
    val name: String? = null,
    @SerialName("o_name") val originalName: String? = null,
    @SerialName("cover_big") val coverBig: String? = null,
    @SerialName("movie_image") val movieImage: String? = null,
    @SerialName("backdrop_path") val backdropPath: JsonElement? = null,
    @SerialName("releasedate") val releaseDate: String? = null,
    val duration: String? = null,
    @SerialName("duration_secs") val durationSecs: Long? = null,
    val rating: String? = null,
    @SerialName("mpaa_rating") val mpaaRating: String? = null,
    val age: String? = null,
    val genre: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val actors: String? = null,
    val country: String? = null,
    val plot: String? = null,
    val description: String? = null,
)
