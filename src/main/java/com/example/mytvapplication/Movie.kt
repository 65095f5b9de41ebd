/*
 * Holds one movie as a row of the Room table "movies", keyed by stream_id, and makes it
 * Java-Serializable with a fixed version id. Nearly all columns are nullable; plot, isFavorite and
 * orderIndex have defaults, so they may be left out when building an instance.
 */
package com.example.mytvapplication

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "movies")
data class Movie(
    @PrimaryKey
    val stream_id: Long,
    val num: Int,
    val name: String?,
    val stream_type: String?,
    val stream_icon: String?,
    val rating: String?,
    val rating_5based: String?,
    val tmdb: String?,
    val trailer: String?,
    val added: String?,
    val is_adult: Int?,
    val category_id: String?,
    val category_ids: List<Int>?,
    val container_extension: String?,
    val custom_sid: String?,
    val direct_source: String?,
    val plot: String? = null,
    val isFavorite: Boolean = false,
    val orderIndex: Int = 0
) : Serializable {
    companion object {
        /**
         * A fixed serialVersionUID keeps Java deserialization accepting instances written before
         * compatible changes to the class.
         */
        const val serialVersionUID = 727566175075960653L
    }

    /**
     * The output omits num, plot, isFavorite and orderIndex, which the generated data-class
     * toString would include; null fields print as "null".
     */
    override fun toString(): String {
        return "Movie{" +
                "name='" + name + '\'' +
                ", stream_id=" + stream_id +
                ", stream_type='" + stream_type + '\'' +
                ", stream_icon='" + stream_icon + '\'' +
                ", rating='" + rating + '\'' +
                ", rating_5based='" + rating_5based + '\'' +
                ", tmdb='" + tmdb + '\'' +
                ", trailer='" + trailer + '\'' +
                ", added='" + added + '\'' +
                ", is_adult=" + is_adult +
                ", category_id='" + category_id + '\'' +
                ", category_ids=" + category_ids +
                ", container_extension='" + container_extension + '\'' +
                ", custom_sid='" + custom_sid + '\'' +
                ", direct_source='" + direct_source + '\'' +
                '}'
    }
}
