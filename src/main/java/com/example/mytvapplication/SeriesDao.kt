/*
 * Declares the Room queries that read, page, search, flag and replace rows of series_table, each a
 * suspend call run from a coroutine. Listing calls page by orderIndex with LIMIT and OFFSET, and
 * searches match substrings with LIKE.
 */
package com.example.mytvapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SeriesDao {
    /**
     * Pages one category in orderIndex order; offset 40 with limit 20 returns rows 41 to 60 of
     * that category.
     */
    @Query("SELECT * FROM series_table WHERE category_id = :categoryId ORDER BY orderIndex ASC LIMIT :limit OFFSET :offset")
    suspend fun getSeriesByCategory(categoryId: String, limit: Int, offset: Int): List<Series>
    @Query("SELECT * FROM series_table WHERE isFavorite = 1 ORDER BY name ASC")
    suspend fun getFavoriteSeries(): List<Series>

    /**
     * Changes only the flag, so the other columns of the row keep their values; an unknown id
     * updates no rows.
     */
    @Query("UPDATE series_table SET isFavorite = :isFavorite WHERE series_id = :seriesId")
    suspend fun setFavorite(seriesId: Long, isFavorite: Boolean)

    /**
     * REPLACE writes the whole object over any row sharing its series_id, including isFavorite and
     * orderIndex.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeries(series: List<Series>)
    @Query("SELECT * FROM series_table WHERE series_id = :seriesId")
    suspend fun getSeriesById(seriesId: Long): Series?
    @Query("SELECT DISTINCT category_id FROM series_table WHERE category_id IS NOT NULL")
    suspend fun getSeriesCategories(): List<String>

    @Query("SELECT COUNT(*) FROM series_table")
    suspend fun getSeriesCount(): Int

    @Query("SELECT COUNT(*) FROM series_table WHERE category_id = :categoryId")
    suspend fun getSeriesCountByCategory(categoryId: String): Int

    /**
     * Matches the query anywhere in the name; percent or underscore characters in the query act as
     * LIKE wildcards.
     */
    @Query("SELECT * FROM series_table WHERE name LIKE '%' || :query || '%' LIMIT :limit")
    suspend fun searchSeriesByName(query: String, limit: Int): List<Series>
    @Query("SELECT * FROM series_table ORDER BY orderIndex ASC LIMIT :limit OFFSET :offset")
    suspend fun getSeriesPaginated(limit: Int, offset: Int): List<Series>
    @Query("DELETE FROM series_table")
    suspend fun deleteAllSeries()
    @Query("SELECT * FROM series_table")
    suspend fun getAllSeries(): List<Series>
    @Query("""
        SELECT * FROM series_table
        WHERE name LIKE '%' || :query || '%'
        LIMIT :limit
    """)
    suspend fun searchSeriesLimited(query: String, limit: Int): List<Series>
    /**
     * Matches across six columns with no limit, and a row comes back once even when several of its
     * columns match.
     */
    @Query("SELECT * FROM series_table WHERE name LIKE '%' || :query || '%' OR plot LIKE '%' || :query || '%' OR `cast` LIKE '%' || :query || '%' OR genre LIKE '%' || :query || '%' OR releaseDate LIKE '%' || :query || '%' OR rating LIKE '%' || :query || '%'")
    suspend fun searchSeries(query: String): List<Series>

    @Query("SELECT * FROM series_table WHERE name LIKE '%' || :query || '%' AND genre LIKE '%' || :genre || '%' LIMIT :limit")
    suspend fun searchSeriesByNameAndGenre(query: String, genre: String, limit: Int): List<Series>

    @Query("SELECT * FROM series_table WHERE genre LIKE '%' || :genre || '%' LIMIT :limit")
    suspend fun searchSeriesByGenre(genre: String, limit: Int): List<Series>

    @Query("SELECT * FROM series_table WHERE rating LIKE '%' || :query || '%' LIMIT :limit")
    suspend fun searchSeriesByRating(query: String, limit: Int): List<Series>
}
