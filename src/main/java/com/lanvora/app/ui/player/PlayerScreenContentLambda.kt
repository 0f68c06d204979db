/*
 * Stores every argument of a call to playerScreenContentLambda as fields, so that the call can run
 * later as a two-argument function of a Composer and an Int.
 */
package com.lanvora.app.ui.player

import androidx.compose.runtime.Composer

class PlayerScreenContentLambda(
    val mediaType: MediaType,
    val season: Int,
    val episode: Int,
    val title: String,
    val subtitle: String,
    val streamUrl: String,
    val startPositionMs: Long,
    val mediaKey: String,
    val channelNumber: Int?,
    val extraContent: Function3<*, *, *, *>,
    val onBack: Function0<*>,
    val viewModel: PlayerViewModel,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Passes the stored fields in declaration order, then the Composer and force given here, and
     * returns the result unchanged.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return playerScreenContentLambda(mediaType, season, episode, title, subtitle, streamUrl, startPositionMs, mediaKey, channelNumber, extraContent, onBack, viewModel, changedFlags, changedFlags1, defaultFlags, composer, force)
    }
}
