/*
 * Reads how many series the series DAO reports as stored.
 */
package com.example.mytvapplication

suspend fun getCachedSeriesCount(seriesDao: SeriesDao): Int = seriesDao.getSeriesCount()
