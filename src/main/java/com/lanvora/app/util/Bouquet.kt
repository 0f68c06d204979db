/*
 * Applies a user's category arrangement: listed ids come first in the given order, unlisted
 * categories follow in their original order, and hidden ids are removed last; it also flags
 * adult-sounding names.
 */
package com.lanvora.app.util

import com.lanvora.app.data.api.models.LiveCategory

object Bouquet {
    fun apply(
        categories: List<LiveCategory>,
        order: List<String>,
        hidden: Set<String>,
    ): List<LiveCategory> {
        if (categories.isEmpty()) return categories
        val byId = categories.associateBy { it.categoryId }
        val seen = order.toSet()
        // Ids in order that match no category are skipped.
        val ordered = order.mapNotNull { byId[it] }
        val rest = categories.filter { it.categoryId !in seen }
        val combined = ordered + rest
        return combined.filter { it.categoryId !in hidden }
    }

    fun isAdultName(name: String): Boolean {
        val s = name.lowercase()
        // Case-insensitive substring match, so "Adulti 18+" matches.
        return listOf("adulti", "adult", "xxx", "18+", "porn", "erotic").any { s.contains(it) }
    }
}
