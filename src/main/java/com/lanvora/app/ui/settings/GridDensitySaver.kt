/*
 * Suspends, so it must run in a coroutine. It stores density unchanged through
 * UserPrefs.saveGridDensity.
 */
package com.lanvora.app.ui.settings

import com.lanvora.app.data.prefs.UserPrefs

internal suspend fun applyGridDensity(prefs: UserPrefs, density: Int) { prefs.saveGridDensity(density) }
