package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

// Adds the id to the comma-separated favorites list, or removes it if already present.
internal class ToggleFavoriteEdit(
    private val key: Preferences.Key<String>,
    private val id: Int,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Non-numeric entries and duplicates are dropped and disappear on rewrite.
        val current = preferences[key]
            ?.split(',')
            ?.mapNotNull { it.toIntOrNull() }
            ?.toMutableSet()
            ?: mutableSetOf()
        // remove returns false when absent, so the id is appended.
        if (!current.remove(id)) current.add(id)
        preferences[key] = current.joinToString(",")
    }
}
