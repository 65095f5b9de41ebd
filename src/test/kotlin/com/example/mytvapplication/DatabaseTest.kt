/*
 * Checks the Room layer directly: each test takes the shared AppDatabase, writes entities through
 * a DAO inside runBlocking and reads them back, so one equality check covers the entity fields and
 * the list-column conversions together. The top-level movie builder is also used by the other test
 * classes, which rely on its defaults: the id is passed twice, the category must parse as an Int
 * when categoryIds is left out, and the plot is built from the name.
 */
package com.example.mytvapplication

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Room database, its DAOs and Converters, on which every job stores and reads content. */
@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    /**
     * Taken when the test instance is built, before any test body runs; closeDatabase in tearDown
     * runs after each test.
     */
    private val db = AppDatabase.getDatabase(context())

    @After
    fun tearDown() = closeDatabase()

    @Test
    fun moviesAndSeriesRoundTripWithTheirLists() = runBlocking {
        val movie = movie(7, "10", categoryIds = listOf(10, 12))
        val series = Series(5, 1, "Show", "c", "p", "cast", "d", "Drama", "2020", "2020", "0", "7", "3.5",
            listOf("b1", "b2"), "yt", "tmdb", "40", "20", listOf(20))
        db.movieDao().insertMovies(listOf(movie))
        db.seriesDao().insertSeries(listOf(series))
        // Equality holds only if every field, including the list columns, comes back unchanged.
        assertEquals(movie, db.movieDao().getMovieById(7))
        assertEquals(series, db.seriesDao().getSeriesById(5))
    }

    @Test
    fun channelGroupsLeaveOutChannelsWithoutOne() = runBlocking {
        db.channelDao().insertChannels(listOf(Channel(1, "One", "u1", group = "News"), Channel(2, "Two", "u2")))
        // Channel 2 has no group, so only "News" is expected from getAllGroups.
        assertEquals(listOf("News"), db.channelDao().getAllGroups())
    }

    @Test
    fun emptyListColumnsReadBackAsEmptyLists() = runBlocking {
        db.movieDao().insertMovies(listOf(movie(1, "10", categoryIds = null)))
        // A null category_ids is stored and comes back as an empty list, not as null.
        assertEquals(emptyList<Int>(), db.movieDao().getMovieById(1)!!.category_ids)
    }
}

/**
 * The default categoryIds is derived from category, so movie(7, "10") gets listOf(10); a
 * non-numeric category with no categoryIds throws NumberFormatException from toInt.
 */
fun movie(id: Long, category: String, name: String = "Movie $id", categoryIds: List<Int>? = listOf(category.toInt()),
          rating: String? = "7") =
    Movie(id, id.toInt(), name, "movie", null, rating, null, null, null, null, 0, category, categoryIds,
        "wav", null, null, "plot of $name")
