// Stand-in for androidx.tvprovider:tvprovider (not served by any registry here): the launcher
// channel and preview-program helpers this app calls, handed on to the platform's
// android.media.tv.TvContract and ContentResolver.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.tv.TvContract
import android.net.Uri

/**
 * The Uris and requestChannelBrowsable go straight to the platform's TvContract, which added them
 * in API level 26. The library's TvContractCompat builds its own Uris and does nothing in
 * requestChannelBrowsable below that level.
 */
object TvContractCompat {
    object Channels {
        val CONTENT_URI: Uri = TvContract.Channels.CONTENT_URI
        const val TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW
        const val _ID = TvContract.Channels._ID
        const val COLUMN_DISPLAY_NAME = TvContract.Channels.COLUMN_DISPLAY_NAME
    }

    object PreviewPrograms {
        val CONTENT_URI: Uri = TvContract.PreviewPrograms.CONTENT_URI
    }

    fun buildPreviewProgramsUriForChannel(channelId: Long): Uri =
        TvContract.buildPreviewProgramsUriForChannel(channelId)

    fun requestChannelBrowsable(context: Context, channelId: Long) =
        TvContract.requestChannelBrowsable(context, channelId)
}

class Channel private constructor(private val values: ContentValues) {
    fun toContentValues() = ContentValues(values)

    class Builder {
        private val values = ContentValues()
        fun setType(type: String) = apply { values.put(TvContract.Channels.COLUMN_TYPE, type) }
        fun setDisplayName(name: String) = apply { values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name) }
        fun setDescription(text: String) = apply { values.put(TvContract.Channels.COLUMN_DESCRIPTION, text) }
        fun setAppLinkIntentUri(uri: Uri) =
            apply { values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString()) }
        fun build() = Channel(values)
    }
}

class PreviewProgram private constructor(private val values: ContentValues) {
    fun toContentValues() = ContentValues(values)

    class Builder {
        private val values = ContentValues()
        fun setChannelId(id: Long) = apply { values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, id) }
        fun setType(type: Int) = apply { values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type) }
        fun setTitle(title: String?) = apply { values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title) }
        fun setDescription(text: String?) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, text) }
        fun setPosterArtUri(uri: Uri?) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri?.toString()) }
        fun setIntentUri(uri: Uri?) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, uri?.toString()) }
        fun setInternalProviderId(id: String?) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id) }
        fun setLive(live: Boolean) = apply { values.put(TvContract.PreviewPrograms.COLUMN_LIVE, if (live) 1 else 0) }
        fun build() = PreviewProgram(values)
    }
}

object ChannelLogoUtils {
    /** Writes the logo as PNG to the channel's logo URI; false when the provider refuses it. */
    fun storeChannelLogo(context: Context, channelId: Long, logo: Bitmap): Boolean = runCatching {
        context.contentResolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use {
            logo.compress(Bitmap.CompressFormat.PNG, 100, it)
        } ?: false
    }.getOrDefault(false)
}
