/*
 * Describes one series record stored as a row of series_table, keyed by series_id, with mostly
 * nullable descriptive text, two list fields, and a favorite flag and sort position that default
 * to false and 0.
 */
package com.example.mytvapplication

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "series_table")
data class Series(
    @PrimaryKey val series_id: Long,
    val num: Int,
    val name: String,
    val cover: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val release_date: String?,
    val last_modified: String?,
    val rating: String?,
    val rating_5based: String?,
    val backdrop_path: List<String>?,
    val youtube_trailer: String?,
    val tmdb: String?,
    val episode_run_time: String?,
    val category_id: String?,
    val category_ids: List<Int>?,
    val isFavorite: Boolean = false,
    val orderIndex: Int = 0
) : Serializable
