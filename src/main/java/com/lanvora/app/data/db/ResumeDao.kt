/*
 * Reads and writes watch-progress rows keyed by mediaKey plus accountKey, so every query names the
 * account it acts on. The Flow queries re-emit whenever Room sees the table change. The suspend
 * calls change or read single rows or whole accounts. Rows with an empty accountKey can be counted
 * and then claimed by one account, and rinominaAccount moves every row from one key to another.
 */
package com.lanvora.app.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ResumeDao {
    @Upsert
    suspend fun upsert(entity: ResumeEntity)

    @Query("SELECT * FROM resume WHERE mediaKey = :mediaKey AND accountKey = :accountKey")
    suspend fun get(mediaKey: String, accountKey: String): ResumeEntity?

    @Query("DELETE FROM resume WHERE mediaKey = :mediaKey AND accountKey = :accountKey")
    suspend fun delete(mediaKey: String, accountKey: String)

    /** Finito = posizione azzerata, come in savePosition vicino alla fine. */
    @Query("UPDATE resume SET finished = 1, positionMs = 0 WHERE mediaKey = :mediaKey AND accountKey = :accountKey")
    suspend fun markFinished(mediaKey: String, accountKey: String)

    @Query("SELECT * FROM resume WHERE accountKey = :accountKey ORDER BY updatedAt DESC")
    fun allFlow(accountKey: String): Flow<List<ResumeEntity>>

    /**
     * Keeps only unfinished rows with a saved position above zero, newest first, capped at limit;
     * markFinished rows drop out because they set finished to 1.
     */
    @Query(
        "SELECT * FROM resume WHERE accountKey = :accountKey AND finished = 0 AND positionMs > 0 " +
            "ORDER BY updatedAt DESC LIMIT :limit"
    )
    fun continueWatchingFlow(accountKey: String, limit: Int): Flow<List<ResumeEntity>>

    @Query("SELECT mediaKey FROM resume WHERE accountKey = :accountKey AND finished = 1")
    fun finishedKeysFlow(accountKey: String): Flow<List<String>>

    @Query("UPDATE resume SET accountKey = :nuova WHERE accountKey = :vecchia")
    suspend fun rinominaAccount(vecchia: String, nuova: String)

    @Query("SELECT COUNT(*) FROM resume WHERE accountKey = ''")
    suspend fun contaSenzaAccount(): Int

    @Query("UPDATE resume SET accountKey = :accountKey WHERE accountKey = ''")
    suspend fun assegnaAccountMancante(accountKey: String)
}
