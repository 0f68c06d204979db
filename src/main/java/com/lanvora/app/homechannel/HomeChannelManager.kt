package com.lanvora.app.homechannel

import android.content.ContentUris
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.ChannelLogoUtils
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import com.lanvora.app.R
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import java.net.URLEncoder
import kotlinx.coroutines.flow.first

/**
 * Assicura l'esistenza del nostro **Channel** sul launcher e vi inserisce
 * elementi come Preview programs. Cliccando aprono
 * direttamente il player interno.
 */
object HomeChannelManager {

    /**
     * The existing channel is found by matching this display name, so changing it leaves the old
     * channel unrecognised and a second one gets created.
     */
    private const val CHANNEL_DISPLAY_NAME = "Passion STB"
    private const val CHANNEL_DESCRIPTION = "Live TV · Film · Serie — apri con un click"

    /** Crea (o recupera) il channel canonico del launcher. */
    fun ensureChannel(context: Context): Long {
        val existing = findExistingChannelId(context)
        // Reuse the existing channel so repeated calls never insert a duplicate.
        if (existing > 0) return existing

        val channel = Channel.Builder()
            .setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setDisplayName(CHANNEL_DISPLAY_NAME)
            .setDescription(CHANNEL_DESCRIPTION)
            .setAppLinkIntentUri(Uri.parse("lanvora://home"))
            .build()

        // -1 signals a failed insert; callers treat any id of 0 or less as "no channel".
        val uri = context.contentResolver.insert(TvContractCompat.Channels.CONTENT_URI, channel.toContentValues()) ?: return -1
        val id = ContentUris.parseId(uri)
        // A logo failure is ignored; the channel is still returned and used.
        runCatching {
            ChannelLogoUtils.storeChannelLogo(
                context, id,
                BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher),
            )
        }
        // Runs only on first creation, to ask the system to show the new channel.
        TvContractCompat.requestChannelBrowsable(context, id)
        return id
    }

    private fun findExistingChannelId(context: Context): Long {
        val projection = arrayOf(
            TvContractCompat.Channels._ID,
            TvContractCompat.Channels.COLUMN_DISPLAY_NAME,
        )
        context.contentResolver.query(
            TvContractCompat.Channels.CONTENT_URI, projection, null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // The column indices follow the projection order: 0 is _ID and 1 is the display
                // name.
                if (c.getString(1) == CHANNEL_DISPLAY_NAME) return c.getLong(0)
            }
        }
        return -1L
    }

    /**
     * Aggiorna i Preview Programs leggendo la playlist corrente e mantenendo i
     * primi N live TV item come "preview" del launcher. Cliccando un program,
     * Android fa partire l'intent definito → player in-app.
     *
     * Ritorna `false` solo se la lettura della playlist fallisce, altrimenti `true`.
     */
    suspend fun refreshPreviewPrograms(context: Context, maxItems: Int = 10): Boolean {
        val channelId = runCatching { ensureChannel(context) }.getOrDefault(-1L)
        // No channel or no saved credentials returns true, so the worker does not retry.
        if (channelId <= 0) return true
        val creds = UserPrefs.get(context).credentialsFlow.first() ?: return true
        val source = ChannelsSourceFactory.create(creds)
        val live = source.getChannels(null).getOrNull() ?: return false
        val programs = live.take(maxItems)
        // An empty playlist returns before the delete, so the previous programs stay visible.
        if (programs.isEmpty()) return true

        // Pulisci i vecchi program prima di reinserire.
        val deleteUri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId)
        // Clear this channel's programs first so each refresh replaces them instead of adding
        // duplicates.
        runCatching { context.contentResolver.delete(deleteUri, null, null) }

        // The name is URL-encoded so spaces and slashes cannot break the path; "A B" becomes
        // "A+B".
        programs.forEach { item ->
            val intentUri = "lanvora://player/live/${item.streamId}/mp4/${
                URLEncoder.encode(item.name, "UTF-8")
            }"
            val program = PreviewProgram.Builder()
                .setChannelId(channelId)
                .setType(6) // TYPE_CHANNEL: a live channel, not an episode
                .setTitle(item.name)
                .setDescription("Live TV · ${item.name}")
                .setPosterArtUri(item.streamIcon?.takeIf { it.startsWith("http") }?.let { Uri.parse(it) })
                .setIntentUri(Uri.parse(intentUri))
                .setInternalProviderId("live_${item.streamId}")
                .setLive(true)
                .build()
            // A failed insert skips only that item.
            runCatching {
                context.contentResolver.insert(
                    TvContractCompat.PreviewPrograms.CONTENT_URI,
                    program.toContentValues(),
                )
            }
        }
        return true
    }
}
