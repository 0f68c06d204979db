package com.lanvora.app.data.db

import androidx.room.Entity

/**
 * Una visione in corso o finita. La stessa mediaKey ("vod:12", "ep:345") vive una volta per account;
 * accountKey vuoto = riga nata prima del multi-account.
 */
@Entity(tableName = "resume", primaryKeys = ["mediaKey", "accountKey"])
data class ResumeEntity(
    val mediaKey: String,
    val mediaType: String,
    val streamId: String,
    val positionMs: Long,
    val durationMs: Long,
    val finished: Boolean,
    val title: String,
    val posterUrl: String?,
    val seriesId: Int?,
    val seriesTitle: String?,
    val updatedAt: Long,
    val accountKey: String,
)
