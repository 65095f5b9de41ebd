/*
 * Defines the Room entity for one row of the channels table, maps each property to a snake_case
 * column, and implements Serializable so a whole channel can be passed through Java serialization.
 */
package com.example.mytvapplication

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "channels")
data class Channel(
    @PrimaryKey
    @ColumnInfo(name = "channel_id")
    var id: Long = 0,

    var name: String? = null,

    @ColumnInfo(name = "stream_url")
    var streamUrl: String? = null,

    @ColumnInfo(name = "logo_url")
    var logoUrl: String? = null,

    @ColumnInfo(name = "group_title")
    var group: String? = null,

    @ColumnInfo(name = "group_icon")
    var groupIcon: String? = null,

    @ColumnInfo(name = "last_updated")
    var lastUpdated: Long = System.currentTimeMillis(),

    @ColumnInfo(name = "order_index")
    var orderIndex: Int = 0,

    @ColumnInfo(name = "is_favorite")
    var isFavorite: Boolean = false
) : Serializable
