/*
 * Wraps a short guide response's listings, defaulting to empty when absent.
 */
package com.lanvora.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EpgShort(
    @SerialName("epg_listings") val listings: List<EpgListing> = emptyList(),
)
