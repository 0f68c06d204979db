/*
 * Declares the Retrofit calls to an Xtream Codes panel, all on player_api.php, with the action
 * fixed in each path's query. Username and password go on every request. With no action the
 * endpoint answers the login call as an AuthResponse. The get_*_categories actions return ids that
 * can be passed back as category_id to the matching list call. Detail calls take one numeric id
 * taken from those lists. The base URL is chosen when the interface is built, so this one
 * declaration serves any panel.
 */
package com.lanvora.app.data.api

import com.lanvora.app.data.api.models.AuthResponse
import com.lanvora.app.data.api.models.EpgShort
import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.SeriesCategory
import com.lanvora.app.data.api.models.SeriesInfo
import com.lanvora.app.data.api.models.VodCategory
import com.lanvora.app.data.api.models.VodInfo
import com.lanvora.app.data.api.models.VodStream
import retrofit2.http.GET
import retrofit2.http.Query

/** Xtream Codes `player_api.php`. Senza category_id le liste comprendono tutte le categorie. */
interface XtreamApi {
    /**
     * Login check: the answer's user_info tells whether the credentials were accepted.
     */
    @GET("player_api.php")
    suspend fun authenticate(
        @Query("username") username: String,
        @Query("password") password: String,
    ): AuthResponse

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<LiveCategory>

    /**
     * A null categoryId drops category_id from the query, so the list covers every category; the
     * same applies to the VOD and series lists.
     */
    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
    ): List<LiveStream>

    /**
     * streamId is a LiveStream stream_id; limit is passed unchanged as the panel's limit
     * parameter.
     */
    @GET("player_api.php?action=get_short_epg")
    suspend fun getShortEpg(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("stream_id") streamId: Int,
        @Query("limit") limit: Int,
    ): EpgShort

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<VodCategory>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
    ): List<VodStream>

    @GET("player_api.php?action=get_vod_info")
    suspend fun getVodInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: Int,
    ): VodInfo

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
    ): List<SeriesCategory>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("category_id") categoryId: String? = null,
    ): List<Series>

    /**
     * seriesId is the series_id of a getSeries entry; the reply groups episodes under
     * season-number keys.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: Int,
    ): SeriesInfo
}
