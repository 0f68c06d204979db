/*
 * Wraps one IptvRepository, built from the credentials given at construction, behind the
 * ChannelsSource interface. Every catalog and EPG call passes its arguments straight through. The
 * resolve methods wrap built URLs in an always-successful Result, so this source reports no
 * resolution failures.
 */
package com.lanvora.app.data.repository

import com.lanvora.app.data.prefs.Credentials

/**
 * [ChannelsSource] Xtream: delega 1:1 en [IptvRepository] y resuelve items a URL localmente.
 */
class XtreamChannelsSource(creds: Credentials) : ChannelsSource {
    /**
     * All calls share this instance, so switching credentials requires a new source.
     */
    private val repo = IptvRepository(creds)
    /**
     * Gives callers the same repository for operations the ChannelsSource interface lacks.
     */
    val repository: IptvRepository get() = repo

    override suspend fun getCategories(forceRefresh: Boolean) = repo.getLiveCategories(forceRefresh)
    override suspend fun getChannels(categoryId: String?, forceRefresh: Boolean) =
        repo.getLiveStreams(categoryId, forceRefresh)

    /**
     * The pair holds the TS URL first and the m3u8 URL second, so callers depend on this order.
     */
    override suspend fun resolveLiveUrl(streamId: Int): Result<Pair<String, String>> =
        Result.success(repo.buildTsStreamUrl(streamId) to repo.buildStreamUrl(streamId, "m3u8"))

    override suspend fun getShortEpg(streamId: Int, limit: Int) = repo.getShortEpg(streamId, limit)

    override suspend fun getVodCategories(forceRefresh: Boolean) = repo.getVodCategories(forceRefresh)
    override suspend fun getVodStreams(categoryId: String?, forceRefresh: Boolean) =
        repo.getVodStreams(categoryId, forceRefresh)

    override suspend fun resolveVodUrl(streamId: Int, extension: String): Result<String> =
        Result.success(repo.buildVodUrl(streamId, extension))

    override suspend fun getSeriesCategories(forceRefresh: Boolean) = repo.getSeriesCategories(forceRefresh)
    override suspend fun getSeries(categoryId: String?, forceRefresh: Boolean) =
        repo.getSeries(categoryId, forceRefresh)
    override suspend fun getSeriesInfo(seriesId: Int, forceRefresh: Boolean) =
        repo.getSeriesInfo(seriesId, forceRefresh)

    /**
     * Episode ids are Strings, unlike the Int ids elsewhere, and are passed unchanged.
     */
    override suspend fun resolveEpisodeUrl(episodeId: String, extension: String): Result<String> =
        Result.success(repo.buildSeriesEpisodeUrl(episodeId, extension))

    /**
     * True because each resolve method above builds its URL from the repository.
     */
    override val resolvesLocally = true
}
