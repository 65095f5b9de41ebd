/*
 * Starts channel and series downloads only when the caller's flags mark them as stale or missing,
 * always downloads movies, and runs all three in parallel on the given scope. Lists that are
 * skipped are read from the database on the IO dispatcher, and then the movies are saved.
 */
package com.example.mytvapplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Loads channels, series and movies and replaces the stored movies, then returns the three lists.
 */
suspend fun loadChannelsSeriesAndMovies(
    scope: CoroutineScope,
    channelsAreFresh: Boolean,
    seriesArePresent: Boolean,
    database: AppDatabase,
    activity: ChannelLoadingActivity,
    cachedChannelCount: Int,
    channelDao: ChannelDao,
    cachedSeriesCount: Int,
    seriesDao: SeriesDao
): Triple<List<Channel>, List<Series>, List<Movie>> {
    // The channelsAreFresh value passed here is always false, because this branch runs only when
    // it is false.
    val channelsDeferred = if (!channelsAreFresh) {
        scope.async { fetchChannels(channelsAreFresh, activity, cachedChannelCount, channelDao) }
    } else {
        null
    }
    val seriesDeferred = if (!seriesArePresent) {
        scope.async { fetchSeries(seriesArePresent, activity, cachedSeriesCount, seriesDao) }
    } else {
        null
    }
    // Movies are fetched on every call, with no freshness check.
    val moviesDeferred = scope.async { fetchMovies(activity) }

    // When nothing was fetched, fall back to what the database already holds
    val channels = channelsDeferred?.await() ?: withContext(Dispatchers.IO) { loadAllChannels(channelDao) }
    val seriesList = seriesDeferred?.await() ?: withContext(Dispatchers.IO) { loadAllSeries(seriesDao) }
    val movieList = moviesDeferred.await()

    val movieDao = database.movieDao()

    // Saving starts only after every await, so it also waits for the channel and series loads.
    withContext(Dispatchers.IO) {
        saveMovieBatches(movieDao, movieList, activity)
    }
    activity.addLog("Saved movies to database.")
    return Triple(channels, seriesList, movieList)
}
