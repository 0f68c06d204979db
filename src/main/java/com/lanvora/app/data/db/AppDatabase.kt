/*
 * Room database for the resume table, kept as one instance per process. get builds it inside a
 * lock with a second null check, so first calls made at the same time share one lanvora.db.
 */
package com.lanvora.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ResumeEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun resumeDao(): ResumeDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "lanvora.db")
                    .build().also { INSTANCE = it }
            }
    }
}
