/*
 * Room database with Channel, Movie and Series tables, using Converters for field types Room can't
 * store directly; getDatabase hands out one shared instance per process.
 */
package com.example.mytvapplication

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [Channel::class, Movie::class, Series::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun channelDao(): ChannelDao
    abstract fun movieDao(): MovieDao
    abstract fun seriesDao(): SeriesDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked: the volatile INSTANCE is read without a lock, then rechecked inside
         * synchronized, so racing callers build only one database, tied to the application context
         * rather than an activity.
         */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "iptv_database")
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
