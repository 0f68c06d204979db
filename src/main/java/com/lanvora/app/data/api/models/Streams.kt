package com.lanvora.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un canale di `get_live_streams` (o di `itv/get_ordered_list` per Stalker). */
@Serializable
data class LiveStream(
    val num: Int? = null,
    val name: String = "",
    @SerialName("stream_type") val streamType: String? = null,
    @SerialName("stream_id") val streamId: Int,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
)

/** Un film di `get_vod_streams`; `cmd` c'è solo per Stalker (sorgente di create_link). */
@Serializable
data class VodStream(
    val num: Int? = null,
    val name: String = "",
    @SerialName("stream_type") val streamType: String? = null,
    @SerialName("stream_id") val streamId: Int,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    val added: String? = null,
    val cmd: String? = null,
) {
    /** La locandina: per i film è la stream_icon. */
    val coverUrl: String? get() = streamIcon
}

/** Una serie di `get_series`. */
@Serializable
data class Series(
    val num: Int? = null,
    val name: String = "",
    @SerialName("series_id") val seriesId: Int,
    val cover: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("last_modified") val lastModified: String? = null,
)
