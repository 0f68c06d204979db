/*
 * Holds one cast member decoded from TMDb JSON, with defaults for absent fields.
 */
package com.lanvora.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name is required; a missing profile_path decodes as null and a missing order as 0.
 */
@Serializable
data class TmdbCast(
    val name: String,
    val character: String? = null,
    @SerialName("profile_path") val profilePath: String? = null,
    val order: Int = 0,
)
