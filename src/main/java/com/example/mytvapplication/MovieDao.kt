/*
 * Declares Room queries over the movies table as suspend functions, so callers run them from a
 * coroutine. Reads return full lists, LIMIT/OFFSET pages with matching counts, or capped searches.
 * Writes are a bulk insert with replace, a favorite-flag update and a full wipe. Only getAllMovies
 * and getMoviesByCategory sort by orderIndex.
 */
package com.example.mytvapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MovieDao {
    @Query("SELECT * FROM movies ORDER BY orderIndex ASC")
    suspend fun getAllMovies(): List<Movie>

    /**
     * With no ORDER BY, the query fixes no row order across pages; for example, limit 50 and
     * offset 100 skip 100 rows and return at most 50.
     */
    @Query("SELECT * FROM movies LIMIT :limit OFFSET :offset")
    suspend fun getMoviesPaginated(limit: Int, offset: Int): List<Movie>

    @Query("SELECT * FROM movies WHERE category_id = :categoryId ORDER BY orderIndex ASC LIMIT :limit OFFSET :offset")
    suspend fun getMoviesByCategory(categoryId: String, limit: Int, offset: Int): List<Movie>

    @Query("SELECT COUNT(*) FROM movies")
    suspend fun getMovieCount(): Int

    @Query("SELECT COUNT(*) FROM movies WHERE category_id = :categoryId")
    suspend fun getMovieCountByCategory(categoryId: String): Int

    @Query("DELETE FROM movies")
    suspend fun deleteAllMovies()

    @Query("SELECT * FROM movies WHERE stream_id = :movieId LIMIT 1")
    suspend fun getMovieById(movieId: Long): Movie?

    @Query("UPDATE movies SET isFavorite = :isFavorite WHERE stream_id = :movieId")
    suspend fun setFavorite(movieId: Long, isFavorite: Boolean)

    @Query("SELECT * FROM movies WHERE isFavorite = 1")
    suspend fun getFavoriteMovies(): List<Movie>

    /**
     * With REPLACE, an incoming movie whose stream_id already exists overwrites the stored row,
     * including its isFavorite and orderIndex.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMovies(movies: List<Movie>)

    @Query("SELECT DISTINCT category_id FROM movies ORDER BY category_id ASC")
    suspend fun getMovieCategories(): List<String>

    /**
     * The query is used as given, so the caller must add any % wildcards itself.
     */
    @Query("SELECT * FROM movies WHERE name LIKE :query OR category_id LIKE :query")
    suspend fun searchMovies(query: String): List<Movie>

    /**
     * The query is wrapped in % on both sides, so it matches anywhere in name.
     */
    @Query("SELECT * FROM movies WHERE name LIKE '%' || :query || '%' LIMIT :limit")
    suspend fun searchMoviesLimited(query: String, limit: Int): List<Movie>

    @Query("SELECT * FROM movies WHERE name LIKE '%' || :query || '%' LIMIT :limit")
    suspend fun searchMoviesByName(query: String, limit: Int): List<Movie>

    @Query("SELECT * FROM movies WHERE name LIKE '%' || :query || '%' AND category_id LIKE '%' || :category || '%' LIMIT :limit")
    suspend fun searchMoviesByNameAndCategory(query: String, category: String, limit: Int): List<Movie>

    @Query("SELECT * FROM movies WHERE category_id LIKE '%' || :category || '%' LIMIT :limit")
    suspend fun searchMoviesByCategory(category: String, limit: Int): List<Movie>

    @Query("SELECT * FROM movies WHERE rating LIKE '%' || :query || '%' OR rating_5based LIKE '%' || :query || '%' LIMIT :limit")
    suspend fun searchMoviesByRating(query: String, limit: Int): List<Movie>
}
