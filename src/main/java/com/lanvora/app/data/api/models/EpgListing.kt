package com.lanvora.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Una riga di `get_short_epg`: titolo e descrizione in base64, orari in secondi Unix. */
@Serializable
data class EpgListing(
    val title: String? = null,
    val description: String? = null,
    @SerialName("start_timestamp") val startTimestamp: String? = null,
    @SerialName("stop_timestamp") val stopTimestamp: String? = null,
)
