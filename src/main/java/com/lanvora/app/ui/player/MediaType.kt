/*
 * Three media kinds that the player code can tell apart.
 */
package com.lanvora.app.ui.player

enum class MediaType { LIVE, VOD, SERIES }
