/*
 * Holds the three category shapes returned by the live, VOD and series category calls. Id and name
 * are required, and parent_id defaults to 0 when missing. Ids stay strings, matching the
 * category_id query value they are sent back as.
 */
package com.lanvora.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Categorie Xtream (`get_*_categories`); le pseudo-categorie della UI passano solo id e nome. */
@Serializable
data class LiveCategory(
    @SerialName("category_id") val categoryId: String,
    @SerialName("category_name") val categoryName: String,
    @SerialName("parent_id") val parentId: Int = 0,
)

@Serializable
data class VodCategory(
    @SerialName("category_id") val categoryId: String,
    @SerialName("category_name") val categoryName: String,
    @SerialName("parent_id") val parentId: Int = 0,
)

@Serializable
data class SeriesCategory(
    @SerialName("category_id") val categoryId: String,
    @SerialName("category_name") val categoryName: String,
    @SerialName("parent_id") val parentId: Int = 0,
)
