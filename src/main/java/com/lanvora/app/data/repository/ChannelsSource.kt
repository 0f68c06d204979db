/*
 * Declares the catalogue contract for live channels, VOD and series, plus URL resolution for
 * streams and episodes. Every call suspends and returns a Result, so callers must unwrap failures
 * as values. ChannelsSourceFactory picks the Stalker or Xtream implementation from the credentials
 * and reuses it while server, username and type stay the same.
 */
package com.lanvora.app.data.repository

import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.SeriesCategory
import com.lanvora.app.data.api.models.SeriesInfo
import com.lanvora.app.data.api.models.VodCategory
import com.lanvora.app.data.api.models.VodStream

/**
 * Contrat commun des fonctions "contenus" (chaînes / VOD / séries), implémenté par
 * [XtreamChannelsSource] et par [StalkerChannelsSource].
 */
interface ChannelsSource {
    /**
     * Every catalogue call defaults forceRefresh to false, so callers pass true explicitly.
     */
    suspend fun getCategories(forceRefresh: Boolean = false): Result<List<LiveCategory>>
    suspend fun getChannels(categoryId: String?, forceRefresh: Boolean = false): Result<List<LiveStream>>
    suspend fun getVodCategories(forceRefresh: Boolean = false): Result<List<VodCategory>>
    suspend fun getVodStreams(categoryId: String?, forceRefresh: Boolean = false): Result<List<VodStream>>
    suspend fun getSeriesCategories(forceRefresh: Boolean = false): Result<List<SeriesCategory>>
    suspend fun getSeries(categoryId: String?, forceRefresh: Boolean = false): Result<List<Series>>
    suspend fun getSeriesInfo(seriesId: Int, forceRefresh: Boolean = false): Result<SeriesInfo>
    suspend fun getShortEpg(streamId: Int, limit: Int = 6): Result<List<EpgProgram>>

    /**
     * The first element of the pair is never null, while the second may be, so callers must handle
     * its absence.
     */
    suspend fun resolveLiveUrl(streamId: Int): Result<Pair<String, String?>>
    suspend fun resolveVodUrl(streamId: Int, extension: String): Result<String>
    suspend fun resolveEpisodeUrl(episodeId: String, extension: String): Result<String>

    /** Indique si la source résout les URL localement (false par défaut). */
    val resolvesLocally: Boolean get() = false
}
