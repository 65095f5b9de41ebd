package com.example.mytvapplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Loads channels, series and movies, writing results into the given refs, then replaces the stored
 * movies.
 */
suspend fun loadChannelsSeriesAndMovies(
    scope: CoroutineScope,
    channelsAreFresh: Boolean,
    seriesArePresent: Boolean,
    channels: Ref.ObjectRef<List<Channel>>,
    seriesList: Ref.ObjectRef<List<Series>>,
    movieList: Ref.ObjectRef<List<Movie>>,
    database: AppDatabase,
    activity: ChannelLoadingActivity,
    cachedChannelCount: Int,
    channelDao: ChannelDao,
    cachedSeriesCount: Int,
    seriesDao: SeriesDao
) {
    // All three fetches start before any await, so they run concurrently. Channels are fetched
    // only when stale, so the flag passed in is always false.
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
    // Movies have no freshness check and are fetched on every call.
    val moviesDeferred = scope.async { fetchMovies(activity) }

    // When nothing was fetched, fall back to what the database already holds
    channels.element = channelsDeferred?.await() ?: withContext(Dispatchers.IO) { loadAllChannels(channelDao) }
    seriesList.element = seriesDeferred?.await() ?: withContext(Dispatchers.IO) { loadAllSeries(seriesDao) }
    movieList.element = moviesDeferred.await()

    val movieDao = database.movieDao()

    // Movies are saved only after all three loads finish, so a failed channel or series load also
    // skips the save.
    withContext(Dispatchers.IO) {
        saveMovieBatches(movieDao, movieList, activity)
    }
    activity.addLog("Saved movies to database.")
}
