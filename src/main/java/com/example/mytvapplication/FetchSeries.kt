/*
 * Delegates series loading to loadSeriesIfNeeded, forwarding the presence flag, activity, count
 * and DAO in the same order.
 */
package com.example.mytvapplication

suspend fun fetchSeries(
    seriesArePresent: Boolean,
    activity: ChannelLoadingActivity,
    seriesCount: Int,
    seriesDao: SeriesDao
): List<Series> {
    return loadSeriesIfNeeded(seriesArePresent, activity, seriesCount, seriesDao)
}
